/*
 * Version 2 alert message with the same ALERT message ID as version 1 and an added PORT_REFERENCE,
 * packed as the unsigned int reference, then the alert byte, then the port byte, and unpacked in
 * that same order.
 */
package com.garmevel.peaklink;

public class PeakMessage_Alert_v2 extends PeakMessage
{
	public ALERT  alert = ALERT.values()[0];
	public PORT_REFERENCE  port_ref = PORT_REFERENCE.values()[0];
	public long   reference;

	public PeakMessage_Alert_v2() {		//default constructor
		this.msgId = MessageId.ALERT;
		// Six bytes: version 1's five plus one for port_ref.
		this.length = 6;
		this.version = 2;
	}
	
	public PeakMessage_Alert_v2(ALERT alert, PORT_REFERENCE  port_ref, long reference) {		//constructor with parameters
		this();
		this.alert = alert;
		this.port_ref = port_ref;
		this.reference = reference;
	}
	
	public void set_alert(ALERT alert) { this.alert = alert; }
	public ALERT get_alert() { return this.alert; }
	public void set_port_ref(PORT_REFERENCE port_ref) { this.port_ref = port_ref; }
	public PORT_REFERENCE get_port_ref() { return this.port_ref; }
	public void set_reference(long reference) { this.reference = reference; }
	public long get_reference() { return this.reference; }
	
	public void pack()
	{
		this.msgPayload.reset();
		this.msgPayload.putUInt(this.reference);
		this.msgPayload.putUByte((short)this.alert.getVal());
		this.msgPayload.putUByte((short)this.port_ref.getVal());
	}

	public void unpack()
	{
		this.msgPayload.reset();
		this.reference = this.msgPayload.getUInt();
		this.alert = ALERT.fromVal(this.msgPayload.getUByte());
		// The reading order must mirror pack(); swapping these two lines would put the alert byte
		// into port_ref.
		this.port_ref = PORT_REFERENCE.fromVal(this.msgPayload.getUByte());
	}

}

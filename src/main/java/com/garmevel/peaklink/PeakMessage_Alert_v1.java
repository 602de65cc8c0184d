/*
 * Version 1 alert message carrying an ALERT code and a reference, which pack() writes to
 * msgPayload as an unsigned int then an unsigned byte and unpack() reads back in that order.
 */
package com.garmevel.peaklink;

public class PeakMessage_Alert_v1 extends PeakMessage
{
	/**
	 * Starts at the first declared constant so that pack() has a value to encode before any setter
	 * runs.
	 */
	public ALERT  alert = ALERT.values()[0];
	public long   reference;

	public PeakMessage_Alert_v1() {		//default constructor
		this.msgId = MessageId.ALERT;
		this.length = 5;
		this.version = 1;
	}
	
	public PeakMessage_Alert_v1(ALERT alert, long reference) {		//constructor with parameters
		this();
		this.alert = alert;
		this.reference = reference;
	}
	
	public void set_alert(ALERT alert) { this.alert = alert; }
	public ALERT get_alert() { return this.alert; }
	public void set_reference(long reference) { this.reference = reference; }
	public long get_reference() { return this.reference; }
	
	public void pack()
	{
		this.msgPayload.reset();
		this.msgPayload.putUInt(this.reference);
		this.msgPayload.putUByte((short)this.alert.getVal());
	}

	public void unpack()
	{
		this.msgPayload.reset();
		this.reference = this.msgPayload.getUInt();
		this.alert = ALERT.fromVal(this.msgPayload.getUByte());
	}

}

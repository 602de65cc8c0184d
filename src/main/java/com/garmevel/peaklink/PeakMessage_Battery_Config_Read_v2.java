/*
 * Version 2 of the battery config read request names a port: its one-byte payload is the
 * PORT_REFERENCE value, written by pack() and decoded back by unpack() through
 * PORT_REFERENCE.fromVal.
 */
package com.garmevel.peaklink;

public class PeakMessage_Battery_Config_Read_v2 extends PeakMessage
{
	/**
	 * Private, unlike the public fields of the alert messages, so it is reached only through the
	 * getter and setter below.
	 */
	private PORT_REFERENCE port_ref = PORT_REFERENCE.values()[0];
		
	public PeakMessage_Battery_Config_Read_v2() {		//default constructor
		this.msgId = MessageId.BATTERY_CONFIG_READ;
		this.length = 1; 
		this.version = 2;
	}
	
	public PeakMessage_Battery_Config_Read_v2(PORT_REFERENCE port_ref) {		//constructor with parameters
		this();
		this.port_ref = port_ref;
	}
		
	public void set_port_ref(PORT_REFERENCE port_ref) { this.port_ref = port_ref; }
	public PORT_REFERENCE get_port_ref() { return this.port_ref; }
	
	public void pack()
	{
		this.msgPayload.reset();
		this.msgPayload.putUByte((short)this.port_ref.getVal());
	}

	public void unpack()
	{
		this.msgPayload.reset();
		this.port_ref = PORT_REFERENCE.fromVal(this.msgPayload.getUByte());
	}

}

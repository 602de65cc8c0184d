/*
 * Version 1 battery config read request carries no payload: its length is 0, and pack() and
 * unpack() only reset msgPayload.
 */
package com.garmevel.peaklink;

public class PeakMessage_Battery_Config_Read_v1 extends PeakMessage
{
	public PeakMessage_Battery_Config_Read_v1() {		//default constructor
		this.msgId = MessageId.BATTERY_CONFIG_READ;
		this.length = 0; 
		this.version = 1;
	}
			
	public void pack()
	{
		this.msgPayload.reset();
	}

	public void unpack()
	{
		this.msgPayload.reset();
	}

}

/*
 * Defines the version 1 charge port info request, which has an empty payload: the length is 0, and
 * pack and unpack do nothing but reset msgPayload.
 */
package com.garmevel.peaklink;

public class PeakMessage_Charge_Port_Info_Read_v1 extends PeakMessage
{
	public PeakMessage_Charge_Port_Info_Read_v1()
	{
		this.msgId = PeakMessage.MessageId.CHARGE_PORT_INFO_READ;
		this.length = 0;
		this.version = 1;
	}

	
	
	 


	@Override
	public void pack()
	{
		msgPayload.reset();
		

		
	}

	@Override
	public void unpack()
	{
		msgPayload.reset();
		

		
	}

	
 

	
}

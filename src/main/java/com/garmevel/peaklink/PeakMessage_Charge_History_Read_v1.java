/*
 * Defines the version 1 charge history request, which carries no payload: its length is 0, and
 * pack and unpack only reset msgPayload.
 */
package com.garmevel.peaklink;

public class PeakMessage_Charge_History_Read_v1 extends PeakMessage
{
	public PeakMessage_Charge_History_Read_v1()
	{
		this.msgId = PeakMessage.MessageId.CHARGE_HISTORY_READ;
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

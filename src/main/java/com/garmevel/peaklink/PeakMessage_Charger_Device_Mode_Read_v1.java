/*
 * Request message with an empty payload (length 0): pack and unpack only reset msgPayload, so
 * msgId and version alone carry its meaning.
 */
package com.garmevel.peaklink;

public class PeakMessage_Charger_Device_Mode_Read_v1 extends PeakMessage {
  
	public PeakMessage_Charger_Device_Mode_Read_v1()
	{
		super();

		msgId = PeakMessage.MessageId.CHARGER_DEVICE_MODE_READ;
		length = 0;
		version = 1;
	}

  public void pack()
	{
    msgPayload.reset();
	}
  
	public void unpack()
	{
		msgPayload.reset();
    
	}
}; // class PeakMessage_Charger_Device_Mode_Read_v1

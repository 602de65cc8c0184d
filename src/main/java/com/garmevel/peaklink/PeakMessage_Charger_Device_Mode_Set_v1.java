/*
 * Request that carries a single device mode, encoded as one unsigned byte through its getVal code.
 * unpack turns it back into a constant with fromVal. The field is private, so callers use the
 * constructor or set_device_mode before pack.
 */
package com.garmevel.peaklink;

public class PeakMessage_Charger_Device_Mode_Set_v1 extends PeakMessage {
    
    private DEVICE_MODE device_mode;
  
	public PeakMessage_Charger_Device_Mode_Set_v1()
	{
		super();
        
        device_mode = DEVICE_MODE.values()[0];

		msgId = PeakMessage.MessageId.CHARGER_DEVICE_MODE_SET;
		// One enum byte, so the payload is 1 byte long.
		length = 1;
		version = 1;
	}

  public PeakMessage_Charger_Device_Mode_Set_v1(
          DEVICE_MODE device_mode)
  {
    this();
    this.device_mode = device_mode;
  }

  
  public void set_device_mode(DEVICE_MODE val)
  {
    device_mode = val;
  }
  
  public DEVICE_MODE get_device_mode()
  {
    return device_mode;
  }

  public void pack()
	{
    msgPayload.reset();
    msgPayload.putUByte((short)device_mode.getVal());
	}
  
	public void unpack()
	{
		msgPayload.reset();
    device_mode = DEVICE_MODE.fromVal(msgPayload.getUByte());
	}
}; // class PeakMessage_Charger_Device_Mode_Set_v1

/*
 * Reply carrying a status code and a device mode, each encoded as one unsigned byte. pack writes
 * status then device_mode, and unpack reads them back in that same order, so the two methods must
 * stay in step.
 */
package com.garmevel.peaklink;

public class PeakMessage_Charger_Device_Mode_Result_v1 extends PeakMessage {
    
    public STATUS status;
    public DEVICE_MODE device_mode;
  
	public PeakMessage_Charger_Device_Mode_Result_v1()
	{
		super();
        
        // Defaults are each enum's first declared constant, keeping pack free of null enums.
        status = STATUS.values()[0];
        device_mode = DEVICE_MODE.values()[0];

		msgId = PeakMessage.MessageId.CHARGER_DEVICE_MODE_RESULT;
		// Two one-byte fields, 1 + 1 = 2 bytes.
		length = 2;
		version = 1;
	}

  public PeakMessage_Charger_Device_Mode_Result_v1(
          STATUS status,
          DEVICE_MODE device_mode)
  {
    // Sets msgId, length and version before the given values replace the defaults; a null argument
    // will fail later in pack.
    this();
    this.status = status;
    this.device_mode = device_mode;
  }

  
  public void set_status(STATUS val)
  {
    status = val;
  }
  
  public STATUS get_status()
  {
    return status;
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
    msgPayload.putUByte((short)status.getVal());
    msgPayload.putUByte((short)device_mode.getVal());
	}
  
	public void unpack()
	{
		msgPayload.reset();
    status = STATUS.fromVal(msgPayload.getUByte());
    device_mode = DEVICE_MODE.fromVal(msgPayload.getUByte());
	}
}; // class PeakMessage_Charger_Device_Mode_Result_v1

/*
 * Request naming one user-data key, sent as a single unsigned byte. pack writes the key's getVal
 * code and unpack restores the constant with fromVal. The key defaults to the enum's first
 * constant.
 */
package com.garmevel.peaklink;

public class PeakMessage_Charger_Key_Value_Read_v1 extends PeakMessage {
    
    private USER_DATA_KEY key;
  
	public PeakMessage_Charger_Key_Value_Read_v1()
	{
		super();
        
        key = USER_DATA_KEY.values()[0];

		msgId = PeakMessage.MessageId.CHARGER_KEY_VALUE_READ;
		// The single key byte gives a payload length of 1.
		length = 1;
		version = 1;
	}

  public PeakMessage_Charger_Key_Value_Read_v1(
          USER_DATA_KEY key)
  {
    this();
    this.key = key;
  }

  
  public void set_key(USER_DATA_KEY val)
  {
    key = val;
  }
  
  public USER_DATA_KEY get_key()
  {
    return key;
  }

  public void pack()
	{
    msgPayload.reset();
    msgPayload.putUByte((short)key.getVal());
	}
  
	public void unpack()
	{
		msgPayload.reset();
    key = USER_DATA_KEY.fromVal(msgPayload.getUByte());
	}
}; // class PeakMessage_Charger_Key_Value_Read_v1

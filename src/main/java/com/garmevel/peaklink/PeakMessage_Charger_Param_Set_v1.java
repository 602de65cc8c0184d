/*
 * Request that assigns an int value to a parameter. It is packed as the int followed by the
 * parameter's one-byte code, and unpack reads them back in the same order. Both fields are private
 * and default to the first PARAM constant and zero.
 */
package com.garmevel.peaklink;

public class PeakMessage_Charger_Param_Set_v1 extends PeakMessage {
    
    private PARAM id;
    private int value;
  
	public PeakMessage_Charger_Param_Set_v1()
	{
		super();
        
        id = PARAM.values()[0];
        value = 0;

		msgId = PeakMessage.MessageId.CHARGER_PARAM_SET;
		// One four-byte int plus one id byte gives 5.
		length = 5;
		version = 1;
	}

  public PeakMessage_Charger_Param_Set_v1(
          PARAM id,
          int value)
  {
    this();
    this.id = id;
    this.value = value;
  }

  
  public void set_id(PARAM val)
  {
    id = val;
  }
  
  public PARAM get_id()
  {
    return id;
  }
  public void set_value(int val)
  {
    value = val;
  }
  
  public int get_value()
  {
    return value;
  }

  public void pack()
	{
    msgPayload.reset();
    msgPayload.putInt(value);
    msgPayload.putUByte((short)id.getVal());
	}
  
	public void unpack()
	{
		msgPayload.reset();
    value = msgPayload.getInt();
    id = PARAM.fromVal(msgPayload.getUByte());
	}
}; // class PeakMessage_Charger_Param_Set_v1

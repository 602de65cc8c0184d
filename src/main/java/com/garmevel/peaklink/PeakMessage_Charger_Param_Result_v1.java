/*
 * Reply carrying a status code, a parameter id and its int value. pack writes the int first, then
 * status, then id, unlike declaration order. unpack must read the fields in that same sequence.
 */
package com.garmevel.peaklink;

public class PeakMessage_Charger_Param_Result_v1 extends PeakMessage {
    
    public STATUS status;
    public PARAM id;
    public int value;
  
	public PeakMessage_Charger_Param_Result_v1()
	{
		super();
        
        status = STATUS.values()[0];
        id = PARAM.values()[0];
        value = 0;

		msgId = PeakMessage.MessageId.CHARGER_PARAM_RESULT;
		// One int and two enum bytes: 4 + 1 + 1 = 6.
		length = 6;
		version = 1;
	}

  public PeakMessage_Charger_Param_Result_v1(
          STATUS status,
          PARAM id,
          int value)
  {
    this();
    this.status = status;
    this.id = id;
    this.value = value;
  }

  
  public void set_status(STATUS val)
  {
    status = val;
  }
  
  public STATUS get_status()
  {
    return status;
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
    // The int goes first, occupying the first four of the six payload bytes.
    msgPayload.putInt(value);
    msgPayload.putUByte((short)status.getVal());
    msgPayload.putUByte((short)id.getVal());
	}
  
	public void unpack()
	{
		msgPayload.reset();
    value = msgPayload.getInt();
    status = STATUS.fromVal(msgPayload.getUByte());
    id = PARAM.fromVal(msgPayload.getUByte());
	}
}; // class PeakMessage_Charger_Param_Result_v1

/*
 * Request naming one parameter by its PARAM code, sent as a single unsigned byte. unpack maps the
 * byte back with fromVal. The default is the first declared PARAM constant.
 */
package com.garmevel.peaklink;

public class PeakMessage_Charger_Param_Read_v1 extends PeakMessage {
    
    private PARAM id;
  
	public PeakMessage_Charger_Param_Read_v1()
	{
		super();
        
        id = PARAM.values()[0];

		msgId = PeakMessage.MessageId.CHARGER_PARAM_READ;
		// The single parameter byte gives a payload length of 1.
		length = 1;
		version = 1;
	}

  public PeakMessage_Charger_Param_Read_v1(
          PARAM id)
  {
    this();
    this.id = id;
  }

  
  public void set_id(PARAM val)
  {
    id = val;
  }
  
  public PARAM get_id()
  {
    return id;
  }

  public void pack()
	{
    msgPayload.reset();
    msgPayload.putUByte((short)id.getVal());
	}
  
	public void unpack()
	{
		msgPayload.reset();
    id = PARAM.fromVal(msgPayload.getUByte());
	}
}; // class PeakMessage_Charger_Param_Read_v1

/*
 * Reply holding a status code, a user-data key and a fixed 64-element value block, packed as two
 * enum bytes followed by 64 unsigned bytes. The value array is allocated once in the constructor
 * and never replaced. Both the array-taking constructor and set_value copy into it. unpack
 * overwrites it element by element.
 */
package com.garmevel.peaklink;

public class PeakMessage_Charger_Key_Value_Result_v1 extends PeakMessage {
    
  public final static int VALUE_LENGTH = 64;
    public STATUS status;
    public USER_DATA_KEY key;
    public final short value[];
  
	public PeakMessage_Charger_Key_Value_Result_v1()
	{
		super();
        
        status = STATUS.values()[0];
        key = USER_DATA_KEY.values()[0];
        value = new short[VALUE_LENGTH];

		msgId = PeakMessage.MessageId.CHARGER_KEY_VALUE_RESULT;
		// Two enum bytes plus VALUE_LENGTH value bytes: 2 + 64 = 66.
		length = 66;
		version = 1;
	}

  public PeakMessage_Charger_Key_Value_Result_v1(
          STATUS status,
          USER_DATA_KEY key,
          short[] value)
  {
    this();
    this.status = status;
    this.key = key;
    // The copy length is capped at VALUE_LENGTH. A longer input is truncated, and a shorter one
    // such as 10 elements fills indexes 0–9 and leaves 10–63 at zero. A null input leaves all 64
    // at zero.
    if (value != null) {
        System.arraycopy(value, 0, this.value, 0, Math.min(VALUE_LENGTH, value.length));
    }
  }

  
  public void set_status(STATUS val)
  {
    status = val;
  }
  
  public STATUS get_status()
  {
    return status;
  }
  
  public void set_key(USER_DATA_KEY val)
  {
    key = val;
  }
  
  public USER_DATA_KEY get_key()
  {
    return key;
  }
  
    /**
     * Overwrites only the first min(64, value.length) elements; later elements keep whatever they
     * held before, and null leaves the array unchanged.
     */
    public void set_value(short[] value)
    {
        if (value != null) {
            System.arraycopy(value, 0, this.value, 0, Math.min(VALUE_LENGTH, value.length));
        }
    }

    /**
     * Returns the internal array itself, so changes made by the caller alter what pack will send.
     */
    public final short[] get_value()
    {
        return value;
    }

  public void pack()
	{
    msgPayload.reset();
    msgPayload.putUByte((short)status.getVal());
    msgPayload.putUByte((short)key.getVal());
    msgPayload.putUBytes(value, VALUE_LENGTH);
	}
  
	public void unpack()
	{
		msgPayload.reset();
    status = STATUS.fromVal(msgPayload.getUByte());
    key = USER_DATA_KEY.fromVal(msgPayload.getUByte());
    for (int i = 0; i < VALUE_LENGTH; i++) {
      // Masking with 0x00ff keeps only the low eight bits, so every stored element lies in 0–255.
      value[i] = (short)(msgPayload.getUByte() & 0x00ff);
    }
	}
}; // class PeakMessage_Charger_Key_Value_Result_v1

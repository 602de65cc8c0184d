/*
 * Request that stores a value block under a user-data key. It is packed as one key byte followed
 * by 64 unsigned bytes, and unpack reads them back in the same order. The 64-element array is
 * allocated once and only ever copied into. Both fields are private, so access goes through the
 * constructor or the set_ and get_ methods.
 */
package com.garmevel.peaklink;

public class PeakMessage_Charger_Key_Value_Set_v1 extends PeakMessage {
    
  public final static int VALUE_LENGTH = 64;
    private USER_DATA_KEY key;
    private final short value[];
  
	public PeakMessage_Charger_Key_Value_Set_v1()
	{
		super();
        
        key = USER_DATA_KEY.values()[0];
        value = new short[VALUE_LENGTH];
        
		msgId = PeakMessage.MessageId.CHARGER_KEY_VALUE_SET;
		// One key byte plus 64 value bytes gives 65.
		length = 65;
		version = 1;
	}

  public PeakMessage_Charger_Key_Value_Set_v1(
          USER_DATA_KEY key,
          short[] value)
  {
    this();
    this.key = key;
    if (value != null) {
        System.arraycopy(value, 0, this.value, 0, Math.min(VALUE_LENGTH, value.length));
    }
  }

  
  public void set_key(USER_DATA_KEY val)
  {
    key = val;
  }
  
  public USER_DATA_KEY get_key()
  {
    return key;
  }
  
    public void set_value(short[] value)
    {
        if (value != null) {
            // Copies at most VALUE_LENGTH elements; tail elements beyond a short input keep their
            // earlier contents.
            System.arraycopy(value, 0, this.value, 0, Math.min(VALUE_LENGTH, value.length));
        }
    }

    /**
     * Hands out the internal array, so edits by the caller reach the next pack.
     */
    public final short[] get_value()
    {
        return value;
    }

  public void pack()
	{
    msgPayload.reset();
    msgPayload.putUByte((short)key.getVal());
    msgPayload.putUBytes(value, VALUE_LENGTH);
	}
  
	public void unpack()
	{
		msgPayload.reset();
    key = USER_DATA_KEY.fromVal(msgPayload.getUByte());
    for (int i = 0; i < VALUE_LENGTH; i++) {
      value[i] = (short)(msgPayload.getUByte() & 0x00ff);
    }
	}
}; // class PeakMessage_Charger_Key_Value_Set_v1

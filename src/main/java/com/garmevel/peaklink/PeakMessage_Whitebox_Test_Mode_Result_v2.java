package com.garmevel.peaklink;

/**
 * PeakMessage_Whitebox_Test_Mode_Result_v2 - RTTI: WHITEBOX_TEST_MODE_RESULT, version 2
 */
public class PeakMessage_Whitebox_Test_Mode_Result_v2 extends PeakMessage
{
    // Message Payload Members
    private WHITEBOX_TEST_MODE mode = WHITEBOX_TEST_MODE.values()[0];

    /**
     * PeakMessage_Whitebox_Test_Mode_Result_v2 constructor
     */
    public PeakMessage_Whitebox_Test_Mode_Result_v2()
    {
        super();
        msgId = PeakMessage.MessageId.WHITEBOX_TEST_MODE_RESULT;
        // The payload is one byte, the mode value. WHITEBOX_TEST_MODE_SET uses the same layout,
        // and only msgId differs.
        length = 1;
        version = 2;
    }

    /**
     * PeakMessage_Whitebox_Test_Mode_Result_v2 constructor
     * @param mode - WHITEBOX_TEST_MODE
     */
    public PeakMessage_Whitebox_Test_Mode_Result_v2(WHITEBOX_TEST_MODE mode)
    {
        // this() runs first so msgId, length and version are set before the field.
        this();
        this.mode = mode;
    }

    /**
     * PeakMessage_Whitebox_Test_Mode_Result_v2::set_mode
     * @param mode - WHITEBOX_TEST_MODE
     */
    public void set_mode(WHITEBOX_TEST_MODE mode)
    {
        this.mode = mode;
    }

    /**
     * PeakMessage_Whitebox_Test_Mode_Result_v2::get_mode
     * @return mode - WHITEBOX_TEST_MODE
     */
    public WHITEBOX_TEST_MODE get_mode()
    {
        return mode;
    }

    /**
     * PeakMessage_Whitebox_Test_Mode_Result_v2::pack
     */
    @Override
    public void pack()
    {
        // Put message contents into msgPayload
        msgPayload.reset();
        // mode must not be null here, or getVal throws.
        msgPayload.putUByte((short) mode.getVal());
    }

    /**
     * PeakMessage_Whitebox_Test_Mode_Result_v2::unpack
     */
    @Override
    public void unpack()
    {
        // Get message contents from msgPayload
        msgPayload.reset();
        // Reads back the single byte pack writes, mapped through fromVal.
        mode = WHITEBOX_TEST_MODE.fromVal(msgPayload.getUByte());
    }
}

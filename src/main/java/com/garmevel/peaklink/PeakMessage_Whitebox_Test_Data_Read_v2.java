package com.garmevel.peaklink;

/**
 * PeakMessage_Whitebox_Test_Data_Read_v2 - RTTI: WHITEBOX_TEST_DATA_READ, version 2
 */
public class PeakMessage_Whitebox_Test_Data_Read_v2 extends PeakMessage
{
    // Message Payload Members
    private WHITEBOX_TEST_DATA reference = WHITEBOX_TEST_DATA.values()[0];

    /**
     * PeakMessage_Whitebox_Test_Data_Read_v2 constructor
     */
    public PeakMessage_Whitebox_Test_Data_Read_v2()
    {
        super();
        msgId = PeakMessage.MessageId.WHITEBOX_TEST_DATA_READ;
        // The payload is one byte: the value of reference.
        length = 1;
        version = 2;
    }

    /**
     * PeakMessage_Whitebox_Test_Data_Read_v2 constructor
     * @param reference - WHITEBOX_TEST_DATA
     */
    public PeakMessage_Whitebox_Test_Data_Read_v2(WHITEBOX_TEST_DATA reference)
    {
        // this() runs first so msgId, length and version are set before the field.
        this();
        this.reference = reference;
    }

    /**
     * PeakMessage_Whitebox_Test_Data_Read_v2::set_reference
     * @param reference - WHITEBOX_TEST_DATA
     */
    public void set_reference(WHITEBOX_TEST_DATA reference)
    {
        this.reference = reference;
    }

    /**
     * PeakMessage_Whitebox_Test_Data_Read_v2::get_reference
     * @return reference - WHITEBOX_TEST_DATA
     */
    public WHITEBOX_TEST_DATA get_reference()
    {
        return reference;
    }

    /**
     * PeakMessage_Whitebox_Test_Data_Read_v2::pack
     */
    @Override
    public void pack()
    {
        // Put message contents into msgPayload
        msgPayload.reset();
        // reference must not be null here, or getVal throws.
        msgPayload.putUByte((short) reference.getVal());
    }

    /**
     * PeakMessage_Whitebox_Test_Data_Read_v2::unpack
     */
    @Override
    public void unpack()
    {
        // Get message contents from msgPayload
        msgPayload.reset();
        // Reads back the single byte pack writes, mapped through fromVal.
        reference = WHITEBOX_TEST_DATA.fromVal(msgPayload.getUByte());
    }
}

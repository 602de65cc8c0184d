package com.garmevel.peaklink;

/**
 * PeakMessage_Whitebox_Test_Mode_Read_v2 - RTTI: WHITEBOX_TEST_MODE_READ, version 2
 */
public class PeakMessage_Whitebox_Test_Mode_Read_v2 extends PeakMessage
{
    /**
     * PeakMessage_Whitebox_Test_Mode_Read_v2 constructor
     */
    public PeakMessage_Whitebox_Test_Mode_Read_v2()
    {
        super();
        msgId = PeakMessage.MessageId.WHITEBOX_TEST_MODE_READ;
        // There is no payload. pack and unpack only reset msgPayload, so the message id and
        // version alone are sent.
        length = 0;
        version = 2;
    }

    /**
     * PeakMessage_Whitebox_Test_Mode_Read_v2::pack
     */
    @Override
    public void pack()
    {
        // Put message contents into msgPayload
        msgPayload.reset();
    }

    /**
     * PeakMessage_Whitebox_Test_Mode_Read_v2::unpack
     */
    @Override
    public void unpack()
    {
        // Get message contents from msgPayload
        msgPayload.reset();
    }
}

package com.garmevel.peaklink;

/**
 * PeakMessage_Test_Passed_v1 - RTTI: TEST_PASSED
 */
public class PeakMessage_Test_Passed_v1 extends PeakMessage
{
    /**
     * PeakMessage_Test_Passed_v1 constructor
     */
    public PeakMessage_Test_Passed_v1()
    {
        super();
        msgId = PeakMessage.MessageId.TEST_PASSED;
        // There is no payload. pack and unpack only reset msgPayload, so the message id alone is
        // sent.
        length = 0;
        version = 1;
    }

    /**
     * PeakMessage_Test_Passed_v1::pack
     */
    @Override
    public void pack()
    {
        // Put message contents into msgPayload
        msgPayload.reset();
    }

    /**
     * PeakMessage_Test_Passed_v1::unpack
     */
    @Override
    public void unpack()
    {
        // Get message contents from msgPayload
        msgPayload.reset();
    }
}

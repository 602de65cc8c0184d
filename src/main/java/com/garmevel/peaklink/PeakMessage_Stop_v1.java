package com.garmevel.peaklink;

/**
 * PeakMessage_Stop_v1 - RTTI: STOP, version 1
 */
public class PeakMessage_Stop_v1 extends PeakMessage
{
    /**
     * PeakMessage_Stop_v1 constructor
     */
    public PeakMessage_Stop_v1()
    {
        super();
        // Shares msgId STOP with Stop_v2. Version 1 carries no port reference.
        msgId = PeakMessage.MessageId.STOP;
        // The payload is empty, so pack and unpack only reset msgPayload.
        length = 0;
        version = 1;
    }

    /**
     * PeakMessage_Stop_v1::pack
     */
    @Override
    public void pack()
    {
        // Put message contents into msgPayload
        msgPayload.reset();
    }

    /**
     * PeakMessage_Stop_v1::unpack
     */
    @Override
    public void unpack()
    {
        // Get message contents from msgPayload
        msgPayload.reset();
    }
}

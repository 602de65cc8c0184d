package com.garmevel.peaklink;

/**
 * PeakMessage_Stop_v2 - RTTI: STOP, version 2
 */
public class PeakMessage_Stop_v2 extends PeakMessage
{
    // Message Payload Members
    private PORT_REFERENCE port_ref = PORT_REFERENCE.values()[0];

    /**
     * PeakMessage_Stop_v2 constructor
     */
    public PeakMessage_Stop_v2()
    {
        super();
        msgId = PeakMessage.MessageId.STOP;
        // Version 2 of STOP carries one byte, the port reference, where v1 has an empty payload.
        length = 1;
        version = 2;
    }

    /**
     * PeakMessage_Stop_v2 constructor
     * @param port_ref - PORT_REFERENCE
     */
    public PeakMessage_Stop_v2(PORT_REFERENCE port_ref)
    {
        // this() runs first so msgId, length and version are set before the field.
        this();
        this.port_ref = port_ref;
    }

    /**
     * PeakMessage_Stop_v2::set_port_ref
     * @param port_ref - PORT_REFERENCE
     */
    public void set_port_ref(PORT_REFERENCE port_ref)
    {
        this.port_ref = port_ref;
    }

    /**
     * PeakMessage_Stop_v2::get_port_ref
     * @return port_ref - PORT_REFERENCE
     */
    public PORT_REFERENCE get_port_ref()
    {
        return port_ref;
    }

    /**
     * PeakMessage_Stop_v2::pack
     */
    @Override
    public void pack()
    {
        // Put message contents into msgPayload
        msgPayload.reset();
        // port_ref must not be null here, or getVal throws.
        msgPayload.putUByte((short) port_ref.getVal());
    }

    /**
     * PeakMessage_Stop_v2::unpack
     */
    @Override
    public void unpack()
    {
        // Get message contents from msgPayload
        msgPayload.reset();
        port_ref = PORT_REFERENCE.fromVal(msgPayload.getUByte());
    }
}

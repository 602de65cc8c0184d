package com.garmevel.peaklink;

/**
 * PeakMessage_Heartbeat_Charger_Bootloader_v1 - RTTI: HEARTBEAT_CHARGER_BOOTLOADER
 */
public class PeakMessage_Heartbeat_Charger_Bootloader_v1 extends PeakMessage
{
    // Message Payload Members
    public short peaklink_version;

    /**
     * PeakMessage_Heartbeat_Charger_Bootloader_v1 constructor
     */
    public PeakMessage_Heartbeat_Charger_Bootloader_v1()
    {
        super();
        msgId = PeakMessage.MessageId.HEARTBEAT_CHARGER_BOOTLOADER;
        // The payload is one byte holding peaklink_version.
        length = 1;
        version = 1;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Bootloader_v1 constructor
     * @param peaklink_version - uint8_t
     */
    public PeakMessage_Heartbeat_Charger_Bootloader_v1(short peaklink_version)
    {
        // this() runs first so msgId, length and version are in place before the field is set.
        this();
        this.peaklink_version = peaklink_version;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Bootloader_v1::set_peaklink_version
     * @param peaklink_version - uint8_t
     */
    public void set_peaklink_version(short peaklink_version)
    {
        this.peaklink_version = peaklink_version;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Bootloader_v1::get_peaklink_version
     * @return peaklink_version - uint8_t
     */
    public short get_peaklink_version()
    {
        return peaklink_version;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Bootloader_v1::pack
     */
    @Override
    public void pack()
    {
        // Put message contents into msgPayload
        msgPayload.reset();
        msgPayload.putUByte(peaklink_version);
    }

    /**
     * PeakMessage_Heartbeat_Charger_Bootloader_v1::unpack
     */
    @Override
    public void unpack()
    {
        // Get message contents from msgPayload
        msgPayload.reset();
        // Reads the one byte pack writes. A short holds the unsigned range 0..255.
        peaklink_version = msgPayload.getUByte();
    }
}

package com.garmevel.peaklink;

/**
 * PeakMessage_Heartbeat_App_v1 - RTTI: HEARTBEAT_APP
 */
public class PeakMessage_Heartbeat_App_v1 extends PeakMessage
{
    // Message Payload Members
    public short peaklink_version;
    /**
     * A long holds run_time because it is an unsigned 32-bit value, up to 4294967295, beyond int
     * range.
     */
    public long run_time;

    /**
     * PeakMessage_Heartbeat_App_v1 constructor
     */
    public PeakMessage_Heartbeat_App_v1()
    {
        super();
        msgId = PeakMessage.MessageId.HEARTBEAT_APP;
        // The payload is 5 bytes: 4 for run_time and 1 for peaklink_version.
        length = 5;
        version = 1;
    }

    /**
     * PeakMessage_Heartbeat_App_v1 constructor
     * @param peaklink_version - uint8_t
     * @param run_time - uint32_t
     */
    public PeakMessage_Heartbeat_App_v1(short peaklink_version, long run_time)
    {
        this();
        this.peaklink_version = peaklink_version;
        this.run_time = run_time;
    }

    /**
     * PeakMessage_Heartbeat_App_v1::set_peaklink_version
     * @param peaklink_version - uint8_t
     */
    public void set_peaklink_version(short peaklink_version)
    {
        this.peaklink_version = peaklink_version;
    }

    /**
     * PeakMessage_Heartbeat_App_v1::get_peaklink_version
     * @return peaklink_version - uint8_t
     */
    public short get_peaklink_version()
    {
        return peaklink_version;
    }

    /**
     * PeakMessage_Heartbeat_App_v1::set_run_time
     * @param run_time - uint32_t
     */
    public void set_run_time(long run_time)
    {
        this.run_time = run_time;
    }

    /**
     * PeakMessage_Heartbeat_App_v1::get_run_time
     * @return run_time - uint32_t
     */
    public long get_run_time()
    {
        return run_time;
    }

    /**
     * PeakMessage_Heartbeat_App_v1::pack
     */
    @Override
    public void pack()
    {
        // Put message contents into msgPayload
        msgPayload.reset();
        // run_time goes first, the reverse of the constructor's argument order. unpack must read
        // in this same order.
        msgPayload.putUInt(run_time);
        msgPayload.putUByte(peaklink_version);
    }

    /**
     * PeakMessage_Heartbeat_App_v1::unpack
     */
    @Override
    public void unpack()
    {
        // Get message contents from msgPayload
        msgPayload.reset();
        run_time = msgPayload.getUInt();
        peaklink_version = msgPayload.getUByte();
    }
}

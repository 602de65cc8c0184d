package com.garmevel.peaklink;

/**
 * PeakMessage_Heartbeat_Charger_Main_v1 - RTTI: HEARTBEAT_CHARGER_MAIN, version 1
 */
public class PeakMessage_Heartbeat_Charger_Main_v1 extends PeakMessage
{
    // Message Payload Members
    public short peaklink_version;
    public short temperature;
    /**
     * Defaults to the first declared PORT_STATE constant, which is not necessarily the one whose
     * value is 0.
     */
    public PORT_STATE port_state = PORT_STATE.values()[0];
    /**
     * A long holds run_time so the unsigned 32-bit run time fits.
     */
    public long run_time;

    /**
     * PeakMessage_Heartbeat_Charger_Main_v1 constructor
     */
    public PeakMessage_Heartbeat_Charger_Main_v1()
    {
        super();
        msgId = PeakMessage.MessageId.HEARTBEAT_CHARGER_MAIN;
        // The payload is 7 bytes: 4 for run_time, then 1 each for peaklink_version, temperature
        // and port_state.
        length = 7;
        version = 1;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Main_v1 constructor
     * @param peaklink_version - uint8_t
     * @param temperature - uint8_t
     * @param port_state - PORT_STATE
     * @param run_time - uint32_t
     */
    public PeakMessage_Heartbeat_Charger_Main_v1(short peaklink_version, short temperature, PORT_STATE port_state, long run_time)
    {
        // this() runs first so msgId, length and version are set before the payload fields.
        this();
        this.peaklink_version = peaklink_version;
        this.temperature = temperature;
        this.port_state = port_state;
        this.run_time = run_time;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Main_v1::set_peaklink_version
     * @param peaklink_version - uint8_t
     */
    public void set_peaklink_version(short peaklink_version)
    {
        this.peaklink_version = peaklink_version;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Main_v1::get_peaklink_version
     * @return peaklink_version - uint8_t
     */
    public short get_peaklink_version()
    {
        return peaklink_version;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Main_v1::set_temperature
     * @param temperature - uint8_t
     */
    public void set_temperature(short temperature)
    {
        this.temperature = temperature;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Main_v1::get_temperature
     * @return temperature - uint8_t
     */
    public short get_temperature()
    {
        return temperature;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Main_v1::set_port_state
     * @param port_state - PORT_STATE
     */
    public void set_port_state(PORT_STATE port_state)
    {
        this.port_state = port_state;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Main_v1::get_port_state
     * @return port_state - PORT_STATE
     */
    public PORT_STATE get_port_state()
    {
        return port_state;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Main_v1::set_run_time
     * @param run_time - uint32_t
     */
    public void set_run_time(long run_time)
    {
        this.run_time = run_time;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Main_v1::get_run_time
     * @return run_time - uint32_t
     */
    public long get_run_time()
    {
        return run_time;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Main_v1::pack
     */
    @Override
    public void pack()
    {
        // Put message contents into msgPayload
        msgPayload.reset();
        // run_time leads the payload even though it is the last constructor argument. unpack reads
        // in this same order.
        msgPayload.putUInt(run_time);
        msgPayload.putUByte(peaklink_version);
        msgPayload.putUByte(temperature);
        // port_state must not be null here, or getVal throws.
        msgPayload.putUByte((short) port_state.getVal());
    }

    /**
     * PeakMessage_Heartbeat_Charger_Main_v1::unpack
     */
    @Override
    public void unpack()
    {
        // Get message contents from msgPayload
        msgPayload.reset();
        run_time = msgPayload.getUInt();
        peaklink_version = msgPayload.getUByte();
        temperature = msgPayload.getUByte();
        // The raw byte goes through PORT_STATE.fromVal to become an enum constant again.
        port_state = PORT_STATE.fromVal(msgPayload.getUByte());
    }
}

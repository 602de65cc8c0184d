/*
 * Holds the fields of a version 2 charger heartbeat and converts them to and from a 9-byte payload
 * in msgPayload. A sender fills the fields through the constructor or setters and then calls pack.
 * A receiver calls unpack once msgPayload holds received bytes, then reads the getters. pack and
 * unpack both reset msgPayload first and walk the same field order, so the two methods must change
 * together. The message id is the same as the version 1 class; only the version value of 2 and the
 * layout differ.
 */
package com.garmevel.peaklink;

/**
 * PeakMessage_Heartbeat_Charger_Main_v2 - RTTI: HEARTBEAT_CHARGER_MAIN, version 2
 */
public class PeakMessage_Heartbeat_Charger_Main_v2 extends PeakMessage
{
    // Message Payload Members
    public short peaklink_version;
    /**
     * Unsigned 8-bit values are kept in short and the unsigned 32-bit run_time in long, so the
     * full unsigned range fits in a signed Java type; the setters do not check ranges.
     */
    public short temperature;
    /**
     * Both port states start at the first PORT_STATE constant rather than null, because pack calls
     * getVal on them and a null would throw NullPointerException.
     */
    public PORT_STATE port_state_0 = PORT_STATE.values()[0];
    public PORT_STATE port_state_1 = PORT_STATE.values()[0];
    /**
     * Version 2 adds port_state_1 and high_output_state to the version 1 layout, which has only
     * one port state.
     */
    public short high_output_state;
    public long run_time;

    /**
     * PeakMessage_Heartbeat_Charger_Main_v2 constructor
     */
    public PeakMessage_Heartbeat_Charger_Main_v2()
    {
        super();
        msgId = PeakMessage.MessageId.HEARTBEAT_CHARGER_MAIN;
        // Payload size in bytes: 4 for run_time plus 1 each for peaklink_version, temperature,
        // both port states and high_output_state, so 4 + 5 = 9.
        length = 9;
        // Shares its message id with version 1, so this number is what tells the two layouts
        // apart.
        version = 2;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Main_v2 constructor
     * @param peaklink_version - uint8_t
     * @param temperature - uint8_t
     * @param port_state_0 - PORT_STATE
     * @param port_state_1 - PORT_STATE
     * @param high_output_state - uint8_t
     * @param run_time - uint32_t
     */
    public PeakMessage_Heartbeat_Charger_Main_v2(short peaklink_version, short temperature, PORT_STATE port_state_0, PORT_STATE port_state_1, short high_output_state, long run_time)
    {
        // Runs the no-argument constructor first so msgId, length and version are set before the
        // fields are copied in.
        this();
        this.peaklink_version = peaklink_version;
        this.temperature = temperature;
        this.port_state_0 = port_state_0;
        this.port_state_1 = port_state_1;
        this.high_output_state = high_output_state;
        this.run_time = run_time;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Main_v2::set_peaklink_version
     * @param peaklink_version - uint8_t
     */
    public void set_peaklink_version(short peaklink_version)
    {
        this.peaklink_version = peaklink_version;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Main_v2::get_peaklink_version
     * @return peaklink_version - uint8_t
     */
    public short get_peaklink_version()
    {
        return peaklink_version;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Main_v2::set_temperature
     * @param temperature - uint8_t
     */
    public void set_temperature(short temperature)
    {
        this.temperature = temperature;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Main_v2::get_temperature
     * @return temperature - uint8_t
     */
    public short get_temperature()
    {
        return temperature;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Main_v2::set_port_state_0
     * @param port_state_0 - PORT_STATE
     */
    public void set_port_state_0(PORT_STATE port_state_0)
    {
        this.port_state_0 = port_state_0;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Main_v2::get_port_state_0
     * @return port_state_0 - PORT_STATE
     */
    public PORT_STATE get_port_state_0()
    {
        return port_state_0;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Main_v2::set_port_state_1
     * @param port_state_1 - PORT_STATE
     */
    public void set_port_state_1(PORT_STATE port_state_1)
    {
        this.port_state_1 = port_state_1;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Main_v2::get_port_state_1
     * @return port_state_1 - PORT_STATE
     */
    public PORT_STATE get_port_state_1()
    {
        return port_state_1;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Main_v2::set_high_output_state
     * @param high_output_state - uint8_t
     */
    public void set_high_output_state(short high_output_state)
    {
        this.high_output_state = high_output_state;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Main_v2::get_high_output_state
     * @return high_output_state - uint8_t
     */
    public short get_high_output_state()
    {
        return high_output_state;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Main_v2::set_run_time
     * @param run_time - uint32_t
     */
    public void set_run_time(long run_time)
    {
        this.run_time = run_time;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Main_v2::get_run_time
     * @return run_time - uint32_t
     */
    public long get_run_time()
    {
        return run_time;
    }

    /**
     * PeakMessage_Heartbeat_Charger_Main_v2::pack
     */
    @Override
    public void pack()
    {
        // Put message contents into msgPayload
        msgPayload.reset();
        // Writes run_time first, then five single bytes; this order is the wire layout and must
        // match unpack.
        msgPayload.putUInt(run_time);
        msgPayload.putUByte(peaklink_version);
        msgPayload.putUByte(temperature);
        // Each enum goes on the wire as its getVal number, narrowed to fit one byte.
        msgPayload.putUByte((short) port_state_0.getVal());
        msgPayload.putUByte((short) port_state_1.getVal());
        msgPayload.putUByte(high_output_state);
    }

    /**
     * PeakMessage_Heartbeat_Charger_Main_v2::unpack
     */
    @Override
    public void unpack()
    {
        // Get message contents from msgPayload
        msgPayload.reset();
        // Reads in the same order that pack writes: 4 bytes of run_time, then one byte per
        // remaining field.
        run_time = msgPayload.getUInt();
        peaklink_version = msgPayload.getUByte();
        temperature = msgPayload.getUByte();
        // fromVal maps the received byte back to a PORT_STATE; what an unknown value gives depends
        // on that enum.
        port_state_0 = PORT_STATE.fromVal(msgPayload.getUByte());
        port_state_1 = PORT_STATE.fromVal(msgPayload.getUByte());
        high_output_state = msgPayload.getUByte();
    }
}

/*
 * Holds one charge-port status report and converts it to and from the inherited msgPayload buffer.
 * The report has seven enum codes plus voltage, per-cell voltage, current, duration, input and
 * power readings. Callers fill the public fields through either constructor or the set_ methods
 * and then call pack. Or they call unpack on a received payload and read the fields back. pack and
 * unpack walk the fields in one fixed order: all 16-bit values first, then all byte values, which
 * is not declaration order. The two sequences must stay identical to each other and consistent
 * with length.
 */
package com.garmevel.peaklink;

public class PeakMessage_Charge_Port_Info_Result_v2 extends PeakMessage {
    
    public STATUS status;
    public PORT_REFERENCE port_ref;
    public PORT_STATE port_state;
    public CHARGE_STATE charge_state;
    public UI_STATE ui_state;
    public CHARGE_PROGRESS charge_progress;
    public CHARGE_ERROR error;
    public int voltage;
    public int voltage_cell_1;
    public int voltage_cell_2;
    public int voltage_cell_3;
    public int voltage_cell_4;
    /**
     * Held as a short but carried on the wire in a single unsigned-byte slot by pack and unpack,
     * so only values that fit in one byte survive a round trip.
     */
    public short amps;
    public int pre_charge_voltage_cell_1;
    public int pre_charge_voltage_cell_2;
    public int pre_charge_voltage_cell_3;
    public int pre_charge_voltage_cell_4;
    public int charge_duration;
    public int mah_input;
    public int power_watts;
    /**
     * Like amps, this is a short sent as one unsigned byte.
     */
    public short cell_discharge_state;
  
	/**
	 * Builds a message whose enum fields hold each enum's first declared constant and whose
	 * numeric fields are zero, so pack can run immediately without a null enum.
	 */
	public PeakMessage_Charge_Port_Info_Result_v2()
	{
		super();
        
        status = STATUS.values()[0];
        port_ref = PORT_REFERENCE.values()[0];
        port_state = PORT_STATE.values()[0];
        charge_state = CHARGE_STATE.values()[0];
        ui_state = UI_STATE.values()[0];
        charge_progress = CHARGE_PROGRESS.values()[0];
        error = CHARGE_ERROR.values()[0];
        voltage = 0;
        voltage_cell_1 = 0;
        voltage_cell_2 = 0;
        voltage_cell_3 = 0;
        voltage_cell_4 = 0;
        amps = 0;
        pre_charge_voltage_cell_1 = 0;
        pre_charge_voltage_cell_2 = 0;
        pre_charge_voltage_cell_3 = 0;
        pre_charge_voltage_cell_4 = 0;
        charge_duration = 0;
        mah_input = 0;
        power_watts = 0;
        cell_discharge_state = 0;

		msgId = PeakMessage.MessageId.CHARGE_PORT_INFO_RESULT;
		// Payload size in bytes: twelve unsigned shorts and nine unsigned bytes in pack give 12 ×
		// 2 + 9 = 33.
		length = 33;
		version = 2;
	}

  /**
   * Field-by-field constructor; arguments are stored unchecked, and any null enum passed here will
   * make pack fail when it calls getVal.
   */
  public PeakMessage_Charge_Port_Info_Result_v2(
          STATUS status,
          PORT_REFERENCE port_ref,
          PORT_STATE port_state,
          CHARGE_STATE charge_state,
          UI_STATE ui_state,
          CHARGE_PROGRESS charge_progress,
          CHARGE_ERROR error,
          int voltage,
          int voltage_cell_1,
          int voltage_cell_2,
          int voltage_cell_3,
          int voltage_cell_4,
          short amps,
          int pre_charge_voltage_cell_1,
          int pre_charge_voltage_cell_2,
          int pre_charge_voltage_cell_3,
          int pre_charge_voltage_cell_4,
          int charge_duration,
          int mah_input,
          int power_watts,
          short cell_discharge_state)
  {
    // Runs the default constructor first so msgId, length and version are set before the given
    // values overwrite the defaults.
    this();
    this.status = status;
    this.port_ref = port_ref;
    this.port_state = port_state;
    this.charge_state = charge_state;
    this.ui_state = ui_state;
    this.charge_progress = charge_progress;
    this.error = error;
    this.voltage = voltage;
    this.voltage_cell_1 = voltage_cell_1;
    this.voltage_cell_2 = voltage_cell_2;
    this.voltage_cell_3 = voltage_cell_3;
    this.voltage_cell_4 = voltage_cell_4;
    this.amps = amps;
    this.pre_charge_voltage_cell_1 = pre_charge_voltage_cell_1;
    this.pre_charge_voltage_cell_2 = pre_charge_voltage_cell_2;
    this.pre_charge_voltage_cell_3 = pre_charge_voltage_cell_3;
    this.pre_charge_voltage_cell_4 = pre_charge_voltage_cell_4;
    this.charge_duration = charge_duration;
    this.mah_input = mah_input;
    this.power_watts = power_watts;
    this.cell_discharge_state = cell_discharge_state;
  }

  
  /**
   * None of the setters validate their argument; range limits come only from the wire widths used
   * in pack.
   */
  public void set_status(STATUS val)
  {
    status = val;
  }
  
  public STATUS get_status()
  {
    return status;
  }
  public void set_port_ref(PORT_REFERENCE val)
  {
    port_ref = val;
  }
  
  public PORT_REFERENCE get_port_ref()
  {
    return port_ref;
  }
  public void set_port_state(PORT_STATE val)
  {
    port_state = val;
  }
  
  public PORT_STATE get_port_state()
  {
    return port_state;
  }
  public void set_charge_state(CHARGE_STATE val)
  {
    charge_state = val;
  }
  
  public CHARGE_STATE get_charge_state()
  {
    return charge_state;
  }
  public void set_ui_state(UI_STATE val)
  {
    ui_state = val;
  }
  
  public UI_STATE get_ui_state()
  {
    return ui_state;
  }
  public void set_charge_progress(CHARGE_PROGRESS val)
  {
    charge_progress = val;
  }
  
  public CHARGE_PROGRESS get_charge_progress()
  {
    return charge_progress;
  }
  public void set_error(CHARGE_ERROR val)
  {
    error = val;
  }
  
  public CHARGE_ERROR get_error()
  {
    return error;
  }
  public void set_voltage(int val)
  {
    voltage = val;
  }
  
  public int get_voltage()
  {
    return voltage;
  }
  public void set_voltage_cell_1(int val)
  {
    voltage_cell_1 = val;
  }
  
  public int get_voltage_cell_1()
  {
    return voltage_cell_1;
  }
  public void set_voltage_cell_2(int val)
  {
    voltage_cell_2 = val;
  }
  
  public int get_voltage_cell_2()
  {
    return voltage_cell_2;
  }
  public void set_voltage_cell_3(int val)
  {
    voltage_cell_3 = val;
  }
  
  public int get_voltage_cell_3()
  {
    return voltage_cell_3;
  }
  public void set_voltage_cell_4(int val)
  {
    voltage_cell_4 = val;
  }
  
  public int get_voltage_cell_4()
  {
    return voltage_cell_4;
  }
  public void set_amps(short val)
  {
    amps = val;
  }
  
  public short get_amps()
  {
    return amps;
  }
  public void set_pre_charge_voltage_cell_1(int val)
  {
    pre_charge_voltage_cell_1 = val;
  }
  
  public int get_pre_charge_voltage_cell_1()
  {
    return pre_charge_voltage_cell_1;
  }
  public void set_pre_charge_voltage_cell_2(int val)
  {
    pre_charge_voltage_cell_2 = val;
  }
  
  public int get_pre_charge_voltage_cell_2()
  {
    return pre_charge_voltage_cell_2;
  }
  public void set_pre_charge_voltage_cell_3(int val)
  {
    pre_charge_voltage_cell_3 = val;
  }
  
  public int get_pre_charge_voltage_cell_3()
  {
    return pre_charge_voltage_cell_3;
  }
  public void set_pre_charge_voltage_cell_4(int val)
  {
    pre_charge_voltage_cell_4 = val;
  }
  
  public int get_pre_charge_voltage_cell_4()
  {
    return pre_charge_voltage_cell_4;
  }
  public void set_charge_duration(int val)
  {
    charge_duration = val;
  }
  
  public int get_charge_duration()
  {
    return charge_duration;
  }
  public void set_mah_input(int val)
  {
    mah_input = val;
  }
  
  public int get_mah_input()
  {
    return mah_input;
  }
  public void set_power_watts(int val)
  {
    power_watts = val;
  }
  
  public int get_power_watts()
  {
    return power_watts;
  }
  public void set_cell_discharge_state(short val)
  {
    cell_discharge_state = val;
  }
  
  public short get_cell_discharge_state()
  {
    return cell_discharge_state;
  }

  /**
   * Serialises the fields into msgPayload after reset, in the order the receiving side's unpack
   * reads them. Reordering a line here without the matching change in unpack corrupts every later
   * field.
   */
  public void pack()
	{
    msgPayload.reset();
    // The int fields voltage through power_watts each go into a 16-bit unsigned slot, so a value
    // above 65535 cannot be recovered by unpack.
    msgPayload.putUShort(voltage);
    msgPayload.putUShort(voltage_cell_1);
    msgPayload.putUShort(voltage_cell_2);
    msgPayload.putUShort(voltage_cell_3);
    msgPayload.putUShort(voltage_cell_4);
    msgPayload.putUShort(pre_charge_voltage_cell_1);
    msgPayload.putUShort(pre_charge_voltage_cell_2);
    msgPayload.putUShort(pre_charge_voltage_cell_3);
    msgPayload.putUShort(pre_charge_voltage_cell_4);
    msgPayload.putUShort(charge_duration);
    msgPayload.putUShort(mah_input);
    msgPayload.putUShort(power_watts);
    // Each enum is sent as its getVal code narrowed to one byte; every enum field must be non-null
    // here.
    msgPayload.putUByte((short)status.getVal());
    msgPayload.putUByte((short)port_ref.getVal());
    msgPayload.putUByte((short)port_state.getVal());
    msgPayload.putUByte((short)charge_state.getVal());
    msgPayload.putUByte((short)ui_state.getVal());
    msgPayload.putUByte((short)charge_progress.getVal());
    msgPayload.putUByte((short)error.getVal());
    // amps and cell_discharge_state are already shorts, so they are written without a cast.
    msgPayload.putUByte(amps);
    msgPayload.putUByte(cell_discharge_state);
	}
  
	/**
	 * Reads the fields back from msgPayload after reset, in exactly the sequence pack writes them,
	 * overwriting every field of this object.
	 */
	public void unpack()
	{
		msgPayload.reset();
    voltage = msgPayload.getUShort();
    voltage_cell_1 = msgPayload.getUShort();
    voltage_cell_2 = msgPayload.getUShort();
    voltage_cell_3 = msgPayload.getUShort();
    voltage_cell_4 = msgPayload.getUShort();
    pre_charge_voltage_cell_1 = msgPayload.getUShort();
    pre_charge_voltage_cell_2 = msgPayload.getUShort();
    pre_charge_voltage_cell_3 = msgPayload.getUShort();
    pre_charge_voltage_cell_4 = msgPayload.getUShort();
    charge_duration = msgPayload.getUShort();
    mah_input = msgPayload.getUShort();
    power_watts = msgPayload.getUShort();
    // Enum codes are turned back into constants with each enum's fromVal; what happens for a code
    // with no matching constant is up to fromVal.
    status = STATUS.fromVal(msgPayload.getUByte());
    port_ref = PORT_REFERENCE.fromVal(msgPayload.getUByte());
    port_state = PORT_STATE.fromVal(msgPayload.getUByte());
    charge_state = CHARGE_STATE.fromVal(msgPayload.getUByte());
    ui_state = UI_STATE.fromVal(msgPayload.getUByte());
    charge_progress = CHARGE_PROGRESS.fromVal(msgPayload.getUByte());
    error = CHARGE_ERROR.fromVal(msgPayload.getUByte());
    amps = msgPayload.getUByte();
    cell_discharge_state = msgPayload.getUByte();
	}
}; // class PeakMessage_Charge_Port_Info_Result_v2

/*
 * Holds the version 1 charge port info result: a status, five charge-state enums, a total voltage,
 * four cell voltages and a current reading, all as public fields with matching getters and
 * setters. pack lays out a 17-byte payload with the five voltages as unsigned 16-bit values first,
 * then seven single bytes. unpack reads them back at the same offsets and maps each enum byte
 * through its fromVal.
 */
package com.garmevel.peaklink;

public class PeakMessage_Charge_Port_Info_Result_v1 extends PeakMessage
{
	/**
	 * Every enum field starts at its first constant, so pack always has a value to encode even if
	 * only some fields are set.
	 */
	public STATUS status = STATUS.values()[0];
	public PORT_STATE port_state = PORT_STATE.values()[0];
	public CHARGE_STATE charge_state = CHARGE_STATE.values()[0];
	public UI_STATE ui_state = UI_STATE.values()[0];
	public CHARGE_PROGRESS charge_progress = CHARGE_PROGRESS.values()[0];
	public CHARGE_ERROR error = CHARGE_ERROR.values()[0];
	/**
	 * The voltages are held as ints, which covers the unsigned 16-bit range of 0 to 65535 that
	 * putUShort and getUShort name; a short would not.
	 */
	public int voltage;
	public int voltage_cell_1;
	public int voltage_cell_2;
	public int voltage_cell_3;
	public int voltage_cell_4;
	/**
	 * Stored as a short but sent as one unsigned byte, the last byte of the payload.
	 */
	public short amps;
	
	public PeakMessage_Charge_Port_Info_Result_v1()
	{
		this.msgId = PeakMessage.MessageId.CHARGE_PORT_INFO_RESULT;
		// 17 = 5 voltages × 2 bytes + 7 single bytes (status, port_state, charge_state, ui_state,
		// charge_progress, error, amps).
		this.length = 17;
		this.version = 1;
	}

	/**
	 * Takes values in field order, which is not wire order; pack puts the voltages ahead of the
	 * status.
	 */
	public PeakMessage_Charge_Port_Info_Result_v1(STATUS status, PORT_STATE port_state, CHARGE_STATE charge_state, UI_STATE ui_state, CHARGE_PROGRESS charge_progress, CHARGE_ERROR error, int voltage, int voltage_cell_1, int voltage_cell_2, int voltage_cell_3, int voltage_cell_4, short amps)
	{
		this();

		this.status = status;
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

	}

	
	public void set_status(STATUS status)
	{
		this.status = status;
	}

	public STATUS get_status()
	{
		return status;
	}

	 
	public void set_port_state(PORT_STATE port_state)
	{
		this.port_state = port_state;
	}

	public PORT_STATE get_port_state()
	{
		return port_state;
	}

	 
	public void set_charge_state(CHARGE_STATE charge_state)
	{
		this.charge_state = charge_state;
	}

	public CHARGE_STATE get_charge_state()
	{
		return charge_state;
	}

	 
	public void set_ui_state(UI_STATE ui_state)
	{
		this.ui_state = ui_state;
	}

	public UI_STATE get_ui_state()
	{
		return ui_state;
	}

	 
	public void set_charge_progress(CHARGE_PROGRESS charge_progress)
	{
		this.charge_progress = charge_progress;
	}

	public CHARGE_PROGRESS get_charge_progress()
	{
		return charge_progress;
	}

	 
	public void set_error(CHARGE_ERROR error)
	{
		this.error = error;
	}

	public CHARGE_ERROR get_error()
	{
		return error;
	}

	 
	public void set_voltage(int voltage)
	{
		this.voltage = voltage;
	}

	public int get_voltage()
	{
		return voltage;
	}

	 
	public void set_voltage_cell_1(int voltage_cell_1)
	{
		this.voltage_cell_1 = voltage_cell_1;
	}

	public int get_voltage_cell_1()
	{
		return voltage_cell_1;
	}

	 
	public void set_voltage_cell_2(int voltage_cell_2)
	{
		this.voltage_cell_2 = voltage_cell_2;
	}

	public int get_voltage_cell_2()
	{
		return voltage_cell_2;
	}

	 
	public void set_voltage_cell_3(int voltage_cell_3)
	{
		this.voltage_cell_3 = voltage_cell_3;
	}

	public int get_voltage_cell_3()
	{
		return voltage_cell_3;
	}

	 
	public void set_voltage_cell_4(int voltage_cell_4)
	{
		this.voltage_cell_4 = voltage_cell_4;
	}

	public int get_voltage_cell_4()
	{
		return voltage_cell_4;
	}

	 
	public void set_amps(short amps)
	{
		this.amps = amps;
	}

	public short get_amps()
	{
		return amps;
	}

	 


	@Override
	public void pack()
	{
		msgPayload.reset();
		
		// The five 16-bit voltages fill payload bytes 0 to 9, with the byte-sized fields starting
		// at offset 10.
		msgPayload.putUShort(voltage);
		msgPayload.putUShort(voltage_cell_1);
		msgPayload.putUShort(voltage_cell_2);
		msgPayload.putUShort(voltage_cell_3);
		msgPayload.putUShort(voltage_cell_4);
		// Status opens the byte section at offset 10, and amps closes it at offset 16, giving the
		// 17-byte length.
		msgPayload.putUByte((short) status.getVal());
		msgPayload.putUByte((short) port_state.getVal());
		msgPayload.putUByte((short) charge_state.getVal());
		msgPayload.putUByte((short) ui_state.getVal());
		msgPayload.putUByte((short) charge_progress.getVal());
		msgPayload.putUByte((short) error.getVal());
		msgPayload.putUByte(amps);

		
	}

	@Override
	public void unpack()
	{
		msgPayload.reset();
		
		// Reads at the same offsets pack writes; reordering either method without the other shifts
		// every later field.
		voltage = msgPayload.getUShort();
		voltage_cell_1 = msgPayload.getUShort();
		voltage_cell_2 = msgPayload.getUShort();
		voltage_cell_3 = msgPayload.getUShort();
		voltage_cell_4 = msgPayload.getUShort();
		// Each byte is turned back into its enum by fromVal in the order pack wrote them, status
		// first and error last.
		status = STATUS.fromVal(msgPayload.getUByte());
		port_state = PORT_STATE.fromVal(msgPayload.getUByte());
		charge_state = CHARGE_STATE.fromVal(msgPayload.getUByte());
		ui_state = UI_STATE.fromVal(msgPayload.getUByte());
		charge_progress = CHARGE_PROGRESS.fromVal(msgPayload.getUByte());
		error = CHARGE_ERROR.fromVal(msgPayload.getUByte());
		amps = msgPayload.getUByte();

		
	}

	
 

	
}

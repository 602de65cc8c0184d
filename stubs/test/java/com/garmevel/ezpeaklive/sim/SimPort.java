/*
 * Stand-in for the charger hardware (test code only): one charge port of the simulated charger,
 * with the battery plugged into it, its battery config and a simple charge model. Every answer is
 * built from this state when it is asked for.
 */
package com.garmevel.ezpeaklive.sim;

import com.garmevel.peaklink.PeakMessage;
import com.garmevel.peaklink.PeakMessage.CHARGE_PROGRESS;
import com.garmevel.peaklink.PeakMessage.CHARGE_STATE;
import com.garmevel.peaklink.PeakMessage.CHEMISTRY;
import com.garmevel.peaklink.PeakMessage.LIPO_OPTION;
import com.garmevel.peaklink.PeakMessage.PORT_REFERENCE;
import com.garmevel.peaklink.PeakMessage.PORT_STATE;
import com.garmevel.peaklink.PeakMessage.UI_STATE;
import com.garmevel.peaklink.PeakMessage_Battery_Config_Result_v2;
import com.garmevel.peaklink.PeakMessage_Charge_Port_Info_Result_v2;

final class SimPort
{
	enum Mode { IDLE, CHARGING, DONE, USER_STOP }

	/** What a charge tick reports back to the charger. */
	enum Event { NONE, COMPLETED, STOP_ENDED }

	final int index;
	SimulatedCharger.Battery battery;
	// battery config as last set (or as read from the iD tag)
	CHEMISTRY chemistry = CHEMISTRY.INVALID;
	int chargeCurrent;                  // 0.1 A
	LIPO_OPTION lipoOption = LIPO_OPTION.INVALID;

	Mode mode = Mode.IDLE;
	double mahInput;                    // of the running or last charge
	double chargeSeconds;               // charger-time seconds of the running or last charge
	long stopTime;
	final int[] preCharge = new int[4]; // mV per cell at the start of the charge

	SimPort(int index)
	{
		this.index = index;
	}

	PORT_REFERENCE ref()
	{
		return index == 0 ? PORT_REFERENCE.PORT_0 : PORT_REFERENCE.PORT_1;
	}

	void plug(SimulatedCharger.Battery b)
	{
		battery = b;
		mode = Mode.IDLE;
		mahInput = 0;
		chargeSeconds = 0;
		java.util.Arrays.fill(preCharge, 0);
		if (b.id)
		{
			// an iD pack brings its own config: its chemistry, 1C and a balance charge for LiPo
			chemistry = b.lipo ? CHEMISTRY.ID_LIPO : CHEMISTRY.ID_NIMH;
			chargeCurrent = Math.max(1, Math.min(255, b.capacityMah / 100));
			lipoOption = b.lipo ? LIPO_OPTION.BALANCE : LIPO_OPTION.INVALID;
		}
		else
		{
			chemistry = CHEMISTRY.INVALID;
			chargeCurrent = 0;
			lipoOption = LIPO_OPTION.INVALID;
		}
	}

	void unplug()
	{
		battery = null;
		mode = Mode.IDLE;
		mahInput = 0;
		chargeSeconds = 0;
		java.util.Arrays.fill(preCharge, 0);
		chemistry = CHEMISTRY.INVALID;
		chargeCurrent = 0;
		lipoOption = LIPO_OPTION.INVALID;
	}

	/** Stores a BATTERY_CONFIG_SET; an empty port or a running charge keeps its config. */
	boolean configure(CHEMISTRY chem, int current, LIPO_OPTION option)
	{
		if (battery == null || mode == Mode.CHARGING)
			return false;
		chemistry = chem == null ? CHEMISTRY.INVALID : chem;
		chargeCurrent = Math.max(0, Math.min(255, current));
		lipoOption = option == null ? LIPO_OPTION.INVALID : option;
		return true;
	}

	boolean configured()
	{
		return battery != null && chemistry != CHEMISTRY.INVALID && chargeCurrent > 0;
	}

	/** The start button: a charge of a configured or iD battery that is not charging. */
	boolean start(long now)
	{
		if (!configured() || mode == Mode.CHARGING)
			return false;
		for (int i = 0; i < 4; i++)
			preCharge[i] = cellMillivolts(i);
		mode = Mode.CHARGING;
		mahInput = 0;
		chargeSeconds = 0;
		return true;
	}

	boolean stop(long now)
	{
		if (mode != Mode.CHARGING)
			return false;
		mode = Mode.USER_STOP;
		stopTime = now;
		return true;
	}

	/** Advances the charge by dtMs of fake clock, sped up by timeFactor. */
	Event tick(long now, long dtMs, double timeFactor, long userStopHoldMs)
	{
		if (mode == Mode.USER_STOP && now - stopTime >= userStopHoldMs)
		{
			mode = Mode.IDLE;
			return Event.STOP_ENDED;
		}
		if (mode != Mode.CHARGING || battery == null)
			return Event.NONE;
		double seconds = dtMs / 1000.0 * timeFactor;
		double mah = chargeCurrent / 10.0 * seconds / 3.6;
		if (chargeState() == CHARGE_STATE.TRICKLE_CHARGE)
			mah /= 10;
		chargeSeconds += seconds;
		mahInput += mah;
		battery.stateOfCharge = Math.min(1.0, battery.stateOfCharge + mah / battery.capacityMah);
		if (battery.stateOfCharge >= 1.0)
		{
			mode = Mode.DONE;
			battery.chargeCount++;
			return Event.COMPLETED;
		}
		return Event.NONE;
	}

	PORT_STATE portState()
	{
		if (battery == null)
			return PORT_STATE.BATTERY_NOT_DETECTED;
		if (mode == Mode.CHARGING)
			return PORT_STATE.CHARGING;
		if (mode == Mode.DONE)
			return PORT_STATE.CHARGING_COMPLETED;
		return battery.lipo ? PORT_STATE.LIPO_BATTERY_DETECTED : PORT_STATE.BATTERY_DETECTED;
	}

	CHARGE_STATE chargeState()
	{
		if (battery == null)
			return CHARGE_STATE.WAITING_BATT_PLUGIN;
		switch (mode)
		{
			case CHARGING:
				// NiMH tops off the last tenth at a trickle, still in port state CHARGING
				if (!battery.lipo)
					return battery.stateOfCharge < 0.90 ? CHARGE_STATE.CHARGING_BATT_NORM : CHARGE_STATE.TRICKLE_CHARGE;
				double soc = battery.stateOfCharge;
				if (soc < 0.70)
					return CHARGE_STATE.CHARGING_BATT_NORM_LIPO;
				if (soc < 0.88)
					return CHARGE_STATE.CHARGING_BATT_CV_LIPO;
				if (soc < 0.96 && lipoOption != LIPO_OPTION.FAST)
					return CHARGE_STATE.BATT_BALANCE_LIPO;
				return CHARGE_STATE.BATT_CHK_FULL_LIPO;
			case DONE:
				return CHARGE_STATE.CHARGING_DONE;
			case USER_STOP:
				return CHARGE_STATE.CHARGING_USER_STOP;
			default:
				return CHARGE_STATE.READY_TO_CHARGE;
		}
	}

	UI_STATE uiState()
	{
		if (battery == null)
			return UI_STATE.IDLE;
		switch (mode)
		{
			case CHARGING:
				return UI_STATE.CHARGING;
			case DONE:
				return UI_STATE.CHARGE_COMPLETE;
			case USER_STOP:
				return UI_STATE.STOP_CHARGE;
			default:
				if (chemistry == CHEMISTRY.INVALID)
					return UI_STATE.CHEM_SELECT;
				if (battery.id)
					return battery.lipo ? UI_STATE.SMART_LIPO : UI_STATE.SMART_NIMH;
				return battery.lipo ? UI_STATE.MANUAL_LIPO : UI_STATE.MANUAL_NIMH;
		}
	}

	CHARGE_PROGRESS progress()
	{
		if (battery == null || (mode != Mode.CHARGING && mode != Mode.DONE))
			return CHARGE_PROGRESS.NULL;
		double soc = battery.stateOfCharge;
		if (soc < 0.25)
			return CHARGE_PROGRESS.XLOW;
		if (soc < 0.50)
			return CHARGE_PROGRESS.LOW;
		if (soc < 0.75)
			return CHARGE_PROGRESS.MID;
		return CHARGE_PROGRESS.HIGH;
	}

	int amps()
	{
		return mode == Mode.CHARGING ? chargeCurrent : 0;
	}

	/** Balance-lead voltage of cell i in mV; 0 for NiMH packs and cells the pack does not have. */
	int cellMillivolts(int i)
	{
		if (battery == null || !battery.lipo || i >= battery.cells)
			return 0;
		double soc = battery.stateOfCharge;
		double v = soc < 0.70 ? 3.60 + 0.55 * soc / 0.70 : 4.15 + 0.05 * Math.min(1.0, (soc - 0.70) / 0.18);
		if (mode == Mode.CHARGING && soc < 0.70)
			v += 0.02; // under load
		if (mode != Mode.DONE && soc < 0.88)
			v -= 0.006 * i; // a little imbalance until the balance phase
		return (int) Math.round(Math.min(v, 4.20) * 1000);
	}

	int packMillivolts()
	{
		if (battery == null)
			return 0;
		if (battery.lipo)
		{
			int sum = 0;
			for (int i = 0; i < battery.cells; i++)
				sum += cellMillivolts(i);
			return sum;
		}
		double cell = 1.20 + 0.25 * battery.stateOfCharge + (mode == Mode.CHARGING ? 0.05 : 0);
		return (int) Math.round(cell * battery.cells * 1000);
	}

	private static int u16(double v)
	{
		return (int) Math.max(0, Math.min(65535, Math.round(v)));
	}

	PeakMessage_Charge_Port_Info_Result_v2 portInfo()
	{
		PeakMessage_Charge_Port_Info_Result_v2 m = new PeakMessage_Charge_Port_Info_Result_v2();
		m.set_status(PeakMessage.STATUS.OK);
		m.set_port_ref(ref());
		m.set_port_state(portState());
		m.set_charge_state(chargeState());
		m.set_ui_state(uiState());
		m.set_charge_progress(progress());
		m.set_error(PeakMessage.CHARGE_ERROR.NONE);
		int volts = packMillivolts();
		m.set_voltage(volts);
		m.set_voltage_cell_1(cellMillivolts(0));
		m.set_voltage_cell_2(cellMillivolts(1));
		m.set_voltage_cell_3(cellMillivolts(2));
		m.set_voltage_cell_4(cellMillivolts(3));
		m.set_amps((short) amps());
		m.set_pre_charge_voltage_cell_1(preCharge[0]);
		m.set_pre_charge_voltage_cell_2(preCharge[1]);
		m.set_pre_charge_voltage_cell_3(preCharge[2]);
		m.set_pre_charge_voltage_cell_4(preCharge[3]);
		m.set_charge_duration(u16(chargeSeconds));
		m.set_mah_input(u16(mahInput));
		m.set_power_watts(u16(volts / 1000.0 * amps() / 10.0 * 100.0));
		m.set_cell_discharge_state((short) 0);
		return m;
	}

	PeakMessage_Battery_Config_Result_v2 batteryConfig()
	{
		PeakMessage_Battery_Config_Result_v2 m = new PeakMessage_Battery_Config_Result_v2();
		m.set_status(PeakMessage.STATUS.OK);
		m.set_port_ref(ref());
		m.set_chemistry(chemistry);
		m.set_charge_current((short) chargeCurrent);
		m.set_lipo_option(lipoOption);
		SimulatedCharger.Battery b = battery;
		if (b != null)
		{
			m.set_cell_count((short) b.cells);
			m.set_max_lipo_cell_voltage((short) (b.lipo ? 42 : 0));
		}
		if (b != null && b.id)
		{
			m.set_id_batt((short) 1);
			m.set_mah_rating((short) Math.min(255, b.capacityMah / 100));
			m.set_crating((short) (b.lipo ? 25 : 0));
			m.set_brand((short) 1);
			m.set_model_num(b.modelNumber());
			m.set_charge_count(b.chargeCount);
			m.set_battery_uid(b.uid);
			m.set_battery_id_version((short) 1);
			m.set_battery_manufacture_date((11 << 9) | 45); // 2024, day 45
		}
		return m;
	}
}

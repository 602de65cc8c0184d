/*
 * Checks the PeakLink message codec by packing messages, wrapping the payload in a frame built by
 * hand, and reading it back through PeakMessage.createMessageFromData. roundTrip is the shared
 * path: pack, frame, parse, then pack the copy and compare payloads. Further tests check the
 * length and CRC tables row by row against the classes the factory builds, check the CRC helper
 * against a known value, and check that unknown ids and enum values give null.
 */
package com.garmevel.peaklink;

import static org.junit.Assert.*;

import com.garmevel.peaklink.PeakMessage.*;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;

public class PeakLinkTest
{
	/** The wire frame of a packed message: 'N' LEN PSEQ MSGID VER payload CRC_hi CRC_lo. */
	static byte[] frame(int id, int version, byte[] payload)
	{
		int len = payload.length;
		// There are five header bytes, then the payload, then two CRC bytes. For example, a 3-byte
		// payload gives a 10-byte frame.
		byte[] f = new byte[len + 7];
		f[0] = 'N';
		// The cast keeps only the low eight bits, so the payload must be at most 255 bytes to be
		// framed correctly.
		f[1] = (byte) len;
		// The sequence byte can be any value. No test reads it back.
		f[2] = 42;
		f[3] = (byte) id;
		f[4] = (byte) version;
		System.arraycopy(payload, 0, f, 5, len);
		// The CRC covers LEN through the end of the payload and leaves out the 'N' start byte.
		// copyOfRange's end is exclusive, so a 3-byte payload covers indexes 1 to 7.
		int crc = CRC.crc_calculate(Arrays.copyOfRange(f, 1, len + 5));
		// The per-message extra byte is then folded in, taken from the table row for this version
		// and id. A version of 0 or an id outside the table throws here.
		crc = CRC.crc_accumulate((byte) PeakMessage.PEAKLINK_MESSAGE_CRCS[version - 1][id], crc);
		// The high CRC byte goes before the low byte.
		f[len + 5] = (byte) (crc >> 8);
		f[len + 6] = (byte) crc;
		return f;
	}

	/** Packs, frames and reads back; the copy has the same class and re-packs to the same bytes. */
	@SuppressWarnings("unchecked")
	static <T extends PeakMessage> T roundTrip(T m)
	{
		m.pack();
		// The packed payload must be exactly the length the class declares.
		assertEquals(m.length, m.msgPayload.getLength());
		PeakMessage back = PeakMessage.createMessageFromData(frame(m.msgId.getVal(), m.version, m.msgPayload.getData()));
		assertSame(m.getClass(), back.getClass());
		assertEquals(m.length, back.length);
		back.pack();
		// Packing the parsed copy must give the same bytes, so every field survived the unpack.
		assertEquals(m.msgPayload, back.msgPayload);
		// The unchecked cast cannot fail, because assertSame has already matched the classes.
		return (T) back;
	}

	static short[] bytes(int n, int seed)
	{
		short[] a = new short[n];
		// Values wrap modulo 256. For example, bytes(10, 200) starts 200, 207, 214 and reaches 256
		// & 0xFF = 0 at i = 8, so arrays cross the 0x7F/0x80 sign boundary.
		for (int i = 0; i < n; i++) a[i] = (short) ((seed + 7 * i) & 0xFF);
		return a;
	}

	@Test
	public void heartbeats()
	{
		// The run time 0xFEDCBA98 is above Integer.MAX_VALUE, so it comes back intact only if the
		// field is read as unsigned.
		PeakMessage_Heartbeat_Charger_Main_v2 main = roundTrip(new PeakMessage_Heartbeat_Charger_Main_v2((short) 2, (short) 31,
				PORT_STATE.CHARGING, PORT_STATE.ERROR, (short) 1, 0xFEDCBA98L));
		assertEquals(PORT_STATE.ERROR, main.port_state_1);
		assertEquals(0xFEDCBA98L, main.run_time);
		assertEquals(7, roundTrip(new PeakMessage_Heartbeat_Charger_Main_v1()).length);
		assertEquals(2, roundTrip(new PeakMessage_Heartbeat_App_v1((short) 2, 1234)).peaklink_version);
		assertEquals(1, roundTrip(new PeakMessage_Heartbeat_Charger_Bootloader_v1((short) 1)).peaklink_version);
	}

	@Test
	public void alertAndVersionFallback()
	{
		PeakMessage_Alert_v2 a = roundTrip(new PeakMessage_Alert_v2(ALERT.UI_STATE_CHANGED, PORT_REFERENCE.PORT_1, UI_STATE.BEGIN_CHARGE.getVal()));
		assertEquals(PORT_REFERENCE.PORT_1, a.port_ref);
		assertEquals(ALERT.BATTERY_CONFIG_UPDATED, roundTrip(new PeakMessage_Alert_v1(ALERT.BATTERY_CONFIG_UPDATED, 5)).alert);
		// VER 3 has no ALERT class: the v2 one is built.
		a.pack();
		// The frame carries version 3 with a v2 payload, and the factory still returns the v2
		// class.
		assertTrue(PeakMessage.createMessageFromData(frame(a.msgId.getVal(), 3, a.msgPayload.getData())) instanceof PeakMessage_Alert_v2);
	}

	@Test
	public void portInfo()
	{
		PeakMessage_Charge_Port_Info_Result_v2 r = new PeakMessage_Charge_Port_Info_Result_v2();
		r.set_port_ref(PORT_REFERENCE.PORT_1);
		r.set_charge_state(CHARGE_STATE.CHARGING_BATT_NORM_LIPO);
		r.set_charge_progress(CHARGE_PROGRESS.MID);
		r.set_voltage(16800);
		r.set_mah_input(65535);
		r = roundTrip(r);
		assertEquals(CHARGE_STATE.CHARGING_BATT_NORM_LIPO, r.charge_state);
		assertEquals(65535, r.mah_input);
		roundTrip(new PeakMessage_Charge_Port_Info_Result_v1());
		roundTrip(new PeakMessage_Charge_Port_Info_Read_v2());
		roundTrip(new PeakMessage_Charge_Port_Info_Read_v1());
	}

	@Test
	public void batteryConfig()
	{
		PeakMessage_Battery_Config_Result_v2 r = new PeakMessage_Battery_Config_Result_v2();
		r.set_chemistry(CHEMISTRY.LEGACY_LIPO);
		r.set_lipo_option(LIPO_OPTION.STORAGE);
		// 40000 is above Short.MAX_VALUE, so it must be read as unsigned to round-trip.
		r.set_charge_count(40000);
		r.set_model_num(bytes(10, 200));
		r = roundTrip(r);
		assertEquals(LIPO_OPTION.STORAGE, r.lipo_option);
		assertArrayEquals(bytes(10, 200), r.model_num);
		PeakMessage_Battery_Config_Result_v3 r3 = new PeakMessage_Battery_Config_Result_v3();
		r3.set_mah_rating(5000);
		assertEquals(5000, roundTrip(r3).get_mah_rating());
		roundTrip(new PeakMessage_Battery_Config_Result_v1());
		roundTrip(new PeakMessage_Battery_Config_Set_v2(PORT_REFERENCE.PORT_1, CHEMISTRY.ID_NIMH, (short) 250, LIPO_OPTION.FAST));
		roundTrip(new PeakMessage_Battery_Config_Set_v1());
		roundTrip(new PeakMessage_Battery_Config_Read_v2(PORT_REFERENCE.PORT_1));
		roundTrip(new PeakMessage_Battery_Config_Read_v1());
	}

	@Test
	public void param()
	{
		// The high bit of 0x81020304 is set, so it is negative as a Java int and must come back
		// equal.
		PeakMessage_Charger_Param_Result_v1 r = roundTrip(new PeakMessage_Charger_Param_Result_v1(STATUS.OK, PARAM.FIRMWARE_VERSION, 0x81020304));
		assertEquals(0x81020304, r.value);
		assertEquals(PARAM.FIRMWARE_VERSION, r.id);
		roundTrip(new PeakMessage_Charger_Param_Set_v1());
		roundTrip(new PeakMessage_Charger_Param_Read_v1());
	}

	@Test
	public void keyValue()
	{
		PeakMessage_Charger_Key_Value_Result_v1 r = roundTrip(new PeakMessage_Charger_Key_Value_Result_v1(STATUS.OK, USER_DATA_KEY.TEST_DATE, bytes(64, 1)));
		assertEquals(USER_DATA_KEY.TEST_DATE, r.key);
		assertArrayEquals(bytes(64, 1), r.value);
		roundTrip(new PeakMessage_Charger_Key_Value_Set_v1());
		roundTrip(new PeakMessage_Charger_Key_Value_Read_v1());
	}

	@Test
	public void deviceModeStopFocus()
	{
		assertEquals(DEVICE_MODE.BOOTLOADER, roundTrip(new PeakMessage_Charger_Device_Mode_Result_v1(STATUS.OK, DEVICE_MODE.BOOTLOADER)).device_mode);
		roundTrip(new PeakMessage_Charger_Device_Mode_Set_v1());
		roundTrip(new PeakMessage_Charger_Device_Mode_Read_v1());
		assertEquals(PORT_REFERENCE.PORT_1, roundTrip(new PeakMessage_Stop_v2(PORT_REFERENCE.PORT_1)).get_port_ref());
		roundTrip(new PeakMessage_Stop_v1());
		roundTrip(new PeakMessage_Test_Passed_v1());
		assertEquals(ACTIVE_FOCUS_LED_STATE.ON_PORT_1, roundTrip(new PeakMessage_Focus_Led_Set_v1(ACTIVE_FOCUS_LED_STATE.ON_PORT_1)).get_led_state());
	}

	@Test
	public void chargeHistory()
	{
		PeakMessage_Charge_History_Result_v2 r = roundTrip(new PeakMessage_Charge_History_Result_v2(STATUS.OK, PORT_REFERENCE.PORT_1,
				3600, (short) 119, bytes(120, 3), bytes(120, 9)));
		assertArrayEquals(bytes(120, 9), r.voltage);
		assertEquals(3600, r.charge_time);
		roundTrip(new PeakMessage_Charge_History_Result_v1());
		roundTrip(new PeakMessage_Charge_History_Read_v2());
		roundTrip(new PeakMessage_Charge_History_Read_v1());
	}

	@Test
	public void firmware()
	{
		// Index 513 is 0x0201, so both of its bytes must be kept. The block carries 248 data
		// bytes.
		PeakMessage_Firmware_Update_v1 u = roundTrip(new PeakMessage_Firmware_Update_v1((short) 0x14, 513, (short) 248, bytes(248, 5)));
		assertEquals(513, u.get_index());
		assertArrayEquals(bytes(248, 5), u.get_block_data());
		assertEquals(0x94, roundTrip(new PeakMessage_Firmware_Response_v1((short) 0x94, 2, (short) 3, bytes(12, 0))).get_command());
	}

	@Test
	public void whitebox()
	{
		assertEquals(WHITEBOX_TEST_MODE.ECHO, roundTrip(new PeakMessage_Whitebox_Test_Mode_Set_v2(WHITEBOX_TEST_MODE.ECHO)).get_mode());
		roundTrip(new PeakMessage_Whitebox_Test_Mode_Result_v2());
		roundTrip(new PeakMessage_Whitebox_Test_Mode_Read_v2());
		roundTrip(new PeakMessage_Whitebox_Test_Data_Read_v2());
		// The 250-byte blob makes this one of the largest payloads framed here.
		assertArrayEquals(bytes(250, 77), roundTrip(new PeakMessage_Whitebox_Test_Data_Result_v2(WHITEBOX_TEST_DATA.DEFAULT, bytes(250, 77))).get_blob());
	}

	@Test
	public void crc()
	{
		// 0x6F91 is the standard check value of CRC-16/MCRF4XX for the nine ASCII digits.
		assertEquals(0x6F91, CRC.crc_calculate("123456789".getBytes(StandardCharsets.US_ASCII)));
		byte[] b = {(byte) 0x4E, 0, (byte) 0xFF, (byte) 0x80, 0x7F, 1};
		// Starting at 0xFFFF and accumulating byte by byte must equal crc_calculate. The bytes
		// 0xFF, 0x80 and 0x7F catch sign extension of negative Java bytes.
		int c = 0xFFFF;
		for (byte x : b) c = CRC.crc_accumulate(x, c);
		assertEquals(c, CRC.crc_calculate(b));
	}

	@Test
	public void everyClassMatchesTables()
	{
		PeakMessage[] all = {
			new PeakMessage_Alert_v1(), new PeakMessage_Alert_v2(),
			new PeakMessage_Battery_Config_Read_v1(), new PeakMessage_Battery_Config_Read_v2(),
			new PeakMessage_Battery_Config_Result_v1(), new PeakMessage_Battery_Config_Result_v2(), new PeakMessage_Battery_Config_Result_v3(),
			new PeakMessage_Battery_Config_Set_v1(), new PeakMessage_Battery_Config_Set_v2(),
			new PeakMessage_Charge_History_Read_v1(), new PeakMessage_Charge_History_Read_v2(),
			new PeakMessage_Charge_History_Result_v1(), new PeakMessage_Charge_History_Result_v2(),
			new PeakMessage_Charge_Port_Info_Read_v1(), new PeakMessage_Charge_Port_Info_Read_v2(),
			new PeakMessage_Charge_Port_Info_Result_v1(), new PeakMessage_Charge_Port_Info_Result_v2(),
			new PeakMessage_Charger_Device_Mode_Read_v1(), new PeakMessage_Charger_Device_Mode_Result_v1(), new PeakMessage_Charger_Device_Mode_Set_v1(),
			new PeakMessage_Charger_Key_Value_Read_v1(), new PeakMessage_Charger_Key_Value_Result_v1(), new PeakMessage_Charger_Key_Value_Set_v1(),
			new PeakMessage_Charger_Param_Read_v1(), new PeakMessage_Charger_Param_Result_v1(), new PeakMessage_Charger_Param_Set_v1(),
			new PeakMessage_Firmware_Response_v1(), new PeakMessage_Firmware_Update_v1(), new PeakMessage_Focus_Led_Set_v1(),
			new PeakMessage_Heartbeat_App_v1(), new PeakMessage_Heartbeat_Charger_Bootloader_v1(),
			new PeakMessage_Heartbeat_Charger_Main_v1(), new PeakMessage_Heartbeat_Charger_Main_v2(),
			new PeakMessage_Stop_v1(), new PeakMessage_Stop_v2(), new PeakMessage_Test_Passed_v1(),
			new PeakMessage_Whitebox_Test_Data_Read_v2(), new PeakMessage_Whitebox_Test_Data_Result_v2(),
			new PeakMessage_Whitebox_Test_Mode_Read_v2(), new PeakMessage_Whitebox_Test_Mode_Result_v2(), new PeakMessage_Whitebox_Test_Mode_Set_v2(),
		};
		for (PeakMessage m : all)
		{
			// Each class's declared length must equal the table entry at [version - 1][id]. The
			// simple class name labels any failure.
			assertEquals(m.getClass().getSimpleName(), m.length, PeakMessage.PEAKLINK_MESSAGE_LENGTHS[m.version - 1][m.msgId.getVal()]);
		}
		// Every row entry is the length of the class the factory builds for it, and has a CRC byte.
		// The payload is 0xcc bytes, as the app's echo test sends, and comes back unchanged.
		for (int v = 1; v <= 3; v++)
		{
			// All 256 ids are tried for versions 1 to 3, each with a payload of that row's table
			// length.
			for (int id = 0; id < 256; id++)
			{
				int len = PeakMessage.PEAKLINK_MESSAGE_LENGTHS[v - 1][id];
				byte[] payload = new byte[len];
				Arrays.fill(payload, (byte) 0xcc);
				PeakMessage m = PeakMessage.createMessageFromData(frame(id, v, payload));
				// The factory must build a message exactly when the CRC table entry is positive,
				// so a zero entry means no class.
				assertEquals("id " + id + " v" + v, m != null, PeakMessage.PEAKLINK_MESSAGE_CRCS[v - 1][id] > 0);
				if (m != null)
				{
					// A fresh no-argument instance of the built class must declare the table's
					// length.
					assertEquals(len, newInstance(m).length);
					assertArrayEquals(payload, m.msgPayload.getData());
				}
			}
		}
		// Spot checks of individual table entries, one per version row.
		assertEquals(6, PeakMessage.PEAKLINK_MESSAGE_LENGTHS[1][MessageId.CHARGER_PARAM_RESULT.getVal()]);
		assertEquals(6, PeakMessage.PEAKLINK_MESSAGE_LENGTHS[2][MessageId.ALERT.getVal()]);
		assertEquals(38, PeakMessage.PEAKLINK_MESSAGE_LENGTHS[2][MessageId.BATTERY_CONFIG_RESULT.getVal()]);
		// This zero CRC entry agrees with there being no v1 whitebox class.
		assertEquals(0, PeakMessage.PEAKLINK_MESSAGE_CRCS[0][MessageId.WHITEBOX_TEST_DATA_RESULT.getVal()]);
	}

	static PeakMessage newInstance(PeakMessage m)
	{
		try
		{
			// Each message class needs a no-argument constructor for this reflective call.
			return m.getClass().getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			// A reflection failure becomes a test failure rather than a checked exception.
			throw new AssertionError(e);
		}
	}

	@Test
	public void unknownValuesGiveNull()
	{
		// Each fromVal returns null for a value with no constant, including 0 and -1.
		assertNull(MessageId.fromVal(255));
		assertNull(STATUS.fromVal(200));
		assertNull(MODEL_REFERENCE.fromVal(0));
		assertNull(CHEMISTRY.fromVal(-1));
		// Id 200 has no message class in version 1, so the factory returns null.
		assertNull(PeakMessage.createMessageFromData(frame(200, 1, new byte[3])));
		// WHITEBOX messages have no v1 class.
		assertNull(PeakMessage.createMessageFromData(frame(MessageId.WHITEBOX_TEST_MODE_SET.getVal(), 1, new byte[1])));
	}
}

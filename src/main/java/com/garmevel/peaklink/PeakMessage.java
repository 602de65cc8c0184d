package com.garmevel.peaklink;

/**
 * Base class of every PeakLink message, with the protocol tables, the frame factory and the enums
 * the message fields use.
 *
 * Frame: 'N' | LEN | PSEQ | MSGID | VER | payload[LEN] | CRC_hi | CRC_lo. LEN counts the payload
 * only. The CRC is CRC.crc_calculate(frame[1 .. LEN+4]) continued with
 * CRC.crc_accumulate((byte) PEAKLINK_MESSAGE_CRCS[VER-1][MSGID], crc), sent big-endian. Payload
 * fields are big-endian too (see Payload).
 *
 * Enum values are the declaration order (0, 1, 2, ...) except MODEL_REFERENCE (1, 2, 3).
 */
public abstract class PeakMessage
{
	/** Highest message version the tables know. */
	public static final int MAX_VERSION = 3;

	/**
	 * PEAKLINK_MESSAGE_LENGTHS[version - 1][message id] is the payload length of that message in
	 * that version. Each row has 256 entries (one per MSGID byte). A row carries the messages of
	 * its own version and, where a message has no class of that version, the highest lower version
	 * (v2 carries the v1-only messages; v3 carries v2 and v1 except BATTERY_CONFIG_RESULT, which
	 * has a v3 class). 0 means no such message, or a message with an empty payload.
	 */
	public static final int[][] PEAKLINK_MESSAGE_LENGTHS = new int[MAX_VERSION][256];

	/**
	 * PEAKLINK_MESSAGE_CRCS[version - 1][message id] is the byte folded into the frame CRC after
	 * the frame bytes. It is nonzero exactly where a message of that id exists in that row
	 * (including empty-payload messages), and 0 elsewhere. The byte depends only on the message id,
	 * the same in every version: crcByte(id) = (id * 47 + 101) % 255 + 1, in 1..255 and distinct
	 * for every id.
	 */
	public static final int[][] PEAKLINK_MESSAGE_CRCS = new int[MAX_VERSION][256];

	static
	{
		declare(MessageId.HEARTBEAT_CHARGER_MAIN, 1, 7);
		declare(MessageId.HEARTBEAT_CHARGER_MAIN, 2, 9);
		declare(MessageId.HEARTBEAT_CHARGER_BOOTLOADER, 1, 1);
		declare(MessageId.HEARTBEAT_APP, 1, 5);
		declare(MessageId.ALERT, 1, 5);
		declare(MessageId.ALERT, 2, 6);
		declare(MessageId.CHARGE_PORT_INFO_READ, 1, 0);
		declare(MessageId.CHARGE_PORT_INFO_READ, 2, 1);
		declare(MessageId.CHARGE_PORT_INFO_RESULT, 1, 17);
		declare(MessageId.CHARGE_PORT_INFO_RESULT, 2, 33);
		declare(MessageId.BATTERY_CONFIG_READ, 1, 0);
		declare(MessageId.BATTERY_CONFIG_READ, 2, 1);
		declare(MessageId.BATTERY_CONFIG_SET, 1, 3);
		declare(MessageId.BATTERY_CONFIG_SET, 2, 4);
		declare(MessageId.BATTERY_CONFIG_RESULT, 1, 33);
		declare(MessageId.BATTERY_CONFIG_RESULT, 2, 37);
		declare(MessageId.BATTERY_CONFIG_RESULT, 3, 38);
		declare(MessageId.CHARGER_PARAM_READ, 1, 1);
		declare(MessageId.CHARGER_PARAM_SET, 1, 5);
		declare(MessageId.CHARGER_PARAM_RESULT, 1, 6);
		declare(MessageId.CHARGER_KEY_VALUE_READ, 1, 1);
		declare(MessageId.CHARGER_KEY_VALUE_SET, 1, 65);
		declare(MessageId.CHARGER_KEY_VALUE_RESULT, 1, 66);
		declare(MessageId.CHARGER_DEVICE_MODE_READ, 1, 0);
		declare(MessageId.CHARGER_DEVICE_MODE_SET, 1, 1);
		declare(MessageId.CHARGER_DEVICE_MODE_RESULT, 1, 2);
		declare(MessageId.STOP, 1, 0);
		declare(MessageId.STOP, 2, 1);
		declare(MessageId.FOCUS_LED_SET, 1, 1);
		declare(MessageId.CHARGE_HISTORY_READ, 1, 0);
		declare(MessageId.CHARGE_HISTORY_READ, 2, 1);
		declare(MessageId.CHARGE_HISTORY_RESULT, 1, 246);
		declare(MessageId.CHARGE_HISTORY_RESULT, 2, 247);
		declare(MessageId.FIRMWARE_UPDATE, 1, 252);
		declare(MessageId.FIRMWARE_RESPONSE, 1, 16);
		declare(MessageId.TEST_PASSED, 1, 0);
		declare(MessageId.WHITEBOX_TEST_MODE_SET, 2, 1);
		declare(MessageId.WHITEBOX_TEST_MODE_READ, 2, 0);
		declare(MessageId.WHITEBOX_TEST_MODE_RESULT, 2, 1);
		declare(MessageId.WHITEBOX_TEST_DATA_READ, 2, 1);
		declare(MessageId.WHITEBOX_TEST_DATA_RESULT, 2, 251);

		// A message without a class of some version keeps the one of the highest lower version,
		// the same class createMessageFromData builds.
		for (int v = 1; v < MAX_VERSION; v++)
		{
			for (int id = 0; id < 256; id++)
			{
				if (PEAKLINK_MESSAGE_CRCS[v][id] == 0 && PEAKLINK_MESSAGE_CRCS[v - 1][id] != 0)
				{
					PEAKLINK_MESSAGE_LENGTHS[v][id] = PEAKLINK_MESSAGE_LENGTHS[v - 1][id];
					PEAKLINK_MESSAGE_CRCS[v][id] = PEAKLINK_MESSAGE_CRCS[v - 1][id];
				}
			}
		}
	}

	/** Enters the class PeakMessage_<Name>_v<version> of this id, whose payload is length bytes. */
	private static void declare(MessageId id, int version, int length)
	{
		PEAKLINK_MESSAGE_LENGTHS[version - 1][id.getVal()] = length;
		PEAKLINK_MESSAGE_CRCS[version - 1][id.getVal()] = (id.getVal() * 47 + 101) % 255 + 1;
	}

	public MessageId msgId;
	/** Payload length in bytes, set by each subclass constructor. */
	public int length;
	public int version;
	public Payload msgPayload;

	public PeakMessage()
	{
		msgPayload = new Payload();
	}

	/** Writes the fields into msgPayload (after msgPayload.reset()). */
	public abstract void pack();

	/** Reads the fields back from msgPayload (after msgPayload.reset()). */
	public abstract void unpack();

	/**
	 * Builds the message of a whole received frame ('N', LEN, PSEQ, MSGID, VER, payload[LEN],
	 * CRC_hi, CRC_lo; the CRC is not checked here). VER is clamped to 1..3, and the class is the
	 * one of that version or else of the highest lower version of that message. The payload bytes
	 * are copied into msgPayload, length is set to LEN and unpack() is called.
	 *
	 * @return the message, or null for a short or foreign frame or an id/version without a class
	 */
	public static PeakMessage createMessageFromData(byte[] frame)
	{
		if (frame == null || frame.length < 5 || frame[0] != (byte) 'N')
		{
			return null;
		}
		int len = frame[1] & 0xFF;
		MessageId id = MessageId.fromVal(frame[3] & 0xFF);
		int version = Math.min(Math.max(1, frame[4] & 0xFF), MAX_VERSION);
		if (id == null || frame.length < 5 + len)
		{
			return null;
		}

		PeakMessage message = null;
		for (int v = version; v >= 1 && message == null; v--)
		{
			message = newMessage(id, v);
		}
		if (message == null)
		{
			return null;
		}

		message.msgPayload.reset();
		for (int i = 0; i < len; i++)
		{
			message.msgPayload.putByte(frame[5 + i]);
		}
		message.length = len;
		message.unpack();
		return message;
	}

	/** A new PeakMessage_<Name>_v<version> for this id, or null if that exact class does not exist. */
	private static PeakMessage newMessage(MessageId id, int version)
	{
		switch (id)
		{
			case HEARTBEAT_CHARGER_MAIN:
				if (version == 1) return new PeakMessage_Heartbeat_Charger_Main_v1();
				if (version == 2) return new PeakMessage_Heartbeat_Charger_Main_v2();
				break;
			case HEARTBEAT_CHARGER_BOOTLOADER:
				if (version == 1) return new PeakMessage_Heartbeat_Charger_Bootloader_v1();
				break;
			case HEARTBEAT_APP:
				if (version == 1) return new PeakMessage_Heartbeat_App_v1();
				break;
			case ALERT:
				if (version == 1) return new PeakMessage_Alert_v1();
				if (version == 2) return new PeakMessage_Alert_v2();
				break;
			case CHARGE_PORT_INFO_READ:
				if (version == 1) return new PeakMessage_Charge_Port_Info_Read_v1();
				if (version == 2) return new PeakMessage_Charge_Port_Info_Read_v2();
				break;
			case CHARGE_PORT_INFO_RESULT:
				if (version == 1) return new PeakMessage_Charge_Port_Info_Result_v1();
				if (version == 2) return new PeakMessage_Charge_Port_Info_Result_v2();
				break;
			case BATTERY_CONFIG_READ:
				if (version == 1) return new PeakMessage_Battery_Config_Read_v1();
				if (version == 2) return new PeakMessage_Battery_Config_Read_v2();
				break;
			case BATTERY_CONFIG_SET:
				if (version == 1) return new PeakMessage_Battery_Config_Set_v1();
				if (version == 2) return new PeakMessage_Battery_Config_Set_v2();
				break;
			case BATTERY_CONFIG_RESULT:
				if (version == 1) return new PeakMessage_Battery_Config_Result_v1();
				if (version == 2) return new PeakMessage_Battery_Config_Result_v2();
				if (version == 3) return new PeakMessage_Battery_Config_Result_v3();
				break;
			case CHARGER_PARAM_READ:
				if (version == 1) return new PeakMessage_Charger_Param_Read_v1();
				break;
			case CHARGER_PARAM_SET:
				if (version == 1) return new PeakMessage_Charger_Param_Set_v1();
				break;
			case CHARGER_PARAM_RESULT:
				if (version == 1) return new PeakMessage_Charger_Param_Result_v1();
				break;
			case CHARGER_KEY_VALUE_READ:
				if (version == 1) return new PeakMessage_Charger_Key_Value_Read_v1();
				break;
			case CHARGER_KEY_VALUE_SET:
				if (version == 1) return new PeakMessage_Charger_Key_Value_Set_v1();
				break;
			case CHARGER_KEY_VALUE_RESULT:
				if (version == 1) return new PeakMessage_Charger_Key_Value_Result_v1();
				break;
			case CHARGER_DEVICE_MODE_READ:
				if (version == 1) return new PeakMessage_Charger_Device_Mode_Read_v1();
				break;
			case CHARGER_DEVICE_MODE_SET:
				if (version == 1) return new PeakMessage_Charger_Device_Mode_Set_v1();
				break;
			case CHARGER_DEVICE_MODE_RESULT:
				if (version == 1) return new PeakMessage_Charger_Device_Mode_Result_v1();
				break;
			case STOP:
				if (version == 1) return new PeakMessage_Stop_v1();
				if (version == 2) return new PeakMessage_Stop_v2();
				break;
			case FOCUS_LED_SET:
				if (version == 1) return new PeakMessage_Focus_Led_Set_v1();
				break;
			case CHARGE_HISTORY_READ:
				if (version == 1) return new PeakMessage_Charge_History_Read_v1();
				if (version == 2) return new PeakMessage_Charge_History_Read_v2();
				break;
			case CHARGE_HISTORY_RESULT:
				if (version == 1) return new PeakMessage_Charge_History_Result_v1();
				if (version == 2) return new PeakMessage_Charge_History_Result_v2();
				break;
			case FIRMWARE_UPDATE:
				if (version == 1) return new PeakMessage_Firmware_Update_v1();
				break;
			case FIRMWARE_RESPONSE:
				if (version == 1) return new PeakMessage_Firmware_Response_v1();
				break;
			case TEST_PASSED:
				if (version == 1) return new PeakMessage_Test_Passed_v1();
				break;
			case WHITEBOX_TEST_MODE_SET:
				if (version == 2) return new PeakMessage_Whitebox_Test_Mode_Set_v2();
				break;
			case WHITEBOX_TEST_MODE_READ:
				if (version == 2) return new PeakMessage_Whitebox_Test_Mode_Read_v2();
				break;
			case WHITEBOX_TEST_MODE_RESULT:
				if (version == 2) return new PeakMessage_Whitebox_Test_Mode_Result_v2();
				break;
			case WHITEBOX_TEST_DATA_READ:
				if (version == 2) return new PeakMessage_Whitebox_Test_Data_Read_v2();
				break;
			case WHITEBOX_TEST_DATA_RESULT:
				if (version == 2) return new PeakMessage_Whitebox_Test_Data_Result_v2();
				break;
			default:
				break;
		}
		return null;
	}

	/**
	 * Message ids (the MSGID byte of a frame). Values 0..29 in declaration order; no code fixes one.
	 */
	public enum MessageId
	{
		HEARTBEAT_CHARGER_MAIN(0),
		HEARTBEAT_CHARGER_BOOTLOADER(1),
		HEARTBEAT_APP(2),
		ALERT(3),
		CHARGE_PORT_INFO_READ(4),
		CHARGE_PORT_INFO_RESULT(5),
		BATTERY_CONFIG_READ(6),
		BATTERY_CONFIG_SET(7),
		BATTERY_CONFIG_RESULT(8),
		CHARGER_PARAM_READ(9),
		CHARGER_PARAM_SET(10),
		CHARGER_PARAM_RESULT(11),
		CHARGER_KEY_VALUE_READ(12),
		CHARGER_KEY_VALUE_SET(13),
		CHARGER_KEY_VALUE_RESULT(14),
		CHARGER_DEVICE_MODE_READ(15),
		CHARGER_DEVICE_MODE_SET(16),
		CHARGER_DEVICE_MODE_RESULT(17),
		STOP(18),
		FOCUS_LED_SET(19),
		CHARGE_HISTORY_READ(20),
		CHARGE_HISTORY_RESULT(21),
		FIRMWARE_UPDATE(22),
		FIRMWARE_RESPONSE(23),
		TEST_PASSED(24),
		WHITEBOX_TEST_MODE_SET(25),
		WHITEBOX_TEST_MODE_READ(26),
		WHITEBOX_TEST_MODE_RESULT(27),
		WHITEBOX_TEST_DATA_READ(28),
		WHITEBOX_TEST_DATA_RESULT(29);

		private final int value;

		MessageId(int value)
		{
			this.value = value;
		}

		public int getVal()
		{
			return value;
		}

		/** The constant with this value, or null if there is none. */
		public static MessageId fromVal(int val)
		{
			for (MessageId e : values())
			{
				if (e.value == val)
				{
					return e;
				}
			}
			return null;
		}
	}

	/**
	 * State of a charge port. BATTERY_NOT_DETECTED is first (0), the default of the heartbeat
	 * fields.
	 */
	public enum PORT_STATE
	{
		BATTERY_NOT_DETECTED(0),
		BATTERY_DETECTED(1),
		LIPO_BATTERY_DETECTED(2),
		NIMH_NO_VOLTAGE_BATTERY_DETECTED(3),
		CHARGING(4),
		CHARGING_COMPLETED(5),
		ERROR(6);

		private final int value;

		PORT_STATE(int value)
		{
			this.value = value;
		}

		public int getVal()
		{
			return value;
		}

		/** The constant with this value, or null if there is none. */
		public static PORT_STATE fromVal(int val)
		{
			for (PORT_STATE e : values())
			{
				if (e.value == val)
				{
					return e;
				}
			}
			return null;
		}
	}

	/**
	 * Charge state machine of a port, in the order ChargerPort lists the states.
	 */
	public enum CHARGE_STATE
	{
		POWERUP(0),
		POWERUP_WAIT(1),
		INIT(2),
		UNPLUG_WAIT(3),
		WAITING_BATT_PLUGIN(4),
		BATT_DETECTED(5),
		BATT_DETECTED_POST(6),
		PROCESS_TAG(7),
		READY_TO_CHARGE(8),
		CHRG_STARTUP_WAIT(9),
		CHRG_STARTING(10),
		CHRGING_BATT_EXTREME_LOW(11),
		CHRGING_BATT_TOO_LOW(12),
		CHARGING_START_STEP1(13),
		CHARGING_START_STEP1_OFF(14),
		CHARGING_START_STEP3(15),
		CHARGING_BATT_PRE_LIPO(16),
		CHARGING_BATT_NORM_LIPO_SETUP(17),
		CHARGING_BATT_NORM_LIPO(18),
		CHARGING_BATT_CV_LIPO(19),
		BATT_BALANCE_LIPO(20),
		BATT_CHK_FULL_LIPO(21),
		CHARGING_BATT_NORM(22),
		STORAGE_CHARGE_SETUP(23),
		STORAGE_CHARGE_BEGIN(24),
		CHRG_RESTART(25),
		CHARGING_USER_STOP(26),
		CHARGING_DONE(27),
		TRICKLE_CHARGE(28),
		TRICKLE_CHARGE_OFF(29),
		CHARGING_OFF_IDLE(30),
		CALIBRATION_SETUP(31),
		CALIBRATION(32),
		USER_JUMPSTART_SET(33),
		USER_JUMPSTART_VOLT(34),
		ERROR_BATT(35),
		LOW_BATT_ERROR(36),
		_90MIN_ERR_TIMEOUT(37),
		CHARGING_ERR_TAG(38),
		CHARGING_ERR_CHEM(39),
		CHARGING_WRG_BATT_V(40),
		ERROR_CHARGER(41),
		PS_V_ERR(42),
		TEMP_ERROR(43),
		NO_CALIBRATION(44),
		CHARGING_ERR_OTHER(45);

		private final int value;

		CHARGE_STATE(int value)
		{
			this.value = value;
		}

		public int getVal()
		{
			return value;
		}

		/** The constant with this value, or null if there is none. */
		public static CHARGE_STATE fromVal(int val)
		{
			for (CHARGE_STATE e : values())
			{
				if (e.value == val)
				{
					return e;
				}
			}
			return null;
		}
	}

	/**
	 * State of the charger's own display for a port, also the reference of an ALERT
	 * UI_STATE_CHANGED.
	 */
	public enum UI_STATE
	{
		POWER_ON(0),
		LOCKED(1),
		IDLE(2),
		CHEM_SELECT(3),
		MANUAL_LIPO(4),
		MANUAL_NIMH(5),
		SMART_LIPO(6),
		SMART_LIPO_ADV(7),
		SMART_NIMH(8),
		SMART_NIMH_ADV(9),
		CHARGING(10),
		CHARGE_COMPLETE(11),
		ERROR(12),
		FIRMWARE_VERSION(13),
		CHARGE_RATE(14),
		TAG_ERROR(15),
		FAN_TEST(16),
		CALIBRATION(17),
		CALIB_ERROR(18),
		FCC_TEST(19),
		STOP_CHARGE(20),
		BEGIN_CHARGE(21);

		private final int value;

		UI_STATE(int value)
		{
			this.value = value;
		}

		public int getVal()
		{
			return value;
		}

		/** The constant with this value, or null if there is none. */
		public static UI_STATE fromVal(int val)
		{
			for (UI_STATE e : values())
			{
				if (e.value == val)
				{
					return e;
				}
			}
			return null;
		}
	}

	/**
	 * LED progress level while charging; NULL (0) means no level.
	 */
	public enum CHARGE_PROGRESS
	{
		NULL(0),
		XLOW(1),
		LOW(2),
		MID(3),
		HIGH(4);

		private final int value;

		CHARGE_PROGRESS(int value)
		{
			this.value = value;
		}

		public int getVal()
		{
			return value;
		}

		/** The constant with this value, or null if there is none. */
		public static CHARGE_PROGRESS fromVal(int val)
		{
			for (CHARGE_PROGRESS e : values())
			{
				if (e.value == val)
				{
					return e;
				}
			}
			return null;
		}
	}

	/**
	 * Last charge error of a port; NONE (0) means no error.
	 */
	public enum CHARGE_ERROR
	{
		NONE(0),
		NO_CALB(1),
		TEMP_HIGH(2),
		PS_V(3),
		OTHER(4),
		CHEM(5),
		BATT_V(6),
		LOW_BATT_V(7),
		CHARGE_TIMEOUT(8),
		TAG(9),
		TAG_DETECTED_NO_V(10);

		private final int value;

		CHARGE_ERROR(int value)
		{
			this.value = value;
		}

		public int getVal()
		{
			return value;
		}

		/** The constant with this value, or null if there is none. */
		public static CHARGE_ERROR fromVal(int val)
		{
			for (CHARGE_ERROR e : values())
			{
				if (e.value == val)
				{
					return e;
				}
			}
			return null;
		}
	}

	/**
	 * Result status of a reply. Only OK (0) is named by the code; any other byte maps to null, which
	 * the callers treat as not OK.
	 */
	public enum STATUS
	{
		OK(0);

		private final int value;

		STATUS(int value)
		{
			this.value = value;
		}

		public int getVal()
		{
			return value;
		}

		/** The constant with this value, or null if there is none. */
		public static STATUS fromVal(int val)
		{
			for (STATUS e : values())
			{
				if (e.value == val)
				{
					return e;
				}
			}
			return null;
		}
	}

	/**
	 * A charger port: PORT_0 (0) and PORT_1 (1).
	 */
	public enum PORT_REFERENCE
	{
		PORT_0(0),
		PORT_1(1);

		private final int value;

		PORT_REFERENCE(int value)
		{
			this.value = value;
		}

		public int getVal()
		{
			return value;
		}

		/** The constant with this value, or null if there is none. */
		public static PORT_REFERENCE fromVal(int val)
		{
			for (PORT_REFERENCE e : values())
			{
				if (e.value == val)
				{
					return e;
				}
			}
			return null;
		}
	}

	/**
	 * Battery chemistry. INVALID is 0, the default of the profile table's chemistry column and of
	 * the message fields.
	 */
	public enum CHEMISTRY
	{
		INVALID(0),
		LEGACY_NIMH(1),
		LEGACY_LIPO(2),
		ID_NIMH(3),
		ID_LIPO(4),
		LOW_V_NIMH(5);

		private final int value;

		CHEMISTRY(int value)
		{
			this.value = value;
		}

		public int getVal()
		{
			return value;
		}

		/** The constant with this value, or null if there is none. */
		public static CHEMISTRY fromVal(int val)
		{
			for (CHEMISTRY e : values())
			{
				if (e.value == val)
				{
					return e;
				}
			}
			return null;
		}
	}

	/**
	 * LiPo charge option. INVALID is 0, the default of the profile table's lipoOption column.
	 */
	public enum LIPO_OPTION
	{
		INVALID(0),
		BALANCE(1),
		FAST(2),
		STORAGE(3);

		private final int value;

		LIPO_OPTION(int value)
		{
			this.value = value;
		}

		public int getVal()
		{
			return value;
		}

		/** The constant with this value, or null if there is none. */
		public static LIPO_OPTION fromVal(int val)
		{
			for (LIPO_OPTION e : values())
			{
				if (e.value == val)
				{
					return e;
				}
			}
			return null;
		}
	}

	/**
	 * Alert code of an ALERT message.
	 */
	public enum ALERT
	{
		UI_STATE_CHANGED(0),
		BATTERY_CONFIG_UPDATED(1),
		AUDIO_TONE_SEQUENCE_PLAYING(2);

		private final int value;

		ALERT(int value)
		{
			this.value = value;
		}

		public int getVal()
		{
			return value;
		}

		/** The constant with this value, or null if there is none. */
		public static ALERT fromVal(int val)
		{
			for (ALERT e : values())
			{
				if (e.value == val)
				{
					return e;
				}
			}
			return null;
		}
	}

	/**
	 * Tone sequence named by the reference of an ALERT AUDIO_TONE_SEQUENCE_PLAYING.
	 */
	public enum AUDIO_TONE_SEQUENCE
	{
		START_CHARGE_1(0),
		START_CHARGE_2(1),
		MANUAL_CHARGE_1(2),
		MANUAL_CHARGE_2(3),
		END_CHARGE_1_X3(4),
		END_CHARGE_2_X3(5),
		CANCEL_OR_ERROR(6),
		END_CHARGE_1_X1(7),
		END_CHARGE_2_X1(8);

		private final int value;

		AUDIO_TONE_SEQUENCE(int value)
		{
			this.value = value;
		}

		public int getVal()
		{
			return value;
		}

		/** The constant with this value, or null if there is none. */
		public static AUDIO_TONE_SEQUENCE fromVal(int val)
		{
			for (AUDIO_TONE_SEQUENCE e : values())
			{
				if (e.value == val)
				{
					return e;
				}
			}
			return null;
		}
	}

	/**
	 * Firmware running on the charger: APP (0) or BOOTLOADER (1).
	 */
	public enum DEVICE_MODE
	{
		APP(0),
		BOOTLOADER(1);

		private final int value;

		DEVICE_MODE(int value)
		{
			this.value = value;
		}

		public int getVal()
		{
			return value;
		}

		/** The constant with this value, or null if there is none. */
		public static DEVICE_MODE fromVal(int val)
		{
			for (DEVICE_MODE e : values())
			{
				if (e.value == val)
				{
					return e;
				}
			}
			return null;
		}
	}

	/**
	 * Charger parameter id of the CHARGER_PARAM_* messages.
	 */
	public enum PARAM
	{
		CHARGER_MODEL(0),
		FIRMWARE_VERSION(1);

		private final int value;

		PARAM(int value)
		{
			this.value = value;
		}

		public int getVal()
		{
			return value;
		}

		/** The constant with this value, or null if there is none. */
		public static PARAM fromVal(int val)
		{
			for (PARAM e : values())
			{
				if (e.value == val)
				{
					return e;
				}
			}
			return null;
		}
	}

	/**
	 * Key of the CHARGER_KEY_VALUE_* messages; MAX_COUNT is the last.
	 */
	public enum USER_DATA_KEY
	{
		NAME(0),
		PERMISSION_CODE(1),
		TEST_DATE(2),
		MAX_COUNT(3);

		private final int value;

		USER_DATA_KEY(int value)
		{
			this.value = value;
		}

		public int getVal()
		{
			return value;
		}

		/** The constant with this value, or null if there is none. */
		public static USER_DATA_KEY fromVal(int val)
		{
			for (USER_DATA_KEY e : values())
			{
				if (e.value == val)
				{
					return e;
				}
			}
			return null;
		}
	}

	/**
	 * Charger model, the value of PARAM CHARGER_MODEL. Fixed values 1, 2, 3: the seed database's
	 * CoreChargerModel.model column holds them.
	 */
	public enum MODEL_REFERENCE
	{
		EZ_PEAK_LIVE_CHARGER_V1(1),
		EZ_PEAK_LIVE_DUAL_CHARGER(2),
		EZ_PEAK_LIVE_CHARGER_V3(3);

		private final int value;

		MODEL_REFERENCE(int value)
		{
			this.value = value;
		}

		public int getVal()
		{
			return value;
		}

		/** The constant with this value, or null if there is none. */
		public static MODEL_REFERENCE fromVal(int val)
		{
			for (MODEL_REFERENCE e : values())
			{
				if (e.value == val)
				{
					return e;
				}
			}
			return null;
		}
	}

	/**
	 * Focus LED of FOCUS_LED_SET: OFF (0), ON_PORT_0 (1), ON_PORT_1 (2).
	 */
	public enum ACTIVE_FOCUS_LED_STATE
	{
		OFF(0),
		ON_PORT_0(1),
		ON_PORT_1(2);

		private final int value;

		ACTIVE_FOCUS_LED_STATE(int value)
		{
			this.value = value;
		}

		public int getVal()
		{
			return value;
		}

		/** The constant with this value, or null if there is none. */
		public static ACTIVE_FOCUS_LED_STATE fromVal(int val)
		{
			for (ACTIVE_FOCUS_LED_STATE e : values())
			{
				if (e.value == val)
				{
					return e;
				}
			}
			return null;
		}
	}

	/**
	 * Whitebox test mode of the WHITEBOX_TEST_MODE_* messages; NONE (0) is normal operation.
	 */
	public enum WHITEBOX_TEST_MODE
	{
		NONE(0),
		ECHO(1);

		private final int value;

		WHITEBOX_TEST_MODE(int value)
		{
			this.value = value;
		}

		public int getVal()
		{
			return value;
		}

		/** The constant with this value, or null if there is none. */
		public static WHITEBOX_TEST_MODE fromVal(int val)
		{
			for (WHITEBOX_TEST_MODE e : values())
			{
				if (e.value == val)
				{
					return e;
				}
			}
			return null;
		}
	}

	/**
	 * Reference of the WHITEBOX_TEST_DATA_* messages. The code names no constant; DEFAULT (0) is the
	 * only one.
	 */
	public enum WHITEBOX_TEST_DATA
	{
		DEFAULT(0);

		private final int value;

		WHITEBOX_TEST_DATA(int value)
		{
			this.value = value;
		}

		public int getVal()
		{
			return value;
		}

		/** The constant with this value, or null if there is none. */
		public static WHITEBOX_TEST_DATA fromVal(int val)
		{
			for (WHITEBOX_TEST_DATA e : values())
			{
				if (e.value == val)
				{
					return e;
				}
			}
			return null;
		}
	}
}

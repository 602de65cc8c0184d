/*
 * Static factories, one per message class, each build a message with its no-argument constructor,
 * reset its msgPayload, write the byte 0xcc as many times as the message's length field says, and
 * return it. pack() is never called, so fields such as alert or reference keep their constructor
 * defaults while the payload holds only filler bytes. A caller that then calls unpack() gets
 * fields read from 0xcc bytes, and one that calls pack() overwrites the filler. Payload size
 * follows each constructor: five bytes for the first alert version, six for the second, none for
 * the first battery config read. The factories share no state, and each call returns a new object.
 */
package com.garmevel.peaklink;

// Builds each message type with its payload filled with 0xcc test bytes
public class PeakMessageTest {
	/**
	 * Bootloader heartbeat, version 1; the fill count is read from the constructed object, so it
	 * tracks whatever length that class's constructor sets.
	 */
	public static PeakMessage_Heartbeat_Charger_Bootloader_v1 Create_Heartbeat_Charger_Bootloader_v1()
	{
		PeakMessage_Heartbeat_Charger_Bootloader_v1 Msg_Heartbeat_Charger_Bootloader_v1 = new PeakMessage_Heartbeat_Charger_Bootloader_v1();
		// Reset comes before the fill so that writing starts from the payload's beginning, which
		// is the same first step pack() and unpack() take in the message classes.
		Msg_Heartbeat_Charger_Bootloader_v1.msgPayload.reset();
		// The bound is the message's declared length, so one 0xcc is written per declared payload
		// byte, and a length of 0 writes nothing at all.
		for(int i=0; i<Msg_Heartbeat_Charger_Bootloader_v1.length; i++) 
		{
			// The cast keeps 0xcc as the raw bit pattern handed to putByte; as a signed Java byte
			// it reads as -52.
			Msg_Heartbeat_Charger_Bootloader_v1.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Heartbeat_Charger_Bootloader_v1;
	}

	/**
	 * Main heartbeat, version 1; built exactly like the bootloader heartbeat above, differing only
	 * in which class is constructed and therefore in the length that sizes the fill.
	 */
	public static PeakMessage_Heartbeat_Charger_Main_v1 Create_Heartbeat_Charger_Main_v1()
	{
		PeakMessage_Heartbeat_Charger_Main_v1 Msg_Heartbeat_Charger_Main_v1 = new PeakMessage_Heartbeat_Charger_Main_v1();
		Msg_Heartbeat_Charger_Main_v1.msgPayload.reset();
		for(int i=0; i<Msg_Heartbeat_Charger_Main_v1.length; i++) 
		{
			Msg_Heartbeat_Charger_Main_v1.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Heartbeat_Charger_Main_v1;
	}

	/**
	 * Version 2 of the main heartbeat is a separate class, so its fill count comes from its own
	 * constructor's length rather than from version 1's.
	 */
	public static PeakMessage_Heartbeat_Charger_Main_v2 Create_Heartbeat_Charger_Main_v2()
	{
		PeakMessage_Heartbeat_Charger_Main_v2 Msg_Heartbeat_Charger_Main_v2 = new PeakMessage_Heartbeat_Charger_Main_v2();
		Msg_Heartbeat_Charger_Main_v2.msgPayload.reset();
		for(int i=0; i<Msg_Heartbeat_Charger_Main_v2.length; i++)
		{
			Msg_Heartbeat_Charger_Main_v2.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Heartbeat_Charger_Main_v2;
	}

	/**
	 * App heartbeat, version 1; same reset-then-fill sequence, sized by its own length field and
	 * returned with untouched fields.
	 */
	public static PeakMessage_Heartbeat_App_v1 Create_Heartbeat_App_v1()
	{
		PeakMessage_Heartbeat_App_v1 Msg_Heartbeat_App_v1 = new PeakMessage_Heartbeat_App_v1();
		Msg_Heartbeat_App_v1.msgPayload.reset();
		for(int i=0; i<Msg_Heartbeat_App_v1.length; i++) 
		{
			Msg_Heartbeat_App_v1.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Heartbeat_App_v1;
	}

	/**
	 * Alert version 1 declares length 5, the size of the unsigned int reference plus the unsigned
	 * alert byte its pack() writes, so this fills five bytes.
	 */
	public static PeakMessage_Alert_v1 Create_Alert_v1()
	{
		PeakMessage_Alert_v1 Msg_Alert = new PeakMessage_Alert_v1();
		Msg_Alert.msgPayload.reset();
		// Trace for length 5: i takes 0, 1, 2, 3 and 4, giving five putByte calls before the test
		// i < 5 fails.
		for(int i=0; i<Msg_Alert.length; i++) 
		{
			Msg_Alert.msgPayload.putByte((byte)0xcc);
		}
		// At this point alert is still ALERT.values()[0] and reference is still 0; unpack() would
		// replace both with values read from the filler bytes.
		return Msg_Alert;
	}

	/**
	 * Alert version 2 shares MessageId.ALERT with version 1 but declares length 6, so the loop
	 * writes six 0xcc bytes, one more for the port_ref byte.
	 */
	public static PeakMessage_Alert_v2 Create_Alert_v2()
	{
		PeakMessage_Alert_v2 Msg_Alert = new PeakMessage_Alert_v2();
		Msg_Alert.msgPayload.reset();
		for(int i=0; i<Msg_Alert.length; i++)
		{
			Msg_Alert.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Alert;
	}

	/**
	 * Charge history read request; the number of filler bytes comes entirely from that class's
	 * constructor.
	 */
	public static PeakMessage_Charge_History_Read_v1 Create_Charge_History_Read_v1()
	{
		PeakMessage_Charge_History_Read_v1 Msg_Charge_History_Read_v1 = new PeakMessage_Charge_History_Read_v1();
		Msg_Charge_History_Read_v1.msgPayload.reset();
		for(int i=0; i<Msg_Charge_History_Read_v1.length; i++) 
		{
			Msg_Charge_History_Read_v1.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Charge_History_Read_v1;
	}

	/**
	 * Charge history result, filled the same way, so a reader of this object sees only 0xcc bytes
	 * in its payload until real values are packed.
	 */
	public static PeakMessage_Charge_History_Result_v1 Create_Charge_History_Result_v1()
	{
		PeakMessage_Charge_History_Result_v1 Msg_Charge_History_Result_v1 = new PeakMessage_Charge_History_Result_v1();
		Msg_Charge_History_Result_v1.msgPayload.reset();
		for(int i=0; i<Msg_Charge_History_Result_v1.length; i++) 
		{
			Msg_Charge_History_Result_v1.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Charge_History_Result_v1;
	}

	/**
	 * Charge port info read, version 1; each version of this request has its own factory, and each
	 * one reads the length of its own class.
	 */
	public static PeakMessage_Charge_Port_Info_Read_v1 Create_Charge_Port_Info_Read_v1()
	{
		PeakMessage_Charge_Port_Info_Read_v1 Msg_Charge_Port_Info_Read_v1 = new PeakMessage_Charge_Port_Info_Read_v1();
		Msg_Charge_Port_Info_Read_v1.msgPayload.reset();
		for(int i=0; i<Msg_Charge_Port_Info_Read_v1.length; i++) 
		{
			Msg_Charge_Port_Info_Read_v1.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Charge_Port_Info_Read_v1;
	}
	
	/**
	 * Version 2 of the charge port info read; its fill size is taken from the version 2 class, not
	 * from version 1.
	 */
	public static PeakMessage_Charge_Port_Info_Read_v2 Create_Charge_Port_Info_Read_v2()
	{
		PeakMessage_Charge_Port_Info_Read_v2 Msg_Charge_Port_Info_Read_v2 = new PeakMessage_Charge_Port_Info_Read_v2();
		Msg_Charge_Port_Info_Read_v2.msgPayload.reset();
		for(int i=0; i<Msg_Charge_Port_Info_Read_v2.length; i++)
		{
			Msg_Charge_Port_Info_Read_v2.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Charge_Port_Info_Read_v2;
	}

	/**
	 * Charge port info result, version 1; the same reset-then-fill sequence as every other factory
	 * here.
	 */
	public static PeakMessage_Charge_Port_Info_Result_v1 Create_Charge_Port_Info_Result_v1()
	{
		PeakMessage_Charge_Port_Info_Result_v1 Msg_Charge_Port_Info_Result_v1 = new PeakMessage_Charge_Port_Info_Result_v1();
		Msg_Charge_Port_Info_Result_v1.msgPayload.reset();
		for(int i=0; i<Msg_Charge_Port_Info_Result_v1.length; i++)
		{
			Msg_Charge_Port_Info_Result_v1.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Charge_Port_Info_Result_v1;
	}
	
	/**
	 * Charge port info result, version 2; like every factory here, it returns without calling
	 * pack(), so only the filler describes the payload.
	 */
	public static PeakMessage_Charge_Port_Info_Result_v2 Create_Charge_Port_Info_Result_v2()
	{
		PeakMessage_Charge_Port_Info_Result_v2 Msg_Charge_Port_Info_Result_v2 = new PeakMessage_Charge_Port_Info_Result_v2();
		Msg_Charge_Port_Info_Result_v2.msgPayload.reset();
		for(int i=0; i<Msg_Charge_Port_Info_Result_v2.length; i++)
		{
			Msg_Charge_Port_Info_Result_v2.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Charge_Port_Info_Result_v2;
	}

	/**
	 * Charger parameter set message; no field is assigned, so only the 0xcc bytes in the payload
	 * describe its content.
	 */
	public static PeakMessage_Charger_Param_Set_v1 Create_Charger_Param_Set_v1()
	{
		PeakMessage_Charger_Param_Set_v1 Msg_Charger_Param_Set_v1 = new PeakMessage_Charger_Param_Set_v1();
		Msg_Charger_Param_Set_v1.msgPayload.reset();
		for(int i=0; i<Msg_Charger_Param_Set_v1.length; i++)
		{
			Msg_Charger_Param_Set_v1.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Charger_Param_Set_v1;
	}


	/**
	 * Charger parameter read request, built from the no-argument constructor alone, with nothing
	 * set before the fill.
	 */
	public static PeakMessage_Charger_Param_Read_v1 Create_Charger_Param_Read_v1()
	{
		PeakMessage_Charger_Param_Read_v1 Msg_Charger_Param_Read_v1 = new PeakMessage_Charger_Param_Read_v1();
		Msg_Charger_Param_Read_v1.msgPayload.reset();
		for(int i=0; i<Msg_Charger_Param_Read_v1.length; i++)
		{
			Msg_Charger_Param_Read_v1.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Charger_Param_Read_v1;
	}


	/**
	 * Charger parameter result; its payload length equals whatever its constructor assigns to
	 * length, with no check made here.
	 */
	public static PeakMessage_Charger_Param_Result_v1 Create_Charger_Param_Result_v1()
	{
		PeakMessage_Charger_Param_Result_v1 Msg_Charger_Param_Result_v1 = new PeakMessage_Charger_Param_Result_v1();
		Msg_Charger_Param_Result_v1.msgPayload.reset();
		for(int i=0; i<Msg_Charger_Param_Result_v1.length; i++)
		{
			Msg_Charger_Param_Result_v1.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Charger_Param_Result_v1;
	}


	/**
	 * Device mode set; if that class declares length 0, the loop is skipped and only the reset
	 * takes effect.
	 */
	public static PeakMessage_Charger_Device_Mode_Set_v1 Create_Charger_Device_Mode_Set_v1()
	{
		PeakMessage_Charger_Device_Mode_Set_v1 Msg_Charger_Device_Mode_Set_v1 = new PeakMessage_Charger_Device_Mode_Set_v1();
		Msg_Charger_Device_Mode_Set_v1.msgPayload.reset();
		for(int i=0; i<Msg_Charger_Device_Mode_Set_v1.length; i++)
		{
			Msg_Charger_Device_Mode_Set_v1.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Charger_Device_Mode_Set_v1;
	}


	/**
	 * Device mode read request, filled by the same loop bound on its own length field.
	 */
	public static PeakMessage_Charger_Device_Mode_Read_v1 Create_Charger_Device_Mode_Read_v1()
	{
		PeakMessage_Charger_Device_Mode_Read_v1 Msg_Charger_Device_Mode_Read_v1 = new PeakMessage_Charger_Device_Mode_Read_v1();
		Msg_Charger_Device_Mode_Read_v1.msgPayload.reset();
		for(int i=0; i<Msg_Charger_Device_Mode_Read_v1.length; i++)
		{
			Msg_Charger_Device_Mode_Read_v1.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Charger_Device_Mode_Read_v1;
	}


	/**
	 * Device mode result; the returned object's fields keep their defaults while its payload holds
	 * filler.
	 */
	public static PeakMessage_Charger_Device_Mode_Result_v1 Create_Charger_Device_Mode_Result_v1()
	{
		PeakMessage_Charger_Device_Mode_Result_v1 Msg_Charger_Device_Mode_Result_v1 = new PeakMessage_Charger_Device_Mode_Result_v1();
		Msg_Charger_Device_Mode_Result_v1.msgPayload.reset();
		for(int i=0; i<Msg_Charger_Device_Mode_Result_v1.length; i++)
		{
			Msg_Charger_Device_Mode_Result_v1.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Charger_Device_Mode_Result_v1;
	}


	/**
	 * Key-value set message; the filler count follows its length field and is not compared against
	 * any field sizes.
	 */
	public static PeakMessage_Charger_Key_Value_Set_v1 Create_Charger_Key_Value_Set_v1()
	{
		PeakMessage_Charger_Key_Value_Set_v1 Msg_Charger_Key_Value_Set_v1 = new PeakMessage_Charger_Key_Value_Set_v1();
		Msg_Charger_Key_Value_Set_v1.msgPayload.reset();
		for(int i=0; i<Msg_Charger_Key_Value_Set_v1.length; i++)
		{
			Msg_Charger_Key_Value_Set_v1.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Charger_Key_Value_Set_v1;
	}


	/**
	 * Key-value read request, built with the same reset-then-fill sequence and returned unpacked.
	 */
	public static PeakMessage_Charger_Key_Value_Read_v1 Create_Charger_Key_Value_Read_v1()
	{
		PeakMessage_Charger_Key_Value_Read_v1 Msg_Charger_Key_Value_Read_v1 = new PeakMessage_Charger_Key_Value_Read_v1();
		Msg_Charger_Key_Value_Read_v1.msgPayload.reset();
		for(int i=0; i<Msg_Charger_Key_Value_Read_v1.length; i++)
		{
			Msg_Charger_Key_Value_Read_v1.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Charger_Key_Value_Read_v1;
	}


	/**
	 * Key-value result, the same pattern as the set and read factories above, sized by its own
	 * class.
	 */
	public static PeakMessage_Charger_Key_Value_Result_v1 Create_Charger_Key_Value_Result_v1()
	{
		PeakMessage_Charger_Key_Value_Result_v1 Msg_Charger_Key_Value_Result_v1 = new PeakMessage_Charger_Key_Value_Result_v1();
		Msg_Charger_Key_Value_Result_v1.msgPayload.reset();
		for(int i=0; i<Msg_Charger_Key_Value_Result_v1.length; i++)
		{
			Msg_Charger_Key_Value_Result_v1.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Charger_Key_Value_Result_v1;
	}


	/**
	 * Stop message, version 1; the fill count comes from its own constructor, and no field is set
	 * before returning.
	 */
	public static PeakMessage_Stop_v1 Create_Stop_v1()
	{
		PeakMessage_Stop_v1 Msg_Stop = new PeakMessage_Stop_v1();
		Msg_Stop.msgPayload.reset();
		for(int i=0; i<Msg_Stop.length; i++) 
		{
			Msg_Stop.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Stop;
	}
	  
	/**
	 * Stop message, version 2; a separate class and therefore a separately declared length that
	 * sets how many bytes are written.
	 */
	public static PeakMessage_Stop_v2 Create_Stop_v2()
	{
		PeakMessage_Stop_v2 Msg_Stop = new PeakMessage_Stop_v2();
		Msg_Stop.msgPayload.reset();
		for(int i=0; i<Msg_Stop.length; i++)
		{
			Msg_Stop.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Stop;
	}

	/**
	 * Battery config set, version 1; the payload is sized by this version's length field.
	 */
	public static PeakMessage_Battery_Config_Set_v1 Create_Battery_Config_Set_v1()
	{
		PeakMessage_Battery_Config_Set_v1 Msg_Battery_Config_Set_v1 = new PeakMessage_Battery_Config_Set_v1();
		Msg_Battery_Config_Set_v1.msgPayload.reset();
		for(int i=0; i<Msg_Battery_Config_Set_v1.length; i++) 
		{
			Msg_Battery_Config_Set_v1.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Battery_Config_Set_v1;
	}
	  
	/**
	 * Battery config set, version 2; it has its own factory because it is a distinct class from
	 * version 1.
	 */
	public static PeakMessage_Battery_Config_Set_v2 Create_Battery_Config_Set_v2()
	{
		PeakMessage_Battery_Config_Set_v2 Msg_Battery_Config_Set_v2 = new PeakMessage_Battery_Config_Set_v2();
		Msg_Battery_Config_Set_v2.msgPayload.reset();
		for(int i=0; i<Msg_Battery_Config_Set_v2.length; i++)
		{
			Msg_Battery_Config_Set_v2.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Battery_Config_Set_v2;
	}

	/**
	 * Battery config read version 1 declares length 0, so after reset() the loop test 0 < 0 fails
	 * at once and the payload stays empty, matching its pack().
	 */
	public static PeakMessage_Battery_Config_Read_v1 Create_Battery_Config_Read_v1()
	{
		PeakMessage_Battery_Config_Read_v1 Msg_Battery_Config_Read_v1 = new PeakMessage_Battery_Config_Read_v1();
		Msg_Battery_Config_Read_v1.msgPayload.reset();
		for(int i=0; i<Msg_Battery_Config_Read_v1.length; i++) 
		{
			Msg_Battery_Config_Read_v1.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Battery_Config_Read_v1;
	}
	  
	/**
	 * Battery config read version 2 declares length 1, so a single 0xcc lands where pack() would
	 * put the port_ref byte, and unpack() on the result would pass 0xcc to PORT_REFERENCE.fromVal.
	 */
	public static PeakMessage_Battery_Config_Read_v2 Create_Battery_Config_Read_v2()
	{
		PeakMessage_Battery_Config_Read_v2 Msg_Battery_Config_Read_v2 = new PeakMessage_Battery_Config_Read_v2();
		Msg_Battery_Config_Read_v2.msgPayload.reset();
		for(int i=0; i<Msg_Battery_Config_Read_v2.length; i++)
		{
			Msg_Battery_Config_Read_v2.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Battery_Config_Read_v2;
	}

	/**
	 * Battery config result, version 1; the first of three result versions, each with its own
	 * factory.
	 */
	public static PeakMessage_Battery_Config_Result_v1 Create_Battery_Config_Result_v1()
	{
		PeakMessage_Battery_Config_Result_v1 Msg_Battery_Config_Result_v1 = new PeakMessage_Battery_Config_Result_v1();
		Msg_Battery_Config_Result_v1.msgPayload.reset();
		for(int i=0; i<Msg_Battery_Config_Result_v1.length; i++) 
		{
			Msg_Battery_Config_Result_v1.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Battery_Config_Result_v1;
	}

	/**
	 * Battery config result, version 2; its fill size is read from this class rather than from
	 * version 1.
	 */
	public static PeakMessage_Battery_Config_Result_v2 Create_Battery_Config_Result_v2()
	{
		PeakMessage_Battery_Config_Result_v2 Msg_Battery_Config_Result_v2 = new PeakMessage_Battery_Config_Result_v2();
		Msg_Battery_Config_Result_v2.msgPayload.reset();
		for(int i=0; i<Msg_Battery_Config_Result_v2.length; i++)
		{
			Msg_Battery_Config_Result_v2.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Battery_Config_Result_v2;
	}

	/**
	 * Battery config result, version 3; the same sequence, sized by the third version's length.
	 */
	public static PeakMessage_Battery_Config_Result_v3 Create_Battery_Config_Result_v3()
	{
		PeakMessage_Battery_Config_Result_v3 Msg_Battery_Config_Result_v3 = new PeakMessage_Battery_Config_Result_v3();
		Msg_Battery_Config_Result_v3.msgPayload.reset();
		for(int i=0; i<Msg_Battery_Config_Result_v3.length; i++)
		{
			Msg_Battery_Config_Result_v3.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Battery_Config_Result_v3;
	}

	/**
	 * Focus LED set message; nothing is assigned beyond the payload filler.
	 */
	public static PeakMessage_Focus_Led_Set_v1 Create_Focus_Led_Set_v1()
	{
		PeakMessage_Focus_Led_Set_v1 Msg_Focus_Led_Set_v1 = new PeakMessage_Focus_Led_Set_v1();
		Msg_Focus_Led_Set_v1.msgPayload.reset();
		for(int i=0; i<Msg_Focus_Led_Set_v1.length; i++) 
		{
			Msg_Focus_Led_Set_v1.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Focus_Led_Set_v1;
	}
	  
	/**
	 * Firmware update message; the filler count follows its constructor's length.
	 */
	public static PeakMessage_Firmware_Update_v1 Create_Firmware_Update_v1()
	{
		PeakMessage_Firmware_Update_v1 Msg_Firmware_Update_v1 = new PeakMessage_Firmware_Update_v1();
		Msg_Firmware_Update_v1.msgPayload.reset();
		for(int i=0; i<Msg_Firmware_Update_v1.length; i++)
		{
			Msg_Firmware_Update_v1.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Firmware_Update_v1;
	}
	  
	/**
	 * Firmware response message, filled and returned like the update message above.
	 */
	public static PeakMessage_Firmware_Response_v1 Create_Firmware_Response_v1()
	{
		PeakMessage_Firmware_Response_v1 Msg_Firmware_Response_v1 = new PeakMessage_Firmware_Response_v1();
		Msg_Firmware_Response_v1.msgPayload.reset();
		for(int i=0; i<Msg_Firmware_Response_v1.length; i++)
		{
			Msg_Firmware_Response_v1.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Firmware_Response_v1;
	}

	/**
	 * Test passed message; if its length is 0, the returned payload is empty after the reset.
	 */
	public static PeakMessage_Test_Passed_v1 Create_Test_Passed_v1()
	{
		PeakMessage_Test_Passed_v1 Msg_Test_Passed_v1 = new PeakMessage_Test_Passed_v1();
		Msg_Test_Passed_v1.msgPayload.reset();
		for(int i=0; i<Msg_Test_Passed_v1.length; i++)
		{
			Msg_Test_Passed_v1.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Test_Passed_v1;
	}

	/**
	 * Whitebox test mode set, version 2; the fill count is read from this class's length field.
	 */
	public static PeakMessage_Whitebox_Test_Mode_Set_v2 Create_Whitebox_Test_Mode_Set_v2()
	{
		PeakMessage_Whitebox_Test_Mode_Set_v2 Msg_Whitebox_Test_Mode_Set_v2 = new PeakMessage_Whitebox_Test_Mode_Set_v2();
		Msg_Whitebox_Test_Mode_Set_v2.msgPayload.reset();
		for(int i=0; i<Msg_Whitebox_Test_Mode_Set_v2.length; i++)
		{
			Msg_Whitebox_Test_Mode_Set_v2.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Whitebox_Test_Mode_Set_v2;
	}
	
	/**
	 * Whitebox test mode read, version 2; built the same way as the set factory above.
	 */
	public static PeakMessage_Whitebox_Test_Mode_Read_v2 Create_Whitebox_Test_Mode_Read_v2()
	{
		PeakMessage_Whitebox_Test_Mode_Read_v2 Msg_Whitebox_Test_Mode_Read_v2 = new PeakMessage_Whitebox_Test_Mode_Read_v2();
		Msg_Whitebox_Test_Mode_Read_v2.msgPayload.reset();
		for(int i=0; i<Msg_Whitebox_Test_Mode_Read_v2.length; i++)
		{
			Msg_Whitebox_Test_Mode_Read_v2.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Whitebox_Test_Mode_Read_v2;
	}

	/**
	 * Whitebox test mode result, version 2; its fields keep their defaults because pack() is not
	 * called.
	 */
	public static PeakMessage_Whitebox_Test_Mode_Result_v2 Create_Whitebox_Test_Mode_Result_v2()
	{
		PeakMessage_Whitebox_Test_Mode_Result_v2 Msg_Whitebox_Test_Mode_Result_v2 = new PeakMessage_Whitebox_Test_Mode_Result_v2();
		Msg_Whitebox_Test_Mode_Result_v2.msgPayload.reset();
		for(int i=0; i<Msg_Whitebox_Test_Mode_Result_v2.length; i++)
		{
			Msg_Whitebox_Test_Mode_Result_v2.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Whitebox_Test_Mode_Result_v2;
	}


	/**
	 * Whitebox test data read, version 2; the same reset-then-fill sequence.
	 */
	public static PeakMessage_Whitebox_Test_Data_Read_v2 Create_Whitebox_Test_Data_Read_v2()
	{
		PeakMessage_Whitebox_Test_Data_Read_v2 Msg_Whitebox_Test_Data_Read_v2 = new PeakMessage_Whitebox_Test_Data_Read_v2();
		Msg_Whitebox_Test_Data_Read_v2.msgPayload.reset();
		for(int i=0; i<Msg_Whitebox_Test_Data_Read_v2.length; i++)
		{
			Msg_Whitebox_Test_Data_Read_v2.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Whitebox_Test_Data_Read_v2;
	}

	/**
	 * Whitebox test data result, version 2; the last factory here, and it follows the same pattern
	 * as all the rest.
	 */
	public static PeakMessage_Whitebox_Test_Data_Result_v2 Create_Whitebox_Test_Data_Result_v2()
	{
		PeakMessage_Whitebox_Test_Data_Result_v2 Msg_Whitebox_Test_Data_Result_v2 = new PeakMessage_Whitebox_Test_Data_Result_v2();
		Msg_Whitebox_Test_Data_Result_v2.msgPayload.reset();
		for(int i=0; i<Msg_Whitebox_Test_Data_Result_v2.length; i++)
		{
			Msg_Whitebox_Test_Data_Result_v2.msgPayload.putByte((byte)0xcc);
		}
		return Msg_Whitebox_Test_Data_Result_v2;
	}

}

/*
 * Builds and parses the version 1 battery configuration set message. The constructor sets the
 * message id, a payload length of 3 and version 1, and the fields hold a chemistry, a charge
 * current and a LIPO_OPTION. pack writes those three values into msgPayload one byte each, and
 * unpack reads them back in the same order.
 */
package com.garmevel.peaklink;

public class PeakMessage_Battery_Config_Set_v1 extends PeakMessage
{
	/**
	 * Enum fields default to the first declared constant, so a message packed before any setter is
	 * called still has a value to write.
	 */
	private CHEMISTRY chemistry = CHEMISTRY.values()[0];
	private short charge_current;
	private LIPO_OPTION lipo_option = LIPO_OPTION.values()[0];
	
	public PeakMessage_Battery_Config_Set_v1()
	{
		this.msgId = PeakMessage.MessageId.BATTERY_CONFIG_SET;
		// 3 is one byte each for chemistry, charge_current and lipo_option, matching the three
		// putUByte calls in pack.
		this.length = 3;
		this.version = 1;
	}

	public PeakMessage_Battery_Config_Set_v1(CHEMISTRY chemistry, short charge_current, LIPO_OPTION lipo_option)
	{
		this();

		this.chemistry = chemistry;
		this.charge_current = charge_current;
		this.lipo_option = lipo_option;

	}

	
	public void set_chemistry(CHEMISTRY chemistry)
	{
		this.chemistry = chemistry;
	}

	public CHEMISTRY get_chemistry()
	{
		return chemistry;
	}

	 
	public void set_charge_current(short charge_current)
	{
		this.charge_current = charge_current;
	}

	public short get_charge_current()
	{
		return charge_current;
	}

	 
	public void set_lipo_option(LIPO_OPTION lipo_option)
	{
		this.lipo_option = lipo_option;
	}

	public LIPO_OPTION get_lipo_option()
	{
		return lipo_option;
	}

	 


	@Override
	public void pack()
	{
		msgPayload.reset();
		
		msgPayload.putUByte((short) chemistry.getVal());
		msgPayload.putUByte(charge_current);
		msgPayload.putUByte((short) lipo_option.getVal());

		
	}

	@Override
	public void unpack()
	{
		msgPayload.reset();
		
		// Reads in exactly the order pack writes, so a layout change has to be made in both
		// methods together.
		chemistry = CHEMISTRY.fromVal(msgPayload.getUByte());
		charge_current = msgPayload.getUByte();
		lipo_option = LIPO_OPTION.fromVal(msgPayload.getUByte());

		
	}

	
 

	
}

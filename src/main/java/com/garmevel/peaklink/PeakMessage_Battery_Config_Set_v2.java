/*
 * Builds and parses the version 2 battery configuration set message, which is the version 1 layout
 * with a port reference added in front. The constructor sets the message id, a length of 4 and
 * version 2. pack writes port_ref, chemistry, charge_current and lipo_option as single bytes, and
 * unpack restores them in the same sequence.
 */
package com.garmevel.peaklink;

public class PeakMessage_Battery_Config_Set_v2 extends PeakMessage
{
	/**
	 * Like the other enum fields, this starts at the first declared constant, so pack has a value
	 * for it without a setter call.
	 */
	private PORT_REFERENCE port_ref = PORT_REFERENCE.values()[0];
	private CHEMISTRY chemistry = CHEMISTRY.values()[0];
	private short charge_current;
	private LIPO_OPTION lipo_option = LIPO_OPTION.values()[0];
	
	public PeakMessage_Battery_Config_Set_v2()
	{
		this.msgId = PeakMessage.MessageId.BATTERY_CONFIG_SET;
		// 4 bytes: port reference, chemistry, charge current and lipo option, one byte each.
		this.length = 4;
		this.version = 2;
	}

	public PeakMessage_Battery_Config_Set_v2(PORT_REFERENCE port_ref, CHEMISTRY chemistry, short charge_current, LIPO_OPTION lipo_option)
	{
		this();

		this.port_ref = port_ref;
		this.chemistry = chemistry;
		this.charge_current = charge_current;
		this.lipo_option = lipo_option;

	}

	
	public void set_port_ref(PORT_REFERENCE port_ref)
	{
		this.port_ref = port_ref;
	}

	public PORT_REFERENCE get_port_ref()
	{
		return port_ref;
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
		
		// The port reference takes the first byte, so every other field sits one byte later than
		// in version 1, where chemistry leads.
		msgPayload.putUByte((short) port_ref.getVal());
		msgPayload.putUByte((short) chemistry.getVal());
		msgPayload.putUByte(charge_current);
		msgPayload.putUByte((short) lipo_option.getVal());

		
	}

	@Override
	public void unpack()
	{
		msgPayload.reset();
		
		// Must mirror pack byte for byte; reading chemistry first here would shift every field by
		// one.
		port_ref = PORT_REFERENCE.fromVal(msgPayload.getUByte());
		chemistry = CHEMISTRY.fromVal(msgPayload.getUByte());
		charge_current = msgPayload.getUByte();
		lipo_option = LIPO_OPTION.fromVal(msgPayload.getUByte());

		
	}

	
 

	
}

/*
 * Defines the version 2 charge port info request, carrying one byte that identifies the port. The
 * constructor sets the id, a length of 1 and version 2. The port reference can be given at
 * construction or through the setter before pack.
 */
package com.garmevel.peaklink;

public class PeakMessage_Charge_Port_Info_Read_v2 extends PeakMessage
{
	private PORT_REFERENCE port_ref = PORT_REFERENCE.values()[0];
	
	public PeakMessage_Charge_Port_Info_Read_v2()
	{
		this.msgId = PeakMessage.MessageId.CHARGE_PORT_INFO_READ;
		this.length = 1;
		this.version = 2;
	}

	public PeakMessage_Charge_Port_Info_Read_v2(PORT_REFERENCE port_ref)
	{
		this();

		this.port_ref = port_ref;

	}

	
	public void set_port_ref(PORT_REFERENCE port_ref)
	{
		this.port_ref = port_ref;
	}

	public PORT_REFERENCE get_port_ref()
	{
		return port_ref;
	}

	 


	@Override
	public void pack()
	{
		msgPayload.reset();
		
		// The single payload byte is the port reference's numeric value, matching the length of 1.
		msgPayload.putUByte((short) port_ref.getVal());

		
	}

	@Override
	public void unpack()
	{
		msgPayload.reset();
		
		port_ref = PORT_REFERENCE.fromVal(msgPayload.getUByte());

		
	}

	
 

	
}

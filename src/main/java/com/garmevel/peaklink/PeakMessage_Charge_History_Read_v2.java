/*
 * Defines the version 2 charge history request, whose only payload is the port reference. The
 * constructor sets the id, a length of 1 and version 2, and pack and unpack write and read that
 * single byte.
 */
package com.garmevel.peaklink;

public class PeakMessage_Charge_History_Read_v2 extends PeakMessage
{
	public PORT_REFERENCE port_ref = PORT_REFERENCE.values()[0];
	
	public PeakMessage_Charge_History_Read_v2()
	{
		this.msgId = PeakMessage.MessageId.CHARGE_HISTORY_READ;
		this.length = 1;
		this.version = 2;
	}

	public PeakMessage_Charge_History_Read_v2(PORT_REFERENCE port_ref)
	{
		this();

		this.port_ref = port_ref;

	}

	
	
	 


	@Override
	public void pack()
	{
		msgPayload.reset();
		
		// The one payload byte is the port's numeric value, which fills the length of 1 set in the
		// constructor.
		msgPayload.putUByte((short) port_ref.getVal());

		
	}

	@Override
	public void unpack()
	{
		msgPayload.reset();
		
		port_ref = PORT_REFERENCE.fromVal(msgPayload.getUByte());

		
	}

	
 

	
}

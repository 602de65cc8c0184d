/*
 * Holds the version 2 charge history result. It is the version 1 layout plus a port reference byte
 * after the status, with public fields and no accessors. The constructor copies up to 120 samples
 * from each caller array. pack and unpack move a 247-byte payload in one fixed order.
 */
package com.garmevel.peaklink;

public class PeakMessage_Charge_History_Result_v2 extends PeakMessage
{
	public static final int AMPS_LENGTH = 120;
	public static final int VOLTAGE_LENGTH = 120;
	
	public STATUS status = STATUS.values()[0];
	public PORT_REFERENCE port_ref = PORT_REFERENCE.values()[0];
	public long charge_time;
	public short sample_index;
	/**
	 * Public and not final, unlike version 1; the constructor copies into the arrays created here
	 * instead of keeping the caller's.
	 */
	public short[] amps = new short[AMPS_LENGTH];
	public short[] voltage = new short[VOLTAGE_LENGTH];
	
	public PeakMessage_Charge_History_Result_v2()
	{
		this.msgId = PeakMessage.MessageId.CHARGE_HISTORY_RESULT;
		// 247 = 4 charge_time + 1 status + 1 port_ref + 1 sample_index + 120 amps + 120 voltage.
		this.length = 247;
		this.version = 2;
	}

	public PeakMessage_Charge_History_Result_v2(STATUS status, PORT_REFERENCE port_ref, long charge_time, short sample_index, final short[] amps, final short[] voltage)
	{
		this();

		this.status = status;
		this.port_ref = port_ref;
		this.charge_time = charge_time;
		this.sample_index = sample_index;
		if( amps != null )
		{
			// Bounded the same way as version 1: at most 120 entries, with any remainder left at
			// zero from the new array.
			for( int i = 0; i < Math.min(AMPS_LENGTH, amps.length); i++)
			{
				this.amps[i] = amps[i];
			}
		}
		if( voltage != null )
		{
			for( int i = 0; i < Math.min(VOLTAGE_LENGTH, voltage.length); i++ )
			{
				this.voltage[i] = voltage[i];
			}
		}

	}

	

	 


	@Override
	public void pack()
	{
		msgPayload.reset();
		
		msgPayload.putUInt(charge_time);
		msgPayload.putUByte((short) status.getVal());
		// port_ref sits between status and sample_index, one byte later than version 1 places
		// sample_index; unpack reads it at the same point.
		msgPayload.putUByte((short) port_ref.getVal());
		msgPayload.putUByte(sample_index);
		msgPayload.putUBytes(amps, AMPS_LENGTH);
		msgPayload.putUBytes(voltage, VOLTAGE_LENGTH);

		
	}

	@Override
	public void unpack()
	{
		msgPayload.reset();
		
		charge_time = msgPayload.getUInt();
		status = STATUS.fromVal(msgPayload.getUByte());
		port_ref = PORT_REFERENCE.fromVal(msgPayload.getUByte());
		sample_index = msgPayload.getUByte();
		for(int i = 0; i < AMPS_LENGTH; i++)
		{
			// The 0xff mask keeps each sample in 0 to 255.
			amps[i] = (short) (msgPayload.getUByte() & 0xff);
		}
		for(int i = 0; i < VOLTAGE_LENGTH; i++)
		{
			voltage[i] = (short) (msgPayload.getUByte() & 0xff);
		}

		
	}

	
 

	
}

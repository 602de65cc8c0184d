/*
 * Holds the version 1 charge history result: a status, a charge time, a sample index and two fixed
 * 120-entry sample arrays for amps and voltage. The constructor and setters copy caller arrays
 * into the arrays the message owns. pack writes a 246-byte payload with the charge time first.
 * unpack reads the payload back in that order into the same arrays.
 */
package com.garmevel.peaklink;

public class PeakMessage_Charge_History_Result_v1 extends PeakMessage
{
	public static final int AMPS_LENGTH = 120;
	public static final int VOLTAGE_LENGTH = 120;
	
	private STATUS status = STATUS.values()[0];
	private long charge_time;
	private short sample_index;
	/**
	 * Final and sized once; setters copy into these arrays rather than replacing them.
	 */
	private final short[] amps = new short[AMPS_LENGTH];
	private final short[] voltage = new short[VOLTAGE_LENGTH];
	
	public PeakMessage_Charge_History_Result_v1()
	{
		this.msgId = PeakMessage.MessageId.CHARGE_HISTORY_RESULT;
		// 246 = 4 bytes of charge_time + 1 status + 1 sample_index + 120 amps + 120 voltage.
		this.length = 246;
		this.version = 1;
	}

	public PeakMessage_Charge_History_Result_v1(STATUS status, long charge_time, short sample_index, final short[] amps, final short[] voltage)
	{
		this();

		this.status = status;
		this.charge_time = charge_time;
		this.sample_index = sample_index;
		if( amps != null )
		{
			// Copies at most 120 entries. For example, 50 values overwrite indices 0 to 49 and
			// leave the rest at zero, while 200 values are cut at 120; a null array is skipped.
			System.arraycopy(amps, 0, this.amps, 0, Math.min(AMPS_LENGTH, amps.length));
		}
		if( voltage != null )
		{
			System.arraycopy(voltage, 0, this.voltage, 0, Math.min(VOLTAGE_LENGTH, voltage.length));
		}

	}

	
	public void set_status(STATUS status)
	{
		this.status = status;
	}

	public STATUS get_status()
	{
		return status;
	}

	 
	public void set_charge_time(long charge_time)
	{
		this.charge_time = charge_time;
	}

	public long get_charge_time()
	{
		return charge_time;
	}

	 
	public void set_sample_index(short sample_index)
	{
		this.sample_index = sample_index;
	}

	public short get_sample_index()
	{
		return sample_index;
	}

	 
	public void set_amps(final short[] amps)
	{
		if( amps != null )
		{
			// Same bounded copy as the constructor, but entries past a short input keep whatever
			// they held before, not zero.
			System.arraycopy(amps, 0, this.amps, 0, Math.min(AMPS_LENGTH, amps.length));
		}
	}

	/**
	 * Returns the owned array itself, not a copy, so changes a caller makes to it alter what pack
	 * later sends.
	 */
	public final short[] get_amps()
	{
		return amps;
	}

	 
	public void set_voltage(final short[] voltage)
	{
		if( voltage != null )
		{
			System.arraycopy(voltage, 0, this.voltage, 0, Math.min(VOLTAGE_LENGTH, voltage.length));
		}
	}

	public final short[] get_voltage()
	{
		return voltage;
	}

	 


	@Override
	public void pack()
	{
		msgPayload.reset();
		
		// Wire order differs from field order: the 4-byte charge_time goes first even though
		// status is the first field.
		msgPayload.putUInt(charge_time);
		msgPayload.putUByte((short) status.getVal());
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
		sample_index = msgPayload.getUByte();
		for(int i = 0; i < AMPS_LENGTH; i++)
		{
			// Masking with 0xff keeps each stored sample in 0 to 255.
			amps[i] = (short) (msgPayload.getUByte() & 0xff);
		}
		for(int i = 0; i < VOLTAGE_LENGTH; i++)
		{
			voltage[i] = (short) (msgPayload.getUByte() & 0xff);
		}

		
	}

	
 

	
}

package com.garmevel.peaklink;

/**
 * The PeakLink frame checksum: CRC-16/MCRF4XX (the "X.25 without final xor" CRC that MAVLink v1
 * names crc_calculate / crc_accumulate). Initial value 0xFFFF, reflected polynomial 0x8408, no
 * final xor. The check value of the ASCII bytes "123456789" is 0x6F91.
 *
 * crc_calculate(b) equals crc_accumulate folded over b starting from 0xFFFF, so one more byte (the
 * per-message CRC byte of PeakMessage.PEAKLINK_MESSAGE_CRCS) continues the same CRC.
 */
public class CRC
{
	/** Start value of every CRC. */
	public static final int CRC_INIT = 0xFFFF;

	/**
	 * Folds one byte into a running CRC. Only the low 8 bits of b and the low 16 bits of crc
	 * count; the result is in 0..0xFFFF.
	 */
	public static int crc_accumulate(byte b, int crc)
	{
		int c = crc & 0xFFFF;
		int t = (b & 0xFF) ^ (c & 0xFF);
		t ^= (t << 4) & 0xFF;
		return ((c >> 8) ^ (t << 8) ^ (t << 3) ^ (t >> 4)) & 0xFFFF;
	}

	/**
	 * The CRC of all bytes of data, from CRC_INIT. A null or empty array gives CRC_INIT.
	 */
	public static int crc_calculate(byte[] data)
	{
		int crc = CRC_INIT;
		if (data != null)
		{
			for (byte b : data)
			{
				crc = crc_accumulate(b, crc);
			}
		}
		return crc;
	}
}

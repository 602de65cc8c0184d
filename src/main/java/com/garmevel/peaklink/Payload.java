package com.garmevel.peaklink;

import java.util.Arrays;

/**
 * The payload buffer of a PeakMessage: room for 255 bytes (the most a LEN byte can count), a
 * read/write position, and the number of bytes in use.
 *
 * Every multi-byte field is BIG-ENDIAN (most significant byte first), like the frame CRC.
 *
 * pack() calls reset() and then puts; each put writes at the position and makes the used length
 * end right after it, so after pack() getLength() is exactly the number of bytes pack() wrote.
 * unpack() calls reset() and then gets; reset() only rewinds the position, so the bytes received
 * stay in place to be read. A get past the used length reads 0.
 */
public class Payload
{
	/** Capacity in bytes. */
	public static final int MAX_LENGTH = 255;

	private final byte[] data = new byte[MAX_LENGTH];
	private int position;
	private int length;

	/**
	 * Rewinds the read/write position to the start. The bytes and the used length are kept.
	 */
	public void reset()
	{
		position = 0;
	}

	/** Number of bytes in use. */
	public int getLength()
	{
		return length;
	}

	/** A copy of exactly the bytes in use. */
	public byte[] getData()
	{
		return Arrays.copyOf(data, length);
	}

	public void putByte(byte b)
	{
		if (position >= MAX_LENGTH)
		{
			throw new IndexOutOfBoundsException("Payload full: " + MAX_LENGTH + " bytes");
		}
		data[position++] = b;
		length = position;
	}

	public byte getByte()
	{
		byte b = (position < length) ? data[position] : 0;
		position++;
		return b;
	}

	/** Writes the low 8 bits of val. */
	public void putUByte(short val)
	{
		putByte((byte) (val & 0xFF));
	}

	/** Reads one byte as 0..255. */
	public short getUByte()
	{
		return (short) (getByte() & 0xFF);
	}

	/** Writes the low 16 bits of val, big-endian. */
	public void putUShort(int val)
	{
		putByte((byte) (val >> 8));
		putByte((byte) val);
	}

	/** Reads two bytes, big-endian, as 0..65535. */
	public int getUShort()
	{
		int hi = getByte() & 0xFF;
		int lo = getByte() & 0xFF;
		return (hi << 8) | lo;
	}

	/** Writes val as 4 bytes, big-endian. */
	public void putInt(int val)
	{
		putByte((byte) (val >> 24));
		putByte((byte) (val >> 16));
		putByte((byte) (val >> 8));
		putByte((byte) val);
	}

	/** Reads 4 bytes, big-endian, as a signed int. */
	public int getInt()
	{
		int val = 0;
		for (int i = 0; i < 4; i++)
		{
			val = (val << 8) | (getByte() & 0xFF);
		}
		return val;
	}

	/** Writes the low 32 bits of val, big-endian. */
	public void putUInt(long val)
	{
		putInt((int) val);
	}

	/** Reads 4 bytes, big-endian, as 0..0xFFFFFFFF. */
	public long getUInt()
	{
		return getInt() & 0xFFFFFFFFL;
	}

	/**
	 * Writes exactly n bytes: the low 8 bits of vals[0..n). Entries missing from a shorter (or
	 * null) array are written as 0.
	 */
	public void putUBytes(short[] vals, int n)
	{
		for (int i = 0; i < n; i++)
		{
			putUByte((vals != null && i < vals.length) ? vals[i] : 0);
		}
	}

	/** Equal when both hold the same used bytes; the position does not count. */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof Payload))
		{
			return false;
		}
		Payload other = (Payload) o;
		if (length != other.length)
		{
			return false;
		}
		for (int i = 0; i < length; i++)
		{
			if (data[i] != other.data[i])
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(getData());
	}
}

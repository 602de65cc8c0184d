/*
 * Stand-in for the charger hardware (test code only): the PeakLink framing of the simulated
 * charger. It frames the charger's replies and reassembles the app's requests from the <= 20-byte
 * writes on FFD5, using the project's PeakMessage tables and CRC.
 */
package com.garmevel.ezpeaklive.sim;

import com.garmevel.peaklink.CRC;
import com.garmevel.peaklink.PeakMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** PeakLink frame: 'N' | LEN | PSEQ | MSGID | VER | payload[LEN] | CRC_hi | CRC_lo. */
public final class PeakFraming
{
	public static final int SOP = 'N';
	/** Bytes of a frame besides its payload: five header bytes and two CRC bytes. */
	public static final int OVERHEAD = 7;

	private PeakFraming()
	{
	}

	/** The table row of a version byte, clamped to 1..3 as the app does. */
	static int row(int versionByte)
	{
		return Math.min(Math.max(1, versionByte & 0xFF), PeakMessage.PEAKLINK_MESSAGE_CRCS.length) - 1;
	}

	/**
	 * The frame CRC: crc_calculate over LEN, PSEQ, MSGID, VER and the payload, then the per-message
	 * CRC byte of the version's table row. Returns -1 for an id outside the table.
	 */
	public static int crc(byte[] frame, int offset)
	{
		int len = frame[offset + 1] & 0xFF;
		int msgId = frame[offset + 3] & 0xFF;
		int[] crcs = PeakMessage.PEAKLINK_MESSAGE_CRCS[row(frame[offset + 4])];
		if (msgId >= crcs.length)
			return -1;
		int crc = CRC.crc_calculate(Arrays.copyOfRange(frame, offset + 1, offset + len + 5));
		return CRC.crc_accumulate((byte) crcs[msgId], crc) & 0xFFFF;
	}

	/** Packs the message and frames it with the given sequence number. */
	public static byte[] frame(PeakMessage message, int sequence)
	{
		message.pack();
		int len = message.msgPayload.getLength();
		byte[] frame = new byte[len + OVERHEAD];
		frame[0] = (byte) SOP;
		frame[1] = (byte) len;
		frame[2] = (byte) sequence;
		frame[3] = (byte) message.msgId.getVal();
		frame[4] = (byte) message.version;
		System.arraycopy(message.msgPayload.getData(), 0, frame, 5, len);
		int crc = crc(frame, 0);
		frame[len + 5] = (byte) (crc >> 8);
		frame[len + 6] = (byte) crc;
		return frame;
	}

	/** True when LEN is what the receiving side's length table expects for this id and version. */
	public static boolean lengthMatchesTable(byte[] frame)
	{
		return lengthMatchesTable(frame, 0);
	}

	static boolean lengthMatchesTable(byte[] frame, int offset)
	{
		int msgId = frame[offset + 3] & 0xFF;
		int[] lengths = PeakMessage.PEAKLINK_MESSAGE_LENGTHS[row(frame[offset + 4])];
		return msgId < lengths.length && lengths[msgId] == (frame[offset + 1] & 0xFF);
	}

	/** Reassembles whole frames from a byte stream that arrives in arbitrary chunks. */
	public static final class Decoder
	{
		private byte[] _buffer = new byte[512];
		private int _count;
		private int _crcErrors;

		/**
		 * Adds a chunk and returns the whole frames now complete, CRC checked, with byte 4 clamped
		 * to 1..3. Zero-length frames are accepted. LEN must be the table's length of that id and
		 * version (the app sends no other); a header that does not fit or a bad CRC drops one
		 * byte, and the search resumes at the next 'N'.
		 */
		public List<byte[]> feed(byte[] chunk)
		{
			if (_count + chunk.length > _buffer.length)
				_buffer = Arrays.copyOf(_buffer, Math.max(_buffer.length * 2, _count + chunk.length));
			System.arraycopy(chunk, 0, _buffer, _count, chunk.length);
			_count += chunk.length;

			List<byte[]> frames = new ArrayList<>();
			int start = 0;
			while (true)
			{
				while (start < _count && (_buffer[start] & 0xFF) != SOP)
					start++;
				if (_count - start < 5)
					break;
				if (!lengthMatchesTable(_buffer, start))
				{
					_crcErrors++;
					start++;
					continue;
				}
				int size = (_buffer[start + 1] & 0xFF) + OVERHEAD;
				if (_count - start < size)
					break;
				int crc = crc(_buffer, start);
				int received = ((_buffer[start + size - 2] & 0xFF) << 8) | (_buffer[start + size - 1] & 0xFF);
				if (crc < 0 || crc != received)
				{
					_crcErrors++;
					start++;
					continue;
				}
				byte[] frame = Arrays.copyOfRange(_buffer, start, start + size);
				frame[4] = (byte) (row(frame[4]) + 1);
				frames.add(frame);
				start += size;
			}
			System.arraycopy(_buffer, start, _buffer, 0, _count - start);
			_count -= start;
			return frames;
		}

		/** Start bytes dropped so far (bad CRC, or a header the tables do not give). */
		public int crcErrors()
		{
			return _crcErrors;
		}

		public void clear()
		{
			_count = 0;
		}
	}
}

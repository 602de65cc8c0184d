package com.garmevel.ezpeaklive.sim;

import static org.junit.Assert.*;

import com.garmevel.peaklink.*;
import com.garmevel.peaklink.PeakMessage.*;
import java.io.ByteArrayOutputStream;
import java.util.*;
import org.junit.Test;

/** The simulated charger's framing against the project's PeakMessage classes, tables and CRC. */
public class PeakFramingTest
{
	/** A request framed the way TransportConnection frames it. */
	static byte[] appFrame(PeakMessage m)
	{
		m.pack();
		int len = m.msgPayload.getLength(), id = m.msgId.getVal();
		byte[] f = new byte[len + 7];
		f[0] = 'N';
		f[1] = (byte) len;
		f[2] = 9;
		f[3] = (byte) id;
		f[4] = (byte) m.version;
		System.arraycopy(m.msgPayload.getData(), 0, f, 5, len);
		int crc = CRC.crc_calculate(Arrays.copyOfRange(f, 1, len + 5));
		crc = CRC.crc_accumulate((byte) PeakMessage.PEAKLINK_MESSAGE_CRCS[m.version - 1][id], crc);
		f[len + 5] = (byte) (crc >> 8);
		f[len + 6] = (byte) crc;
		return f;
	}

	@Test
	public void requestsAreReassembledFromChunks()
	{
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		in.writeBytes(new byte[]{0, 'N', 0x55});
		in.writeBytes(appFrame(new PeakMessage_Battery_Config_Set_v2(PORT_REFERENCE.PORT_1,
			CHEMISTRY.LEGACY_LIPO, (short) 22, LIPO_OPTION.BALANCE)));
		in.writeBytes(appFrame(new PeakMessage_Stop_v1()));
		byte[] stream = in.toByteArray();
		PeakFraming.Decoder decoder = new PeakFraming.Decoder();
		List<byte[]> frames = new ArrayList<>();
		for (int i = 0; i < stream.length; i += 20)
			frames.addAll(decoder.feed(Arrays.copyOfRange(stream, i, Math.min(stream.length, i + 20))));

		assertEquals(2, frames.size());
		PeakMessage_Battery_Config_Set_v2 set = (PeakMessage_Battery_Config_Set_v2) PeakMessage.createMessageFromData(frames.get(0));
		assertEquals(PORT_REFERENCE.PORT_1, set.get_port_ref());
		assertEquals(CHEMISTRY.LEGACY_LIPO, set.get_chemistry());
		assertEquals(22, set.get_charge_current());
		assertEquals(0, frames.get(1)[1]);
		assertEquals(MessageId.STOP.getVal(), frames.get(1)[3]);

		byte[] bad = appFrame(new PeakMessage_Stop_v1());
		bad[6] ^= 1;
		int errors = decoder.crcErrors();
		assertTrue(decoder.feed(bad).isEmpty());
		assertTrue(decoder.crcErrors() > errors);
	}

	@Test
	public void repliesAreFramedAsTheAppChecksThem()
	{
		PeakMessage reply = new PeakMessage_Charger_Param_Result_v1(STATUS.OK, PARAM.FIRMWARE_VERSION, 0x02050000);
		byte[] f = PeakFraming.frame(reply, 9);
		assertArrayEquals(appFrame(reply), f);
		assertTrue(PeakFraming.lengthMatchesTable(f));
		PeakMessage_Charger_Param_Result_v1 back = (PeakMessage_Charger_Param_Result_v1) PeakMessage.createMessageFromData(f);
		assertEquals(PARAM.FIRMWARE_VERSION, back.get_id());
		assertEquals(0x02050000, back.get_value());
	}
}

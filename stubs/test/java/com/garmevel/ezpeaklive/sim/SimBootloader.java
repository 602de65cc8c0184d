/*
 * Stand-in for the charger's bootloader (test code only), part of the simulated charger. It
 * takes a firmware image the way FirmwareFragment sends it: the challenge and the image key
 * encrypted with the auth key, the size and CRC, 248-byte blocks on request, then the end. It
 * decrypts what it received with the key it was given and checks the CRC; a good image's first
 * four plain bytes are its version (0xMMmmPPPP), which the charger then reports.
 */
package com.garmevel.ezpeaklive.sim;

import android.util.Log;

import com.garmevel.peaklink.CRC;
import com.garmevel.peaklink.PeakMessage_Firmware_Response_v1;
import com.garmevel.peaklink.PeakMessage_Firmware_Update_v1;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class SimBootloader
{
	private static final String TAG = "SimBootloader";

	/** The auth key as FirmwareFragment's BF_KEY_AUTH stands in the repository. */
	static final byte[] AUTH_KEY = new byte[8];
	static final int BLOCK_SIZE = PeakMessage_Firmware_Update_v1.BLOCK_DATA_LENGTH;

	static final int CMD_CHALLENGE = 0x11;
	static final int CMD_KEY = 0x12;
	static final int CMD_SIZE = 0x13;
	static final int CMD_BLOCK = 0x14;
	static final int CMD_END = 0x15;
	static final int ACK = 0x80;

	private byte[] _imageKey;
	private byte[] _image;
	private int _crc;
	private Integer _goodVersion;
	/** False from the moment an image starts to be written until one passes the CRC check. */
	boolean appIntact = true;
	/** Block whose first arrival is answered with its own number, so the app sends it again. */
	int askAgainBlock = -1;
	/** Blocks received so far, resends included. */
	int blocksReceived;
	/** After this many blocks the bootloader stops answering (-1: never). */
	int silentAfterBlocks = -1;

	/** The version of the last image that passed the CRC check, or null. */
	Integer goodVersion()
	{
		return _goodVersion;
	}

	/** The answer to one FIRMWARE_UPDATE, or null when none is sent. */
	PeakMessage_Firmware_Response_v1 handle(PeakMessage_Firmware_Update_v1 m)
	{
		int size = m.get_size();
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++)
			data[i] = (byte) m.get_block_data()[i];
		switch (m.get_command())
		{
			case CMD_CHALLENGE:
				// the plain challenge goes back: proof that the charger holds the auth key
				return answer(CMD_CHALLENGE, crypt(AUTH_KEY, data, Cipher.DECRYPT_MODE));
			case CMD_KEY:
				_imageKey = crypt(AUTH_KEY, data, Cipher.DECRYPT_MODE);
				_goodVersion = null;
				return answer(CMD_KEY, new byte[2]);
			case CMD_SIZE:
				_image = new byte[(data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | (data[3] & 0xFF)];
				_crc = (data[4] & 0xFF) << 8 | (data[5] & 0xFF);
				appIntact = false;
				return answer(CMD_SIZE, new byte[0]);
			case CMD_BLOCK:
			{
				if (silentAfterBlocks >= 0 && blocksReceived >= silentAfterBlocks)
					return null;
				blocksReceived++;
				int block = m.get_index();
				if (_image == null || block * BLOCK_SIZE + size > _image.length)
					return answer(CMD_BLOCK, new byte[]{1, (byte) (block >> 8), (byte) block});
				System.arraycopy(data, 0, _image, block * BLOCK_SIZE, size);
				int next = block + 1;
				if (block == askAgainBlock)
				{
					askAgainBlock = -1;
					next = block;
				}
				return answer(CMD_BLOCK, new byte[]{0, (byte) (next >> 8), (byte) next});
			}
			case CMD_END:
			{
				boolean good = false;
				if (_image != null && _imageKey != null)
				{
					byte[] plain = crypt(_imageKey, Arrays.copyOf(_image, (_image.length + 7) / 8 * 8), Cipher.DECRYPT_MODE);
					plain = Arrays.copyOf(plain, _image.length);
					good = plain.length >= 4 && (CRC.crc_calculate(plain) & 0xFFFF) == _crc;
					appIntact = good;
					if (good)
						_goodVersion = (plain[0] & 0xFF) << 24 | (plain[1] & 0xFF) << 16 | (plain[2] & 0xFF) << 8 | (plain[3] & 0xFF);
				}
				Log.i(TAG, "image of " + (_image == null ? 0 : _image.length) + " bytes " + (good ? "accepted" : "rejected: CRC mismatch"));
				return answer(CMD_END, new byte[]{(byte) (good ? 0 : 1)});
			}
			default:
				return null;
		}
	}

	private static PeakMessage_Firmware_Response_v1 answer(int command, byte[] data)
	{
		short[] block = new short[PeakMessage_Firmware_Response_v1.BLOCK_DATA_LENGTH];
		for (int i = 0; i < Math.min(block.length, data.length); i++)
			block[i] = (short) (data[i] & 0xFF);
		return new PeakMessage_Firmware_Response_v1((short) (command | ACK), 0, (short) data.length, block);
	}

	/**
	 * Blowfish over 8-byte blocks, each block taken as two little-endian 32-bit halves the way
	 * FirmwareFragment hands them to its cipher. The data's length is a multiple of 8.
	 */
	static byte[] crypt(byte[] key, byte[] data, int mode)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "Blowfish"));
			byte[] out = cipher.doFinal(swapWords(data.clone()));
			return swapWords(out);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static byte[] swapWords(byte[] b)
	{
		for (int i = 0; i + 3 < b.length; i += 4)
		{
			byte t = b[i];
			b[i] = b[i + 3];
			b[i + 3] = t;
			t = b[i + 1];
			b[i + 1] = b[i + 2];
			b[i + 2] = t;
		}
		return b;
	}
}

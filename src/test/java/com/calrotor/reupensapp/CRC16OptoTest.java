package com.calrotor.reupensapp;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CRC16OptoTest {
	/** OptoComms' rule: the last two bytes are the big-endian CRC of the bytes before them. */
	private static boolean passes(byte[] frame) {
		int crc = CRC16Opto.calcCRC16Opto(Arrays.copyOfRange(frame, 0, frame.length - 2));
		return frame[frame.length - 2] == (byte) (crc >>> 8) && frame[frame.length - 1] == (byte) (crc & 0xFF);
	}

	@Test
	public void checkValueAndCorruptedFrame() {
		assertEquals(0x29B1, CRC16Opto.calcCRC16Opto("123456789".getBytes()));
		byte[] frame = { 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 0, 0 };
		int crc = CRC16Opto.calcCRC16Opto(Arrays.copyOfRange(frame, 0, 10));
		frame[10] = (byte) (crc >>> 8);
		frame[11] = (byte) crc;
		assertTrue(passes(frame));
		frame[5] ^= 0x10;
		assertFalse(passes(frame));
	}
}

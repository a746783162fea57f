package com.calrotor.reupensapp;

/**
 * CRC-16 that OptoComms appends big-endian to every frame and checks on the frames and barcode
 * data it reads. Nothing in the code pins the polynomial, so this is the standard CRC-16/CCITT
 * (polynomial 0x1021, initial value 0xFFFF, MSB first, no final XOR).
 */
public class CRC16Opto
{
    private static final int POLYNOMIAL = 0x1021;
    private static final int INITIAL_VALUE = 0xFFFF;

    public static int calcCRC16Opto(final byte[] pData)
    {
        int crc = INITIAL_VALUE;
        for (byte b : pData)
        {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++)
            {
                if ((crc & 0x8000) != 0)
                {
                    crc = (crc << 1) ^ POLYNOMIAL;
                }
                else
                {
                    crc = crc << 1;
                }
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}

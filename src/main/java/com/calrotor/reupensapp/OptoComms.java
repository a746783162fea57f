/*
 * Talks to a USB device over a framed protocol. Commands go out as vendor control transfers
 * carrying a command code, a fixed byte 2, a payload and a two-byte CRC, and replies come back as
 * bulk reads. Each command method sends one frame and then calls readDataUntilData, which skips
 * clear-to-send packets (recording their value in mCts) until a data packet arrives or a read
 * yields nothing usable. Barcode upload spans several packets: readBarcodeData joins them without
 * per-packet CRC checks, and readBarcodes checks one CRC over the whole stream before parsing. All
 * transfers block for up to 2000 ms on the one shared connection.
 */
package com.calrotor.reupensapp;

import android.annotation.SuppressLint;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

@SuppressLint("NewApi")
public class OptoComms
{
    /**
     * Carries both the outgoing control transfers and the incoming bulk reads; mEndpoint is where
     * readData receives every reply.
     */
    private final UsbDeviceConnection mConnection;
    private final UsbEndpoint mEndpoint;

    /**
     * Values placed in the request field of the control transfer: COMMAND carries a full framed
     * command, and the other two carry a single byte.
     */
    enum RequestType
    {
        COMMAND (1),
        CONTROL_RTS (2),
        RESEND_CTS (3);

        public final int value;
        RequestType(int pValue)
        {
            value = pValue;
        }
    }

    /**
     * Written as the first byte of each command frame.
     */
    enum CommandCode
    {
        INTERROGATE (1),
        CLEAR_BARCODES (2),
        DOWNLOAD_PARAMETERS (3),
        SPECIAL (4),
        POWER_DOWN (5),
        UPLOAD_BARCODES (7),
        UPLOAD_PARAMETERS (8),
        SET_TIME (9),
        GET_TIME (10);
        
        public final int value;
        CommandCode(int pValue)
        {
            value = pValue;
        }
    }

    /**
     * Last value taken from a clear-to-send packet, sign-extended from its byte; it stays -1 until
     * such a packet is read.
     */
    private short mCts = -1;

    public OptoComms (final UsbDeviceConnection pConnection, final UsbEndpoint pEndpoint)
    {
        mConnection = pConnection;
        mEndpoint = pEndpoint;
        // Reads one packet without a CRC check and discards it, so a packet already waiting is
        // consumed; a clear-to-send packet still updates mCts.
        readData(false);
    }

    /**
     * Frame is the code, 2, the payload, then the CRC of all preceding bytes, high byte first. For
     * INTERROGATE with a single zero payload byte the frame is 1, 2, 0, crcHigh, crcLow. The
     * transfer's return value is not checked, so a failed send shows up only as a missing reply.
     */
    @SuppressLint("NewApi")
	private void sendCommand(final CommandCode pCommandCode, final byte[] pData)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write((byte)pCommandCode.value);
        bytes.write((byte)2);
        bytes.write(pData, 0, pData.length);

        int crc = CRC16Opto.calcCRC16Opto(bytes.toByteArray());
        bytes.write((byte)(crc >>> 8));
        bytes.write((byte)(crc & 0xFF));

        // Vendor request, host to device, interface recipient
        mConnection.controlTransfer(65, RequestType.COMMAND.value, 0x00, 0x00, bytes.toByteArray(), bytes.size(), 2000);
    }

    /**
     * Payload is a single zero byte.
     */
    private void sendGenericCommand(final CommandCode pCommandCode)
    {
        byte[] data = new byte[1];
        data[0] = 0;
        sendCommand(pCommandCode, data);
    }

    /**
     * Payload is the low eight bits of pVal, with no framing or CRC.
     */
    private void sendGenericRequest(final RequestType pRequestType, final int pVal)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write((byte)pVal);

        mConnection.controlTransfer(65, pRequestType.value, 0x00, 0x00, bytes.toByteArray(), bytes.size(), 2000);
    }

    private void clearRts()
    {
        sendGenericRequest(RequestType.CONTROL_RTS, 0);
    }

    private void resendCts()
    {
        sendGenericRequest(RequestType.RESEND_CTS, 1);
    }

    /**
     * Either dataRead is true with the payload of a data packet, or dataRead is false with null
     * data after a clear-to-send packet.
     */
    private class ReadDataResult
    {
        public final byte[] data;
        public final boolean dataRead;
        
        public ReadDataResult(final byte[] pData, final boolean pDataRead)
        {
            data = pData;
            dataRead = pDataRead;
        }
    }

    /**
     * Reads one packet of up to 100 bytes. A 0,0 header marks data and 0,1 marks clear-to-send.
     * Any other header, a read of 2 bytes or fewer, or a negative failure count gives null. With
     * pCheckCrc the packet needs more than 6 bytes and a third byte of 6. The CRC covers byte 2 up
     * to the last two bytes, and the payload is byte 4 onward minus the CRC; a mismatch gives
     * null. Example: a 10-byte packet is checked over bytes 2 to 7 and yields bytes 4 to 7.
     */
    private ReadDataResult readData(final boolean pCheckCrc)
    {
        ReadDataResult ret = null;

        byte[] buffer = new byte[100];

        int bytes = mConnection.bulkTransfer(mEndpoint, buffer, 100, 2000);

        if (bytes>2)
        {
            if ((buffer[0] == 0) && (buffer[1] == 0))
            {
                if (pCheckCrc)
                {
                    // Check length before calculating crc
                    if ((bytes > 6) && (buffer[2] == 6))
                    {
                        int crc = CRC16Opto.calcCRC16Opto(Arrays.copyOfRange(buffer, 2, bytes - 2));
                        // Check crc matches
                        if ((buffer[bytes - 2] == (byte)(crc >>> 8)) && (buffer[bytes - 1] == (byte)(crc & 0xFF)))
                        {
                            ret = new ReadDataResult(Arrays.copyOfRange(buffer, 4, bytes - 2), true);
                        }
                    }
                }
                else
                {
                    // Without the check, everything after the two header bytes is returned,
                    // including any trailing CRC bytes.
                    ret = new ReadDataResult(Arrays.copyOfRange(buffer, 2, bytes), true);
                }
            }
            else if ((buffer[0] == 0) && (buffer[1] == 1))
            {
                // The third byte is stored and no data is returned, which tells readDataUntilData
                // to read again.
                mCts = (short)buffer[2];
                ret = new ReadDataResult(null, false);
            }
        }
        return ret;
    }

    /**
     * Keeps reading while clear-to-send packets arrive, with no limit on how many are skipped;
     * returns the first data packet or null.
     */
    private ReadDataResult readDataUntilData(boolean pCheckCrc)
    {
        ReadDataResult rdr = readData(pCheckCrc);
        while ((rdr != null) && (rdr.dataRead == false))
        {
            rdr = readData(pCheckCrc);
        }
        return rdr;
    }

    /**
     * Default form validates each reply's CRC.
     */
    private ReadDataResult readDataUntilData()
    {
        return readDataUntilData(true);
    }

    public class InterrogateResult
    {
        public final int protocolVersion;
        public final int systemStatus;
        public final byte[] serialNumber;
        public final byte[] swVersion;

        public InterrogateResult(final int pProtocolVersion,
                final int pSystemStatus,
                final byte[] pSerialNumber,
                final byte[] pSwVersion)
        {
            protocolVersion = pProtocolVersion;
            systemStatus = pSystemStatus;
            serialNumber = pSerialNumber;
            swVersion = pSwVersion;
        }
    }

    /**
     * Needs at least 18 payload bytes: byte 0 is the protocol version, byte 1 the status, bytes 2
     * to 9 the serial number and bytes 10 to 17 the software version. A shorter or missing reply
     * gives null. The first two values are sign-extended from bytes.
     */
    @SuppressLint("NewApi")
	private InterrogateResult interrogate()
    {
        InterrogateResult ret = null;
        sendGenericCommand(CommandCode.INTERROGATE);
        ReadDataResult rdr = readDataUntilData();
        if ((rdr != null) && (rdr.dataRead) && (rdr.data.length >= 18))
        {
            ret = new InterrogateResult(rdr.data[0], rdr.data[1], Arrays.copyOfRange(rdr.data, 2, 10), Arrays.copyOfRange(rdr.data, 10, 18));
        }
        return ret;
    }

    /**
     * Any CRC-valid data reply counts as success; its contents are not inspected.
     */
    public boolean clearBarcodes()
    {
        sendGenericCommand(CommandCode.CLEAR_BARCODES);
        ReadDataResult rdr = readDataUntilData();
        return (rdr != null) && (rdr.dataRead);
    }

    /**
     * Payload is 6, then second, minute, hour, day of month, month made 1-based, year modulo 100,
     * and a trailing 0. ByteArrayOutputStream keeps only the low eight bits of each value.
     */
    private boolean setTime(Calendar cal)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(6);
        bytes.write(cal.get(Calendar.SECOND));
        bytes.write(cal.get(Calendar.MINUTE));
        bytes.write(cal.get(Calendar.HOUR_OF_DAY));
        bytes.write(cal.get(Calendar.DATE));
        bytes.write(cal.get(Calendar.MONTH) + 1);
        bytes.write(cal.get(Calendar.YEAR) % 100);
        bytes.write(0);
        sendCommand(CommandCode.SET_TIME, bytes.toByteArray());
        ReadDataResult rdr = readDataUntilData();
        return (rdr != null) && (rdr.dataRead);
    }

    /**
     * Accepts a reply of at least 7 bytes whose first byte is 6, in the layout setTime writes.
     * Bytes 1 to 6 are second, minute, hour, day, 1-based month and years after 2000, and the
     * month is shifted back to Calendar's 0-based form. Any other reply gives null.
     */
    private Calendar getTime()
    {
        Calendar cal = null;
        sendGenericCommand(CommandCode.GET_TIME);
        ReadDataResult rdr = readDataUntilData();
        if ((rdr != null) && (rdr.dataRead) && (rdr.data.length >= 7))
        {
            if (rdr.data[0] == 6)
            {
                cal = Calendar.getInstance();
                cal.set(rdr.data[6] + 2000,
                        rdr.data[5] - 1,
                        rdr.data[4],
                        rdr.data[3],
                        rdr.data[2],
                        rdr.data[1]);
            }
        }
        return cal;
    }

    /**
     * Appends each packet's payload, leading byte included, without per-packet CRC checks. Reading
     * continues while the latest payload starts with a nonzero byte. It stops after a payload
     * starting with zero or after a null read, and the CRC over the whole stream is checked later.
     */
    private byte[] readBarcodeData()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ReadDataResult rdr = null;
        do
        {
            rdr = readDataUntilData(false);
            if ((rdr != null) && (rdr.data != null))
            {
                bytes.write(rdr.data, 0, rdr.data.length);
            }
        }
        while ((rdr != null) && (!rdr.dataRead || ((rdr.data.length > 0) && (rdr.data[0] != 0))));
        return bytes.toByteArray();
    }

    /**
     * One uploaded record: a symbology code, the raw barcode bytes and a packed timestamp.
     */
    public class Barcode
    {
        final int symbology;
        final byte[] barcode;
        final int timestamp;

        /**
         * Unpacks bit fields of the timestamp: bits 0-5 hold years after 2000, 6-9 the 1-based
         * month (made 0-based), 10-14 the day, 15-19 the hour, 20-25 the minute and 26-31 the
         * second. The unsigned shift keeps the second non-negative even when bit 31 is set.
         * Example: a month field of 1 becomes Calendar month 0.
         */
        Calendar timestampToCalendar()
        {
            final int yearmask = 0b111111;
            final int monthmask = 0b1111000000;
            final int daymask = 0b111110000000000;
            final int hourmask = 0b11111000000000000000;
            final int minmask = 0b11111100000000000000000000;
            final int secmask = 0b11111100000000000000000000000000;
            
            int year = ((timestamp & yearmask) >>> 0) + 2000;
            int month = ((timestamp & monthmask) >>> 6) - 1;
            int day = (timestamp & daymask) >>> 10;
            int hour = (timestamp & hourmask) >>> 15;
            int min = (timestamp & minmask) >>> 20;
            int sec = (timestamp & secmask) >>> 26;
            
            Calendar c = Calendar.getInstance();
            c.set(year, month, day, hour, min, sec);
            return c;
        }
        
        Barcode(final int pSymbology, final byte[] pBarcode, final int pTimestamp)
        {
            symbology = pSymbology;
            barcode = pBarcode;
            timestamp = pTimestamp;
        }
    }

    class ReadBarcodesResult
    {
        final ArrayList<Barcode> barcodes;
        final byte[] serialNumber;

        public ReadBarcodesResult(final ArrayList<Barcode> pBarcodes, final byte[] pSerialNumber)
        {
            barcodes = pBarcodes;
            serialNumber = pSerialNumber;
        }
    }
    
    /**
     * Sends UPLOAD_BARCODES and checks one CRC over the joined reply minus its last two bytes,
     * which hold the CRC high byte first; a mismatch returns null.
     */
    ReadBarcodesResult readBarcodes() throws Exception
    {
        sendGenericCommand(CommandCode.UPLOAD_BARCODES);
        ReadBarcodesResult rbr = null;
        byte[] data = readBarcodeData();
        ByteArrayInputStream reader = new ByteArrayInputStream(data);

        if (data != null)
        {
            int crc = CRC16Opto.calcCRC16Opto(Arrays.copyOfRange(data, 0, data.length - 2));
            if ((data[data.length - 2] == (byte)(crc >>> 8)) && (data[data.length - 1] == (byte)(crc & 0xFF)))
            {
                byte[] serialNumber = new byte[8];
                // Two leading bytes are skipped, then the next 8 bytes are the serial number.
                reader.skip(2);
                reader.read(serialNumber);
                
                ArrayList<Barcode> barcodes = new ArrayList<Barcode>();
                int name_len;
                do
                {
                    // Each record starts with a length byte that counts the symbology byte, the
                    // barcode and the 4 timestamp bytes. A length of 0 ends the list, and values 1
                    // to 5 add no record. Example: a length of 12 means 1 symbology byte, 7
                    // barcode bytes and 4 timestamp bytes.
                    name_len = reader.read();
                    if (name_len > 5)
                    {
                        byte[] barcode = new byte[name_len - 5];
                        int symbology = (int) reader.read();
                        reader.read(barcode);
                        byte[] tsb = new byte[4];
                        reader.read(tsb);
                        int timestamp = TetherClicker.bytesToInt(tsb[0], tsb[1], tsb[2], tsb[3]);
                        barcodes.add(new Barcode(symbology, barcode, timestamp));
                    }
                }
                while (name_len != 0);
                return new ReadBarcodesResult(barcodes, serialNumber);
            }
        }
        return rbr;
    }
}

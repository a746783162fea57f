package com.dorvovik.io;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Wrapper around DataInputStream that throws RuntimeExceptions instead of IOExceptions
 */
public class DataInputWrapper {

    /**
     * The stream is public and can be read directly, which bypasses the RuntimeException
     * conversion below.
     */
    public DataInputStream dataIn;

    public DataInputWrapper(DataInputStream in) {
        dataIn = in;
    }

    /** calls dataIn.readUTF().intern() and throws a RuntimeException in case of any IOException */
    public String readUTF() {
        try {
            // The result is interned, so equal strings read from the stream come back as the same
            // instance. Every successful result of this method is therefore safe to compare with
            // ==.
            return dataIn.readUTF().intern();
        } catch (IOException e) {
            // Only the exception's text goes into the new message and the original is not attached
            // as the cause, so its stack trace is lost. The same pattern repeats in every method
            // below.
            throw new RuntimeException(e + " " + e.getMessage());
        }
    }
    
    /** calls dataIn.readShort() and throws a RuntimeException in case of any IOException */
    public short readShort() {
        try {
            return dataIn.readShort();
        } catch (IOException e) {
            throw new RuntimeException(e + " " + e.getMessage());
        }
    }
    
    /** calls dataIn.readInt() and throws a RuntimeException in case of any IOException */
    public int readInt() {
        try {
            return dataIn.readInt();
        } catch (IOException e) {
            throw new RuntimeException(e + " " + e.getMessage());
        }
    }
    
    /** calls dataIn.readByte() and throws a RuntimeException in case of any IOException */
    public byte readByte() {
        try {
            return dataIn.readByte();
        } catch (IOException e) {
            throw new RuntimeException(e + " " + e.getMessage());
        }
    }
    
    /** calls dataIn.readBoolean() and throws a RuntimeException in case of any IOException */
    public boolean readBoolean() {
        try {
            return dataIn.readBoolean();
        } catch (IOException e) {
            throw new RuntimeException(e + " " + e.getMessage());
        }
    }
    
    /** calls dataIn.readLong() and throws a RuntimeException in case of any IOException */
    public long readLong() {
        try {
            return dataIn.readLong();
        } catch (IOException e) {
            throw new RuntimeException(e + " " + e.getMessage());
        }
    }

    /** calls dataIn.available() and throws a RuntimeException in case of any IOException */
    public int available() {
        try {
            return dataIn.available();
        } catch (IOException e) {
            throw new RuntimeException(e + " " + e.getMessage());
        }
    }

    /** calls dataIn.skipBytes(count) and throws a RuntimeException in case of any IOException */
    public void skipBytes(int count) {
        try {
            // skipBytes may skip fewer bytes than requested, for example at end of stream. The
            // returned count is discarded, so a short skip goes unnoticed.
            dataIn.skipBytes(count);
        } catch (IOException e) {
            throw new RuntimeException(e + " " + e.getMessage());
        }
    }

    /** creates a byte array of the given length, calls readToByteArray and returns the array*/
    public byte[] readByteArray(int len) {
        // A negative len throws NegativeArraySizeException before anything is read.
        byte[] array = new byte[len];
        readToByteArray(array, 0, array.length);
        return array;
    }

    /** calls dataIn.readFully(array, offset, length) and throws a RuntimeException in case of any IOException */
    public void readToByteArray(byte[] array, int offset, int length) {
        try {
            // readFully either fills exactly length bytes or throws. An early end of stream
            // surfaces as a RuntimeException wrapping EOFException.
            dataIn.readFully(array, offset, length);
        } catch (IOException e) {
            throw new RuntimeException(e + " " + e.getMessage());
        }
    }
}

package com.dorvovik.net;

import com.dorvovik.io.DataInputWrapper;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Wire layout is the type string, an int length, then the bytes; the parsing constructor reads
 * them in that order.
 */
public class BinaryPacket extends ReactorPacket {
	
	private String binaryType = null;
	private byte[] binaryData = null;
	
	/** Parses a BinaryPacket from stream data */
	public BinaryPacket(DataInputWrapper in) {
		super(PACKET_TYPE_BINARY);
		binaryType = in.readUTF();
		final int length = in.readInt();
		binaryData = in.readByteArray(length);
	}

	/**
	 * Constructs a binary packet
	 * 
	 * @param binaryType
	 *            type of binary data
	 * @param binaryData
	 *            byte array containing data
	 */
	public BinaryPacket(String binaryType, byte[] binaryData) {
		super(PACKET_TYPE_BINARY);
		this.binaryType = binaryType;
		this.binaryData = binaryData;
	}

	/**
	 * binaryType and binaryData must both be non-null.
	 */
	public void writePacketData(DataOutputStream out) throws IOException{
		out.writeUTF(binaryType);
		out.writeInt(binaryData.length);
		out.write(binaryData);
	}

	/** @return type of binary data */
	public String getBinaryType() {
		return binaryType;
	}
	
	/** @return byte array containing data */
	public byte[] getBinaryData() {
		return binaryData;
	}
	
}

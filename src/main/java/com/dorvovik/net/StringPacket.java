/*
 * Carries one string under a type chosen by the caller, so one class serves several packet types.
 * It can be built from a value or read from a stream with readUTF, and writePacketData writes the
 * same string back with writeUTF.
 */
package com.dorvovik.net;

import com.dorvovik.io.DataInputWrapper;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Parser of the string packet type
 */
public class StringPacket extends ReactorPacket
{

	private String packetString;
	
	public StringPacket(int type, String string) {
		super(type);
		this.packetString = string;
		
	}
	/**
	 * The type comes from the caller, because the stream only holds the string itself.
	 */
	public StringPacket(int type, DataInputWrapper in)	{
		super(type);
		packetString = in.readUTF();
	}
	
	@Override
	public void writePacketData(DataOutputStream out) throws IOException {
		out.writeUTF(packetString);
	}

	public String getString() {
		return packetString;
	}

}

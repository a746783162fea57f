/*
 * Unwraps a Huffman-compressed packet: the constructor reads the inner packet's type and
 * uncompressed size, then parses that packet from a decoding stream, and getDecompressedPacket
 * returns it.
 */
package com.dorvovik.net;

import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.io.HuffmanInputStream;

import java.io.DataInputStream;
import java.io.IOException;

public class CompressionPacket extends ReactorPacket {

	public static final String COMPRESSION_PROPERTY_VALUE = "0.0" ;

	private ReactorPacket reactorPacket ;
	
	public CompressionPacket(DataInputWrapper in) throws IOException{
		super(PACKET_TYPE_COMPRESSED_HUFFMAN_1);
		int type = in.readShort();
		int uncompressed_size = in.readInt();
		// Only bytes after the short type and int size pass through the Huffman decoder.
		reactorPacket = ReactorPacket.parsePacket(new DataInputStream(new HuffmanInputStream(in.dataIn)), null, type, uncompressed_size);
	}
	
	/**
	 * @return the embedded (decompressed) packet
	 */
	public ReactorPacket getDecompressedPacket(){
		return reactorPacket;
	}
	
}

package com.dorvovik.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides methods for a communication layer for the re4ctor protocol.
 * Input and output streams must be set and packets will then be read and written
 * using the provided streams.
 *
 */
public class ReactorConnection
{

	/** Reactor default TCP port. */
	public static final int DEFAULT_TCP_PORT = 29063;

	/** Bytes sent by client when initiating a connection. */
	public static final byte[] REACTOR_IDENTIFICATION = new byte[] { (byte)0xfe, (byte)0xa3, (byte)0x5e, (byte)0x1b, (byte)0xbc, (byte)0x4e, (byte)0xa3, (byte)0x55, (byte)0x1b, (byte)0xb2 };


	/**
	 * Input stream. Supplies the packet data.
	 */
	protected InputStream inStream = null;

	/**
	 * Output stream. Receives the packet data.
	 */
	protected OutputStream outStream = null;


	/**
	 * Reads and returns the next re4ctor packet from the input stream. Returns null if no input stream
	 * is set or the packet could not be parsed.
	 *
	 * @return Packet or null.
	 * @throws java.io.IOException If an I/O exception occurs.
	 */
	public ReactorPacket doPacketInput()
		throws IOException
	{
		if( inStream == null )
		{
			return null;
		}
		else
		{
			// Returns null when parsing fails, but I/O errors and end of stream still throw.
			return ReactorPacket.readParsePacket( inStream );
		}
	}



	/**
	 * Writes the specified packet to the output stream, if one is set.
	 *
	 * @throws java.io.IOException If an I/O exception occurs.
	 */
	public void doOutput( ReactorPacket rp )
		throws IOException
	{
		if( outStream != null )
		{
			rp.writePacket( outStream );
		}
	}





	/**
	 * Flushes the output stream.
	 *
	 * @throws java.io.IOException If an I/O exception occurs.
	 */
	public void flushOutput()
		throws IOException
	{
		// Unlike the other methods, this does not check for null and throws if no output stream is
		// set.
		outStream.flush();
	}



	/**
	 * Sends the client identification to the re4ctor server in the beginning of the connection.
	 * Returns if the identification could be sent or not.
	 *
	 * @throws java.io.IOException If an I/O exception occurs.
	 */
	public boolean doIdentification( ClientInfoPacket cinfo )
		throws IOException
	{
		boolean ret;
		if( outStream == null )
		{
			ret = false;
		}
		else
		{
			// send connection identification bytes
			outStream.write( REACTOR_IDENTIFICATION );

			// send client information packet
			cinfo.writePacket( outStream );
			// Flushing here means the identification reaches the server before any later output.
			outStream.flush();
			ret = true;
		}
		return ret;
	}



}

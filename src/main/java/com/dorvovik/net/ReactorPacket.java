package com.dorvovik.net;

import com.dorvovik.Console;
import com.dorvovik.io.DataInputWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>Superclass of all packets read and written in the re4ctor protocol.
 * <p>The general format of a packet
 * <ul><li>short: {@link #getType()} - packet type.</li>
 * <li>int: {@link #getLength()} - packet length.</li>
 * <li>byte[]: packet data. Total length equal as specified in the previous field.</li></ul>
 *
 */
public class ReactorPacket
{


	/** Packet type identifier. See PACKET_TYPE... constants in this class. */
	private int packetType;

	// Packet type identifiers
	/** Packet type: "null packet" */
	public static final int PACKET_TYPE_NULL = 0;
	/** Packet type: packet that encapsulates a re4ctor content object (menu, form, sms message, etc). */
	public static final int PACKET_TYPE_CONTENT_OBJECT = 1;
	/** Packet type: contains a text log message. */
	public static final int PACKET_TYPE_LOG_MESSAGE = 2;
	/** Packet type: sent by client in the beginning of the connection to supply client information. */
	public static final int PACKET_TYPE_CLIENT_INFO = 3;
	/** Packet type: informs that the connection is being closed. */
	public static final int PACKET_TYPE_CONNECTION_CLOSE = 4;
	/** Packet type: section packet. */
	public static final int PACKET_TYPE_SECTION = 5;
	/** Packet type: main section. */
	public static final int PACKET_TYPE_SECTION_MAIN = 6;
	/** Packet type: user information. */
	public static final int PACKET_TYPE_USER = 7;
	/** Packet type: section selection. */
	public static final int PACKET_TYPE_SECTION_SELECTION = 8;
	/** Packet type: answer to a text input. */
	public static final int PACKET_TYPE_TEXT_ANSWER = 9;
	/** Packet type: answer to a choice input. */
	public static final int PACKET_TYPE_CHOICE_ANSWER = 10;
	/** Packet type: answer to a numeric input field. */
	public static final int PACKET_TYPE_NUMERIC_ANSWER = 11;
	/** Packet type: re4ctor XML data. */
	public static final int PACKET_TYPE_XML = 12;
	/** Packet type: section list request. */
	public static final int PACKET_TYPE_SECTION_LIST_REQUEST = 13;
	/** Packet type: section request. */
	public static final int PACKET_TYPE_SECTION_REQUEST = 14;
	/** Packet type: request. */
	public static final int PACKET_TYPE_REQUEST = 15;
	/** Packet type: answer to a REQUEST packet. */
	public static final int PACKET_TYPE_REQUEST_ANSWER = 16;
	/** Packet type: carries an event. */
	public static final int PACKET_TYPE_EVENT = 17;
	/** Packet type: configuration request. */
	public static final int PACKET_TYPE_CONFIG_REQUEST = 18;
	/** Packet type: tells that a certain section has been closed. */
	public static final int PACKET_TYPE_SECTION_CLOSE = 19;
	/** Packet type: status request. */
	public static final int PACKET_TYPE_STATUS_REQUEST = 20;
	/** Packet type: tells that one of the objects of the UI has been updated. */
	public static final int PACKET_TYPE_OBJECT_UPDATE = 21;
	/** Packet type: packet contains an SMS message. */
	public static final int PACKET_TYPE_SMS = 22;
	/** Packet type: ticket object. */
	public static final int PACKET_TYPE_TICKET = 23;
	/** Packet type: user client packet. */
	public static final int PACKET_TYPE_USER_CLIENT = 24;
	/** Packet type: authentication. */
	public static final int PACKET_TYPE_AUTHENTICATION = 25;
	/** Packet type: user info. */
	public static final int PACKET_TYPE_USER_INFO = 26;
	/** Packet type: resource content to be shown in content objects. */
	public static final int PACKET_TYPE_RESOURCE = 27;
	/** Packet type: resource request. */
	public static final int PACKET_TYPE_RESOURCE_REQUEST = 28;
	/** Packet type: packet that is used to verify that connection is alive. */
	public static final int PACKET_TYPE_PING = 29;
	/** Packet type: resource headers request. */
	public static final int PACKET_TYPE_RESOURCE_HEADERS_REQUEST = 30;
	/** Packet type: packet includes the answer for image answer. */
	public static final int PACKET_TYPE_IMAGE_ANSWER = 31;
	/** Packet type: answer request for input. */
	public static final int PACKET_TYPE_ANSWER_REQUEST_INPUT = 32;
	/** Packet type: answer request for choice input. */
	public static final int PACKET_TYPE_ANSWER_REQUEST_CHOICE = 33;
	/** Packet type: answer request for numeric input. */
	public static final int PACKET_TYPE_ANSWER_REQUEST_NUMERIC_INPUT = 34;
	/** Packet type: packet includes the answer for video answer. */
	public static final int PACKET_TYPE_VIDEO_ANSWER = 35;
	/** Packet type: packet includes the answer for audio answer. */
	public static final int PACKET_TYPE_AUDIO_ANSWER = 36;
	/** Packet type: packet includes the answer for form submit. */
	public static final int PACKET_TYPE_FORM_ANSWER = 37;
	/** Packet type: date input answer. */
	public static final int PACKET_TYPE_DATE_ANSWER = 38;
	/** Packet type: date answer request. */
	public static final int PACKET_TYPE_ANSWER_REQUEST_DATE = 39;
	/** Packet type: login packet. */
	public static final int PACKET_TYPE_LOGIN = 40;
	/** Packet type: logout packet. */
	public static final int PACKET_TYPE_LOGOUT = 41;
	/** Packet type: answer request for audio.  */
	public static final int PACKET_TYPE_ANSWER_REQUEST_AUDIO = 42;
	/** Packet type: answer request for video.  */
	public static final int PACKET_TYPE_ANSWER_REQUEST_VIDEO = 43;
	/** Packet type: packet for group registration. */
	public static final int PACKET_TYPE_GROUP_REGISTER = 44;
	/** Packet type: multi choice input answer. */
	public static final int PACKET_TYPE_MULTI_CHOICE_ANSWER = 45;
	/** Packet type: sets the value of some specified globally shared property. */
	public static final int PACKET_TYPE_PROPERTY = 46;
	/** Packet type: time packet. */
	public static final int PACKET_TYPE_TIME = 47;
	/** Packet type: score packet. */
	public static final int PACKET_TYPE_SCORE = 48;
	/** Packet type: file upload packet. */
	public static final int PACKET_TYPE_FILE_UPLOAD = 49;
	/** Packet type: project context packet. */
	public static final int PACKET_TYPE_PROJECT_CONTEXT_PACKET = 50;
	/** Packet type: an encrypted packet. */
	public static final int PACKET_TYPE_ENCRYPTED = 51;
	/** Packet type: RSA public key packet. */
	public static final int PACKET_TYPE_RSA_PUBLIC_KEY = 52;
	/** Packet type: a location packet. */
	public static final int PACKET_TYPE_LOCATION = 53;
	/** Packet type: a packet compressed using Huffman compression. */
	public static final int PACKET_TYPE_COMPRESSED_HUFFMAN_1 = 54;
	/** Packet type: an image upload. */
	public static final int PACKET_TYPE_IMAGE_UPLOAD = 55;
	/** Packet type: menu configuration request. */
	public static final int PACKET_TYPE_MENU_CONFIG_REQUEST = 56;
	/** Packet type: system user data request. */
	public static final int PACKET_TYPE_SYSTEM_USER_DATA_REQUEST = 57;
	/** Packet type: form buffer answer packet. */
	public static final int PACKET_TYPE_FORM_BUFFER_ANSWER_PACKET = 58;
	/** Packet type: section revision request. */
	public static final int PACKET_TYPE_SECTION_REVISION_REQUEST = 59;
	/** Packet type: default config request. */
	public static final int PACKET_TYPE_DEFAULT_CONFIG_REQUEST = 60;
	/** Packet type: binary packet. */
	public static final int PACKET_TYPE_BINARY = 61;


	/** Header size for packets: 2 (packet type), 4 (length), 6 in total. */
	public static final int HEADER_SIZE = 6;


	/** Length of the packet data, excluding the header. */
	private int packetLength = 0;


	/** Indicator for handling of the packet. */
	public boolean isHandled = false;

	/** Indicator for importance of the packet. */
	private boolean isImportant = false;



	/**
	 * Creates a packet with the specified type.
	 *
	 * @param packet_type Packet type identifier.
	 */
	public ReactorPacket( int packet_type )
	{
		packetType = packet_type;
	}

	/**
	 * Returns whether this packet is important.
	 */
	public boolean isImportant()
	{
		return isImportant;
	}

	/**
	 * Sets whether this packet is important.
	 */
	public void setImportant( boolean pIsImportant )
	{
		isImportant = pIsImportant;
	}

	public int getType()
	{
		return packetType;
	}

	public int getLength()
	{
		return packetLength;
	}

	public void setLength( int len )
	{
		packetLength = len;
	}

	public void writePacket( OutputStream out )
		throws IOException
	{
		out.write( getPacketAsArray() );
	}



	/**
	 * Returns this packet formatted as a byte stream as specified for this re4ctor packet type.
	 */
	public byte[] getPacketAsArray()
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();

		DataOutputStream buffer_stream = new DataOutputStream( bout );

		try
		{
			// packet type
			buffer_stream.writeShort( packetType );

			// packet length
			buffer_stream.writeInt( 0 );

			// let the subclass write content of the packet
			writePacketData( buffer_stream );
		}
		catch( IOException ignore ) {}

		byte[] data = bout.toByteArray();
		int len = data.length - HEADER_SIZE;
		// The data length is stored here as a side effect, so getLength is valid after
		// serialization as well as after parsing.
		this.packetLength = len;
		// Big-endian length patched in after the data is written; for example, 300 data bytes give
		// 00 00 01 2C.
		data[ 2 ] = (byte)( ( len >> 24 ) & 0xff );
		data[ 3 ] = (byte)( ( len >> 16 ) & 0xff );
		data[ 4 ] = (byte)( ( len >> 8 ) & 0xff );
		data[ 5 ] = (byte)( len & 0xff );
		return data;
	}


	/**
	 * Writes the packet data specific to the packet to the output stream.
	 *
	 * @param out output stream to write the packet data to.
	 * @throws java.io.IOException if an input/output error occurs.
	 */
	public void writePacketData( DataOutputStream out )
		throws IOException
	{
		// no data
	}





	/**
	 * Returns the header size for a re4ctor packet (6). 2 bytes for packet type, 4 bytes for length(described in
	 * {@link #getPacketSizeFromHeader(byte[])}, in total
	 * 6 bytes.
	 *
	 * @return Header size for a re4ctor packet.
	 */
	public static int getHeaderSize()
	{
		return HEADER_SIZE;
	}


	/**
	 * Returns packet size from packet header. The size is stored in bytes 2-5 of the header.
	 *
	 * @param header Header offered as an array. Must be {@link #getHeaderSize()} in length.
	 * @return Packet size.
	 */
	public static int getPacketSizeFromHeader( byte[] header )
	{
		// The bytes are read as a big-endian unsigned value; a top byte of 0x80 or more gives a
		// negative int, which readPacketData rejects.
		return ( ( ( header[2] ) & 0xff ) << 24 ) | ( ( ( header[3] ) & 0xff ) << 16 ) | ( ( ( header[4] ) & 0xff ) << 8 ) | ( ( header[5] ) & 0xff );
	}


	/**
	 * Returns packet type constant (PACKET_TYPE...) from packet header. The type is stored in the first two bytes.
	 *
	 * @param header Header offered as an array. Must be {@link #getHeaderSize()} in length.
	 * @return Packet type constant.
	 */
	public static int getPacketTypeFromHeader( byte[] header )
	{
		// Read as unsigned, so the type is always between 0 and 65535.
		return ( ( ( header[0] ) & 0xff ) << 8 ) | ( ( header[1] ) & 0xff );
	}


	/**
	 * Reads packet from an input stream. Calls {@link #readParsePacket(java.io.InputStream)}.
	 *
	 * @see #readParsePacket( java.io.InputStream )
	 * @param in_stream Input stream to read packet from.
	 * @return Created packet.
	 * @throws java.io.IOException If an I/O exception occurs.
	 */
	public static ReactorPacket readParsePacket( DataInputWrapper in_stream )
		throws IOException
	{
		return readParsePacket( in_stream.dataIn );
	}



	/**
	 * Reads packet from an input stream. First reads the 6-byte header to determine the type and size of the incoming packet.
	 * Then reads the packet data. After data has been read, creates a re4ctor packet using {@link #parsePacket(java.io.DataInputStream, byte[], int, int)} and
	 * returns the packet. If packet parsing has a problem, a null value is returned.
	 *
	 * @param in Input stream to read packet from.
	 * @return Created packet.
	 * @throws java.io.IOException If an I/O exception occurs.
	 */
	public static ReactorPacket readParsePacket( InputStream in )
		throws IOException
	{
		DataInputStream in_stream = new DataInputStream( in );
		byte[] header;
		header = new byte[ getHeaderSize() ];
		// readFully blocks until all 6 header bytes arrive and throws EOFException if the stream
		// ends first.
		in_stream.readFully( header );
		int type = getPacketTypeFromHeader( header );
		int length = getPacketSizeFromHeader( header );
		// The whole body is buffered before parsing, so a parse error cannot leave the stream
		// midway through a packet.
		byte[] packet_data = readPacketData( in_stream, length );
		ReactorPacket rp = null;
		try
		{
			rp = parsePacket( new DataInputStream( new ByteArrayInputStream( packet_data ) ), packet_data, type, length );
		}
		catch( Throwable t )
		{
			Console.println( "Could not parse packet " + type + ", length=" + length, t );
		}

		// set length
		if( rp != null )
		{
			rp.setLength( length );
		}

		return rp;
	}


	/**
	 * Reads the specified number of packet data bytes, growing the buffer as the data arrives.
	 */
	private static byte[] readPacketData( DataInputStream in, int length )
		throws IOException
	{
		if( length < 0 )
		{
			throw new IOException( "Invalid packet length " + length );
		}
		// The initial buffer is at most 8192 bytes, and the output grows only as bytes actually
		// arrive, so a large length from the header does not allocate memory up front.
		byte[] buf = new byte[ Math.min( length, 8192 ) ];
		ByteArrayOutputStream bout = new ByteArrayOutputStream( buf.length );
		int remaining = length;
		while( remaining > 0 )
		{
			int n = in.read( buf, 0, Math.min( remaining, buf.length ) );
			if( n < 0 )
			{
				// A stream that ends before the declared length throws EOFException and does not
				// return a short array.
				throw new EOFException();
			}
			bout.write( buf, 0, n );
			remaining -= n;
		}
		return bout.toByteArray();
	}



	/**
	 * Parses packet content from input stream and returns a parsed re4ctor packet.
	 *
	 * @param data_in_stream Input stream to read the content data from.
	 * @param packet_data Complete packet byte stream.
	 * @param type Packet type.
	 * @param length Packet length.
	 * @return Parsed packet.
	 * @throws java.io.IOException If an I/O exception occurs.
	 */
	public static ReactorPacket parsePacket( DataInputStream data_in_stream, byte[] packet_data, int type, int length )
		throws IOException
	{
		DataInputWrapper in_stream = new DataInputWrapper( data_in_stream );
		ReactorPacket packet;
		switch( type )
		{
			case PACKET_TYPE_CONTENT_OBJECT:
				packet = new ContentObjectPacket( in_stream );
				break;
			case PACKET_TYPE_SECTION_SELECTION:
				packet = new SectionSelectionPacket( in_stream );
				break;
			case PACKET_TYPE_EVENT:
				packet = new EventPacket( in_stream );
				break;
			case PACKET_TYPE_OBJECT_UPDATE:
				packet = new StringPacket( PACKET_TYPE_OBJECT_UPDATE, in_stream );
				break;
			case PACKET_TYPE_RESOURCE:
				// The resource and XML packets also receive the raw body or its length, for
				// parsing that depends on the full size.
				packet = new ResourcePacket( in_stream, packet_data, length );
				break;
			case PACKET_TYPE_PROPERTY:
				packet = new PropertyPacket( in_stream );
				break;
			case PACKET_TYPE_TIME:
				packet = new TimePacket( in_stream );
				break;
			case PACKET_TYPE_RSA_PUBLIC_KEY:
				packet = new RSAPublicKeyPacket( in_stream );
				break;
			case PACKET_TYPE_COMPRESSED_HUFFMAN_1:
				packet = new CompressionPacket( in_stream );
				break;
			case PACKET_TYPE_BINARY:
				packet = new BinaryPacket( in_stream );
				break;
			case PACKET_TYPE_XML:
				packet = new XmlPacket( in_stream, length );
				break;
			case PACKET_TYPE_SECTION:
				packet = new SectionPacket( in_stream );
				break;
			case PACKET_TYPE_SECTION_MAIN:
				packet = new StringPacket( PACKET_TYPE_SECTION_MAIN, in_stream );
				break;
			default:
				// Answer types that are not listed above go to AnswerPacket; any other type
				// becomes a bare ReactorPacket with its body dropped.
				if( AnswerPacket.isAnswerPacketType( type ) )
				{
					packet = new AnswerPacket( type, in_stream );
				}
				else
				{
					packet = new ReactorPacket( type );
				}
				break;
		}

		return packet;
	}


}

package com.dorvovik.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Packet containing answer in binary form.
 *
 */
public class MediaAnswerPacket
	extends AnswerPacket
{

	public static final String LOCAL_FORMAT_TYPE_IDENTIFIER = "map";

	/**
	 * Path of the file in local file system.
	 */
	private String filePath;



	/**
	 * Creates a binary-format packet with the specified parameters.
	 *
	 * @param type Packet type.
	 * @param answer_section Section that contains the page that this packet answers to.
	 * @param answer_id Object ID that this packet answers to.
	 * @param file Path to local file to send.
	 * @param content_type Content type of the file contents.
	 */
	public MediaAnswerPacket( int type, String answer_section, String answer_id, String file, String content_type )
	{
		super( type, answer_section, answer_id );
		filePath = file;
		contentType = content_type;
	}



	@Override
	public void writePacketData( DataOutputStream out )
		throws IOException
	{
		out.writeUTF( answerSection );
		out.writeUTF( answerId );
		int type = super.getType();
		// Answer types other than video, image and audio write only the section and object ID.
		switch( type )
		{
			case PACKET_TYPE_VIDEO_ANSWER:
			case PACKET_TYPE_IMAGE_ANSWER:
			case PACKET_TYPE_AUDIO_ANSWER:
			{
				// load file
				File f = new File( filePath );
				// A missing file is sent as a zero length with no data, so the reader still finds
				// the content type next.
				if( f.exists() )
				{
					// write length
					out.writeInt( (int)f.length() );
					FileInputStream fis = new FileInputStream( f );

					// write data
					byte[] buf = new byte[ 50000 ];
					int rcount = fis.read( buf );
					while( rcount > 0 )
					{
						out.write( buf, 0, rcount );
						rcount = fis.read( buf );
					}
					fis.close();
				}
				else
				{
					out.writeInt( 0 );
				}

				out.writeUTF( contentType );
			}
		}
	}

	@Override
	public void writeLocalFormat( DataOutputStream orig_out )
		throws IOException
	{
		// The local format is the identifier, then type, length and a block holding section, ID,
		// path and content type; it stores the file path, not the file contents.
		orig_out.writeUTF( LOCAL_FORMAT_TYPE_IDENTIFIER );

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream( bout );
		dout.writeUTF( answerSection );
		dout.writeUTF( answerId );
		dout.writeUTF( filePath );
		dout.writeUTF( contentType );
		byte[] data = bout.toByteArray();

		orig_out.writeShort( getType() );
		orig_out.writeInt( data.length );
		orig_out.write( data );
	}

	public static MediaAnswerPacket parseLocalFormat( DataInputStream in )
		throws IOException
	{
		// The caller must have already consumed the identifier that writeLocalFormat writes first.
		int type = in.readShort();
		int len = in.readInt();
		byte[] data = readData( in, len );
		DataInputStream dis = new DataInputStream( new ByteArrayInputStream( data ) );

		String answer_section = dis.readUTF();
		String answer_id = dis.readUTF();
		String file_path = dis.readUTF();
		String content_type = dis.readUTF();

		return new MediaAnswerPacket( type, answer_section, answer_id, file_path, content_type );
	}


	public String getFilePath()
	{
		return filePath;
	}


	private static byte[] readData( DataInputStream in, int length )
		throws IOException
	{
		if( length < 0 )
		{
			throw new IOException( "Invalid data length " + length );
		}
		// The buffer is capped at 8192 bytes so that a large declared length does not allocate
		// everything up front; data that ends early throws EOFException.
		byte[] buf = new byte[ Math.min( length, 8192 ) ];
		ByteArrayOutputStream bout = new ByteArrayOutputStream( buf.length );
		int remaining = length;
		while( remaining > 0 )
		{
			int n = in.read( buf, 0, Math.min( remaining, buf.length ) );
			if( n < 0 )
			{
				throw new EOFException();
			}
			bout.write( buf, 0, n );
			remaining -= n;
		}
		return bout.toByteArray();
	}


}

package com.dorvovik.net;

import com.dorvovik.io.DataInputWrapper;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Packet that sets the value of some specified globally shared property.
 *
 */
public class PropertyPacket extends ReactorPacket
{


	public String propertyName;
	public String propertyValue;


	/**
	 * Create property packet with the specified name and value.
	 */
	public PropertyPacket( String name, int value )
	{
		this( name, String.valueOf( value ) );
	}


	/**
	 * Create property packet with the specified name and value.
	 */
	public PropertyPacket( String name, String value )
	{
		super( PACKET_TYPE_PROPERTY );
		// Name and value are interned, so null for either throws NullPointerException.
		propertyName = name.intern();
		propertyValue = value.intern();
	}


	public PropertyPacket( DataInputWrapper in_stream )
	{
		super( PACKET_TYPE_PROPERTY );

		// Values read from the stream are not interned, unlike those from the other constructors.
		propertyName = in_stream.readUTF();
		propertyValue = in_stream.readUTF();
	}


	/**
	 * Create property packet with the specified name and value.
	 */
	public PropertyPacket( String name, boolean value )
	{
		this( name, String.valueOf( value ) );
	}



	@Override
	public void writePacketData( DataOutputStream out )
		throws IOException
	{
		out.writeUTF( propertyName );
		out.writeUTF( propertyValue );
	}

	public String getPropertyName()
	{
		return propertyName;
	}

	public String getPropertyValue()
	{
		return propertyValue;
	}


}

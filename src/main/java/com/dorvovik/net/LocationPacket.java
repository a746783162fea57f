/*
 * Sends a device location as a fixed 49-byte payload. The fields are public and written as they
 * stand, so unset ones go out as zero or false.
 */
package com.dorvovik.net;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Packet containing fields for location.
 *
 */
public class LocationPacket
	extends ReactorPacket
{

	public long posLatitude;
	public long posLongitude;
	public int posAltitude;
	public int horizontalAccuracy;
	public int verticalAccuracy;
	public int locationMethod;
	public long locationTimestamp;
	public boolean isValid;
	public int motionCourse;
	public int motionSpeed;


	/**
	 * Creates a location packet.
	 */
	public LocationPacket()
	{
		super( PACKET_TYPE_LOCATION );
	}



	@Override
	public void writePacketData( DataOutputStream out )
		throws IOException
	{
		// Three longs, six ints and one boolean are written in this exact order, and any reader
		// must consume them in the same sequence.
		out.writeLong( posLatitude );
		out.writeLong( posLongitude );
		out.writeInt( posAltitude );
		out.writeInt( horizontalAccuracy );
		out.writeInt( verticalAccuracy );
		out.writeInt( locationMethod );
		out.writeLong( locationTimestamp );
		out.writeBoolean( isValid );
		out.writeInt( motionCourse );
		out.writeInt( motionSpeed );
	}



}

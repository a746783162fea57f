package com.dorvovik.net;

import com.dorvovik.io.DataInputWrapper;

/**
 * Packet describing an event for a section object.
 *
 */
public class EventPacket extends ReactorPacket
{

	/**
	 * Section ID.
	 */
	public String sectionId;

	/**
	 * Object ID.
	 */
	public String objectId;

	/**
	 * Delayed offset.
	 */
	public int eventDelay;

	/**
	 * Time stamp for when the event is to be generated.
	 */
	public long atWhen;

	/**
	 * Content type targeted.
	 */
	public String eventTarget;



	/**
	 * Creates an event packet by parsing the event packet information from the specified input stream.
	 *
	 * @param in_stream Input stream offering the event packet content data.
	 */
	public EventPacket( DataInputWrapper in_stream )
	{
		super( PACKET_TYPE_EVENT );

		// Fields are read in a fixed order: section, object, delay, timestamp, target. This order
		// must match the sender.
		sectionId = in_stream.readUTF();
		objectId = in_stream.readUTF();
		eventDelay = in_stream.readInt();
		atWhen = in_stream.readLong();
		eventTarget = in_stream.readUTF();
	}

	/**
	 * Creates an event packet with empty strings, zero delay and a time stamp of -1.
	 */
	public EventPacket()
	{
		super( PACKET_TYPE_EVENT );

		sectionId = "";
		objectId = "";
		eventDelay = 0;
		// A timestamp of -1 marks the event as having no set time.
		atWhen = -1;
		eventTarget = "";

	}



}

/*
 * Builds an outgoing request for a resource by id, optionally from a byte offset and conditional
 * on a modification time, and serializes it in writePacketData. The shorter constructors delegate
 * to the four-argument one, using -1 for if-modified-since, 0 for the offset and DEFAULT_MTU for
 * the transport unit.
 */
package com.dorvovik.net;

import java.io.DataOutputStream;
import java.io.IOException;

public class ResourceRequestPacket extends ReactorPacket
{
  public static final int DEFAULT_MTU = 10000;
  private String resourceId;
  private long ifModifiedSince;
  private long resourceOffset;
  private int maximumTransportUnit;

  public ResourceRequestPacket(String resource_id) {
	this(resource_id, (long)-1, (long)0, DEFAULT_MTU);
  }
  
  public ResourceRequestPacket(String resource_id, long offset) {
	this(resource_id, (long)-1, offset, DEFAULT_MTU);
  }
  
  public ResourceRequestPacket(String resource_id, long if_modified_since, long offset) {
	this(resource_id, if_modified_since, offset, DEFAULT_MTU);
  }    

  public ResourceRequestPacket(String resource_id, long if_modified_since, long offset, int mtu) {
	super(PACKET_TYPE_RESOURCE_REQUEST);  
	resourceId = resource_id;
	ifModifiedSince = if_modified_since;
	resourceOffset = offset;
	maximumTransportUnit = mtu;
  }
  
  /**
   * The field order (UTF id, two longs, int) is the wire layout, so it must match the reader on
   * the other side.
   */
  public void writePacketData(DataOutputStream out) throws IOException
  {
	out.writeUTF(resourceId);
	out.writeLong(ifModifiedSince);
	out.writeLong(resourceOffset);
	out.writeInt(maximumTransportUnit);
  }
  
  /**
   * This only changes what is sent if it is called before writePacketData.
   */
  public void setMTU(int mtu) {
	maximumTransportUnit = mtu;
  }
}

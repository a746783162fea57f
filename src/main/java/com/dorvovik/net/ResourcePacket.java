/*
 * Holds one chunk of a resource transfer: the resource id, its modification time, its total size,
 * where this chunk sits in the resource, and the chunk bytes as a buffer plus an offset and a
 * length. The stream constructor keeps a reference to the caller's buffer rather than copying the
 * bytes. The other two constructors describe a whole resource sent as one chunk, or an empty
 * resource. isLast compares the end of the chunk with the total size.
 */
package com.dorvovik.net;

import com.dorvovik.io.DataInputWrapper;

/**
 * Parser of the resource packet type
 */
public class ResourcePacket extends ReactorPacket
{
  private String resourceId;
  private long lastModified;
  private long resourceTotalSize;
  private long resourceOffset;
  private int chunkLength;
  private int bufferOffset;
  private byte byteBuffer[];

  public ResourcePacket(DataInputWrapper in_stream, byte buf[], int len)
  {
    super(PACKET_TYPE_RESOURCE);
    // The number of bytes the header fields take is measured as the drop in available() across the
    // reads, so the parser does not need to know how long the UTF id is.
    int available_at_start = in_stream.available();
    resourceId = in_stream.readUTF();
    lastModified = in_stream.readLong();
    resourceTotalSize =  in_stream.readLong();
    resourceOffset = in_stream.readLong();
    chunkLength = in_stream.readInt();
    // This is only a valid index into buf when in_stream reads buf from its first byte. For
    // example, if available() falls from 1000 to 960, the header took 40 bytes and the chunk
    // starts at buf[40].
    bufferOffset = available_at_start - in_stream.available();
    byteBuffer = buf;
    // Skipping the chunk leaves the stream just past this packet, while the chunk bytes stay
    // reachable through byteBuffer.
    in_stream.skipBytes(chunkLength);
  }

  public ResourcePacket(String resource_id, byte[] res_data, long last_modified)
  {
    super(PACKET_TYPE_RESOURCE);
    resourceId = resource_id;
    lastModified = last_modified;
    // The whole array counts as one chunk at offset 0, so isLast is true, since 0 + n >= n.
    resourceTotalSize = res_data.length;
    resourceOffset = 0;
    byteBuffer = res_data;
    bufferOffset = 0;
    chunkLength = res_data.length;
  }

  public ResourcePacket(String resource_id, long last_modified)
  {
    super(PACKET_TYPE_RESOURCE);
    resourceId = resource_id;
    lastModified = last_modified;
    // With a zero size and a zero length, isLast is true (0 >= 0), so this represents a finished,
    // empty resource.
    resourceTotalSize = 0;
    resourceOffset = 0;
    byteBuffer = new byte[0];
    bufferOffset = 0;
    chunkLength = 0;
  }

  public int getChunkLength() {
	return chunkLength;
  }
  
  public byte[] getBuffer() {
	return byteBuffer;
  }
  
  public int getBufferOffset() {
	return bufferOffset;
  }

  public String getResourceId() {
	return resourceId;
  }

  public long getLastModified() {
	return lastModified;
  }
  
  public long getOffset() {
	return resourceOffset;
  }

  public long getTotalSize() {
	return resourceTotalSize;
  }
  
  /**
   * True when this chunk reaches or passes the end. For example, offset 20000 plus length 10000
   * against a total of 30000 gives true.
   */
  public boolean isLast() {
	return resourceOffset+chunkLength>=resourceTotalSize;
  }
}

/*
 * Parses a section packet: the section id, an action byte, a packet count, and then that many
 * nested packets. Each nested packet is read with ReactorPacket.readParsePacket from the same
 * stream, so they are consumed in order straight after the header. The packets can be read back as
 * an array and extended with addSectionPacket.
 */
package com.dorvovik.net;

import com.dorvovik.io.DataInputWrapper;

import java.io.IOException;
import java.util.Vector;

/**
 * Parser of section packets
 */
public class SectionPacket extends ReactorPacket
{
  public static final int SECTION_FILL = 0;
  public static final int SECTION_UPDATE = 1;
  public static final int SECTION_CLEAR = 2;

  private String sectionId;
  private int sectionAction;

  private Vector<ReactorPacket> sectionPackets;

  public SectionPacket(DataInputWrapper in_stream) throws IOException
  {
	super(PACKET_TYPE_SECTION);
    sectionId = in_stream.readUTF();
    // readByte is signed, so a value above 127 would arrive negative. The SECTION_ constants cover
    // 0 to 2.
    sectionAction = in_stream.readByte();
    int num_of_packets = in_stream.readInt();
    sectionPackets = new Vector<ReactorPacket>();
    // A count of zero or less leaves the list empty, and no nested packet is read.
    for(int i=0;i<num_of_packets;i++)
      sectionPackets.addElement(ReactorPacket.readParsePacket(in_stream));
  }

  public String getSectionId() {
	return sectionId;
  }

  public int getAction() {
    return sectionAction;
  }
    
  /**
   * Returns a new array each call, so changing the array does not change the stored packets.
   */
  public ReactorPacket[] getPackets() {
    return sectionPackets.toArray(new ReactorPacket[sectionPackets.size()]);
  }

  public void addSectionPacket(ReactorPacket rp) {
	sectionPackets.addElement(rp);
  }
}

/*
 * Reads a section selection code as a short and then a section id string, in wire order. The
 * values are exposed as public fields, for comparison with the SELECT_ constants.
 */
package com.dorvovik.net;

import com.dorvovik.io.DataInputWrapper;

/**
 * Parser of the section selection packet
 */
public class SectionSelectionPacket extends ReactorPacket
{
  public static final int SELECT_LOBBY = 0;
  public static final int SELECT_UNAVAILABLE = 1;
  public static final int SELECT_DEFAULTS = 2;

  public int sectionSelection;
  public String sectionId;

  public SectionSelectionPacket(DataInputWrapper in_stream)
  {
	super(PACKET_TYPE_SECTION_SELECTION);
    sectionSelection = in_stream.readShort();
    sectionId = in_stream.readUTF();
  }
}

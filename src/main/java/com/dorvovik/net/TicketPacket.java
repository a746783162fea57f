/*
 * Outgoing packet that carries a ticket id and pass, written by writePacketData as an int followed
 * by a UTF string.
 */
package com.dorvovik.net;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Parser of the ticket packet
 */
public class TicketPacket extends ReactorPacket
{
  public int ticketId;
  public String ticketPass;

  public TicketPacket(int ticket_id, String ticket_pass)
  {
	super(PACKET_TYPE_TICKET);
    ticketId = ticket_id;
    ticketPass = ticket_pass;
  }

  /**
   * The int then string order is the wire layout, and the reader must read in the same order.
   */
  public void writePacketData(DataOutputStream out) throws IOException
  {
	out.writeInt(ticketId);
	out.writeUTF(ticketPass);
  }
}

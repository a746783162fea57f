package com.dorvovik.net;

import java.io.DataOutputStream;
import java.io.IOException;

public class ClientInfoPacket extends ReactorPacket {
	
	public static final int CLIENT_UNKNOWN = 0x00; // unknown
	public static final int CLIENT_END_CLIENT = 0x01; // a end user
	public static final int CLIENT_GATEWAY = 0x02; // a gateway to an client
	public static final int CLIENT_SERVER = 0x03; // the server
	
	private ReactorPacket[] nestedPackets = null;
	/**
	 * Nothing in this class changes this value, so it is always written as 1, CLIENT_END_CLIENT.
	 */
	private int clientType = 1;
	
	public ClientInfoPacket(ReactorPacket[] nested_packets){
		super(PACKET_TYPE_CLIENT_INFO);
		nestedPackets = nested_packets;
	}
	
	public void writePacketData(DataOutputStream out) throws IOException{
		out.writeShort(clientType);
		// The count is written as a short, so more than 32767 nested packets cannot be encoded.
		out.writeShort(nestedPackets.length);
		for (int i = 0; i < nestedPackets.length; i++){
			nestedPackets[i].writePacket(out);
		}
	}
	
	/** appends new property packet at the end */
	public void addPropertyPacket(PropertyPacket pp) {
		ReactorPacket[] ps = new ReactorPacket[nestedPackets.length + 1];
		System.arraycopy(nestedPackets, 0, ps, 0, nestedPackets.length);
		ps[nestedPackets.length] = pp;
		nestedPackets = ps;
	}
	
	/** replaces an existing property packet with the same name or appends new property packet at the end */
	public void setPropertyPacket(PropertyPacket pp) {
		// Only PropertyPacket entries are compared, and the first one with an equal name is
		// replaced.
		for (int i = 0; i < nestedPackets.length; i++) {
			if(nestedPackets[i] instanceof PropertyPacket) {
				PropertyPacket sp = (PropertyPacket)nestedPackets[i];
				
				if (sp.getPropertyName().equals(pp.getPropertyName())) {
					nestedPackets[i] = pp;
					return;
				}
				
			}
		}	
		// if not found add it normally
		addPropertyPacket(pp);
	}
	
	/** @return all nested packets */
	public ReactorPacket [] getNestedPackets(){
		return nestedPackets;
	}
	
}

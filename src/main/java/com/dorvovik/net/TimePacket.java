/*
 * Carries two long values, a current time and a request time, as a time-type packet. The reading
 * constructor and writePacketData both use the order currentTime then requestedAt, so the two
 * sides stay compatible only while that order matches.
 */
package com.dorvovik.net;

import com.dorvovik.io.DataInputWrapper;

import java.io.DataOutputStream;
import java.io.IOException;

public class TimePacket extends ReactorPacket {
	public long currentTime;
	public long requestedAt;

	public TimePacket(long current_time, long req_at) {
		super(PACKET_TYPE_TIME);
		this.currentTime = current_time;
		this.requestedAt = req_at;
	}
	
	public TimePacket(DataInputWrapper in) {
		super(PACKET_TYPE_TIME);
		this.currentTime = in.readLong();
		this.requestedAt = in.readLong();
	}
	
	@Override
	public void writePacketData(DataOutputStream out) throws IOException {
		out.writeLong(this.currentTime);
		out.writeLong(this.requestedAt);
	}
}

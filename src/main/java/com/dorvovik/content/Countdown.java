/*
 * Decodes a countdown from a stream as a long date, five strings and an int hide timeout, read in
 * that order.
 */
package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

public class Countdown extends ContentObject {

	/**
	 * lastUpdate starts at Long.MAX_VALUE and hideTimeout at -1. The stream constructor overwrites
	 * hideTimeout but never lastUpdate.
	 */
	public long lastUpdate = Long.MAX_VALUE;
	public int hideTimeout = -1;
	public long countdownDate;
	public String countdownInfo;
	public String endInfo;
	public String infoDays;
    public String infoDay;
	public String endTarget;
	
	public Countdown(DataInputWrapper dataInputStream) {
		super(dataInputStream);
		countdownDate = dataInputStream.readLong();
		countdownInfo = dataInputStream.readUTF();
		endInfo = dataInputStream.readUTF();
		infoDays = dataInputStream.readUTF();
        infoDay = dataInputStream.readUTF();
		endTarget = dataInputStream.readUTF();
		hideTimeout = dataInputStream.readInt();
	}
	
	public int getObjectType() {
		return TYPE_COUNTDOWN;
	}
	
}

/*
 * Reads a ticker's text and then its timeout integer from the stream, after the base content
 * fields.
 */
package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

public class Ticker extends ContentObject {

	public String tickerText;
	public int tickerTimeout;

	public Ticker(DataInputWrapper data) {
		super(data);
		tickerText = data.readUTF();
		tickerTimeout = data.readInt();
	}

	@Override
	public int getObjectType() {
		return TYPE_TICKER;
	}
}

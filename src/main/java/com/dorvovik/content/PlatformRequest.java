package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

/**
 * Invoking it opens its URL on the platform.
 */
public class PlatformRequest extends ContentObject {

	public String requestUrl;

	// Wire (type 12): UTF id, UTF url
	public PlatformRequest(DataInputWrapper in) {
		super(in);
		requestUrl = in.readUTF();
	}

	@Override
	public int getObjectType() {
		return ContentObject.TYPE_PLATFORM_REQUEST;
	}
}

package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

/**
 * Invoking it sends a text message; the targets run on the send result.
 */
public class SMS extends ContentObject {

	public String smsNumber;
	public String smsText;
	public String successTarget;
	public String failTarget;

	public SMS(SMS sms) {
		super(sms);
		smsNumber = sms.smsNumber;
		smsText = sms.smsText;
		successTarget = sms.successTarget;
		failTarget = sms.failTarget;
	}

	// Wire (type 13): UTF id, UTF number, UTF text, UTF successTarget, UTF failTarget
	public SMS(DataInputWrapper in) {
		super(in);
		smsNumber = in.readUTF();
		smsText = in.readUTF();
		successTarget = in.readUTF();
		failTarget = in.readUTF();
	}

	@Override
	public int getObjectType() {
		return ContentObject.TYPE_SMS;
	}
}

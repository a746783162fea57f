package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

/**
 * A text item of a form. itemText2 and itemText3 (properties "text2" and "text3") split the row
 * into several texts; they stay null when absent.
 */
public class StringItem extends ContentObject {

	public String itemLabel = "";
	public String itemText = "";
	public String itemText2 = null;
	public String itemText3 = null;
	public String itemStyle = "";

	public StringItem(String id) {
		super(id);
	}

	// Wire (type 25): UTF id, UTF label, UTF text, UTF style, PROPS(safe)
	public StringItem(DataInputWrapper in) {
		super(in);
		itemLabel = in.readUTF();
		itemText = in.readUTF();
		itemStyle = in.readUTF();
		readPropertiesSafe(in);
		itemText2 = getProperty("text2");
		itemText3 = getProperty("text3");
	}

	@Override
	public int getObjectType() {
		return ContentObject.TYPE_STRING_ITEM;
	}
}

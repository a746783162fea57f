package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

/**
 * Content type 36. This client has no view for it; only its id and properties are kept.
 */
public class SpinButtonItem extends ContentObject {

	// Wire (type 36): UTF id, PROPS(safe)
	public SpinButtonItem(DataInputWrapper in) {
		super(in);
		readPropertiesSafe(in);
	}

	@Override
	public int getObjectType() {
		return ContentObject.TYPE_SPIN_BUTTON_ITEM;
	}
}

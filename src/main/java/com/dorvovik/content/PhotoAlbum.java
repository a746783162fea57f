package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

/**
 * Content type 33. This client has no view for it; only its id and properties are kept.
 */
public class PhotoAlbum extends ContentObject {

	// Wire (type 33): UTF id, PROPS(safe)
	public PhotoAlbum(DataInputWrapper in) {
		super(in);
		readPropertiesSafe(in);
	}

	@Override
	public int getObjectType() {
		return ContentObject.TYPE_PHOTO_ALBUM;
	}
}

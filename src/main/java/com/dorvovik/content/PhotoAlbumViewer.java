package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

/**
 * Content type 34. This client has no view for it; only its id and properties are kept.
 */
public class PhotoAlbumViewer extends ContentObject {

	// Wire (type 34): UTF id, PROPS(safe)
	public PhotoAlbumViewer(DataInputWrapper in) {
		super(in);
		readPropertiesSafe(in);
	}

	@Override
	public int getObjectType() {
		return ContentObject.TYPE_PHOTO_ALBUM_VIEWER;
	}
}

package com.dorvovik.content;

import android.graphics.Bitmap;

import com.dorvovik.io.DataInputWrapper;

/**
 * An image (10), audio (11) or video (17) object that points at a resource. An image can be a
 * sprite sheet of frameWidth x frameHeight frames, read row by row.
 */
public class ResourceObject extends ContentObject {

	private int objectType;
	public String resourceId;
	public String contentType;
	public boolean mayCache;
	public boolean shouldPreload;
	public boolean useFileSystem;
	public boolean directFilesystem;
	public int cachePriority;
	public int frameWidth;
	public int frameHeight;
	/** Frame duration in ms; negative means the default. */
	public int frameTime;
	/** Size of the loaded image, set when it is decoded. */
	public int imageWidth;
	public int imageHeight;
	/** The loaded MidpResource, or null. */
	private Object resource;

	// Wire (types 10, 11, 17): UTF id, UTF resourceId, UTF contentType, bool mayCache,
	// bool shouldPreload, bool useFileSystem, bool directFilesystem, i32 cachePriority,
	// i32 frameWidth, i32 frameHeight, i32 frameTime (-1 = default 200 ms), PROPS(safe)
	public ResourceObject(DataInputWrapper in, int object_type) {
		super(in);
		objectType = object_type;
		resourceId = in.readUTF();
		contentType = in.readUTF();
		mayCache = in.readBoolean();
		shouldPreload = in.readBoolean();
		useFileSystem = in.readBoolean();
		directFilesystem = in.readBoolean();
		cachePriority = in.readInt();
		frameWidth = in.readInt();
		frameHeight = in.readInt();
		frameTime = in.readInt();
		readPropertiesSafe(in);
	}

	@Override
	public int getObjectType() {
		return objectType;
	}

	public Object getResource() {
		return resource;
	}

	public void setResource(Object resource) {
		this.resource = resource;
	}

	/**
	 * True when the resource id is a URL such as http://..., which is not loaded through the
	 * resource cache.
	 */
	public boolean isLoadingProtocolSpecified() {
		return resourceId.indexOf("://") != -1;
	}

	/**
	 * Number of whole frames in the loaded image; 1 when it has no frame size or is not loaded.
	 */
	public int getFrameCount() {
		if (frameWidth <= 0 || frameHeight <= 0 || imageWidth < frameWidth || imageHeight < frameHeight) {
			return 1;
		}
		return (imageWidth / frameWidth) * (imageHeight / frameHeight);
	}

	public int getFrameDuration(int frame) {
		return frameTime >= 0 ? frameTime : 200;
	}

	public Bitmap getFrameFromBitmap(int frame, Bitmap bm) {
		if (getFrameCount() <= 1) {
			return bm;
		}
		int columns = imageWidth / frameWidth;
		return Bitmap.createBitmap(bm, (frame % columns) * frameWidth, (frame / columns) * frameHeight, frameWidth, frameHeight);
	}
}

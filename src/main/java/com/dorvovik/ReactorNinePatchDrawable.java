package com.dorvovik;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

/**
 * A nine-patch background drawn by NinePatchBitmapFactory. Its padding is empty, so setting it as
 * a background keeps the view's own padding; StylingManager tells by this type that a view
 * already has such a background.
 */
public class ReactorNinePatchDrawable extends NinePatchDrawable {
	public ReactorNinePatchDrawable(Resources res, Bitmap bitmap, byte[] chunk) {
		super(res, bitmap, chunk, new Rect(), null);
	}
}

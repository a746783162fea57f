package com.dorvovik.ui.controller;

/**
 * Told by ImageInputViewController when a picture has been taken.
 */
public interface ImageInputCallback {
	public void onPictureTaken(ImageInputViewController iivc);
}

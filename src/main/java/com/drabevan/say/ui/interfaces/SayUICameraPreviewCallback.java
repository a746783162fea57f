package com.drabevan.say.ui.interfaces;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.widget.ImageView;

/**
 * Screen that hosts a SayUICameraPreview and is told about its pictures, size and configuration.
 */
public interface SayUICameraPreviewCallback {

	/**
	 * The view that shows a taken picture over the preview, or null.
	 */
	public ImageView getImagePreview();

	public void onPictureTaken(byte[] data, Camera camera);

	public Bitmap createScaledRotatedBitmap(byte[] data);

	public void onCameraSurfaceViewSizeChanged(int width, int height, int oldw, int oldh);

	public void onConfigurationChanged(Configuration newConfig);
}

package com.dorvovik.ui;

import android.hardware.Camera;

/**
 * A camera preview view (CameraPreview, or CameraPreviewLandscape where the first fails) as seen
 * by the image and barcode input screens.
 */
public interface CameraPreviewInterface {
	public void restartCamera();
	public void stopCamera();
	public void captureImage();
	public byte[] getImageData();
	public Camera getPreviewCamera();
	public boolean isCameraOpen();
	public int getPreviewFormat();
	public String getPreviewFormatString();
	public int getImageOrientationAngle();
	public int getImageOrientationRotation();
}

/*
 * Shows a camera preview in a child SurfaceView that fills the view, and captures a still whose
 * bytes are stored and passed to the controller. The constructor opens the camera, and
 * surfaceCreated binds the preview display. surfaceChanged picks preview and picture sizes with
 * closestSize and starts the preview, and surfaceDestroyed releases the camera. No display
 * orientation is applied, and both orientation getters report 0.
 */
package com.dorvovik.ui;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import com.dorvovik.Console;
import com.dorvovik.ui.controller.ImageInputViewController;

public class CameraPreviewLandscape extends ViewGroup implements
		SurfaceHolder.Callback, PictureCallback, CameraPreviewInterface {

	SurfaceView surfaceView; 
	Camera previewCamera;
	byte[] imageData;
	boolean cameraCurrentlyOpen = false;
	
	private int previewFormat;
	private String previewFormatString;
	
	private ImageInputViewController previewCallback;
	
	/**
	 * Errors from the surface setup are not caught here; startCamera logs its own failures.
	 */
	public CameraPreviewLandscape(Context context, ImageInputViewController iivc) {
		super(context);
		previewCallback = iivc;
		
		surfaceView = new CameraSurfaceView(getContext());
		SurfaceHolder sh = surfaceView.getHolder();
		sh.addCallback(this);
		sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		addView(surfaceView);

		startCamera();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		Console.println("onSizeChanged: " + w + "x" + h + " " + oldw + "x" + oldh);
	}
	
	/**
	 * preview_width starts equal to w and preview_height equal to h, so both scales are 1 and the
	 * child is laid out at (0, 0, w, h), filling the view.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Console.println("onLayout1");
		if (changed && getChildCount() > 0) {
			
			Console.println("onLayout2");

			final View child = getChildAt(0);

			final int w = r - l;
			final int h = b - t;
			
			int preview_width = w;
			int preview_height = h;
			
			final float scale_width = (float)w / (float)preview_width;
			final float scale_height = (float)h / (float)preview_height;
			final float scale = Math.min(scale_width, scale_height);
			preview_width *= scale;
			preview_height *= scale;
			
			//calculate box that should be widthX x heightY and current size is wxh
			child.layout((w - preview_width) / 2, (h - preview_height) / 2, (w + preview_width) / 2, (h + preview_height) / 2);
		}
	}
	
	/**
	 * Opens only while no camera is held; sizes are not read here but chosen on each surface
	 * change.
	 */
	public void startCamera() {

		try {
			if (previewCamera == null) {
				Console.println("Opening camera");
				previewCamera = Camera.open();				
				
				requestLayout();
				
				cameraCurrentlyOpen = true;
			}
			
		} catch(Throwable t) {
			Console.println("Could not open camera", t);
		}
    }
    
    /**
     * The open flag is cleared first, so isCameraOpen reports false even if stopping or releasing
     * throws.
     */
    public void stopCamera() {
    	cameraCurrentlyOpen = false;
    	
		try {
			if (previewCamera != null) {
				previewCamera.stopPreview();
				previewCamera.release();
			}
			previewCamera = null;
		} catch(Throwable t) {
			Console.println("Could not stop camera", t);
		}
    }

	/**
	 * A failed open leaves previewCamera null, and the exception from setPreviewDisplay is then
	 * caught and logged.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			startCamera();
			
			Console.println("Setting camera preview display");
			previewCamera.setPreviewDisplay(holder);
			
		} catch(Throwable t) {
			Console.println("Could not setPreviewDisplay on camera", t);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		stopCamera();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		try {
			Console.println("surfaceChanged to "+w+"x"+h);
			surfaceChangedInternal(holder, format, w, h);
		} catch(Throwable e) {
			Console.println("Could not perform surfaceChanged", e);
		}
	}
	
	/**
	 * Applies the sizes through setParameters and starts the preview on every surface change, even
	 * when a picture has been taken.
	 */
	public void surfaceChangedInternal(SurfaceHolder holder, int format, int w, int h) {
		Console.println("surfaceChanged: " + w + " " + h);
		
		Camera.Parameters p = previewCamera.getParameters();
		
		previewFormat = p.getPreviewFormat();
		
		previewFormatString = p.get("preview-format");
			
		// The preview size is the supported size closest to the surface size.
		Camera.Size previewSize = closestSize(p.getSupportedPreviewSizes(), w, h);
		// With no supported list, closestSize returns null and the raw surface size is requested
		// instead.
		if (previewSize != null) {
			p.setPreviewSize(previewSize.width, previewSize.height);
		} else {
			p.setPreviewSize(w, h);
		}
		// Picture size is the supported size closest to 400x300.
		Camera.Size pictureSize = closestSize(p.getSupportedPictureSizes(), 400, 300);
		if (pictureSize != null) {
			p.setPictureSize(pictureSize.width, pictureSize.height);
		} else {
			p.setPictureSize(400, 300);
		}
			
		requestLayout();
		
		previewCamera.setParameters(p);

		previewCamera.startPreview();		
	}
	
    
	public void captureImage() {
		previewCamera.takePicture(null, null, this);
	}

	/**
	 * Returns the entry with the smallest sum of absolute width and height differences, keeping
	 * the first on ties, or null for a null or empty list. Example: for 400x300 among 320x240
	 * (diff 140) and 640x480 (diff 420), 320x240 is returned.
	 */
	private static Camera.Size closestSize(List<Camera.Size> sizes, int w, int h) {
		Camera.Size best = null;
		if (sizes != null) {
			for (Camera.Size s : sizes) {
				if (best == null || Math.abs(s.width - w) + Math.abs(s.height - h)
						< Math.abs(best.width - w) + Math.abs(best.height - h)) {
					best = s;
				}
			}
		}
		return best;
	}
	
	public byte[] getImageData() {
		return this.imageData;
	}

	/**
	 * The preview is not stopped and no views change here; the controller decides what to show.
	 */
	public void onPictureTaken(byte[] img_data, Camera camera) {
		Console.println("Picture data: "+img_data.length);
		imageData = img_data;
		
		//notify controller
		previewCallback.onPictureTaken(img_data, camera);
	}
	
	
	/**
	 * Only restarts the preview on a held camera, and imageData is kept.
	 */
	public void restartCamera() {
		if(previewCamera != null) {
			previewCamera.startPreview();
		}	
	}
	
	/**
	 * Images from this layout are treated as unrotated.
	 */
	public int getImageOrientationAngle() {
		return 0;
	}

	public int getImageOrientationRotation() {
		return 0;
	}


	public Camera getPreviewCamera() {
		return this.previewCamera;
	}

	public boolean isCameraOpen() {
		return this.cameraCurrentlyOpen;
	}
	
	public int getPreviewFormat() {
		return this.previewFormat;
	}
	
	public String getPreviewFormatString() {
		return this.previewFormatString;
	}
	
	public class CameraSurfaceView extends SurfaceView {

		public CameraSurfaceView(Context context) {
			super(context);
		}
		
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);

                Console.println("Surface onSizeChanged: "+w+"x"+h+" "+oldw+"x"+oldh);
        }

	}
    
}

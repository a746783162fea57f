/*
 * Hosts a camera live preview in a child SurfaceView, captures a JPEG still, and then shows that
 * still through the controller's image view in place of the preview. The constructor opens the
 * camera and registers for surface callbacks. surfaceCreated binds the preview display.
 * surfaceChanged picks picture and preview sizes, sets display orientation and starts the preview
 * unless a picture is held. surfaceDestroyed releases the camera. previewSize is shared by
 * startCamera, surfaceChangedInternal and onLayout; cameraCurrentlyPreviewing gates orientation
 * and preview-size changes, and a non-null imageData marks a captured picture on screen until
 * restartCamera clears it.
 */
package com.dorvovik.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.ui.controller.ImageInputViewController;

import java.util.List;

public class CameraPreview extends ViewGroup implements
		SurfaceHolder.Callback, PictureCallback, CameraPreviewInterface {

	SurfaceView surfaceView; 
	Camera previewCamera;
	/**
	 * JPEG bytes of the last capture; while non-null, surfaceChangedInternal and the inner view's
	 * size handler leave the preview stopped and the captured image visible.
	 */
	byte[] imageData;
	/**
	 * Supported preview sizes, read once when the camera opens; onLayout only fits the child to a
	 * preview aspect ratio while this is non-null.
	 */
	List<Size> availableSizes = null;
	/**
	 * Set from the screen size when the camera opens, overwritten in surfaceChangedInternal from
	 * the chosen picture size, and recomputed from the view size in onLayout.
	 */
	Size previewSize = null;
	boolean cameraCurrentlyOpen = false;
	/**
	 * True between startPreview and stopPreview; while true, setCameraDisplayOrientation does
	 * nothing and surfaceChangedInternal does not set a new preview size.
	 */
	boolean cameraCurrentlyPreviewing = false;
	
	/**
	 * Read from the camera parameters on each surface change and only exposed through its getter;
	 * previewFormatString holds the raw "preview-format" parameter.
	 */
	private int previewFormat;
	private String previewFormatString;
	
	private ImageInputViewController previewCallback;
	
	public CameraPreview(Context context, ImageInputViewController iivc) {
		super(context);		
		previewCallback = iivc;
		
		// Any failure here is only logged, so the view is still built without a working camera.
		try {
			surfaceView = new CameraSurfaceView(getContext());
			SurfaceHolder sh = surfaceView.getHolder();
			sh.addCallback(this);
			sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			
			addView(surfaceView);
			
			// Opening before the surface exists fills availableSizes and previewSize for the first
			// layout; the later call from surfaceCreated does nothing once previewCamera is set.
			startCamera();
		} catch (Throwable e) {
			Console.println("Could not start camera", e);
		}
	}
	
	/**
	 * Picks the size with the smallest sum of absolute width and height differences, and ties keep
	 * the earlier entry. Example: asking for 800x480 among 640x480 (diff 160) and 720x480 (diff
	 * 80) gives 720x480. Expects a non-empty list, since the final log line reads best's fields.
	 */
	public Size getBestPreviewSizeForSize(List<Size> preview_sizes, int requested_width, int requested_height) {
		Size best = null;
		for( int i=0; i < preview_sizes.size(); ++i ) {
			Size s = preview_sizes.get(i);
			Console.println("Available preview size: "+s.width+"x"+s.height);
			if(best == null) {
				best = s;
			} else {
				int diff = Math.abs(s.width - requested_width) + Math.abs(s.height - requested_height);
				int best_diff = Math.abs(best.width - requested_width) + Math.abs(best.height - requested_height);
				if(diff < best_diff) {
					best = s;
				}
			}
		}
		
		Console.println("Best preview size: "+best.width+"x"+best.height);
		
		return best;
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
	 * Centres the surface child in the largest box of the preview's aspect ratio that fits.
	 * Example: a 480x800 view with a 640x480 preview at angle 90 becomes 480x640, scales by min(1,
	 * 1.25) = 1 and is laid out at (0, 80, 480, 720).
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Console.println("onLayout1");
		// Only runs when the bounds changed, so a requestLayout that keeps the same size leaves
		// the old child box in place.
		if (changed && getChildCount() > 0) {
			
			Console.println("onLayout2");

			final View child = getChildAt(0);

			final int w = r - l;
			final int h = b - t;
			
			int preview_width = w;
			int preview_height = h;
			
			if(availableSizes != null) {
				// Recomputed against the view size, so from here previewSize follows the view
				// rather than the picture size chosen in surfaceChangedInternal.
				previewSize = getBestPreviewSizeForSize(availableSizes, w, h);
				
				int sdk_version = android.os.Build.VERSION.SDK_INT;
				
				preview_width = previewSize.width;
				preview_height = previewSize.height;
				
				//get rotation
				try {
					int angle = getCameraRotationAngle(sdk_version);
					
					// At 90 or 270 degrees the image is shown sideways, so width and height swap
					// before fitting. Other angles keep the camera's orientation.
					switch(angle) {
						case 90:
						case 270:
							preview_width = previewSize.height;
							preview_height = previewSize.width;
							break;
					}
					
				} catch(Throwable e) {
					Console.println("Could not get rotation", e);
				}
			}
			
			// Without available sizes, preview_width and preview_height equal w and h, both ratios
			// are 1 and the child fills the view.
			final float scale_width = (float)w / (float)preview_width;
			final float scale_height = (float)h / (float)preview_height;
			final float scale = Math.min(scale_width, scale_height);
			// The compound assignment truncates the scaled float back to an int.
			preview_width *= scale;
			preview_height *= scale;
			
			//calculate box that should be widthX x heightY and current size is wxh
			child.layout((w - preview_width) / 2, (h - preview_height) / 2, (w + preview_width) / 2, (h + preview_height) / 2);
		}
	}
	
	/**
	 * Opens only when no camera is held, so the calls from the constructor and from surfaceCreated
	 * open it once.
	 */
	public void startCamera() {

    	try {
			if (previewCamera == null) {
				Console.println("Opening camera");
				previewCamera = Camera.open();	
				
				availableSizes = previewCamera.getParameters().getSupportedPreviewSizes();
				
				DisplayMetrics dm = new DisplayMetrics(); 
				((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
				// This first preview size targets the screen's pixel size.
				previewSize = getBestPreviewSizeForSize(availableSizes, dm.widthPixels, dm.heightPixels);
				
				//trigger re-layout as preview size changed
				requestLayout();
				
				// Reached only if opening and reading the parameters succeed; otherwise the flag
				// stays false and the failure is only logged.
				cameraCurrentlyOpen = true;
			}
			
		} catch(Throwable t) {
			Console.println("Could not open camera", t);
		}
    }
    
    /**
     * Stops the preview before releasing, then clears the field so the next startCamera opens a
     * new camera. Both flags also reset when no camera was held.
     */
    public void stopCamera() {
    	
    	try {
			if (previewCamera != null) {
				previewCamera.stopPreview();
				previewCamera.release();
			}
			previewCamera = null;
			
			cameraCurrentlyOpen = false;
			cameraCurrentlyPreviewing = false;
		} catch(Throwable t) {
			Console.println("Could not stop camera", t);
		}
    }

	/**
	 * If opening failed, previewCamera is null and the exception from setPreviewDisplay is caught
	 * and logged here.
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

	/**
	 * Wraps the internal step so any failure, such as a camera that never opened, is logged
	 * instead of leaving the callback.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		try {
			Console.println("surfaceChanged to "+w+"x"+h);
			surfaceChangedInternal(holder, format, w, h);
		} catch(Throwable e) {
			Console.println("Could not perform surfaceChanged", e);
		}
	}
	
	/**
	 * Needs previewCamera and previewSize from startCamera. Sets JPEG quality 75, picks the
	 * supported picture size closest to previewSize, then takes the preview size closest to that
	 * picture size.
	 */
	public void surfaceChangedInternal(SurfaceHolder holder, int format, int w, int h) {
		Console.println("surfaceChanged: " + w + " " + h);
		
		Camera.Parameters p = previewCamera.getParameters();
		
		previewFormat = p.getPreviewFormat();
		
		previewFormatString = p.get("preview-format");
		
		p.setJpegQuality(75);
		p.setPictureFormat(ImageFormat.JPEG);
		List<Size> available_picture_sizes = p.getSupportedPictureSizes();
		Camera.Size chosen_size = getBestPreviewSizeForSize(available_picture_sizes, previewSize.width, previewSize.height);
		String phone_model = android.os.Build.MODEL;
		// On one device model, a chosen picture width below 640 is replaced by a fixed 640x480.
		if("GT-S5830".equals(phone_model) && chosen_size.width < 640) {
			p.setPictureSize(640, 480);	
		} else {
			p.setPictureSize(chosen_size.width, chosen_size.height);	
		}
		
		//trigger re-layout as preview size changed
		requestLayout();
		
		// From here on previewSize holds the supported preview size closest to the chosen picture
		// size, so the preview is sized to match the captured picture rather than the screen.
		previewSize = getBestPreviewSizeForSize(p.getSupportedPreviewSizes(), chosen_size.width, chosen_size.height);
		
		// The preview size is only applied when no preview is running.
		if(cameraCurrentlyPreviewing == false) {
			p.setPreviewSize(previewSize.width, previewSize.height);
		}
		
		previewCamera.setParameters(p);
		
		// Runs before startPreview below, so on the first pass cameraCurrentlyPreviewing is still
		// false and the orientation is actually set.
		setCameraDisplayOrientation(previewCamera);
		
		// With a captured picture held, the preview is not started and the captured image stays
		// visible.
		if(imageData == null) {
			if(previewCallback.getImagePreview() != null) {
				previewCallback.getImagePreview().setVisibility(View.GONE);
			}
			surfaceView.setVisibility(View.VISIBLE);
			previewCamera.startPreview();
			cameraCurrentlyPreviewing = true;
		}
	}
	
	/**
	 * Returns the angle for showing the camera image on the current display: sensor orientation
	 * minus display rotation, kept in 0..359. The sensor orientation defaults to 90 and is read
	 * from camera 0 on SDK 9 and above. Example: sensor 90 with the display at 270 gives (90 - 270
	 * + 360) % 360 = 180.
	 */
	private int getCameraRotationAngle(int sdk_version) {
		int camera_angle = 90;
		int config_orientation = getResources().getConfiguration().orientation;
		int display_rotation = 0;

		// SDK 8 and above use getRotation, and older levels fall back to getOrientation. Both
		// results are turned into degrees by rotationToAngle.
		if(sdk_version > 7) {
			display_rotation = rotationToAngle(ReactorController.reactorController.rootActivity.getWindowManager().getDefaultDisplay().getRotation());
		} else {
			//deprecated
			display_rotation = rotationToAngle(ReactorController.reactorController.rootActivity.getWindowManager().getDefaultDisplay().getOrientation());
		}
		
		Console.println("getCameraRotationAngle() SDK_VERSION="+sdk_version+" resources.config.orientation="+config_orientation+" display_rotation="+display_rotation);
		
		//use the sensor orientation reported by the first camera
		if(sdk_version >= 9) {
			try {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(0, info);
				Console.println("CameraInfo facing="+info.facing+" orientation="+info.orientation);
				camera_angle = info.orientation;
			} catch(Throwable t) {
				Console.println("Can't get CameraInfo "+t.getMessage());
			}
		}
		
		// On one device model, a landscape configuration reported with display rotation 0 is
		// treated as 90.
		if (android.os.Build.MODEL.equals("HTC ChaCha A810e")) {
			if (display_rotation == 0 && config_orientation == Configuration.ORIENTATION_LANDSCAPE) {
				display_rotation += 90;
			}
		}
		
		// Adding 360 keeps the difference non-negative before the modulo.
		int imageOrientationAngle = (camera_angle - display_rotation + 360) % 360; 
		
		return imageOrientationAngle;
	}
	
	
	
	//Surface.ROTATION_0 = 0
	//Surface.ROTATION_90 = 1
	//Surface.ROTATION_180 = 2
	//Surface.ROTATION_270 = 3
	public int rotationToAngle(int display_rotation) {
		// Any value outside 0..3 falls through to 0 degrees.
		int display_rotation_angle = 0;
		switch(display_rotation) {
			case 0:
				display_rotation_angle = 0;
				break;
			case 1:
				display_rotation_angle = 90;
				break;
			case 2:
				display_rotation_angle = 180;
				break;
			case 3:
				display_rotation_angle = 270;
				break;
		}
		return display_rotation_angle;
	}
	
	/**
	 * Inverse of rotationToAngle; any angle other than 0, 90, 180 or 270 maps to rotation 0.
	 */
	public int angleToRotation(int angle) {
		int rotation = 0;
		switch(angle) {
			case 0:
				rotation = 0;
				break;
			case 90:
				rotation = 1;
				break;
			case 180:
				rotation = 2;
				break;
			case 270:
				rotation = 3;
				break;
		}
		return rotation;
	}
	

	
	
	/**
	 * Does nothing while previewing, so callers stop the preview and clear
	 * cameraCurrentlyPreviewing first, as restartCamera and the inner view's size handler do. SDK
	 * 8 and above pass the angle directly; older levels only set a portrait or landscape
	 * parameter.
	 */
	public void setCameraDisplayOrientation(Camera camera) {
		int sdk_version = android.os.Build.VERSION.SDK_INT;
		
		//do not try to change orientation while previewing
		if(this.cameraCurrentlyPreviewing) {
			Console.println("cannot set display orientation while previewing");
		} else {
			
			try {
				int degrees = getCameraRotationAngle(sdk_version);
				
				if (sdk_version > 7) {
					camera.setDisplayOrientation(degrees);
				} else {
					if (degrees == 90 || degrees == 270) {
						Camera.Parameters p = camera.getParameters();
						p.set("orientation", "portrait");
						camera.setParameters(p);
					} else {
						Camera.Parameters p = camera.getParameters();
						p.set("orientation", "landscape");
						camera.setParameters(p);
					}
				}
			} catch(Throwable t) {
				Console.println("Could not get rotation", t);
			}

						
		}
	}
    
	/**
	 * Requests only the JPEG callback, which arrives at onPictureTaken on this object.
	 */
	public void captureImage() {
		previewCamera.takePicture(null, null, this);
	}
	
	public byte[] getImageData() {
		return this.imageData;
	}

	/**
	 * Stops the preview, swaps the surface for the controller's image view showing a scaled and
	 * rotated bitmap of the bytes, then notifies the controller.
	 */
	public void onPictureTaken(byte[] img_data, Camera camera) {
		
		previewCamera.stopPreview();
		
		Console.println("Picture data: "+img_data.length);
		imageData = img_data;
		
		//hide video field
		surfaceView.setVisibility(View.GONE);

		//show captured image
		previewCallback.getImagePreview().setImageBitmap(previewCallback.createScaledRotatedBitmap(img_data));
		previewCallback.getImagePreview().setVisibility(View.VISIBLE);
		

		//notify controller
		previewCallback.onPictureTaken(img_data, camera);
	}
	
	
	/**
	 * Returns to live preview and drops the captured picture. With a camera held, the preview is
	 * stopped, reoriented and restarted. Otherwise the camera is only reopened and the views
	 * swapped; no preview is started here.
	 */
	public void restartCamera() {
		//show live preview
		if(previewCallback != null && surfaceView != null) {
			previewCallback.getImagePreview().setVisibility(View.GONE);
			surfaceView.setVisibility(View.VISIBLE);
		}
		
		if(previewCamera != null) {
			previewCamera.stopPreview();
			cameraCurrentlyPreviewing = false;
			setCameraDisplayOrientation(previewCamera);
			previewCamera.startPreview();
			cameraCurrentlyPreviewing = true;
		} else {
			startCamera();
			
			previewCallback.getImagePreview().setVisibility(View.GONE);
			surfaceView.setVisibility(View.VISIBLE);
		}	

		// Cleared last, so later surface changes start the preview again.
		imageData = null;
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
	
	
	public int getImageOrientationAngle() {
		return getCameraRotationAngle(android.os.Build.VERSION.SDK_INT);
	}
	
	
	/**
	 * Gives the rotation index 0..3 for the current image angle, by way of angleToRotation.
	 */
	public int getImageOrientationRotation() {
		return angleToRotation(getCameraRotationAngle(android.os.Build.VERSION.SDK_INT));
	}
	
	/**
	 * Inner surface that passes configuration and size changes to the controller and reorients a
	 * running live preview when it is resized.
	 */
	public class CameraSurfaceView extends SurfaceView {

		public CameraSurfaceView(Context context) {
			super(context);
		}
		
		@Override
		protected void onConfigurationChanged(Configuration newConfig) {
			previewCallback.onConfigurationChanged(newConfig);		
		}
		
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                
                // Only a live preview is reoriented; nothing happens while a picture is held or no
                // preview runs. The preview is stopped first so that setCameraDisplayOrientation
                // acts.
                if(previewCamera != null && imageData == null && cameraCurrentlyPreviewing) {
	            	try {
						previewCamera.stopPreview();
						cameraCurrentlyPreviewing = false;
						setCameraDisplayOrientation(previewCamera);
						previewCamera.startPreview();
						cameraCurrentlyPreviewing = true;
					} catch (Exception ex) {
						// restarting the preview is best effort
					}
                }
                
                Console.println("Surface onSizeChanged: "+w+"x"+h+" "+oldw+"x"+oldh);
                
                previewCallback.onCameraSurfaceViewSizeChanged(w, h, oldw, oldh);
        }

	}
    
}

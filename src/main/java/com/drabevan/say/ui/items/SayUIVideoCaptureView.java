/*
 * Shows a live camera preview in one child SurfaceView and records it with MediaRecorder into a
 * file supplied by the model. The surface callbacks drive the camera: surfaceCreated opens,
 * configures, orients and starts the preview, surfaceChanged re-orients it, and surfaceDestroyed
 * releases the recorder before the camera. Recording needs the camera to be open already:
 * setRecordStarting unlocks it, then builds, prepares and starts a recorder. stopRecording, or the
 * max-duration callback through the controller, ends it and promotes the temporary file name to
 * the recorded file name. The angle stored while orienting the preview is reused as the recording
 * orientation hint, and no re-orientation happens while isRecording is set.
 */
package com.drabevan.say.ui.items;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnInfoListener;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.drabevan.say.ui.controllers.SayUIVideoInputViewController;
import com.drabevan.say.ui.interfaces.SayUIVideoInputInterface;
import com.dorvovik.Console;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The view is its own SurfaceHolder callback and its own recorder info listener, so it registers
 * itself with its holder and with each recorder it creates.
 */
public class SayUIVideoCaptureView extends ViewGroup implements SurfaceHolder.Callback, OnInfoListener {

	public static final String REC_DATA_FILENAME_EXT = ".3gp";

	// internal data
	private static final int sdkVersion = android.os.Build.VERSION.SDK_INT;
	
	/**
	 * Opened on demand by openCamera; null means no camera is held, and destroyPreviewCamera sets
	 * it back to null after release.
	 */
	private Camera currentCamera;
	/**
	 * Built anew by each createMediaRecorder call and cleared by destroyMediaRecorder;
	 * startRecording refuses to start while it is null.
	 */
	private MediaRecorder mediaRecorder;
	
	/**
	 * Maximum length in seconds; createMediaRecorder multiplies it by 1000, so the default 120
	 * becomes a 120000 ms limit that ends in onInfo.
	 */
	private int videoDuration = 120;	
	
	/**
	 * isRecording is true only while a recorder has started and not stopped; isRecordingFinished
	 * turns true when stopRecording completes one.
	 */
	private boolean isRecording = false;
	private boolean isRecordingFinished = false;
	private boolean frontFacingCameraEnabled = false;
	private boolean centerCameraViewEnabled = true;

	/**
	 * Serves as both the camera preview size and the recorder video size; the constructor picks
	 * the final values by SDK level.
	 */
	private int recordingWidth = 320;
	private int recordingHeight = 240;

	private boolean cameraCurrentlyPreviewing = false;

	/**
	 * Last result of getCameraRotationAngle, stored by setCameraDisplayOrientation;
	 * prepareMediaRecorder derives the orientation hint from it, so the preview must be oriented
	 * before recording starts.
	 */
	private int cameraDegrees = 0;

	// Work files
	private FileOutputStream recordingOutputStream;
	/**
	 * File name only, not a path, of the file the current recorder writes; it is looked up and
	 * deleted by name through the model's application object and becomes videoRecordedFileName
	 * when recording stops.
	 */
	private String tempFileName;
	private String videoRecordedFileName;

	// interface components
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;

	// say ui engine models
	private SayUIVideoInputInterface model;
	// say ui engine root container
	private SayUIVideoInputViewController vc;
	

	public SayUIVideoCaptureView(Context context, boolean use_front_facing_camera, SayUIVideoInputInterface model, SayUIVideoInputViewController vc) {
		super(context);
		this.model = model;
		this.vc = vc;
				
		// SDK levels below 9 use 176x144; all others use 320x240, the same as the field defaults.
		if (sdkVersion < 9) {
            // smaller recording size on older platform versions
            recordingWidth = 176;
            recordingHeight = 144;
        } else {
            recordingWidth = 320;
            recordingHeight = 240;
        }

		this.frontFacingCameraEnabled = use_front_facing_camera;		
		// The surface must exist before it is added, because its holder callbacks are what open
		// and release the camera.
		createVideoSurface(context);
		addView(surfaceView);
	}
	
	
	public void createVideoSurface(Context ctx) {
		surfaceView = new SurfaceView(ctx);
		surfaceView.setKeepScreenOn(true);
		
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Marks the surface as fed by pushed buffers, the type older platform levels need for a
		// camera preview.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);		
	}


	/**
	 * Requires an open camera; unlocking it lets the recorder take it over. The setters run in the
	 * order MediaRecorder needs: sources, then format and encoders or a profile, then output file,
	 * size, listener and limit, then the preview surface. prepare is left to prepareMediaRecorder.
	 */
	public void createMediaRecorder() {
		currentCamera.unlock();

		// Create a new media recorder
		mediaRecorder = new MediaRecorder();

		mediaRecorder.setCamera(currentCamera);

		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		// Below SDK 8 the format and encoders are set one by one; otherwise a QUALITY_LOW
		// CamcorderProfile sets format, encoders and bitrates together.
		if (sdkVersion < 8) {
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);			
		}
		else {
			CamcorderProfile cpHigh = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
			mediaRecorder.setProfile(cpHigh);
		}

		try {
			// A temporary file left by a recorder that never stopped is deleted before a new file
			// is requested.
			if (tempFileName != null) {
				deleteTempFile();
			}
			File video_answer_file = this.model.getNewVideoAnswerFile();
			tempFileName = video_answer_file.getName();
			mediaRecorder.setOutputFile(video_answer_file.toString());
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	    }
		
		// Called after setProfile, so this size replaces the profile's frame size.
		mediaRecorder.setVideoSize(recordingWidth, recordingHeight);
	    mediaRecorder.setOnInfoListener(this);
	    mediaRecorder.setMaxDuration(videoDuration * 1000);//millisecond

	    // Both flags stay false until startRecording succeeds, so a recorder that never starts is
	    // not stopped by a later stopRecording.
	    this.isRecording = false;
	    this.isRecordingFinished = false;
		mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
	}


	/**
	 * Does nothing while a camera is held, so the repeated calls from onLayout reuse the same
	 * camera. The activity orientation is locked before the camera opens.
	 */
	public void openCamera() {		
		if (currentCamera == null) {			
			setOrientationLock(frontFacingCameraEnabled);	

			if (frontFacingCameraEnabled) {
				if (sdkVersion >= 9) {
					CameraInfo cameraInfo = new CameraInfo();
					int cameraCount = Camera.getNumberOfCameras();
					Console.println("cameraCount " + cameraCount);
			
					// Every camera id is checked, and an id whose info reports front facing is
					// opened.
					for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
						Camera.getCameraInfo( camIdx, cameraInfo );
						if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
							currentCamera = Camera.open( camIdx );
						}
					}
				} else {
					// Below SDK 9 cameras cannot be enumerated, so the default camera is opened
					// and a camera parameter is set on it instead.
					currentCamera = Camera.open();
					Camera.Parameters params = currentCamera.getParameters();
					params.set("camera-id", 2);
					currentCamera.setParameters(params);
				}
			} else {
				currentCamera = Camera.open();
			}
		}
	}


	/**
	 * The preview size matches the recording size, and the holder is attached as the preview
	 * display; both must happen before startPreview.
	 */
	public void initCamera() {
		if (currentCamera != null) {
			try {				
				Camera.Parameters params = currentCamera.getParameters();
				params.setPreviewSize(recordingWidth, recordingHeight);
				currentCamera.setParameters(params);
				currentCamera.setPreviewDisplay(surfaceHolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	public void startCameraPreview() {
		if (currentCamera != null) {
			currentCamera.startPreview();
			cameraCurrentlyPreviewing = true;
		}
	}

	
	public void stopCameraPreview() {
		if (currentCamera != null) {
			currentCamera.stopPreview();
		}
		cameraCurrentlyPreviewing = false;
	}


	/**
	 * Above SDK 8 a hint is written into the file. For the front camera 90 and 270 swap, so
	 * cameraDegrees 90 gives hint 270, and 0 or 180 set no hint; the back camera uses
	 * cameraDegrees as is.
	 */
	public void prepareMediaRecorder() {
		try {			
			if (sdkVersion > 8) {
				if (frontFacingCameraEnabled) {
					if (this.cameraDegrees == 90) {
						mediaRecorder.setOrientationHint(270);
					} else if (this.cameraDegrees == 270) {
						mediaRecorder.setOrientationHint(90);
					}
				} else {
					mediaRecorder.setOrientationHint(this.cameraDegrees);
				}
			}
			
			// prepare must follow every setter. If it fails, the error is only logged, start then
			// throws, and setRecordStarting releases the recorder.
			mediaRecorder.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}


	/**
	 * Only the max-duration event is handled; the controller is asked to stop the capture.
	 */
	public void onInfo(MediaRecorder mr, int what, int extra) {
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			Console.println("Maximum Duration Reached");
			this.vc.stopCapture();
		}
	}

	
	/**
	 * stopRecording runs first so a running recorder lets go of the camera; lock reclaims the
	 * camera from the recorder before it is released.
	 */
	public void destroyPreviewCamera() {
		Console.println("destroyPreviewCamera()");		
		stopRecording();
		if (currentCamera != null) {
			currentCamera.lock();
			currentCamera.release();
		}

		releaseOrientationLock();
		currentCamera = null;
	}

	
	/**
	 * surfaceDestroyed calls this before destroyPreviewCamera, so the recorder is released while
	 * the camera is still held.
	 */
	public void destroyMediaRecorder() {
		Console.println("destroyMediaRecorder()");
		stopRecording();
		if (mediaRecorder != null) {
			mediaRecorder.release();
		}
		releaseOrientationLock();
		mediaRecorder = null;
	}


	/**
	 * Runs open, configure, orient and preview in that order; any exception is only logged, so the
	 * preview may stay off.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		Console.println("media surfaceCreated()");
		try {
			openCamera();
			initCamera();
			setCameraDisplayOrientation(currentCamera);
			startCameraPreview();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
	}


	/**
	 * The preview is stopped around the orientation update and then restarted; during recording
	 * the orientation is left unchanged.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {
		Console.println( "media surfaceChanged(holder," + format + "," + width + "," + height + ")");		
		try {
			stopCameraPreview();
			setCameraDisplayOrientation(currentCamera);
			startCameraPreview();
		} catch ( Exception e ) {
			e.printStackTrace();
		}	
	}


	public void surfaceDestroyed(SurfaceHolder holder) {
		Console.println( "media surfaceDestroyed()");
		destroyMediaRecorder();
		destroyPreviewCamera();
	}

	
	/**
	 * Fits the one child inside the given bounds at the preview's aspect ratio and centres it.
	 * Example: bounds 800x480 at angle 0 with 320x240 preview give scales 2.5 and 2.0, so the
	 * smaller 2.0 makes 640x480 placed at 80,0 to 720,480.
	 */
	private void rescaleFrame(int l, int t, int r, int b) {
		
		if ( getChildCount() >= 0 ) {
			View child = getChildAt( 0 );
			
			int w = r - l;
			int h = b - t;

			int preview_width = recordingWidth;
			int preview_height = recordingHeight;
			
			try {
				// At 90 or 270 degrees the preview is upright in portrait, so width and height
				// swap before scaling; if the angle cannot be read, the unswapped sizes are used.
				int angle = getCameraRotationAngle( sdkVersion );
				switch ( angle ) {
				case 90:
				case 270:
					preview_width = recordingHeight;
					preview_height = recordingWidth;
					break;
				case 0:
				case 180:
				default:
					break;
				}
			} catch (Throwable t1) {
				Console.println("Could not get rotation",t1);
			}

			float scale_width = ((float) w )/ ((float)preview_width);
			float scale_height = ((float) h )/ ((float)preview_height);
			float scale = Math.min(scale_width, scale_height);

			preview_width = (int) (scale*preview_width);
			preview_height = (int) (scale*preview_height);
			
			// The child is laid out relative to this view, so the offsets come from the width and
			// height, not from l and t.
			int left = (w-preview_width)/2;
			int top = (h-preview_height)/2;
			int right = (w+preview_width)/2;
			int bottom = (h+preview_height)/2;							
			child.layout(left,top,right,bottom);			
		}
	}

	
	/**
	 * The camera is opened on every layout pass, but the child is rescaled only when the bounds
	 * change.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {				
		openCamera();
		
		if ( changed ) {
			rescaleFrame(l,t,r,b);			
		}
	}


	public void closeOutputFile() {
		try {
			if ( recordingOutputStream != null ) {
				recordingOutputStream.close();
			}
			recordingOutputStream = null;
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	
	public void setPreviewStarting() {
		this.isRecording = false;
		this.isRecordingFinished = false;		
	}

	
	/**
	 * Creates, prepares and starts a recorder in that order; if start fails, the recorder is
	 * released at once.
	 */
	public void setRecordStarting() {
		this.isRecording = true;
		this.isRecordingFinished = false;

    	createMediaRecorder();
		prepareMediaRecorder();
		if ( !startRecording() ) {
			destroyMediaRecorder();
		}
	}

	
	/**
	 * Returns true only when start returned without throwing; only then are the recording flags
	 * set.
	 */
	public boolean startRecording() {
		Console.println("startRecording()");
		boolean started = false;
		try {			
			if ( mediaRecorder == null ) {
				Console.w("Cannot start recording, mediaRecorder is null");
			} else {
				mediaRecorder.start();
				isRecording = true;
				isRecordingFinished = false;
				started = true;
			}
		} catch ( Exception e ) {
			Console.println("Could not start recording", e );
		}				
		return started;
	}

	
	/**
	 * Does nothing unless recording. It then stops the recorder, deletes the previous recording
	 * and keeps the new one. Example: with old file a and temp file b, a is deleted,
	 * videoRecordedFileName becomes b and the temp name is cleared.
	 */
	public void stopRecording() {
		Console.println("stopRecording()");

		// surfaceDestroyed reaches this twice through destroyMediaRecorder and
		// destroyPreviewCamera, and the flag makes only the first call do work.
		if ( isRecording ) {
			releaseOrientationLock();

			isRecording = false;
			isRecordingFinished = true;

			try {
				mediaRecorder.stop();
			} catch ( Exception e ) {
				Console.println("Could not stop recording", e);
			}
			
			try {
				closeOutputFile();
			} catch ( Exception e ) {
				Console.println("Could not close recording output file", e);
			}

			// Remove previous video file if any
			if ( videoRecordedFileName != null ) {
				model.getCurrentApplication().deleteFile( videoRecordedFileName );
			}			
			videoRecordedFileName = tempFileName;

			tempFileName = null;		
		}
	}
	
	
	public boolean isRecording() {
		Console.println("isRecording " + isRecording);
		return isRecording;
	}


	public boolean isRecordingFinished() {
		Console.println("isRecordingFinished " + isRecordingFinished);
		return isRecordingFinished;
	}
	
	
	public boolean isFrontFacingCameraEnabled() {
		return frontFacingCameraEnabled;
	}


	public void setFrontFacingCameraEnabled(boolean front_facing) {
		this.frontFacingCameraEnabled = front_facing;
	}

	
	/**
	 * True only when a recorded name exists and its file exists and is not empty; a missing name
	 * counts as not found.
	 */
	public boolean isRecordedFileFound() {
		boolean found = false;

		File file = null;
		try {
			file = getFilePath();
		} catch ( FileNotFoundException e ) {
		}

		if ( file != null && file.exists() && file.length() > 0 ) {
			found = true;
		}

		return found;
	}

	public File getFilePath() throws FileNotFoundException {
		
		if ( videoRecordedFileName == null ) {
			throw new FileNotFoundException("Video not recorded yet!");
		}
		
		return model.getCurrentApplication().getFileStreamPath(videoRecordedFileName);
	}


	public void reset() {
		isRecording = false;
		isRecordingFinished = false;
	}

	/**
	 * Any exception from the delete is ignored.
	 */
	public void deleteTempFile() {
		try {
			model.getCurrentApplication().deleteFile(tempFileName);
		} catch (Exception e) {
		}
	}


	/**
	 * Reads the whole recorded file into memory in 4096-byte chunks; the input stream is closed
	 * even if a read throws.
	 */
	public byte[] getRecordedData() throws IOException {		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();			
		byte[] buf = new byte[4096]; 

		FileInputStream fis = model.getCurrentApplication().openFileInput(videoRecordedFileName);
		try {
			while (true) {
				int bytes_read = fis.read(buf);
				if (bytes_read == -1) break;

				baos.write(buf, 0, bytes_read);
			}
		} finally {
			fis.close();
		}

		return baos.toByteArray();
	}
	
	
	/**
	 * Only flips the flag; openCamera uses it the next time no camera is held.
	 */
	public void switchCamera() {
		frontFacingCameraEnabled = !frontFacingCameraEnabled;
	}


	public void setCenterCameraViewEnabled(boolean center_camera_view_enabled ) {
		centerCameraViewEnabled = center_camera_view_enabled;
	}

	
	public boolean isCenterCameraViewEnabled() {
		return centerCameraViewEnabled;
	}


	public String getOutputFormat() {
		return "video/3gpp";
	}


	/**
	 * Angle between the camera sensor and the display. It defaults to 90 when CameraInfo is
	 * unavailable and otherwise reads camera id 0. Example: sensor 90 with display 90 gives 0, and
	 * with display 270 gives (90-270+360)%360 = 180.
	 */
	private int getCameraRotationAngle(int sdk_version) {		
		int camera_angle = 90;

		int config_orientation = getResources().getConfiguration().orientation;
		int display_rotation;
		int display_angle = 0;

		// Above SDK 7 getRotation is used, older levels use getOrientation; both results go
		// through rotationToAngle.
		if (sdk_version > 7) {
			display_rotation = model.getRootActivity().getWindowManager().getDefaultDisplay().getRotation();
			display_angle = rotationToAngle(display_rotation); 
		} else {
			display_rotation = model.getRootActivity().getWindowManager().getDefaultDisplay().getOrientation();
			display_angle = rotationToAngle(display_rotation);
		}

		Console.println("getCameraRotationAngle() SDK_VERSION=" + sdk_version + " resources.config.orientation=" + config_orientation + " display_rotation=" + display_angle);

		if (sdk_version >= 9) {
			try {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(0, info);
				Console.println("CameraInfo facing="+info.facing + " orientation="+info.orientation);
				camera_angle = info.orientation;
			} catch( Throwable t ) {
				Console.println("Can't get CameraInfo "+t.getMessage());
			}
		}

		// On one specific device model, a landscape configuration at rotation 0 needs a further 90
		// degrees on the display angle.
		if ( android.os.Build.MODEL.equals("HTC ChaCha A810e") && display_rotation == Surface.ROTATION_0 && config_orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			// device-specific rotation correction
			display_angle += 90;
		}

		// Adding 360 keeps the value non-negative before the modulo, since the difference can be
		// as low as -270.
		return (camera_angle-display_angle+360) % 360;
	}


	/**
	 * Any rotation constant other than the three listed maps to 0.
	 */
	public int rotationToAngle( int rotation ) {
		int res = 0;

		switch( rotation ) {
			case Surface.ROTATION_90:
				res = 90;
				break;
			case Surface.ROTATION_180:
				res = 180;
				break;
			case Surface.ROTATION_270:
				res = 270;
				break;
			case Surface.ROTATION_0:
			default:
				res = 0;
				break;
		}
		return res;
	}
	

	/**
	 * Inverse of rotationToAngle; an angle other than 90, 180 or 270 maps to ROTATION_0.
	 */
	public int angleToRotation( int angle ) {
		int res = 0;

		switch( angle ) {
			case 90:
				res = Surface.ROTATION_90;
				break;
			case 180:
				res = Surface.ROTATION_180;
				break;
			case 270:
				res = Surface.ROTATION_270;
				break;
			case 0:
			default:
				res = Surface.ROTATION_0;
				break;
		}
		return res;
	}


	public void setCameraDisplayOrientation() {
		setCameraDisplayOrientation(currentCamera);
	}

	
	/**
	 * Stores cameraDegrees even on the old path, because prepareMediaRecorder needs it later.
	 * Above SDK 7 setDisplayOrientation takes the angle; older levels only get a portrait or
	 * landscape parameter. Any failure is logged and leaves the camera unchanged.
	 */
	public void setCameraDisplayOrientation(Camera camera) {

		if (this.isRecording) {
			Console.println("cannot set display orientation while recording");
		} else {
			try {
				this.cameraDegrees = getCameraRotationAngle(sdkVersion);

				if (sdkVersion > 7) {
					camera.setDisplayOrientation(this.cameraDegrees);
				} else {
					if (cameraDegrees == 90 || cameraDegrees == 270) {
						Camera.Parameters parameters = camera.getParameters();
						parameters.set("orientation", "portrait");
						camera.setParameters(parameters);
					} else {
						Camera.Parameters parameters = camera.getParameters();
						parameters.set("orientation", "landscape");
						camera.setParameters(parameters);
					}
				}

			} catch (Throwable t) {
				Console.println("Could not get rotation", t);
			}
		}
	}


	/**
	 * Among sizes no larger than the request in either dimension, picks the one closest in aspect
	 * ratio and keeps the first on ties. Returns null when none fits. Example: for 320x240, a
	 * 352x288 size is skipped and 320x240 matches exactly.
	 */
	private Camera.Size getBestPreviewSize( List<Camera.Size> preview_sizes, int width, int height ) {
		Size result = null;

		float dr = Float.MAX_VALUE;
		float ratio = ((float)width)/((float)height);
		for (Camera.Size size : preview_sizes) {
			float r = ((float)size.width)/((float)size.height);
			if (Math.abs(r-ratio) < dr && size.width <= width && size.height <= height ) {
				dr = Math.abs(r-ratio);
				result = size;
			}
		}
		return result;		
	}


	/**
	 * When no size fits inside the request, falls back to the size with the smallest summed width
	 * and height difference. Example: for 320x240, 352x288 scores 32+48 = 80.
	 */
	public Size getBestPreviewSizeForSize(List<Camera.Size> preview_sizes, int requested_width, int requested_height) {
		Size size = getBestPreviewSize( preview_sizes, requested_width, requested_height );

		if ( size == null ) {
			// If we cannot find one out right, let's try a best match
			Size best = null;
			for ( int i=0;i<preview_sizes.size();i++ ) {
				Size s = preview_sizes.get(i);
				if ( best == null ) {
					best = s;
				} else {
					int diff = Math.abs(s.width-requested_width)+Math.abs(s.height-requested_height);
					int best_diff = Math.abs(best.width-requested_width)+Math.abs(best.height-requested_height);
					if ( diff < best_diff ) {
						best = s;
					}
				}
			}

			Console.println( "Best preview size: "+best.width+"x"+best.height );
			size = best;
		}

		return size;
	}

	
	public void setVideoDuration(int video_duration) {
		this.videoDuration = video_duration;
	}


	public Uri getVideoUri() {
		return Uri.fromFile( model.getCurrentApplication().getFileStreamPath(videoRecordedFileName) );
	}


	public String getVideoRecordedFileName() {
		return videoRecordedFileName;
	}

	
	public void setVideoRecordedFileName(String video_recorded_file_name) {
		videoRecordedFileName = video_recorded_file_name;
	}

	
	/**
	 * Passes an ActivityInfo screen orientation constant straight to the root activity.
	 */
	public void setOrientationLock(int configuration_orientation) {
		model.getRootActivity().setRequestedOrientation( configuration_orientation );
	}

	
	/**
	 * Both branches request landscape, so the camera choice does not change the lock.
	 */
	public void setOrientationLock(boolean front_camera) {
		if ( front_camera ) {
			// Front camera always in landscape
			model.getRootActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
		} else {
			model.getRootActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
		}
	}

	/**
	 * The model restores the orientation the activity first requested; stopRecording and both
	 * destroy methods call this.
	 */
	public void releaseOrientationLock() {
		model.resetActivityToInitialRequestedOrientation();
	}
}

/*
 * Embeds a camera preview in a SurfaceView and records video from that camera with MediaRecorder
 * into files supplied by the controller's answer storage. Surface callbacks drive the camera:
 * creation opens, configures, orients and starts the preview; a change restarts it with a new
 * orientation; destruction releases the recorder and then the camera. Recording goes through
 * setRecordStarting, which builds a recorder on the unlocked preview camera, prepares it and
 * starts it. stopRecording turns the temporary output file into the recorded one. Layout centers
 * the preview at the recording aspect ratio, and the activity is locked to landscape while a
 * camera is held.
 */
package com.dorvovik.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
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

import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ui.controller.PreviewVideoInputController;
import com.dorvovik.ui.controller.Re4ctorViewController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@SuppressLint("ViewConstructor")
public class VideoCaptureMediaRecorderView extends ViewGroup implements SurfaceHolder.Callback, OnInfoListener {
	/**
	 * Read once when the class loads and used throughout to pick API paths: recording size,
	 * encoder setup, orientation hints and display rotation calls.
	 */
	private static final int sdkVersion = Build.VERSION.SDK_INT;
	public static final String REC_DATA_FILENAME_EXT = ".3gp";
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private MediaRecorder mediaRecorder;
	private FileOutputStream recordingOutputStream;
	private String tempFileName;
	private String videoRecordedFileName;
	private Camera currentCamera;
	/**
	 * Maximum clip length in seconds; createMediaRecorder multiplies it by 1000, so the default
	 * 120 gives a 120000 ms limit.
	 */
	private int videoDuration = 120;
	private boolean isRecording = false;
	/**
	 * Becomes true only when stopRecording ends an active recording.
	 */
	private boolean isRecordingFinished = false;
	private boolean frontFacingCameraEnabled = false;
	private boolean centerCameraViewEnabled = true;
	/**
	 * Used both as the recorder's video size and as the camera preview size; the constructor sets
	 * them per SDK level.
	 */
	private int recordingWidth = 320, recordingHeight = 240;
	private PreviewVideoInputController reactorViewController;
	private boolean cameraCurrentlyPreviewing = false;
	/**
	 * Last angle from getCameraRotationAngle, stored by setCameraDisplayOrientation;
	 * prepareMediaRecorder reuses it as the orientation hint of the saved file.
	 */
	private int cameraDegrees = 0;

	public VideoCaptureMediaRecorderView(final Context context, final boolean use_front_facing_camera) {
		super(context);
		// Below SDK 9 recording uses 176x144, otherwise 320x240.
		if (sdkVersion < 9) {
			recordingWidth = 176;
			recordingHeight = 144;
		} else {
			recordingWidth = 320;
			recordingHeight = 240;
		}
		this.frontFacingCameraEnabled = use_front_facing_camera;
		// The surface is added as the only child, which rescaleFrame later lays out as child 0.
		createVideoSurface(context);
		addView(surfaceView);
	}

	public void createVideoSurface(final Context ctx) {
		surfaceView = new SurfaceView(ctx);
		surfaceView.setKeepScreenOn(true);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Needs an open camera; it is unlocked first so the recorder can take it over. Setters follow
	 * the recorder's required order: sources, then format and encoders or a profile, then output
	 * file, size and limits. Any earlier temporary file is deleted before a new answer file is
	 * requested for the controller's object, and both recording flags are cleared.
	 */
	@SuppressLint("NewApi")
	public void createMediaRecorder() {
		currentCamera.unlock();

		mediaRecorder = new MediaRecorder();
		mediaRecorder.setCamera(currentCamera);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		if (sdkVersion < 8) {
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
		} else {
			// From SDK 8 one camcorder profile sets output format, encoders and bit rates,
			// replacing the three default setters.
			CamcorderProfile cpHigh = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
			mediaRecorder.setProfile(cpHigh);
		}

		try {
			if (tempFileName != null)
				deleteTempFile();
			File video_answer_file = reactorViewController.getSection().getReactorController().getAnswerStorage()
					.getNewVideoAnswerFile(reactorViewController.getObject().getObjectId());
			tempFileName = video_answer_file.getName();
			mediaRecorder.setOutputFile(video_answer_file.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Called after setProfile, so this size replaces the profile's frame size.
		mediaRecorder.setVideoSize(recordingWidth, recordingHeight);

		mediaRecorder.setOnInfoListener(this);

		mediaRecorder.setMaxDuration(videoDuration * 1000);

		isRecording = false;
		isRecordingFinished = false;

		mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());

	}

	/**
	 * Opens a camera only when none is held, so later calls from onLayout and surfaceCreated do
	 * nothing. From Gingerbread, each camera's info is scanned for CAMERA_FACING_FRONT; if none
	 * matches, currentCamera stays null. Older SDKs open the default camera and set a parameter on
	 * it.
	 */
	public void openCamera() {
		if (currentCamera == null) {
			setOrientationLock(frontFacingCameraEnabled); // keeping
			// orientation
			// during
			// recording
			// locked
			if (frontFacingCameraEnabled) {
				if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
					CameraInfo cameraInfo = new CameraInfo();
					int cameraCount = Camera.getNumberOfCameras();
					Console.println("cameraCount " + cameraCount);
					for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
						Camera.getCameraInfo(camIdx, cameraInfo);
						if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
							currentCamera = Camera.open(camIdx);
						}
					}
				} else {
					currentCamera = Camera.open();
					Parameters params = currentCamera.getParameters();
					params.set("camera-id", 2);
					currentCamera.setParameters(params);
				}
			} else {
				currentCamera = Camera.open();
			}
		}
	}

	/**
	 * Sets the preview size to the recording size and attaches the holder; an IOException from
	 * setPreviewDisplay is only printed.
	 */
	public void initCamera() {
		if (currentCamera != null) {
			try {
				Parameters params = currentCamera.getParameters();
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
		if (currentCamera != null)
			currentCamera.stopPreview();
		// Cleared even without a camera, so the flag always reads false after this call.
		cameraCurrentlyPreviewing = false;
	}

	/**
	 * Must run after createMediaRecorder and before start. Above SDK 8 the hint comes from
	 * cameraDegrees; for the front camera 90 and 270 are swapped (90 gives 270), and 0 or 180
	 * leave the hint unset. Exceptions are only printed.
	 */
	public void prepareMediaRecorder() {
		try {
			if (sdkVersion > 8) {
				if (frontFacingCameraEnabled) {
					if (cameraDegrees == 90) {
						mediaRecorder.setOrientationHint(270);
					} else if (cameraDegrees == 270) {
						mediaRecorder.setOrientationHint(90);
					}
				} else {
					mediaRecorder.setOrientationHint(cameraDegrees);
				}
			}
			mediaRecorder.prepare();
		} catch (Exception e) { // IllegalArgumentException,
			// IllegalStateException
			e.printStackTrace();
		}
	}

	/**
	 * Code 800 is MediaRecorder's max-duration event, raised by the limit from setMaxDuration; the
	 * controller is told to stop first, then notified that the limit was reached.
	 */
	public void onInfo(MediaRecorder mr, int what, int extra) {
		if (what == 800) {
			Console.println("Maximum Duration Reached");
			reactorViewController.invokeTarget("__stop");
			reactorViewController.invokeTarget("video_capture_max_duration_reach");
		}
	}

	/**
	 * Stops any recording first. The camera is locked back before release because
	 * createMediaRecorder unlocked it. Nulling it lets openCamera open a camera again.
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
	 * Runs before destroyPreviewCamera in surfaceDestroyed, so the recorder lets go of the camera
	 * before the camera is released; stopRecording does nothing when not recording.
	 */
	public void destroyMediaRecorder() {
		Console.println("destroyMediaRecorder()");
		stopRecording();
		if (mediaRecorder != null)
			mediaRecorder.release();
		releaseOrientationLock();
		mediaRecorder = null;
	}

	/**
	 * Order matters: open, set size and display, set orientation, then start preview. A failure
	 * such as no camera is printed and leaves the preview off.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		Console.println("media surfaceCreated()");
		try {
			openCamera();
			initCamera();
			setCameraDisplayOrientation(currentCamera);
			startCameraPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Console.println("media surfaceChanged(holder," + format + "," + width + "," + height + ")");
		try {
			// Orientation is recomputed with the preview stopped, then the preview restarts.
			stopCameraPreview();
			setCameraDisplayOrientation(currentCamera);
			startCameraPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Console.println("media surfaceDestroyed()");
		destroyMediaRecorder();

		destroyPreviewCamera();
	}

	/**
	 * Centers the child in the given bounds at the largest size that keeps the preview's aspect
	 * ratio, swapping width and height when the camera angle is 90 or 270. Example: bounds
	 * 800x480, angle 0, preview 320x240 give scales 2.5 and 2.0, so scale 2.0, size 640x480,
	 * placed from 80,0 to 720,480.
	 */
	private void rescaleFrame(int l, int t, int r, int b) {
		if (getChildCount() >= 0) {
			View child = getChildAt(0);

			int w = r - l;
			int h = b - t;

			int preview_width = recordingWidth;
			int preview_height = recordingHeight;

			try {
				int angle = getCameraRotationAngle(sdkVersion);
				switch (angle) {
				case 90:
				case 270:
					preview_width = recordingHeight;
					preview_height = recordingWidth;
					break;
				default:
					break;
				}
			} catch (Throwable t2) {
				Console.println("Could not get rotation", t2);
			}

			float scale_width = ((float) w) / preview_width;
			float scale_height = ((float) h) / preview_height;

			float scale = Math.min(scale_width, scale_height);

			preview_width = (int) (preview_width * scale);
			preview_height = (int) (preview_height * scale);

			int left = (w - preview_width) / 2;
			int top = (h - preview_height) / 2;
			int right = (w + preview_width) / 2;
			int bottom = (h + preview_height) / 2;

			child.layout(left, top, right, bottom);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Opens the camera (no effect if one is held); rescaling happens only when the bounds
		// changed.
		openCamera();

		if (changed) {
			rescaleFrame(l, t, r, b);
		}
	}

	public void closeOutputFile() {
		try {
			if (recordingOutputStream != null)
				recordingOutputStream.close();
			recordingOutputStream = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setPreviewStarting() {
		this.isRecording = false;
		this.isRecordingFinished = false;
	}

	/**
	 * Create, prepare and start must run in this order. If start fails, the recorder is released
	 * and isRecording stays false, because createMediaRecorder cleared it and startRecording never
	 * set it.
	 */
	public void setRecordStarting() {
		this.isRecording = true;
		this.isRecordingFinished = false;
		createMediaRecorder();
		prepareMediaRecorder();
		if (!startRecording()) {
			destroyMediaRecorder(); // Destroy if it could not start
		}
	}

	/**
	 * Returns true only when start() returned without throwing; errors are logged, not rethrown.
	 */
	public boolean startRecording() {
		Console.println("startRecording()");

		boolean success = false;
		try {
			if (mediaRecorder == null) {
				Console.w("Cannot start recording, mediaRecorder is null");
			} else {
				mediaRecorder.start();
				this.isRecording = true;
				this.isRecordingFinished = false;
				success = true;
			}
		} catch (Exception e) {
			Console.println("Could not start recording", e);
		}
		return success;
	}

	/**
	 * Acts only while isRecording. Stop and close errors are logged so the file hand-off still
	 * runs: the previous recorded file is deleted, the temporary file becomes the recorded one,
	 * and tempFileName is cleared so createMediaRecorder won't delete it.
	 */
	public void stopRecording() {
		Console.println("stopRecording()");

		if (isRecording) {
			releaseOrientationLock();
			this.isRecording = false;
			this.isRecordingFinished = true;

			try {
				mediaRecorder.stop();
			} catch (Exception e) {
				Console.println("Could not stop recording", e);
			}
			try {
				closeOutputFile();
			} catch (Exception e) {
				Console.println("Could not close recording output file", e);
			}

			if (videoRecordedFileName != null) {
				Re4ctorApplication.currentApp.deleteFile(videoRecordedFileName);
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

	public void switchCamera() {
		frontFacingCameraEnabled = !frontFacingCameraEnabled;
	}

	/**
	 * True only when a recorded name exists and its file exists with non-zero length; a missing
	 * name counts as not found.
	 */
	public boolean isRecordedFileFound() {
		boolean is_recorded_file_found = false;

		File file = null;
		try {
			file = getFilePath();
		} catch (FileNotFoundException e) {
		}

		if (file != null && file.exists() && file.length() > 0)
			is_recorded_file_found = true;
		return is_recorded_file_found;
	}

	public File getFilePath() throws FileNotFoundException {
		if (videoRecordedFileName == null) {
			throw new FileNotFoundException("Video not recorded yet!");
		} else {
			return Re4ctorApplication.currentApp.getFileStreamPath(videoRecordedFileName);
		}
	}

	public void reset() {
		this.isRecording = false;
		this.isRecordingFinished = false;
	}

	/**
	 * Any exception is swallowed, so callers can't tell whether deletion happened.
	 */
	public void deleteTempFile() {
		try {

			Re4ctorApplication.currentApp.deleteFile(tempFileName);
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the whole recorded file into memory in 4096-byte chunks; the stream is closed even
	 * when a read fails.
	 */
	public byte[] getRecordedData() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		FileInputStream fis = Re4ctorApplication.currentApp.openFileInput(videoRecordedFileName);
		try {
			for (;;) {
				int bytes_read = fis.read(buf);
				if (bytes_read == -1) {
					break;
				}
				baos.write(buf, 0, bytes_read);
			}
		} finally {
			fis.close();
		}
		return baos.toByteArray();
	}

	public void setCenterCameraViewEnabled(boolean center_camera_view_enabled) {
		this.centerCameraViewEnabled = center_camera_view_enabled;

	}

	public boolean isCenterCameraViewEnabled() {
		return this.centerCameraViewEnabled;
	}

	public String getOutputFormat() {
		return "video/3gpp";
	}

	/**
	 * Camera sensor angle minus display angle, wrapped into 0..359. The sensor angle defaults to
	 * 90 and, from SDK 9, is read from camera 0. Example: sensor 90 with display ROTATION_90 gives
	 * (90 - 90 + 360) % 360 = 0; with ROTATION_0 it gives 90.
	 */
	private int getCameraRotationAngle(final int sdk_version) {
		int camera_angle = 90;
		int config_orientation = getResources().getConfiguration().orientation;
		int display_rotation;
		int display_angle;

		if (sdk_version > 7) {
			display_rotation = ReactorController.reactorController.rootActivity.getWindowManager()
					.getDefaultDisplay().getRotation();
			display_angle = rotationToAngle(display_rotation);
		} else {
			@SuppressWarnings("deprecation")
			int orientation = ReactorController.reactorController.rootActivity.getWindowManager().getDefaultDisplay()
					.getOrientation();
			display_rotation = orientation;
			display_angle = rotationToAngle(display_rotation);

		}

		Console.println("getCameraRotationAngle() SDK_VERSION=" + sdk_version + " resources.config.orientation="
				+ config_orientation + " display_rotation=" + display_angle);

		if (sdk_version >= 9) {
			try {
				CameraInfo info = new CameraInfo();
				Camera.getCameraInfo(0, info);
				Console.println("CameraInfo facing=" + info.facing + " orientation=" + info.orientation);
				camera_angle = info.orientation;
			} catch (Throwable t) {
				Console.println("Can't get CameraInfo " + t.getMessage());
			}
		}

		// One device model gets an extra 90 degrees when its display rotation is 0 while the
		// configuration is landscape.
		if (Build.MODEL.equals("HTC ChaCha A810e") && display_rotation == Surface.ROTATION_0
				&& config_orientation == Configuration.ORIENTATION_LANDSCAPE) {
			display_angle += 90;
		}

		return (camera_angle - display_angle + 360) % 360;
	}

	/**
	 * ROTATION_0 and unknown values give 0.
	 */
	public int rotationToAngle(int rotation) {
		int angle = 0;
		switch (rotation) { // display_angle
		case Surface.ROTATION_90:
			angle = 90;
			break;
		case Surface.ROTATION_180:
			angle = 180;
			break;
		case Surface.ROTATION_270:
			angle = 270;
			break;
		default:
			angle = 0;
			break;
		}
		return angle;
	}

	/**
	 * Inverse of rotationToAngle; any angle other than 90, 180 or 270 gives ROTATION_0.
	 */
	public int angleToRotation(int angle) {
		int rotation = 0;
		switch (angle) {
		case 90:
			rotation = Surface.ROTATION_90;
			break;
		case 180:
			rotation = Surface.ROTATION_180;
			break;
		case 270:
			rotation = Surface.ROTATION_270;
			break;
		default:
			rotation = Surface.ROTATION_0;
			break;
		}
		return rotation;
	}

	public void setCameraDisplayOrientation() {
		setCameraDisplayOrientation(currentCamera);
	}

	/**
	 * Does nothing while recording. From SDK 8 the angle goes to setDisplayOrientation; older
	 * versions only get a portrait parameter for 90 and 270, landscape otherwise. A null camera
	 * throws inside the try and is only logged.
	 */
	public void setCameraDisplayOrientation(Camera camera) {
		if (isRecording)
			Console.println("cannot set display orientation while recording");
		else {
			try {
				cameraDegrees = getCameraRotationAngle(sdkVersion);

				if (sdkVersion > 7) {
					camera.setDisplayOrientation(cameraDegrees);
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
	 * Among sizes no larger than the request in both dimensions, picks the one whose aspect ratio
	 * is closest to width/height; null if none fits. Example: request 320x240 with 640x480,
	 * 352x288 and 320x240 gives 320x240, as the first two are too large.
	 */
	private Size getBestPreviewSize(final List<Size> preview_sizes, final int width, final int height) {
		Size result = null;
		float dr = Float.MAX_VALUE;
		float ratio = ((float) width) / height;

		for (Size size : preview_sizes) {
			float r = ((float) size.width) / size.height;

			if (Math.abs(r - ratio) < dr) {
				if (size.width <= width && size.height <= height) {
					dr = Math.abs(r - ratio);
					result = size;
				}
			}
		}

		return result;
	}

	/**
	 * When nothing fits, falls back to the size with the smallest sum of width and height
	 * differences; on a tie the earlier size stays. Example: request 320x240 with 352x288 (sum 80)
	 * and 640x480 (sum 560) gives 352x288. The list must be non-empty for the fallback.
	 */
	public Size getBestPreviewSizeForSize(final List<Size> preview_sizes, final int requested_width,
			final int requested_height) {
		Size size;
		size = getBestPreviewSize(preview_sizes, requested_width, requested_height);
		if (size == null) {
			Size best = null;
			int diff, best_diff;
			for (int i = 0; i < preview_sizes.size(); i++) {
				Size s = preview_sizes.get(i);
				if (best == null) {
					best = s;
				} else {
					diff = Math.abs(s.width - requested_width) + Math.abs(s.height - requested_height);
					best_diff = Math.abs(best.width - requested_width) + Math.abs(best.height - requested_height);
					if (diff < best_diff) {
						best = s;
					}
				}
			}
			Console.println("Best preview size: " + best.width + "x" + best.height);
			size = best;
		}
		return size;
	}

	public void setVideoDuration(final int video_duration) {
		this.videoDuration = video_duration;
	}

	/**
	 * Controllers of other types are ignored and the previous one stays; createMediaRecorder and
	 * onInfo need one to be set.
	 */
	public void setController(final Re4ctorViewController controller) {
		if (controller instanceof PreviewVideoInputController)
			reactorViewController = (PreviewVideoInputController) controller;
	}

	public Uri getVideoUri() {
		return Uri.fromFile(Re4ctorApplication.currentApp.getFileStreamPath(videoRecordedFileName));
	}

	public String getVideoRecordedFileName() {
		return videoRecordedFileName;
	}

	public void setVideoRecordedFileName(String video_recorded_file_name) {
		this.videoRecordedFileName = video_recorded_file_name;
	}

	public void setOrientationLock(final int configuration_orientation) {
		ReactorController.reactorController.getRootActivity().setRequestedOrientation(configuration_orientation);
	}

	/**
	 * Both camera choices lock the activity to landscape.
	 */
	public void setOrientationLock(boolean front_camera) {
		if (front_camera)
			ReactorController.reactorController.getRootActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			ReactorController.reactorController.getRootActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	/**
	 * Restores the root activity's initial requested orientation; used on stop and on both
	 * teardown paths.
	 */
	public void releaseOrientationLock() {
		ReactorController.reactorController.getRootActivity().resetToInitialRequestedOrientation();
	}

}

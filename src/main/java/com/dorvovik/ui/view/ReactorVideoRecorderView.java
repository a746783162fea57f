/*
 * Previews and records camera video with microphone audio into a private app file, using a
 * SurfaceView as its only child. When the surface is created, createMediaRecorder opens and
 * orients a camera through initCamera, configures the recorder and prepares it. When the surface
 * is destroyed, recording is stopped and the camera and recorder are released. startRecording and
 * stopRecording drive the isRecording and isRecordingFinished flags, and stopping closes the
 * output stream so the static helpers can read or delete the file. Layout scales the preview to
 * the baseWidth/baseHeight aspect, which initCamera and setCameraDisplayOrientation rewrite.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ReactorVideoRecorderView extends ViewGroup implements SurfaceHolder.Callback {

	/**
	 * Name of the file in private app storage that createMediaRecorder writes and
	 * getRecordedDataInputStream and deleteTempFiles open or remove.
	 */
	public static final String REC_DATA_FILENAME = "rec_video_tmp.3gp";
	
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	/**
	 * isRecording is true only between a successful start and the next stopRecording;
	 * isRecordingFinished is set by stopRecording and cleared by createMediaRecorder and
	 * startRecording.
	 */
	private boolean isRecording = false;
	private boolean isRecordingFinished = false;
	private MediaRecorder mediaRecorder;
    private boolean frontFacingCameraEnabled = false;
    private boolean centerCameraViewEnabled = true;
	private Camera currentCamera;
	
	/**
	 * Preview aspect used only for layout; starts at 640x480, is replaced by the chosen preview
	 * size and swapped for portrait angles.
	 */
	private int baseWidth = 640;
	private int baseHeight = 480;
	
	/**
	 * Size passed to setVideoSize and reported by getVideoWidth and getVideoHeight.
	 */
	private int recordingWidth = 320;
	private int recordingHeight = 240;

    /**
     * Degrees computed by the last successful setCameraDisplayOrientation; 0 until then.
     */
    private int rotation = 0;
	
	
	/**
	 * Its descriptor is handed to the recorder, so it must stay open until the recorder has
	 * stopped.
	 */
	private FileOutputStream recordingOutputStream;
	
	
	public ReactorVideoRecorderView(Context context, boolean use_front_facing_camera) {
		super(context);
		
		this.frontFacingCameraEnabled = use_front_facing_camera;
		
		createVideoSurface(context);
		addView(surfaceView);
	}




	
	public void createVideoSurface(Context ctx) {
		surfaceView = new SurfaceView(ctx);
		surfaceView.setKeepScreenOn(true);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Push-buffer surfaces are needed for camera preview on older platform versions; newer
		// ones ignore the setting.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

    /**
     * With angle 90 and 640x480 the result is 480x640; any other angle, or a size already taller
     * than wide, leaves the values unchanged.
     */
    public void setUpSurfaceRatio(int angle) {
        int w = baseWidth;
        int h = baseHeight;

        Console.println("ReactorVideoRecorderView setting up size from angle " + angle);

        if (angle == 90 && w > h) {
            baseWidth = h;
            baseHeight = w;
        } else {
            baseWidth = w;
            baseHeight = h;
        }


    }
	/**
	 * MediaRecorder requires this order: camera and sources first, then output format, then
	 * encoders and size, then output file and preview display, and prepare last.
	 */
	public void createMediaRecorder() {
		mediaRecorder = new MediaRecorder();

        // Must follow the recorder's creation because initCamera calls mediaRecorder.setCamera.
        initCamera();

		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mediaRecorder.setVideoSize(recordingWidth, recordingHeight);
		
		
		
		
		// MODE_PRIVATE replaces any earlier recording; open failures are only printed and setup
		// continues.
		try {
			recordingOutputStream = Re4ctorApplication.currentApp.openFileOutput(REC_DATA_FILENAME, Context.MODE_PRIVATE);
			mediaRecorder.setOutputFile(recordingOutputStream.getFD());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		 mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
		 
		 // A new recorder always starts in the not-recording state.
		 isRecording = false;
		 isRecordingFinished = false;
		 
		 try {
			mediaRecorder.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Recording is stopped before release so the output file is closed first.
	 */
	public void destroyMediaRecorder() {
		stopRecording();
		
		if (currentCamera != null) {
	         currentCamera.release();
		}
		if (mediaRecorder != null) {
			mediaRecorder.release();
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Console.println("surfaceCreated()");

		// Camera or recorder setup errors are printed here rather than thrown back into the
		// surface callback.
		try
		{
			createMediaRecorder();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Console.println("surfaceChanged(holder," + format + "," + width + "," + height + ")");

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Console.println("surfaceDestroyed()");
		
		// The stopRecording inside destroyMediaRecorder then does nothing, since isRecording is
		// already false.
		stopRecording();
		destroyMediaRecorder();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Console.println("ReactorVideoRecorderView.onLayout: " + changed + "," + l + "," + t + "," + r + "," + b);		
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);

			if (child == surfaceView) {
				// Child coordinates are relative to this view, so the area is passed as 0,0 to its
				// width and height.
				Rect rect = getVideoSurfacePosition(0,0,r-l,b-t);
				Console.println("Setting camera surface rect: " + rect.toShortString());
				child.layout(rect.left, rect.top, rect.right, rect.bottom);
			}
		}
	}

	
	/**
	 * Fits the base aspect inside the area and optionally centres it; for a 1080x1920 area and
	 * base 480x640, scale is min(2.25, 3)=2.25, giving 1080x1440 at top offset (1920-1440)/2=240.
	 */
	public Rect getVideoSurfacePosition(int l, int t, int r, int b) {
		float video_w = baseWidth;
		float video_h = baseHeight;
		
		float areaw = r - l;
		float areah = b - t;
		
		float scale = Math.min(areaw / video_w, areah / video_h);
		
		int destw = (int)(video_w * scale);
		int desth = (int)(video_h * scale);
		
		
		int posx = l;
		int posy = t;
		
		if (centerCameraViewEnabled) {
			posx += ((int)areaw - destw) / 2;
			posy += ((int)areah - desth) / 2;
		}
		
		
		Rect r2 = new Rect(posx, posy, posx + destw, posy + desth);
		return r2;
	}
	
	public Camera getCurrentCamera() {
		return currentCamera;
	}


    /**
     * On the front-facing path with CameraInfo, every camera is scanned and the last front-facing
     * one found ends up as currentCamera.
     */
    public void initCamera() {
        final int sdk_version = Build.VERSION.SDK_INT;


        if (frontFacingCameraEnabled) {
            if (sdk_version >= 9) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                final int cameraCount = Camera.getNumberOfCameras();
                for (int camIdx = 0; camIdx < cameraCount; camIdx++)
                {
                    Camera.getCameraInfo( camIdx, cameraInfo );
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT )
                    {
                        currentCamera = Camera.open(camIdx);

                        Camera.Parameters params = currentCamera.getParameters();
                        currentCamera.setParameters(params);

                    }
                }
            } else {
                // no CameraInfo API: select the front camera through the "camera-id" parameter
                currentCamera = Camera.open();

                Camera.Parameters params = currentCamera.getParameters();

                params.set("camera-id", 2);
                currentCamera.setParameters(params);
            }


        } else {


            currentCamera = Camera.open();
        }

        // Preview sizes are queried only from API 5; the size nearest 640x480 becomes the layout
        // aspect.
        if (sdk_version >= 5) {
            Camera.Size size = getBestPreviewSizeForSize(currentCamera.getParameters().getSupportedPreviewSizes(), 640, 480);
            baseWidth = size.width;
            baseHeight = size.height;
        }

        // Orientation is applied after the base size is chosen because setUpSurfaceRatio swaps
        // that size for 90 and 270 degrees.
        setCameraDisplayOrientation(currentCamera);

        currentCamera.getParameters();

        // The camera must be unlocked before MediaRecorder.setCamera so the recorder can take it
        // over.
        if (sdk_version >= 5) {
            currentCamera.unlock();
        }
        mediaRecorder.setCamera(currentCamera);

        // Makes onLayout reapply the new base size to the preview surface.
        requestLayout();

    }

	/**
	 * Nulling the stream makes a second call a no-op.
	 */
	public void closeOutputFile() {
		try
		{
			if (recordingOutputStream != null) {
				recordingOutputStream.close();
			}
			recordingOutputStream = null;
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns true only if start succeeded; the recorder must already be prepared by
	 * surfaceCreated.
	 */
	public boolean startRecording() {
		Console.println("startRecording()");
		boolean ret = false;
		try
		{
			if (mediaRecorder == null) {
				Console.w("Cannot start recording, mediaRecorder is null");
			} else {
				mediaRecorder.start();
				isRecording = true;
				isRecordingFinished = false;
				ret = true;
			}
		}
		catch (Exception e)
		{
			Console.println("Could not start recording", e);
		}
		return ret;
	}
	
	public void stopRecording() {
		Console.println("stopRecording()");
		// The guard makes repeated calls harmless, and flags change before stop so the finished
		// state holds even if stop throws.
		if (isRecording) {
			isRecording = false;
			isRecordingFinished = true;
			
			

			try
			{
				mediaRecorder.stop();
			}
			catch( Exception e )
			{
				Console.println("Could not stop recording", e);
			}

			try
			{
				// Closing after stop leaves a complete file for getRecordedData.
				closeOutputFile();
			}
			catch( Exception e )
			{
				Console.println("Could not close recording output file", e);
			}
		}
	}
	
	public boolean isRecording() {
		return isRecording;
	}
	
	public boolean isRecordingFinished() {
		return isRecordingFinished;
	}
	
	public boolean isFrontFacingCameraEnabled() {
		return frontFacingCameraEnabled;
	}
	public void setFrontFacingCameraEnabled(boolean frontFacingCameraEnabled) {
		this.frontFacingCameraEnabled = frontFacingCameraEnabled;
	}

    /**
     * The stream is associated with a temporary file name, which deleteTempFiles() removes.
     */
	public static FileInputStream getRecordedDataInputStream() throws FileNotFoundException {
		return Re4ctorApplication.currentApp.openFileInput(REC_DATA_FILENAME);
	}
	
	/**
	 * Deletion failures are deliberately swallowed.
	 */
	public static void deleteTempFiles() {
		try
		{
			Re4ctorApplication.currentApp.deleteFile(REC_DATA_FILENAME);
		}
		catch (Exception e)
		{
		}
	}

    /**
     * Reads the whole file into memory in 4096-byte chunks; the stream is closed in finally even
     * when a read throws, and a missing file throws FileNotFoundException.
     */
    public byte [] getRecordedData() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte [] buf = new byte[4096];
        FileInputStream fis = getRecordedDataInputStream();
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
	
	public void setCenterCameraViewEnabled(boolean center_camera_view_enabled) {
		centerCameraViewEnabled = center_camera_view_enabled;
	}
	
	public boolean isCenterCameraViewEnabled() {
		return centerCameraViewEnabled;
	}
	
	/**
	 * MIME type matching the THREE_GPP output format set in createMediaRecorder.
	 */
	public static String getOutputFormat() {
		return "video/3gpp";
	}

    /**
     * Degrees, in 0, 90, 180 or 270.
     */
    public int getImageOrientationAngle() {
        return getCameraRotationAngle(Build.VERSION.SDK_INT);
    }

    /**
     * The same angle as a Surface rotation index from 0 to 3.
     */
    public int getImageOrientationRotation() {
        return angleToRotation(getCameraRotationAngle(Build.VERSION.SDK_INT));
    }


    /**
     * Combines display rotation with the sensor orientation of the camera matching the selected
     * facing, giving the degrees that setCameraDisplayOrientation applies.
     */
    private int getCameraRotationAngle(final int sdk_version)
    {
        final int orientation = getResources().getConfiguration().orientation;

        int display_rotation = 0;
        // getRotation and the older getOrientation both yield Surface rotation values, which are
        // mapped to degrees.
        if(sdk_version > 7)
            display_rotation = rotationToAngle(ReactorController.reactorController.rootActivity.getWindowManager().getDefaultDisplay().getRotation());
        else
            display_rotation = rotationToAngle(ReactorController.reactorController.rootActivity.getWindowManager().getDefaultDisplay().getOrientation());

        // Used below API 9 or when no camera with the wanted facing exists.
        int camera_angle = 90;

        if(sdk_version >= 9)
        {
            try
            {
                Camera.CameraInfo info = new Camera.CameraInfo();
                // The camera with the selected facing is queried, matching the one initCamera opens;
                // if none is found or the query fails, 90 degrees is assumed.
                final int wanted_facing = frontFacingCameraEnabled ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
                final int cameraCount = Camera.getNumberOfCameras();
                for (int camIdx = 0; camIdx < cameraCount; camIdx++)
                {
                    Camera.getCameraInfo( camIdx, info );
                    if (info.facing == wanted_facing)
                    {
                        Console.println("CameraInfo facing=" + info.facing + " orientation=" + info.orientation);
                        camera_angle = info.orientation;
                        // The back camera takes the first match; for the front camera the loop
                        // continues, so the last match wins, as in initCamera.
                        if (!frontFacingCameraEnabled) break;
                    }
                }
            }
            catch(Throwable t)
            {
                Console.println("Can't get CameraInfo " + t.getMessage());
            }
        }


        // For the back camera, sensor 90 with display 270 gives (90-270+360)%360=180.
        int angle = display_rotation;
        // The back camera subtracts display rotation from sensor orientation modulo 360.
        if (!frontFacingCameraEnabled)
            return (camera_angle - angle + 360) % 360;
        // The front camera adds display rotation to sensor orientation and negates the result modulo 360. For
        // example, a sensor at 90 and a display at 90 give (90+90)%360=180, and (360-180)%360=180.
        int facing_compensated = (camera_angle + angle) % 360;
        return (360 - facing_compensated) % 360;
    }

    /**
     * Unrecognised rotation values map to 0 degrees.
     */
    public int rotationToAngle(int rotation) {
        int angle = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                angle = 0;
                break;

            case Surface.ROTATION_90:
                angle = 90;
                break;

            case Surface.ROTATION_180:
                angle = 180;
                break;

            case Surface.ROTATION_270:
                angle = 270;
                break;
        }
        return angle;
    }

    /**
     * Inverse of rotationToAngle; any angle other than 0, 90, 180 or 270 maps to 0.
     */
    public int angleToRotation(int angle) {
        switch (angle) {
            case 0:
                return 0;
            case 90:
                return 1;
            case 180:
                return 2;
            case 270:
                return 3;
        }
        return 0;
    }



    /**
     * Skipped while recording; any failure is logged and leaves the camera unchanged.
     */
    public void setCameraDisplayOrientation(Camera camera)
    {
        int sdk_version = Build.VERSION.SDK_INT;

        if(isRecording)
        {
            Console.println("cannot set display orientation while recording");
            return;
        }

        try
        {

            int degrees = getCameraRotationAngle(sdk_version);

            Console.println("setting rotation to " + degrees);

            // Stored before the camera call, so it holds the computed angle even if the call then
            // throws.
            rotation = degrees;

            // compensate camera view surface size
            if(degrees == 90 || degrees == 270) {
                setUpSurfaceRatio(90);
            } else {
                setUpSurfaceRatio(0);
            }



            // API 8 and later use setDisplayOrientation; earlier versions only get a portrait or
            // landscape parameter.
            if(sdk_version > 7)
                camera.setDisplayOrientation(degrees);
            else
            {
                if(degrees == 90 || degrees == 270)
                {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.set("orientation", "portrait");
                    camera.setParameters(parameters);
                }
                else
                {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.set("orientation", "landscape");
                    camera.setParameters(parameters);
                }
            }
        }
        catch(Throwable t)
        {
            Console.println("Could not get rotation", t);
        }
    }


	/**
	 * The list must be non-empty: with none, best stays null and the final log line throws
	 * NullPointerException.
	 */
	public Camera.Size getBestPreviewSizeForSize(List<Camera.Size> preview_sizes, int requested_width, int requested_height) {
		Camera.Size best = null;
		
		
		for (int i = 0; i < preview_sizes.size(); i++) {
			Camera.Size s = preview_sizes.get(i);
			
			Console.println("Available preview size: " + s.width + "x" + s.height);
			
			if (best == null) 
			{
				best = s;
			} else
			{
				// Distance is the sum of absolute width and height differences; for 640x480, a
				// 720x480 size scores 80 and beats 640x360 at 120, and ties keep the earlier size.
				int diff = 
						Math.abs(s.width - requested_width) + 
						Math.abs(s.height - requested_height);
				
				
				int best_diff = 
						Math.abs(best.width - requested_width) + 
						Math.abs(best.height - requested_height);			
				
				if (diff < best_diff) {
					best = s;
				}
			}
		}
		
		Console.println("Best preview size: " + best.width + "x" + best.height);
		
		return best;
	}


    public int getVideoHeight() {
        return recordingHeight;
    }

    public int getVideoWidth() {
        return recordingWidth;
    }

    /**
     * Degrees from the last successful orientation setup, not a Surface rotation index.
     */
    public int getVideoRotation() {
        return rotation;
    }
}

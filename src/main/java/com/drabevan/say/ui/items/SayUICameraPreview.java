/*
 * Shows a live camera preview inside a custom layout and captures one JPEG photo at a time,
 * swapping the preview surface for a still image once the photo arrives. The constructor opens the
 * camera early, choosing a preview size from the display dimensions so the first layout can size
 * the surface. The surface callbacks then attach the preview display, apply format, size and
 * orientation, and start previewing. The orientation helpers combine the display rotation with the
 * camera sensor angle. The fields previewCamera, cameraCurrentlyPreviewing and imageData are
 * shared state: orientation changes are refused while previewing, and preview restarts are
 * suppressed while a captured photo is held, until restartCamera clears it.
 */
package com.drabevan.say.ui.items;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.drabevan.say.ui.interfaces.SayUICameraPreviewCallback;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.dorvovik.Console;

import java.util.List;

/**
 * A simple wrapper around a Camera and a SurfaceView that renders a centered preview of the Camera
 * to the surface.
 */
public class SayUICameraPreview extends ViewGroup implements SurfaceHolder.Callback, Camera.PictureCallback {
    /**
     * Null whenever the camera is closed; startCamera opens a camera only when this is null, and
     * stopCamera releases it and sets it back to null.
     */
    public Camera previewCamera;
    /**
     * A non-null list tells onLayout that a camera is open, so it reads the camera's preview size
     * instead of the view's own size.
     */
    List<Camera.Size> availableSizes = null;
    /**
     * Chosen once in startCamera and reused by surfaceChangedInternal as both the preview size and
     * the picture size.
     */
    Camera.Size previewSize = null;
    SurfaceView surfaceView;
    private SayUICameraPreviewCallback previewCallback;
    private SayUIInterface model;
    boolean cameraCurrentlyOpen = false;
    /**
     * Guards setCameraDisplayOrientation, which does nothing while this is true, so callers stop
     * the preview and clear it first.
     */
    boolean cameraCurrentlyPreviewing = false;
    /**
     * Non-null from the moment a photo arrives until restartCamera; while set, surface changes and
     * resizes do not restart the preview.
     */
    byte[] imageData;
    private int previewFormat;
    private String previewFormatString;

    public SayUICameraPreview(Context context, SayUICameraPreviewCallback callback, SayUIInterface model) {
        super(context);

        previewCallback = callback;
        this.model = model;
        try {
            // The camera is opened here, before any surface exists, so the supported sizes and
            // previewSize are known by the first layout pass.
            surfaceView = new CameraSurfaceView(getContext());
            final SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
            // Push buffers are the surface type older platforms need for a camera preview; newer
            // ones set it automatically.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            addView(surfaceView);
            startCamera();
        } catch (Throwable e) {
            Console.println("Could not start camera", e);
        }
    }

    // Picks the size whose width and height are closest to the requested ones
    public Camera.Size getPreviewSizeForCamera(List<Camera.Size> preview_sizes, int requested_width, int requested_height) {
        Camera.Size best = null;

        for (int i = 0; i < preview_sizes.size(); i++) {
            Camera.Size s = (Camera.Size) preview_sizes.get(i);

            Console.println("Available preview size: " + s.width + "x" + s.height);

            if (best == null) {
                best = s;
            } else {
                // Distance is the sum of the width and height gaps; for a 1080x1920 request,
                // 1920x1080 scores 840+840=1680 and 1280x720 scores 200+1200=1400, so 1280x720
                // wins.
                int diff = Math.abs(s.width - requested_width) + Math.abs(s.height - requested_height);
                int best_diff = Math.abs(best.width - requested_width) + Math.abs(best.height - requested_height);

                if (diff < best_diff) {
                    best = s;
                }
            }
        }

        // An empty list leaves best null, so this line throws a NullPointerException, which
        // startCamera's catch absorbs.
        Console.println("Best preview size: " + best.width + "x" + best.height);

        return (best);
    }

    public Camera.Size getBestPreviewSizeForCamera(List<Camera.Size> available_preview_sizes, int requested_width, int requested_height) {
        Camera.Size best = null;
        Console.println("Requested: " + requested_width + "x" + requested_height);
        // Width over height, so a portrait 1080x1920 display gives 0.5625.
        float suitable_aspect_ratio = requested_width / (float) requested_height;
        Console.println("suitable aspect ratio:" + suitable_aspect_ratio);

        for (int i = 0; i < available_preview_sizes.size(); i++) {
            Camera.Size s = available_preview_sizes.get(i);

            Console.println("Available preview size: " + s.width + "x" + s.height);

            // The first size becomes the baseline, so it is returned when no later size passes
            // either test below.
            if (best == null) {
                best = s;
            } else {
                float aspect_ratio = (float) s.width / s.height;
                float previous_best_ratio = (float) best.width / best.height;
                float diff = Math.abs(suitable_aspect_ratio - aspect_ratio);
                float best_diff = Math.abs(suitable_aspect_ratio - previous_best_ratio);
                Console.println("aspect_ratio:" + aspect_ratio + ", diff: " + diff + ", best_diff: " + best_diff);
                // A closer ratio wins only when the candidate's width is no larger than the
                // requested height; with 1080x1920 requested, 640x480 (ratio 1.333, gap 0.771)
                // beats 1920x1080 (gap 1.215) because 640 <= 1920.
                if (diff < best_diff && s.width <= requested_height) {
                    best = s;
                    Console.println("selected");
                } else if (diff == best_diff && s.width == requested_width) {
                    best = s;
                    Console.println("selected");
                }
            }
        }

        Console.println("Best preview size: " + best.width + "x" + best.height);

        return (best);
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

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Console.println("onLayout1");
        // Only the first child, the surface view, is positioned, and only when the bounds actually
        // changed.
        if (changed && getChildCount() > 0) {
            Console.println("onLayout2");
            final View child = getChildAt(0);

            Console.println("view dimensions: (" + l + "," + t + ")-(" + r + "," + b + ")");

            final int w = r - l;
            final int h = b - t;

            // With no camera open, the aspect ratio below is h/w, so the child fills the full
            // width at height h.
            int preview_width = w;
            int preview_height = h;

            if (availableSizes != null) {
                final int sdk_version = android.os.Build.VERSION.SDK_INT;
                // Reads the preview size the camera actually has, which startCamera set from
                // previewSize.
                final Camera.Parameters parameters = previewCamera.getParameters();
                preview_width = parameters.getPreviewSize().width;
                preview_height = parameters.getPreviewSize().height;

                // Swap width and height when the camera image is rotated by 90 or 270 degrees
                try {
                    // A 90 or 270 degree rotation shows the landscape sensor image upright in
                    // portrait, so its width and height are swapped for layout.
                    switch (getCameraRotationAngle(sdk_version)) {
                        case 90:
                        case 270:
                            preview_width = parameters.getPreviewSize().height;
                            preview_height = parameters.getPreviewSize().width;
                            break;
                    }
                } catch (Throwable e) {
                    Console.println("Could not get rotation", e);
                }
            }

            // Center the child SurfaceView vertically within the display.
            float aspect_ratio = (float) preview_height / preview_width;
            Console.println("aspect ratio:" + aspect_ratio + ", preview dim: " + preview_width + "x" + preview_height);
            // Example: a 640x480 preview rotated by 90 becomes 480x640, ratio 1.333, so a
            // 720-pixel-wide view gets a 960-pixel-tall child.
            int new_height = (int) (w * aspect_ratio);
            Console.println("new view dimensions: (0,0)-(" + w + "," + new_height + ")");

            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            int y = 0;
            // Centering uses the full display height, not this view's height; a 1280-pixel display
            // with a 960-pixel child gives y=160, and a child taller than the display stays at
            // y=0.
            if ((float) dm.heightPixels / new_height > 1) {
                y = (dm.heightPixels - new_height) / 2;
            }
            child.layout(0, y, w, new_height + y);
        }
    }

    public void startCamera() {
        try {
            // Both the constructor and surfaceCreated call this, and the null check makes the
            // second call a no-op while a camera is open.
            if (previewCamera == null) {
                Console.println("Opening camera");
                previewCamera = Camera.open();
                // Orientation is set before any preview starts, since setCameraDisplayOrientation
                // skips its work while previewing.
                setCameraDisplayOrientation(previewCamera);
                availableSizes = previewCamera.getParameters().getSupportedPreviewSizes();

                DisplayMetrics dm = new DisplayMetrics();
                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(dm);
                // Display width and height are passed in their current orientation, so portrait
                // screens request a portrait shape.
                previewSize = getBestPreviewSizeForCamera(availableSizes, dm.widthPixels, dm.heightPixels);

                // fall back to the closest size when the chosen one is not a supported picture size
                if (!isPreviewSizeInSupportedPictureSize(previewSize)) {
                    // The fallback matters because surfaceChangedInternal later sets the picture
                    // size to these same dimensions.
                    previewSize = getPreviewSizeForCamera(availableSizes, dm.widthPixels, dm.heightPixels);
                }
                final Camera.Parameters parameters = previewCamera.getParameters();
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                previewCamera.setParameters(parameters);
                // Triggers onLayout, which can now size the child from the new preview size.
                requestLayout();
                cameraCurrentlyOpen = true;
            }
        } catch (Throwable t) {
            Console.println("Could not open camera", t);
        }

    }


    /**
     * Exact width-and-height match against the camera's supported picture sizes; any mismatch
     * returns false.
     */
    private boolean isPreviewSizeInSupportedPictureSize(Camera.Size preview_size) {
        final Camera.Parameters parameters = previewCamera.getParameters();
        List<Camera.Size> available_picture_sizes = parameters.getSupportedPictureSizes();
        for (Camera.Size s : available_picture_sizes) {
            if (preview_size.height == s.height && preview_size.width == s.width) {
                return true;
            }
        }
        return false;
    }

    public void stopCamera() {
        try {
            if (previewCamera != null) {
                // Preview is stopped before release, and every field below is reset even when no
                // camera was open.
                previewCamera.stopPreview();
                previewCamera.release();
            }
            previewCamera = null;
            availableSizes = null;
            cameraCurrentlyOpen = false;
            cameraCurrentlyPreviewing = false;

        } catch (Throwable t) {
            Console.println("Could not stop camera", t);
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Reopens the camera if surfaceDestroyed released it; the holder then becomes the
            // preview target.
            startCamera();
            Console.println("Setting camera preview display");
            previewCamera.setPreviewDisplay(holder);

        } catch (Throwable t) {
            Console.println("Could not setPreviewDisplay on camera", t);
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the camera whenever the surface goes away; a new surface reopens it through
        // surfaceCreated.
        stopCamera();

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        try {
            Console.println("surfaceChanged to " + w + "x" + h);
            // The wrapper catches every Throwable, so a failure here only gets logged and the
            // preview stays stopped.
            surfaceChangedInternal(holder, format, w, h);

        } catch (Throwable e) {
            Console.println("Could not perform surfaceChanged", e);
        }

    }

    public void surfaceChangedInternal(SurfaceHolder holder, int format, int w, int h) {
        Console.println("surfaceChanged: " + w + " " + h);

        final Camera.Parameters parameters = previewCamera.getParameters();

        // Save the camera preview format and preview size string for later use
        previewFormat = parameters.getPreviewFormat();
        previewFormatString = parameters.get("preview-format");

        final Camera.Size chosen_size = previewSize;

        final String modelName = android.os.Build.MODEL;

        parameters.setJpegQuality(75);
        parameters.setPictureFormat(ImageFormat.JPEG);
        // Picture size equals previewSize, which startCamera made sure was a supported picture
        // size when one matched.
        parameters.setPictureSize(chosen_size.width, chosen_size.height);
        requestLayout();

        previewSize = chosen_size;
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        // Preview size is written again in the same parameter set, so the camera receives all
        // settings in one setParameters call.
        previewCamera.setParameters(parameters);

        // Applied before startPreview below, because it has no effect once
        // cameraCurrentlyPreviewing is true.
        setCameraDisplayOrientation(previewCamera);

        // While a captured photo is held, the still image stays visible and the live preview is
        // not restarted.
        if (imageData == null) {

            if (previewCallback.getImagePreview() != null) {
                previewCallback.getImagePreview().setVisibility(View.GONE);
            }
            surfaceView.setVisibility(View.VISIBLE);
            previewCamera.startPreview();
            cameraCurrentlyPreviewing = true;
        }
    }

    public int getImageOrientationAngle() {
        final int sdk_version = android.os.Build.VERSION.SDK_INT;
        return getCameraRotationAngle(sdk_version);
    }

    public int getImageOrientationRotation() {
        final int sdk_version = android.os.Build.VERSION.SDK_INT;
        return angleToRotation(getCameraRotationAngle(sdk_version));
    }

    private int getCameraRotationAngle(int sdk_version) {

        // Used only in the single-device adjustment below.
        final int app_orientation = getResources().getConfiguration().orientation;

        // unrotate by screen rotation
        int display_rotation = 0;
        // getRotation is used above SDK 7 and the older getOrientation below that; both are
        // converted to degrees.
        if (sdk_version > 7) {
            display_rotation = rotationToAngle(model.getRootActivity().getWindowManager().getDefaultDisplay().getRotation());
        } else {
            display_rotation = rotationToAngle(model.getRootActivity().getWindowManager().getDefaultDisplay().getOrientation());
        }

        Console.println("getCameraRotationAngle() SDK_VERSION=" + sdk_version + " resources.config.orientation=" + app_orientation + " display_rotation=" + display_rotation);

        // get camera info
        int camera_angle = 90;
        if (sdk_version >= 9) {
            try {
                Camera.CameraInfo info = new Camera.CameraInfo();
                // Always queries camera id 0, the one Camera.open() returns.
                Camera.getCameraInfo(0, info);
                Console.println("CameraInfo facing=" + info.facing + " orientation=" + info.orientation);

                camera_angle = info.orientation;

            } catch (Throwable t) {
                Console.println("Can't get CameraInfo " + t.getMessage());
            }

        }
        int angle = display_rotation;
        // For one specific device model, a landscape configuration reporting zero display rotation
        // is treated as an extra 90 degrees.
        if (Build.MODEL.equals("HTC ChaCha A810e") && display_rotation == 0 && app_orientation == Configuration.ORIENTATION_LANDSCAPE) {
            angle += 90;
        }

        // Sensor angle minus display angle, kept in 0..359; sensor 90 gives 90 at rotation 0, 0 at
        // rotation 90, and 180 at rotation 270.
        return (camera_angle - angle + 360) % 360;
    }

    /**
     * Surface.ROTATION_* constants to degrees; ROTATION_0 and any unknown value give 0.
     */
    public int rotationToAngle(int rotation) {
        int angle = 0;
        switch (rotation) {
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
     * Inverse of rotationToAngle; any angle other than 90, 180 or 270 maps to ROTATION_0.
     */
    public int angleToRotation(int angle) {
        int rotation = Surface.ROTATION_0;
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
        }
        return rotation;
    }

    public void setCameraDisplayOrientation(Camera camera) {

        final int sdk_version = android.os.Build.VERSION.SDK_INT;

        // Callers that need a new orientation stop the preview and clear this flag first, as
        // restartCamera and CameraSurfaceView do.
        if (cameraCurrentlyPreviewing) {
            Console.println("cannot set display orientation while previewing");
        } else {
            try {
                int degrees = getCameraRotationAngle(sdk_version);

                // setDisplayOrientation takes degrees directly above SDK 7; older platforms get
                // only a portrait or landscape parameter.
                if (sdk_version > 7) {
                    camera.setDisplayOrientation(degrees);
                } else {
                    if (degrees == 90 || degrees == 270) {
                        final Camera.Parameters parameters = camera.getParameters();
                        parameters.set("orientation", "portrait");
                        camera.setParameters(parameters);
                    } else {
                        final Camera.Parameters parameters = camera.getParameters();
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
     * The third argument is the JPEG callback, so onPictureTaken receives compressed data in the
     * JPEG format set in surfaceChangedInternal.
     */
    public void captureImage() {
        previewCamera.takePicture(null, null, this);
    }

    public byte[] getImageData() {
        return imageData;
    }

    @Override
    public void onPictureTaken(byte[] img_data, Camera camera) {
        // The live preview is frozen and hidden, and the captured bytes are shown as a bitmap
        // built by the callback.
        previewCamera.stopPreview();
        Console.println("Picture data: " + img_data.length);
        imageData = img_data;

        surfaceView.setVisibility(View.GONE);
        previewCallback.getImagePreview().setImageBitmap(previewCallback.createScaledRotatedBitmap(img_data));
        previewCallback.getImagePreview().setVisibility(View.VISIBLE);

        // The callback is notified only after imageData is set and the still image is visible.
        previewCallback.onPictureTaken(img_data, camera);
    }

    public void restartCamera() {
        if (previewCallback != null && surfaceView != null) {
            previewCallback.getImagePreview().setVisibility(View.GONE);
            surfaceView.setVisibility(View.VISIBLE);
        }

        // With a camera open, the preview restarts so the current orientation is applied.
        if (previewCamera != null) {
            previewCamera.stopPreview();
            cameraCurrentlyPreviewing = false;
            setCameraDisplayOrientation(previewCamera);
            previewCamera.startPreview();
            cameraCurrentlyPreviewing = true;
        } else {
            // With no camera, startCamera only opens and configures it; the preview starts later
            // in surfaceChangedInternal or on a surface resize.
            startCamera();
            previewCallback.getImagePreview().setVisibility(View.GONE);
            surfaceView.setVisibility(View.VISIBLE);
        }
        // Clearing the held photo lets later surface changes and resizes restart the preview
        // again.
        imageData = null;
    }

    public Camera getPreviewCamera() {
        return previewCamera;
    }

    public boolean isCameraOpen() {
        return (cameraCurrentlyOpen);
    }

    public int getPreviewFormat() {
        return previewFormat;
    }

    public String getPreviewFormatString() {
        return previewFormatString;
    }

    public class CameraSurfaceView extends SurfaceView {
        public CameraSurfaceView(Context context) {
            super(context);
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            // Configuration changes are forwarded to the callback without calling the superclass.
            previewCallback.onConfigurationChanged(newConfig);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // A resize restarts the preview so orientation is reapplied, unless a captured photo
            // is being shown; exceptions from the camera are ignored.
            if (previewCamera != null && imageData == null) {
                try {
                    previewCamera.stopPreview();
                    cameraCurrentlyPreviewing = false;
                    setCameraDisplayOrientation(previewCamera);
                    previewCamera.startPreview();
                    cameraCurrentlyPreviewing = true;
                } catch (Exception e) {
                }
            }

            Console.println("Surface onSizeChanged: " + w + "x" + h + " " + oldw + "x" + oldh);
            // The callback sees every resize, including ones where the preview was not restarted.
            previewCallback.onCameraSurfaceViewSizeChanged(w, h, oldw, oldh);

        }
    }

}

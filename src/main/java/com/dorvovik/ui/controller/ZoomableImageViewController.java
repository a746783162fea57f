package com.dorvovik.ui.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Build;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorvovik.Console;
import com.dorvovik.content.XmlObject;
import com.dorvovik.content.ZoomableImageItem;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Shows one image that can be panned and pinch-zoomed within min and max scale limits.
 */
public class ZoomableImageViewController extends Re4ctorViewController
		implements View.OnTouchListener {

	private LinearLayout imageLayout;

	private MotionCoordinates motion_coords = null;

	/**
	 * Each layout reruns initializeImageLayout, so the minimum scale follows the frame size as it
	 * changes.
	 */
	final ImageView iv = new ImageView(getContext()) {
		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			super.onLayout(changed, left, top, right, bottom);

			ZoomableImageViewController.this.initializeImageLayout();
		}
	};

	// Matrices used to move and zoom image
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	// Image Parameters
	float imageWidth;
	float imageHeight;

	float frameWidth;
	float frameHeight;

	int min_zoom_mode;
	float min_zoom_scale;
	float max_zoom_scale;

	boolean isImageInitialized = false;

	// Modes
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;

	int mode = NONE;

	// Remember some things for zooming
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;

	/*
	 * Minimum scale computed at the last layout.
	 */
	float current_min_scale = -1f;

	@Override
	public View createContentView() {

		// Multi-touch coordinates need ECLAIR or later; below it motion_coords stays null and
		// pinch spacing is fixed at 1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			motion_coords = this.new MotionCoordinates();
		}

		Context context = getContext();
		this.imageLayout = new LinearLayout(context);
		this.imageLayout.setOrientation(LinearLayout.VERTICAL);

		ZoomableImageItem imageItem = new ZoomableImageItem(contentObject.objectId);
		try {
			imageItem.parseMapXML((XmlObject)contentObject);

			this.min_zoom_mode = imageItem.getMinZoomMode();
			this.min_zoom_scale = imageItem.getMinZoomLevel();
			this.max_zoom_scale = imageItem.getMaxZoomLevel();

		} catch (XmlPullParserException e) {
			Console.println("Failed to parse ZoomableImageItem");
			// After a parse failure the empty image view is returned; initializeImageLayout sees
			// no drawable and does nothing.
			return iv;
		} catch (IOException e) {
			Console.println("IOException while trying to parse ZoomableImageItem");
			return iv;
		}

		Bitmap image = getSection().getBitmapImage(imageItem.getImageId());
		iv.setImageBitmap(image);
		iv.setScaleType(ImageView.ScaleType.MATRIX);
		iv.setImageMatrix(matrix);
		iv.setOnTouchListener(this);

		return iv;
	}

	/*
	 * Minimum zoom scale makes sure the image ends up being in min_zoom_mode
	 * after scaling.
	 */
	private void initializeImageLayout() {
		// No image was set, e.g. when parsing the item failed
		if (iv.getDrawable() == null)
			return;

		imageWidth = iv.getDrawable().getIntrinsicWidth();
		imageHeight = iv.getDrawable().getIntrinsicHeight();

		frameWidth = iv.getWidth();
		frameHeight = iv.getHeight();

		// E.g. a 400x300 frame and a 200x200 image give ratios 2 and 1.5: mode 1 scales by 2, mode
		// 2 by 1.5.
		float frame_image_mw_ratio = frameWidth / imageWidth;
		float frame_image_mh_ratio = frameHeight / imageHeight;

		float minScale;
		// Initialize minimum zoom scale: mode 1 fills the frame, mode 2 fits inside it
		if (min_zoom_mode == 1) {
			minScale = Math.max(frame_image_mw_ratio, frame_image_mh_ratio);
		} else if (min_zoom_mode == 2) {
			minScale = Math.min(frame_image_mw_ratio, frame_image_mh_ratio);
		} else {
			minScale = min_zoom_scale;
		}

		/*
		 * Set the scale on the first layout, or when the image is still at the
		 * previous minimum scale.
		 */
		if (!isImageInitialized || getCurrentScale() == current_min_scale) {

			matrix.setScale(minScale, minScale);

			isImageInitialized = true;
		}

		current_min_scale = minScale;

		/*
		 * Translates the image's position to be centered according to its
		 * scaled size.
		 */
		relocateImage();

		iv.setImageMatrix(matrix);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		ImageView view = (ImageView) v;
		view.setScaleType(ImageView.ScaleType.MATRIX);

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Spacing of 5 pixels or less is too small for a reliable scale ratio, so zoom does
			// not start.
			if (oldDist > 5f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			relocateImage();

			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);

				/*
				 * Drag only while the view's left edge is not further left
				 * than -392.
				 */
				if (view.getLeft() >= -392)
					matrix.postTranslate(event.getX() - start.x, event.getY()
							- start.y);
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 5f) {
					matrix.set(savedMatrix);

					float scale = (newDist / oldDist);

					// Check zoom level constraints
					if (getCurrentScale() * scale < current_min_scale) {
						scale = (current_min_scale / getCurrentScale());
					} else if (getCurrentScale() * scale > max_zoom_scale) {
						scale = (max_zoom_scale / getCurrentScale());
					}

					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		}

		view.setImageMatrix(matrix);

		return true;
	}

	private float getCurrentScale() {
		float[] values = new float[9];
		matrix.getValues(values);

		// Only the X scale is read; both axes are always scaled equally here.
		return values[Matrix.MSCALE_X];
	}

	/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event) {

		return motion_coords != null ? motion_coords.getSpacing(event) : 1f;
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event) {
		if (motion_coords != null) {
			point.set(motion_coords.getMidPoint(event));
		} else {
			point.set(iv.getWidth() / 2, iv.getHeight() / 2);
		}
	}

	/**
	 * Snaps translation so no gap shows at the top or left edge, and centers the image along an
	 * axis where it is smaller than the frame.
	 */
	private void relocateImage() {

		float[] values = new float[9];
		matrix.getValues(values);

		float x = values[Matrix.MTRANS_X];
		float y = values[Matrix.MTRANS_Y];

		float initial_dx = x;
		float initial_dy = y;

		float scaledImageWidth = imageWidth * getCurrentScale();
		float scaledImageHeight = imageHeight * getCurrentScale();

		// Make sure we can't scroll past image boundaries
		if (x > 0)
			x = 0;
		if (y > 0)
			y = 0;

		if (x + scaledImageWidth < frameWidth) {
			/*
			 * If the scaled image is wider than the frame, align its right
			 * side with the frame, else center it in the frame.
			 */
			if (scaledImageWidth > frameWidth)
				x = frameWidth - scaledImageWidth;
			else
				x = (frameWidth / 2) - (scaledImageWidth / 2);
		}

		if (y + scaledImageHeight < frameHeight) {
			/*
			 * If the scaled image is taller than the frame, align its bottom
			 * side with the frame, else center it in the frame.
			 */
			if (scaledImageHeight > frameHeight)
				y = frameHeight - scaledImageHeight;
			else
				y = (frameHeight / 2) - (scaledImageHeight / 2);
		}

		// Have to recalculate dx and dy
		float dx = x - initial_dx;
		float dy = y - initial_dy;

		// A post-translation of the difference moves the image to x and y while keeping its scale.
		matrix.postTranslate(dx, dy);
	}

	private class MotionCoordinates {
		/** Determine the space between the first two fingers */
		public float getSpacing(MotionEvent event) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return FloatMath.sqrt(x * x + y * y);
		}

		/** Calculate the mid point of the first two fingers */
		public PointF getMidPoint(MotionEvent event) {
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			return new PointF(x / 2, y / 2);
		}
	}

}

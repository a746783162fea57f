/*
 * Displays a bitmap that the user can pan with one finger and pinch-zoom with two, with all
 * transforms kept in an image matrix. On touch down the current matrix and start point are saved.
 * Each move then rebuilds the matrix from that saved copy, so a drag or scale is always relative
 * to where the gesture began. A release within 8 pixels of the press counts as a click. setImage
 * fits a new bitmap into the given display size and centres it.
 */
package com.drabevan.say.ui.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class SayUIImageView extends ImageView {
    private static final String TAG = "SayUIImageView";

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * NONE, DRAG or ZOOM; set by down events and cleared by up events.
     */
    private int mode = NONE;
    private Matrix matrix = new Matrix();
    /**
     * Snapshot of the matrix at gesture start, so moves replace rather than accumulate transforms.
     */
    private Matrix savedMatrix = new Matrix();
    private PointF start = new PointF();
    /**
     * Pinch centre, and also the pivot setImage scales around; it stays (0,0) until a pinch sets
     * it.
     */
    private PointF mid = new PointF();
    private float oldDist = 1.0f;

    public SayUIImageView(Context context) {
        super(context);
        initImageView(context);
    }

    public SayUIImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initImageView(context);
    }

    public SayUIImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initImageView(context);
    }

    private void initImageView(Context context) {
        super.setClickable(true);
        matrix.setTranslate(1f, 1f);
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);
        setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(View v, MotionEvent rawEvent) {
                SayUIWrapMotionEvent event = SayUIWrapMotionEvent.wrap(rawEvent);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        savedMatrix.set(matrix);
                        start.set(event.getX(), event.getY());
                        Log.d(TAG, "mode=DRAG");
                        mode = DRAG;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Zoom begins only when the two fingers are more than 10 pixels apart, so
                        // near-zero spacing never becomes the divisor in the scale below.
                        oldDist = spacing(event);
                        Log.d(TAG, "oldDist=" + oldDist);
                        if (oldDist > 10f) {
                            savedMatrix.set(matrix);
                            midPoint(mid, event);
                            mode = ZOOM;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mode == DRAG) {
                            matrix.set(savedMatrix);
                            matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                        } else if (mode == ZOOM) {
                            float newDist = spacing(event);
                            if (newDist > 10f) {
                                matrix.set(savedMatrix);
                                // Scale is the current spacing over the starting spacing: fingers
                                // moving from 100 to 150 pixels apart give 1.5 around the pinch
                                // centre.
                                float scale = (newDist / oldDist);
                                matrix.postScale(scale, scale, mid.x, mid.y);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        int xDiff = (int) Math.abs(event.getX() - start.x);
                        int yDiff = (int) Math.abs(event.getY() - start.y);
                        // a release close to the press point counts as a click
                        if (xDiff < 8 && yDiff < 8) {
                            performClick();
                        }
                    // ACTION_UP falls through to here, so both a full release and a second finger
                    // lifting end the gesture.
                    case MotionEvent.ACTION_POINTER_UP:
                        mode = NONE;
                        break;
                }
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    public void setImage(Bitmap bm, int displayWidth, int displayHeight) {
        super.setImageBitmap(bm);

        // The smaller of the two fit ratios: a 2000x1000 bitmap in 1080x1920 gives 1.92 for height
        // and 0.54 for width, so the scale is 0.54.
        float scale = (float) displayHeight / bm.getHeight() >= (float) displayWidth / bm.getWidth() ? (float)displayWidth / bm.getWidth() : (float)displayHeight / bm.getHeight();

        savedMatrix.set(matrix);
        matrix.set(savedMatrix);
        // The scale is post-multiplied onto the current matrix rather than replacing it.
        matrix.postScale(scale, scale, mid.x, mid.y);
        setImageMatrix(matrix);

        // Leftover space halved centres the image: at scale 0.54 the bitmap is 1080x540, leaving
        // (1920-540)/2=690 above and 0 beside.
        float redundantYSpace = (float) displayHeight - ((float) bm.getHeight() * scale);
        float redundantXSpace = (float) displayWidth - ((float) bm.getWidth() * scale);
        redundantYSpace /= (float) 2;
        redundantXSpace /= (float) 2;

        // center image
        savedMatrix.set(matrix);
        matrix.set(savedMatrix);
        matrix.postTranslate(redundantXSpace, redundantYSpace);
        setImageMatrix(matrix);
    }

    private float spacing(SayUIWrapMotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        // Straight-line distance between the first two pointers: points (0,0) and (30,40) give 50.
        return FloatMath.sqrt(x * x + y * y);
    }

    private void midPoint(PointF point, SayUIWrapMotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
}

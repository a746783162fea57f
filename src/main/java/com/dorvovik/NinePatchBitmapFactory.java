package com.dorvovik;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Draws backgrounds as bitmaps and makes them stretchable nine-patches: the corners keep their
 * size and one middle row and column are stretched. Border size and corner radius are in pixels,
 * shadow size and offsets in dp.
 */
public class NinePatchBitmapFactory {

	/** Region color of the chunk meaning "not a single color". */
	private static final int NO_COLOR = 0x00000001;

	/**
	 * A plain background of one color.
	 */
	public static ReactorNinePatchDrawable createBackgroundNinePatch(Resources res, int color) {
		Bitmap bitmap = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return createNinePatch(res, bitmap, 1, 1);
	}

	/**
	 * A rounded rectangle filled with background_color inside a border of the given size; a
	 * transparent background leaves only the border.
	 */
	public static ReactorNinePatchDrawable createBorderNinePatch(Resources res, int color, int size, int radius, int background_color) {
		int corner = Math.max(size, radius) + 1;
		int side = 2 * corner + 1;
		Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		drawBorder(new Canvas(bitmap), new RectF(0, 0, side, side), color, size, radius, background_color);
		return createNinePatch(res, bitmap, corner, corner);
	}

	/**
	 * A border as createBorderNinePatch with a blurred shadow offset right and down below it. The
	 * bitmap extends past the border by shadow_size + offset on the right (none when the x offset
	 * is 0) and at the bottom, the room StylingManager adds to the view's padding.
	 */
	public static ReactorNinePatchDrawable createShadowBorderNinePatch(Resources res, int color, int border_size, int radius, int background_color,
			int shadow_color, int shadow_size, int shadow_offset_x, int shadow_offset_y) {
		float density = res.getDisplayMetrics().density;
		int blur = Math.round(shadow_size * density);
		int dx = Math.round(shadow_offset_x * density);
		int dy = Math.round(shadow_offset_y * density);

		// The stretched row and column lie clear of the corners of both the border and the
		// blurred shadow.
		int corner = Math.max(border_size, radius) + 1;
		int shape_width = 2 * (corner + blur + dx) + 1;
		int shape_height = 2 * (corner + blur + dy) + 1;
		int width = shape_width + (dx > 0 ? blur + dx : 0);
		int height = shape_height + blur + dy;

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		RectF shape = new RectF(0, 0, shape_width, shape_height);

		Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadow.setColor(shadow_color);
		if (blur > 0) {
			shadow.setMaskFilter(new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL));
		}
		RectF shadow_rect = new RectF(shape);
		shadow_rect.offset(dx, dy);
		canvas.drawRoundRect(shadow_rect, radius, radius, shadow);

		drawBorder(canvas, shape, color, border_size, radius, background_color);
		return createNinePatch(res, bitmap, shape_width / 2, shape_height / 2);
	}

	/**
	 * Draws the border and the background over whatever is below them, so a transparent
	 * background shows through to the view's parent.
	 */
	private static void drawBorder(Canvas canvas, RectF outer, int color, int size, int radius, int background_color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		if (size > 0) {
			paint.setColor(color);
			canvas.drawRoundRect(outer, radius, radius, paint);
		}
		RectF inner = new RectF(outer.left + size, outer.top + size, outer.right - size, outer.bottom - size);
		float inner_radius = Math.max(0, radius - size);
		paint.setColor(background_color);
		canvas.drawRoundRect(inner, inner_radius, inner_radius, paint);
	}

	/**
	 * Stretches column stretch_x and row stretch_y of the bitmap.
	 */
	private static ReactorNinePatchDrawable createNinePatch(Resources res, Bitmap bitmap, int stretch_x, int stretch_y) {
		bitmap.setDensity(res.getDisplayMetrics().densityDpi);
		return new ReactorNinePatchDrawable(res, bitmap, createChunk(stretch_x, stretch_y));
	}

	/**
	 * The serialized nine-patch chunk (Res_png_9patch, native byte order): a header of the
	 * flag, div and color counts, three offsets the platform fills in itself and the padding
	 * (kept at 0), then the x divs, the y divs and one color per region.
	 */
	private static byte[] createChunk(int stretch_x, int stretch_y) {
		int regions = 9;
		ByteBuffer buf = ByteBuffer.allocate(32 + 2 * 4 + 2 * 4 + regions * 4).order(ByteOrder.nativeOrder());
		buf.put((byte) 0); // not yet deserialized
		buf.put((byte) 2); // x divs
		buf.put((byte) 2); // y divs
		buf.put((byte) regions);
		buf.putInt(0); // x divs offset
		buf.putInt(0); // y divs offset
		buf.putInt(0); // padding left
		buf.putInt(0); // padding right
		buf.putInt(0); // padding top
		buf.putInt(0); // padding bottom
		buf.putInt(0); // colors offset
		buf.putInt(stretch_x);
		buf.putInt(stretch_x + 1);
		buf.putInt(stretch_y);
		buf.putInt(stretch_y + 1);
		for (int i = 0; i < regions; i++) {
			buf.putInt(NO_COLOR);
		}
		return buf.array();
	}
}

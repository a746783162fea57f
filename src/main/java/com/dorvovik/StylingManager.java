/*
 * Sets state-dependent backgrounds on Android views: flat rectangles, nine-patch borders, and
 * nine-patch borders with a drop shadow, the last two built by NinePatchBitmapFactory. Where a
 * pressed color is given, the normal and pressed drawables go into a StateListDrawable, so
 * pressed, focused and selected views show the pressed one. The shadow variant also adds to the
 * view's bottom padding, and to the right padding unless only_vertical is set, scaling the shadow
 * sizes by the display density.
 */
package com.dorvovik;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.util.StateSet;
import android.view.View;

public class StylingManager {
	/**
	 * Builds two plain rectangles, one per color; the same pressed drawable serves the pressed,
	 * focused and selected states.
	 */
	public static void createBackground(View v, int background_color, int pressed_background_color) {
	    int [] pressed = new int [] {android.R.attr.state_pressed};
	    int [] focused = new int [] {android.R.attr.state_focused};
	    int [] selected = new int [] {android.R.attr.state_selected};
	        	
		ShapeDrawable bkg = new ShapeDrawable(new RectShape());
	    bkg.getPaint().setColor(background_color);
	    ShapeDrawable bkg2 = new ShapeDrawable(new RectShape());
	    bkg2.getPaint().setColor(pressed_background_color);
	    
        StateListDrawable state_colors = new StateListDrawable();
        state_colors.addState(pressed, bkg2);
        state_colors.addState(focused, bkg2);
        state_colors.addState(selected, bkg2);
        // StateListDrawable uses the first state set that matches, so the wildcard entry for the
        // normal background must come last or it would hide the entries above.
        state_colors.addState(StateSet.WILD_CARD, bkg);
        v.setBackgroundDrawable(state_colors);
    }
	
	/**
	 * No pressed state here: the border nine-patch is the background in every state.
	 */
	public static void createBorder(View v, int color, int size, int radius, int background_color) {
		v.setBackgroundDrawable(NinePatchBitmapFactory.createBorderNinePatch(v.getResources(), color, size, radius, background_color));
	}
	
	public static void createBorder(View v, int color, int size, int radius, int background_color, int pressed_background_color) {
	    int [] pressed = new int [] {android.R.attr.state_pressed};
	    int [] focused = new int [] {android.R.attr.state_focused};
	    int [] selected = new int [] {android.R.attr.state_selected};
	    Drawable bkg = NinePatchBitmapFactory.createBorderNinePatch(v.getResources(), color, size, radius, background_color);
	    Drawable bkg2 = NinePatchBitmapFactory.createBorderNinePatch(v.getResources(), color, size, radius, pressed_background_color);
        StateListDrawable state_colors = new StateListDrawable();
        state_colors.addState(pressed, bkg2);
        state_colors.addState(focused, bkg2);
        state_colors.addState(selected, bkg2);
        state_colors.addState(StateSet.WILD_CARD, bkg);
        v.setBackgroundDrawable(state_colors);
	}
	
	public static void createBorderWithShadow(View v, int color, int border_size, int radius, int background_color, int shadow_color, boolean only_vertical) {
		// Shadow size 6 and offset 3 are passed on as defaults. A null pressed color means a
		// single drawable with no state list.
		createBorderWithShadow(v, color, border_size, radius, background_color, null, shadow_color, 6, 3, only_vertical);
    }

	public static void createBorderWithShadow(View v, int color, int border_size, int radius, int background_color, int pressed_background_color, int shadow_color, boolean only_vertical) {
		// Boxing the color into an Integer lets the private method tell a real pressed color apart
		// from none.
		createBorderWithShadow(v, color, border_size, radius, background_color, Integer.valueOf(pressed_background_color), shadow_color, 6, 3, only_vertical);
	}
	
	
	/**
	 * shadow_size and shadow_offset_pos are scaled to pixels below. only_vertical passes 0 for the
	 * first of the two offsets, and padding is then added at the bottom only.
	 */
	private static void createBorderWithShadow(View v, int color, int border_size, int radius, int background_color, Integer pressed_background_color, int shadow_color, int shadow_size, int shadow_offset_pos, boolean only_vertical) {
		Drawable bkg, bkg2 = null;
		
		if (only_vertical) {
			bkg = NinePatchBitmapFactory.createShadowBorderNinePatch(v.getResources(), color, border_size, radius, background_color, shadow_color, shadow_size, 0, shadow_offset_pos);
		} else {
			bkg = NinePatchBitmapFactory.createShadowBorderNinePatch(v.getResources(), color, border_size, radius, background_color, shadow_color, shadow_size, shadow_offset_pos, shadow_offset_pos);			
		}
		if (pressed_background_color != null) {
			if (only_vertical) {
				bkg2 = NinePatchBitmapFactory.createShadowBorderNinePatch(v.getResources(), color, border_size, radius, pressed_background_color, shadow_color, shadow_size, 0, shadow_offset_pos);
			} else {
				bkg2 = NinePatchBitmapFactory.createShadowBorderNinePatch(v.getResources(), color, border_size, radius, pressed_background_color, shadow_color, shadow_size, shadow_offset_pos, shadow_offset_pos);
			}
		}
		
		// The old background is checked before it is replaced, so this flag describes what the
		// view had before this call.
		boolean reactorninepatchfound = false;
		if (v.getBackground() instanceof ReactorNinePatchDrawable) {
			reactorninepatchfound = true;
		} else if (v.getBackground() instanceof StateListDrawable) {
			reactorninepatchfound = true;
		}

		if (bkg2 != null) {
		    int [] pressed = new int [] {android.R.attr.state_pressed};
		    int [] focused = new int [] {android.R.attr.state_focused};
		    int [] selected = new int [] {android.R.attr.state_selected};
	        StateListDrawable state_colors = new StateListDrawable();
	        state_colors.addState(pressed, bkg2);
	        state_colors.addState(focused, bkg2);
	        state_colors.addState(selected, bkg2);
	        state_colors.addState(StateSet.WILD_CARD, bkg);
	        v.setBackgroundDrawable(state_colors);
		} else {
			v.setBackgroundDrawable(bkg);
		}
		
		// From API level 19 on, a view whose previous background was one of these two types keeps
		// its padding unchanged; in every other case padding is added.
		if (reactorninepatchfound && Build.VERSION.SDK_INT >= 19) return;
		// Calculate the number of pixels to pad component.
		final float screen_density = v.getResources().getDisplayMetrics().density;
		// Example at density 2.0: size 6 and offset 3 give 12 and 6 pixels. The vertical-only case
		// adds 12 + 12 + 6 = 30 to the bottom, and the other case adds 18 to both right and
		// bottom.
		int shadow_size_px = Math.round(shadow_size * screen_density);
		int shadow_offset_px = Math.round(shadow_offset_pos * screen_density);
		if (only_vertical) {		
			// Padding is added to the existing values, so each call that reaches this point grows
			// it again.
			v.setPadding(v.getPaddingLeft(), v.getPaddingTop(),
						v.getPaddingRight(), v.getPaddingBottom() + shadow_size_px + shadow_size_px + shadow_offset_px);
		} else {
			v.setPadding(v.getPaddingLeft(), v.getPaddingTop(),
						v.getPaddingRight() + shadow_size_px + shadow_offset_px, v.getPaddingBottom() + shadow_size_px + shadow_offset_px);
		}
	}
}

package com.dorvovik.ui;

import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;

public class ReactorColorFilterDrawable extends LayerDrawable {

	private ColorFilter defaultFilter = null;
	private ColorFilter pressedFilter = null;
	/**
	 * Alpha runs from 0 to 255. A disabled button draws at 100 unless setColors receives another
	 * value; a null leaves the previous one.
	 */
	private int disabledAlpha = 100; //default alpha value
	private int defaultPressedAlpha = 200;

	
	/**
	 * Constructor
	 * 
	 * @param d the wrapped drawable
	 * @param color the default fill color
	 * @param pressed_color the filled color when pressed
	 * @param disabled_alpha the alpha value when disabled
	 */
	public ReactorColorFilterDrawable(Drawable d, Integer color, Integer pressed_color, Integer disabled_alpha) {
		super(new Drawable[] { d });
		setColors(color, pressed_color, disabled_alpha);
	}
	
	/**
	 * Set the parameters (same as what are found in the constructor).  Null values will prevent a color
	 * from being set, and will in the case of the pressed color, disable the pressed feedback. 
	 * 
	 * @param color the default fill color
	 * @param pressed_color the filled color when pressed
	 * @param disabled_alpha the alpha value when disabled
	 */
	public void setColors(Integer color, Integer pressed_color, Integer disabled_alpha) {
		if (disabled_alpha != null) {
			disabledAlpha = disabled_alpha;
		}

		if (color != null) {
			// LightingColorFilter multiplies each channel by the color and adds 1. White keeps the
			// drawable unchanged and other colors tint it.
			defaultFilter = new LightingColorFilter(color, 1);
		} else {
			defaultFilter = null;
		}

		if (pressed_color != null) {
			pressedFilter = new LightingColorFilter(pressed_color, 1);
		} else {
			pressedFilter = null;
		}

		//on API level 13 and below, apply the default filter right away
		if (Build.VERSION.SDK_INT <= 13) {
			mutate();
			setColorFilter(defaultFilter);
			setAlpha(255);
			invalidateSelf();
		}
	}
	
	
	/**
	 * @see android.graphics.drawable.Drawable#onStateChange(int[])
	 */
	@Override
	protected boolean onStateChange(int[] states) {
		boolean enabled = false;
		boolean pressed = false;

		for (int state : states) {
			if (state == android.R.attr.state_enabled) {
				enabled = true;
			} else if (state == android.R.attr.state_pressed) {
				pressed = true;
			}
		}

		// mutate() keeps the filter and alpha from spreading to other drawables that share the
		// same constant state.
		mutate();
		// The default filter and full alpha are restored on every change, so leaving the pressed
		// or disabled state undoes its effect.
		setColorFilter(defaultFilter);

		//set alpha to full
		setAlpha(255);
		
		if (enabled && pressed) {
			//need to highlight
			if (pressedFilter != null) {
				setColorFilter(pressedFilter);
			} else {
				// Pressing without a pressed color gives feedback by dropping to alpha 200
				// instead.
				setAlpha(defaultPressedAlpha); //no color, so we highlight on alpha
			}
		} else if (!enabled) {
			setAlpha(disabledAlpha);
		}

		invalidateSelf();
		
		return super.onStateChange(states);
	}
	
	/**
	 * @see android.graphics.drawable.Drawable#isStateful()
	 */
	@Override
	public boolean isStateful() {
		return true;
	}
}

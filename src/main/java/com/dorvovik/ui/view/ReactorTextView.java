package com.dorvovik.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.TextView;

import com.dorvovik.ui.TextProperties;

import java.lang.reflect.Array;

public class ReactorTextView extends TextView {

	public ReactorTextView(Context context) {
		super(context);
	}
	
	public void setTextProperties(TextProperties tp) {
		setTypeface(tp.getFontFace());
		setTextSize(tp.getPointSize());
		
		// A state list is built only when a highlighted color exists; otherwise a single color
		// applies in every state.
		if (tp.getTextColorHighlighted() != null) {
			ColorStateList colors = getColorStateList(tp.getTextColor(), tp.getTextColorHighlighted(), tp.getTextColorDisabled(), this);
			setTextColor(colors);
		} else {
			setTextColor(tp.getTextColor());
		}
	}
	
	public TextProperties getTextProperties() {
		// Only the typeface, size and current color are carried back.
		TextProperties tp = new TextProperties(getTypeface());
		tp.setPointSize(getTextSize() / getResources().getDisplayMetrics().scaledDensity);
		tp.setTextColor(getCurrentTextColor());
		return tp;
	}
	
	
	/**
	* Creates a ColorStateList suitable for dynamic setting of text color to a control that supports different states
	* (pressed, enabled, disabled).
	* @param text_color color for the enabled state, or null
	* @param text_pressed_color color for the pressed state, or null
	* @param text_disabled_color color for the disabled state, or null to use the control's current disabled color
	* @param control the TextView whose current colors serve as defaults
	* @return new ColorStateList for setTextColor
	*/
	private ColorStateList getColorStateList (Integer text_color, Integer text_pressed_color, Integer text_disabled_color, TextView control) {
		int values_count = 2;

		if (text_color != null) {
			values_count += 1;
		}

		if (text_pressed_color != null) {
			values_count += 1;
        }

        // The array holds the optional enabled and pressed entries plus two that are always
        // present: the disabled entry and the empty catch-all. With both colors given the size is
        // 4.
        int[][] states = (int[][]) Array.newInstance(int.class, new int[] {values_count, 1});
        int[] colors = new int[values_count];
		
		
		int cnt = 0;

		final ColorStateList default_colors = control.getTextColors();

		// ColorStateList returns the first matching state set, so the pressed entry must precede
		// the enabled one or a pressed, enabled view would never show the pressed color.
		if (text_pressed_color != null) {
			states[cnt] = new int[] {android.R.attr.state_pressed};
			colors[cnt] = text_pressed_color;
			cnt++;
        }

        if (text_color != null) {
			states[cnt] = new int[] {android.R.attr.state_enabled};
			colors[cnt] = text_color;
			cnt++;
		}

		states[cnt] = new int[] {-android.R.attr.state_enabled};

		if (text_disabled_color != null) {
			colors[cnt] = text_disabled_color;
			
		} else {
			// Without an explicit disabled color, the control's current disabled color is kept.
			colors[cnt] = default_colors.getColorForState(new int[]{-android.R.attr.state_enabled}, default_colors.getDefaultColor());
		}
		cnt++;

		// An empty state set matches every state, so it must come last and acts as the fallback to
		// the control's previous default color.
		states[cnt] = new int[0];
		colors[cnt] = default_colors.getDefaultColor();

		return new ColorStateList(states, colors);
	}


}

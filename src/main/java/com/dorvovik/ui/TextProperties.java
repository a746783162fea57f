/*
 * Holds font and colour settings for text, turns MIDP-style face, style and size codes into an
 * Android Typeface and point size, and applies them to a TextView. setOnTextView sets typeface and
 * size, then either a single colour or, when a highlighted colour exists, a ColorStateList built
 * from pressed, enabled and disabled colours with the view's current colours as fallback. equals
 * and hashCode use size, underline, text colour and typeface only. clone gives a field-by-field
 * copy.
 */
package com.dorvovik.ui;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.widget.TextView;

public class TextProperties implements Cloneable {

	/**
	 * Opaque black in Android's ARGB int form.
	 */
	public static final int DEFAULT_TEXT_COLOR = 0xFF000000;

	public static final int MIDP_SIZE_SMALL = 0x00000008;
	/**
	 * Medium is 0; any size code other than small or large keeps the medium default.
	 */
	public static final int MIDP_SIZE_MEDIUM = 0x00000000;
	public static final int MIDP_SIZE_LARGE = 0x00000010;
	
	public static final int MIDP_FACE_SYTEM = 0;
	public static final int MIDP_FACE_MONOSPACE = 32;
	public static final int MIDP_FACE_PROPORTIONAL = 64;
	
	public static final int MIDP_STYLE_PLAIN = 0;
	/**
	 * Style codes are bit flags combined with OR, so bold and underlined is 5.
	 */
	public static final int MIDP_STYLE_BOLD = 1;
	public static final int MIDP_STYLE_ITALIC = 2;
	public static final int MIDP_STYLE_UNDERLINED = 4;

	/**
	 * Not final, so changing them alters the sizes later getMIDPFont calls and new instances use.
	 */
	public static float DEFAULT_FONT_SIZE_SMALL = 12;
	public static float DEFAULT_FONT_SIZE_MEDIUM = 14;
	public static float DEFAULT_FONT_SIZE_LARGE = 16;

	private float fontSize = DEFAULT_FONT_SIZE_MEDIUM;
	private Typeface typeFace = Typeface.DEFAULT;
	
	//This flag is not applied to the TextView by setOnTextView.
	private boolean isUnderlined = false;
	
	public int textColor = DEFAULT_TEXT_COLOR;
	public Integer textColorHighlighted = null;
	public Integer textColorDisabled = null;
	
	public static TextProperties getDefaultFont() {
		return new TextProperties(Typeface.defaultFromStyle(Typeface.NORMAL));
	}
	
	public static TextProperties getMIDPFont (int face, int style, int size) {
		// Faces other than monospace and proportional stay DEFAULT. Styles match only the exact
		// combinations below, with or without the underline bit: 5 gives BOLD, 3 gives
		// BOLD_ITALIC, while a value such as 8 stays NORMAL.
		int android_style = Typeface.NORMAL;
		Typeface f = Typeface.DEFAULT;
		
		if (face==MIDP_FACE_MONOSPACE) {
			f = Typeface.MONOSPACE;
		} else if (face==MIDP_FACE_PROPORTIONAL) {
			f = Typeface.SANS_SERIF;
		}
		
		if (style==MIDP_STYLE_BOLD || style==(MIDP_STYLE_BOLD|MIDP_STYLE_UNDERLINED)) {
			android_style = Typeface.BOLD;
		} else if (style==MIDP_STYLE_ITALIC || style==(MIDP_STYLE_ITALIC|MIDP_STYLE_UNDERLINED)) {
			android_style = Typeface.ITALIC;
		} else if (style==(MIDP_STYLE_ITALIC|MIDP_STYLE_BOLD) || style==(MIDP_STYLE_ITALIC|MIDP_STYLE_BOLD|MIDP_STYLE_UNDERLINED)) {
			android_style = Typeface.BOLD_ITALIC;
		}
		f = Typeface.create(f, android_style);
		
		TextProperties rf = new TextProperties(f);
		// A Typeface carries no underline, so it is kept as a separate flag.
		if ((style&MIDP_STYLE_UNDERLINED)==MIDP_STYLE_UNDERLINED) { rf.setUnderlined(true); }
		// Small gives 12, large 16, and anything else keeps 14.
		if (size==MIDP_SIZE_SMALL) {
			rf.setPointSize(DEFAULT_FONT_SIZE_SMALL);
		} else if (size==MIDP_SIZE_LARGE) {
			rf.setPointSize(DEFAULT_FONT_SIZE_LARGE);
		}
		
		return rf;
	}
	
	public TextProperties() {
	}
	
	public TextProperties(Typeface face) {
		typeFace = face;
	}
	
	public float getPointSize() {
		return fontSize;
	}
	
	public void setPointSize(float size) {
		fontSize = size;
	}

	public Typeface getFontFace() {
		return typeFace;
	}

	public void setFace(Typeface face) {
		typeFace = face;
	}
	
	public boolean isUnderlined() {
		return isUnderlined;
	}

	public void setUnderlined(boolean underlined) {
		isUnderlined = underlined;
	}
	
	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int clr) {
		textColor = clr;
	}
	
	public Integer getTextColorHighlighted() {
		return textColorHighlighted;
	}

	public void setTextColorHighlighted(Integer clr) {
		textColorHighlighted = clr;
	}
	
	public Integer getTextColorDisabled() {
		return textColorDisabled;
	}

	public void setTextColorDisabled(Integer clr) {
		textColorDisabled = clr;
	}
	
	/**
	 * Because the class implements Cloneable, super.clone succeeds and copies field by field; the
	 * Typeface and Integer references are shared with the original.
	 */
	public Object clone() {
		Object o = null;
		try {
			o = super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return o;
	}
	
	public void setOnTextView(TextView tv) {
		// A null view is ignored; setTextSize with a float uses scaled-pixel units.
		if (tv!=null) {
			tv.setTypeface(this.getFontFace());
			tv.setTextSize(this.getPointSize());
			// The disabled colour takes effect only when a highlighted colour is also set.
			if (getTextColorHighlighted()!=null) {
				ColorStateList colors = getColorStateList(getTextColor(), getTextColorHighlighted(), getTextColorDisabled(), tv);
				tv.setTextColor(colors);
			} else {
				tv.setTextColor(getTextColor());
			}
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same four fields as equals, so equal objects hash alike; 1231 and 1237 encode
		// the boolean as Boolean.hashCode does.
		result = prime * result	+ Float.floatToIntBits(getPointSize());
		result = prime * result	+ (isUnderlined() ? 1231 : 1237);
		result = prime * result	+ getTextColor();
		result = prime * result	+ ((getFontFace() == null) ? 0 : getFontFace().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final TextProperties other = (TextProperties) obj;
		// The highlighted and disabled colours are not compared, so objects differing only there
		// are equal.
		if (Float.floatToIntBits(getPointSize()) != Float
				.floatToIntBits(other.getPointSize()))
			return false;
		if (isUnderlined() != other.isUnderlined())
			return false;
		if (getTextColor() != other.getTextColor())
			return false;
		if (getFontFace() == null) {
			if (other.getFontFace() != null)
				return false;
		} else if (!getFontFace().equals(other.getFontFace()))
			return false;
		return true;
	}
	
	/*
	 * Builds and returns a ColorStateList for a given text color, pressed text color and disabled color
	 */
	private ColorStateList getColorStateList(Integer text_color, Integer text_pressed_color, Integer text_disabled_color, TextView control) {
		// The disabled and catch-all entries are always present, plus one each for a non-null
		// normal and pressed colour; from setOnTextView both are non-null, giving four.
		int count = 2;
		if (text_color!=null) count++;
		if (text_pressed_color!=null) count++;
		int[][] states = new int[count][1];
		int[] colors = new int[count];
		
		// The view's existing colours supply the disabled fallback and the final default.
		ColorStateList default_colors = control.getTextColors();
		
		int index = 0;
		
		// Order matters: ColorStateList uses the first matching entry, so pressed comes before
		// enabled or a pressed, enabled view would show the normal colour.
		if (text_pressed_color!=null) {
			states[index] = new int[]{android.R.attr.state_pressed};
			colors[index] = text_pressed_color;
			index++;
		}
		
		if (text_color!=null) {
			states[index] = new int[]{android.R.attr.state_enabled};
			colors[index] = text_color;
			index++;
		}
				
		// A negative attribute means the state is absent, so this entry matches a disabled view.
		states[index] = new int[]{-android.R.attr.state_enabled};
		if (text_disabled_color!=null) {
			colors[index] = text_disabled_color;
		} else {
			colors[index] = default_colors.getColorForState(new int[]{-android.R.attr.state_enabled}, default_colors.getDefaultColor());
		}
		index++;
		
		// An empty state set matches every state, so it stays last as the catch-all.
		states[index] = new int[]{};
		colors[index] = default_colors.getDefaultColor();
				
		ColorStateList color_list = new ColorStateList(states, colors);
		
		return color_list;
	}
}

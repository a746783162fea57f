package com.dorvovik.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.NinePatchDrawable;
import android.widget.Button;
import android.widget.TextView;

import com.dorvovik.NinePatchBitmapFactory;

import java.util.HashMap;

public class ReactorButton extends Button {

	private static HashMap<String, Integer> BUTTON_BACKGROUND_COLOR = new HashMap<String, Integer>();
	private static HashMap<String, Integer> BUTTON_BACKGROUND_COLOR_HIGHLIGHTED = new HashMap<String, Integer>();
	private static HashMap<String, Integer> BUTTON_BACKGROUND_DISABLED_ALPHA = new HashMap<String, Integer>();
	private static HashMap<String, Integer> BUTTON_BORDER_COLOR = new HashMap<String, Integer>();
	private static HashMap<String, Integer> TEXT_COLOR = new HashMap<String, Integer>();
	private static HashMap<String, Integer> TEXT_COLOR_HIGHLIGHTED = new HashMap<String, Integer>();
	private static HashMap<String, Integer> TEXT_DISABLED_ALPHA = new HashMap<String, Integer>();

	/**
	 * -1 means no background resource is set. Any other value makes both applyTheme overloads skip
	 * the per-theme colors.
	 */
	public static int BUTTON_BACKGROUND_COLOR_OLD = -1; 
	
	public ReactorButton(Context context) {
		super(context);
		
		//make sure the default (null) theme entries exist
		if (!BUTTON_BACKGROUND_COLOR.containsKey(null)) BUTTON_BACKGROUND_COLOR.put(null, null);
		if (!BUTTON_BACKGROUND_COLOR_HIGHLIGHTED.containsKey(null)) BUTTON_BACKGROUND_COLOR_HIGHLIGHTED.put(null, null);
		if (!BUTTON_BACKGROUND_DISABLED_ALPHA.containsKey(null)) BUTTON_BACKGROUND_DISABLED_ALPHA.put(null, null);
		if (!BUTTON_BORDER_COLOR.containsKey(null)) BUTTON_BORDER_COLOR.put(null, null);
		if (!TEXT_COLOR.containsKey(null)) TEXT_COLOR.put(null, null);
		if (!TEXT_COLOR_HIGHLIGHTED.containsKey(null)) TEXT_COLOR_HIGHLIGHTED.put(null, null);
		if (!TEXT_DISABLED_ALPHA.containsKey(null)) TEXT_DISABLED_ALPHA.put(null, null);
		
		applyTheme(this);
	}
	
	/**
	 * Set the background resource for all instances of ReactorButton. When set, it takes
	 * precedence over the more detailed styling options.
	 * 
	 * @param clr a resource id for the button background
	 */
	public static void setButtonBkgColor(int clr) {
		BUTTON_BACKGROUND_COLOR_OLD = clr;
	}
	
	public static void setButtonBackgroundColors(Integer background_color, Integer pressed_background_color, Integer disabled_alpha) {
		BUTTON_BACKGROUND_COLOR.put(null, background_color);
		BUTTON_BACKGROUND_COLOR_HIGHLIGHTED.put(null, pressed_background_color);
		BUTTON_BACKGROUND_DISABLED_ALPHA.put(null, disabled_alpha);
	}

	public static void setButtonTextColors(Integer text_color, Integer text_pressed_color, Integer text_disabled_alpha) {
		TEXT_COLOR.put(null, text_color);
		TEXT_COLOR_HIGHLIGHTED.put(null, text_pressed_color);
		TEXT_DISABLED_ALPHA.put(null, text_disabled_alpha);
	}
	

	/**
	 * Sets the default background-related colors for all buttons with a given theme id.
	 * This will not apply to existing buttons. Also, alpha value of background color will be 
	 * ignored if combined with border effect.
	 * 
	 * @param theme_id a string to unique identify the theme
	 * @param background_color the background color. A null value will result in no filter being applied.
	 * @param pressed_background_color the pressed background color. A null value will not apply a pressed state to the button
	 * @param disabled_alpha the alpha value of the disabled button
	 */
	public static void setButtonBackgroundColors(String theme_id, Integer background_color, Integer pressed_background_color, Integer disabled_alpha) {
		BUTTON_BACKGROUND_COLOR.put(theme_id, background_color);
		BUTTON_BACKGROUND_COLOR_HIGHLIGHTED.put(theme_id, pressed_background_color);
		BUTTON_BACKGROUND_DISABLED_ALPHA.put(theme_id, disabled_alpha);
	}
	
	/**
	 * Sets the default border color for all buttons with a given theme id.  This will not 
	 * apply to existing buttons.  
	 * 
	 * @param theme_id a string to unique identify the theme
	 * @param border_color the border color. A null value will result in no filter being applied.
	 */
	public static void setButtonBorderColor(String theme_id, Integer border_color) {
		BUTTON_BORDER_COLOR.put(theme_id, border_color);
	}
	
	
	/**
	 * Sets the default text colors for all buttons with a given theme id.
	 * This will not apply to existing buttons.
	 * 
	 * @param theme_id a string to unique identify the theme
	 * @param text_color the text color
	 * @param text_pressed_color the pressed text color
	 * @param text_disabled_alpha the alpha value of the disabled text
	 */
	public static void setButtonTextColors(String theme_id, Integer text_color, Integer text_pressed_color, Integer text_disabled_alpha) {
		TEXT_COLOR.put(theme_id, text_color);
		TEXT_COLOR_HIGHLIGHTED.put(theme_id, text_pressed_color);
		TEXT_DISABLED_ALPHA.put(theme_id, text_disabled_alpha);
	}
	
	
	/**
	 * Applies the default styles for a button without a specific id.
	 * 
	 * @param button the button to apply the styles upon
	 */
	public static void applyTheme(Button button) {
		// A background resource id overrides all theme colors, and text colors are then left
		// untouched.
		if (BUTTON_BACKGROUND_COLOR_OLD != -1) {
			//use old system
			button.setBackgroundResource(BUTTON_BACKGROUND_COLOR_OLD);
		} else {
			applyBackgroundAndBorderColors(button, BUTTON_BACKGROUND_COLOR.get(null), BUTTON_BACKGROUND_COLOR_HIGHLIGHTED.get(null), BUTTON_BACKGROUND_DISABLED_ALPHA.get(null), BUTTON_BORDER_COLOR.get(null));
			applyTextColors(button, TEXT_COLOR.get(null), TEXT_COLOR_HIGHLIGHTED.get(null), TEXT_DISABLED_ALPHA.get(null));
		}
	}
	
	/**
	 * Sets the default styles for a button that has a given id. 
	 * 
	 * @param button the button to style
	 * @param theme_id the id that defines the styles. Styles missing for this id fall back to the default styles.
	 */
	public static void applyTheme(Button button, String theme_id) {
		// Under the resource-id mode this overload does nothing, not even set the resource, unlike
		// applyTheme(Button).
		if (BUTTON_BACKGROUND_COLOR_OLD != -1) return;
		
		String bc_key = theme_id;
		String bch_key = theme_id; 
		String bcd_key = theme_id;
		String bcb_key = theme_id;
		String tc_key = theme_id;
		String tch_key = theme_id; 
		String tcd_key = theme_id;

		// Each attribute falls back to the default theme on its own. A theme that sets only the
		// border still takes its background and text from the null entry. A key that is present
		// with a null value is used as is and does not fall back.
		if (!BUTTON_BACKGROUND_COLOR.containsKey(theme_id)) bc_key = null;
		if (!BUTTON_BACKGROUND_COLOR_HIGHLIGHTED.containsKey(theme_id)) bch_key = null;
		if (!BUTTON_BACKGROUND_DISABLED_ALPHA.containsKey(theme_id)) bcd_key = null;
		if (!BUTTON_BORDER_COLOR.containsKey(theme_id)) bcb_key = null;
		if (!TEXT_COLOR.containsKey(theme_id)) tc_key = null;
		if (!TEXT_COLOR_HIGHLIGHTED.containsKey(theme_id)) tch_key = null;
		if (!TEXT_DISABLED_ALPHA.containsKey(theme_id)) tcd_key = null;
		
		applyBackgroundAndBorderColors(button, BUTTON_BACKGROUND_COLOR.get(bc_key), BUTTON_BACKGROUND_COLOR_HIGHLIGHTED.get(bch_key), BUTTON_BACKGROUND_DISABLED_ALPHA.get(bcd_key), BUTTON_BORDER_COLOR.get(bcb_key));
		applyTextColors(button, TEXT_COLOR.get(tc_key), TEXT_COLOR_HIGHLIGHTED.get(tch_key), TEXT_DISABLED_ALPHA.get(tcd_key));
	}
	
	public static void applyTheme(android.app.AlertDialog ad) {
		applyTheme(ad, DialogInterface.BUTTON_POSITIVE);
		applyTheme(ad, DialogInterface.BUTTON_NEGATIVE);
		applyTheme(ad, DialogInterface.BUTTON_NEUTRAL);
	}

	private static void applyTheme(android.app.AlertDialog ad, int which_button) {
		// A dialog may lack some of its three buttons, and getButton returns null for those. The
		// buttons exist only after the dialog is created, so calling this before show() styles
		// nothing.
		if (ad.getButton(which_button) != null) {
			applyTheme(ad.getButton(which_button));
		}
	}
	
	
	/**
	 * Sets the text colors for this button. Setting a parameter to null will result in a default
	 * text color being used.
	 * 
	 * @param text_color the text color
	 * @param text_pressed_color the text color when pressed
	 */
	public void applyButtonTextColors(Integer text_color, Integer text_pressed_color) {
		applyTextColors(this, text_color, text_pressed_color, null);
	}

	/**
	 * Sets the text colors for this button. Setting a parameter to null will result in a default
	 * text color being used.
	 * 
	 * @param text_color the text color
	 * @param text_pressed_color the text color when pressed
	 * @param disabled_alpha the alpha value for the disabled text color
	 */
	public void applyButtonTextColors(Integer text_color, Integer text_pressed_color, Integer disabled_alpha) {
		applyTextColors(this, text_color, text_pressed_color, disabled_alpha);
	}
	

	/**
	 * Applies the given background colors to this button. Parameters that are null use the default
	 * values. Passing a null disabled_alpha value will cause a disabled button to use default the 
	 * disabled state color.
	 * 
	 * @param background_color the background color
	 * @param pressed_background_color the background color when pressed
	 * @param disabled_alpha the alpha value of the color when the button is disabled. If null, the default state list
	 * 	     color is used. 
	 */
	public void applyButtonBackgroundColors(Integer background_color, Integer pressed_background_color, Integer disabled_alpha) {
		applyBackgroundAndBorderColors(this, background_color, pressed_background_color, disabled_alpha, null);
	}

	/**
	 * Applies the given background and border colors to this button. Parameters that are null use the default
	 * values. Passing a null disabled_alpha value will cause a disabled button to use default the 
	 * disabled state color.  Passing a null border_color results in a button with no border.
	 * 
	 * @param background_color the background color
	 * @param pressed_background_color the background color when pressed
	 * @param disabled_alpha the alpha value of the color when the button is disabled. If null, the default state list
	 * 	     color is used. 
	 * @param border_color the border color. 
	 */
	public void applyButtonBackgroundAndBorderColors(Integer background_color, Integer pressed_background_color, Integer disabled_alpha, Integer border_color) {
		applyBackgroundAndBorderColors(this, background_color, pressed_background_color, disabled_alpha, border_color);
	}
	
	
	/**
	 * Does the internal work for setting the text colors of a button
	 * 
	 * @param button the button whose text color we are setting
	 * @param text_color the default text color
	 * @param text_pressed_color text color when pressed
	 * @param disabled_alpha disabled alpha value
	 */
	private static void applyTextColors(Button button, Integer text_color, Integer text_pressed_color, Integer disabled_alpha) {
		// When all three are null the button keeps its current text colors rather than receiving a
		// rebuilt list.
		if ((text_color != null) || (text_pressed_color != null) || (disabled_alpha != null)) {
			ColorStateList colors = getColorStateList(text_color, text_pressed_color, disabled_alpha, button);
			button.setTextColor(colors);
		}
	}
	
	/**
	 * Does the internal work for setting the border and background colors of a button
	 *  
	 * @param button the button to apply the colors/filters to
	 * @param background_color the normal background color
	 * @param pressed_background_color the pressed background color
	 * @param disabled_alpha the disabled alpha color
	 * @param border_color the border color
	 */
	private static void applyBackgroundAndBorderColors(Button button, Integer background_color, Integer pressed_background_color, Integer disabled_alpha, Integer border_color) {
		// A throwaway Button built from the same context supplies the platform's default
		// background and nine-patch.
		Button default_view = new Button(button.getContext());

		//if there are no filters and no border, use normal method
		if ((pressed_background_color == null) && (disabled_alpha == null) && (border_color == null)) {
			if (background_color != null) {
				
				if (button.getBackground() != null) {
					// An earlier styled background is reused by resetting its color, which also
					// clears its pressed filter; disabled alpha keeps its last value.
					if (button.getBackground() instanceof ReactorColorFilterDrawable) {
						((ReactorColorFilterDrawable)button.getBackground()).setColors(background_color, null, null);
					} else {
						// MULTIPLY darkens the stock drawable by the color, so the default look
						// stays recognisable.
						button.getBackground().setColorFilter(background_color, PorterDuff.Mode.MULTIPLY);
					}
				} else {
					button.setBackgroundColor(background_color);
				}
			}

			return;
		}

		NinePatchDrawable npd;

		// Only the fresh default Button's background is checked for a nine-patch, while the null
		// test is made on the target button; a target with no background therefore takes the
		// transparent path below.
		if ((button.getBackground() != null) && (default_view.getBackground().getCurrent() instanceof NinePatchDrawable)) {
			if (border_color != null) {
				// A border with no background color still needs a fill, so gray is used.
				int bg_color = Color.GRAY;
				if (background_color != null) bg_color = background_color;
				// The border is 2 pixels wide with a corner value of 0, the same arguments as the
				// transparent border path below.
				npd = NinePatchBitmapFactory.createBorderNinePatch(button.getResources(), border_color, 2, 0, bg_color);
			} else {
				npd = (NinePatchDrawable)default_view.getBackground().getCurrent();
			}
		} else {
			if (border_color != null) {
				npd = NinePatchBitmapFactory.createBorderNinePatch(button.getResources(), border_color, 2, 0, Color.TRANSPARENT);
			} else {
				npd = NinePatchBitmapFactory.createBackgroundNinePatch(button.getResources(), Color.TRANSPARENT);
			}
		}
		
		// Every styled path ends with a stateful wrapper, so pressed and disabled feedback comes
		// from ReactorColorFilterDrawable rather than from the platform selector.
		button.setBackgroundDrawable(new ReactorColorFilterDrawable(npd, background_color, pressed_background_color, disabled_alpha));
	}
	

	/**
	 * Static method that generates a text color state list for a text view.
	 * 
	 * @param text_color the text color
	 * @param text_pressed_color text color when pressed
	 * @param disabled_alpha disabled alpha value
	 * @param control the control that would normally have been assigned the colors of this state list
	 * @return the generated color state list
	 */
	private static ColorStateList getColorStateList(Integer text_color, Integer text_pressed_color, Integer disabled_alpha, TextView control) {
		// The disabled and catch-all entries are always present. Each given color adds one entry,
		// giving 2 to 4 entries in total.
		int count = 2; //defaults
		if (text_color != null) count++;
		if (text_pressed_color != null) count++;
		
		int[][] states = new int[count][1];
		int[] colors = new int[count];
		
		// The control's current colors supply the disabled and fallback entries, so calling this
		// again builds on colors set by an earlier call.
		ColorStateList default_colors = control.getTextColors();
		int base_color = default_colors.getDefaultColor();
		if (text_color != null) base_color = text_color;
		

		int index = 0;
		
		//this is the only state that needs to show up first
		if (text_pressed_color != null) {
			states[index] = new int[]{ android.R.attr.state_pressed };
			colors[index] = text_pressed_color;
			index++;
		}
		
		if (text_color != null) {
			states[index] = new int[]{ android.R.attr.state_enabled };
			colors[index] = text_color;
			index++;			
		}
		
		// The disabled entry keeps the base RGB and only changes alpha. For example, base
		// 0xFF336699 with alpha 128 gives 0x80336699.
		states[index] = new int[]{ -android.R.attr.state_enabled };
		if (disabled_alpha != null) {
			colors[index] = Color.argb(disabled_alpha, Color.red(base_color), Color.green(base_color), Color.blue(base_color));
		} else {
			colors[index] = default_colors.getColorForState(new int[]{ -android.R.attr.state_enabled }, default_colors.getDefaultColor());
		}
		index++;
		
		// An empty state set matches anything, so it must come last.
		states[index] = new int[] {}; //no other state
		colors[index] = default_colors.getDefaultColor();
		
		return new ColorStateList(states, colors);
	}
}

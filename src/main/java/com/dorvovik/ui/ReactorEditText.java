/*
 * Builds a nine-patch border background for the edit text. With no border color it reuses the
 * platform EditText's nine-patch background if there is one, or else a transparent border. With a
 * pressed color it installs a state list that shows the pressed border while focused or selected,
 * and the normal border otherwise.
 */
package com.dorvovik.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.widget.EditText;

import com.dorvovik.NinePatchBitmapFactory;

public class ReactorEditText extends EditText {

	public ReactorEditText(Context context) {
		super(context);
	}
	
	/**
	 * Sets the border color for the edit text.
	 * 
	 * @param border_color the color of the border when not pressed
	 * @param pressed_border_color the color of the border when pressed
	 */
	public void setBorderColors(Integer border_color, Integer pressed_border_color) {
		NinePatchDrawable npd, npd_default;

		int[] states_focused = { android.R.attr.state_focused };
		int[] states_selected = { android.R.attr.state_selected };

		// A fresh EditText provides the platform's default background for the case where no border
		// color is given.
		EditText default_view = new EditText(getContext());
		
		if (border_color != null) {
			npd_default = NinePatchBitmapFactory.createBorderNinePatch(getContext().getResources(), border_color, 4, 2, Color.WHITE);
		} else {
			if (default_view.getBackground().getCurrent() instanceof NinePatchDrawable) {
				npd_default = (NinePatchDrawable)default_view.getBackground().getCurrent();
			} else {
				npd_default = NinePatchBitmapFactory.createBorderNinePatch(getContext().getResources(), Color.TRANSPARENT, 4, 2, Color.WHITE);
			}
		}

		if (pressed_border_color != null) {
			npd = NinePatchBitmapFactory.createBorderNinePatch(getContext().getResources(), pressed_border_color, 4, 2, Color.WHITE);

			StateListDrawable sld = new StateListDrawable();
			sld.addState(states_focused, npd);
			sld.addState(states_selected, npd);
			// The wildcard entry is added last because a StateListDrawable picks the first state
			// set that matches, and the wildcard matches every state.
			sld.addState(StateSet.WILD_CARD, npd_default);

			setBackgroundDrawable(sld);
		} else {
			setBackgroundDrawable(npd_default);
		}
	}

}

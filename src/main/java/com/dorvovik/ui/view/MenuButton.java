/*
 * A Button that carries a target string set by its caller, with a helper that applies font, size
 * and color from TextProperties.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.widget.Button;

import com.dorvovik.ui.TextProperties;

public class MenuButton extends Button {

	private String buttonTarget;

	public MenuButton(Context context) {
		super(context);
	}
	public void setButtonTarget(String target){
		buttonTarget = target;
	}
	public String getButtonTarget(){
		return buttonTarget;
	}

	public void setTextProperties(TextProperties tp) {
		setTypeface(tp.getFontFace());
		// Button's one-argument setTextSize reads the value as scaled pixels.
		setTextSize(tp.getPointSize());
		setTextColor(tp.getTextColor());
	}

}

/*
 * Button for the toolbar's next and custom buttons; its constructors pass straight to Button, and
 * updateText sets the shown text.
 */
package com.drabevan.say.ui.items;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SayUIToolbarButton extends Button {
	
	public SayUIToolbarButton(Context context) {
		super(context);
	}
	
	public SayUIToolbarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SayUIToolbarButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void updateText(String message) {
		setText(message);
	}
}

/*
 * A ColorDrawable that keeps its constructor colour and returns it from getColor.
 */
package com.dorvovik.ui.view;

import android.graphics.drawable.ColorDrawable;

public class ReactorColorDrawable extends ColorDrawable {

	private int drawableColor;
	
	public ReactorColorDrawable(int clr) {
		super(clr);
		drawableColor=clr;
	}
	
	public int getColor() {
		return drawableColor;		
	}
	
}

package com.dorvovik;

import android.content.Context;
import android.widget.ViewFlipper;

/**
 * The root view of Re4ctorActivity, holding the view of the current screen and, during a slide
 * transition, the view of the screen it replaces.
 */
public class ReactorViewFlipper extends ViewFlipper {
	public ReactorViewFlipper(Context context) {
		super(context);
	}
}

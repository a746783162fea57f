package com.drabevan.say.ui.interfaces;

import android.content.Context;
import android.view.View;

import com.drabevan.say.ui.controllers.SayUIViewController;

import java.util.Vector;

/**
 * Model for a plain form screen whose items are shown one below the other.
 */
public interface SayUIFormInterface extends SayUIInterface {

	/**
	 * One view per form item, in form order; the view controller styles their fonts.
	 */
	public Vector<View> getItems(Context context, SayUIViewController viewController);
}

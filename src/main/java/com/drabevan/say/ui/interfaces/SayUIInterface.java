/*
 * Base contract for the UI models. It resolves colours, texts, drawables, toolbar text and style
 * strings or flags by identifier, with caller-given defaults where offered. It also exposes the
 * application and root activity, starts activities with a result listener, and reports whether the
 * option and back buttons are disabled and whether auto-advance is on.
 */
package com.drabevan.say.ui.interfaces;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;

public interface SayUIInterface {
	public int getColorForIdentifier (String colorIdentifier);
	public String getTextForIdentifier (String textIdentifier);
	public Drawable getDrawable(String drawableIdentifier);
	
	public String getStyleString(String styleString, String defaultValue);
	public boolean getStyleFlag(String styleFlag, boolean defaultValue);
	public String getStyleValue(String styleString);

	public Drawable getResourceImageFromId(String string);
	public void resetActivityToInitialRequestedOrientation();

	public Application getCurrentApplication();
	public Activity getRootActivity();

	/**
	 * Pairs an intent with a listener and returns an int; onActivityResult takes the result that
	 * comes back with its request code.
	 */
	public int startActivityWithListener(Intent intent, SayUIActivityResultListener listener);
	public void onActivityResult(int requestCode, int resultCode, Intent data);

	public String getToolbarText(String identifier);
	
	public boolean isOptionButtonDisabled();
	public boolean isAutoAdvance();
	public boolean isBackButtonDisabled();
}

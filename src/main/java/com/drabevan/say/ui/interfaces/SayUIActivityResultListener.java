package com.drabevan.say.ui.interfaces;

import android.content.Intent;

import com.drabevan.say.ui.controllers.SayUIViewController;

/**
 * Receives the result of an activity started through SayUIInterface.startActivityWithListener.
 */
public interface SayUIActivityResultListener {

	public void onActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * Called with the view controller that is current once the listener is restored.
	 */
	public void handlePostDeserialize(SayUIViewController viewController);
}

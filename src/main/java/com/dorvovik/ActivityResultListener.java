package com.dorvovik;

import android.content.Intent;

import com.dorvovik.ui.controller.Re4ctorViewController;

import java.io.Serializable;

/**
 * Gets the result of an activity started with Re4ctorActivity.startActivityWithListener. Saved in
 * the activity's instance state while it waits, so it must be serializable.
 */
public interface ActivityResultListener extends Serializable {
	public void onActivityResult(int req_code, int res_code, Intent intent);

	/**
	 * Called after the listener was read back from a saved instance state, with the view
	 * controller current at that time.
	 */
	public void handlePostDeserialize(Re4ctorViewController rvc);
}

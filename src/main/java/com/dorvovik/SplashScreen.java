/*
 * Holds the loading progress and message of a splash screen that the rest of the app reaches
 * through the static currentSplash, which each constructor call replaces. run calls
 * loadController, and the empty methods are hooks for a subclass to fill.
 */
package com.dorvovik;

import java.util.Timer;

public class SplashScreen {
	
    public static final int DEFAULT_SPLASH_SCREEN_DELAY = 500;
    public static final int UPDATE_DELAY = 200;
    public static SplashScreen currentSplash = new SplashScreen();
    public static int screenWidth = 320;
    public static int screenHeight = 480;
    
    public static boolean shouldSkipSplash() {
    	return false;
    }

	public static int getSplashTimeout() {
		return DEFAULT_SPLASH_SCREEN_DELAY;
	}
	
	private int loadingProgress;
	private String loadingMessage;
	private int timeoutCount;

	private Timer splashTimer = null;

	private boolean hasOfflineSection = false;
	
	private boolean isControllerLoaded = false;

	@SuppressWarnings("static-access")
	public SplashScreen() {
		currentSplash = this;
	}
	
	public void setProgress(int progress) {
		// Progress only rises; a lower value is ignored, so out-of-order updates cannot move it
		// back.
		if (progress > loadingProgress) {
			loadingProgress = progress;
		}
	}
	
	public void setProgress(int progress, String message_id) {
		if (progress > loadingProgress) {
			loadingProgress = progress;
		}
		setMessageById(message_id);
	}
	
	public void setMessageById(String message_id) {
		 // Override
	}
	
	public void setMessage(String msg) {
		// The new message is stored in every case, including null.
		String old_msg = loadingMessage;
		loadingMessage = msg;
		if (old_msg == null && loadingMessage == null
				|| old_msg == null || loadingMessage == null
				|| old_msg.equals(loadingMessage)) {
			return;
		}
	}
	
	public int getProgress() {
		return loadingProgress;
	}
	
	public void dispose() {
	}
	
	public void timeout() {
	}
	
	public void loadController() {
	}
	
	public void run() {
		loadController();
	}
}

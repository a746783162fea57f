package com.dorvovik.ui.controller;

/**
 * Told by VideoInputController when a video has been recorded.
 */
public interface VideoInputCallback {
	public void onVideoRecorded(VideoInputController vic);
}

package com.dorvovik.ui.controller;

/**
 * Told by AudioInputViewController when an audio recording has been captured.
 */
public interface AudioInputCallback {
	public void onAudioCaptured(AudioInputViewController aivc);
}

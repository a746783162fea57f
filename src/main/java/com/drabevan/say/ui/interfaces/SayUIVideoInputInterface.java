/*
 * Model contract for a video-recording question. It supplies a new answer file, the video format
 * and duration, and a maximum-length text. It tracks the current video path, is told when
 * recording stops, and validates the answer.
 */
package com.drabevan.say.ui.interfaces;

import java.io.File;

public interface SayUIVideoInputInterface extends SayUIQuestionInterface {

	public File getNewVideoAnswerFile();
	
	public String getVideoFormat();
	
	public void setVideoFormat(String videoFormat);

	public int getVideoDuration();
	
	public Object getAnswer(String currentQuestionId, String current_value);

	public boolean isOptionalResponse();

	public String getMaxVideoLengthText();

	public boolean validateAnswer();

	public String getValidationErrorString();

	public void onStopRecording();

	public void setCurrentVideoPath(String currentVideoPath);

	public String getCurrentVideoPath();
}

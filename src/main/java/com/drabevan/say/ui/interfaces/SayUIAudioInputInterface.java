package com.drabevan.say.ui.interfaces;

import java.io.File;

/**
 * Model for audio recording questions.
 */
public interface SayUIAudioInputInterface extends SayUIQuestionInterface {

	public File getNewAudioAnswerFile();

	public String getAudioFormat();

	public void setAudioFormat(String audioFormat);

	/**
	 * Maximum recording length, also reported to the user by getMaxAudioLengthText.
	 */
	public int getAudioDuration();

	public String getMaxAudioLengthText();

	public Object getAnswer(String audioFilePath, String audioFormat);

	public boolean isOptionalResponse();

	public boolean validateAnswer();

	public String getValidationErrorString();

	public void onStopRecording();

	public void setCurrentAudioPath(String currentAudioPath);

	public String getCurrentAudioPath();
}

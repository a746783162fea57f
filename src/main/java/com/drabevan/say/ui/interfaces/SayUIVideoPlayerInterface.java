/*
 * Model contract for a video player question: it reports whether replay is allowed and validates
 * the answer with an error string.
 */
package com.drabevan.say.ui.interfaces;

public interface SayUIVideoPlayerInterface extends SayUIQuestionInterface {

	public boolean isAllowReplay();

	public boolean validateAnswer();

	public String getValidationErrorString();
	
}

package com.drabevan.say.ui.interfaces;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Base model for every question screen.
 */
public interface SayUIQuestionInterface extends SayUIInterface {
	public String getQuestionText();
	
	public CharSequence getHtmlQuestionText();
	public Bitmap getQuestionImage(Context context);

	/**
	 * The answer's type depends on the kind of question.
	 */
	public void invokeNextButton(Object answer);
	public void invokePreviousButton();
	public void invokeMenuButton();
	
	// this function is invoked at initialization of question, and returns the existing value that was previously submitted
	// (for instance, in backward navigation, or when answers were loaded from database and pre-filled values are present in a question)
	public String setInitialValueFromAnswerPacket();
}

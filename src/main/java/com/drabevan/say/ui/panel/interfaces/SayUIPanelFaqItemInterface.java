package com.drabevan.say.ui.panel.interfaces;

import android.content.Context;

import com.drabevan.say.ui.interfaces.SayUIInterface;

/**
 * Panel contract for a single FAQ entry: a question and its answer.
 */
public interface SayUIPanelFaqItemInterface extends SayUIInterface {
	String getTitleText(Context context);
	String getQuestionText(Context context);
	String getAnswerText(Context context);
}

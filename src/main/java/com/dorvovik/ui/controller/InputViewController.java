package com.dorvovik.ui.controller;

import com.dorvovik.net.AnswerPacket;

/**
 * A view controller that takes an answer from the user.
 */
public interface InputViewController {
	/**
	 * @return the answer given on this screen, to be sent to the server
	 */
	public AnswerPacket getAnswerPacket();

	/**
	 * Shows a previously given answer.
	 */
	public void setInitialValueFromAnswerPacket(AnswerPacket ap);

	/**
	 * @param show_message if true the user is told why the answer is not valid
	 * @return true if the answer may be accepted
	 */
	public boolean validateAnswer(boolean show_message);
}

package com.drabevan.say.ui.interfaces;

/**
 * Model for a static text screen.
 */
public interface SayUITextBoxInterface extends SayUIInterface {

	public String getText();
}

package com.drabevan.say.ui.interfaces;

/**
 * Model for a survey step that shows a web page.
 */
public interface SayUIWebViewInterface extends SayUIQuestionInterface {
}

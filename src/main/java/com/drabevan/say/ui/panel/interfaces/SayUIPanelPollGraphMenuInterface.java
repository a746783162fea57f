package com.drabevan.say.ui.panel.interfaces;

import com.drabevan.say.ui.interfaces.SayUIInterface;

import java.util.List;

import org.json.JSONObject;

/**
 * Panel contract for a poll graph shown as a list of bars; the toolbar buttons run the graph's
 * own back and next commands.
 */
public interface SayUIPanelPollGraphMenuInterface extends SayUIInterface {
	/**
	 * addInlineTitle puts an "inline" title item before the bars.
	 */
	List<JSONObject> getMenuItemList(boolean addInlineTitle);
	String getQuestionText();
	void invokeMenuButton();
	void invokePreviousButton();
	void invokeNextButton();
}

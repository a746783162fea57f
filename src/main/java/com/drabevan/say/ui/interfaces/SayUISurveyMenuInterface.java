package com.drabevan.say.ui.interfaces;

import java.util.List;

import org.json.JSONObject;

/**
 * Model for a menu shown as a step of a survey.
 */
public interface SayUISurveyMenuInterface extends SayUIQuestionInterface {

	public List<JSONObject> getMenuItemList();

	/**
	 * index is a position within getMenuItemList.
	 */
	public void invokeMenuItem(int index);
}

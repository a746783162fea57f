/*
 * Model contract for the survey list screen. It builds and refreshes the list and supplies it as a
 * JSONArray or a list for an adapter. It also maps a unique survey id to the position to update,
 * and invokes surveys, targets and the appear callbacks.
 */
package com.drabevan.say.ui.interfaces;

import com.dorvovik.ReactorSection;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface SayUISurveyListInterface extends SayUIInterface {
	public ReactorSection getReactorSection();
	
	public JSONArray getSurveyList();
	public List<JSONObject> getSurveyListForAdapter();
	/**
	 * Interface fields are implicitly public static final, so this is a constant that stays null
	 * for every implementation.
	 */
	public JSONObject[] surveyList = null;
	public void generateSurveyList();
	
	public int getSurveyCount();
	
	public void invokeSurvey(JSONObject survey);
	public void invokeTarget(String presentedTarget);
	public void invokeOnAppear();
	public void invokeOnAppeared();
	public void refreshSurveyList();
	
	public boolean hasAddedPlaceholder ();
	public boolean hasGeoSurveys();
	
	public void updateItemInSurveyList(String uniqueSurveyId);
	public int getPositionToUpdateBySurveyId(String uniqueSurveyId);
}

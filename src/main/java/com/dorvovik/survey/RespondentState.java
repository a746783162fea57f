package com.dorvovik.survey;

import com.drabevan.lc.LumiCompassLibPlugin;
import com.dorvovik.Console;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The respondent's state kept across surveys: saved entries, latest entry types, fired survey
 * timeouts, the random seed and the global variables (written by GlobalVariables). It is held as
 * one JSON object, set from the server at login, uploaded by __lc_upload_respondent_state and
 * stored in the LumiCompass folder.
 */
public class RespondentState
{
	public static final String RESPONDENT_STATE_FILE_NAME = "respondent_state.json";

	static final String KEY_SURVEYS_COMPLETED = "surveys_completed";
	static final String KEY_LATEST_ENTRY_TYPES = "latest_entry_types";
	static final String KEY_SURVEY_TIMEOUTS = "survey_timeouts";
	static final String KEY_RANDOM_SEED = "random_seed";

	private JSONObject respondentState = new JSONObject();

	public RespondentState()
	{
		loadRespondentState();
	}

	public JSONObject getRespondentStateJSON()
	{
		return respondentState;
	}

	public void setJSON(JSONObject json)
	{
		respondentState = json;
	}

	public File getRespondentStateFile()
	{
		return new File(LumiCompassLibPlugin.createLCFolder(), RESPONDENT_STATE_FILE_NAME);
	}

	public void saveRespondentState()
	{
		try {
			FileOutputStream out = new FileOutputStream(getRespondentStateFile());
			out.write(respondentState.toString().getBytes("UTF-8"));
			out.close();
		}
		catch (Exception e) {
			Console.println("Could not save respondent state", e);
		}
	}

	public void loadRespondentState()
	{
		try {
			byte[] buffer = new byte[50000];
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			FileInputStream in = new FileInputStream(getRespondentStateFile());
			int rcount = in.read(buffer);
			while (rcount != -1) {
				bout.write(buffer, 0, rcount);
				rcount = in.read(buffer);
			}
			in.close();
			respondentState = new JSONObject(new String(bout.toByteArray(), "UTF-8"));
		}
		catch (Exception e) {
			// no state saved yet
			respondentState = new JSONObject();
		}
	}

	/**
	 * Returns the sub-object stored under key, creating it when missing.
	 */
	private JSONObject getObject(JSONObject parent, String key) throws JSONException
	{
		JSONObject obj = parent.optJSONObject(key);
		if (obj == null) {
			obj = new JSONObject();
			parent.put(key, obj);
		}
		return obj;
	}

	/**
	 * Records a saved entry of the survey, identified by its start time. Saving the same entry
	 * again (e.g. a paused entry that is later completed) keeps one record.
	 */
	public void addSurveyCompleted(long start_time, String survey_id)
	{
		try {
			JSONObject completed = getObject(respondentState, KEY_SURVEYS_COMPLETED);
			JSONArray entries = completed.optJSONArray(survey_id);
			if (entries == null) {
				entries = new JSONArray();
				completed.put(survey_id, entries);
			}
			if (!isSurveyEntryComplete(survey_id, String.valueOf(start_time))) {
				entries.put(start_time);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param timestamp the entry's start time as it appears in its file name
	 */
	public boolean isSurveyEntryComplete(String survey_id, String timestamp)
	{
		JSONObject completed = respondentState.optJSONObject(KEY_SURVEYS_COMPLETED);
		JSONArray entries = completed == null ? null : completed.optJSONArray(survey_id);
		if (entries != null) {
			for (int i = 0; i < entries.length(); i++) {
				if (entries.optString(i).equals(timestamp)) return true;
			}
		}
		return false;
	}

	/**
	 * Number of saved entries of the survey that were started today (device time).
	 */
	public int getEntriesToday(String survey_id)
	{
		JSONObject completed = respondentState.optJSONObject(KEY_SURVEYS_COMPLETED);
		JSONArray entries = completed == null ? null : completed.optJSONArray(survey_id);
		int count = 0;
		if (entries != null) {
			Calendar today = Calendar.getInstance();
			Calendar entry = Calendar.getInstance();
			for (int i = 0; i < entries.length(); i++) {
				entry.setTimeInMillis(entries.optLong(i));
				if (entry.get(Calendar.YEAR) == today.get(Calendar.YEAR)
						&& entry.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
					count++;
				}
			}
		}
		return count;
	}

	public void setLatestEntryType(String survey_id, String entry_type)
	{
		try {
			getObject(respondentState, KEY_LATEST_ENTRY_TYPES).put(survey_id, entry_type);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the entry type of the survey's last saved entry, or null if none was saved
	 */
	public String getLatestEntryTypeForSurvey(String survey_id)
	{
		JSONObject types = respondentState.optJSONObject(KEY_LATEST_ENTRY_TYPES);
		return types == null ? null : types.optString(survey_id, null);
	}

	public boolean getTimeoutFlag(SurveyInstance survey_instance, String timeout_id)
	{
		JSONObject timeouts = respondentState.optJSONObject(KEY_SURVEY_TIMEOUTS);
		JSONObject survey_timeouts = timeouts == null ? null : timeouts.optJSONObject(survey_instance.getSurveyObject().getSurveyId());
		return survey_timeouts != null && survey_timeouts.optBoolean(timeout_id, false);
	}

	public void setTimeoutFlag(SurveyInstance survey_instance, String timeout_id, boolean flag)
	{
		try {
			JSONObject timeouts = getObject(respondentState, KEY_SURVEY_TIMEOUTS);
			getObject(timeouts, survey_instance.getSurveyObject().getSurveyId()).put(timeout_id, flag);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void clearSurveyTimeout(SurveyInstance survey_instance)
	{
		JSONObject timeouts = respondentState.optJSONObject(KEY_SURVEY_TIMEOUTS);
		if (timeouts != null) {
			timeouts.remove(survey_instance.getSurveyObject().getSurveyId());
		}
	}

	/**
	 * The respondent's random seed (a decimal number), created and saved on first use so that
	 * randomised orders stay the same for this respondent.
	 */
	public String getRandomSeed()
	{
		String seed = respondentState.optString(KEY_RANDOM_SEED, null);
		if (seed == null || seed.length() == 0) {
			seed = String.valueOf(new Random().nextInt(Integer.MAX_VALUE));
			try {
				respondentState.put(KEY_RANDOM_SEED, seed);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			saveRespondentState();
		}
		return seed;
	}

	/**
	 * Value of a top-level respondent state entry (function respondentstatevar), or null.
	 */
	public String getVariable(String name)
	{
		return respondentState.optString(name, null);
	}
}

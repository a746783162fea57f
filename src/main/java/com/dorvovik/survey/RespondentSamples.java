package com.dorvovik.survey;

import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.plugin.Re4ctorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps the respondent data (samples) the server hands over at login, with the time it was last
 * updated. The time is sent to the server as client property
 * Respondent-Samples-Last-Updated-TimeStamp.
 */
public class RespondentSamples extends Re4ctorPlugin
{
	public static final String RESPONDENT_SAMPLES_FILE_NAME = "respondent_samples.json";
	static final String KEY_DATA = "data";
	static final String KEY_LAST_UPDATED = "last_updated";

	ReactorController reactorController;
	File folder;
	private JSONObject respondentSamples = new JSONObject();

	public RespondentSamples(ReactorController controller, File lc_folder)
	{
		reactorController = controller;
		folder = lc_folder;
		loadRespondentSamples();
	}

	File getRespondentSamplesFile()
	{
		return new File(folder, RESPONDENT_SAMPLES_FILE_NAME);
	}

	public void saveRespondentData(JSONObject user_data)
	{
		try {
			JSONObject samples = new JSONObject();
			samples.put(KEY_DATA, user_data);
			samples.put(KEY_LAST_UPDATED, String.valueOf(System.currentTimeMillis()));
			FileOutputStream out = new FileOutputStream(getRespondentSamplesFile());
			out.write(samples.toString().getBytes("UTF-8"));
			out.close();
			respondentSamples = samples;
		}
		catch (Exception e) {
			Console.println("Could not save respondent samples", e);
		}
	}

	void loadRespondentSamples()
	{
		try {
			byte[] buffer = new byte[50000];
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			FileInputStream in = new FileInputStream(getRespondentSamplesFile());
			int rcount = in.read(buffer);
			while (rcount != -1) {
				bout.write(buffer, 0, rcount);
				rcount = in.read(buffer);
			}
			in.close();
			respondentSamples = new JSONObject(new String(bout.toByteArray(), "UTF-8"));
		}
		catch (Exception e) {
			// nothing saved yet
			respondentSamples = new JSONObject();
		}
	}

	/**
	 * @return the time (epoch milliseconds) the samples were last saved, or null if never
	 */
	public String getRespondentSamplesLastUpdatedTimeStamp()
	{
		return respondentSamples.optString(KEY_LAST_UPDATED, null);
	}

	@Override
	public void handleHook(String hook_name, Map<String, Object> data)
	{
		if (hook_name.equals("compassResetApplication")) {
			respondentSamples = new JSONObject();
		}
	}
}

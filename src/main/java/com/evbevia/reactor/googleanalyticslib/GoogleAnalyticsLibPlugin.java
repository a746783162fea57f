/*
 * Connects the reactor application's lifecycle hooks to Google Analytics. On each view appearance
 * it sends a screen-view hit. On disappearance it sends a timing hit with the time the view was
 * visible, and survey start and finish hooks record survey types and total survey durations.
 * Custom dimensions and metrics set through the public methods are attached to every hit and
 * saved, together with the survey-id-to-type map, to a JSON file in the app's private directory.
 * initPlugin must run first: it registers the listeners, reloads that file and applies the opt-out
 * state from two persistent properties, a user-level one and a project-level one.
 */
package com.evbevia.reactor.googleanalyticslib;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorEventListener;
import com.dorvovik.ReactorEventObject;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.plugin.SectionListener;
import com.dorvovik.ui.UserInterface;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GoogleAnalyticsLibPlugin extends Re4ctorPlugin implements SectionListener, ReactorEventListener{

	/**
	 * Answer id whose input answer holds JSON with paused and resumed timestamp arrays;
	 * getDuration subtracts those gaps from the survey time.
	 */
	public static final String PROPERTY_ANSWER_SURVEY_TIMESTAMPS = "ls_survey_timestamps";

	public static final String JSON_OBJECT_LATEST_CHECKPOINT_TIMESTAMP = "checkpoint_timestamp";
	public static final String JSON_ARRAY_PAUSED_TIMESTAMPS = "paused_timestamps";
	public static final String JSON_ARRAY_RESUMED_TIMESTAMPS = "resumed_timestamps";
	private static final String TIMING_CATEGORY_SCREEN_VIEW_DURATION = "Screen view duration";
	private static final String TIMING_CATEGORY_SURVEY_DURATION = "Survey duration";
	/**
	 * User-level analytics setting; "1" enables tracking and any other stored value disables it.
	 */
	private static final String PERSISTEN_PROPERTY_GOOGLE_ANALYTICS = "google-analytics";
	/**
	 * Project-level setting written by viewWillAppear from the view style; a stored "0" overrides
	 * the user-level setting at start-up.
	 */
	private static final String PERSISTENT_PROPERTY_GOOGLE_ANALYTICS_PROJECT_SETTING = "google-analytics-project-setting";
	private static final String GOOGLE_ANALYTICS_LIB_VERSION = "1.0";
	/**
	 * Keys of the saved JSON file; each value is stored as JSON text, not as a nested object.
	 */
	private static final String JSON_CUSTOM_DIMENSIONS_NAME = "custom_dimensions";
	private static final String JSON_CUSTOM_METRICS_NAME = "custom_metrics";
	private static final String JSON_LIST_OF_SURVEYS = "list_of_surveys";
	private static final String GOOGLE_ANALYTICS_JSON_FILE = "googleanalytics.json";
	private static final String GOOGLE_ANALYTICS_DIR = "googleanalytics";

	/**
	 * The only tracker kind, used as the key into mTrackers.
	 */
	public enum TrackerName {
	    APP_TRACKER,
	}

	Re4ctorApplication reactorApplication;
	ReactorController reactorController;

	private JSONObject googleAnalyticsData = new JSONObject();
	/**
	 * XML resource id used both to create the tracker and to look up custom dimension ids by name.
	 */
	private int configResourceId = -1;
	/**
	 * Timestamp in milliseconds set on viewWillAppear and activityOnResume, so time spent stopped
	 * is not counted.
	 */
	private long viewAppearTime =0;
	/**
	 * Visible time accumulated across stop/resume cycles and reset after each timing hit. Example:
	 * appear at 1000, stop at 4000 adds 3000; resume at 10000, disappear at 12000 adds 2000, so
	 * 5000 is sent.
	 */
	private long viewDuration = 0;
	private HashMap<Integer, String> customDimensions = new HashMap<>();
	private HashMap<Integer, Float> customMetrics = new HashMap<>();
	/**
	 * Maps survey id to survey type; filled by compassSurveyStarted and saved with the dimensions
	 * and metrics.
	 */
	private JSONObject listOfSurveys = new JSONObject();
    /**
     * Checked and cleared in viewWillDisappear; when true, the survey's entry is dropped from
     * listOfSurveys.
     */
    private boolean surveyFinished = false;
	private GoogleAnalytics googleAnalytics = null;
	private Context currentContext = null;

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	public GoogleAnalyticsLibPlugin(int config_resource_id) {
		configResourceId = config_resource_id;
	}

	/**
	 * Data must be loaded before any hook arrives so that saved dimensions, metrics and survey
	 * types apply to the first hits.
	 */
	public void initPlugin(Re4ctorApplication app) {
		reactorApplication = app;
		ReactorController rc = app.getController();
		rc.registerSectionListener(this);
		rc.addReactorEventListener(this);
		reactorController = rc;
		setCustomClientProperties();
		loadGoogleAnalyticsData();

		initGoogleAnalytics();
	}

	private void initGoogleAnalytics(){
		String enabled = Re4ctorApplication.currentApp.getStorageManager().getPersistentProperty(PERSISTEN_PROPERTY_GOOGLE_ANALYTICS);
		String enabled_project = Re4ctorApplication.currentApp.getStorageManager().getPersistentProperty(PERSISTENT_PROPERTY_GOOGLE_ANALYTICS_PROJECT_SETTING);
		// A project setting of "0" wins over the user setting. Example: user "1" and project "0"
		// leaves tracking disabled, while project "1" defers to the user value.
		if(enabled_project != null && enabled_project.equals("0")) enabled = enabled_project;
		if(enabled != null){
			if(enabled.equals("1")) enableGoogleAnalytics();
			else disableGoogleAnalytics();
		}
		else{
			Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty(PERSISTEN_PROPERTY_GOOGLE_ANALYTICS, "1");
			enableGoogleAnalytics();
		}
	}

	/**
	 * Only unregisters the listeners; the tracker, the opt-out state and the saved file are left
	 * as they are.
	 */
	public void destroyPlugin() {
		reactorController.removeSectionListener(this);
		reactorController.removeReactorEventListener(this);
	}

	private void setCustomClientProperties() {
		Re4ctorApplication.currentApp.setClientInfoProperty("Google-Analytics-Lib-Version", GOOGLE_ANALYTICS_LIB_VERSION);
	}

	/**
	 * Synchronized so that concurrent first calls create a single tracker per id, built from
	 * configResourceId and reused afterwards.
	 */
	synchronized public Tracker getTracker(TrackerName trackerId) {
		Context context = Re4ctorApplication.currentApp.getApplicationContext();
		if (!mTrackers.containsKey(trackerId)) {
		    GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
		    Tracker t = analytics.newTracker(configResourceId);
		    mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}

	/**
	 * Every change to dimensions or metrics rewrites the whole data file at once.
	 */
	public void setCustomDimension(int id, String value){
		customDimensions.put(id, value);
		saveGoogleAnalyticsData();
	}

	public void removeCustomDimension(int id){
		customDimensions.remove(id);
		saveGoogleAnalyticsData();
	}

	public void setCustomMetric(int id, float value){
		customMetrics.put(id, value);
		saveGoogleAnalyticsData();
	}

	public void removeCustomMetric(int id){
		customMetrics.remove(id);
		saveGoogleAnalyticsData();
	}

	/**
	 * Changes only the library opt-out flag; the persistent user setting is not written here.
	 */
	public void enableGoogleAnalytics(){
		getGoogleAnalytics().setAppOptOut(false);
	}

	public void disableGoogleAnalytics(){
		getGoogleAnalytics().setAppOptOut(true);
	}

	/**
	 * Created lazily from the application context and cached for later calls.
	 */
	public GoogleAnalytics getGoogleAnalytics(){
		if(googleAnalytics == null) googleAnalytics = GoogleAnalytics.getInstance(getCurrentContext());
		return googleAnalytics;
	}

    public Context getCurrentContext(){
        if(currentContext == null) currentContext = Re4ctorApplication.currentApp.getApplicationContext();
        return currentContext;
    }

    public void onReactorEvent(ReactorEventObject event){

	}

	@Override
	public boolean invokeTarget(ReactorSection section, UserInterface ui, String target) {
		// Returns false for any target other than the two macros, which are matched by the names
		// written here.
		boolean handled = true;
		if (Script.isMacro(target, "ga_actviate")) {
			enableGoogleAnalytics();
		} else if (Script.isMacro(target, "ga_deactivate")) {
			disableGoogleAnalytics();
		} else handled = false;

		return handled;
	}

	@Override
	public void handleHook(String hook_name, Map<String, Object> data) {
		Tracker t;
		ContentObject content_obj;
		// The hook names are checked in separate ifs, but each name matches at most one branch.
		if(hook_name.equals("viewWillAppear")){
			content_obj = (ContentObject)data.get("content_object");
			ReactorSection section = (ReactorSection)data.get("section");

			// The style flag defaults to true, so tracking stays on unless the content object's
			// style turns it off.
			boolean google_analytics_enabled = section.getStyleFlag("enable-google-analytics", ((DisplayableObject)content_obj).getStyle(), true);

            // The project disables tracking: store "0" and opt out, but only if not already opted
            // out.
            if (!google_analytics_enabled) {
				if (!getGoogleAnalytics().getAppOptOut()) {
					Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty(PERSISTENT_PROPERTY_GOOGLE_ANALYTICS_PROJECT_SETTING, "0");
					disableGoogleAnalytics();
				}
			}
			else{
				// The project enables tracking again, but opting back in requires the user setting
				// to be "1"; the project flag is then recorded as "1" in any case.
				if(getGoogleAnalytics().getAppOptOut()){
					String enabled = Re4ctorApplication.currentApp.getStorageManager().getPersistentProperty(PERSISTEN_PROPERTY_GOOGLE_ANALYTICS);
					if(enabled != null && enabled.equals("1")) enableGoogleAnalytics();
				}
				Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty(PERSISTENT_PROPERTY_GOOGLE_ANALYTICS_PROJECT_SETTING, "1");
				// Starts the visible-time measurement that viewWillDisappear completes.
				viewAppearTime = System.currentTimeMillis();
				t = getTracker(TrackerName.APP_TRACKER);
				// The content object's id becomes the screen name for this and later hits.
				t.setScreenName(content_obj.objectId);

				HitBuilders.AppViewBuilder appview_builder = new HitBuilders.AppViewBuilder();
				for (Map.Entry<Integer, String> entry : customDimensions.entrySet()) {
					appview_builder.setCustomDimension(entry.getKey(), entry.getValue());
				}

				for (Map.Entry<Integer, Float> entry : customMetrics.entrySet()) {
					appview_builder.setCustomMetric(entry.getKey(), entry.getValue());
				}

				t.send(appview_builder.build());
			}
		}
		if(hook_name.equals("viewWillDisappear")){
			content_obj = (ContentObject)data.get("content_object");
			ReactorSection section = (ReactorSection)data.get("section");
			t = getTracker(TrackerName.APP_TRACKER);

			// Adds the time since the last appear or resume to any time accumulated before a stop.
			viewDuration += System.currentTimeMillis() - viewAppearTime;

			HitBuilders.TimingBuilder timing_builder = new HitBuilders.TimingBuilder();
			// Survey pages use ids such as "s12.3", giving survey id "12". If the type is known,
			// for example "quiz", the category becomes "quiz 12"; otherwise the plain screen-view
			// category is used.
			if(isSurvey(content_obj.objectId)){
				String survey_id = getSurveyId(content_obj.objectId);
				String survey_type = getSurveyType(survey_id);
				// optString returns "" when the survey id was never registered by
				// compassSurveyStarted.
				if(!survey_type.equals("")){
					timing_builder.setCategory(survey_type+" "+survey_id);
					if (surveyFinished) {
						surveyFinished = false;
                        listOfSurveys.remove(survey_id);
                        saveGoogleAnalyticsData();
                    }
				}
				else timing_builder.setCategory(TIMING_CATEGORY_SCREEN_VIEW_DURATION);
			}
			else timing_builder.setCategory(TIMING_CATEGORY_SCREEN_VIEW_DURATION);

			// The value is in milliseconds. Resetting viewDuration makes the next view start from
			// zero.
			timing_builder.setValue(viewDuration).setVariable(content_obj.objectId).setLabel(content_obj.objectId);
			viewDuration = 0;

			for (Map.Entry<Integer, String> entry : customDimensions.entrySet()) {
				timing_builder.setCustomDimension(entry.getKey(), entry.getValue());
			}

			for (Map.Entry<Integer, Float> entry : customMetrics.entrySet()) {
				timing_builder.setCustomMetric(entry.getKey(), entry.getValue());
			}

			t.send(timing_builder.build());
		}
		// Restarts the measurement after the activity returns, so paused time is skipped.
		if(hook_name.equals("activityOnResume")){
			viewAppearTime = System.currentTimeMillis();
		}

		// Banks the time visible so far before the activity stops.
		if(hook_name.equals("activityOnStop")){
			viewDuration += System.currentTimeMillis() - viewAppearTime;
		}

		// Applies an external change of the user-level setting to the opt-out flag; this branch
		// does not persist the value.
		if(hook_name.equals("compassSurveysSettingChanged")){
			String setting_name = (String)data.get("setting_name");
			String setting_value = (String)data.get("setting_value");
			if(setting_name.equals(PERSISTEN_PROPERTY_GOOGLE_ANALYTICS)){
				if(setting_value.equals("1")){
					enableGoogleAnalytics();
				}
				else disableGoogleAnalytics();
			}
		}

		if(hook_name.equals("compassSurveyUserLoggedIn")){
			JSONObject user_data_json = (JSONObject)data.get("user_data");
			if(user_data_json != null){
				String company = user_data_json.optString("company_name");
				if(company != null && company.length() > 0){
					// Looks up the dimension slot for the company name in the config XML; -1 means
					// none is configured and nothing is stored.
					int cd_id = getCustomDimensionIdFromConfig("company_name");
					if (cd_id != -1) setCustomDimension(getCustomDimensionIdFromConfig("company_name"), company);
				}
			}
		}

		if(hook_name.equals("compassSurveyStarted")){
			String survey_type = (String)data.get("survey_type");
			String survey_id = (String)data.get("survey_id");
			try {
				// Records the survey type so that later page views of this survey get a
				// survey-specific timing category.
				listOfSurveys.put(survey_id, survey_type);
				saveGoogleAnalyticsData();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if(hook_name.equals("compassSurveyFinished")){
			AnswerPacket ap = (AnswerPacket)data.get("survey_ap");
			String survey_id = (String)data.get("survey_id");
			String survey_type = (String)data.get("survey_type");
			// getDuration returns -1 when the packet lacks the start time, end time or timestamps
			// answer.
			long duration = getDuration(ap);

            // Sends the whole-survey time under the survey type as category, with variable and
            // label of the form "<type> <id>".
            HitBuilders.TimingBuilder timing_builder = new HitBuilders.TimingBuilder()
                    .setCategory(survey_type)
                    .setValue(duration)
                    .setVariable(survey_type+" "+survey_id)
                    .setLabel(survey_type+" "+survey_id);

            for (Map.Entry<Integer, String> entry : customDimensions.entrySet()) {
                timing_builder.setCustomDimension(entry.getKey(), entry.getValue());
            }

            for (Map.Entry<Integer, Float> entry : customMetrics.entrySet()) {
                timing_builder.setCustomMetric(entry.getKey(), entry.getValue());
            }

            Tracker t1 = getTracker(TrackerName.APP_TRACKER);
            t1.send(timing_builder.build());
		}
	}

	private String getSurveyId(String objectId){
		// Precondition: isSurvey matched. For "s12.3" this takes the text between the first
		// character and the dot, giving "12".
		String id = objectId.substring(1, objectId.indexOf("."));
		return id;
	}

	private String getSurveyType(String survey_id){
		return listOfSurveys.optString(survey_id);
	}

	private boolean isSurvey(String objectId){
		// Case-insensitive full match, so "S5.10" counts as a survey page but "s5" and "xs5.1" do
		// not.
		Pattern pattern = Pattern.compile("(s)(\\d+)(\\.)(\\d+)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(objectId);
        return matcher.matches();
	}

	/**
	 * Integer keys become string keys because JSON object keys are strings; the three sections are
	 * then merged into googleAnalyticsData.
	 */
	public void saveGoogleAnalyticsData() {
		try {
			JSONObject custom_dimension_json = new JSONObject();
			for (Map.Entry<Integer, String> entry : customDimensions.entrySet()) {
				custom_dimension_json.put(String.valueOf(entry.getKey()), entry.getValue());
			}
			googleAnalyticsData.put(JSON_CUSTOM_DIMENSIONS_NAME, custom_dimension_json.toString());

			JSONObject custom_metrics_json = new JSONObject();
			for (Map.Entry<Integer, Float> entry : customMetrics.entrySet()) {
				custom_metrics_json.put(String.valueOf(entry.getKey()), entry.getValue());
			}
			googleAnalyticsData.put(JSON_CUSTOM_METRICS_NAME, custom_metrics_json.toString());

			googleAnalyticsData.put(JSON_LIST_OF_SURVEYS, listOfSurveys.toString());

			DataOutputStream out = new DataOutputStream(new FileOutputStream(getGoogleAnalyticsFile()));
			// writeUTF stores a length prefix and fails for text whose encoded form exceeds 65535
			// bytes; that failure is caught and logged below.
			out.writeUTF(googleAnalyticsData.toString());
			out.close();
		} catch (Exception e) {
			Console.println("Google analytics data file could not be saved!");
			e.printStackTrace();
		}
	}

	/**
	 * Adds saved entries to the current maps. Any failure, such as a missing file on first run, is
	 * logged and leaves whatever was already loaded in place.
	 */
	public void loadGoogleAnalyticsData() {
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(getGoogleAnalyticsFile()));
			JSONObject json = new JSONObject(in.readUTF());
			in.close();
			googleAnalyticsData = json;

			String custom_dimension_string = googleAnalyticsData.optString(JSON_CUSTOM_DIMENSIONS_NAME);
			if (custom_dimension_string != null && !custom_dimension_string.equals("")) {
				JSONObject custom_dimension_json = new JSONObject(custom_dimension_string);
				for (Iterator<String> name_iterator = custom_dimension_json.keys(); name_iterator.hasNext(); ) {
					String name = name_iterator.next();
					customDimensions.put(Integer.valueOf(name), custom_dimension_json.getString(name));
				}
			}

			// Unlike the dimensions lookup, get throws when the key is absent, which ends the load
			// through the catch block.
			String custom_metrics_string = (String) googleAnalyticsData.get(JSON_CUSTOM_METRICS_NAME);
			if (custom_metrics_string != null && !custom_metrics_string.equals("")) {
				JSONObject custom_metrics_json = new JSONObject(custom_metrics_string);
				for (Iterator<String> name_iterator = custom_metrics_json.keys(); name_iterator.hasNext(); ) {
					String name = name_iterator.next();
					// Metrics are saved as JSON numbers; getString turns each into text, which
					// Float.valueOf then parses.
					customMetrics.put(Integer.valueOf(name), Float.valueOf(custom_metrics_json.getString(name)));
				}
			}

			String list_of_surveys = (String) googleAnalyticsData.get(JSON_LIST_OF_SURVEYS);
			if (list_of_surveys != null && !list_of_surveys.equals("")) {
				listOfSurveys = new JSONObject(list_of_surveys);
			}
		} catch (Exception e) {
			Console.println("Google analytics data file doesn't exist!");
			e.printStackTrace();
		}
	}

	public File getGoogleAnalyticsFile() {
		File dir = getGoogleAnalyticsFolder();
		return new File(dir, GOOGLE_ANALYTICS_JSON_FILE);
	}

	public File getGoogleAnalyticsFolder() {
		File dir;
	    try {
	    	// Mode 0 is the private mode of Context.getDir, which also creates the directory. If
	    	// that call throws, a relative path with the same name is used instead.
	    	dir = Re4ctorApplication.currentApp.getDir(GOOGLE_ANALYTICS_DIR, 0);
	    	if (!dir.exists()) {
	    		dir.mkdirs();
	    	}
	    } catch (Exception e) {
	    	dir = new File(GOOGLE_ANALYTICS_DIR);
	    }
	    return dir;
	}

	/**
	 * The survey time is end minus start, minus each resumed-minus-paused gap paired by index.
	 * Example: start 1000, end 61000, paused [20000], resumed [30000] gives 60000 - 10000 = 50000.
	 * Returns -1 when the packet is null, an answer is missing, or the JSON cannot be read.
	 */
	private long getDuration(AnswerPacket ap){
		if(ap != null){
			AnswerPacket[] answers = (AnswerPacket[])ap.ansPackets;
			long start_time = -1;
			long end_time = -1;
			String json_string = null;
			for(int i = 0; i < answers.length; i++){
				if(answers[i].answerId.equals("ClientStartTime")) start_time = Long.valueOf(answers[i].inputAnswer);
				else if(answers[i].answerId.equals("ClientEndTime")) end_time = Long.valueOf(answers[i].inputAnswer);
				else if(answers[i].answerId.equals(PROPERTY_ANSWER_SURVEY_TIMESTAMPS)) json_string = answers[i].inputAnswer;
			}
			if(start_time != -1 && end_time != -1 && json_string != null){
				try {
					JSONObject json_obj = new JSONObject(json_string);
					JSONArray paused_timestamps = json_obj.optJSONArray(JSON_ARRAY_PAUSED_TIMESTAMPS);
					JSONArray resumed_timestamps = json_obj.optJSONArray(JSON_ARRAY_RESUMED_TIMESTAMPS);

					long l = end_time-start_time;
					if(paused_timestamps != null && resumed_timestamps != null){
						// If there are fewer resumed entries than paused ones, getLong throws, and
						// the method falls through to -1.
						for(int i = 0; i < paused_timestamps.length(); i++){
							long paused_timestamp = paused_timestamps.getLong(i);
							long resumed_timestamp = resumed_timestamps.getLong(i);
							l -= (resumed_timestamp - paused_timestamp);
						}
					}
					return l;


				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return -1;
	}

	/**
	 * Walks the config XML pull events. A custom_dimension start tag whose name attribute matches
	 * sets a flag, and the next text event is parsed as the id. For example, a custom_dimension
	 * named company_name with text 3 yields 3. Returns -1 if no tag matches or parsing fails.
	 */
	public int getCustomDimensionIdFromConfig(String custom_dimension_name){
		Resources res = Re4ctorApplication.currentApp.getResources();
		XmlResourceParser xrp = res.getXml(configResourceId);

		try{
			int event = xrp.getEventType();
			boolean is_correct_tag = false;
			while(event != XmlPullParser.END_DOCUMENT){
				// Reads the type of the current event again after next() has advanced the parser,
				// so each event is tested in turn.
				event = xrp.getEventType();
				xrp.getName();
				if(event == XmlPullParser.START_TAG && xrp.getName() != null && xrp.getName().equals("custom_dimension")){
					String name1 = xrp.getAttributeValue(null, "name");
					if(name1 != null && name1.equals(custom_dimension_name)) is_correct_tag = true;
				}
				else if(event == XmlPullParser.TEXT && is_correct_tag){
					return Integer.valueOf(xrp.getText());
				}
				xrp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}
}

/*
 * Connects a survey app's script commands, lifecycle hooks, text variables and options menu to the
 * host controller and to a shared SurveyHandler. initPlugin must run first: it sets up the
 * controller, respondent samples, survey list controller and helper plugins that later calls rely
 * on. Script targets go through invokeTarget; anything it does not recognise goes on to
 * SurveyHandler. Small values live in a private data folder, each as one serialized object per
 * file: the user id, the GPS and notification consent codes, and one quota file per survey. A
 * deep-link URI stored by the appOpenURL hook is later used up by doOpenURLInSection,
 * lc_has_user_id or assignAnonymousSurveyInSection, which may switch the app into an anonymous
 * mode keyed by the URI's survey id and token.
 */
package com.drabevan.lc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import com.drabevan.lc.reminders.LocalNotification;
import com.drabevan.lc.reminders.LocalNotificationManager;
import com.drabevan.lc.reminders.LumiCompassReminderManager;
import com.dorvovik.Console;
import com.dorvovik.FormFileStore;
import com.dorvovik.Re4ctorActivity;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.ResourceFileStore;
import com.dorvovik.Script;
import com.dorvovik.SurveyFileStore;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.Menu;
import com.dorvovik.content.StringItem;
import com.dorvovik.content.TargetedMenuItem;
import com.dorvovik.content.TextBox;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.BinaryPacket;
import com.dorvovik.net.ContentObjectPacket;
import com.dorvovik.net.PropertyPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.survey.AndroidOSDataPlugin;
import com.dorvovik.survey.CompassSurveyObject;
import com.dorvovik.survey.DateTimeHandler;
import com.dorvovik.survey.ExpressionEvaluator;
import com.dorvovik.survey.GlobalVariables;
import com.dorvovik.survey.RespondentSamples;
import com.dorvovik.survey.SurveyHandler;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.survey.SurveyListController;
import com.dorvovik.survey.TetherClickerPlugin;
import com.dorvovik.survey.TimerItemController;
import com.dorvovik.ui.ReactorButton;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.controller.ChoiceInputViewController;
import com.dorvovik.ui.controller.FormViewController;
import com.dorvovik.ui.controller.MenuViewController;
import com.dorvovik.ui.controller.Re4ctorViewController;
import com.dorvovik.ui.controller.VideoPlayerController;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as plugin, UI factory owner and section listener. Its fields hold
 * process-wide session state (URL handling, anonymous mode, pending reload, language change) that
 * the macro handlers read and reset.
 */
public class LumiCompassLibPlugin extends Re4ctorPlugin implements Serializable
{
	private static final long serialVersionUID = 6079948634519919778L;

	/**
	 * Sent to the server as the "Lumi-Compass-Version" client info property by
	 * setCustomClientProperties.
	 */
	private static final String LUMI_COMPASS_LIB_VERSION = "2.7.0";

    /**
     * Created in initPlugin. It is null until then, and the quota, demo-survey, survey-amount and
     * anonymous-download handlers all use it.
     */
    private SurveyListController surveyListController;
    public static final String PROJECT_NAME = "lumicompass";
    /**
     * Assigned in initPlugin; every hook this class throws goes through its hook manager.
     */
    private ReactorController reactorController;
    /**
     * Stopped whenever a target matches the clickerend macro; that check runs before, and apart
     * from, the main dispatch chain.
     */
    private TetherClickerPlugin tetherClickerPlugin;
    private AndroidOSDataPlugin androidOSDataPlugin;
    /**
     * Receives the user data JSON at login and supplies the last-updated timestamp that
     * setCustomClientProperties sends as a client property, so it must exist before that method
     * runs.
     */
    private RespondentSamples respondentSamples;
	/**
	 * Read-once flag. lc_saveform sets it only when a language was already chosen and a different
	 * one is saved. lc_is_language_changed reports it and resets it to false.
	 */
	public boolean languageChanged = false;
    /**
     * Pending-reload flag. lc_flag_update_surveys sets it when no reload-capable view is showing.
     * onTabChanged or lc_reload_surveys clears it when they fire the reload.
     */
    public boolean doUpdateSurveys = false;
    /**
     * Maps a survey object folder name to its folder. uploadsavedsurvey fills it from the survey
     * store and lc_clear_user_id empties it. showMenuItemForOneTimeSurveyWithObjectId returns null
     * for ids that are not in it.
     */
    public Map<String,File> surveyTakenId=new HashMap<String,File>();

	/**
	 * Shared with GlobalVariables, DateTimeHandler and the reminder manager. It holds quotas,
	 * session state and respondent state, and handles every target and variable this class does
	 * not claim.
	 */
	SurveyHandler surveyHandler = new SurveyHandler();

	/**
	 * Set by the appOpenURL hook, only for a URI whose path is /survey, whose sid is numeric and
	 * that has a uid or a token query parameter. Cleared by lc_cancel_open_url and
	 * clearAnonymousVariables.
	 */
	private Uri openWithURL = null;
	/**
	 * Becomes true once the pending URI has been acted on, so doOpenURLInSection and
	 * assignAnonymousSurveyInSection do nothing with the same URI again.
	 */
	private boolean hasHandledURL = false;
    /**
     * Set by lc_has_user_id just before it fires anonymous_data_clear_onstart. While it is true,
     * resetApplication keeps the pending URI and anonymous state instead of clearing them.
     */
    private boolean dataClearOnStartCalled = false;
    /**
     * The first sid seen is kept; setAsAnonymousUser and assignAnonymousSurveyInSection only fill
     * it while null. lc_open_anonymous_survey opens it and the compassSurveysUpdated hook looks it
     * up.
     */
    private String uriSurveyId = null;
    /**
     * Like uriSurveyId, the first token is kept. setAsAnonymousUser sends the token to the server
     * only when this was still null.
     */
    private String uriToken = null;
    /**
     * Set only by setAsAnonymousUser. It hides the Pause menu entry, turns Stop into
     * anonymous_data_clear_onfinish, reroutes survey_list to its on-appear target and blocks
     * doOpenURLInSection.
     */
    private boolean isAnonymous = false;

    /**
     * Filled from global(name)=value query parameters of the pending URI. Entries build up over
     * calls; clearAnonymousVariables does not empty this map.
     */
    HashMap<String,String> anonymousGlobalVars = new HashMap<String,String>();

	public static final String PROPERTY_DOCK_MENU = "dock_menu";

	/**
	 * Header carrying the session state's "id"; setCustomClientProperties sets it and
	 * resetApplication blanks it.
	 */
	public static final String CLIENT_PROPERTY_SESSION_ID = "Lumi-Compass-Session-Id";

	/**
	 * This command and the unregister one below also store ACCEPTED_YES or ACCEPTED_NO straight
	 * away, with no pending state.
	 */
	public static final String MACRO_TARGET_LC_REGISTER_REMOTE_NOTIFICATIONS = "lc_registerremotenotifications";
	public static final String MACRO_TARGET_LC_UNREGISTER_REMOTE_NOTIFICATIONS = "lc_unregisterremotenotifications";

	/**
	 * The added menu items are kept so onOptionsItemSelected can match the selected item by
	 * reference. They are set to null when their group is not shown, so no stale item can match.
	 */
	private MenuItem compassPauseItem;
	private MenuItem compassStopItem;
	private MenuItem compassSettingsItem;
	private MenuItem compassAboutItem;
	private MenuItem compassLogoutItem;

	public static final String PROPERTY_SURVEY_MENU = "survey_menu";
	public static final String PROPERTY_SETTINGS_MENU = "settings_menu";

	public static final String PROPERTY_LOCATION_BASED = "location_based";
	public static final String PROPERTY_CHECKBOX_GPS = "gps_choice";
	public static final String PROPERTY_CHECKBOX_NOTIFICATION = "notification_choice";
	public static final String PROPERTY_CHECKBOX_FORM = "checkbox_form";
	public static final String USER_ID_NAME = "userdata";
	public static final String GPS_ACCEPTED_NAME = "gps_accepted";
	public static final String LOCATION_BASED_ACCEPTED_NAME = "location_based_accepted";
	public static final String NOTIFICATION_ACCEPTED_NAME = "notification_accepted";
	public static final String VIDEO_PLAYED_TARGET = "video_played_popup";

	public static final String MINIPOLLS_POLLGRAPH_PROPERTY = "minipolls_pollgraph";

	public static final String LIVE_USER_DATA = "liveuserdata";
	
    public static final String PROPERTY_SURVEY_NOT_UPLOAD_IMG = "survey_not_uploaded_img";

	public static final String RELOAD_SURVEYS_TARGET = "reload_surveys";

	public static final String SELECTED_LANGUAGE_OBJECT = "langsettings.langselect";

	public static final String TARGET_MACRO_LC_CHECKBOX_PROPERTY = "lc_checkbox_property";
	public static final String TARGET_MACRO_LC_IS_LANGUAGE_CHANGED = "lc_is_language_changed";
	public static final String TARGET_MACRO_LC_IS_LANGUAGE_SET = "lc_is_language_set";
	public static final String TARGET_MACRO_LC_SAVEFORM = "lc_saveform";
	public static final String TARGET_MACRO_LC_SAVE_USER_ID = "lc_save_user_id";
	public static final String TARGET_MACRO_LC_CLEAR_USER_ID = "lc_clear_user_id";
	public static final String TARGET_MACRO_LC_HAS_USER_ID = "lc_has_user_id";
	public static final String TARGET_MACRO_LC_GPS_ACCEPTED = "lc_gps_accepted";
	public static final String TARGET_MACRO_LC_GPS_ACCEPTED_DELETE = "lc_gps_accepted_delete";
	public static final String TARGET_MACRO_LC_IS_NOTIFICATION_PENDING = "lc_is_notification_pending";
	public static final String TARGET_MACRO_LC_HAS_NOTIFICATION_ACCEPTED = "lc_has_notification_accepted";
	public static final String TARGET_MACRO_LC_OPEN_URL = "lc_open_url";
	public static final String TARGET_MACRO_LC_CANCEL_OPEN_URL = "lc_cancel_open_url";
    public static final String TARGET_MACRO_OPEN_DEMO_SURVEY = "open_demo_survey";

    public static final String TARGET_MACRO_LC_RELOAD_SURVEYS = "lc_reload_surveys";
    public static final String TARGET_MACRO_LC_FLAG_UPDATE_SURVEYS = "lc_flag_update_surveys";
    public static final String TARGET_MACRO_LC_UPDATE_QUOTAS = "lc_update_quotas";

    public static final String TARGET_MACRO_LC_HAS_GPS_ACCEPTED = "lc_has_gps_accepted";
	public static final String TARGET_MACRO_LC_NOTIFICATION_ACCEPTED_SWITCH = "lc_notification_accepted_switch";
	public static final String TARGET_MACRO_LC_GPS_ACCEPTED_SWITCH = "lc_gps_accepted_switch";
	public static final String TARGET_MACRO_ACTIVATE_REMINDERS = "lc_activate_reminders";
	public static final String TARGET_MACRO_DEACTIVATE_REMINDERS = "lc_deactivate_reminders";
	public static final String TARGET_MACRO_UPLOAD_RESPONDENT_STATE = "lc_upload_respondent_state";
	public static final String TARGET_MACRO_SET_UPLOAD_END_TARGET = "lc_set_upload_end_target";
	public static final String TARGET_MACRO_OPEN_ANONYMOUS_SURVEY = "lc_open_anonymous_survey";
    public final static String TARGET_MACRO_IS_ANONYMOUS = "lc_is_anonymous";
    public final static String TARGET_MACRO_CLEAR_ANONYMOUS_DATA = "lc_clear_anonymous_data";

    /**
     * Stored consent codes. The two pending codes mark a notification toggle not yet confirmed;
     * getDataAsBoolean reads 0 and 1 as false, 2 and 3 as true.
     */
    public static final Integer ACCEPTED_NO = 0;
	public static final Integer ACCEPTED_NO_PENDING = 1;
	public static final Integer ACCEPTED_YES = 2;
	public static final Integer ACCEPTED_YES_PENDING = 3;

	/**
	 * The settled code (YES or NO) seen when the notification switch is toggled.
	 * lc_is_notification_pending compares against it to tell whether a pending change really
	 * differs from where the user started.
	 */
	private Integer original_notification_status;

	/**
	 * Written as the leading int of every quota file; loadSurveyQuota reads it and discards it.
	 */
	public static final Integer QUOTA_FILE_FORMAT_VERSION = 1;

	public SurveyListController getSurveyListController()
	{
		return surveyListController;
	}

    /**
     * Returns one of three values: true if a saved answer is marked paused or the survey's object
     * folder still exists; false if an answer is marked incomplete; null if the id is absent from
     * surveyTakenId or nothing matched.
     */
    public Boolean showMenuItemForOneTimeSurveyWithObjectId(String survey_obj_id)
    {
        File this_survey_answer = surveyTakenId.get(survey_obj_id);
        if(this_survey_answer != null)
        {
            // listFiles gives null when the path is not a readable directory, and then only the
            // folder check below can decide.
            File[] files = this_survey_answer.listFiles();
            if (files!=null)
            {
                if (files.length > 1)
                {
                    Console.println("More than one answer found for non-diary/capi survey!");
                }

                // listFiles gives no fixed order, so when several answers exist the first file
                // with a recognised EntryType decides the result; other EntryType values are
                // skipped.
                for (int index = 0; index < files.length; index++)
                {
                    AnswerPacket ap = SurveyFileStore.loadSurvey(files[index]);
                    if (ap!=null)
                    {
                        AnswerPacket type_packet = ap.getAnswerPacketWithObjectId("EntryType");
                        if (type_packet!=null)
                        {
                            if (type_packet.inputAnswer.equals("paused"))
                            {
                                return true;
                            } else if (type_packet.inputAnswer.equals("incomplete"))
                            {
                                return false;
                            }
                        }
                    }
                }
            }


            // Lists the store again instead of trusting the map, so a folder deleted since
            // uploadsavedsurvey filled surveyTakenId leads to null rather than true.
            File[] surveys = SurveyFileStore.listSurveyObjectFolders();
            if (surveys!=null)
            {
                for (File f:surveys)
                {
                    if (f.getName() != null && f.getName().equals(survey_obj_id))
                    {
                        return true;
                    }
                }
            }

        }
        return null;

    }

	/**
	 * Runs a deferred survey reload when the user switches to a tab whose target object has
	 * reload-surveys set to 1. The flag is cleared before reload_surveys is invoked, so one flag
	 * fires at most one reload.
	 */
	@Override
	public void onTabChanged(String tag, MenuViewController menuViewController)
	{
		Console.println("LumiCompassPlugin.onTabChanged(): " + tag);

        if (doUpdateSurveys)
        {
            String target = menuViewController.getMenu().getTargetForItemWithId(tag);
            ContentObject co = menuViewController.getSection().getObject(target);

            if (co!=null && co.getPropertyInt("reload-surveys", 0) == 1 )
            {
                doUpdateSurveys = false;
                menuViewController.getSection().invokeTarget(RELOAD_SURVEYS_TARGET);
            }
        }
    }

    /**
     * Macro dispatcher that returns whether the target was handled. clickerend is checked on its
     * own and then continues through the chains. uploadsavedsurvey, dumpdata,
     * lc_clear_anonymous_data and lc_open_anonymous_survey do their part and then still reach
     * surveyHandler.invokeTarget, whose result becomes the return value. revalidate never sets
     * handled, so it returns false.
     */
    @Override
    public boolean invokeTarget(ReactorSection rs, UserInterface ui, String target)
    {
		// ui may be null here; the log then prints null instead of an object id.
		Console.println("LumiCompassLibPlugin.invokeTarget(): "+target+" ui = "+ (ui==null?ui:ui.getObject().objectId));
		boolean handled = false;

		if (Script.isMacro(target,"clickerend"))
		{
			if (tetherClickerPlugin!=null)
				tetherClickerPlugin.stopClicker();
		}

        if (Script.isMacro(target,TARGET_MACRO_LC_RELOAD_SURVEYS))
		{
			// First parameter is the reload target; the optional second is run instead when no
			// reload is pending. If neither applies, nothing is invoked.
			String reload_target = Script.getFirstParameter(target);
            String do_not_reload_target = Script.getSecondParameter(target);

			if(doUpdateSurveys)
			{
				doUpdateSurveys = false;
                rs.invokeTarget(reload_target);
            }
            else if (do_not_reload_target != null && !"".equals(do_not_reload_target))
            {
                rs.invokeTarget(do_not_reload_target);
            }
			handled = true;
		}
        else if (Script.isMacro(target,"revalidate"))
        {
            // Rebuilds the current view from its own content object so it redraws with changed
            // data.
            recreateNoteListUI(ui);
        }
        else if (Script.isMacro(target,TARGET_MACRO_LC_FLAG_UPDATE_SURVEYS))
		{
			// Sets the flag first, then fires the reload at once if the current UI's object, or
			// the current tab controller's object in a menu view, wants reloads. Otherwise the
			// flag stays set for onTabChanged or lc_reload_surveys.
			doUpdateSurveys = true;

            if (rs.getCurrentUI().getObject().getPropertyInt("reload-surveys", 0) == 1 )
            {
                doUpdateSurveys = false;
                rs.invokeTarget(RELOAD_SURVEYS_TARGET);
            }
            else if (rs.getCurrentUI() instanceof MenuViewController)
            {
                MenuViewController mvc = (MenuViewController) rs.getCurrentUI();
                if (mvc.currentController != null && mvc.currentController.getObject() != null
                        && mvc.currentController.getObject().getPropertyInt("reload-surveys", 0) == 1 )
                {
                    doUpdateSurveys = false;
                    rs.invokeTarget(RELOAD_SURVEYS_TARGET);
                }
            }
            handled = true;
		}
		else if (Script.isMacro(target,TARGET_MACRO_LC_SAVE_USER_ID))
		{
			// Parameters are the TextBox object id, the property holding the user id and the
			// property holding respondent state JSON. User data is always read from the fixed
			// user_data_property.
			String user_id_textbox = Script.getFirstParameter(target);
			String user_id_property = Script.getSecondParameter(target);
			String user_data_property = "user_data_property";
            String respondent_state_property = Script.getThirdParameter(target);

			String user_id = null;
			JSONObject user_data_json = null;
			String respondent_state_str = null;
			Console.println("user_id_textbox "+user_id_textbox);
			Console.println("user_id_property "+user_id_property);
			Console.println("respondent_state_property "+respondent_state_property);

			// If the object is not a TextBox, user_id stays null, so the in-memory respondent id
			// is cleared and no user id file is written.
			ContentObject user_id_co = rs.getObject(user_id_textbox);

			if (user_id_co instanceof TextBox)
			{
				user_id = ((TextBox) user_id_co).getProperty(user_id_property);
				String user_data = ((TextBox) user_id_co).getProperty(user_data_property);
				try
				{
					// Unparsable or missing user data leaves user_data_json null, so no respondent
					// samples are saved and the login hook carries null.
					user_data_json = new JSONObject(user_data);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

                respondent_state_str = ((TextBox) user_id_co).getProperty(respondent_state_property);
			}

            // Set in memory before persisting, so getUserId returns this value without reading the
            // file.
            SurveyInstance.setRespondentId(user_id);

            if (respondent_state_str == null)
            {
                // With no respondent state given, the handler gets an empty JSON object, "{}".
                respondent_state_str = new JSONObject().toString();
            }

            // Optional session state. When it parses, it is stored and saved to the handler; a
            // parse failure is only logged and the login continues.
            String session_state_str = user_id_co.getProperty("session_state");
            if (session_state_str != null)
            {
                try
                {
                    JSONObject session_state_json = new JSONObject(session_state_str);
                    surveyHandler.setSessionState(session_state_json);
                    surveyHandler.saveSessionState();
                    Console.println("Set Session State: " + session_state_str);
                }
                catch(Exception e)
                {
                    Console.println("Could not set session state", e);
                }
            }

            surveyHandler.setRespondentStateJSON(respondent_state_str);

			Console.println("store user_id "+ user_id);
			// The user id file is written only for a non-null id, and respondent data is saved
			// only when both id and user data are present.
			if (user_id != null)
			{
				saveUserId(user_id);

				if (user_data_json != null)
				{
					respondentSamples.saveRespondentData(user_data_json);
				}
			}
			// Rebuilt after saving so the respondent_id and session id client properties reflect
			// this login before the compassSurveyUserLoggedIn hook fires.
			setCustomClientProperties();
			HashMap<String,Object> hook_data = new HashMap<String,Object>();
			hook_data.put("user_data", user_data_json);
			reactorController.getHookManager().throwHook("compassSurveyUserLoggedIn",hook_data);
			handled = true;
		}
		else if (Script.isMacro(target,TARGET_MACRO_LC_HAS_USER_ID))
		{
			// Parameters are the logged-in target and the not-logged-in target. With no stored
			// user but a pending URI, start-up data clearing fires first. If the URI carries both
			// token and sid, the app becomes anonymous and loads the ok target via __ct, returning
			// early without setting the respondent id.
			String ok = Script.getFirstParameter(target);
			String notok = Script.getSecondParameter(target);
            String user_id = getUserId();
            if (user_id == null && openWithURL != null)
            {
                String token = openWithURL.getQueryParameter("token");
                String sid = openWithURL.getQueryParameter("sid");

                dataClearOnStartCalled = true;
                rs.invokeTarget("anonymous_data_clear_onstart");

                if (token != null && sid != null)
                {
                    setAsAnonymousUser(token,sid);
                    hasHandledURL = true;
                    rs.invokeTarget("__ct(__load," + ok+")");
                    return true;
                }
            }

            SurveyInstance.setRespondentId(user_id);

            if (user_id == null)
            {
                rs.invokeTarget(notok);
            }
            else
            {
                // A logged-in user with a pending URI that has token and sid gets the linked
                // survey assigned before the ok target runs.
                assignAnonymousSurveyInSection(rs,user_id);
                rs.invokeTarget(ok);
            }
			handled = true;
		}
		else if (Script.isMacro(target,TARGET_MACRO_LC_CLEAR_USER_ID))
		{
            // Logout clears the in-memory id, the user id file, the taken-survey map and the
            // respondent_id property. Session state and consent codes stay.
            SurveyInstance.setRespondentId(null);
			removeUserId();
            surveyTakenId.clear();
			clearCustomClientProperties();
			handled = true;
		}

        else if (Script.isMacro(target,"lc_resetapp"))
		{
			// Wipes stored surveys, caches, state and the data folder; see resetApplication.
			resetApplication();
			handled = true;
		}
		else if (Script.isMacro(target,TARGET_MACRO_LC_NOTIFICATION_ACCEPTED_SWITCH))
		{
			// Toggle cycle: YES→NO_PENDING, NO→YES_PENDING, YES_PENDING→NO_PENDING,
			// NO_PENDING→YES_PENDING, missing→YES_PENDING. A settled YES or NO is first saved in
			// original_notification_status. For example, stored YES: the first toggle saves
			// NO_PENDING with original YES, and a second toggle saves YES_PENDING.
			Integer notification_accepted = getData(NOTIFICATION_ACCEPTED_NAME);

			if (notification_accepted == ACCEPTED_YES || notification_accepted == ACCEPTED_NO)
			{
				original_notification_status = new Integer(notification_accepted.intValue());
			}

			if (notification_accepted == ACCEPTED_YES)
			{
				notification_accepted = ACCEPTED_NO_PENDING;
			}
			else if (notification_accepted == ACCEPTED_NO)
			{
				notification_accepted = ACCEPTED_YES_PENDING;
			}
			else if (notification_accepted == ACCEPTED_YES_PENDING)
			{
				notification_accepted = ACCEPTED_NO_PENDING;
			}
			else if (notification_accepted == ACCEPTED_NO_PENDING)
			{
				notification_accepted = ACCEPTED_YES_PENDING;
			}

			// No stored code means the user never answered, so the first toggle proposes turning
			// notifications on.
			if (notification_accepted == null)
			{
				notification_accepted = ACCEPTED_YES_PENDING;
			}
			saveData(notification_accepted,NOTIFICATION_ACCEPTED_NAME);
            // Redraws the UI that sent the toggle so the switch shows the new code.
            rs.invokeTarget("__revalidate",ui);
            handled = true;
        }
		else if (Script.isMacro(target,TARGET_MACRO_LC_CHECKBOX_PROPERTY))
		{
			// Flips a persistent "1"/"0" setting by removing it and writing the opposite value. An
			// absent general setting becomes "1". An absent wifi-only setting flips the configured
			// default instead: if wifi-only is on by default, "0" is written.
			String property_name = Script.getFirstParameter(target);
            PropertyPacket pp = Re4ctorApplication.currentApp.getStorageManager().removePersistentProperty(property_name);
            if (pp == null)
            {
                if (property_name.equals("wifi-only"))
                {
                    if (Re4ctorApplication.currentApp.getRe4ctorConfig().wifiOnlyEnabled)
                    {
                        Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty(property_name, "0");
                    }
                    else
                    {
                        // Turning wifi-only on while not on Wi-Fi disconnects first, so the
                        // current link is not kept over mobile data.
                        if(!rs.getReactorController().isConnectedToWifi())
                        {
                            rs.invokeTarget("__disconnect");
                        }
                        Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty(property_name, "1");
                    }
                }
                else
                {
                    Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty(property_name, "1");
                }
            }
            else
            {
                if (property_name.equals("wifi-only"))
                {
                    if ("1".equals(pp.propertyValue))
                    {
                        Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty(property_name, "0");
                    }
                    else
                    {
                        if(!rs.getReactorController().isConnectedToWifi())
                        {
                            rs.invokeTarget("__disconnect");
                        }
                        Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty(property_name, "1");
                    }
                }
                else
                {
                    // Any stored value other than "1", including "0" or an empty string, counts as
                    // off and becomes "1".
                    if ("1".equals(pp.propertyValue))
                    {
                        Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty(property_name, "0");
                    }
                    else
                    {
                        Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty(property_name, "1");
                    }
                }
            }

			// The hook reports the value read back from storage after the write, not the value
			// that was computed.
			HashMap<String,Object> hook_data = new HashMap<String,Object>();
			hook_data.put("setting_name", property_name);
			hook_data.put("setting_value", Re4ctorApplication.currentApp.getStorageManager().getPersistentProperty(property_name));
			reactorController.getHookManager().throwHook("compassSurveysSettingChanged", hook_data);

            handled = true;
		}
		else if (Script.isMacro(target,TARGET_MACRO_LC_GPS_ACCEPTED_SWITCH))
		{
            // Two-state toggle with no pending step: YES or YES_PENDING becomes NO; NO, NO_PENDING
            // or no file becomes YES.
            Integer gps_accepted = getData(GPS_ACCEPTED_NAME);

			if (gps_accepted == ACCEPTED_YES || gps_accepted == ACCEPTED_YES_PENDING)
			{
				gps_accepted = ACCEPTED_NO;
			}
			else
			{
				gps_accepted = ACCEPTED_YES;
			}

			saveData(gps_accepted,GPS_ACCEPTED_NAME);
            rs.invokeTarget("__revalidate",ui);

			Map<String, Object> hook_data = new HashMap<String, Object>();
			reactorController.getHookManager().throwHook("compassGpsSettingChanged", hook_data);

			handled = true;
        }
		else if (Script.isMacro(target,TARGET_MACRO_LC_GPS_ACCEPTED))
		{
			// Saves YES for "1", or "true" or "yes" in any case; any other value, including a
			// missing parameter, saves NO.
			String accepted = Script.getFirstParameter(target);
			removeData(GPS_ACCEPTED_NAME);

			if ("1".equals(accepted) || "true".equalsIgnoreCase(accepted) || "yes".equalsIgnoreCase(accepted))
			{
				saveData(ACCEPTED_YES,GPS_ACCEPTED_NAME);
			}
			else
			{
				saveData(ACCEPTED_NO,GPS_ACCEPTED_NAME);
			}

			Map<String, Object> hook_data = new HashMap<String, Object>();
			reactorController.getHookManager().throwHook("compassGpsSettingChanged", hook_data);
			handled = true;
		}
		else if (Script.isMacro(target,TARGET_MACRO_LC_HAS_GPS_ACCEPTED))
		{
			// Three targets: accepted, not accepted, not answered. A missing or unreadable consent
			// file, or an unknown code, goes to not answered.
			String accepted = Script.getFirstParameter(target);
			String not_accepted = Script.getSecondParameter(target);
			String not_answered = Script.getThirdParameter(target);

            Boolean is_accepted_status = getDataAsBoolean(GPS_ACCEPTED_NAME);

            if (is_accepted_status == null)
            {
                rs.invokeTarget(not_answered);
            }
			else if (is_accepted_status)
			{
                rs.invokeTarget(accepted);
			}
			else
			{
                rs.invokeTarget(not_accepted);
			}
			handled = true;
        }
        else if (Script.isMacro(target,TARGET_MACRO_LC_GPS_ACCEPTED_DELETE))
		{
			// Deleting the file makes later lc_has_gps_accepted checks take their not-answered
			// target.
			removeData(GPS_ACCEPTED_NAME);
			handled = true;
		}
		else if (Script.isMacro(target,TARGET_MACRO_LC_HAS_NOTIFICATION_ACCEPTED))
		{
			String accepted = Script.getFirstParameter(target);
			String not_accepted = Script.getSecondParameter(target);
			String not_answered = Script.getThirdParameter(target);

            // Pending codes count as their proposed value here, so YES_PENDING goes to the
            // accepted target.
            Boolean is_accepted_status = getDataAsBoolean(NOTIFICATION_ACCEPTED_NAME);

			if (is_accepted_status == null)
            {
                rs.invokeTarget(not_answered);
            }
            else if (is_accepted_status)
            {
                rs.invokeTarget(accepted);
            }
            else
            {
                rs.invokeTarget(not_accepted);
            }
			handled = true;
        }
        else
        {
            // Refreshes surveyTakenId from the folders currently in the store; the macro is then
            // also passed on through the later checks to surveyHandler.
            if (Script.isMacro(target,"uploadsavedsurvey"))
            {
                File[] surveys = SurveyFileStore.listSurveyObjectFolders();
                surveyTakenId.clear();
                if(surveys!=null){
                    for (File f:surveys)
                        if(f.getName() != null)
                        {
                            surveyTakenId.put(f.getName(),f);
                        }
                }
            }

		if (Script.isMacro(target,MACRO_TARGET_LC_REGISTER_REMOTE_NOTIFICATIONS))
		{
			// Enables remote notifications through the host macro and records consent as settled
			// YES.
			rs.invokeTarget("__enableremotenotifications");
			saveData(ACCEPTED_YES, NOTIFICATION_ACCEPTED_NAME);
			handled = true;
        }
		else if (Script.isMacro(target, MACRO_TARGET_LC_UNREGISTER_REMOTE_NOTIFICATIONS))
		{
			rs.invokeTarget("__disableremotenotifications");
			saveData(ACCEPTED_NO, NOTIFICATION_ACCEPTED_NAME);
			handled = true;
		}
		else
		{
		// Logs both consent values as booleans; it does not stop dispatch, so the target still
		// reaches surveyHandler.
		if (Script.isMacro(target, "dumpdata"))
		{
			Console.println("isNotifiAccepted "+getDataAsBoolean(NOTIFICATION_ACCEPTED_NAME));
			Console.println("isGpsAccepted "+getDataAsBoolean(GPS_ACCEPTED_NAME));
		}

		// Parameters are the pending-yes, pending-no and not-pending targets. A pending code whose
		// proposed value differs from original_notification_status runs the matching pending
		// target and returns. Otherwise the code is committed and not_pending runs. For example,
		// original NO with YES_PENDING goes to pending-yes; original YES with YES_PENDING saves
		// YES and goes to not-pending.
		if (Script.isMacro(target,TARGET_MACRO_LC_IS_NOTIFICATION_PENDING))
		{
			String is_pending_yes = Script.getFirstParameter(target);
			String is_pending_no = Script.getSecondParameter(target);
			String is_not_pending = Script.getThirdParameter(target);

			Integer status = getData(NOTIFICATION_ACCEPTED_NAME);

			if (status == ACCEPTED_NO_PENDING)
			{
				if (original_notification_status != null && original_notification_status.intValue() != ACCEPTED_NO.intValue())
				{
					rs.invokeTarget(is_pending_no);
					return true;
				}
				else
				{
					saveData(ACCEPTED_NO,NOTIFICATION_ACCEPTED_NAME);
				}
			}
			else if (status == ACCEPTED_YES_PENDING)
			{
				if (original_notification_status != null && original_notification_status.intValue() != ACCEPTED_YES.intValue())
				{
					rs.invokeTarget(is_pending_yes);
					return true;
				}
				else
				{
					saveData(ACCEPTED_YES,NOTIFICATION_ACCEPTED_NAME);
				}
			}

            rs.invokeTarget(is_not_pending);
            handled = true;
        }
		else if (Script.isMacro(target,TARGET_MACRO_LC_IS_LANGUAGE_CHANGED))
		{
			String is_changed = Script.getFirstParameter(target);
			String is_not_changed = Script.getSecondParameter(target);

			// The flag is cleared as it is read, so only the first check after a language change
			// takes the changed target.
			if (languageChanged)
			{
				languageChanged = false;
                rs.invokeTarget(is_changed);
            }
			else
			{
                rs.invokeTarget(is_not_changed);
            }
			handled = true;
        }
		else if (Script.isMacro(target,TARGET_MACRO_LC_IS_LANGUAGE_SET))
		{
			String is_set = Script.getFirstParameter(target);
			String is_not_set = Script.getSecondParameter(target);

			// A language counts as set when the language ChoiceInput exists and its
			// initialSelection is zero or more.
			if (getLanguageData(rs)<0)
			{
                rs.invokeTarget(is_not_set);
            }
			else
			{
                rs.invokeTarget(is_set);
            }
			handled = true;
        }
		else if (Script.isMacro(target,TARGET_MACRO_LC_SAVEFORM))
		{
			// Scans the form's answers for a single-choice answer whose id, from its last dot on,
			// contains "langselect". For example, "langsettings.langselect" gives ".langselect".
			// That choice is stored as the current language and sent to the server as the item's
			// "lang" code. handled is set even when the UI is not a form.
			if (ui instanceof FormViewController)
            {
                FormViewController form_view_controller = (FormViewController)ui;
                AnswerPacket answer_packet = form_view_controller.getAnswerPacket();
                for(ReactorPacket reactor_packet:answer_packet.ansPackets)
                {
                    AnswerPacket answer = (AnswerPacket)reactor_packet;

					int[] ans = ((AnswerPacket)reactor_packet).getSelectedAnswers();
					if (ans!=null && ans.length == 1)
					{
						String type = answer.answerId.substring(answer.answerId.lastIndexOf("."));

                        if (type.indexOf("langselect")>=0)
						{
							int current_lang = getLanguageData(rs);
							int selected_lang = ans[0];
							// A change is reported only when a language was already set; the first
							// choice ever leaves languageChanged false.
							if (current_lang>=0 && current_lang!=selected_lang)
							{
								languageChanged = true;
							}
							else
							{
								languageChanged = false;
							}

                            saveLanguageData(rs,selected_lang);
                            AnswerPacket lang_ap;

                            String lang_code = getLanguageCodeFromChoiceInput(rs, ans[0]);

                            Console.println("Setting language to "+selected_lang+" +sending packet");
                            lang_ap = new AnswerPacket(answer.answerSection,answer.answerId,lang_code);

                            rs.getReactorController().sendPacket(lang_ap);
                        }
                    }
                }
            }
			handled = true;
		}
		else if (Script.isMacro(target,TARGET_MACRO_ACTIVATE_REMINDERS))
		{
			String survey_name = Script.getFirstParameter(target);
			// The reminder manager also gets surveyHandler to work with survey data; deactivation
			// below needs only the name and section.
			LumiCompassReminderManager.activateReminders(survey_name, rs, surveyHandler);
			handled = true;
		}
		else if (Script.isMacro(target,TARGET_MACRO_DEACTIVATE_REMINDERS))
		{
			String survey_name = Script.getFirstParameter(target);
			LumiCompassReminderManager.deactivateReminders(survey_name, rs);
			handled = true;
		}
        else if (Script.isMacro(target,TARGET_MACRO_LC_UPDATE_QUOTAS))
        {
            // With a survey id, asks for that survey's updated quota through a message command;
            // with none, the survey list controller refreshes every quota.
            String survey_id = Script.getFirstParameter(target);

            if (survey_id != null)
            {
                rs.invokeTarget("__msg(__getupdatedquota(" + survey_id + "))");
            }
            else
            {
                surveyListController.updateSurveyQuotas();
            }

            handled = true;
        }
        else if (Script.isMacro(target,TARGET_MACRO_UPLOAD_RESPONDENT_STATE))
        {
            // writeUTF writes a two-byte length and the modified UTF-8 text, so state longer than
            // 65535 encoded bytes throws and is only logged, with nothing sent.
            JSONObject respondent_state_json = surveyHandler.getRespondentState().getRespondentStateJSON();

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);

            try
            {
                dout.writeUTF(respondent_state_json.toString());
                rs.sendPacket(new BinaryPacket("respondent_state_packet",bout.toByteArray()));
            }
            catch (IOException e)
            {
                Console.println("Could not send remote notification token", e);
            }

            handled = true;
        }
        else if (Script.isMacro(target,TARGET_MACRO_SET_UPLOAD_END_TARGET))
        {
            String end_target = Script.getFirstParameter(target);
            String fail_target = Script.getSecondParameter(target);

            // Stores the targets the upload handler runs when an upload ends or fails.
            surveyHandler.getSurveyUploadHandler().setUploadEndAndFailTarget(end_target, fail_target);
            handled=true;
        }
        else if (Script.isMacro(target,TARGET_MACRO_LC_OPEN_URL))
        {
            doOpenURLInSection(rs);
            handled = true;
        }
        else if (Script.isMacro(target,TARGET_MACRO_LC_CANCEL_OPEN_URL))
        {
            // Forgets the pending URI, but keeps any anonymous survey id, token and mode already
            // taken from it.
            openWithURL = null;
            hasHandledURL = false;
            handled = true;
        }
        else if (Script.isMacro(target,TARGET_MACRO_OPEN_DEMO_SURVEY))
        {

            // Opens the first survey list entry that has an id, is not downloading and has type
            // "demo". If its survey_loaded is not 1, survey_not_loaded runs instead. Only the
            // first match is used. If none matches, the optional first parameter is invoked when
            // it is non-empty.
            JSONObject survey_list = surveyListController.getSurveyList();
            JSONArray surveys = survey_list.optJSONArray("surveys");
            boolean found = false;
            if (surveys != null)
            {
                for (int i = 0; i < surveys.length(); i++)
                {
                    try
                    {
                        JSONObject survey = (JSONObject) surveys.get(i);
                        if (survey.has("id") && !survey.optBoolean("is_downloading") && survey.optString("type").equals("demo"))
                        {
                            if (survey.optInt("survey_loaded",-1) == 1)
                            {
                                rs.invokeTarget("__lc_open_survey(" + survey.optString("id")+")");
                            }
                            else
                            {
                                rs.invokeTarget("survey_not_loaded");
                            }
                            found = true;
                            break;
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            if (!found)
            {
                String not_found_target = Script.getFirstParameter(target);
                if (not_found_target != null && not_found_target.length() != 0)
                {
                    rs.invokeTarget(not_found_target);
                }
            }
            handled = true;

        }
        else if (Script.isMacro(target,"lc_menu_item_selected"))
        {
            // Records the active question's main answer. When the first parameter names a
            // MenuItem, the answer is "menuId.itemId.state", with the state taken from the
            // existing answer or "1": menu "m1", item "3", no state gives "m1.3.1". Otherwise the
            // first parameter itself is the answer.
            AnswerPacket ap_result = null;
            SurveyInstance si = surveyHandler.getSurveyInstance(ui);
            String survey_property_id = si.getActiveQuestion().getMainAnswerId();
            String questionid = Script.getFirstParameter(target);
            String menuid = Script.getSecondParameter(target);
            ContentObject co = reactorController.getCurrentSection().getObject(questionid);

            if(co instanceof com.dorvovik.content.MenuItem)
            {
                String menuitemid = co.getProperty("ls-item-id");
                String state = si.getMenuStateFromAnswer(menuid,menuitemid,false);
                if(state == null || state.equals(""))
                {
                    state = "1";
                }
                ap_result = new AnswerPacket("",survey_property_id,menuid+"."+menuitemid+"."+state);
            }

            if(ap_result==null)
            {
                String answer = Script.getFirstParameter(target);
                ap_result = new AnswerPacket("",survey_property_id,answer);
            }
            si.setActiveQuestionMainAnswer(ap_result);
            // Resetting the start time also changes the choice-order seed for items with
            // ls_randomize_every_entry; see getChoiceItemRandomSeed.
            si.surveyStartTime = System.currentTimeMillis();
            handled = true;
        }
        else if (Script.isMacro(target,TARGET_MACRO_IS_ANONYMOUS))
        {
            String anon_target = Script.getFirstParameter(target);
            String regular_target = Script.getSecondParameter(target);

            if (isAnonymous)
            {
                rs.invokeTarget(anon_target);
            }
            else
            {
                rs.invokeTarget(regular_target);
            }
            handled = true;
        }
		else
		{
            if (Script.isMacro(target, TARGET_MACRO_CLEAR_ANONYMOUS_DATA))
            {
                // Ends anonymous mode: it clears the URL state and sends an empty ls-survey-token,
                // marked important, to replace the token sent by setAsAnonymousUser. The client
                // info copy is removed too.
                clearAnonymousVariables();

                PropertyPacket rpp = new PropertyPacket("sysprop ls-survey-token", "");
                rpp.setImportant(true);
                ReactorController.reactorController.sendPacket(rpp);
                Re4ctorApplication app = Re4ctorApplication.currentApp;
                app.removeClientInfoProperty("ls-survey-token");
            }

            if (Script.isMacro(target, TARGET_MACRO_OPEN_ANONYMOUS_SURVEY))
            {
                // Does nothing unless a sid was captured from a URI. Like the block above, it
                // still falls through to surveyHandler.
                if (uriSurveyId != null)
                {
                    rs.invokeTarget("__lc_open_survey(" + uriSurveyId + ")");
                }
            }

            handled = surveyHandler.invokeTarget(rs,ui, target);
        }
		}
        }
        return handled;
    }

    /**
     * Resets URL tracking and anonymous identity only. anonymousGlobalVars and any server-side
     * token property are left as they are.
     */
    private void clearAnonymousVariables()
    {
        openWithURL = null;
        hasHandledURL = false;
        uriSurveyId = null;
        uriToken = null;
        isAnonymous = false;
    }

    /**
     * Acts only on a pending, unused URI outside anonymous mode, with a section whose UI stack is
     * non-empty; otherwise the URI waits for a later call such as lc_open_url. Without a logged-in
     * user, token plus sid makes the user anonymous and shows survey_list. A logged-in user gets a
     * uid check (case-insensitive) or, with no uid, a survey assignment and a reload flag.
     */
    public void doOpenURLInSection(ReactorSection section)
    {
        if (openWithURL != null && !hasHandledURL && !isAnonymous && section != null && section.getReactorController().uiController.getStackSize() != 0)
        {
            String respondent_id = LumiCompassLibPlugin.getUserId();
            if (respondent_id == null || respondent_id.length()==0)
            {
                String token = openWithURL.getQueryParameter("token");
                String sid = openWithURL.getQueryParameter("sid");
                if (token != null && sid != null)
                {
                    setAsAnonymousUser(token, sid);
                    section.invokeTarget("survey_list");
                }
                else
                {
                    section.invokeTarget("lc_open_url_not_logged_in");
                }
                hasHandledURL = true;
            }
            else
            {
                String uid = openWithURL.getQueryParameter("uid");
                if (uid != null)
                {
                    // A matching uid leaves the user where they are; in both cases the URI counts
                    // as handled.
                    if (!uid.equalsIgnoreCase(respondent_id))
                    {
                        section.invokeTarget("lc_open_url_wrong_respondent");
                    }
                    hasHandledURL = true;
                }
                else
                {
                    // assignAnonymousSurveyInSection sets hasHandledURL itself, and only when the
                    // URI has token and sid, so this branch does not set it.
                    assignAnonymousSurveyInSection(section,respondent_id);
                    section.invokeTarget("__lc_flag_update_surveys");
                }
            }
        }
    }
	/**
	 * Order matters. Stores and caches are cleared first, then the ticket and respondent_id
	 * property, the respondent state (reset and saved) and local notifications. The survey list
	 * and the whole data folder follow, removing user id, consent and quota files. Session state
	 * and its header are emptied before the reset hook fires and resources are cleared.
	 */
	private void resetApplication()
	{
		SurveyFileStore.clearSurveyStore();
        ResourceFileStore.clearFileCache("__ls");
        ResourceFileStore.clearFileCache("__lc");
		ReactorController.reactorController.clearTicket();
        clearCustomClientProperties();
		surveyHandler.getRespondentState().setJSON(new JSONObject());
		surveyHandler.getRespondentState().saveRespondentState();

		LocalNotificationManager notification_manager = LocalNotificationManager.getInstance();
		notification_manager.cancelAllLocalNotifications();

		surveyListController.clearSurveyList();
		clearLCFolder();
		surveyHandler.setSessionState(new JSONObject());
		Re4ctorApplication.currentApp.setClientInfoProperty(CLIENT_PROPERTY_SESSION_ID, "");

        HashMap<String,Object> hook_data = new HashMap<String,Object>();
		reactorController.getHookManager().throwHook("compassResetApplication",hook_data);

		reactorController.clearResources();
		// While dataClearOnStartCalled is set, the pending URI and anonymous state survive the
		// reset so the start-up URL flow can continue.
		if (!dataClearOnStartCalled)
		{
			clearAnonymousVariables();
			dataClearOnStartCalled = false;
		}
	}

	/**
	 * Called before every file access, so the folder is recreated on demand, for example right
	 * after clearLCFolder. If getDir throws, a File with the bare relative name is returned
	 * instead.
	 */
	public static File createLCFolder()
	{
		File dir = null;
		try
		{
			dir = Re4ctorApplication.currentApp.getDir(PROJECT_NAME, Activity.MODE_PRIVATE);
			if(!dir.exists())
				dir.mkdirs();
		}
		catch (Exception e)
		{
			dir = new File(PROJECT_NAME);
		}
		return dir;
	}

	/**
	 * Deletes the folder tree and recreates it empty, so later saves find the directory.
	 */
	public static void clearLCFolder()
	{
		SurveyFileStore.deleteRecursive(createLCFolder());
		createLCFolder();
	}

	/**
	 * Stores {"userId": id} as a JSON string written as one serialized String object to the
	 * "userdata" file. Failures are only printed and the caller is not told.
	 */
	private void saveUserId(String userId)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("userId", userId);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		try
		{
			File dir = createLCFolder();
			File filename = new File(dir, USER_ID_NAME);
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
					filename));
			out.writeObject(json.toString());
			out.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The in-memory respondent id wins. Otherwise the "userdata" file is read and its "userId"
	 * key, or else "respondent_id", is used. A missing file, a missing key or any read or parse
	 * error gives null.
	 */
	public static String getUserId()
	{
		String userId = null;

		if (SurveyInstance.getRespondentId() != null)
		{
			userId = SurveyInstance.getRespondentId();
		}
		else
		{
			try
			{
				File dir = createLCFolder();
				File filename = new File(dir, USER_ID_NAME);
				if (filename.exists())
				{
					ObjectInputStream in = new ObjectInputStream(new FileInputStream(
							filename));
					String user_data = (String) in.readObject();
					JSONObject json = new JSONObject(user_data);
					in.close();

					if (json.has("userId"))
					{
						userId = json.getString("userId");
					}
					else if (json.has("respondent_id"))
					{
						userId = json.getString("respondent_id");
					}
					else
					{
						userId = null;
					}
				}
				else
				{
					Console.println("File userdata does not exist");
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				userId = null;
			}
		}
		return userId;
	}

	/**
	 * A missing file is not an error; delete failures are ignored.
	 */
	private void removeUserId()
	{
		try
		{
			File dir = createLCFolder();
			File filename = new File(dir, USER_ID_NAME);
			if (filename.exists())
			{
				filename.delete();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    /**
     * Replaces the named file with a single serialized Integer. getData and getDataAsBoolean read
     * that format.
     */
    public static void saveData(int accepted, String filename)
    {
        try
        {
            File dir = createLCFolder();
            File fn = new File(dir, filename);
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fn));
            out.writeObject(new Integer(accepted));
            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Gives null for a missing or unreadable file or an unknown code. Otherwise NO and NO_PENDING
     * (0, 1) give false and YES and YES_PENDING (2, 3) give true; for example, a stored 1 gives
     * false.
     */
    public static Boolean getDataAsBoolean(String filename)
    {
        Integer accepted = 0;
        try
        {
            File dir = createLCFolder();
            File fn = new File(dir, filename);
            if (fn.exists())
            {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(fn));
                accepted = (Integer) in.readObject();
                in.close();
            }
            else
            {
                Console.println("File "+filename+" does not exist");
                return null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        if (accepted.intValue() == ACCEPTED_NO.intValue() || accepted.intValue() == ACCEPTED_NO_PENDING.intValue())
        {
            return new Boolean(false);
        }

        else if (accepted.intValue() == ACCEPTED_YES.intValue() || accepted.intValue() == ACCEPTED_YES_PENDING.intValue())
        {
            return new Boolean(true);
        }

        return null;
    }

    /**
     * Stores the language only in memory on the language ChoiceInput's initialSelection, and only
     * when that object exists.
     */
    public static void saveLanguageData(ReactorSection rs, int language)
	{
		if (rs.getObject(SELECTED_LANGUAGE_OBJECT) != null)
		{
			((ChoiceInput)rs.getObject(SELECTED_LANGUAGE_OBJECT)).initialSelection = language;
		}
	}

	/**
	 * Returns -1 when the language object is absent; callers treat any negative value as not set.
	 */
	public static int getLanguageData(ReactorSection rs)
	{
		int current_lang = -1;
		if (rs.getObject(SELECTED_LANGUAGE_OBJECT) != null)
		{
			current_lang = ((ChoiceInput)rs.getObject(SELECTED_LANGUAGE_OBJECT)).initialSelection;
		}
		return current_lang;
	}

	/**
	 * Looks up the item by id, then checks that the index is in range and returns that item's
	 * "lang" property. It returns null when the object is missing or is not a ChoiceInput, or when
	 * no item has the id.
	 */
	public static String getLanguageCodeFromChoiceInput(ReactorSection rs, int item_id)
	{
		ContentObject cobj = rs.getObject(SELECTED_LANGUAGE_OBJECT);

		if (cobj!=null && cobj instanceof ChoiceInput)
		{
			ChoiceInput ci = (ChoiceInput)cobj;
			int index = ci.indexOfItemWithId(item_id);
			System.out.println("index of item with id "+item_id+ " = "+index);
			if (index >=0 && index < ci.getItems().length)
			{
				System.out.println("Getting lang property from "+ci.getItems()[index].itemLabel+": "+ci.getItems()[index].getProperty("lang"));
				return ci.getItems()[index].getProperty("lang");
			}
		}
		return null;
	}

	/**
	 * Returns the raw stored code, or null when the file is missing or unreadable, so callers can
	 * tell "never answered" apart from a stored NO.
	 */
	public static Integer getData(String filename)
	{
		Integer accepted = 0;
		try
		{
			File dir = createLCFolder();
			File fn = new File(dir, filename);
			if (fn.exists())
			{
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(fn));
				accepted = (Integer) in.readObject();
				in.close();
			}
			else
			{
				Console.println("File "+filename+" does not exist");
				return null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		// Re-boxed so the result is the cached instance compared by identity with the ACCEPTED_* constants
		return accepted.intValue();
	}

	/**
	 * Deleting removes the consent answer, which later reads report as null.
	 */
	public static void removeData(String filename)
	{
		try
		{
			File dir = createLCFolder();
			File fn = new File(dir, filename);

			if(fn.exists())
			{
				fn.delete();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Each survey's quota goes to its own file, "Quota" plus survey_id ("42" gives "Quota42"): an
	 * int format version, then the JSON written with writeUTF. A missing survey_id throws
	 * JSONException, and the error is printed with nothing written.
	 */
	public static void saveSurveyQuota(JSONObject quotas)
    {
        try
        {
            File dir = createLCFolder();
			String survey_id = quotas.getString("survey_id");
            File fn = new File(dir, "Quota"+survey_id);
            DataOutputStream out = new DataOutputStream(new FileOutputStream(fn));
            out.writeInt(QUOTA_FILE_FORMAT_VERSION);
            out.writeUTF(quotas.toString());
            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only names made of "Quota" followed by one or more digits: "Quota42" matches, while
     * "Quota" or "QuotaX1" do not.
     */
    public static void removeSurveyQuotas()
    {
        File dir = createLCFolder();

        class QuotaFilter implements FilenameFilter
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                return filename.startsWith("Quota") && filename.substring("Quota".length()).matches("[0-9]+");
            }
          }

          String[] filenames = dir.list(new QuotaFilter());

		  if(filenames!=null){
	          for(String file : filenames)
	          {
	  			File fn = new File(dir, file);
	  			if (fn.exists())
	  			{
	  				fn.delete();
	  			}
	          }
		  }

    }

	/**
	 * Reads the version int and the JSON, then adds the quota to surveyHandler. Any failure, such
	 * as a missing file or bad data, is ignored silently and that quota is skipped.
	 */
	public void loadSurveyQuota(String survey_id)
	{
		try
		{
			File dir = createLCFolder();
			File fn = new File(dir, "Quota"+survey_id);
			DataInputStream in = new DataInputStream(new FileInputStream(fn));
			// File format version, currently unused
			in.readInt();
			JSONObject json = new JSONObject(in.readUTF());
			in.close();
			surveyHandler.addQuota(json);
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * Uses the same file-name filter as removeSurveyQuotas and passes the numeric suffix, so
	 * "Quota42" loads survey "42".
	 */
	public void loadSurveyQuotas()
	{
        File dir = createLCFolder();

        class QuotaFilter implements FilenameFilter
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                return filename.startsWith("Quota") && filename.substring("Quota".length()).matches("[0-9]+");
            }
		}

		String[] filenames = dir.list(new QuotaFilter());

		if (filenames != null)
		{
			for (String file : filenames)
			{
				loadSurveyQuota(file.substring("Quota".length()));
			}
		}
	}

	/**
	 * Resolves the variables this plugin owns and hands every other variable to surveyHandler.
	 * respondent_name is simply the result holder in every branch.
	 */
	@Override
	public String getTextVariable(String var, ReactorSection section)
	{
        String respondent_name = null;
		if (ReactorSection.isVariable(var,"selected_language"))
		{
            // A negative stored selection falls back to item 0. The label comes from the
            // ChoiceInput named by the variable's first parameter.
            int current_language = getLanguageData(section);

            if (current_language < 0)
			{
				current_language = 0;
			}

            respondent_name = ((ChoiceInput)section.getObject(Script.getFirstParameter(var))).getItemLabel(current_language);
        }
		else if ("$user_id".equals(var))
		{
            respondent_name = getUserId();
        }
		else if ("$gpslocation".equals(var))
		{
            // Joins the gpslocationtext answers of every saved form whose answer id is
            // "gpslocation", each followed by a newline; the result is empty when there are none.
            File[] forms = FormFileStore.listFormFiles();
            if(forms == null || forms.length == 0)
			{
				respondent_name = "";
			}
			else
			{
				respondent_name = "";
				for (int i = 0; i < forms.length; i++)
				{
					File form_id = forms[i];
					AnswerPacket ans = FormFileStore.loadForm(form_id);
					if(ans != null && ans.answerId.equals("gpslocation"))
					{
						AnswerPacket gps_text = ans.getAnswerPacketWithObjectId("gpslocationtext");
						if(gps_text!=null){
							respondent_name +=(gps_text.inputAnswer+"\n");
						}
					}
				}
			}
		}
		else if (ReactorSection.isVariable(var,"survey_name"))
		{
    		SurveyInstance si = getSurveyHandler().getSurveyInstance(section.getCurrentUI());
            if(si == null)
            {
				respondent_name = "";
            }else{
                respondent_name = getSurveyHandler().getSurveyName(si);
            }
        }
		else if (ReactorSection.isVariable(var,"survey_amount"))
		{
			// Counts entries minus mini-polls, where only mini-polls that have an id are
			// subtracted. Five entries with two such mini-polls give "3". A JSON error stops the
			// count at what was tallied so far.
			JSONObject survey_list = getSurveyListController().getSurveyList();
            JSONArray surveys = survey_list.optJSONArray("surveys");

			if (surveys != null)
			{
				int number_of_minipolls = 0;
				try
				{
					for (int i = 0; i < surveys.length(); i++)
					{
						JSONObject survey = (JSONObject) surveys.get(i);
						if (survey.has("id") && survey.optString("type").equals("mini-poll"))
						{
							number_of_minipolls++;
						}
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}

				int number_of_surveys = surveys.length()-number_of_minipolls;
				respondent_name = Integer.toString(number_of_surveys);
            } else
			{
				respondent_name = "0";
            }
        }
		else if (ReactorSection.isVariable(var,"respondent_name"))
		{
    		respondent_name = getUserId();
            // Shows "user" as a placeholder when no id is stored.
            if (respondent_name == null)
                respondent_name = "user";
        }
        else if (ReactorSection.isVariable(var,"lc_open_url_uid"))
        {
    		// Gives the pending URI's uid, or an empty string when there is no URI or no uid.
    		if (openWithURL == null)
            {
				respondent_name = "";
            }
            else
            {
                String uid = openWithURL.getQueryParameter("uid");
                if (uid == null)
                {
					respondent_name = "";
                }
                else
                {
                    respondent_name = uid;
                }
            }
        }
        else if (ReactorSection.isVariable(var,"ls_diary_done_header_txt"))
        {
            // Takes the menu last shown on the question stack and the answer stored under its
            // ls-menu-id, then finds the item whose "menuId.itemId.state" equals that answer. Its
            // ls-upload-header-txt wins, then the menu's own. An empty value or one starting with
            // "$" falls back to the style value. Menu "diary", item "2", no state gives
            // "diary.2.1".
            SurveyInstance si = surveyHandler.getSurveyInstance(section.getCurrentUI());
            Menu menu = si.findPreviousMenuOnQuestionstack();
            String menuid = menu.getPropertyString("ls-menu-id","");
            AnswerPacket ap = si.getAnswer(menuid);
            String menu_diary_done_header = null;

            if(ap!=null){

                String objid = ap.inputAnswer;
                TargetedMenuItem[] menuitemarr = menu.menuItems;
                for(int i=0;i<menuitemarr.length;i++)
                {
                    TargetedMenuItem tmitem = menuitemarr[i];
                    com.dorvovik.content.MenuItem mitem = (com.dorvovik.content.MenuItem)section.getObject(tmitem.itemId);
                    if(mitem!=null)
                    {
                        String menuitemid = mitem.getProperty("ls-item-id");
                        String state = mitem.getProperty("ls-state-id");
                        if(state==null|| state.equalsIgnoreCase(""))
                            state="1";
                        String currentid = menuid+"."+menuitemid+"."+state;
                        if(currentid.equals(objid))
                        {
                            menu_diary_done_header = mitem.getPropertyString("ls-upload-header-txt",null);
                            break;
                        }
                    }
                }
            }
            if(menu_diary_done_header==null)
            {
                menu_diary_done_header = menu.getPropertyString("ls-upload-header-txt",null);
            }

            // The style default is used whenever neither item nor menu gave usable text.
            if(menu_diary_done_header==null||menu_diary_done_header.equalsIgnoreCase("")||menu_diary_done_header.startsWith("$"))
            {
                menu_diary_done_header = section.getStyleValue("compass-menu-diary-done-header-txt", "");
            }

            respondent_name = menu_diary_done_header;
        }
        else if (ReactorSection.isVariable(var,"ls_diary_done_txt"))
        {
            // Same lookup as ls_diary_done_header_txt, but for the ls-upload-msg-txt property and
            // the compass-menu-diary-done-txt style.
            SurveyInstance si = surveyHandler.getSurveyInstance(section.getCurrentUI());
            Menu menu = si.findPreviousMenuOnQuestionstack();
            String menuid = menu.getPropertyString("ls-menu-id","");
            AnswerPacket ap = si.getAnswer(menuid);
            String menu_diary_done_txt = null;

            if(ap!=null){

                String objid = ap.inputAnswer;
                TargetedMenuItem[] menuitemarr = menu.menuItems;
                for(int i=0;i<menuitemarr.length;i++)
                {
                    TargetedMenuItem tmitem = menuitemarr[i];
                    com.dorvovik.content.MenuItem mitem = (com.dorvovik.content.MenuItem)section.getObject(tmitem.itemId);
                    if(mitem!=null)
                    {
                        String menuitemid = mitem.getProperty("ls-item-id");
                        String state = mitem.getProperty("ls-state-id");
                        if(state==null|| state.equalsIgnoreCase(""))
                            state="1";
                        String currentid = menuid+"."+menuitemid+"."+state;
                        if(currentid.equals(objid))
                        {
                            menu_diary_done_txt = mitem.getPropertyString("ls-upload-msg-txt",null);
                            break;
                        }
                    }
                }
            }
            if(menu_diary_done_txt==null)
            {
                menu_diary_done_txt = menu.getPropertyString("ls-upload-msg-txt",null);
            }

            if(menu_diary_done_txt==null||menu_diary_done_txt.equalsIgnoreCase("")||menu_diary_done_txt.startsWith("$"))
            {
                menu_diary_done_txt = section.getStyleValue("compass-menu-diary-done-txt", "");
            }

            respondent_name = menu_diary_done_txt;
        }
		else
		{
            respondent_name = surveyHandler.getTextVariable(var, section);
        }

		return respondent_name;
	}

	/**
	 * Order matters. reactorController is needed by the UI factory, the listeners and
	 * respondentSamples. respondentSamples must exist before setCustomClientProperties reads its
	 * timestamp. Quotas load into surveyHandler before the survey list controller and the other
	 * helper plugins are registered.
	 */
	@Override
	public void initPlugin(Re4ctorApplication app)
	{
		reactorController = app.getController();
		reactorController.registerUIFactory(new LumiCompassLibUIFactory(this));

		reactorController.registerSectionListener(this);

		respondentSamples = new RespondentSamples(reactorController,createLCFolder());
		app.registerPlugin(respondentSamples);

		tetherClickerPlugin = new TetherClickerPlugin();
		app.registerPlugin(tetherClickerPlugin);

		androidOSDataPlugin = new AndroidOSDataPlugin();
		app.registerPlugin(androidOSDataPlugin);

		setCustomClientProperties();

		// 41 is the Compass survey object type
		ContentObjectPacket.registerObjectType(41,CompassSurveyObject.class);
		SurveyInstance.setDataDirectory(createLCFolder());

		// The upload handler gets the controller before it is registered as a plugin.
		surveyHandler.getSurveyUploadHandler().reactorController = reactorController;
		loadSurveyQuotas();

		surveyListController = new SurveyListController();
		app.registerPlugin(surveyListController);
		app.registerPlugin(new GlobalVariables(reactorController,surveyHandler));
		app.registerPlugin(new DateTimeHandler(reactorController,surveyHandler));
		app.registerPlugin(surveyHandler.getSurveyUploadHandler());
	}

	/**
	 * Updating the content object makes the view controller rebuild its content; other UI types
	 * are left alone.
	 */
	public void recreateNoteListUI(UserInterface ui)
	{
		if (ui instanceof Re4ctorViewController)
		{
			((Re4ctorViewController)ui).onContentObjectUpdate(ui.getObject());
		}
	}

	/**
	 * Hooks get their answers back by writing into the data map, for example "handled",
	 * "should_display", "eval", "randomSeed" and the video keys; hook names this method does not
	 * know are ignored.
	 */
	@Override
	public void handleHook(String hook_name, Map<String,Object> data)
	{
		String activity_key = "activity";

		if (hook_name.equals("activityOnResume"))
		{
			LocalNotificationManager notification_manager = LocalNotificationManager.getInstance();
			Re4ctorActivity activity = ((Re4ctorActivity)data.get(activity_key));
			Intent intent = null;

			if (activity != null)
			{
				intent = activity.getIntent();
			}

			// The reminder flag is set to false on the intent before showing, so a later resume
			// with the same intent does not show the reminder again.
			if (intent != null && intent.getBooleanExtra("com.drabevan.lc.reminders.ShowReminderFlag",false))
			{
				intent.putExtra("com.drabevan.lc.reminders.ShowReminderFlag", false);
				LocalNotification ln = LocalNotification.fromJSONString(intent.getStringExtra("com.drabevan.lc.reminders.NotificationJSON"));
				if (ln!=null)
				{
					if (ln.getNotificationType().equals("reminder") && notification_manager.shouldShowReminder(ln))
					{
						notification_manager.showReminder(ln, activity);
					}
				}
			}

			notification_manager.setAppInForeground(true);

			SurveyInstance si = getSurveyHandler().getCurrentSurveyInstance();
			// Only a running, unfinished survey records resume times; on stop it also records a
			// pause time and checkpoints, so progress is saved while in the background.
			if (si!=null && si.surveyRunning && !si.surveyFinished)
			{
				si.addSurveyTimeStamp("resumed_timestamps");
			}
		}
		else
		if (hook_name.equals("activityOnStop"))
		{
			LocalNotificationManager notification_manager = LocalNotificationManager.getInstance();
			notification_manager.setAppInForeground(false);

			SurveyInstance si = getSurveyHandler().getCurrentSurveyInstance();
			if (si!=null && si.surveyRunning && !si.surveyFinished)
			{
				si.addSurveyTimeStamp("paused_timestamps");
				si.checkpoint();
			}
		}
		else
		if (hook_name.equals("activityOnDestroy"))
		{
			LocalNotificationManager notification_manager = LocalNotificationManager.getInstance();
			notification_manager.setAppInForeground(false);
		}
		else
		if (hook_name.equals("onPrepareOptionsMenu"))
		{
			onPrepareOptionsMenu((android.view.Menu)data.get("menu"));
		}
		else
		if (hook_name.equals("onOptionsItemSelected"))
		{
			onOptionsItemSelected((MenuItem)data.get("menu_item"), (Activity)data.get("activity"));
		}
		else
		if (hook_name.equals("invokeObject"))
		{
			ContentObject co = (ContentObject)data.get("object");
			// Survey objects are started through surveyHandler. A type 2 object whose compass-id
			// is "upload-dialog" is treated as a TextBox and shown as the upload dialog.
			if(co.getObjectType()==41)
			{
				Console.println("Invoking Compass survey "+co.getObjectId());
				surveyHandler.invokeSurvey(((CompassSurveyObject)co),(ReactorSection)data.get("section"));
				data.put("handled",true);
			}
			else if (co.getObjectType() == 2 && co.getPropertyString("compass-id", "").equals("upload-dialog"))
			{
				ReactorSection section = (ReactorSection)data.get("section");
				UserInterface source = (UserInterface)data.get("source");
				surveyHandler.getSurveyUploadHandler().showUploadDialog((TextBox)co, section, source);
				data.put("handled",true);
            }
            else
            if (co.getObjectId().equals("survey_list"))
            {
                ReactorSection section = (ReactorSection) data.get("section");
                UserInterface source = (UserInterface)data.get("source");

                // In anonymous mode the survey_list object's on-appear target runs in place of the
                // default open; otherwise the hook is left unhandled.
                if (isAnonymous)
                {
                    section.invokeTarget(co.getPropertyString("on-appear",""), source);
                    data.put("handled",true);
                }
            }
		}
		else
		if (hook_name.equals("objectAdded"))
        {
            ReactorSection section = (ReactorSection)data.get("section");
            ContentObject object = (ContentObject)data.get("object");
            if (object instanceof CompassSurveyObject)
            {
                surveyHandler.checkSurveyResources(((CompassSurveyObject)object),section);
            }
        }
		else
        if (hook_name.equals("getAnswerPacket"))
        {
            // Only choice inputs with a has-include property supply a text answer packet, and only
            // when one exists.
            Re4ctorViewController rvc = (Re4ctorViewController)data.get("view_controller");
            if (rvc instanceof ChoiceInputViewController)
            {
                ChoiceInputViewController cic = (ChoiceInputViewController)rvc;
                if (cic.getObject().hasProperty("has-include"))
                {
                    AnswerPacket ap = cic.getTextAnswerPacket((String)data.get("section_id"));
                    if (ap!=null)
                    {
                        data.put("answerpacket", ap);
                    }
                }
            }


        }
		else
		if (hook_name.equals("checkAlternativeVisibility"))
		{
			// A condition property is preferred; the if expression is evaluated only when none is
			// given. Results go back as "eval" and only for SurveyInstance sources.
			Object survey_object = data.get("survey_object");
			String condition_property = (String)data.get("condition_property");
			String if_property = (String)data.get("if_property");
			if(survey_object instanceof SurveyInstance)
			{
				boolean eval;
				if (condition_property != null)
				{
					eval = ((SurveyInstance)survey_object).evaluateCondition(condition_property);
				}
				else
				{
					eval = ExpressionEvaluator.evaluateAndOrExpression(if_property,((SurveyInstance)survey_object));
				}

				data.put("eval",eval);
			}
		}
		else
		if (hook_name.equals("binaryPacketArrived"))
		{
			BinaryPacket packet = (BinaryPacket)data.get("packet");

			try
			{
			    // A quota packet's bytes are decoded with the platform's default charset, added to
			    // the handler and saved to disk. If the JSON does not parse, the method returns
			    // before the upload handler sees the packet.
			    if ("compassquota".equals(packet.getBinaryType()))
			    {
                    JSONObject json = new JSONObject(new String(packet.getBinaryData()));
                    surveyHandler.addQuota(json);
                    saveSurveyQuota(json);
                }
            }
            catch(JSONException e)
            {
                e.printStackTrace();
                return;
            }

			// Every other binary packet, and every quota packet that parsed, also goes to the
			// upload handler.
			surveyHandler.getSurveyUploadHandler().binaryPacketArrived(packet);
		}
		else if (hook_name.equals("getChoiceItemRandomSeed"))
		{
			// Seed = base + hash of the active question's main answer id: base 1000 and hash 7
			// give "1007". The base is the respondent's stored seed, so each question keeps its
			// order across entries. With ls_randomize_every_entry it is the survey start time
			// instead. With no content object the stored seed is used as is.
			Re4ctorViewController rvc = (Re4ctorViewController)data.get("view_controller");
			ContentObject co = (ContentObject)data.get("content_object");

			String random_seed;
			if (co != null)
			{
				long base_random_seed = Long.valueOf(surveyHandler.getRespondentState().getRandomSeed());
				boolean randomize_every_entry = co.getBooleanProperty("ls_randomize_every_entry", false);
				SurveyInstance si = surveyHandler.getSurveyInstance(rvc);
				if (randomize_every_entry)
				{
					base_random_seed = si.surveyStartTime;
				}
				Console.println(si.getActiveQuestion().getMainAnswerId());
				random_seed = String.valueOf(base_random_seed + si.getActiveQuestion().getMainAnswerId().hashCode());
			}
			else
			{
				random_seed = surveyHandler.getRespondentState().getRandomSeed();
			}

			data.put("reset_choice_order", true);
			data.put("randomSeed", random_seed);
		}
        else if (hook_name.equals("onVideoFinished"))
        {
            // Records that the active question's video played and whether the player should
            // auto-start next time; replay disabled means hidden controls and no auto-start.
            VideoPlayerController video_player_controller = (VideoPlayerController)data.get("view_controller");

            String auto_start;
            if (!video_player_controller.getVideoPlayer().getBooleanProperty("compass-allow-video-replay", false))
            {
				data.put("hide_controls","1");
                auto_start = "0";
            }
            else
            {
				data.put("hide_controls","0");
                auto_start = "1";
            }

			SurveyInstance si = surveyHandler.getSurveyInstance(video_player_controller);
            String survey_property_id = si.getActiveQuestion().getMainAnswerId() + "videoplayed";
            si.getSurveyPropertyAnswers().setAnswerPacket(new AnswerPacket("",survey_property_id,"1"));

            String player_property_id = si.getActiveQuestion().getMainAnswerId() + "videoautostart";
            si.getSurveyPropertyAnswers().setAnswerPacket(new AnswerPacket("",player_property_id,auto_start));
        }
        else if (hook_name.equals("onVideoPlayerControllerCreateContentView"))
        {
            // Reads the flags stored by onVideoFinished. A missing answer makes the lookup throw,
            // and the values then stay null. Played without replay means no play, finish commands
            // shown, controls hidden. Unplayed with replay means play, finish commands shown,
            // controls visible. Unplayed without replay means play, no finish commands, controls
            // hidden. Played with replay sets none of these keys.
            VideoPlayerController video_player_controller = (VideoPlayerController) data.get("view_controller");
            boolean allow_replay = video_player_controller.getVideoPlayer().getBooleanProperty("compass-allow-video-replay", false);
            SurveyInstance si = surveyHandler.getSurveyInstance(video_player_controller);

            String survey_property_id;
            String player_property_id;
            String input_answer = null;
            String auto_start = null;
            try
            {
                survey_property_id = si.getActiveQuestion().getMainAnswerId() + "videoplayed";
                player_property_id = si.getActiveQuestion().getMainAnswerId() + "videoautostart";

                input_answer = si.getSurveyPropertyAnswers().getAnswer(survey_property_id).inputAnswer;
                auto_start = si.getSurveyPropertyAnswers().getAnswer(player_property_id).inputAnswer;
            }
            catch (Exception e){}

            boolean video_played = "1".equals(input_answer);

            if (auto_start != null)
            {
                data.put("video_auto_start", auto_start);
            }

            data.put("not_allowed_target", LumiCompassLibPlugin.VIDEO_PLAYED_TARGET);

            if (video_played && !allow_replay)
            {
                data.put("allow_play","0");
                data.put("show_finish_commands","1");
                data.put("hide_controls","1");
            }
            else if (!video_played && allow_replay)
            {
                data.put("allow_play","1");
                data.put("show_finish_commands","1");
                data.put("hide_controls","0");
            }
            else if (!allow_replay)
            {
                data.put("allow_play","1");
                data.put("show_finish_commands","0");
                data.put("hide_controls","1");
            }
        }
		else if (hook_name.equals("compassResolveFunction"))
		{
			// The reminder manager reads and writes the data map itself.
			LumiCompassReminderManager.resolveFunction(data);
        }
		else if (hook_name.equals("createformitemview"))
		{
			// A StringItem whose nonzero compass_timer equals one of the current survey's timeouts
			// gets a timer view: compass_timer 30 with timeouts "10" and "30" matches.
			FormItem fi = (FormItem)data.get("form_item");
			ReactorSection section = (ReactorSection)data.get("section");
			ContentObject co = (ContentObject)data.get("form_item_object");
			FormViewController fwc = (FormViewController)data.get("form_view_controller");

			SurveyInstance si = surveyHandler.getSurveyInstance(section.getCurrentUI());
			if(co instanceof StringItem && co.hasProperty("compass_timer") && surveyHandler.getTimeouts(si)!=null)
			{
				for(String timeout : surveyHandler.getTimeouts(si))
				{
					if(co.getPropertyInt("compass_timer",0)!=0 && co.getPropertyInt("compass_timer",0)==Integer.parseInt(timeout))
					{
						TimerItemController tic = new TimerItemController(fwc,fi,si);
						data.put("form_item_view", tic);
					}
				}
			}
		}
        else if (hook_name.equals("compassSurveysUpdated"))
        {
            // Only in anonymous mode: the linked survey is marked with survey_loaded "1", and
            // anonymous_survey_downloaded fires once the list controller reports it loaded. An
            // unknown sid ends the hook quietly.
            if (isAnonymous)
            {
                ReactorController rc = (ReactorController)data.get("reactor_controller");
                JSONObject survey = surveyListController.getSurveyDictionary(uriSurveyId);
                if (survey == null)
                {
                    return;
                }

                try
                {
                    survey.put("survey_loaded","1");
                    if(surveyListController.isSurveyLoaded(survey))
                    {
                        rc.getCurrentSection().invokeTarget("anonymous_survey_downloaded");
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
		else if (hook_name.equals("appOpenURL"))
		{
			// Accepts only path /survey with a numeric sid and a uid or token, so a query of
			// sid=12&token=t is kept while sid=ab is ignored. Accepting resets hasHandledURL so
			// the new URI is processed even after an earlier one.
			Uri uri = (Uri)data.get("uri");
			String path = uri.getPath();

			if (path!=null)
			{
				if (path.equals("/survey"))
				{
					if (isSurveyId(uri.getQueryParameter("sid")) && (uri.getQueryParameter("uid")!=null || uri.getQueryParameter("token")!=null))
					{
						openWithURL = uri;
						hasHandledURL = false;
						doOpenURLInSection(reactorController.getCurrentSection());
					}
				}
			}
		}
		else
		if (hook_name.equals("shouldDisplayMenuItem"))
		{

			// Applies only to menus whose ls-type is surveymenu. An item is hidden when its state
			// does not match or the menu's ls-visible is false. should_display is written only to
			// hide, so other items keep the host's default.
			ContentObject co = (ContentObject)data.get("menu_item");
			DisplayableObject dip = ((MenuViewController)data.get("view_controller")).getDisplayableObject();
			String ls_type = dip.getPropertyString("ls-type","");
			if(ls_type.equals("surveymenu"))
			{
				boolean result = checkStates(co,dip);
				if(result)
				{
					result = dip.getBooleanProperty("ls-visible", true);
				}
				if(!result)
				{
					data.put("should_display", result);
				}
			}
		}
	}

	/**
	 * True only for one or more ASCII digits; null or empty is rejected.
	 */
	private static boolean isSurveyId(String sid)
	{
		return sid != null && sid.matches("[0-9]+");
	}

	/**
	 * An item with no ls-state-id always shows. Otherwise it shows only when its state equals,
	 * ignoring case, the state stored in the survey answers for that menu and item, with empty
	 * counting as "1". For example, item state "2" with no stored state is hidden.
	 */
	public boolean checkStates(ContentObject co, DisplayableObject dip)
	{
		boolean result = false;
		SurveyInstance si = surveyHandler.getSurveyInstance(reactorController.getCurrentSection().getCurrentUI());
		String lsMenuId = dip.getProperty("ls-menu-id");
		String itemId = co.getProperty("ls-item-id");
		String stateId = co.getProperty("ls-state-id");
		String new_state = si.getMenuStateFromAnswer(lsMenuId,itemId,false);

		if(new_state==null||new_state.equals(""))
		{
			new_state = "1";
		}

		if(stateId==null||stateId.equalsIgnoreCase(new_state))
		{
			result = true;
		}
		return result;
	}

	/**
	 * Rebuilds the options menu when the control menu is on in the config. During a running survey
	 * with the pause/stop style it shows Pause (not in anonymous mode) and Stop. Otherwise it
	 * shows Settings, About and Sign out when the settings-menu style is on. Labels come from
	 * styles with English defaults.
	 */
	public boolean onPrepareOptionsMenu(android.view.Menu menu)
	{
		if (ReactorController.reactorController.getReactorConfig().isCompassControlMenuEnabled())
		{
			ReactorSection rs = ReactorController.reactorController.getCurrentSection();
			SurveyInstance si = surveyHandler.getSurveyInstance(rs.getCurrentUI());
			DisplayableObject obj = (DisplayableObject)rs.getCurrentUI().getObject();

			boolean control_menu_enabled_for_survey = rs.getStyleFlag("compass-enable-pause-stop-menu", obj.getStyle(), false);
			boolean settings_menu_enabled = rs.getStyleFlag("compass-enable-settings-menu",obj.getStyle(), false);

			String pause_label = rs.getStyleString("compass-pause-menu-label", obj.getStyle(), "Pause");
			String stop_label = rs.getStyleString("compass-stop-menu-label", obj.getStyle(), "Stop");
			String settings_label = rs.getStyleString("compass-settings-menu-label",obj.getStyle(), "Settings");
			String about_label = rs.getStyleString("compass-about-menu-label",obj.getStyle(), "About");
			String logout_label = rs.getStyleString("compass-logout-menu-label",obj.getStyle(), "Sign out");

			if (rs != null && si != null && si.surveyRunning && control_menu_enabled_for_survey)
			{
				menu.clear();
                if (!isAnonymous)
                {
                    compassPauseItem = menu.add(pause_label).setIcon(android.R.drawable.ic_media_pause);
                }
				compassStopItem = menu.add(stop_label).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
			}
			else
			{
				menu.clear();
				compassPauseItem = null;
				compassStopItem = null;

				if(settings_menu_enabled)
				{
					compassSettingsItem = menu.add(settings_label).setIcon(android.R.drawable.ic_menu_preferences);
					compassAboutItem = menu.add(about_label).setIcon(android.R.drawable.ic_menu_info_details);
					compassLogoutItem = menu.add(logout_label).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
				}
				else
				{
					compassSettingsItem = null;
					compassAboutItem = null;
					compassLogoutItem = null;
				}

			}
		}
		return true;
	}
	
	/**
	 * Uses the same running-survey test as onPrepareOptionsMenu to decide which item group can
	 * match. Pause and Stop ask for confirmation in a themed dialog; the other items run targets
	 * named by section properties.
	 */
	public boolean onOptionsItemSelected(MenuItem item, Activity activity)
	{
		if (ReactorController.reactorController.getReactorConfig().isCompassControlMenuEnabled())
		{
			ReactorSection rs = ReactorController.reactorController.getCurrentSection();
			SurveyInstance si = surveyHandler.getSurveyInstance(rs.getCurrentUI());
			DisplayableObject obj = (DisplayableObject)rs.getCurrentUI().getObject();

			boolean control_menu_enabled_for_survey = rs.getStyleFlag("compass-enable-pause-stop-menu", obj.getStyle(), false);

			if (rs != null && si != null && si.surveyRunning && control_menu_enabled_for_survey)
			{
				String pause_title = rs.getStyleString("compass-pause-title-txt",obj.getStyle(), "Pause Survey");
				String pause_txt = rs.getStyleString("compass-pause-msg",obj.getStyle(), "Are you sure you want to pause the survey?");
				String stop_title = rs.getStyleString("compass-stop-title-txt",obj.getStyle(), "Stop Survey");
				String stop_txt = rs.getStyleString("compass-stop-msg",obj.getStyle(), "Are you sure you want to stop the survey?");

				String ok_txt = rs.getStyleString("compass-pause-stop-menu-ok",obj.getStyle(), "Yes");
				String cancel_txt = rs.getStyleString("compass-pause-stop-menu-cancel",obj.getStyle(), "No");


				if (item == compassPauseItem)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setIcon(android.R.drawable.ic_menu_compass);
					builder.setTitle(pause_title);
					builder.setMessage(pause_txt);

					builder.setPositiveButton(ok_txt,new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The current section is looked up again at click time, so the command
							// reaches whatever UI is showing when the user confirms.
							ReactorSection sec = ReactorController.reactorController.getCurrentSection();
							sec.invokeTarget("__userpause", sec.getCurrentUI());
						}
					});
					builder.setNegativeButton(cancel_txt,null);

					AlertDialog alert = builder.create();
					alert.show();
					ReactorButton.applyTheme(alert);
				}
				
				if (item == compassStopItem)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setIcon(android.R.drawable.ic_menu_compass);
					builder.setTitle(stop_title);
					builder.setMessage(stop_txt);
					
					builder.setPositiveButton(ok_txt,new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							ReactorSection sec = ReactorController.reactorController.getCurrentSection();
                            // An anonymous respondent's stop clears anonymous data instead of
                            // performing a normal user stop.
                            if (isAnonymous)
                            {
                                sec.invokeTarget("anonymous_data_clear_onfinish", sec.getCurrentUI());
                            }
                            else
                            {
                                sec.invokeTarget("__userstop", sec.getCurrentUI());
                            }
						}
					});
					builder.setNegativeButton(cancel_txt,null);
					
					AlertDialog alert = builder.create();
					alert.show();
					ReactorButton.applyTheme(alert);
				}
			}
			else
			{
				if (item == compassSettingsItem)
				{
					ReactorSection sec = ReactorController.reactorController.getCurrentSection();
					// A section without a settings-target property only logs; the logout and about
					// items below follow the same rule.
					String settings_target = sec.getPropertyValue("settings-target");
					if(settings_target != null)
						sec.invokeTarget(settings_target, sec.getCurrentUI());
					else
						Console.println("No settings target specified");
				}

				if (item == compassLogoutItem)
				{
					ReactorSection sec = ReactorController.reactorController.getCurrentSection();
					String logout_target = sec.getPropertyValue("logout-target");
					if(logout_target != null)
						sec.invokeTarget(logout_target, sec.getCurrentUI());
					else
						Console.println("No logout target specified");
				}

				if (item == compassAboutItem)
				{
					ReactorSection sec = ReactorController.reactorController.getCurrentSection();
					String about_target = sec.getPropertyValue("about-target");
					if(about_target != null)
						sec.invokeTarget(about_target, sec.getCurrentUI());
					else
						Console.println("No about target specified");
				}
			}
		}
		return true;
	}

	/**
	 * Sends the respondent id (empty when none), the library version, the session id and the
	 * samples timestamp as client info; the last two only when present. The respondent id also
	 * goes as an important property packet. respondentSamples must already exist, so this must not
	 * run before initPlugin.
	 */
	public void setCustomClientProperties()
	{
		Re4ctorApplication app = Re4ctorApplication.currentApp;
		String respondent_id = getUserId();
		String last_updated_samples_timestamp = respondentSamples.getRespondentSamplesLastUpdatedTimeStamp();

        if (respondent_id == null)
        {
            respondent_id = "";
        }

		app.setClientInfoProperty("respondent_id", respondent_id);
		app.setClientInfoProperty("Lumi-Compass-Version", LUMI_COMPASS_LIB_VERSION);
		String session_id = surveyHandler.getSessionState().optString("id", null);
		Console.println("session_id: " + session_id);
		if (session_id != null)
		{
			app.setClientInfoProperty(CLIENT_PROPERTY_SESSION_ID, session_id);
		}

		if (last_updated_samples_timestamp != null)
		{
			app.setClientInfoProperty("Respondent-Samples-Last-Updated-TimeStamp", last_updated_samples_timestamp);
		}

        PropertyPacket rpp = new PropertyPacket("sysprop respondent_id", respondent_id);
        rpp.setImportant(true);
        ReactorController.reactorController.sendPacket(rpp);
    }

    /**
     * Blanks only the respondent_id property and packet; the version and session id properties
     * stay.
     */
    public void clearCustomClientProperties()
    {
        Re4ctorApplication.currentApp.setClientInfoProperty("respondent_id", "");
        PropertyPacket rpp = new PropertyPacket("sysprop respondent_id", "");
        rpp.setImportant(true);
        ReactorController.reactorController.sendPacket(rpp);
	}

	public SurveyHandler getSurveyHandler()
	{
		return surveyHandler;
	}

    /**
     * Needs openWithURL to be set, since setAnonymousGlobalVars reads it; both callers check this
     * first. The first sid and token stick. The token is sent and stored as client info only on
     * the first call, while global variables are read again on each call.
     */
    public void setAsAnonymousUser(String token, String sid)
    {
        if (uriSurveyId == null)
        {
            uriSurveyId = sid;
        }
        if (uriToken == null)
        {
            uriToken = token;
            PropertyPacket rpp = new PropertyPacket("sysprop ls-survey-token", token);
            rpp.setImportant(true);
            ReactorController.reactorController.sendPacket(rpp);
            Re4ctorApplication app = Re4ctorApplication.currentApp;
            app.setClientInfoProperty("ls-survey-token", token);
        }
        setAnonymousGlobalVars();
        isAnonymous = true;
    }

    public boolean isAnonymous()
    {
        return isAnonymous;
    }

    public HashMap<String,String> getAnonymousGlobalVars()
    {
        return anonymousGlobalVars;
    }


    /**
     * Copies each global(name)=value query parameter into anonymousGlobalVars under the text
     * between the first "(" and the first ")"; "global(age)=30" stores age → "30". Other
     * parameters are ignored.
     */
    public void setAnonymousGlobalVars()
    {
        String parameter;
        Set<String> parameters = getQueryParameterNames(openWithURL);
        Iterator<String> i = parameters.iterator();
        while( i.hasNext() )
        {
            parameter = i.next();
            String value = openWithURL.getQueryParameter(parameter);
            if (parameter.startsWith("global("))
            {
                parameter = parameter.substring(parameter.indexOf("(")+1,parameter.indexOf(")"));
                anonymousGlobalVars.put(parameter,value);
            }
        }
    }

    /**
     * Accepts null, or text with no parentheses, square brackets or single quotes: "abc" passes,
     * "a(b" does not.
     */
    private static boolean isScriptSafe(String s)
    {
        return s == null || s.matches("[^()\\[\\]']*");
    }

    /**
     * Runs only for a pending, unused URI, a non-empty respondent id and a URI with both token and
     * sid. Unlike setAsAnonymousUser, it neither sends the token nor enters anonymous mode. sid 12
     * with age=30 sends __msg(__lc_assign_survey(12,({"age":"30"}),)).
     */
    private void assignAnonymousSurveyInSection(ReactorSection rs, String respondent_id)
    {
        if (openWithURL != null && !hasHandledURL && respondent_id != null && respondent_id.length()!=0)
        {
            String token = openWithURL.getQueryParameter("token");
            String sid = openWithURL.getQueryParameter("sid");

            if (token != null && sid != null)
            {
                // Fills the survey id and token only when unset, so values taken from an earlier
                // URI in this session are kept.
                if (uriSurveyId == null)
                {
                    uriSurveyId = sid;
                }
                if (uriToken == null)
                {
                    uriToken = token;
                }
                setAnonymousGlobalVars();
                // Values that would change the command's brackets or quotes are left out of it.
                HashMap<String,String> safe_vars = new HashMap<String,String>();
                for (Map.Entry<String,String> var : anonymousGlobalVars.entrySet())
                {
                    if (isScriptSafe(var.getKey()) && isScriptSafe(var.getValue()))
                    {
                        safe_vars.put(var.getKey(), var.getValue());
                    }
                }
                JSONObject global_var_json = new JSONObject(safe_vars);
                rs.invokeTarget("__msg(__lc_assign_survey(" + sid + ",(" + global_var_json.toString() + "),))");
                hasHandledURL = true;
            }
        }
    }

    /**
     * Splits the raw query at '&' and takes each name up to '=' or the segment's end, then
     * URI-decodes it. Order of first appearance is kept and repeats collapse: "a=1&b&a=2" gives
     * {a, b}. The returned set cannot be modified.
     */
    public Set<String> getQueryParameterNames(Uri uri)
    {
        if (uri.isOpaque())
        {
            throw new UnsupportedOperationException("This isn't a hierarchical URI.");
        } else
        {
            String query = uri.getEncodedQuery();
            if (query == null)
            {
                return Collections.emptySet();
            } else
            {
                LinkedHashSet<String> names = new LinkedHashSet<String>();
                int start = 0;
                do
                {
                    int next = query.indexOf('&', start);
                    if (next == -1)
                    {
                        next = query.length();
                    }
                    int separator = query.indexOf('=', start);
                    // A '=' past the next '&' belongs to a later pair, so the name ends at the
                    // '&'; a bare name such as "b" thus has no value part.
                    if (separator > next || separator == -1)
                    {
                        separator = next;
                    }
                    String name = query.substring(start, separator);
                    names.add(Uri.decode(name));
                    start = next + 1;
                } while (start < query.length());
                return Collections.unmodifiableSet(names);
            }
        }
    }
}

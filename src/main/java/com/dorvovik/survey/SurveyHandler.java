/*
 * Runs a survey from start to end. invokeSurvey starts a new SurveyInstance or resumes an earlier
 * one, registers it in an insertion-ordered map and shows its first question through
 * invokeSurveyItem. After that, targets from the UI come back through invokeTarget, which matches
 * the id against the macro names and dispatches to navigation, answer setting, menu states,
 * saving, uploading, pausing, stopping and link handling. Nearly every macro finds its survey
 * through getSurveyInstance, which returns the most recently registered instance. Session state
 * lives in a JSON file, and the respondent state records timeout flags, completed entries and the
 * latest entry type per survey id. A delayed goto-next runs as a shared static TimerTask, and
 * while one is pending, invokeTarget refuses calls from any other thread.
 */
package com.dorvovik.survey;

import com.drabevan.lc.LumiCompassLibPlugin;
import com.drabevan.lc.reminders.LumiCompassReminderManager;
import com.dorvovik.Console;
import com.dorvovik.MidpResource;
import com.dorvovik.Re4ctorLocationManager;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.ResourceFileStore;
import com.dorvovik.Script;
import com.dorvovik.SurveyFileStore;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DateInput;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.GridQuestion;
import com.dorvovik.content.Menu;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.MultiChoiceInput;
import com.dorvovik.content.PlatformRequest;
import com.dorvovik.content.TargetedMenuItem;
import com.dorvovik.content.TextBox;
import com.dorvovik.content.TextInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.controller.ChoiceInputViewController;
import com.dorvovik.ui.controller.FormViewController;
import com.dorvovik.ui.controller.InputViewController;
import com.dorvovik.ui.controller.MultipleTextViewController;
import com.dorvovik.ui.controller.VideoPlayerController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles compass surveys
 */
public class SurveyHandler {
    
    /**
     * Values compared with the first parameter of the endsurvey macro. Each one chooses the entry
     * type stored on the instance and also clears its checkpoint before the survey finishes.
     */
    final public static String PARAMETER_SCREEN_OUT = "screenout";
    final public static String PARAMETER_QUOTA_FULL = "quotafull";
    final public static String PARAMETER_COMPLETE = "complete";
	
    /**
     * Macro names that invokeTarget tests with Script.isMacro. A target id carries one of these
     * names and its parameters, which the handlers read with Script.getFirstParameter,
     * getSecondParameter, getThirdParameter or getParameter(id, index).
     */
    final public static String TARGET_MACRO_END_SURVEY = "endsurvey";
    final public static String TARGET_MACRO_GOTO_NEXT = "gotonext";
    final public static String TARGET_MACRO_GOTO_PREVIOUS_MENU = "gotopreviousmenu";
    final public static String TARGET_MACRO_GOTO_PREVIOUS = "gotoprevious";
    final public static String TARGET_MACRO_GOTO = "goto";
    final public static String TARGET_MACRO_GOTO_LINK = "gotolink";
    final public static String TARGET_MACRO_CHECK_MENU_DONE_TEXT = "checkmenudonetexts";
    
    /**
     * Macros that reset the survey or write variables and answers on the running instance instead
     * of moving between questions.
     */
    final public static String TARGET_MACRO_RESET_SURVEY = "resetsurvey";
    final public static String TARGET_MACRO_SET_VARIABLE = "setvar";
    final public static String TARGET_MACRO_SET_QUESTION_ANSWER = "setans";
    final public static String TARGET_MACRO_APPEND_QUESTION_ANSWER = "appendans";
    final public static String TARGET_MACRO_RESET_QUESTION_ANSWER = "resetans";
    
    /**
     * Macros for menu states, saving and uploading entries, and the user-driven or error-driven
     * pause and stop paths.
     */
    final public static String TARGET_MACRO_SET_ALL_MENUSTATES = "setallmenustates";
    final public static String TARGET_MACRO_SET_MENUSTATE = "setmenustate";
    final public static String TARGET_MACRO_GET_MENUSTATE = "getmenustate";
    final public static String TARGET_MACRO_SAVE_ANSWER = "saveanswer";
    final public static String TARGET_MACRO_SAVE_SURVEY = "savesurvey";
    final public static String TARGET_MACRO_CLEAR_SAVED_SURVEY = "clearsavedsurvey";
    final public static String TARGET_MACRO_UPLOAD_SURVEY = "uploadsurvey";
    final public static String TARGET_MACRO_HAS_SAVED_ENTRIES = "hassavedentries";
    final public static String TARGET_MACRO_SET_UPLOAD_SAVED_SURVEY_TARGET = "setuploadsavedsurveytarget";
    final public static String TARGET_MACRO_UPLOAD_SAVED_SURVEY = "uploadsavedsurvey";
    final public static String TARGET_MACRO_USER_PAUSE = "userpause";
    final public static String TARGET_MACRO_USER_STOP = "userstop";
    final public static String TARGET_MACRO_ERROR_STOP = "errorstop";
    
    
    /**
     * Property keys. For the pause, stopped and error target keys, the survey object's own
     * property is read first and the survey XML element's property is used only when that is null.
     */
    final public static String PROPERTY_ADDITIONAL_ANSWERS = "additional-answers";
    final public static String PROPERTY_PAUSE_TARGET = "paused-target";
    final public static String PROPERTY_STOPPED_TARGET = "stopped-target";
    final public static String PROPERTY_SURVEY_ERROR_TARGET = "survey-error-target";
    
    /**
     * Entry types kept on the SurveyInstance and copied into the respondent state by saveSurvey.
     * isSurveyCompleted counts every latest type except paused as completed, so incomplete, error
     * and test also block a one-time survey.
     */
    final public static String ENTRY_TYPE_COMPLETE = "complete";
    final public static String ENTRY_TYPE_INCOMPLETE = "incomplete";
    final public static String ENTRY_TYPE_QUOTA_FULL = "quota_full";
    final public static String ENTRY_TYPE_SCREENED_OUT = "screened_out";
    final public static String ENTRY_TYPE_ERROR = "error";
    final public static String ENTRY_TYPE_PAUSED = "paused";
    final public static String ENTRY_TYPE_TEST = "test";
    
    /**
     * Name of the session-state JSON file inside the folder from
     * LumiCompassLibPlugin.createLCFolder.
     */
    final public static String SESSION_STATE_FILE_NAME = "session_state.json";
    
    /**
     * Static, so all handlers share it. scheduleGotoNext sets it and GotoNextTask.run clears it.
     * While it is non-null, invokeTarget returns false for every call that is not made on the
     * task's own running thread, including every call made before the task starts, because its
     * thread field is still null then.
     */
    public static GotoNextTask currentGotoNextTask = null;
    
    /**
     * Keyed by survey object id. Order matters because both lookups without an id return the last
     * entry. Re-registering removes the key first, since a plain put on an existing key would keep
     * its old position in a LinkedHashMap.
     */
    private LinkedHashMap<String, SurveyInstance> surveyInstances = new LinkedHashMap<String, SurveyInstance>();
    
    /**
     * Created in the constructor and never replaced, only refilled by setRespondentStateJSON. It
     * holds timeout flags, completed entries and latest entry types, and is written out with
     * saveRespondentState.
     */
    private RespondentState respondentState = null;
    /**
     * Filled by addQuota under the JSON's survey_id. invokeSurvey passes the matching quota, or
     * null when none was added, to the survey object on each start.
     */
    protected HashMap<String, JSONObject> surveyQuotas = new HashMap<String, JSONObject>();
    
    /**
     * Replaced at construction by loadSessionState. It stays an empty JSONObject when the file is
     * missing or cannot be parsed.
     */
    private JSONObject sessionState = new JSONObject();
    
    /**
     * In this handler it is read only by getTextVariable, to build a temporary instance when no
     * survey is registered.
     */
    public CompassSurveyObject currentSurveyObject = null;
    
    /**
     * Carries out the uploadsavedsurvey macro, with the parameters that invokeTarget reads by
     * position.
     */
    private SurveyUploadHandler surveyUploadHandler = new SurveyUploadHandler();
    
    /**
     * Both anonymous fields are copied from LumiCompassLibPlugin at each invokeSurvey when that
     * plugin is registered; otherwise the previous values stay. gotoPrevious uses the flag to keep
     * an anonymous survey open when stepping back past its first item.
     */
    public boolean isAnonymousSurvey = false;
    public HashMap<String, String> anonymousGlobalVars = new HashMap<String, String>();
    
    /**
     * The respondent state is built before the session file is read, so neither depends on the
     * other, and getSessionState returns the stored file content from the first call on.
     */
    public SurveyHandler() {
        respondentState = new RespondentState();
        
        loadSessionState();
    }
    
    /**
     * Only swaps the in-memory reference; nothing reaches disk until saveSessionState is called.
     */
    public void setSessionState(JSONObject session_state) {
        sessionState = session_state;
    }
    
    public JSONObject getSessionState() {
        return sessionState;
    }
    
    /**
     * The folder and file are resolved again on every call, so saveSessionState and
     * loadSessionState always use the same path.
     */
    public File getSessionStateFile() {
        File dir = LumiCompassLibPlugin.createLCFolder();
        return new File(dir, SESSION_STATE_FILE_NAME);
    }
    
    /**
     * Writes the whole JSON as UTF-8 bytes and replaces any earlier file content. On any exception
     * the error is logged and the in-memory state is left as it was.
     */
    public void saveSessionState() {
        try {
            byte data[] = sessionState.toString().getBytes("UTF-8");
            FileOutputStream out = new FileOutputStream(getSessionStateFile());
            out.write(data);
            out.close();
        }
        catch (Exception e) {
            Console.println("Could not save session state", e);
        }
    }
    
    /**
     * Reads in chunks of up to 50000 bytes until read returns -1, so a larger file is still read
     * completely; the buffer size only limits each single read. A missing file, an I/O error or
     * bad JSON all end in the catch, which starts from an empty object.
     */
    public void loadSessionState() {
        try {
            byte[] buffer = new byte[50000];
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            FileInputStream in = new FileInputStream(getSessionStateFile());
            int rcount = in.read(buffer);
            while(rcount != -1) {
                bout.write(buffer,0,rcount);
                rcount = in.read(buffer);
            }
            // Decoded as UTF-8 to match the encoding saveSessionState writes.
            this.sessionState = new JSONObject(new String(bout.toByteArray(), "UTF-8"));
            in.close();
        }
        catch (Exception e) {
            // ignore, e.g. the file does not exist
            this.sessionState = new JSONObject();
        }
    }
    
    /**
     * Survey entry point.
     */
    public void invokeSurvey(CompassSurveyObject so, ReactorSection section) {
        
        // The anonymous settings are refreshed from the plugin on every survey start, before
        // anything else reads isAnonymousSurvey or anonymousGlobalVars.
        LumiCompassLibPlugin lumi_compass_lib_plugin =
            (LumiCompassLibPlugin) section.getReactorController().getRegisteredPlugin(LumiCompassLibPlugin.class);
        if (lumi_compass_lib_plugin != null) {
            this.isAnonymousSurvey = lumi_compass_lib_plugin.isAnonymous();
            this.anonymousGlobalVars = lumi_compass_lib_plugin.getAnonymousGlobalVars();
        }
            
        // A one-time survey whose latest entry type exists and is not paused is not run again;
        // control goes to the survey-completed-pending-upload-target property instead, and no
        // instance is created or registered.
        if(so.isOneTimeSurvey() && isSurveyCompleted(so.getSurveyId())) {
            String target = so.xmlElement.getPropertyValue("survey-completed-pending-upload-target");
            section.invokeTarget(target);
        } else {
            SurveyInstance survey_instance;
            SurveyInstance.QuestionInstance qi;

            // Set on every start, so a quota added after an earlier run is picked up; a survey
            // without a quota gets null.
            JSONObject quota = this.surveyQuotas.get(so.getSurveyId());
            so.setQuota(quota);
        
            // The stored GPS location is deleted before the start-gps target and the before-survey
            // target run, so those targets see no earlier location.
            Re4ctorLocationManager.deleteGPSLocation();

            if(so.isStartGPS()) {
                String start_target = so.xmlElement.getPropertyValue("start-gps-target");
                if(start_target != null) {
                    section.invokeTarget(start_target);
                }
            }

            // Runs only for a non-empty value and before the resume attempt, so it runs for fresh
            // and for resumed surveys alike.
            String before_survey_target = so.xmlElement.getPropertyValue("before-survey-target");
            if(before_survey_target != null && before_survey_target.length()>0) {
                section.invokeTarget(before_survey_target);
            }
        
            // resume returns null when there is nothing to continue; only then is a fresh instance
            // created, with incomplete as its default entry type.
            survey_instance = SurveyInstance.resume(so, section, this);
        
            if (survey_instance == null) {
                survey_instance = new SurveyInstance(so, section, this);
                survey_instance.setEntryType(ENTRY_TYPE_INCOMPLETE); // Set entry type to incomplete by default.
                  
                try {
                    GlobalVariables global_vars = (GlobalVariables)
                    section.getReactorController().getRegisteredPlugin(GlobalVariables.class);

                    // Load global vars from survey xml
                    BinaryXmlElement[] gvs = new BinaryXmlElement[0];
                    // Global variables come from item elements of the survey's global variable
                    // list. A value already known to GlobalVariables wins over the XML default,
                    // empty or missing names are skipped, and a variable marked as reset for this
                    // instance is not written to the respondent state.
                    BinaryXmlElement gvl = so.getGlobalVariableListXml();
                    if (gvl != null) {
                        gvs = gvl.getSubElements("item");
                    }
                    for (BinaryXmlElement gv : gvs) {
                        String name = gv.getAttribute("name");
                        String value = gv.getAttribute("value");
                        String current_value = global_vars.getGlobalVar(name, survey_instance);
                        if (current_value != null) {
                            value = current_value;
                        }
                        if (name != null && !name.equals("")) {
                            if (!global_vars.isGlobalVarReset(name, survey_instance)) {
                                JSONObject var = new JSONObject();
                                var.put("value", value);
                                global_vars.applyGlobalVarToRespondentState(so.getSurveyId(), name, var);
                            }
                        }
                    }
                    
                    // For anonymous surveys the plugin's variables go into the respondent state as
                    // well, with the same reset check, after the XML variables.
                    if (this.isAnonymousSurvey) {
                        // Load the anonymous global vars
                        for (String key : this.anonymousGlobalVars.keySet()) {
                            String value = this.anonymousGlobalVars.get(key);
                            if (!global_vars.isGlobalVarReset(key, survey_instance)) {
                                JSONObject var = new JSONObject();
                                var.put("value", value);
                                global_vars.applyGlobalVarToRespondentState(so.getSurveyId(), key, var);
                            }
                        }
                        
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Removing before putting moves this id to the end of the map, so the lookups
                // without an id now return this new instance.
                this.surveyInstances.remove(so.getObjectId());
                this.surveyInstances.put(so.getObjectId(), survey_instance);

                // Timeout state for this instance is cleared in the respondent state before
                // startSurvey picks the first question.
                respondentState.clearSurveyTimeout(survey_instance);
            
                // qi is the first question to show, or null when the survey has nothing to show.
                qi = survey_instance.startSurvey();
                
                // The started hook carries the survey list, the instance, the survey id and its
                // type. It fires after startSurvey but before the first question is displayed.
                HashMap<String, Object> hook_data = new HashMap<String, Object>();
                hook_data.put("survey_list", this.getSurveyListJSONObject(section));
                hook_data.put("survey_instance", survey_instance);
                hook_data.put("survey_id", so.getSurveyId());
                hook_data.put("survey_type", so.getSurveyType());
                
                ReactorController reactor_controller = section.getReactorController();
                reactor_controller.getHookManager().throwHook("compassSurveyStarted", hook_data);

                try 
                {
                    // After the hook, the anonymous variables are also set as global variables on
                    // the instance itself, again skipping any that are marked as reset.
                    if (this.isAnonymousSurvey) {
                        GlobalVariables global_vars = (GlobalVariables)
                            reactor_controller.getRegisteredPlugin(GlobalVariables.class);

                        // Apply the anonymous global vars to the survey instance
                        for (String key : this.anonymousGlobalVars.keySet()) {
                            String value = this.anonymousGlobalVars.get(key);
                            if (!global_vars.isGlobalVarReset(key, survey_instance)) {
                                global_vars.setGlobalVar(key, value, survey_instance, false, true);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }  else {
                // A resumed instance is re-registered at the end of the map, continues at its
                // active question and gets a new entry under resumed_timestamps.
                this.surveyInstances.remove(so.getObjectId());
                this.surveyInstances.put(so.getObjectId(), survey_instance);
                qi = survey_instance.getActiveQuestion();
                survey_instance.addSurveyTimeStamp("resumed_timestamps");
            }
        
            // The "next" transition is used for both fresh and resumed starts.
            if (qi != null) {
                this.invokeSurveyItem(survey_instance, qi, "next");
            } else {
                // If we do not show anything, and the survey UI is not in the same section, 
                // close the survey section
                if(section.getReactorController().uiController.getCurrentViewController()
                    .getSection() != survey_instance.getSection()) {
                    section.getReactorController().closeSection(survey_instance.getSection());
                    Console.println("Cannot invoke survey, no questions found or shown, closing survey section");                    
                }
            }
        }        
    }
    
    /**
     * Reads the list through the registered SurveyListController; the cast and call assume that
     * plugin is registered.
     */
    public JSONObject getSurveyListJSONObject(ReactorSection section) {
        SurveyListController slc = (SurveyListController) 
            section.getReactorController().getRegisteredPlugin(SurveyListController.class);
        return slc.getSurveyList();
    }
    
    /**
     * Returns the last entry in insertion order, or null when no survey has been registered.
     * Example: after surveys A then B, it returns B; after A is invoked again, it returns A.
     */
    public SurveyInstance getCurrentSurveyInstance() {
        SurveyInstance instance;
        if (this.surveyInstances.size() == 0) {
            instance = null;
        } else {
            Object[] keys = this.surveyInstances.keySet().toArray(new String[0]);
            instance = this.surveyInstances.get(keys[keys.length-1]);
        }
        return instance;
    }
    
    /**
     * Direct lookup by survey object id; null when no instance is registered under that id.
     */
    public SurveyInstance getSurveyInstance(String survey_obj_id) {
        return this.surveyInstances.get(survey_obj_id);
    }

    /**
     * This just finds the last active survey instance.
     */
    public SurveyInstance getSurveyInstance(UserInterface source) {
        // The UI argument is not consulted; the result always equals getCurrentSurveyInstance, so
        // every macro acts on the most recently registered survey.
        SurveyInstance instance;
        if (this.surveyInstances.size() == 0) {
            instance = null;
        } else {
            Object[] keys = this.surveyInstances.keySet().toArray(new String[0]);
            instance = this.surveyInstances.get(keys[keys.length-1]);
        }
        return instance;
    }
    
    /**
     * The shared upload handler, also used internally by the uploadsavedsurvey macro.
     */
    public SurveyUploadHandler getSurveyUploadHandler() {
        return surveyUploadHandler;
    }
   
    /**
     * Invoke a target referenced by a targeted menu or a regular targeted object.
     *
     * Targets may either refer to a survey object, or may be local targets 
     * implemented by the survey handler.
     */
    public boolean invokeTarget(ReactorSection section, UserInterface source, String id) {
        
        // Returns true when the id matched a handled macro, and false when it matched none.
        // setuploadsavedsurveytarget also returns false, as do setvar and resetans when no survey
        // instance exists. The pending-task guard comes before any matching, so while a delayed
        // goto-next waits, every target from another thread is reported as unhandled.
        if (currentGotoNextTask != null) {
            if (currentGotoNextTask.gotoNextTaskThread != Thread.currentThread()) {
                return false;
            }
        }
        
        // A choice view with a quiz delay above zero defers the move through scheduleGotoNext,
        // which passes the whole macro id on as the task's id; any other source moves on right
        // away.
        if (isMacro(id, TARGET_MACRO_GOTO_NEXT)) {

            if(source instanceof ChoiceInputViewController && ((ChoiceInputViewController) source).getQuizNextDelay() > 0) {
                scheduleGotoNext(id, source, ((ChoiceInputViewController) source).getQuizNextDelay(), section);
            } else {
                this.gotoNext(source, section);
            }
            return true;
            
        } else if (isMacro(id, TARGET_MACRO_GOTO_PREVIOUS)) {

            // for now we pop an item in either case, check whether it is a precondition item or not
            boolean is_precondition = "1".equals(Script.getFirstParameter(id));
            this.gotoPrevious(source, section, is_precondition);
            return true;

        } else if (isMacro(id, TARGET_MACRO_GOTO_PREVIOUS_MENU)) {

            // for now we pop an item in either case, check whether it is a precondition item or not
            boolean is_precondition = "1".equals(Script.getFirstParameter(id));
            this.gotoPreviousMenuFromSource(source, section, is_precondition);
            return true;

        } else if (isMacro(id, TARGET_MACRO_GOTO)) {

            // With a registered instance, the goto parameter is resolved as a function string
            // first. Without one, the raw parameter is passed on, and gotoItem then logs that no
            // instance was found, because it uses the same lookup.
            SurveyInstance survey_instance = getSurveyInstance(source);
            if(survey_instance != null) {
                String resolved_value = survey_instance.expressionEvaluator.resolveFunctionString(Script.getFirstParameter(id), false);
                gotoItem(resolved_value, source, section);
            } else {
                gotoItem(Script.getFirstParameter(id), source, section);
            }
            return true;
        } else if (isMacro(id, TARGET_MACRO_END_SURVEY)) {
        
            SurveyInstance survey_instance = getSurveyInstance(source);
        
            // Only screenout, quotafull and complete set an entry type and clear the checkpoint.
            // Any other parameter keeps the current entry type, incomplete for a fresh start, and
            // the checkpoint. In every case, surveyRunning is cleared before the finished hook and
            // the end target run.
            if (survey_instance != null) {

                if(PARAMETER_SCREEN_OUT.equals(Script.getFirstParameter(id))) {
                    // Clear checkpoint independently of survey running or not.
                    survey_instance.invalidateCheckpoint();
                    survey_instance.setEntryType(ENTRY_TYPE_SCREENED_OUT);
                } else if (PARAMETER_QUOTA_FULL.equals(Script.getFirstParameter(id))) {
                    // Clear checkpoint independently of survey running or not.
                    survey_instance.invalidateCheckpoint();
                    survey_instance.setEntryType(ENTRY_TYPE_QUOTA_FULL);
                } else if (PARAMETER_COMPLETE.equals(Script.getFirstParameter(id))) {
                    // Clear checkpoint independently of survey running or not.
                    survey_instance.invalidateCheckpoint();
                    survey_instance.setEntryType(ENTRY_TYPE_COMPLETE);
                }
                
                survey_instance.surveyRunning = false;

                surveyFinished(section, survey_instance);
                section.invokeTarget(survey_instance.surveyObject.getEndTarget());
                
            }
            return true;
        } else if (isMacro(id, TARGET_MACRO_SAVE_ANSWER)) {
        
            // Do validation before adding anything to the AnswerPacket
            
            if (source instanceof InputViewController) {
                // Validation comes before the instance lookup. A failed validation returns true,
                // so the macro counts as handled and nothing is stored.
                if (!((InputViewController) source).validateAnswer(true)) {                           
                    return true;
                }
            }
        
            SurveyInstance survey_instance = getSurveyInstance(source);
        
            if (survey_instance == null) {
                Console.println("Could not answer, survey object not found for "+(source==null?"null":source.getObject().objectId));
            }
            else {
                if (source instanceof InputViewController) {
                    
                    AnswerPacket ap;
                    
                    // The choice view builds its packet for the survey's answer section. A packet
                    // whose answerNumber is -1 is not stored and the status is not dumped.
                    if (source instanceof ChoiceInputViewController) {
                        ap = ((ChoiceInputViewController)source).getAnswerPacket(survey_instance.surveyObject.getAnswerSectionId());
                        if (ap.answerNumber == -1) {
                        	return true;
                        }
                    } 
                    else if (source instanceof FormViewController) {
                        
                        // First, get the packet for the main form content object...
                        ap = ((FormViewController)source).getAnswerPacket();
                        
                        // Then, if a sub-object was specified, use its answer packet instead
                        String redirect_id = Script.getParameter(id, 2);
                        
                        AnswerPacket sub_ap = ap.getAnswerPacketWithObjectId(redirect_id);
                        
                        if(sub_ap != null) {
                            ap = sub_ap;
                        }
                    }
                    else {
                        ap = ((InputViewController)source).getAnswerPacket();
                    }
                    
                    survey_instance.setActiveQuestionMainAnswer(ap);
                    
                    survey_instance.dumpSurveyStatus();
                }
                else if (source instanceof VideoPlayerController && ((VideoPlayerController) source).hasVideoInputView()) {
                    
                    // Video answers are taken only when the player has an input view. The packet
                    // is keyed by the active question's mainAnswerId and validated the same way as
                    // input views.
                    VideoPlayerController vc = (VideoPlayerController) source;
                    
                    if (!vc.validateAnswer(true)) {
                    	return true;
                    }
                    AnswerPacket ap = vc.getAnswerPacketWithVideoInfo(survey_instance.getActiveQuestion().mainAnswerId);
                    survey_instance.setActiveQuestionMainAnswer(ap);
                    
                    survey_instance.dumpSurveyStatus();
                }
                else {
                    // Any other UI type is only logged, and the macro still counts as handled.
                    Console.w("Survey answering is not implemented for object type "+source.getClass().getName());
                }
            }
            return true;
            
        } else if (isMacro(id, TARGET_MACRO_SAVE_SURVEY)) {
            
            // The first parameter names the survey object to save; saveSurvey falls back to the
            // source's instance when it is missing or empty.
            String survey_obj_id = Script.getFirstParameter(id);
            saveSurvey(survey_obj_id, source, section);
            return true;
            
        } else if (isMacro(id, TARGET_MACRO_HAS_SAVED_ENTRIES)) {
            
            /**
             * Switch to conditionally change target based on whether there 
             * are saved entries for a survey.
             */
            
            String survey_obj_id = Script.getThirdParameter(id);
            // The third parameter limits the check to one survey object's files; without it, any
            // survey object folder counts. The first parameter is the target when entries exist
            // and the second when none do, and each is invoked only when present.
            File saved_entries[];
            
            if(survey_obj_id == null) {
                saved_entries = SurveyFileStore.listSurveyObjectFolders();
            } else {
                saved_entries = SurveyFileStore.listSurveyFiles(survey_obj_id);
            }
        
            if(saved_entries != null && saved_entries.length > 0) {
                if (Script.getFirstParameter(id) != null) {
                    section.invokeTarget(Script.getFirstParameter(id), source);
                }
            } else {
                if (Script.getSecondParameter(id) != null) {
                    section.invokeTarget(Script.getSecondParameter(id), source);
                }
            }
            return true;
            
        } else if (isMacro(id, TARGET_MACRO_SET_UPLOAD_SAVED_SURVEY_TARGET)) {
            
            // Stores the first parameter as the section's onAllReceiptsReceived target and returns
            // false, so the caller treats the id as not handled here.
            String end_target = Script.getFirstParameter(id);
            Script.getSecondParameter(id);
            
            section.onAllReceiptsReceived = end_target;
            return false;
            
        } else if (isMacro(id, TARGET_MACRO_UPLOAD_SAVED_SURVEY)) {
        
            // Parameters by position: survey object id, all-receipts target, timeout, timeout
            // target and fail target. They are passed to uploadSavedSurveys in a different order,
            // so keep the mapping when changing either side.
            String survey_obj_id = Script.getParameter(id, 0);
            String all_receipts_target = Script.getParameter(id, 1);
            String timeout = Script.getParameter(id, 2);
            String timeout_target = Script.getParameter(id, 3);
            String fail_target = Script.getParameter(id, 4);
            
            surveyUploadHandler.uploadSavedSurveys(survey_obj_id, section, all_receipts_target, fail_target, timeout, timeout_target);
            return true;
            
        } else if (isMacro(id, TARGET_MACRO_RESET_SURVEY)) {
            
            SurveyInstance survey_instance = getSurveyInstance(source);
            
            // A paused entry is not reset, so the answers stored for a later resume are kept.
            if (survey_instance != null) {
                if(!survey_instance.getEntryType().equals(ENTRY_TYPE_PAUSED)) {
                    survey_instance.resetSurvey(section);
                }
            }
            return true;
        } else if (isMacro(id, TARGET_MACRO_SET_VARIABLE)) {
            
            // Sets a variable to be used in calculations, etc.
            
            SurveyInstance survey_instance = getSurveyInstance(source);
            
            if (survey_instance != null) {
        
                // Parameters: variable name, value, and an optional third parameter where "1"
                // marks the variable to be cleared on answer.
                String name = Script.getFirstParameter(id);
                String value = Script.getSecondParameter(id);
                String clear_on_answer = Script.getThirdParameter(id);
                String resolved_value;
                
                // A quoted value containing '$' goes through the section's text compiler; any
                // other value goes through the expression resolver. When the resolver returns
                // null, the raw parameter is stored as written.
                if(Script.isQuoted(value) && value.indexOf('$') != -1) {
                    resolved_value = section.getCompiledText(value).toString();
                } else {
                    resolved_value = survey_instance.expressionEvaluator.expressionResolver.resolveValue(value);
                }
                
                if (resolved_value == null) {
                    resolved_value = value;
                }
                
                survey_instance.setVariable(name, resolved_value, 
                    (clear_on_answer != null && clear_on_answer.equals("1"))
                );
                return true;
                
            } else {
                Console.println("Could not set variable, survey instance not found for "+source.getObject().objectId);
            }
            // Reached only when no survey instance exists, so the caller sees the macro as
            // unhandled.
            return false;
            
        } else if (isMacro(id, TARGET_MACRO_SET_MENUSTATE)) {
            
            // Sets a menu state. First parameter is the menuid, second parameter is the itemid, third parameter is the stateid
            this.setMenuStateWithTarget(id, source, section);
            // Always reports handled, even when setMenuStateWithTarget finds no instance and does
            // nothing.
            return true;
            
        } else if (isMacro(id, TARGET_MACRO_GET_MENUSTATE)) {
        
            // Gets a menu state. First parameter is the menuid, second parameter is the itemid, third parameter is the clear-on-answer flag
            this.getMenuStateWithTarget(id, source, section);
                
            // The state that getMenuStateWithTarget returns is dropped here; the call matters only
            // for its clear-on-answer side effect inside getMenuStateFromAnswer.
            return true;
            
        } else if (isMacro(id, TARGET_MACRO_SET_ALL_MENUSTATES)) {
            
            // Sets all menu states. First parameter is the menuid, second parameter is the stateid
            this.setAllMenuStatesWithTarget(id, source, section);
            // Also reports handled whether or not an instance was found.
            return true;
            
        } else if (isMacro(id, TARGET_MACRO_SET_QUESTION_ANSWER)) {
            
            SurveyInstance survey_instance = getSurveyInstance(source);
            // setans writes one answer into the active question's sub-answers. The question is
            // chosen by the first parameter, the value by the second, and the packet type by the
            // optional third parameter or else by the target content object. The first branch that
            // matches below wins.
            if (survey_instance != null && source != null) {
                
                String qref = Script.getFirstParameter(id);
                String answer = Script.getSecondParameter(id);
                
                // Answers containing '$' are compiled as section text first, so variable templates
                // can be stored as their current values.
                if(answer.indexOf('$') != -1) {
                    answer = section.getCompiledText(answer).toString();
                }
                
                // This parameter is optional. Default is based on object.
                String type = Script.getThirdParameter(id);
                // An empty type counts as absent, which lets the content object's class pick the
                // packet type.
                if(type != null && type.length() == 0) {
                    type = null;
                }
                
                SurveyInstance.QuestionInstance qi = survey_instance.getActiveQuestion();
                String sectionId;
                ContentObject cobj = source.getObject();
                
                // The first dot splits the reference. For "Q5.2", mainref is "Q5", used to find
                // the question, and subref is "2", used only as the key suffix in the multiple
                // text branch. Without a dot, subref stays null.
                String ap_questionid = qi.itemId;
                String mainref = qref;
                String subref = null;
                
                int dotpos = qref.indexOf(".");
                if(dotpos != -1) {
                    subref = qref.substring(dotpos + 1);
                    mainref = qref.substring(0, dotpos);
                }
                                
                // If a base reference was specified, we want to look up the content object properties for this question
                if(mainref != null) {
                    // The reference is resolved to an item id. An unknown question is logged and
                    // returns true without storing anything; after that, the type checks use the
                    // object that the question's invoke target names, not the source UI's object.
                    String qid = survey_instance.resolveItemReference(mainref);
                    
                    CompassSurveyItem si = 
                        survey_instance.surveyObject.surveyItemsRoot.findQuestion(qid);

                    if(si == null) {
                        Console.println("ERROR, could not find question in the survey object");
                        return true;
                    }

                    // HACK: Get the input view object so that type will be correct.
                    cobj = survey_instance.reactorSection
                        .getObject(survey_instance.getInvokeTarget(si));
                    
                    // If this questionid corresponds to a question in a looping folder, we want a specific
                    // sublooped/ answer for it instead of the actual answer.

                    if (si.parentFolder.isLoopingFolder(survey_instance)) {
                        // For a question inside a looping folder, the answer id gets the prefix of
                        // the folder's last loop state, so each loop pass keeps its own answer.
                        // With no loop state yet, the active question's id is kept.
                        LoopState state = survey_instance.getLastLoopState(si.parentFolder.itemId);
                        if (state != null) {
                            ap_questionid = state.getPrefixedAnswerId(si.itemId);
                        }
                    } else {
                        ap_questionid = si.itemId;
                    }
                }
                
                // Every packet below goes to the survey's answer section, whatever the source view
                // is.
                sectionId = survey_instance.surveyObject.getAnswerSectionId();
                    
                AnswerPacket ap = null;
                
                // The inner inputs of the object are looked up once; the Form branches below use
                // them to decide the packet type.
                DateInput di = survey_instance.getDateInputForContentObject(cobj);
                TextInput ti = survey_instance.getTextInputForContentObject(cobj);
                ChoiceInput ci = survey_instance.getChoiceInputForContentObject(cobj);
                String cobj_type_property = cobj.getPropertyString("type", null);
                
                // Choice answers: when the object has the has-include property and a choice input
                // was found, the answer is stored as a text packet. Otherwise it must parse as a
                // base-10 integer; on failure the error is logged, ap stays null and the final
                // question-type message is logged as well.
                if((type == null && (cobj instanceof ChoiceInput)) || "choice".equals(type)) {
                    
                    try {
                        if(cobj.hasProperty("has-include") && ci != null)
                        {
                            ap = new AnswerPacket(sectionId, ap_questionid, answer);
                        }

                        if(ap == null)
                        {
                            int num_answer = Integer.parseInt(answer, 10);
                            ap = new AnswerPacket(10,
                                sectionId, ap_questionid, num_answer);
                        }
                    } catch (NumberFormatException e) {
                        Console.println("Could not set answer - could not parse integer answer.");
                    }
                } else if((type == null && (cobj instanceof MultiChoiceInput)) || "multichoice".equals(type)) {
                
                    // Multichoice answers: one pair of surrounding brackets or parentheses is
                    // removed, then the rest is split on commas. Example: "[1,3]" gives "1,3",
                    // then ids {1,3} with both selected. With has-include, the text "1,3" is
                    // stored as is.
                    int start = 0;
                    int end = answer.length();
                    
                    try {
                        if(answer.charAt(0) == '[' && answer.charAt(answer.length()-1) == ']' || 
                            answer.charAt(0) == '(' && answer.charAt(answer.length()-1) == ')')
                        {
                            start++;
                            end--;
                        }
                        
                        String to_split = answer.substring(start, end);
                    
                        if (cobj.hasProperty("has-include"))
                        {
                            ap = new AnswerPacket(sectionId, ap_questionid, to_split);
                        }
                        
                        if(ap == null)
                        {
                            String[] answers = to_split.split(",");
                            int[] num_answers = new int[answers.length];
                            boolean[] selects = new boolean[num_answers.length];
                            
                            for(int i = 0; i < num_answers.length; i++) {
                                num_answers[i] = Integer.parseInt(answers[i], 10);
                                selects[i] = true;
                            }
                            
                            ap = new AnswerPacket(sectionId, ap_questionid, num_answers, selects);
                        }
                        
                    } catch (NumberFormatException e) {
                        Console.println("Could not set answer - could not parse integer answer.");
                    }
                } else if((type == null && (cobj instanceof Form) 
                    && ("multiple_text".equals(cobj_type_property) 
                    || "multiple_numeric".equals(cobj_type_property))) || // Multi-text or multi-numeric answer
                    ((ti != null) && 
                    ("multiple_text".equals(type) || "multiple_numeric".equals(type)))) {
                        
                    // Multiple text and numeric answers rebuild the whole parent packet. Every
                    // existing sub-packet whose getType() is 9 is kept unless its id is "type" or
                    // the key being written, then the new value and a fresh "type" entry are
                    // added. Example: existing Q5.1="a" and Q5.2="b", then setans Q5.2 "c" gives
                    // Q5.1="a", Q5.2="c", type.
                    String the_type;
                    
                    if (type == null) {
                        the_type = cobj_type_property;
                    } else {
                        the_type = type;
                    }
                    
                    // In case several subrefs have been added.
                    String the_qid = ap_questionid + "." + subref;
                    List<AnswerPacket> sub_answers = new LinkedList<AnswerPacket>();
                    
                    AnswerPacket existing_ap = survey_instance.getAnswer(ap_questionid);
                    
                    // Add existing text and numeric answers to the new AnswerPacket (these were set by other setans actions)
                    if(existing_ap != null && existing_ap.ansPackets != null) {
                        for(ReactorPacket existing_sub_rp : existing_ap.ansPackets) {
                            AnswerPacket existing_sub_ap = (AnswerPacket) existing_sub_rp;
                            if(existing_sub_ap.getType() == 9
                                && !"type".equals(existing_sub_ap.answerId)
                                && !the_qid.equals(existing_sub_ap.answerId)) {
                                sub_answers.add(new AnswerPacket(sectionId, existing_sub_ap.answerId, 
                                    existing_sub_ap.asString()));
                            }
                        }
                    }
                    
                    sub_answers.add(new AnswerPacket(sectionId, the_qid, answer));
                    sub_answers.add(new AnswerPacket(sectionId, "type", the_type));
                    ap = new AnswerPacket(sectionId, ap_questionid, sub_answers.toArray(new ReactorPacket[sub_answers.size()]));
                        
                } else if((type == null && (cobj instanceof TextInput) && ((TextInput) cobj).getObjectType() == 7) || "numeric".equals(type)) {
                        
                    // Numeric answers for a TextInput whose object type is 7, or for an explicit
                    // numeric type, are parsed as base-10 integers and built with the packet code
                    // 11.
                    try {
                        int num_answer = Integer.parseInt(answer, 10);
                        ap = new AnswerPacket(11, sectionId, ap_questionid, num_answer);
                    } catch (NumberFormatException e) {
                        Console.println("Could not set answer - could not parse integer answer.");
                    }
                } else if((type == null && ((cobj instanceof Form) && (ti != null) && ti.getObjectType() == 7)) || ("numeric".equals(type) && ti != null)) {
                    // Same numeric parsing for a Form whose text input has object type 7.
                    try {
                        int num_answer = Integer.parseInt(answer, 10);
                        ap = new AnswerPacket(11, sectionId, ap_questionid, num_answer);
                    } catch (NumberFormatException e) {
                        Console.println("Could not set answer - could not parse integer answer.");
                    }
                } else if((type == null && (cobj instanceof DateInput)) || "date".equals(type)) {
                        
                    // Date answers for a DateInput are parsed with DateInput.stringToDate.
                    ap = new AnswerPacket(
                        sectionId, 
                        ap_questionid, 
                        DateInput.stringToDate(answer));

                } else if((type == null && ((cobj instanceof Form) && (di != null))) || ("date".equals(type) && di != null)) {
                        
                    // For a Form containing a date input, the DateTimeHandler plugin turns the
                    // answer into a timestamp instead.
                    ReactorController rc = survey_instance.reactorSection.getReactorController();
                    DateTimeHandler dth = (DateTimeHandler)rc.getRegisteredPlugin(DateTimeHandler.class);
                    java.util.Date date = dth.getTimeStamp(answer);

                    ap = new AnswerPacket(
                        sectionId, 
                        ap_questionid, 
                        date);
                    
                }
                else if((type == null && (cobj instanceof TextInput) && ((TextInput) cobj).getObjectType() == 5) || "text".equals(type)) {
                        
                    // Text answers for a TextInput of object type 5, or an explicit text type, are
                    // stored unchanged.
                    ap = new AnswerPacket(sectionId, ap_questionid, answer);
                    
                }
                else if((type == null && ((cobj instanceof Form) && (ti != null) && ti.getObjectType() == 5)) || ("text".equals(type) && ti != null)) {
                        
                    // Same text storage when a Form contains a text input of object type 5.
                    ap = new AnswerPacket(sectionId, ap_questionid, answer);
                    
                } else if((type == null && (cobj instanceof Form) && (ci != null) && ci.getObjectType() == 6) ||
                    ("slider".equals(type) && ci != null)) { // Textbox (numeric) slider answer
                
                    // Slider answers for a Form whose choice input has object type 6 are parsed as
                    // integers and built with the same code 10 as single choice.
                    try {
                        int slider_answer = Integer.parseInt(answer, 10);
                        ap = new AnswerPacket(10, 
                            sectionId, ap_questionid, slider_answer);
                    } catch (NumberFormatException e) {
                        Console.println("Could not set answer - could not parse slider answer.");
                    }
                
                }
                
                
                // A stored answer is checkpointed right away, so a later resume sees it.
                if(ap != null)
                {
                    survey_instance.setActiveQuestionSubAnswer(ap);
                    survey_instance.checkpoint();
                }
                else
                {
                    Console.println("Could not set answer - could not find the correct question type.");
                }
                
            } else {
                Console.println("Could not set answer, survey instance not found for object");
            }
            return true;
            
        } else if (isMacro(id, TARGET_MACRO_APPEND_QUESTION_ANSWER)) {
            
            SurveyInstance survey_instance = getSurveyInstance(source);
            // appendans merges new selections into a multichoice answer. Other types fall through
            // to the logged question-type message. The question and loop-prefix lookup works as in
            // setans, except the whole reference is resolved without a dot split.
            if (survey_instance != null && source != null) {
                
                String qref = Script.getFirstParameter(id);
                String answer = Script.getSecondParameter(id);
                
                if(answer.indexOf('$') != -1) {
                    answer = section.getCompiledText(answer).toString();
                }
                
                // This parameter is optional. Default is based on object.
                String type = Script.getThirdParameter(id);
                if(type != null && type.length() == 0) {
                    type = null;
                }
                
                SurveyInstance.QuestionInstance qi = survey_instance.getActiveQuestion();
                String sectionId;
                ContentObject cobj = source.getObject();
                
                String ap_questionid = qi.itemId;
                
                // If a base reference was specified, we want to look up the content object properties for this question
                if(qref != null) {
                    String qid = survey_instance.resolveItemReference(qref);
                    
                    CompassSurveyItem si = 
                        survey_instance.surveyObject.surveyItemsRoot.findQuestion(qid);

                    if(si == null) {
                        Console.println("ERROR, could not find question in the survey object");
                        return true;
                    }

                    // HACK: Get the input view object so that type will be correct.
                    cobj = survey_instance.reactorSection
                        .getObject(survey_instance.getInvokeTarget(si));

                    
                    // If this questionid corresponds to a question in a looping folder, we want a specific
                    // sublooped/ answer for it instead of the actual answer.

                    if (si.parentFolder.isLoopingFolder(survey_instance)) {
                        LoopState state = survey_instance.getLastLoopState(si.parentFolder.itemId);
                        if (state != null) {
                            ap_questionid = state.getPrefixedAnswerId(si.itemId);
                        }
                    } else {
                        ap_questionid = si.itemId;
                    }
                }
                
                sectionId = survey_instance.surveyObject.getAnswerSectionId();
                    
                AnswerPacket ap = null;
                
                // New ids come first, then old ids not already present, with their old select
                // flags. Example: old ids {2,5} with selects {true,false}, appending "1,2", gives
                // ids {1,2,5} with selects {true,true,false}.
                if((type == null && (cobj instanceof MultiChoiceInput)) || "multichoice".equals(type)) {
                
                    try {
                        
                        int start = 0;
                        int end = answer.length();
                    
                        if(answer.charAt(0) == '[' && answer.charAt(answer.length()-1) == ']' || 
                            answer.charAt(0) == '(' && answer.charAt(answer.length()-1) == ')')
                        {
                            start++;
                            end--;
                        }

                        Vector<Integer> vector_answer_ids = new Vector<Integer>();
                        Vector<Boolean> vector_answer_selects = new Vector<Boolean>();

                        String answers[] = answer.substring(start, end).split(",");
                        for (int i = 0; i < answers.length; i++) {
                            vector_answer_ids.add(Integer.parseInt(answers[i], 10));
                            vector_answer_selects.add(true);
                        }
                        
                        AnswerPacket old_ap = survey_instance.getAnswer(ap_questionid);
                        // Earlier ids are merged only when the stored packet's getType() is 45,
                        // the kind that carries the answerIds and answerSelects arrays.
                        if (old_ap != null && old_ap.getType() == 45) {
                            int old_answer_ids[] = old_ap.answerIds;
                            boolean old_answer_selects[] = old_ap.answerSelects;

                            for (int i = 0; i < old_answer_ids.length; i++) {
                                if (!vector_answer_ids.contains(old_answer_ids[i])) {
                                    vector_answer_ids.add(old_answer_ids[i]);
                                    vector_answer_selects.add(old_answer_selects[i]);
                                }
                            }
                        }

                        int new_answer_ids[] = new int[vector_answer_ids.size()];
                        boolean new_answer_selects[] = new boolean[vector_answer_selects.size()];
                        for (int i = 0; i < new_answer_ids.length; i++) {
                            new_answer_ids[i] = vector_answer_ids.get(i);
                            new_answer_selects[i] = vector_answer_selects.get(i);
                        }

                        ap = new AnswerPacket(sectionId, ap_questionid, new_answer_ids, new_answer_selects);
                        
                    } catch (NumberFormatException e) {
                        Console.println("Could append answer - could not parse integer answer.");
                    }
                }
                
                
                if(ap != null)
                {
                    survey_instance.setActiveQuestionSubAnswer(ap);
                    survey_instance.checkpoint();
                }
                else
                {
                    Console.println("Could not append answer - could not find the correct question type.");
                }
                
            } else {
                Console.println("Could not append answer, survey instance not found for object");
            }
            return true;
            
        } else if (isMacro(id, TARGET_MACRO_RESET_QUESTION_ANSWER)) {
            
            SurveyInstance survey_instance = getSurveyInstance(source);
            // resetans stores a marker text packet as the question's sub-answer. Elsewhere in this
            // handler, a main answer that SurveyInstance.isResetAnswerPacket recognises is treated
            // as no answer.
            if (survey_instance != null && source != null) {                
                String qref = Script.getFirstParameter(id);
                
                SurveyInstance.QuestionInstance qi = survey_instance.getActiveQuestion();
                String sectionId;
                source.getObject();
                
                String ap_questionid = qi.itemId;
                
                // If a base reference was specified, look up the answer id for this question
                if(qref != null) {
                    String qid = survey_instance.resolveItemReference(qref);
                    
                    CompassSurveyItem si = 
                        survey_instance.surveyObject.surveyItemsRoot.findQuestion(qid);

                    if(si == null) {
                        Console.println("ERROR, could not find question in the survey object");
                        return true;
                    }

                    survey_instance.reactorSection
                        .getObject(survey_instance.getInvokeTarget(si));

                    
                    // If this questionid corresponds to a question in a looping folder, we want a specific
                    // sublooped/ answer for it instead of the actual answer.

                    if (si.parentFolder.isLoopingFolder(survey_instance)) {
                        LoopState state = survey_instance.getLastLoopState(si.parentFolder.itemId);
                        if (state != null) {
                            ap_questionid = state.getPrefixedAnswerId(si.itemId);
                        }
                    } else {
                        ap_questionid = si.itemId;
                    }
                }
                
                sectionId = survey_instance.surveyObject.getAnswerSectionId();
                    
                AnswerPacket ap = new AnswerPacket(sectionId, ap_questionid, "[__resetAnswer:1]");  
                survey_instance.setActiveQuestionSubAnswer(ap);
                survey_instance.checkpoint();
                return true;
            }
            
            // Without a survey instance or a source, the macro reports itself as not handled.
            return false;
        } else if (isMacro(id, TARGET_MACRO_USER_PAUSE)) {
        
            // Pausing saves the entry with type paused. Unlike userstop and errorstop, the
            // checkpoint is written rather than invalidated, so the survey can be resumed.
            SurveyInstance si = getSurveyInstance(section.getCurrentUI());
        
            if(si != null) {          
                // Update checkpoint.
                si.setEntryType(ENTRY_TYPE_PAUSED);
                si.addSurveyTimeStamp("paused_timestamps");
                si.checkpoint();
            
                // Save survey entry.
                si.getSurveyAnswerPacket(true);
                si.surveyRunning = false;
                saveSurvey(si.surveyObject.objectId, source, section);
                                
                String pause_target;
                // Invoke the pause target.
                
                // Allow override of pause target by setting question property. 
                pause_target = si.surveyObject.getProperty(PROPERTY_PAUSE_TARGET);
                if(pause_target == null) {
                    pause_target = si.surveyObject.xmlElement.getPropertyValue(PROPERTY_PAUSE_TARGET);
                }
                
                if(pause_target != null) {
                    section.invokeTarget(pause_target, section.getCurrentUI());
                }
                else {
                    Console.println("No pause target specified - should enter some default behaviour here");
                }
                this.onSurveyPause(section, si);
                
            } else {
            	Console.println("Error: can't pause survey. No survey instance found");
            }

            return true;
        } else if (isMacro(id, TARGET_MACRO_USER_STOP)) {
        
            // Stopping stores the entry as incomplete, invalidates the checkpoint so no resume
            // happens, and saves through saveSurvey, which also updates the respondent state.
            SurveyInstance si = getSurveyInstance(source);
        
            if(si != null) {
                // Update checkpoint.
                si.setEntryType(ENTRY_TYPE_INCOMPLETE);
                si.getSurveyAnswerPacket(true);
                si.surveyRunning = false;
                si.invalidateCheckpoint();
                saveSurvey(si.surveyObject.objectId, source, section);
                
                // One-time surveys also get their reminders deactivated once the user stops them.
                if(si.surveyObject.isOneTimeSurvey()) {
                    LumiCompassReminderManager.deactivateReminders(si.surveyObject.getSurveyId(), section);
                }
                
                String stopped_target;
                // Invoke the stopped target.
            
                // Allow override of stopped target by setting question property. 
                stopped_target = si.surveyObject.getProperty(PROPERTY_STOPPED_TARGET);
                if(stopped_target == null) {
                    stopped_target = si.surveyObject.xmlElement.getPropertyValue(PROPERTY_STOPPED_TARGET);
                }
                
                // With no stopped target configured, the survey's end target is used. The source
                // UI is closed afterwards, if closing is allowed, and the quit hook fires last.
                if(stopped_target != null) {
                    section.invokeTarget(stopped_target, section.getCurrentUI());
                }
                else {
                    // If nothing specified use default target.
                    section.invokeTarget(si.surveyObject.getEndTarget());
                }
                if(source != null) {
                    this.sectionCloseUI(section, source);
                }
                this.onSurveyQuit(section, si);
            }
        
            return true;
        } else if (isMacro(id, TARGET_MACRO_ERROR_STOP)) {
        
            SurveyInstance si = getSurveyInstance(source);
        
            if(si != null) {
                // Update checkpoint.
                si.setEntryType(ENTRY_TYPE_ERROR);
            
                // Save survey entry.
                AnswerPacket ap = si.getSurveyAnswerPacket(true);
                // The error path writes the entry straight to SurveyFileStore, so, unlike
                // saveSurvey, the respondent state is not updated and no saved hook fires.
                si.surveyRunning = false;
                si.invalidateCheckpoint();
            
                SurveyFileStore.saveSurvey(
                    ap, 
                    si.surveyStartTime, 
                    si.surveyObject.objectId);
            
                String stopped_target;
                // Invoke the stopped target.
            
                // Allow override of stopped target by setting question property. 
                stopped_target = si.surveyObject.getProperty(PROPERTY_SURVEY_ERROR_TARGET);
                if(stopped_target == null) {
                    stopped_target = si.surveyObject.xmlElement.getPropertyValue(PROPERTY_SURVEY_ERROR_TARGET);
                }
                
                // Uses the survey-error-target property, falling back to the end target just as
                // userstop does; no quit hook fires here.
                if(stopped_target != null) {
                    section.invokeTarget(stopped_target, section.getCurrentUI());
                }
                else {
                    // If nothing specified use default target.
                    section.invokeTarget(si.surveyObject.getEndTarget());
                }
                if(source != null) {
                    this.sectionCloseUI(section, source);
                }
            }
        
            return true;
        } else if (isMacro(id, TARGET_MACRO_GOTO_LINK)) {
            // Parameters: link, open-in-app flag (missing means "0"), optional title, and an
            // optional back-command target at index 3. The link and title are compiled as section
            // text before use.
            String link = Script.getFirstParameter(id);
            String open_in_app = Script.getSecondParameter(id);
            String title = Script.getThirdParameter(id);
            String back_cmd_target = Script.getParameter(id, 3);
            
            if(open_in_app == null) {
                open_in_app = "0";
            }
            
            String compiled_link = section.getCompiledText(link).toString();
            
            String compiled_title = null;
            if(title != null) {
                compiled_title = section.getCompiledText(title).toString();
            }
            
            // Strip quotation marks around the url.
            if(Script.isQuoted(compiled_link))
            {
                // Quotes are stripped after compiling, so a compiled link that starts and ends
                // with a quote loses its first and last characters.
                compiled_link = compiled_link.substring(1, compiled_link.length()-1);
            }
            
            // With "1", a clone of the web template TextBox shows the page under the fixed id
            // gotolink_tb, replacing any earlier copy. Otherwise a clone of the URL request
            // template is sent as a platform request. A template of another class invokes nothing,
            // but the macro still returns true.
            if(open_in_app.equals("1")) {
                // Make a copy of the web template
                ContentObject co = section.getObject("$ls_gotolink_web_template").cloneObject();

                if(co instanceof TextBox) {
                    TextBox new_tb = (TextBox)co;

                    if(compiled_title != null) {
                        new_tb.setTitle(compiled_title);
                    }
                    
                    if(back_cmd_target != null && back_cmd_target.length() > 0) {
                        // commandIds and commandTargets are parallel arrays, so every "back_cmd"
                        // entry gets its target replaced with the given back target.
                        String[] cmds = new_tb.commandIds;
                        for(int i = 0; i< cmds.length; i++) {
                            if("back_cmd".equals(cmds[i])) {
                                new_tb.commandTargets[i] = back_cmd_target;
                            }
                        }
                    }

                    new_tb.setObjectId("gotolink_tb");

                    new_tb.setProperty("content-web-url", compiled_link);

                    section.addReplaceObject(new_tb);

                    section.invokeTarget(new_tb.objectId);
                    
                }
            } else {
                // Make a copy of the url template.
                ContentObject co = section.getObject("$ls_gotolink_url_req_template").cloneObject();

                if(co instanceof PlatformRequest) {
                    PlatformRequest pr = (PlatformRequest)co;
                    pr.requestUrl = compiled_link;
                    section.addReplaceObject(pr);

                    section.invokeTarget(pr.objectId);
                    
                }                
            }
            return true;
        } else if (isMacro(id, TARGET_MACRO_CHECK_MENU_DONE_TEXT)) {
            // Note: The gotopreviousmenu is not invoked from this macro.
            
            SurveyInstance si = getSurveyInstance(section.getCurrentUI());
            
            // Finds the nearest menu on the question stack and its stored answer. The answer's
            // inputAnswer is compared with "menuId.itemId.state" keys built for each item, then
            // the target in the first parameter is invoked.
            Menu menu = si.findPreviousMenuOnQuestionstack();
            String menuid = menu.getPropertyString("ls-menu-id","");
            
            AnswerPacket ap = si.getAnswer(menuid);
            
            String menu_diary_done_header = "";
            String menu_diary_done_txt = "";
            
            if (ap != null) {
                // The answer id for the menu (which state was chosen)
                String objid = ap.inputAnswer;
                
                TargetedMenuItem menuitemarr[] = menu.menuItems;
                
                for (int i=0;i<menuitemarr.length;i++) {
                    TargetedMenuItem tmitem = menuitemarr[i];
                    MenuItem mitem = (MenuItem)section.getObject(tmitem.itemId);
                    if (mitem != null) {
                            String menuitemid = mitem.getProperty("ls-item-id");
                            String state = mitem.getProperty("ls-state-id");
                            // An item without a state id counts as state "1". Example: menu "m1"
                            // with item "3" gives the key "m1.3.1".
                            if (state == null || state.equalsIgnoreCase("")) {
                                // Set the state to 1 by default if no state is specified
                                state = "1";
                            }
                                    
                            String currentid = menuid + "." + menuitemid + "."+ state;
                                    
                            // Check if this is the menu item that was selected
                            if (currentid.equals(objid)) {
                                
                                menu_diary_done_header = mitem.getPropertyString("ls-upload-header-txt",null);
                                menu_diary_done_txt = mitem.getPropertyString("ls-upload-msg-txt",null);
                                
                                // This means we have found the selected menu item. Exit the loop.
                                break;
                            }
                    }
                }
            }
            
            // Fall back to the menu's values.
            if (menu_diary_done_header == null) {
                // When the selected item lacks these properties, its null values give way to the
                // menu's own properties.
                menu_diary_done_header = menu.getPropertyString("ls-upload-header-txt",null);
            }
            if (menu_diary_done_txt == null) {
                menu_diary_done_txt = menu.getPropertyString("ls-upload-msg-txt",null);
            }
            
            section.invokeTarget(Script.getFirstParameter(id));
            return true;
            
        } else {
            return false;
        }
    }

    /**
     * Delegates to Script.isMacro, which decides how a target id is matched against a macro name.
     */
    private boolean isMacro(String id , String macro_name) {
        return Script.isMacro(id, macro_name);
    }

    public void gotoNext(UserInterface source, ReactorSection section) {
			
        // Moving forward validates the source, then either fires a due timeout or runs the
        // post-conditions and advances. The new question is displayed before the old UI is closed.
        SurveyInstance survey_instance = getSurveyInstance(source);
        if (survey_instance == null) {
            Console.println("Survey instance not found");
        }
        else {
            
            SurveyInstance.QuestionInstance prev_question = survey_instance.getCurrentlyShowingQuestion();
            
            // If the question validates, go to the next question.
            if (source instanceof InputViewController) {
                // A failed validation leaves everything as it was: no post-conditions run, no
                // timeout is checked and no UI is closed.
                if (!((InputViewController) source).validateAnswer(false)) {                           
                    return;
                }
            }

            SurveyInstance.QuestionInstance qi = null;

            // A due timeout takes over the step. No post-conditions run and qi stays null, so the
            // end-of-survey check below depends only on surveyFinished.
            BinaryXmlElement timeout = getTimeoutToTrigger(survey_instance);

            if(timeout == null) {
            
                // If postconditions have not yet been evaluated, evaluate them.
                handleDeprecatedPostConditions(source, survey_instance, section);
                // The deprecated post-condition properties run first. A null result from
                // evaluatePostConditions means a condition has already moved elsewhere, so nothing
                // more happens here.
                if (survey_instance.evaluatePostConditions() == null) {
                    // Do not go to the next question if a post condition has jumped elsewhere
                    return;
                }
                // continue jumps to the always-true loop test, so gotoNext is called again.
                // Questions whose invoke target object is not in the section are skipped until one
                // is found or the stack returns null.
                do {
                    qi = survey_instance.gotoNext();

                    // Skip items whose target object is not found in the section.
                    if (qi != null) {
                        CompassSurveyItem item = qi.getSurveyItem();
                        String target = survey_instance.getInvokeTarget(item);
                        
                        if(survey_instance.getSection().getObject(target) == null) {
                            continue;
                        }
                    }
                    break;
                } while (true);
            } else {
                triggerTimeout(timeout, survey_instance, survey_instance.reactorSection, source);
            }
            
            if (qi == null) {
                if (survey_instance.surveyFinished) {
                    // invoke the end target
                    Console.println("Reached end of survey, invoking end target");
                    survey_instance.surveyRunning = false;
                    // The finished hook runs after the checkpoint is cleared and the entry type
                    // becomes complete. Hook listeners therefore see the completed entry type.
                    survey_instance.invalidateCheckpoint();
                    // Clearing the checkpoint and setting complete here means a survey that runs
                    // out of questions always ends as complete, whatever entry type it had before.
                    survey_instance.setEntryType(ENTRY_TYPE_COMPLETE);
                    surveyFinished(
                        section,
                        survey_instance
                    );
                    section.invokeTarget(survey_instance.surveyObject.getEndTarget());
                }
                else {
                    // A null question without surveyFinished is only logged; the survey stays
                    // running and nothing new is shown.
                    Console.println("No new question invoked but survey not finished, hopefully a post condition has jumped to another question.");
                }
            } else {
                invokeSurveyItem(survey_instance, qi, "next");
            }
            
            UserInterface current = section.getCurrentUI();
            
            // The source is closed only if another UI is now current and a question was already
            // showing, so the first screen and a screen that redisplays itself stay open.
            if(source != null && source != current && prev_question != null) {
                this.sectionCloseUI(section, source);
            }
        }
    }
    private void triggerTimeout(BinaryXmlElement timeout, SurveyInstance survey_instance, ReactorSection section, UserInterface source) {
        // A timeout's target is prefixed with "__" unless it already starts with it, then routed
        // through invokeTarget like any other macro. Example: "gotonext" becomes "__gotonext".
        String target = timeout.getAttribute("target", "");
        if(!target.startsWith("__")) {
            target = "__" + target;
        }
        invokeTarget(section, source, target);
    }
    
    private BinaryXmlElement getTimeoutToTrigger(SurveyInstance survey_instance) {
        // Timeout times are minutes after surveyStartTime (60000 ms each). Only the first element
        // for each distinct time counts. Every due, unflagged timeout is flagged and saved at
        // once, but only the one with the largest time is returned. Example: times 5 and 10,
        // checked 12 minutes in, flags both and returns the 10-minute one, so the 5-minute target
        // never runs.
        BinaryXmlElement[] timeouts = survey_instance.surveyObject.surveyItemsRoot.xmlElement.getSubElements("timeout");
        String target;
        BinaryXmlElement timeout_to_trigger = null;
        if(timeouts.length > 0) {
            Date now = new Date();
            List<Integer> old_times = new ArrayList<Integer>();
            for(BinaryXmlElement timeout : timeouts) {
                if(timeout.getAttribute("time") != null && !timeout.getAttribute("time").trim().equals("")) {
                    int time = Integer.parseInt(timeout.getAttribute("time"));
                    if(!old_times.contains(time)) {
                        target = timeout.getAttribute("target");
                        // Negative times and empty targets are skipped, but the time is still
                        // recorded, so a later element with the same time is ignored too.
                        if(time > -1 && target.length()>0) {
                            Date timeout_time = new Date(survey_instance.surveyStartTime + 60000 * time);
                            String timeout_id = String.valueOf(time) + ":" + target;
                            if(now.after(timeout_time) && !respondentState.getTimeoutFlag(survey_instance, timeout_id)) {
                                // Save that we have triggered this timeout
                                respondentState.setTimeoutFlag(survey_instance, timeout_id, true);
                                respondentState.saveRespondentState();
                                if(timeout_to_trigger == null || 
                                   timeout.getIntAttribute("time", -1) > timeout_to_trigger.getIntAttribute("time", -1)) {
                                    timeout_to_trigger = timeout;
                                }
                            }
                        }
                        old_times.add(time);
                    }
                }
            }
        }
        return timeout_to_trigger;
    }
    
    public List<String> getTimeouts(SurveyInstance survey_instance) {
        // Returns the raw time attribute strings in document order, including duplicates and
        // negative values, leaving out missing or blank times.
        BinaryXmlElement[] timeouts = survey_instance.surveyObject.surveyItemsRoot.xmlElement.getSubElements("timeout");
        List<String> timeouts_list = new ArrayList<String>();
        if(timeouts.length > 0) {
            for(BinaryXmlElement timeout : timeouts) {
                if(timeout.getAttribute("time") != null && !timeout.getAttribute("time").trim().equals("")) {
                    timeouts_list.add(timeout.getAttribute("time"));
                }
            }
        }
        return timeouts_list;
    }
    
    /**
     * The finished hook gets the instance, the survey id, its type and an answer packet built with
     * false. The section target compassSurveyFinished is invoked after the hook, so listeners run
     * before any script bound to it.
     */
    public void surveyFinished(ReactorSection section, SurveyInstance si) {
        HashMap<String, Object> hook_data = new HashMap<String, Object>();
        hook_data.put("survey_instance", si);
        hook_data.put("survey_id", si.getSurveyObject().getSurveyId());
        hook_data.put("survey_type", si.getSurveyObject().getSurveyType());
        hook_data.put("survey_ap", si.getSurveyAnswerPacket(false));
        section.getReactorController().getHookManager().throwHook("compassSurveyFinished", hook_data);

        section.invokeTarget("compassSurveyFinished");
    }
    
    public void onSurveyPause(ReactorSection section, SurveyInstance si) {
        // Pause and quit hooks carry only the instance; listeners read anything else from it.
        HashMap<String, Object> hook_data = new HashMap<String, Object>();
        hook_data.put("survey_instance", si);
        section.getReactorController().getHookManager().throwHook("compassSurveyPause", hook_data);
    }

    public void onSurveyQuit(ReactorSection section, SurveyInstance si) {
        HashMap<String, Object> hook_data = new HashMap<String, Object>();
        hook_data.put("survey_instance", si);
        section.getReactorController().getHookManager().throwHook("compassSurveyQuit", hook_data);
    }

    private void handleDeprecatedPostConditions(UserInterface source, SurveyInstance survey_instance, ReactorSection section) {
        // Each source property whose name starts with "postcondition" holds an expression, except
        // names ending in "-target" and "postcondition_quiznext". Every expression that evaluates
        // true invokes the property named with "-target" appended. Example: a true
        // "postcondition1" invokes "postcondition1-target" within the source.
        if (source != null) {
            ContentObject sobj = source.getObject();
            if (sobj != null) {
					
                for (String propname : sobj.getPropertyNames()) {
                    if (propname.startsWith("postcondition") && !propname.endsWith("-target") && !propname.equals("postcondition_quiznext")) {
                        String postcondition = sobj.getProperty(propname);
                        if (ExpressionEvaluator.evaluateAndOrExpression(postcondition, survey_instance)) {
                            String posttarget = sobj.getProperty(propname+"-target");
                            if (posttarget != null && posttarget.length() != 0) {
                                // Invoke within this source here.
                                section.invokeInternal(posttarget, source);
                            }
                        }
                    }
                }
            }
        }

        // Invoke any internal targets
        AnswerPacket answer = survey_instance.getActiveQuestion().getMainAnswer();
        // Alternative next targets come from the active question's main answer; a reset marker
        // counts as no answer.
        if(SurveyInstance.isResetAnswerPacket(answer)) {
            answer = null;
        }
			
        if (answer != null && source != null) {
            if (answer.getType() == 10) {
                // For a single answer with number 3, the property "alt3-next-target" is looked up
                // and invoked when present.
                String p = "alt" + answer.answerNumber + "-next-target";
                String pv = source.getObject().getProperty(p);
				
                Console.println("alt next target: "+p + "=" + pv + " " + source.getObject());

                if (pv != null) {
                    section.invokeInternal(pv, source);
                }
            } else if (answer.getType() == 45) {
				
                // For a multi-select answer, selected ids are checked in order, and only the first
                // one with an alternative target is invoked before returning.
                for (int i=0;i<answer.answerIds.length;i++) {
                    if (answer.answerSelects[i]) {
                                
                        String p = "alt" + answer.answerIds[i] + "-next-target";
                        String pv = source.getObject().getProperty(p);
                        if (pv != null) {
                                    
                            section.invokeInternal(pv, source);
                            return;
                        }
                    }
                }					
            }
        }
        
        
    }
    
    // Goes back on the question stack to the previous menu, skipping items that are not menus.
    public void gotoPreviousMenuFromSource(UserInterface source, ReactorSection section, boolean is_precondition) {
    	// Pops items until a Menu is reached, using recursion. With the precondition flag, each
    	// level pops two items. A non-null item that is not a Menu triggers another call, which
    	// also closes the source itself.
    	SurveyInstance survey_instance = getSurveyInstance(source);
        if (survey_instance == null) {
            Console.println("Survey instance not found");
        } else {
    		
        	    SurveyInstance.QuestionInstance prev_question = survey_instance.getCurrentlyShowingQuestion();
    		SurveyInstance.QuestionInstance qi = survey_instance.gotoPrevious();
            if (is_precondition && qi != null) {
                qi = survey_instance.gotoPrevious();
            }
    		if (qi != null) {
    			String itemId = survey_instance.getInvokeTarget(qi.getSurveyItem());

    			ContentObject co = survey_instance.reactorSection.getObject(itemId);
    			
    			// Go back to the first menu encountered on the questionstack.
	    		if (!(co instanceof Menu)) {
	                gotoPreviousMenuFromSource(source, section, is_precondition);
		            return;
	    		}    		
    		}

    		// Truncate the question stack at the active question before invoking it.
    		survey_instance.truncateQuestionStack(survey_instance.getActiveQuestionStackIndex());

	    	// With no menu left on the stack, the survey stops running and its checkpoint is
	    	// cleared. Unlike gotoPrevious, this happens for anonymous surveys too, and no quit
	    	// hook fires.
	    	if (qi != null) {
	    		this.invokeSurveyItem(survey_instance, qi, "previous");
	    	} else {
	        	
	    		survey_instance.surveyRunning = false;
	            survey_instance.invalidateCheckpoint();
	            
	            // Check if a property has been set which wants to close the whole survey (i.e. go to the main menu). 
	            // If so, do so.
	            
	            String close_survey_on_previous = survey_instance.surveyObject.xmlElement.getPropertyValue("close-survey-on-previous-target");
	            
	            if(close_survey_on_previous != null) {
	                section.invokeTarget(close_survey_on_previous);
	            }
	    	}
	    	
	    	if(source != null && prev_question != null) {
    			this.sectionCloseUI(section, source);
    		}
        }
    }
    
    public void gotoPrevious(UserInterface source, ReactorSection section, boolean is_precondition) {
        // Steps one item back, or two with the precondition flag, and shows it with the "previous"
        // transition.
        SurveyInstance survey_instance = getSurveyInstance(source);
        if (survey_instance == null) {
            Console.println("Survey instance not found");
        } else {
    		
        	SurveyInstance.QuestionInstance prev_question = survey_instance.getCurrentlyShowingQuestion();
    		SurveyInstance.QuestionInstance qi = survey_instance.gotoPrevious();
            if (is_precondition && qi != null) {
                qi = survey_instance.gotoPrevious();
            }
    		if (qi != null) {
	    		this.invokeSurveyItem(survey_instance, qi, "previous");
	    	} else {
                // Anonymous surveys are not exited when going back past the first item
	        	if(isAnonymousSurvey) {
                    // An anonymous survey stays as it is when there is nothing before the first
                    // item; even the source UI stays open.
                    return;
                }
	    		// Past the first item, a normal survey stops running, drops its checkpoint,
	    		// optionally leaves through close-survey-on-previous-target, and fires the quit
	    		// hook.
	    		survey_instance.surveyRunning = false;
	            survey_instance.invalidateCheckpoint();
	            
	            // Check if a property has been set which wants to close the whole survey (i.e. go to the main menu). 
	            // If so, do so.
	            
	            String close_survey_on_previous = survey_instance.surveyObject.xmlElement.getPropertyValue("close-survey-on-previous-target");
	            
	            if(close_survey_on_previous != null) {
	                section.invokeTarget(close_survey_on_previous);
	            }
                this.onSurveyQuit(section, survey_instance);
	    	}
	    	
	    	if(source != null && prev_question != null) {
    			this.sectionCloseUI(section, source);
    		}
        }
    }
    
    public void gotoItem(String item_ref, UserInterface source, ReactorSection section) {
        // Jumps to the item found by getItemByReference and shows it with the "next" transition.
        SurveyInstance survey_instance = getSurveyInstance(source);
        if (survey_instance == null) {
            Console.println("Survey instance not found, cannot gotoItem "+item_ref);
        } else {
            
            SurveyInstance.QuestionInstance prev_question = survey_instance.getCurrentlyShowingQuestion();
            
            SurveyInstance.QuestionInstance qi = survey_instance.gotoItem(
                survey_instance.getItemByReference(item_ref));
            
            if (qi != null) {
                this.invokeSurveyItem(survey_instance, qi, "next");
            }
            
            // The source is closed whenever a question was showing, even if the jump found no item
            // and nothing new was displayed.
            if(source != null && prev_question != null) {
                this.sectionCloseUI(section, source);
            }
            
        }
    }
    
    public void invokeSurveyItem(SurveyInstance survey, SurveyInstance.QuestionInstance qi, String transition_action) {
		
        // Displays one question. The auto condition runs first, then the question is marked as
        // showing and checkpointed before its object is looked up, so a resume reopens at this
        // item even if displaying it fails.
        CompassSurveyItem item = qi.getSurveyItem();
        if (item == null) {
            Console.println("Cannot invoke survey item: CompassSurveyItem not found");
        } else {
        	// Any auto condition passed here may be applied
        	survey.evaluateAutoCondition(item, transition_action);
        	
            ReactorSection section = survey.getSection();
            
            // Make sure that the GUI picks up the right question when
            // multiple questions are shown in a view tree.
            survey.setCurrentlyShowingQuestion(qi);
            
            survey.checkpoint();        
        
            // A target that does not name a displayable object is invoked as a plain target
            // instead of being displayed.
            String target = survey.getInvokeTarget(item);
            ContentObject new_obj = section.getObject(target);
        
            if (new_obj instanceof DisplayableObject) {
			    if(new_obj instanceof com.dorvovik.content.Menu) {
			        // If a child item should directly be started.
                    com.dorvovik.content.Menu menu = (com.dorvovik.content.Menu) new_obj;

			        // Checks menu items before showing a menu. An item whose stored state (default
			        // "1") equals its ls-state-id and whose ls-item-autostart is true has its
			        // target invoked, and the menu itself is never displayed.
			        for(TargetedMenuItem tmi : menu.menuItems) {
                        ContentObject cobj = survey.reactorSection.getObject(tmi.itemId);
                        if(cobj instanceof MenuItem) {
                            MenuItem mi = (MenuItem)cobj;
                            // Reads the state without clearing it, so checking for autostart does
                            // not use up the clear-on-answer state.
                            String state = survey.expressionEvaluator.surveyInstance.getMenuStateFromAnswer(
                                menu.getPropertyString("ls-menu-id", ""),
                                mi.getPropertyString("ls-item-id", ""),
                                false
                            );
                        
                            if(state == null) {
                                state = "1";
                            }
                            if(state.equals(mi.getPropertyString("ls-state-id", ""))) {
                                // Check if menu item should be clicked automatically
                                if(mi.hasProperty("ls-item-autostart") &&
                                    mi.getBooleanProperty("ls-item-autostart", false)) {
                                
                                    survey.reactorSection.invokeTarget(tmi.getItemTarget());
                                    return;
                                
                                }
                            }
                        }                            
            
			        }
                }
                
                // Grid questions have their includes processed on each display, before the UI is
                // created from the object.
                if(new_obj instanceof GridQuestion) {
                    IncludeProcessor inc = new IncludeProcessor(survey);
                    inc.processGridQuestionIncludes((GridQuestion)new_obj);
                }
            
                // The title prefix is the item's alias, or its item id when the alias is empty.
                if(!item.alias.equals("")) {
                    ((DisplayableObject) new_obj).titlePrefix = item.alias;
                }
                else {
                    ((DisplayableObject) new_obj).titlePrefix = item.itemId;
                }
        
                UserInterface new_ui = section.createUI((DisplayableObject)new_obj);

                // An answer already stored under mainAnswerId prefills the new input view, so
                // going back shows the previous choice. The visibility checks run before the
                // prefill.
                AnswerPacket previous_answer = survey.getAnswer(qi.mainAnswerId);
                                
                if(new_ui instanceof ChoiceInputViewController) {
                    ((ChoiceInputViewController) new_ui).checkAlternativeVisibility(survey);
                }
                
                if(new_ui instanceof MultipleTextViewController) {
                    ((MultipleTextViewController) new_ui).checkAlternativeVisibility(survey);
                }
                
                if(new_ui instanceof InputViewController && previous_answer != null) {
                    InputViewController ivc = (InputViewController)new_ui;
                    ivc.setInitialValueFromAnswerPacket(previous_answer);
                }
        
                // Resetting invertNextTransition right after display keeps an inverted direction
                // from carrying over to the next screen.
                section.displayUI((DisplayableObject)new_obj, new_ui, true, transition_action);
            
                // Reset the inverted transition so the next transition uses the default direction.
                section.invertNextTransition = false;
                
            } else {
                section.invokeTarget(target);
            }
        }
    }
    
    // First looks up the correct survey instance. If no survey instance is found, we create a new one based on the 
    // current survey
    public String getTextVariable(String var, ReactorSection section) {
        // Resolves a variable against the current survey. When none is registered but
        // currentSurveyObject is set, a temporary instance is built; it is not added to the map.
        // An empty name, or any exception such as having no survey at all, gives null.
        String s = null;
        try {
            if (var.length() != 0) {
                SurveyInstance si = this.getSurveyInstance(section.getCurrentUI());
                if(si == null && this.currentSurveyObject != null) {
                    // create a survey instance in order to be able to get at the variable
                    si = new SurveyInstance(this.currentSurveyObject, section, this);
                }
                // Passing true here differs from the goto macro, which resolves with false.
                s = si.expressionEvaluator.resolveFunctionString(var, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    public void checkSurveyResources(CompassSurveyObject cso, ReactorSection section)
    {
        // For each listed resource whose local store is older than the XML last_modified value,
        // the controller reloads it with CHECK_MODIFIED_ALWAYS and raises its preload reference
        // count once.
        BinaryXmlElement[] rlis = new BinaryXmlElement[0];
        BinaryXmlElement rl = cso.getResourceListXml();
        if (rl != null) {
            rlis = rl.getSubElements("item");
        }
                
        for (BinaryXmlElement rli : rlis) {
            ResourceFileStore rfs = new ResourceFileStore();
            String res_id = rli.getAttribute("resource_id");
            rfs.openStore(res_id);
            if(rfs.getLastModified() < Long.parseLong(rli.getAttribute("last_modified"))) {
                MidpResource mr = section.getReactorController().loadResource(res_id, "CHECK_MODIFIED_ALWAYS");
                mr.incPreloadReferenceCount();
            } 
        }        
    }

    /**
     * Controls every UI close that the navigation methods do through sectionCloseUI; it is true by
     * default.
     */
    public void setAllowClosingUI(boolean allow) {
        this.allowClosingUI = allow;
    }

    private boolean allowClosingUI = true;

    /**
     * Every navigation path closes its source through here, so turning allowClosingUI off keeps
     * old screens in the section.
     */
    private void sectionCloseUI(ReactorSection section, UserInterface source) {
        if(allowClosingUI) {
            section.closeUI(source);
        }
    }
    
    public void scheduleGotoNext(String survey_obj_id, UserInterface source_ui, int delay, ReactorSection section) {
        // Any pending task is cancelled first, so only the latest delayed goto-next can run. The
        // choice view's selection is disabled until the task re-enables it, so the answer cannot
        // change during the delay.
        if(currentGotoNextTask != null) {
            currentGotoNextTask.cancel();
        }
        currentGotoNextTask = new GotoNextTask(survey_obj_id, source_ui, section);
        section.getReactorController().getTimer().schedule(currentGotoNextTask, delay);
        
        if(source_ui instanceof ChoiceInputViewController) {
            ((ChoiceInputViewController)source_ui).setSelectionEnabled(false);
        }
    }
    
    public class GotoNextTask extends TimerTask implements Runnable {
        
        Thread gotoNextTaskThread = null;
        final String surveyObjId;
        final UserInterface sourceUI;
        ReactorSection reactorSection;

        public GotoNextTask(String id, UserInterface source, ReactorSection section){
            this.surveyObjId = id;
            this.sourceUI = source;
            this.reactorSection = section;
        }

        @Override
        public void run() {
            try {
                gotoNextTaskThread = Thread.currentThread();
                // Exceptions from gotoNext are swallowed, but the shared task reference is still
                // cleared afterwards, so later targets are accepted again.
                gotoNext(sourceUI, reactorSection);      
                if (sourceUI instanceof ChoiceInputViewController) {
                    ((ChoiceInputViewController) sourceUI).setSelectionEnabled(true);
                }
                gotoNextTaskThread = null;
            } 
            catch (Exception e) {
                // Do nothing
            }
            currentGotoNextTask = null;
        }
    }
    
    public void setRespondentStateJSON(String json_string) {
        // Invalid JSON is only printed; the existing respondent state stays unchanged.
        try {
            JSONObject json = new JSONObject(json_string);
            this.respondentState.setJSON(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public RespondentState getRespondentState() {
        return this.respondentState;
    }
    
    public void addQuota(JSONObject json) {
        // A later quota with the same survey_id replaces the earlier one. JSON without survey_id
        // is printed and not stored.
        try {
            this.surveyQuotas.put(json.getString("survey_id"), json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public String getSurveyName(SurveyInstance si) {
        // Hook listeners may overwrite survey_name in the map; whatever is there after the hook is
        // returned, by default the survey object's name.
        HashMap<String, Object> hook_data = new HashMap<String, Object>();
        hook_data.put("survey_instance", si);
        hook_data.put("survey_name", si.surveyObject.getSurveyName());
        si.reactorSection.getReactorController()
            .getHookManager()
            .throwHook("compassGetSurveyName", hook_data);
        String survey_name = (String)hook_data.get("survey_name");
        return survey_name;
    }
    
    public static boolean isSurveyPaused(String survey_id) {
	    // A survey counts as paused when its id appears in the checkpoint list.
	    List<String> checkpoints = SurveyInstance.listCheckpoints();
	    return checkpoints.contains(survey_id);
	}
	    
    public boolean isSurveyCompleted(String survey_id) {
	   	// Completed means that a latest entry type exists and it is not paused.
    	String entry_type = respondentState.getLatestEntryTypeForSurvey(survey_id);
	   	// A survey with no recorded entry type counts as not completed.
	   	return entry_type != null && !entry_type.equals(ENTRY_TYPE_PAUSED);
    }
    
    public boolean hasSurveyCompletesToUpload(String survey_obj_id, String survey_id) {
        
        File[] files = null;
        File[] folders = SurveyFileStore.listSurveyObjectFolders();
        
        for(File f : folders) {
            if(survey_obj_id.equalsIgnoreCase(f.getName())) {
                
                files = f.listFiles();
            
                if (files != null) {

                    for (File fi : files) {
                    
                        String timestamp = SurveyFileStore.getTimestampFromEntryName(fi.getName());
                        
                        if(respondentState.isSurveyEntryComplete(survey_id, timestamp)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    public void setAnswer(String ap_questionid, String section_id, String answer, String type, SurveyInstance survey_instance) {
        // Builds an answer from an explicit type string only, without looking at a content object,
        // and, unlike setans, does not checkpoint afterwards.
        if (survey_instance != null) {
            AnswerPacket ap = null;
                
            if("choice".equals(type)) {
                try {
                    int num_answer = Integer.parseInt(answer, 10);
                    ap = new AnswerPacket(10,
                        section_id, ap_questionid, num_answer);
                } catch (NumberFormatException e) {
                    Console.println("Could not set answer - could not parse integer answer.");
                }
            } else if("multichoice".equals(type)) {
                // The multichoice answer is a JSON array of integers, each marked selected.
                // Example: "[1,4]" gives ids {1,4} with both selected.
                try {
                    JSONArray json_array = new JSONArray(answer);
                    int[] num_answers = new int[json_array.length()];
                    boolean[] selects = new boolean[num_answers.length];
                    for(int i = 0; i < json_array.length(); i++) {
                        int value = ((Integer)json_array.get(i)).intValue();
                        num_answers[i] = value;
                        selects[i] = true;
                    }
                    ap = new AnswerPacket(section_id, ap_questionid, num_answers, selects);
                } catch (NumberFormatException e) {
                    Console.println("Could not set answer - could not parse integer answer.");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if("numeric".equals(type)) {
                try {
                    int num_answer = Integer.parseInt(answer, 10);
                    ap = new AnswerPacket(11, section_id, ap_questionid, num_answer);
                } catch (NumberFormatException e) {
                    Console.println("Could not set answer - could not parse integer answer.");
                }
            } else if("date".equals(type)) {
                // The date pattern is chosen by DateTimeHandler for this answer.
                // SimpleDateFormat.parse with a ParsePosition returns null instead of throwing
                // when the text does not match.
                ReactorController rc = survey_instance.reactorSection.getReactorController();
                DateTimeHandler dth = (DateTimeHandler)rc.getRegisteredPlugin(DateTimeHandler.class);
                String pattern = dth.useWhichPattern(answer, null);
                SimpleDateFormat simp = new SimpleDateFormat(pattern, Locale.getDefault());
                java.util.Date date = simp.parse(answer, new ParsePosition(0));
                ap = new AnswerPacket(section_id, ap_questionid, date);
            } else if("text".equals(type)) {
                ap = new AnswerPacket(section_id, ap_questionid, answer);
            } else if("multiple_text".equals(type) || "multiple_numeric".equals(type)) {
                // Each JSON object in the array becomes one text sub-packet built from its
                // sectionid, questionid and value. Non-object elements leave null entries in the
                // packet array.
                try {
                    JSONArray json_array = new JSONArray(answer);
                    AnswerPacket[] ans_packets = new AnswerPacket[json_array.length()];
                    for(int i = 0; i < json_array.length(); i++) {
                        JSONObject json_object = json_array.optJSONObject(i);
                        if(json_object != null) {
                            String sub_answer = json_object.optString("value");
                            String sub_questionid = json_object.optString("questionid");
                            String sub_sectionid = json_object.optString("sectionid");
                            ans_packets[i] = new AnswerPacket(sub_sectionid, sub_questionid, sub_answer);
                        }
                    }
                    ap = new AnswerPacket(section_id, ap_questionid, ans_packets);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(ap != null)
            {
                survey_instance.setActiveQuestionSubAnswer(ap);
            } else {
                Console.println("Could not set answer - could not find the correct question type.");
            }
            
        } else {
            Console.println("Could not set answer, survey instance not found for object");
        }
    
    }
    
    public String getMenuStateWithTarget(String id, UserInterface source, ReactorSection section) {
        // Returns "" when no survey instance exists. The menu id goes through
        // resolveItemReference, and the item id through resolveFunctionOrReactorVariable, with the
        // raw parameter used when that returns null. A "1" in the third parameter clears the state
        // on answer.
        String s = "";
        SurveyInstance survey_instance = getSurveyInstance(source);
        if (survey_instance == null) {
            s = "";
        } else {
            String menuId = Script.getFirstParameter(id);
            String itemId = Script.getSecondParameter(id);
            if(menuId != null) {
                menuId = survey_instance.resolveItemReference(menuId);
            }
            String clear_on_answer = Script.getThirdParameter(id);
                    
            String resolved_itemId = survey_instance.expressionEvaluator.resolveFunctionOrReactorVariable(itemId);
            if (resolved_itemId == null) {
                resolved_itemId = itemId;
            }
            
            s = survey_instance.getMenuStateFromAnswer(
                menuId, 
                resolved_itemId, 
                (clear_on_answer != null && clear_on_answer.equals("1"))
            );
        }
        return s;
    }
    
    public void setMenuStateWithTarget(String id, UserInterface source, ReactorSection section) {
        // Parameters are menu id, item id, state id and, at index 3, the clear-on-answer flag.
        // Item and state are each resolved as functions or variables, compiled as text when quoted
        // with '$', and run through arithmetic resolution when not quoted.
        SurveyInstance survey_instance = getSurveyInstance(source);
        
        if (survey_instance != null) {
    
            String menuId = Script.getFirstParameter(id);
            String itemId = Script.getSecondParameter(id);
            String stateId = Script.getThirdParameter(id);
            if(menuId != null) {
                menuId = survey_instance.resolveItemReference(menuId);
            }
            String clear_on_answer = Script.getParameter(id, 3);
                    
            String resolved_itemId = survey_instance.expressionEvaluator.resolveFunctionOrReactorVariable(itemId);
            String resolved_stateId = survey_instance.expressionEvaluator.resolveFunctionOrReactorVariable(stateId);
            
            // First, try to expand it once for common templates.
            if(Script.isQuoted(resolved_itemId) && resolved_itemId.indexOf("$") != -1) {
                resolved_itemId = section.getCompiledText(resolved_itemId).toString();
            }
            
            // The item's quote check uses the resolved value, while the state's check below uses
            // the raw stateId parameter.
            if (!Script.isQuoted(resolved_itemId)) {
                // try to resolve arithmetic expressions if the item id is not quoted.
                resolved_itemId = survey_instance.expressionEvaluator.expressionResolver.resolveArithmeticExpressions(resolved_itemId);
            }
            
            // First, try to expand it once for common templates.
            if(Script.isQuoted(resolved_stateId) && resolved_stateId.indexOf("$") != -1) {
                resolved_stateId = section.getCompiledText(resolved_stateId).toString();
            }
                    
            if (!Script.isQuoted(stateId)) {
                // try to resolve arithmetic expressions if the state id is not quoted.
                resolved_stateId = survey_instance.expressionEvaluator.expressionResolver.resolveArithmeticExpressions(resolved_stateId);
            }
                    
            // A null after resolution falls back to the raw parameter, so a literal item or state
            // id is still stored.
            if (resolved_itemId == null) {
                resolved_itemId = itemId;
            }
            if (resolved_stateId == null) {
                resolved_stateId = stateId;
            }
                    
            survey_instance.setMenuState(
                menuId, 
                resolved_itemId, 
                resolved_stateId, 
                (clear_on_answer != null && clear_on_answer.equals("1"))
            );
                    
        }
    }
    
    public void setAllMenuStatesWithTarget(String id, UserInterface source, ReactorSection section) {
        // Sets every item of a menu to one state. A missing state parameter defaults to "1", and
        // the third parameter "1" clears the states on answer.
        SurveyInstance survey_instance = getSurveyInstance(source);
        
        if (survey_instance != null) {
    
            String menuId = Script.getFirstParameter(id);
            String stateId = Script.getSecondParameter(id);
            if(menuId != null) {
                menuId = survey_instance.resolveItemReference(menuId);
            }
            if (stateId == null) {
                stateId = "1"; // Use this as a default.
            }
            String clear_on_answer = Script.getThirdParameter(id);
                    
            String resolved_stateId = survey_instance.expressionEvaluator.resolveFunctionOrReactorVariable(stateId);
            
            // First, try to expand it once for common templates.
            if(Script.isQuoted(resolved_stateId) && resolved_stateId.indexOf("$") != -1) {
                resolved_stateId = section.getCompiledText(resolved_stateId).toString();
            }
                    
            // The quote check uses the raw state parameter, as in setMenuStateWithTarget.
            if (!Script.isQuoted(stateId)) {
                // try to resolve arithmetic expressions if the state id is not quoted.
                resolved_stateId = survey_instance.expressionEvaluator.expressionResolver.resolveArithmeticExpressions(resolved_stateId);
            }
                    
            if (resolved_stateId == null) {
                resolved_stateId = stateId;
            }
                    
            survey_instance.setAllMenuStates(
                menuId, 
                resolved_stateId, 
                (clear_on_answer != null && clear_on_answer.equals("1"))
            );
        }
    }
    
    public void saveSurvey(String survey_obj_id, UserInterface source, ReactorSection section) {
        // An explicit survey object id wins over the source's instance. The list template id falls
        // back to the current instance and its object id, so the entry is filed under the real
        // survey.
        SurveyInstance survey_instance = getSurveyInstance(source);
        
        if (survey_obj_id != null && survey_obj_id.length() > 0) {
            survey_instance = getSurveyInstance(survey_obj_id);
        }
        
        // If the survey_obj_id is the list template, use the current survey (if any).
        if (survey_instance == null && "$list_surveys_template".equals(survey_obj_id)) {
            survey_instance = getSurveyInstance(source);
            survey_obj_id = survey_instance.getSurveyObject().getObjectId();
        }

        if (survey_instance != null) {
            // The entry file is keyed by the survey start time. For any entry type except paused,
            // the pause and resume timestamps are reset; a paused survey keeps counting them.
            AnswerPacket ap = survey_instance.getSurveyAnswerPacket(true);
            SurveyFileStore.saveSurvey(ap, survey_instance.surveyStartTime, survey_obj_id);
            
            // Reset start time and pause time of live object if we are not in a paused state.
            // If you are paused, keep counting.
            if(!ENTRY_TYPE_PAUSED.equals(survey_instance.getEntryType())) {
                survey_instance.resetSurveyPauseResumeTimeStamps();
            }
            
            String survey_id = survey_instance.surveyObject.getSurveyId();
            
            // Each save records the entry and its latest type in the respondent state and persists
            // it. A save after a pause therefore leaves paused as the latest type, and
            // isSurveyCompleted returns false for that survey.
            respondentState.addSurveyCompleted(survey_instance.surveyStartTime, survey_id);
            respondentState.setLatestEntryType(survey_id, survey_instance.getEntryType());
            respondentState.saveRespondentState();
            
            HashMap<String, Object> hook_data = new HashMap<String, Object>();
            hook_data.put("survey_obj_id", survey_obj_id);
            hook_data.put("survey_instance", survey_instance);
            
            // The saved hook fires only after the file and the respondent state are written, so
            // listeners see both updated.
            section.getReactorController().getHookManager().throwHook("compassSurveySaved", hook_data);
            
        } else {
            Console.println("Could not save answers, survey instance not found: "+survey_obj_id);
        }
    }
    
    
}

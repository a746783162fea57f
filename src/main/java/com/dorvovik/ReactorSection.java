/*
 * Holds one section's content objects in an array sorted by id and turns target strings into
 * actions. invokeTarget splits lists, lets section listeners claim a target and expands
 * composites. It passes the rest to invokeInternal, which either shows or runs a stored object
 * through invokeObject or executes one of many named macros. packetArrived applies incoming
 * SectionPackets, either replacing every object or updating some and then refreshing the screens
 * that show them. Survey macros drive a SurveyObject's navigation and answers, style lookups walk
 * style classes, section style, theme and controller through three caches, and getCompiledText
 * substitutes $variables before building HTML text.
 */
package com.dorvovik;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Vibrator;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvovik.content.AudioInput;
import com.dorvovik.content.BarcodeInput;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.CommandObject;
import com.dorvovik.content.CompositeTarget;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DateInput;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.ImageInput;
import com.dorvovik.content.Menu;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.MultiChoiceInput;
import com.dorvovik.content.PlatformRequest;
import com.dorvovik.content.ResourceObject;
import com.dorvovik.content.SMS;
import com.dorvovik.content.SectionLink;
import com.dorvovik.content.StringItem;
import com.dorvovik.content.StyleClass;
import com.dorvovik.content.SurveyObject;
import com.dorvovik.content.TargetedMenuItem;
import com.dorvovik.content.TextBox;
import com.dorvovik.content.TextInput;
import com.dorvovik.content.VideoInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ContentObjectPacket;
import com.dorvovik.net.EventPacket;
import com.dorvovik.net.PropertyPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.net.SectionPacket;
import com.dorvovik.net.StringPacket;
import com.dorvovik.plugin.SectionListener;
import com.dorvovik.ui.Insets;
import com.dorvovik.ui.ReactorButton;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.controller.ChoiceInputViewController;
import com.dorvovik.ui.controller.FormViewController;
import com.dorvovik.ui.controller.InputViewController;
import com.dorvovik.ui.controller.MultipleTextViewController;
import com.dorvovik.ui.controller.Re4ctorViewController;
import com.dorvovik.ui.controller.grid.GridChoiceInputViewController;
import com.dorvovik.ui.controller.grid.GridNumericInputViewController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance is synchronized on by invokeInternal, invokeObject, closeSection, closeUI and
 * checkUIStack, while the object array has its own lock in syncObject. Delayed work (runtarget and
 * delayed quiznext) comes back into this class from the controller's timer thread rather than the
 * caller's thread.
 */
public class ReactorSection {			
	// Delimiters that end a $variable in text
	public static final String VARIABLE_DELIMITERS[]= { " ", "\t", "\n", "\r", ":", ";", ",", "?", "!", "(" };
	/**
	 * getCompiledText counts replacements whose text itself contains a $ and stops substituting
	 * once the count reaches this value, so a variable whose value keeps producing new variables
	 * cannot loop forever.
	 */
	public static final int SECTION_RESOLVE_COUNT_LIMIT = 20;
		
	/**
	 * Macro names matched through isMacro in invokeInternal; targets are written in the form
	 * "__quizprevious(survey)" or "__runtarget(x,100)", and the name picks the branch that runs.
	 */
	public static final String MACRO_TARGET_NAME_BACK = "back";
	public static final String MACRO_TARGET_NAME_BACK_TO = "backto";
	public static final String MACRO_TARGET_NAME_RECONNECT = "reconnect";
	public static final String MACRO_TARGET_NAME_CONSOLE = "console";
	public static final String MACRO_TARGET_NAME_INSERT_BEFORE = "insertbefore";
	public static final String MACRO_TARGET_NAME_INSERT_AFTER = "insertafter";
	public static final String MACRO_TARGET_NAME_NULL = "null";
	public static final String MACRO_TARGET_NAME_BACKLIGHT = "setbacklight";
	public static final String MACRO_TARGET_NAME_FLASH_BACKLIGHT = "backlight";
	public static final String MACRO_TARGET_NAME_CLEAR_CACHE = "clrcache";
	public static final String MACRO_TARGET_NAME_DISCONNECT_WAIT = "disconnectwait";	
	public static final String MACRO_TARGET_NAME_CLEAR_RESOURCES = "clrres";
	public static final String MACRO_TARGET_NAME_FREE_RESOURCE = "freeres";
	public static final String MACRO_TARGET_NAME_MESSAGE = "msg";
	public static final String MACRO_TARGET_NAME_ALERT_WARNING = "alertwarning";
	public static final String MACRO_TARGET_NAME_ALERT_ALARM = "alertalarm";	
	public static final String MACRO_TARGET_NAME_ALERT_INFO = "alertinfo";	
	public static final String MACRO_TARGET_NAME_ALERT_ERROR = "alerterror";	
	public static final String MACRO_TARGET_NAME_ALERT_CONFIRMATION = "alertconfirmation";	
	public static final String MACRO_TARGET_NAME_IF = "if";
	public static final String MACRO_TARGET_NAME_POLL_INTERVAL = "pollinterval";
	public static final String MACRO_TARGET_NAME_POLL_MAX = "pollmax";
	public static final String MACRO_TARGET_NAME_DISCONNECT = "disconnect";
	public static final String MACRO_TARGET_NAME_SET_TRY_CONNECT_ATTEMPTS = "settryconnectattempts";
	public static final String MACRO_TARGET_NAME_OBJECT_TARGET = "objtarget";
	public static final String MACRO_TARGET_NAME_INVOKE = "invoke";
	public static final String MACRO_TARGET_NAME_RMS_CLEAR = "rmsclear";
	public static final String MACRO_TARGET_NAME_RMS_SET = "rmsset";
	public static final String MACRO_TARGET_NAME_CLOSE = "close";
	public static final String MACRO_TARGET_NAME_HIDE = "hide";
	public static final String MACRO_TARGET_NAME_HIDE_BACKGROUND = "hidebkg";
	public static final String MACRO_TARGET_NAME_HIDE_BACKGROUND_ALL = "hideall";
	public static final String MACRO_TARGET_NAME_EXIT = "exit";
	public static final String MACRO_TARGET_NAME_OBJECT_SET = "objset";
	public static final String MACRO_TARGET_NAME_IS_SELECTED = "isselected";
	public static final String MACRO_TARGET_NAME_TRY_CONNECT = "tryconnect";
	public static final String MACRO_TARGET_NAME_CHECK_CONNECTION = "checkconnection";
	public static final String MACRO_TARGET_NAME_GARBAGE_COLLECT = "gc";
	public static final String MACRO_TARGET_NAME_SEND_RESOURCE_LIST = "sendreslist";
	public static final String MACRO_TARGET_NAME_CONNECT = "connect";	
	public static final String MACRO_TARGET_NAME_CLOSE_TO = "closeto";	
	public static final String MACRO_TARGET_NAME_RESET_RMS = "resetrms";
	public static final String MACRO_TARGET_NAME_SET_CACHE_SIZE = "setcachesize";
	public static final String MACRO_TARGET_NAME_SET_OBJECT_STYLE = "setobjstyle";
	public static final String MACRO_TARGET_NAME_IS_TIMEOUT_ACTIVE = "istimeoutactive";
	public static final String MACRO_TARGET_NAME_ON_DISCONNECT = "ondisconnect";
	public static final String MACRO_TARGET_NAME_REVALIDATE = "revalidate";
	public static final String MACRO_TARGET_NAME_CLEAN_RESOURCES = "cleanres";
	public static final String MACRO_TARGET_DELETE_RESOURCE = "delres";
	public static final String MACRO_TARGET_NAME_DELETE_OBJECT = "delobj";
	public static final String MACRO_TARGET_NAME_ADD_PARENT = "addparent";
	public static final String MACRO_TARGET_NAME_PAUSE_AUDIO = "pauseaudio";
	public static final String MACRO_TARGET_NAME_RESUME_AUDIO = "resumeaudio";
	public static final String MACRO_TARGET_NAME_PAUSERESUME_AUDIO = "pauseresumeaudio";
	public static final String MACRO_TARGET_NAME_STOP_AUDIO = "stopaudio";
	public static final String MACRO_TARGET_NAME_ADJUST_AUDIO_VOLUME = "adjustaudiovol";
	public static final String MACRO_TARGET_NAME_SET_AUDIO_VOLUME = "setaudiovol";
	public static final String MACRO_TARGET_NAME_VALIDATE_FORM = "validateform";
	public static final String MACRO_TARGET_NAME_VIBRATE = "vibrate";
	
	public static final String MACRO_TARGET_RUN_TARGET = "runtarget";
	public static final String MACRO_TARGET_RUN_TARGET_SELF = "runtargetself";
	public static final String MACRO_TARGET_WAIT_FOR_RESOURCE = "waitforres";
	public static final String MACRO_TARGET_SET_WAIT_FOR_RESOURCE_TARGET = "setwaitforrestarget";
	public static final String MACRO_TARGET_NAME_UPDATE_RESOURCES = "updateresources";
	public static final String MACRO_TARGET_NAME_SET_UPDATE_RESOURCES_TARGET = "setupdateresourcetarget";
	public static final String MACRO_TARGET_CHECK_RES_CACHE = "checkcache";
	public static final String MACRO_TARGET_CHECK_MODIFICATION = "checkmod";
	public static final String MACRO_TARGET_RESOURCE_REQUEST = "resreq";
	public static final String MACRO_TARGET_SET_WIFI_FAILED_TARGET = "setwififailedtarget";
	public static final String MACRO_TARGET_TRUNCATE = "truncate";
	public static final String MACRO_TARGET_ORDER_ITEMS = "orderitems";
	/**
	 * Handled in invokeTarget before invokeInternal: every parameter of "ct(a,b,c)" is invoked in
	 * order until getParameter returns null, each through the full dispatch so it may itself be a
	 * macro or object.
	 */
	public static final String MACRO_TARGET_COMPOSITE_TARGET = "ct";
	public static final String MACRO_TARGET_DYNAMIC_SECTION_LOAD = "dynsectionload";
	public static final String MACRO_TARGET_RUN_WITH_TARGET_ID = "runwithtargetid";
	public static final String MACRO_TARGET_REFRESH_TEXTS = "refreshtexts";
	public static final String MACRO_TARGET_TRANSITION = "transition";
	public static final String MACRO_TARGET_START_GPS = "startgps";
	public static final String MACRO_TARGET_SET_GPS_REPORTING = "setgpsreporting";
	public static final String MACRO_TARGET_STOP_GPS = "stopgps";
	public static final String MACRO_TARGET_GET_LOCATION = "getlocation";
	public static final String MACRO_TARGET_START_TIMED_PROGRESS = "starttimedprogress";
	public static final String MACRO_TARGET_NAME_START_NETWORK_TIMEOUT = "startnetworktimeout";
	public static final String MACRO_TARGET_NAME_START_TIMEOUT = "starttimeout";
	public static final String MACRO_TARGET_NAME_STOP_TIMEOUT = "stoptimeout";
	public static final String MACRO_TARGET_GET_LOCATION_OFFLINE = "getlocationoffline";
	public static final String MACRO_TARGET_SET_PACKET_QUEUE_MODE = "setpacketqueuemode";
	public static final String MACRO_TARGET_CLEAR_PACKET_QUEUE = "clearpacketqueue";
	public static final String MACRO_TARGET_SET_IDLE_DISCONNECT = "setidledisconnect";			
	public static final String MACRO_TARGET_FLUSH_ANSWER_STORAGE = "flushanswerstorage";
	public static final String MACRO_TARGET_SET_WAKEUP_AT = "wakeupat";
	public static final String MACRO_TARGET_SET_WAKEUP_IN = "wakeupin";
	public static final String MACRO_TARGET_CHECK_VERSION = "checkversion";			
	public static final String MACRO_TARGET_SET_SMS_CONNECTION = "setwakeupconnection";
			
	/**
	 * Answers the upload of a stored answer; invokeInternal deletes the matching survey or form
	 * file only when the result parameter is "OK", and fires a hook and reactor event for every
	 * result.
	 */
	public static final String MACRO_TARGET_ANSWER_RECEIPT = "answerreceipt";

	public static final String PROPERTY_WIFI_ONLY = "wifi-only";
	
	/**
	 * Object invoked by show(); when it is null, show() copies mainObjectId into it, and
	 * packetArrived sets mainObjectId from the packet's string packets.
	 */
	public String startObjectId;
	/**
	 * Lock for contentObjects and objectCount, taken by addReplaceObject, deleteObject,
	 * deleteAllObjects, getObject and resourceUnloaded.
	 */
	private Object syncObject = new Object();
	public String mainObjectId;
	private ReactorController reactorController;
	/**
	 * Entries 0..objectCount-1 stay sorted by object id so objectSearch can binary search; slots
	 * from objectCount on are null. Starts with 64 slots and doubles in addReplaceObject when
	 * full.
	 */
	private ContentObject[] contentObjects = new ContentObject[64];
	private int objectCount = 0;
       
  	// Private methods:
  	// Returns the position of the specified object; negative if it does not exist
  	public int searchCount = 0;
	/**
	 * Binary search with String.compareTo over the sorted prefix; every caller here holds
	 * syncObject. A miss returns -(insertion point + 1): with ids {"a","c"}, searching "b" ends
	 * with low = 1 and returns -2, which addReplaceObject turns back into index 1. Zero objects
	 * give high = -1 and an immediate -1.
	 */
	private int objectSearch(String obj_id) {
		searchCount++;
		int low = 0;
		int high = objectCount-1;
		while (low <= high) {
			// The unsigned shift halves the sum without a sign, so a sum larger than
			// Integer.MAX_VALUE still gives a valid middle index.
			int i = (low + high) >>> 1;
			ContentObject mid_val = contentObjects[i];
			int cmp = mid_val.getObjectId().compareTo(obj_id);	
			if (cmp < 0)
				low = i + 1;
			else if (cmp > 0)
				high = i - 1;
			else
				return i; // key found
		}
		return -(low + 1);  // key not found
	}

	public ReactorController getReactorController() {
		return reactorController;
	}

	public void pauseApp() { };
	public void destroyApp() { };
	
	// Invoke target:
	public void invokeTarget(String id) {
		invokeTarget(id, null);
	}

	/**
	 * A target kept for later together with the screen that should receive it; entries wait in
	 * targetsToRun until the current invokeTarget call finishes its own dispatch.
	 */
	public class TargetInvoke {
		public String target;
		public UserInterface source;
		public TargetInvoke(String new_target, UserInterface new_source) { 
			target = new_target; source = new_source;
		}
	}
	
	/**
	 * Filled by addTargetsToRun and by the checkconnection and checkversion macros, so the target
	 * they choose runs only after the macro that chose it has returned, when invokeTarget drains
	 * the list.
	 */
	private List<TargetInvoke> targetsToRun = new ArrayList<TargetInvoke>();
	
	public void addTargetsToRun(String target, UserInterface source) {
		targetsToRun.add(new TargetInvoke(target, source));
	}
	
	/**
	 * Dispatch order: drop null ids and quiz macros while they are disabled, split space-separated
	 * lists, let section listeners claim the target, expand composite objects and ct(...), and
	 * hand anything else to invokeInternal. With a source screen, split or expanded parts go back
	 * through source.invokeTarget so that screen can handle them first.
	 */
	public void invokeTarget(String id, UserInterface source) { 
		// Quiz macros are ignored while a delayed quiznext is pending
		if(id == null || (quizMacrosEnabled == false && id.startsWith("__quiz"))) {
			return;
		}

		// Split targets separated by spaces if there are more than one.
		if(id != null && id.indexOf(' ') != -1) {
			// When the split yields a single piece the whole string carries on below as one
			// target.
			String[] target_list = Script.splitWithQuotesAndParentheses(id, ' ');
			if(target_list.length > 1) {
				for(int i = 0; i < target_list.length; i++) {					
					if(source == null) {
						invokeTarget(target_list[i], source);
					} else {
						source.invokeTarget(target_list[i]);
					}
				}
				return;
			}
		}		
		
		// The first listener whose invokeTarget returns true consumes the target; this returns
		// before the targetsToRun list is drained.
		for (SectionListener sl: reactorController.sectionListeners) {
			if (sl.invokeTarget(this, source, id)) {
				return;
			}
		}
		ContentObject co = getObject(id);
		if(co != null) {
			// Objects reporting type 21 are cast to CompositeTarget and each of their targets is
			// invoked in order through the full dispatch, so a composite may contain macros or
			// other composites.
			if (co.getObjectType() == 21) {
				CompositeTarget ct = (CompositeTarget)co;
				String[] targets = ct.getTargets();
				for(int i = 0; i < targets.length; i++) {
					if(source == null) {
						invokeTarget(targets[i]);
					} else {
						source.invokeTarget(targets[i]);
					}
				}
			} else {
				invokeInternal(id, source);
			}
		} else if(isMacro(id, MACRO_TARGET_COMPOSITE_TARGET)) {
			int t = 0;
			while(true) {
				String p =	getParameter(id, t);
				if(p == null) {
					break;
				}
				if(source == null) {					
					invokeTarget(p);
				} else {
					source.invokeTarget(p);
				}
				++t;
			}
		} else {
			// Targets that are not objects are handled as macros:
			invokeInternal(id, source);
		}
		
		// Queued targets run after the main dispatch. Each entry is removed from the list before
		// it is invoked, and the recursive invokeTarget drains the list again, so targets queued
		// while it runs are picked up there.
		for (int i=0; i < targetsToRun.size(); i++){			
			Console.println("running stored target: "+targetsToRun.get(i).target);
			String target = targetsToRun.get(i).target;
			UserInterface target_source = targetsToRun.get(i).source;
			targetsToRun.remove(i);
			invokeTarget(target, target_source);
		}
	}
	
	/**
	 * Synchronized on the section. An id naming a content object here or in a parent section is
	 * shown or run by invokeObject; otherwise each macro name is tried in turn, and an unknown id
	 * only logs. ui is the top view controller of the whole stack, used by branches that need a
	 * screen when no source is given.
	 */
	public synchronized void invokeInternal(String id, UserInterface source) {
		Console.println("invoking " + id);
		
		ContentObject co = getObject(id);
		UserInterface ui = getCurrentUI();
		
		if (co != null) {
			invokeObject(co, source);
		} else if (isMacro(id, MACRO_TARGET_NAME_STOP_AUDIO)) {
			reactorController.getAudioManager().stopAudioPlayer();
		} else if (isMacro(id, MACRO_TARGET_NAME_PAUSE_AUDIO)) {
			reactorController.getAudioManager().pauseAudioPlayer();
		} else if (isMacro(id, MACRO_TARGET_NAME_RESUME_AUDIO)) {
			reactorController.getAudioManager().resumeAudioPlayer();
		} else if (isMacro(id, MACRO_TARGET_NAME_PAUSERESUME_AUDIO)) {
			if (reactorController.getAudioManager().isPaused()) {
				reactorController.getAudioManager().resumeAudioPlayer();
			} else {
				reactorController.getAudioManager().pauseAudioPlayer();
			}
		} else if (isMacro(id, "load")) {		
			// Without a parameter the loading indicator is shown with the controller's default;
			// "false", "no" or "0" in any case makes it non-blocking on the top screen, and any
			// other value keeps it blocking.
			String blockingStr = getFirstParameter(id);
			if(blockingStr == null) {
				reactorController.uiController.setLoading(true);
			} else {
				boolean blocking = true;
				if(blockingStr.equalsIgnoreCase("false") || blockingStr.equalsIgnoreCase("no") || blockingStr.equalsIgnoreCase("0")) {
					blocking = false;
				}
				reactorController.uiController.setLoading(true, ui, blocking);				
			}
			
		} else if (isMacro(id, "customload")) {
			// The first parameter names a text property handed to setLoading; the second follows
			// the same blocking rules as the load macro.
			String text_property = getFirstParameter(id);
			String blockingStr = getSecondParameter(id);
			if(blockingStr == null) {
				reactorController.uiController.setLoading(text_property, true);
			} else {
				boolean blocking = true;
				if(blockingStr.equalsIgnoreCase("false") || blockingStr.equalsIgnoreCase("no") || blockingStr.equalsIgnoreCase("0")) {
					blocking = false;
				}
				reactorController.uiController.setLoading(text_property, true, ui, blocking);				
			}			
		} else if (isMacro(id, "unload")) {
			reactorController.uiController.setLoading(false);
		} else if (isMacro(id, "closecurrentalertdialog")) {
			if(reactorController.uiController.getCurrentViewController() != null) {
					reactorController.uiController.getCurrentViewController().hideCurrentDialog();
			}
		} else if (isMacro(id, "abort")) {
			// Abort only acts while the loading indicator is shown, and then clears it after
			// asking the controller to abort.
			if (reactorController.uiController.isLoading()) {
				abortAction();
				reactorController.uiController.setLoading(false);
			}
		} else if(isMacro(id, MACRO_TARGET_REFRESH_TEXTS)) {
			// Nothing to refresh on this platform
		} else if(isMacro(id, "setquizanswer")) {
			// setquizanswer($survey_id.$question_content_id, $answer_number, $answer_type):
			String co_id = resolveSurveyObjectId(getParameter(id, 0));
			// co_id has been resolved through getObject, so "@surveyobj.q1" becomes the real id of
			// the current survey's q1. answer and type stay raw strings; a null type lets the
			// class of the object pick the packet kind.
			String answer = getParameter(id, 1);
			String type = getParameter(id, 2);
			ContentObject cobj = getObject(co_id);
			if(cobj == null) {
				Console.println("Cannot set quiz answer, ContentObject not found: " + co_id);
			} else {
				// The answer packet question id is the part after "survey." in the object id:
				String[] co_parts = co_id.split("\\.");
				// For co_id "survey1.q3" the survey name is "survey1", and the question id is "q3"
				// taken from the object's own id, or that whole id when it has no dot.
				String surveyname = co_parts[0];
				String ap_questionid = cobj.getObjectId();
				co_parts = cobj.getObjectId().split("\\.");
				if(co_parts.length > 1) {
					ap_questionid = co_parts[1];
				}
				
				AnswerPacket ap = null;	
				
				// Each branch builds the AnswerPacket for one answer kind; when a number fails to
				// parse the exception is swallowed and ap stays null, so nothing is recorded.
				if((type == null && cobj instanceof ChoiceInput) || "choice".equals(type)){
					try {
						int num_answer = Integer.parseInt(answer, 10);
						ap = new AnswerPacket(10, sectionId, ap_questionid, num_answer);
					} catch( java.lang.NumberFormatException ex) {}
				} else if((type == null && cobj instanceof MultiChoiceInput) || "multichoice".equals(type)){
					try {
						// Format (7,10,2):
						int start = answer.charAt(0) != '(' ? 0 : 1;
						int end = answer.length() - (answer.charAt(answer.length()-1) == ')' ? 1 : 0);
						String to_split = answer.substring(start, end);
						String[] answers = to_split.split(",");
						int[] num_answers = new int[answers.length];
						boolean[] selects = new boolean[num_answers.length];
						for(int i = 0; i < num_answers.length; i++) {
							num_answers[i] = Integer.parseInt(answers[i], 10);
							selects[i] = true;
						}
						ap = new AnswerPacket(sectionId, ap_questionid, num_answers, selects);
					} catch( java.lang.NumberFormatException ex) {}
				}  else if((type == null && cobj instanceof TextInput && ((TextInput)cobj).getObjectType() == 7)
						|| "numeric".equals(type)) {
					try {
						int num_answer = Integer.parseInt(answer, 10);						
						ap = new AnswerPacket(11, sectionId, ap_questionid, num_answer);
					} catch( java.lang.NumberFormatException ex) {}
				} else if((type == null && cobj instanceof DateInput)|| "date".equals(type)) {
					ap = new AnswerPacket(sectionId, ap_questionid, DateInput.stringToDate(answer));	
				} else if((type == null && cobj instanceof TextInput && ((TextInput)cobj).getObjectType() == 5)
						|| "text".equals(type)) {
					
					ap = new AnswerPacket(sectionId, ap_questionid, answer);
				}
				// The packet is recorded on the root survey named by the first part of the id,
				// keyed by the full co_id and the short question id.
				if(ap != null) {
					// Get the "root" survey object, set answer packet:
					SurveyObject so = (SurveyObject)getObject(surveyname);
					if(so == null) {
						Console.println("setquizanswer: no SurveyObject " + surveyname);
					} else {
						so.questionAnswered(co_id, ap_questionid, ap);
					}
				}
			}
		} else if(isMacro(id, "quiznext")) {
			// Grid choice screens must pass validateAnswer(true) first. A choice screen with a
			// positive quiz-next delay goes through scheduleQuizNext, which blocks further quiz
			// macros until the timer fires; any other source runs quizNext at once.
			if (!(source instanceof GridChoiceInputViewController) ||
			    ((GridChoiceInputViewController) source).validateAnswer(true)) {
				if (source instanceof ChoiceInputViewController &&
				    ((ChoiceInputViewController) source).getQuizNextDelay() > 0) {
					scheduleQuizNext(id, source,
							 ((ChoiceInputViewController) source)
							 .getQuizNextDelay());
				} else {
					quizNext(id, source);
				}
			}
		} else if(isMacro(id, "quizprevious")) {			
			String survey_obj_id = getFirstParameter(id);
			SurveyObject so = (SurveyObject)getObject(survey_obj_id);
			if(so == null) {
				Console.println("Cannot start previous survey item, SurveyObject not found: " + survey_obj_id);
			} else {				
				// The current survey screen is found by the current object id; an answer_qid
				// property on that screen's object names the answer to reset instead of the object
				// id.
				String curr_obj = so.getCurrentObjectId();
				UserInterface curr_ui = null;
				if(curr_obj != null) {
					curr_ui = getUserInterface(curr_obj);
				}
				
				if(curr_ui != null) {
					String generated_obj_id = curr_ui.getObject().getProperty("answer_qid");
					if(generated_obj_id != null) {
						curr_obj = generated_obj_id;
					}
				}
				if(curr_ui != null && curr_ui instanceof Re4ctorViewController) {
					// The quiz-previous-reset style flag, off by default, clears the current
					// answer before stepping back.
					if(getStyleFlag("quiz-previous-reset", ((Re4ctorViewController)curr_ui).getStyleClass(), false)) {
						so.resetAnswer(curr_obj);
					}	
				}
				
				String new_item_id = so.getPreviousObjectId();
				
				// When coming from a sub survey, the current answer is reset
				ContentObject current_object = getObject(curr_obj);
				if(current_object instanceof SurveyObject) {
					so.resetAnswer(curr_obj);
				}
				
				if(new_item_id == null) {
					// Target for previous from the first item:
					new_item_id = so.getProperty("previous-target");
				}
				
				if (new_item_id != null) {					
					ContentObject new_item_co = getObject(new_item_id);
					// A previous item that is a sub survey with an empty invocation history has
					// never been shown, so its own previous-target property is used instead of
					// entering it.
					if(new_item_co instanceof SurveyObject) {
						SurveyObject new_so = (SurveyObject)new_item_co;
						Console.println("new_item_co instanceof SurveyObject new_so.invocationHistory.size(): "+
								  				new_so.invocationHistory.size());
						if(new_so.invocationHistory.size() == 0) {
							new_item_id = new_so.getProperty("previous-target");
						}
					}
					
					// The new item is displayed before the current screen is closed, the same
					// order quizjump and quizNext use.
					displaySurveyItem(so, new_item_id, so.getCurrentItemId(), "quizprevious");
				}				
				if(curr_ui != null) {
					closeUI(curr_ui);
				}
			
			}
		} else if(isMacro(id, "quizjump")) {
			
			String survey_obj_id = getFirstParameter(id);
			SurveyObject so = (SurveyObject)getObject(survey_obj_id);
			if(so == null) {
				Console.println("Cannot start jump survey item, SurveyObject not found: " + survey_obj_id);
			} else if (
				((source instanceof GridChoiceInputViewController) &&
				 !((GridChoiceInputViewController) source).validateAnswer(true)) ||
				((source instanceof InputViewController) &&
				 !((InputViewController) source).validateAnswer(false)))  {
				// Answer not valid, do nothing
			} else {				
				String curr_obj = so.getCurrentObjectId();
				UserInterface ui1 = null;
				if(curr_obj != null) {
					ui1 = getUserInterface(curr_obj);
				}
				boolean reset_on_quiz_jump = false;
				if(ui1 != null && ui1 instanceof Re4ctorViewController) {
					// The quiz-jump-reset style flag defaults to true here, unlike
					// quiz-previous-reset.
					reset_on_quiz_jump = getStyleFlag("quiz-jump-reset", 
							((Re4ctorViewController)ui1).getStyleClass(), true);
				}					
				// The jump target is resolved like other survey ids; when jumpToItemId returns
				// null nothing is shown and the current screen stays open.
				String new_item_id = so.jumpToItemId(resolveSurveyObjectId(getSecondParameter(id)), reset_on_quiz_jump);
				if(new_item_id != null) {					
					displaySurveyItem(so, new_item_id, so.getCurrentItemId(), "quizjump");
					if(ui1 != null) {
						closeUI(ui1);
					}
				}
			}			
		} else if(isMacro(id, "quizanswer")) {
			// Grid choice screens are checked with validateAnswer(false) and other input screens
			// with validateAnswer(true) before any answer is stored.
			if (
				((source instanceof GridChoiceInputViewController) &&
				 !((GridChoiceInputViewController) source).validateAnswer(false)) ||
				((source instanceof InputViewController) &&
				 !((InputViewController) source).validateAnswer(true)))  {
				// Answer not valid, do nothing
			} else {
				// Parameters are the survey id, an optional question id and an optional redirect
				// object. Without a question id the source object's answer_qid property is tried,
				// then the survey's current item id.
				String survey_obj_id = Script.getFirstParameter(id);
				String answer_question_id = Script.getSecondParameter(id);
				String redirect_id = Script.getParameter(id, 2);
				if(answer_question_id == null && source != null) {
					answer_question_id = source.getObject().getProperty("answer_qid");					
				}						
				SurveyObject so = (SurveyObject)getObject(survey_obj_id);
				if(so == null) {
					Console.println("Could not answer, survey object not found: " + survey_obj_id);
				} else {
					if(answer_question_id == null) {
						answer_question_id = so.getCurrentItemId();
					}
					// When the current item is a sub survey, its complete answer packet is stored
					// under the current item instead of reading the screen.
					SurveyObject sub_survey = so.getCurrentItemSubSurvey();
					if(sub_survey != null) {
						so.questionAnswered(so.getCurrentItemId(), answer_question_id, sub_survey.getSurveyAnswerPacket());
					} else {		
						// A redirect id makes the answer belong to that object rather than to the
						// source screen's object.
						ContentObject sobj = source.getObject();
						if(redirect_id != null) {
							sobj = getObject(redirect_id);
						}
						Console.println("source: " + source.getClass().getName());
						String survey_item_id = sobj.objectId;
						if(so.getCurrentItemId().startsWith("__")) {
							// This is a pseudo question (custom generated), change the question id: 
							survey_item_id = so.getCurrentItemId();	
						}				
						// The packet comes from the screen class: choice, form and grid numeric
						// controllers build it with the survey's section id, other input
						// controllers through their own getAnswerPacket(). For a form with a
						// redirect only the sub packet for that object is kept when one exists.
						if(source instanceof InputViewController) {
							
							AnswerPacket ap = null;
							if(source instanceof ChoiceInputViewController) {
								ap = ((ChoiceInputViewController) source).getAnswerPacket(so.sectionId);
							} else  if(source instanceof FormViewController) {
								ap = ((FormViewController) source).getAnswerPacket(so.sectionId);
								if(redirect_id != null) {
									AnswerPacket sub_ap = ap.getAnswerPacketWithObjectId(redirect_id);
									if(sub_ap != null) {
										ap = sub_ap;
									}
								}
							} else if(source instanceof GridNumericInputViewController) {
								ap = ((GridNumericInputViewController)source).getAnswerPacket(so.sectionId);
							} else {
								ap = ((InputViewController) source).getAnswerPacket();
							}								

							so.questionAnswered(survey_item_id, answer_question_id, ap);	
						} else {
							Console.w("Survey quiz answering is not implemented for object type " + source.getClass().getName());
						}															
					}
				}
			}
		} else if(isMacro(id, "quizsave")) {
			String survey_obj_id = Script.getFirstParameter(id);
			ContentObject cobj = getObject(survey_obj_id);			
			if(cobj instanceof SurveyObject) {
				AnswerPacket ap = ((SurveyObject)cobj).getSurveyAnswerPacket();
				// The root survey's answers are written with the survey start time, so
				// quizuploadsaved can send them later and answerreceipt can delete them.
				SurveyFileStore.saveSurvey(ap, ((SurveyObject)cobj).surveyStartTime, cobj.getObjectId());
				ap.printRecursive();				
			} else {
				Console.println("Could not save answers, survey object not found: " + survey_obj_id);
			}
		} else if(isMacro(id, "quizhassaved")) {
			// The second parameter runs when at least one stored file exists for the survey and
			// the third otherwise, both through invokeTarget with the same source.
			File[] files = SurveyFileStore.listSurveyFiles(resolveSurveyObjectId(Script.getFirstParameter(id)));
			if(files != null && files.length > 0) {
				if(Script.getSecondParameter(id) != null)
					invokeTarget(Script.getSecondParameter(id), source);				
			} else {
				if(Script.getThirdParameter(id) != null)
					invokeTarget(Script.getThirdParameter(id), source);
			}
		} else if(isMacro(id, "quizuploadsaved")) {
			// Parameters: survey id (missing or empty means every stored survey folder), target
			// for when all receipts arrive, optional timeout in ms and target for when they do
			// not. Every loaded file joins receiptWaitFiles before its packet is sent, and
			// answerreceipt removes it again.
			String survey_obj_id = resolveSurveyObjectId(Script.getFirstParameter(id));			
			onAllReceiptsReceived = Script.getSecondParameter(id);
			
			long receiptsNotReceivedTimeout = 0;
			onReceiptsNotReceived = null;
			
			String third_parameter = Script.getThirdParameter(id);
			if(third_parameter != null) {
				receiptsNotReceivedTimeout = Long.parseLong(third_parameter);
				onReceiptsNotReceived = Script.getParameter(id, 3);
			} 
				
			File[] survey_folders = null;
			if (survey_obj_id == null || survey_obj_id.length() <= 0) {
				survey_folders = SurveyFileStore.listSurveyObjectFolders();
			} else {
				survey_folders = new File[] {
					SurveyFileStore.getSurveyStoreFolder(survey_obj_id)
				};
			}
			
			// Walk through all survey folders, load files and send answer packets:
			Console.println("STORED SURVEY FILES");
			// The wait list stays locked for the whole loop, so removeReceiptWaitFile, which takes
			// the same lock, cannot shrink it until every packet has been queued.
			synchronized(receiptWaitFiles) {
				for(int j = 0; j < survey_folders.length; j++) {					
					// listFiles returns null for a folder that does not exist, so such a folder
					// is skipped.
					File[] files = survey_folders[j].listFiles();
					for(int i = 0; files != null && i < files.length; i++) {					
						Console.println(files[i].getAbsolutePath());
						AnswerPacket ap = SurveyFileStore.loadSurvey(files[i]);
						if(ap != null) {
							ap.printRecursive();
							receiptWaitFiles.add(files[i]);
							reactorController.sendPacket(ap);							
						}	
					}				
				}
				
				// With an empty wait list the all-received target runs at once. Otherwise a random
				// targetId is armed and, for a 30000 ms timeout and target "fail",
				// "__runtarget(__runwithtargetid(fail,<id>),30000)" is scheduled. Whichever of
				// this timer and the last receipt comes first clears targetId, so only one of the
				// two targets runs.
				if(onAllReceiptsReceived!= null && receiptWaitFiles.size() == 0) {
					Console.println("invoking " + onAllReceiptsReceived + " from target quizuploadsaved");
					invokeTarget(onAllReceiptsReceived);
				} else {
					if(onReceiptsNotReceived != null){
						// Timer for when the receipts are not received in time:
						targetId = Integer.toString( new Random().nextInt());
						String target = "__runtarget(__runwithtargetid(" + onReceiptsNotReceived + "," + targetId +"),"+receiptsNotReceivedTimeout+")";
						invokeTarget(target);
					}
				}
			}

		} else if(isMacro(id, "quizclearsaved")) {
			// Deletes every stored file of the survey and then tries its folder; File.delete on a
			// folder only succeeds once the folder is empty.
			File[] files = SurveyFileStore.listSurveyFiles(resolveSurveyObjectId(Script.getFirstParameter(id)));
			for(int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
				files[i].getParentFile().delete();
			}
		} else if (isMacro(id, "uploadsavedform")) {
			// Sends every stored form that loads; the first parameter runs whenever at least one
			// form file exists, even if none of them loaded.
			File[] forms = FormFileStore.listFormFiles();
			if(forms != null && forms.length != 0) {
				for(int i= 0; i < forms.length; i++){
					AnswerPacket ans =  FormFileStore.loadForm(forms[i]);
					if(ans !=null){
						reactorController.sendPacket(ans);
					}
					
				}
				if(Script.getFirstParameter(id)!= null) {
					invokeTarget(Script.getFirstParameter(id), source);
				}		
			}
		} else if (isMacro(id, "initformid")) {
			// Sets the static FormViewController.formSaveId to the current time in ms; clearformid
			// puts it back to 0.
			FormViewController.formSaveId = System.currentTimeMillis();
		} else if (isMacro(id, "clearformid")) {
			FormViewController.formSaveId = 0;
		} else if (isMacro(id, "clearsavedform")) {
			FormFileStore.clearFormStore();
		} else if (isMacro(id, "hassavedform")) {
			
			// The first parameter runs when saved forms exist and the second when none do.
			File[] forms = FormFileStore.listFormFiles();
			if(forms != null && forms.length > 0) {
				Console.println("There are " + forms.length + " forms saved");
				if(Script.getFirstParameter(id)!= null) {					
					invokeTarget(Script.getFirstParameter(id), source);
				}
			} else {
				Console.println("There are 0 surveys saved");
				if(Script.getSecondParameter(id) != null)
					invokeTarget(Script.getSecondParameter(id), source);				
			}
		} else if (isMacro(id, MACRO_TARGET_ANSWER_RECEIPT)) {
			// Parameters: survey id, object id, timestamp in ms and result. Only "OK" deletes
			// local data: the matching survey file and its folder when one exists, otherwise the
			// stored form with that timestamp.
			String sid = getFirstParameter(id);
			String oid = getSecondParameter(id);
			String timestamp = Script.getThirdParameter(id);
			long t = Long.parseLong(timestamp);
			String result = Script.getParameter(id, 3);
			Console.println("Receipt received for " + sid + "," + oid + "," + t + " result=" + result);
			
			if(result.equals("OK")) {
				
				File f = SurveyFileStore.getSurveyFile(sid, oid, t, false);
				if(f != null) {
					Console.println("Survey file " + f.getAbsolutePath() + " exists=" + f.exists() +", deleting");
					f.delete();
					f.getParentFile().delete();
				} else {
					FormFileStore.deleteForm(t);					
				}				
				// The wait list entry is matched by the timestamp appearing in the file name. When
				// the list empties, the all-received target runs directly, or through
				// runwithtargetid when a not-received timer was armed, so it runs only while
				// targetId is still set.
				if(receiptWaitFiles.size() > 0) {
					removeReceiptWaitFile(timestamp);
					if(receiptWaitFiles.size() == 0 && onAllReceiptsReceived != null) {
						Console.println("invoking " + onAllReceiptsReceived + " from target answerreceipt");
						if(onReceiptsNotReceived!= null){
							String target = "__runwithtargetid("+ onAllReceiptsReceived+")";	
							invokeTarget(target);
						} else {
							invokeTarget(onAllReceiptsReceived);
						}
					}
				}
			}
			
			// The hook and the reactor event are sent for every receipt, whatever its result.
			HashMap<String, Object> hook_data = new HashMap<String, Object>();
			hook_data.put("receipt", id);
			reactorController.getHookManager().throwHook("answerReceipt", hook_data);
			reactorController.sendReactorEvent(new ReactorEventObject(this, MACRO_TARGET_ANSWER_RECEIPT, result));
			
		} else if(isMacro(id, "quizupload")) {
			String survey_obj_id = Script.getFirstParameter(id);
			ContentObject cobj = getObject(survey_obj_id);
			if(cobj instanceof SurveyObject) {
				reactorController.sendPacket(((SurveyObject)cobj).getSurveyAnswerPacket());
			} else {
				Console.println("Could not upload answers, survey object not found: " + survey_obj_id);
			}
		} else if(isMacro(id, "quizreset")) {
			String survey_obj_id = Script.getFirstParameter(id);
			ContentObject cobj = getObject(survey_obj_id);			
			if(cobj instanceof SurveyObject) {
				cobj = (SurveyObject)cobj;
				((SurveyObject)cobj).resetSurvey(this);				
			}
			
		} else if (isMacro(id, MACRO_TARGET_NAME_EXIT)){
			reactorController.exitRequest();			
		} else if (isMacro(id, MACRO_TARGET_NAME_CLOSE)) {
			closeSection();
		} else if(isMacro(id, MACRO_TARGET_NAME_CLOSE_TO)) {
			// With a section id the controller closes down to that section; without one closeTo(0)
			// is used.
			String section_id = getFirstParameter(id);
			if(section_id != null) {
				reactorController.closeTo(section_id);
			} else {
				reactorController.closeTo(0);
			}
		} else if(isMacro(id, MACRO_TARGET_NAME_BACK) ) {
			// Dialog buttons set disableNextBack around their target, so a __back inside that
			// target pops no screen and only clears the flag; the button then hides the dialog
			// itself.
			if(disableNextBack) {
				disableNextBack = false;
			} else {
				reactorController.uiController.popScreen();
			}
		} else if(isMacro(id, MACRO_TARGET_NAME_BACK_TO) ) {
			// Only acts when the top screen is a Re4ctorViewController. With an object id it pops
			// back to that object's screen in this section and reports through the success and
			// fail targets; without one it pops to index 0.
			if(ui instanceof Re4ctorViewController) {
				String obj_id = getFirstParameter(id);
				String success_target = getSecondParameter(id);
				String fail_target = Script.getThirdParameter(id);
				if(obj_id != null) {
					reactorController.uiController.popScreenTo(sectionId, obj_id, success_target, fail_target);
				} else {
					reactorController.uiController.popScreenTo(0);
				}
				
			}
		} else if(isMacro(id, MACRO_TARGET_NAME_CONSOLE)) {			
			if (ui != null) {
				// Tell the UI that it is no longer in focus
				ui.uiAction(1);
			}
			showConsole();
		} else if (isMacro(id, MACRO_TARGET_NAME_MESSAGE)){
			reactorController.sendPacket(new PropertyPacket("message", id));
		} else if (isMacro(id, MACRO_TARGET_NAME_GARBAGE_COLLECT)){
			System.gc();
		} else if(isMacro(id, MACRO_TARGET_NAME_SEND_RESOURCE_LIST)){
			// A non-empty end target is prefixed as "{endtarget:x}" to the resource list before it
			// is sent as the resourcelist property.
			String end_target = getFirstParameter(id);
			String resource_list = MidpResource.getResourceList();
			if(end_target != null && !end_target.equals("")) {
				resource_list = "{endtarget:" + end_target + "}" + resource_list;
			}
			reactorController.sendPacket(new PropertyPacket("resourcelist",resource_list));
		} else if(isMacro(id, MACRO_TARGET_NAME_START_NETWORK_TIMEOUT) || isMacro(id, MACRO_TARGET_NAME_START_TIMEOUT)) {
			// Parameters: timer id, target and time in ms, defaulting to 60000 when the time is
			// missing or does not parse. When any of the three is missing, the timer with that id
			// is cancelled instead of started.
			String timeout_id = getFirstParameter(id);		
			String timeout_target = getSecondParameter(id);
			String timeout_time = getParameter(id,2);
			long timeout_time_long = 60000; // 1 minute default
			if(timeout_time != null) {			
				try {
					timeout_time_long = Long.parseLong(timeout_time.trim());					
				} catch(Exception ex) {}
			}			
			if(timeout_target == null || timeout_time == null || timeout_id == null) {
				GeneralTimeout timeout = reactorController.clearTimeoutTimer(timeout_id);
				if(timeout != null) {
					timeout.cancel();
				}
			} else {
				if(isMacro(id, MACRO_TARGET_NAME_START_NETWORK_TIMEOUT)) {
					// Both kinds are registered under their id so stoptimeout and istimeoutactive
					// can find them; a NetworkTimeout is scheduled repeatedly, while a
					// GeneralTimeout is scheduled once after the full delay.
					NetworkTimeout timeout_timer = new NetworkTimeout(timeout_target, timeout_time_long, timeout_id, this);
					reactorController.addTimeoutTimer(timeout_id, timeout_timer);
					// Network timeouts are checked every 2 seconds after a 10 ms start delay
					reactorController.getTimer().schedule(timeout_timer, 10, 2000);
				} else {
					GeneralTimeout timeout_timer = new GeneralTimeout(timeout_target, timeout_time_long, timeout_id, this);
					reactorController.addTimeoutTimer(timeout_id, timeout_timer);
					reactorController.getTimer().schedule(timeout_timer, timeout_time_long);
				}

			}
		} else if(isMacro(id, MACRO_TARGET_NAME_STOP_TIMEOUT)) {
			String timeout_id = getFirstParameter(id);	
			
			if(timeout_id != null) {				
				GeneralTimeout timeout = reactorController.clearTimeoutTimer(timeout_id);
				if(timeout != null) {
					timeout.cancel();
				}				
			}
		} else if(isMacro(id, MACRO_TARGET_NAME_IS_TIMEOUT_ACTIVE)) {
			// Runs the third parameter when no timer is registered under the id and the second
			// when one is; a missing id does nothing.
			String timeout_id = getFirstParameter(id);	
			String target_yes = getSecondParameter(id);	
			String target_no = getParameter(id,2);	
			if(timeout_id != null) {
				if(reactorController.getTimeoutTimer(timeout_id) == null) {
					invokeTarget(target_no);
				} else {
					invokeTarget(target_yes);
				}
			}
		} else if(isMacro(id, MACRO_TARGET_NAME_UPDATE_RESOURCES)) {
			// Stores the end target for the section, where a missing or empty section id means
			// this one, replacing any active entry. The server is asked to check the section's
			// resources; without a section_resources property the end target is invoked at once
			// through the controller.
			String end_target = getFirstParameter(id);
			String section_id = getSecondParameter(id);
			
			if (section_id==null||"".equals(section_id)) {
				section_id = getId(); 
			}
			
			if (end_target != null){
				if (reactorController.updateResourcesTargets.get(section_id) != null) {
					Console.println("updateresources for section "+section_id+" already active!");
					reactorController.updateResourcesTargets.remove(section_id);
				}
				
				reactorController.updateResourcesTargets.put(section_id, end_target);
				
				String resource_list = getSectionResources(section_id);
				
				if (resource_list != null){
					reactorController.sendPacket(new PropertyPacket("check_section_resources",resource_list));
				} else {
					Console.println("updateresources: resource_list is null!");
					reactorController.invokeUpdateResourcesTarget(section_id);
				}
			} else {
				Console.println("No end_target specified for updateresources!");
			}
			
		} else if (isMacro(id, MACRO_TARGET_NAME_SET_UPDATE_RESOURCES_TARGET)) {
			// Only replaces the stored end target for the section; no request is sent.
			String end_target = getFirstParameter(id);			
			String section_id = getSecondParameter(id);
			
			if (section_id==null||"".equals(section_id)) {
				section_id = getId();
			}
			
			reactorController.updateResourcesTargets.remove(section_id);
			reactorController.updateResourcesTargets.put(section_id, end_target);
			
		} else if (isMacro(id, MACRO_TARGET_NAME_CLEAR_RESOURCES)){
			reactorController.clearResources();				
		} else if (isMacro(id, MACRO_TARGET_NAME_CLEAR_CACHE)){
			reactorController.clearCache();					
		} else if (isMacro(id, MACRO_TARGET_NAME_RESET_RMS)) {
			Console.w("RMS resetting not implemented");
		} else if (isMacro(id, MACRO_TARGET_NAME_FREE_RESOURCE)){
			// A named resource is unloaded and logged when it was loaded; without a name the least
			// used resource is freed.
			String first_param = getFirstParameter(id);
			if (first_param != null && first_param.length() != 0) {
				MidpResource mr = reactorController.getResourceList().unloadResource(first_param, true);
				if (mr != null) {
					Console.println("Resource " + mr.getResourceId() + " freed");
				}
			} else {
				reactorController.getResourceList().freeLeastUsedResource();
			}			
		} else if (isMacro(id, MACRO_TARGET_DELETE_RESOURCE)) {
			// Unloads the resource from memory and also deletes its stored file.
			String first_param = getFirstParameter(id);
			reactorController.getResourceList().unloadResource(first_param, true);
			ResourceFileStore.deleteFileResource(first_param);
		} else if (isMacro(id, MACRO_TARGET_NAME_CLEAN_RESOURCES)) {
			reactorController.cleanResources();
		} else if (isMacro(id, MACRO_TARGET_NAME_SET_CACHE_SIZE)){
			// getIntParameter gives -1 when the first parameter is missing or not a number, and
			// any negative size is refused.
			int cache_size = getIntParameter(id, -1);
			if (cache_size >= 0) {
				reactorController.setCacheSize(cache_size);
			} else {
				Console.println("Could not set cache size");
			}
		} else if(isMacro(id, MACRO_TARGET_NAME_HIDE)) {
			// With no screen on the stack the whole section closes; otherwise the source screen,
			// or the top screen when there is no source.
			if (ui == null) {
				closeSection();
			} else {
				if (source != null) {
					closeUI(source);
				} else {
					closeUI(ui);
				}
			}
		}
		else if (isMacro(id, MACRO_TARGET_NAME_HIDE_BACKGROUND)) {
			reactorController.uiController.closeBackgroundUI();
		}
		else if (isMacro(id, MACRO_TARGET_NAME_HIDE_BACKGROUND_ALL)) {
			// Closes background screens until a single screen remains on the stack.
			while (reactorController.uiController.getStackSize() >= 2) {
				reactorController.uiController.closeBackgroundUI();
			}
		} else if (isMacro(id, MACRO_TARGET_NAME_INSERT_BEFORE) || isMacro(id, MACRO_TARGET_NAME_INSERT_AFTER)) {
			// Builds a new screen for a displayable object and inserts it before or after the
			// screen of the second parameter; without one it is inserted at index stack size minus
			// one.
			String insert_obj = getFirstParameter(id);
			String rel_obj = getSecondParameter(id);
			ContentObject cobj = getObject(insert_obj);
			if (cobj != null && cobj instanceof DisplayableObject) {
				cobj = (DisplayableObject) cobj;
				UserInterface new_ui = createUI((DisplayableObject) cobj);
							
				if(rel_obj != null && rel_obj.length() > 0) {
					if(isMacro(id, MACRO_TARGET_NAME_INSERT_AFTER)) {
						reactorController.uiController.insertUIAfter((Re4ctorViewController)new_ui, rel_obj);
					} else {
						reactorController.uiController.insertUIBefore((Re4ctorViewController)new_ui, rel_obj);
					}
				} else {
					reactorController.uiController.insertUI((Re4ctorViewController)new_ui, reactorController.uiController.getStackSize()-1);
				}
			} else {
				Console.w("Object " + insert_obj +
					  " not a displayable object");
			}
		} else if(isMacro(id, MACRO_TARGET_TRUNCATE)) {
			// A missing or negative limit becomes Integer.MAX_VALUE, which keeps every item. Each
			// item the menu drops also has its object deleted from this section.
			String obj_id = Script.getFirstParameter(id);
			Console.println("Truncating " + obj_id);
			if(obj_id != null) {
				ContentObject cobj = getObject(obj_id);
				if(cobj instanceof Menu) {
					int limit = Script.getIntParameter(id, 1, -1);
					if(limit < 0) {
						limit = Integer.MAX_VALUE;
					}
					Console.println("truncating " + obj_id + " to limit " + limit);
					Menu menu = (Menu)cobj;					
					TargetedMenuItem[] items_removed = menu.truncateItemsToLimit(limit);
					
					for (int i=0; i<items_removed.length; i++){
						deleteObject(items_removed[i].itemId);
					}					
				}
			}
		} else if(isMacro(id, MACRO_TARGET_ORDER_ITEMS)) {
			// Each TargetedMenuItem is linked to the MenuItem object currently stored under its id
			// before orderItems runs, so ordering uses the latest item data.
			String obj_id = Script.getFirstParameter(id);
			ContentObject cobj = getObject(obj_id);
			if (cobj instanceof Menu){
				Menu menu = (Menu) cobj;
				TargetedMenuItem[] items = menu.menuItems;				
				for(int i = 0;i < items.length;i++) {
					TargetedMenuItem tmi = (TargetedMenuItem)items[i];
					MenuItem mi = (MenuItem)getObject(tmi.itemId);
					tmi.setMenuItem(mi);
				}
				menu.orderItems();
			}
		} else if (isMacro(id, MACRO_TARGET_NAME_CONNECT)) {
			reactorController.connectServer(false);
		} else if (isMacro(id, MACRO_TARGET_NAME_DISCONNECT)) {
			reactorController.disconnectServer();
		} else if (isMacro(id, MACRO_TARGET_NAME_DISCONNECT_WAIT)) {
			reactorController.disconnectServerWait();
		} else if (isMacro(id, MACRO_TARGET_NAME_SET_TRY_CONNECT_ATTEMPTS)) {
			reactorController.setRetryConnectAttempts(Integer.parseInt(getFirstParameter(id)));
		} else if (isMacro(id, MACRO_TARGET_NAME_TRY_CONNECT)) {
			reactorController.tryConnectWithSuccessTarget(this, getFirstParameter(id), getSecondParameter(id), Script.getThirdParameter(id));
		} else if (isMacro(id, MACRO_TARGET_NAME_CHECK_CONNECTION)) {
			// The chosen target is queued in targetsToRun, so it runs after this macro returns.
			// With no rule or rule "connecting", the first target needs a connected or connecting
			// link; rule "connected" needs an established connection. Any other rule queues
			// nothing.
			String check_connection_rule = Script.getThirdParameter(id);
			
			if(check_connection_rule == null || check_connection_rule.equals("")) {
				if (reactorController.isConnectedOrConnecting()) {
					Console.println("connected or connecting");
					targetsToRun.add(new TargetInvoke(getFirstParameter(id), source));
				} else {
					Console.println("not connected");
					targetsToRun.add(new TargetInvoke(getSecondParameter(id), source));
				}
			} else {
				// "__checkconnection(_first_target_, _second_target_, _rule_)"
				if(check_connection_rule.equals("connected")) {
					if (reactorController.isConnected()) {
						Console.println("connected");
						targetsToRun.add(new TargetInvoke(getFirstParameter(id), source));
					} else {
						Console.println("not connected");
						targetsToRun.add(new TargetInvoke(getSecondParameter(id), source));
					}
				} else if(check_connection_rule.equals("connecting")) {
					if (reactorController.isConnectedOrConnecting()) {
						Console.println("connected or connecting");
						targetsToRun.add(new TargetInvoke(getFirstParameter(id), source));
					} else {
						Console.println("not connected");
						targetsToRun.add(new TargetInvoke(getSecondParameter(id), source));
					}
				}
			}
			
		} else if (isMacro(id, MACRO_TARGET_NAME_ON_DISCONNECT)){
			
			String disconnect_target = getFirstParameter(id);
			 
			reactorController.setNetworkingTargets(this, null, disconnect_target, disconnect_target);
			
		} else if(isMacro(id, MACRO_TARGET_NAME_RECONNECT)) {
			reactorController.connectServer(true);
		} else if (isMacro(id, MACRO_TARGET_NAME_IS_SELECTED)) {
			// Format: isselected(screen.answer, yesTarget, noTarget, answerIds...). For "form1.q2"
			// the screen of form1 is used and its answer packet entry with answerId "form1.q2"
			// supplies the number; a choice screen supplies its single choice answer. The chosen
			// target is invoked on that screen.
			String obj_id = getFirstParameter(id);
			String target_yes = getSecondParameter(id);
			String target_no = getParameter(id, 2);
			if (obj_id != null && target_yes != null && target_no != null) {
				Console.println("Found isselected");
				Console.println("Parameter 1 " + obj_id);
				String obj_id2 = null;
				// isselected(idOfUI.idInUi, targetIfSelected, targetIfNotSelected, answer ids...)
				if(obj_id.indexOf(".") > 0) {
					obj_id2 = obj_id.substring(obj_id.indexOf(".")+1);
					obj_id = obj_id.substring(0, obj_id.indexOf("."));
				}
				Console.println("obj_id  = " + obj_id);
				Console.println("obj_id2 = " + obj_id2);
				UserInterface tui = getUserInterface(obj_id);
				if (tui != null) {
					// Get the answer from a single choice or from the form answer packet
					int answer_id = -1;			
					if (tui instanceof ChoiceInputViewController) {
						ChoiceInputViewController sc = (ChoiceInputViewController) tui;
						answer_id = sc.getSingleChoiceAnswer();
					}
					if (tui instanceof FormViewController) {
						FormViewController sf = (FormViewController) tui;
						AnswerPacket ap = sf.getAnswerPacket();
						if (ap.ansPackets != null) {
							ReactorPacket rp[] = ap.ansPackets;
							for (int i = 0; i < rp.length; i++) {
								Console.println("RP["+i+"] "+rp[i]);
								if (rp[i] instanceof AnswerPacket) {
									String ans_pack_id = ((AnswerPacket)rp[i]).answerId;
									Console.println("ans_pack_id "+ans_pack_id);
									if(ans_pack_id.equals(obj_id + "." + obj_id2)) {
										answer_id = ((AnswerPacket)rp[i]).answerNumber;
										Console.println("answer_id "+answer_id);										
									}
								}
							}
						}
					}
					// if any of the given answer ids matches, target yes
					boolean is_yes = false;
					int index = 3;
					Console.println("Get parameter "+index);
					// Answer ids are read from the fourth parameter on; getIntParameter returns -1
					// for a missing one, which ends the loop, and any id equal to the screen's
					// answer picks the yes target.
					int check_answer_id = Script.getIntParameter(id, index++, -1);
					Console.println("...value is "+check_answer_id);
					while(check_answer_id >= 0) {
						if(check_answer_id == answer_id) {
							is_yes = true;		
						}
						Console.println("Get parameter "+index);
						check_answer_id = Script.getIntParameter(id, index++, -1);
						Console.println("...value is "+check_answer_id);
					}
					
					if(is_yes) {
						tui.invokeTarget(target_yes);
					} else {
						tui.invokeTarget(target_no);
					}
					
				} else {
					Console.println("No such UI: " + obj_id);
				}
			}
		} else if (isMacro(id, MACRO_TARGET_NAME_OBJECT_TARGET)) {
			String obj_id = getFirstParameter(id);
			String target = getSecondParameter(id);
			if (obj_id != null && target != null) {
				UserInterface tui = null;
				
				// The objTarget hook may place a screen under "userinterface"; otherwise the
				// screen showing obj_id in this section is used. With only an object id, that id
				// is passed as a target to the top screen.
				HashMap<String, Object> hook_data = new HashMap<String, Object>();
				hook_data.put("object", obj_id);
				hook_data.put("section", this);
				reactorController.getHookManager().throwHook("objTarget", hook_data);
				if(hook_data.get("userinterface") != null) {
					tui = (UserInterface)hook_data.get("userinterface");
				}
				
				if(tui == null) {
					tui = getUserInterface(obj_id);	
				}
				
				if (tui != null) {
					tui.invokeTarget(target);
				} else {
					Console.println("No such UI: " + obj_id);
				}
			} else if(obj_id != null && ui != null) {
				ui.invokeTarget(obj_id);			
			}
		} else if (isMacro(id, MACRO_TARGET_NAME_INVOKE)) {
			String section_id = getFirstParameter(id);
			String target = getSecondParameter(id);
			// Forwards the target to the section with the given id through the controller.
			reactorController.invokeTarget(section_id, target);
		} else if (isMacro(id, MACRO_TARGET_NAME_POLL_INTERVAL)) {
			reactorController.setPollInterval(Integer.parseInt(getFirstParameter(id)));
		} else if (isMacro(id, MACRO_TARGET_NAME_POLL_MAX)) {
			reactorController.setMaxPollInterval(Integer.parseInt(getFirstParameter(id)));
		} else if (isMacro(id, MACRO_TARGET_NAME_IF)) {
			// if(condition, then, else): validateCondition picks the target; when the condition
			// fails and no else target is given nothing runs.
			String condition = getFirstParameter(id);
			String target1 = getSecondParameter(id);
			String target2 = getParameter(id, 2);
			String t = target1;
			if (!validateCondition(condition)) {
				t = target2;
			}
			
			if (t != null) {
				if (source == null) {
					invokeTarget(t);
				} else {
					source.invokeTarget(t);
				}
			}
		} else if (isMacro(id, MACRO_TARGET_NAME_RMS_CLEAR)) {
			reactorController.delRMSProperty(getFirstParameter(id));
		} else if (isMacro(id, MACRO_TARGET_NAME_RMS_SET)) {
			String name = getFirstParameter(id);
			if (name != null) {
				// A missing value is stored as the empty string, so the property exists
				// afterwards.
				String value = getSecondParameter(id);
				if (value == null) {
					value = "";
				}
				reactorController.setRMSProperty(name, value);
			}
		} else if (isMacro(id, MACRO_TARGET_NAME_SET_OBJECT_STYLE)) {
			// Displayable objects take the style through setStyle and menu items through
			// itemStyle; other objects only log.
			String obj_id = getFirstParameter(id);
			String style = getSecondParameter(id);
			if (obj_id != null && style != null) {
				ContentObject obj = getObject(obj_id);
				if (obj instanceof DisplayableObject) {
					obj = (DisplayableObject) obj;
					((DisplayableObject) obj).setStyle(style);
				} else if (obj instanceof MenuItem){
					((MenuItem)obj).itemStyle = style;
				} else {
					Console.println("Could not set style for object " + obj_id);
				}
			}
		} else if (isMacro(id, MACRO_TARGET_NAME_REVALIDATE)) {
			// The source screen gets the same action code revalidateCurrentUI sends to the top
			// screen.
			if(source != null) {
				source.uiAction(4);
			} else {
				revalidateCurrentUI();
			}
		} else if (isMacro(id, MACRO_TARGET_NAME_OBJECT_SET)) {
			String obj_id = getFirstParameter(id);
			String field = getSecondParameter(id);
			// The value passes through resolveExpression, so "__rms(name)", "__prop(name)" and the
			// null macro are resolved before setField.
			String value = getParameter(id, 2);
			ContentObject obj = getObject(obj_id);
			if (obj != null) {
				obj.setField(field, resolveExpression(value));
			} else {
				Console.println("No such object: " + obj_id);
			}
		} else if(isMacro(id, MACRO_TARGET_NAME_DELETE_OBJECT)) {
			String obj_id = getFirstParameter(id);
			if (obj_id != null) {
				deleteObject(obj_id);
			}
		} else if(isMacro(id, MACRO_TARGET_NAME_ADD_PARENT)) {
			addParentSection(getFirstParameter(id));
		} else if(isMacro(id, MACRO_TARGET_RUN_TARGET)) {	
			// The target runs from a TimerTask on the controller's timer after the delay in ms,
			// default 0, not on the caller's thread.
			final String objectId = getFirstParameter(id);
			int event_delay = Script.getIntParameter(id, 1, 0);
			reactorController.getTimer().schedule(new TimerTask() {
				public void run() {
					invokeTarget(objectId);
				}
			}, event_delay);
		} else if(isMacro(id, MACRO_TARGET_RUN_TARGET_SELF)) {	
			// Wraps the target and delay in an EventPacket for this section and passes it to the
			// controller's incomingEvent.
			EventPacket ep = new EventPacket();
			ep.sectionId = getId();
			ep.eventTarget = getFirstParameter(id);
			ep.eventDelay = Script.getIntParameter(id, 1, 0);
			reactorController.incomingEvent(ep);
			
		} else if(isMacro(id, MACRO_TARGET_RUN_WITH_TARGET_ID)) {
			// Runs the first parameter only while targetId is set: with no second parameter any
			// armed id qualifies, with one it must equal targetId. Clearing targetId after the run
			// lets only the first of the two quizuploadsaved targets fire.
			String target_1st = getFirstParameter(id);
			String target_id = getSecondParameter(id);
			
			if(targetId != null) {
				synchronized (targetId) {
					if(target_id == null) {
						if(targetId != null) {
							invokeTarget(target_1st);
							targetId = null;
						}
					} else {					
						if(targetId != null && target_id.equals(targetId)) {
							invokeTarget(target_1st);
							targetId = null;
						}
					}
				}				
			}
		} else if(isMacro(id, MACRO_TARGET_SET_WIFI_FAILED_TARGET)) {
			String wifiNetworkFailTarget = getFirstParameter(id);
			reactorController.wifiNetworkFailTarget = wifiNetworkFailTarget;
			reactorController.networkTargetSection = sectionId;
			
		} else if(isMacro(id, MACRO_TARGET_CHECK_RES_CACHE)) {
			MidpResource mpr;
			String res_id = getFirstParameter(id);
			String is_cached_target = getSecondParameter(id);
			String not_cached_target = Script.getThirdParameter(id);
			
			// A fresh MidpResource for the id is built only to ask whether it exists in the cache;
			// the matching target then runs.
			mpr = new MidpResource(res_id, true);
			if(mpr.existsInCache()) {
				invokeTarget(is_cached_target);
			} else {
				invokeTarget(not_cached_target);
			}
		} else if(isMacro(id, MACRO_TARGET_CHECK_MODIFICATION)) {
			
			String res_id = getFirstParameter(id);			
			reactorController.reloadResource(res_id);
			
		} else if (isMacro(id, MACRO_TARGET_RESOURCE_REQUEST)) {
			reactorController.requestResource(getFirstParameter(id), getSecondParameter(id));			
		} else if (isMacro(id, MACRO_TARGET_WAIT_FOR_RESOURCE)) {
			// Parameters: resource id, finish target, "true" to save the resource to a file, and
			// the request mode. Only the exact string "true" turns on saving.
			String res_id = getFirstParameter(id);
			String finish_target = getSecondParameter(id);
			String save_to_file = getParameter(id, 2);
			String resreq_mode = getParameter(id, 3); // Send resreq as property packet or string packet
			
			if(save_to_file != null && save_to_file.equals("true")) {
				reactorController.requestResource(res_id, finish_target, sectionId, true, resreq_mode);
			} else {
				reactorController.requestResource(res_id, finish_target, sectionId, false, resreq_mode);
			}
		} else if (isMacro(id, MACRO_TARGET_SET_WAIT_FOR_RESOURCE_TARGET)) {
			String finish_target = getFirstParameter(id);
			String res_id = getSecondParameter(id);
			// Only sets the finish target of a resource the controller already holds; an unknown
			// id does nothing.
			MidpResource mpr = reactorController.getResource(res_id, false, false);
			if (mpr != null) {
				mpr.setFinishTarget(finish_target);
			}
		} else if (isMacro(id, MACRO_TARGET_CHECK_VERSION)) {
			String t;
			// isAppVersionAtLeast picks the second or third parameter; the target is queued, so it
			// runs after this macro returns.
			if (isAppVersionAtLeast(getFirstParameter(id))) {
				t = getSecondParameter(id);
			} else {
				t = getParameter(id, 2);
			}
			if (source != null) {				
				targetsToRun.add(new TargetInvoke(t, source));
			} else {				
				targetsToRun.add(new TargetInvoke(t, null));
			}
		} else if (isMacro(id, "fallback")) {
			// Walks the parameters in order. Only the last is actually invoked; earlier ones are
			// just offered to section listeners, and the first one a listener accepts ends the
			// walk. For fallback(a,b,c) with no listener taking a or b, c is invoked and then
			// offered to the listeners too.
			int t = 0;
			String p;
			while((p = Script.getParameter(id, t)) != null) {
				Console.println("p: " + p + ", Script.getP: " +Script.getParameter(id, (t + 1)));
				if (Script.getParameter(id, t + 1) == null) {
					if (source == null) {
						invokeTarget(p);
					} else {
						source.invokeTarget(p);
					}
				}
				boolean cont = false;
				for (SectionListener sl: reactorController.sectionListeners) {
					if (sl.invokeTarget(this, source, p)) {
						cont = true;
						break;
					}
				}
				if (cont) {
					break;
				}
				t++;
			}
		} else if (isMacro(id, MACRO_TARGET_TRANSITION)) {
			Console.w("Transition target not implemented");
		} else if(isMacro(id, MACRO_TARGET_CLEAR_PACKET_QUEUE)) {
			reactorController.clearPacketQueue();
		} else if(isMacro(id, MACRO_TARGET_SET_PACKET_QUEUE_MODE)) {
			reactorController.setPacketQueueMode(Script.getFirstParameter(id));
		} else if (isMacro(id, MACRO_TARGET_START_TIMED_PROGRESS)) {
			Re4ctorViewController rvc = null;
			UserInterface current_ui = getCurrentUI();
			// The screen is the source when it is a Re4ctorViewController, else the top screen;
			// the first parameter is the duration (0 when missing) and the second is passed along.
			if (source instanceof Re4ctorViewController) {
				rvc = (Re4ctorViewController)source;
			} else if (current_ui instanceof Re4ctorViewController){
				rvc = (Re4ctorViewController)current_ui;
			} 
			rvc.startTimedProgress(Script.getIntParameter(id, 0, 0), Script.getSecondParameter(id));
		} else if (isMacro(id, MACRO_TARGET_DYNAMIC_SECTION_LOAD)) {
			openSection(Script.getFirstParameter(id), null, false);
		} else if (isMacro(id, MACRO_TARGET_NAME_VALIDATE_FORM)) {
			// Only a form source is validated, with validateAnswer(true); on success the second
			// parameter is invoked on the top screen.
			if (source instanceof FormViewController) {
				String success_target = getSecondParameter(id);
				if (((FormViewController) source).validateAnswer(true)) {
					if (ui == null) {
						getCurrentUI().invokeTarget(success_target);
					} else {
						ui.invokeTarget(success_target);
					}
				}
			} else {
				Console.println("Could not validate " + source.getObject().objectId);
			}
		} else if (isMacro(id, MACRO_TARGET_START_GPS)){
			// The GPS macros pass the whole macro string, so the location manager reads its own
			// parameters.
			reactorController.getLocationManager().startGPS(id);
		} else if (isMacro(id, MACRO_TARGET_STOP_GPS)) {
			reactorController.getLocationManager().stopGPS();
		} else if (isMacro(id, MACRO_TARGET_SET_GPS_REPORTING)) {
			reactorController.getLocationManager().setGPSReporting(id);
		} else if (isMacro(id, MACRO_TARGET_GET_LOCATION)) {
			reactorController.getLocationManager().getGPSLocation(id, this, false);
		} else if (isMacro(id, MACRO_TARGET_GET_LOCATION_OFFLINE)) {
			reactorController.getLocationManager().getGPSLocation(id, this, true);
		} else if (isMacro(id, MACRO_TARGET_NAME_VIBRATE)){
			// Vibrates for a fixed 1000 ms; the macro takes no parameters.
			Vibrator vibrator = (Vibrator) Re4ctorApplication.currentApp.getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(1000);		
		} else if (isMacro(id, MACRO_TARGET_SET_IDLE_DISCONNECT))		{
			Re4ctorApplication.currentApp.setIdleDisconnect(id,this);
		} else if (isMacro(id, "wakelock")) {
			reactorController.setupWakeLock(Script.getFirstParameter(id));
		} else if (isMacro(id, "hasticket")) {
			// Runs the first parameter when a ticket is stored for the configured entrance URL and
			// domain, the second otherwise.
			if (reactorController.getTicket(Re4ctorApplication.currentApp.getRe4ctorConfig().getEntranceURL(),
					Re4ctorApplication.currentApp.getRe4ctorConfig().getDomain()) != null) {
				invokeTarget(Script.getFirstParameter(id), source);
			} else {
				invokeTarget(Script.getSecondParameter(id), source);
			}
		} else if (isMacro(id, "setticket")) {
			// Sets the ticket from the two parameters and saves it for the configured entrance URL
			// and domain.
			reactorController.setTicket(Script.getFirstParameter(id), Script.getSecondParameter(id));
			reactorController.saveTicket(Re4ctorApplication.currentApp.getRe4ctorConfig().getEntranceURL(),
					Re4ctorApplication.currentApp.getRe4ctorConfig().getDomain());
		} else if (isMacro(id, "resetapp")) {
			reactorController.resetApplication();
		} else if (isMacro(id, "closesection")) {
			reactorController.closeSection(Script.getFirstParameter(id));
		} else if (isMacro(id, "httpresreq")) {
			// The request URL is the http-resreq-url section property, found through parent
			// sections as well.
			String resreq_url = getPropertyValue("http-resreq-url");
			String resource_id = Script.getFirstParameter(id);
			ReactorHTTPResourceRequest http_resreq = new ReactorHTTPResourceRequest(resreq_url, resource_id);
			http_resreq.setSuccessTarget(Script.getSecondParameter(id));
			http_resreq.setFailTarget(Script.getThirdParameter(id));
			http_resreq.setSection(this);
			http_resreq.startRequest();
		} else if (isMacro(id, "clearstylecache")) {
			clearStyleCache();
		} else if (isMacro(id, "email")) {
			// Builds an ACTION_SEND intent with the address and, when given, subject and body, and
			// starts it through a chooser titled "Email".
			String address = Script.getFirstParameter(id);
			String subject = Script.getSecondParameter(id);
			String message = Script.getThirdParameter(id);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ address });
			if (subject != null) {
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			}
			if (message != null) {
				intent.putExtra(Intent.EXTRA_TEXT, message);
			}
			reactorController.getRootActivity().startActivity(Intent.createChooser(intent, "Email"));
		}  else if(isMacro(id, MACRO_TARGET_FLUSH_ANSWER_STORAGE)) {
			reactorController.getAnswerStorage().removeNonRetainedAnswers();
		} else {
			Console.println("Could not invoke2 target " + id + " from section " + sectionId);
		}
    }
		
  	/**
  	 * Removes every waiting file whose name contains the given text; i steps back after each
  	 * removal so the element shifted into that slot is checked too.
  	 */
  	private void removeReceiptWaitFile(String timestampOrFilename) {
  		synchronized(receiptWaitFiles) {
  			for(int i = 0; i < receiptWaitFiles.size(); i++) {
  	  			File filename = receiptWaitFiles.get(i);  	  			
  	  			
  	  			if(filename.getName().indexOf(timestampOrFilename) >= 0) {
  	  				Console.println("Removing receipt waiting for " + filename);
  		  			receiptWaitFiles.remove(i);
  		  			i--;
  	  			}
  	  		}
  		}
	}

	/**
	 * Copies each listed resource's "mod" value from the app's own resource list onto the entry
	 * with the same id and adds "sectionid". Example: resources [{"id":"logo"}] with the app
	 * holding logo at mod "5" become [{"id":"logo","mod":"5"}]. A JSON error is printed and the
	 * partly updated object is returned.
	 */
	public JSONObject getSectionResourcesJSON(JSONObject section_resources, String section_id) {
		try {
			JSONArray resources = section_resources.getJSONArray("resources");
			
			JSONArray app_resources = MidpResource.getJSONResourceList();
			
			for (int i=0; i<resources.length(); i++){
				JSONObject resource = resources.getJSONObject(i);
				String id = resource.getString("id");
				
				for (int j=0; j<app_resources.length(); j++){
					JSONObject app_res = app_resources.getJSONObject(j);
					if (app_res.getString("id").equals(id)){
						resource.put("mod", app_res.getString("mod"));
						break;
					}
				}
			}
			
			section_resources.put("sectionid", section_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return section_resources;
	}
	
	/**
	 * Reads the named section's section_resources property as JSON; returns the updated JSON text,
	 * or null when the property is missing or does not parse.
	 */
	private String getSectionResources(String section_id){
		String section_resources = reactorController.getSection(section_id).getPropertyValue("section_resources");
				
		if (section_resources != null){
			try {
				JSONObject json = new JSONObject(section_resources);
				return getSectionResourcesJSON(json, section_id).toString();
			} catch (JSONException e) {
			
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * Drops all three style caches; called when a StyleClass object is added, the theme property
	 * changes or the theme resource finishes loading, because cached values may come from either.
	 */
	private void clearStyleCache() {
		style_cache.clear();
		style_color_cache.clear();
		style_font_cache.clear();
	}
	
	/**
	 * Ignores a source that is not the survey's current screen and validates unless the second
	 * parameter is "novalidate". Postcondition properties on the source object may redirect, then
	 * alt-next-target properties keyed by the answer; otherwise the survey's next item is shown
	 * and the old screen closed.
	 */
	void quizNext(String id, UserInterface source) {
		String survey_obj_id = getFirstParameter(id);
		boolean do_validate;
		if ("novalidate".equals(getSecondParameter(id))) {
			do_validate = false;
		} else {
			do_validate = true;
		}
		SurveyObject so = (SurveyObject)getObject(survey_obj_id);
		if(so == null) {
			Console.println("Cannot start next survey item, SurveyObject not found: " + survey_obj_id);
		} else {			
			String curr_obj = so.getCurrentObjectId();
			UserInterface curr_ui = null;
			if(curr_obj != null) {
				curr_ui = getUserInterface(curr_obj);
			}
			// A quiznext coming from any screen other than the survey's current one only logs.
			if (curr_ui != null && source != null && 
			    !curr_ui.getObject().objectId.equals(source.getObject().objectId)) {
				Console.println("Skipping quiznext, current screen: " + curr_ui.getObject().objectId + ", quiznext invoked on: " + source.getObject().objectId);				
			}
			else if (do_validate &&
			    (source instanceof InputViewController) &&
			    !((InputViewController) source).validateAnswer(false)) {
				// Answer not valid, do nothing
			} else {
				// If source has postcondition(s), use only that(these):
				boolean postcondition_invoked = false;
				if(source != null) {
					ContentObject sobj = source.getObject();
					boolean quiznext_after_postcondition = 
						sobj.getBooleanProperty("postcondition_quiznext", false);
					// Each property starting with postcondition, except its -target companions and
					// postcondition_quiznext, is evaluated by the survey. A true one with a
					// non-empty "<name>-target" runs that target; after any has run, quiznext
					// stops unless postcondition_quiznext is true.
					for (String propname: sobj.getPropertyNames()) {
						if (propname.startsWith("postcondition") &&
						    !propname.endsWith("-target") &&
						    !propname.equals("postcondition_quiznext")) {
							String postcondition = sobj.getProperty(propname);
							if (so.evaluateAndOrExpression(postcondition)) {
								String posttarget = 
									sobj.getProperty(propname+"-target");
								if (posttarget != null &&
								    posttarget.length() != 0) {
									invokeInternal(posttarget, source);
									postcondition_invoked = true;
								}
							}
						}
					}
					if (postcondition_invoked) {
						if (quiznext_after_postcondition) {
							// Continue with quiznext
						} else {
							return;
						}
					}
				}

				AnswerPacket answer = so.getAnswer(so.getCurrentObjectId());
				if (answer != null && source != null) {
					// For answer type 10 the source object's "alt<answerNumber>-next-target" is
					// looked up, so answer 3 checks alt3-next-target. For type 45 each selected
					// answer id is tried in order and the first defined property wins and ends
					// quiznext.
					if (answer.getType() == 10) {
						String p = "alt" + answer.answerNumber +
							"-next-target";
						String pv =
							source.getObject().getProperty(p);
						Console.println("alt next target: "+p+"="+pv+" "+source.getObject());
						if (pv != null) {
							invokeInternal(pv, source);
							return;
						}
						
					} else if (answer.getType() == 45) {
						for (int i=0; i < answer.answerIds.length;
						     i++) {
							if (answer.answerSelects[i]) {
								String p =
									"alt"+
									answer.answerIds[i]+
									"-next-target";
								String pv = source.
									getObject().
									getProperty(p);
								if (pv != null) {
									invokeInternal
										(pv,
										 source);
									return;
								}
							}
						}
					}
				}				
				// getNextObjectId returning null means there is no next item, and then the current
				// screen stays open.
				String new_item_id = so.getNextObjectId();
				if (new_item_id != null) {
					displaySurveyItem(so, new_item_id, so.getCurrentItemId(), "quiznext");
					if(curr_ui != null) {
						closeUI(curr_ui);
					}
					
					// A new choice screen with no generated choices or no included items is
					// skipped by running the same quiznext again from it, and its entry leaves the
					// invocation history so quizprevious does not step back onto it.
					UserInterface new_ui = (UserInterface)getUserInterface(new_item_id);
					if (new_ui instanceof ChoiceInputViewController &&
					    (((ChoiceInputViewController) new_ui).
					     isGeneratedQuestionWithNoGeneratedChoices() ||
					     !((ChoiceInputViewController) new_ui).
					     hasIncludedItems())) {
						// Generated object without any generated
						// items or menu item
						Console.println("skip question - no generated items or no included menu items.");
						invokeInternal(id, new_ui);
						// Since the screen was not visible
						// (but added to the stack),
						// remove it from invocation history:
						so.removeLastInvocationHistoryItem();
					}
				}
			}
		}
	}
	
	public Context getContext(){
		return Re4ctorApplication.currentApp;
	}
	
	public UserInterface createUI(DisplayableObject dobj) {
		return reactorController.uiController.createUI(dobj, this);
	}
					
	/**
	 * Static, so only one delayed quiznext is pending across all sections; scheduleQuizNext
	 * cancels the earlier one.
	 */
	public static QuizNextTask currentQuizNextTask = null;

	/**
	 * Runs quizNext from the timer, then re-enables selection on a choice source. Exceptions from
	 * quizNext are caught so quizMacrosEnabled is always set back to true and the task reference
	 * cleared.
	 */
	public class QuizNextTask extends TimerTask implements Runnable {

		final String surveyObjId;
		final UserInterface sourceUI;
		
		public QuizNextTask(String id, UserInterface source) {
			surveyObjId = id;
			sourceUI = source;
		}

		public void run() {
			try {
				quizNext(surveyObjId, sourceUI);
				if (sourceUI instanceof ChoiceInputViewController) {
					((ChoiceInputViewController) sourceUI).setSelectionEnabled(true);
				}				
			} catch(Exception ex) {
			}
			quizMacrosEnabled = true;
			currentQuizNextTask = null;
		}

	}
		
	/**
	 * TextBoxes of type toast only show a toast; logic boxes redirect, stepping back again during
	 * quizprevious or running logic-target. Other displayable objects get a new screen primed with
	 * the stored answer, and anything else is invoked as a target. ans_id selects the stored
	 * answer, with obj_id used when it is null.
	 */
	private void displaySurveyItem(SurveyObject so, String obj_id, String ans_id, String macro) {	
		ContentObject new_obj = getObject(obj_id);
		if (new_obj instanceof TextBox) {
			TextBox tb = (TextBox)new_obj;
			String tb_type = tb.getPropertyString("textbox-type", "");
			if (tb_type.equals("toast")) {
				int duration = tb.getPropertyInt("toast-duration", 3000);
				Toast.makeText(getContext(),tb.getTitle(), duration).show();
				return;
			} else if (tb_type.equals("logic")) {
				Console.println("logic textbox!");
				// During quizprevious a logic box is stepped over by issuing another quizprevious
				// on the same survey.
				if(macro.equals("quizprevious")) {
					Console.println("macro is previous: " + macro);
					invokeTarget("__quizprevious("+so.getObjectId()+")");
					return;
				}
				String logic_target = tb.getPropertyString("logic-target", "");
				if (!logic_target.equals("")) {
					Console.println("macro is not previous: " + macro);
					invokeTarget(logic_target);
					return;
				}
			}
		}
		if (new_obj instanceof DisplayableObject) {
			// invertNextTransition is true during this push unless isItemPreviousTo(current item,
			// new item) holds, and is set back to false right after.
			invertNextTransition = !so.isItemPreviousTo(so.getCurrentItemId(), obj_id);
			UserInterface new_ui = createUI((DisplayableObject)new_obj);
			AnswerPacket previous_answer = so.getAnswer(ans_id == null ? obj_id : ans_id);
			
			if (new_ui instanceof ChoiceInputViewController) {
				((ChoiceInputViewController)new_ui).checkAlternativeVisibility(so);
			}
			
			if (new_ui instanceof MultipleTextViewController) {
				((MultipleTextViewController)new_ui).checkAlternativeVisibility(so);
			}
			
			if (new_ui instanceof InputViewController && previous_answer != null) {
				InputViewController ivc = (InputViewController)new_ui;
				ivc.setInitialValueFromAnswerPacket(previous_answer);
			}
			
			// This overload pushes with the "none" transition, unlike displayObject's "next".
			displayUI((DisplayableObject)new_obj, new_ui, true);
			invertNextTransition = false;
		} else {
			invokeTarget(obj_id);
		}
	}
	
	private boolean isMacro(String id, String macro_name) {
		return Script.isMacro(id, macro_name);
	}

	/**
	 * The fallback to mainObjectId is stored into startObjectId, so later calls keep using it;
	 * with neither set nothing is shown.
	 */
	public void show() {
		if (startObjectId == null) {
			startObjectId = mainObjectId;
		}
		if (startObjectId != null) {
			invokeTarget(startObjectId);
		}
	}
	
	/**
	 * Shows the start object again only when no screen is on the stack.
	 */
	public void reShow() {
		UserInterface ui = getCurrentUI();
		if (ui == null) {
			show();
		}
	}
	
	/**
	 * parentSection links getObject and getPropertyValue to another section; null is stored as the
	 * empty string, which means no parent.
	 */
	public void addParentSection(String section_id) {
		if (section_id == null) {
			parentSection = "";
		} else {
			parentSection = section_id;
		}
	}

	private String parentSection = "";
	
	/**
	 * Splits at whichever of "||" or "&&" comes first, evaluates the left part as one condition
	 * and recurses on the rest, so operators group from the right with no precedence:
	 * "a==1&&b==2||c==3" is a==1 && (b==2 || c==3). The indexes are equal only when both are -1,
	 * meaning a single condition.
	 */
	public boolean validateCondition(String condition) {
		boolean cond_res = false;
		int or_index = condition.indexOf("||");
		int and_index = condition.indexOf("&&");
		if (or_index==and_index){
			cond_res = validateSingleCondition(condition);
		} else if(or_index >= 0 && (or_index < and_index || and_index == -1)) {
			if (validateSingleCondition(condition.substring(0, or_index)) || 
				validateCondition(condition.substring(or_index+2, condition.length()))) { 
				cond_res = true;
			}	
		} else {
			if (validateSingleCondition(condition.substring(0, and_index)) &&
				validateCondition(condition.substring(and_index+2, condition.length()))) { 
				cond_res = true;
			}
		}
		return cond_res;
	}
	
	/**
	 * Supports "x==y" and "x!=y" with both sides resolved through resolveExpression. "appver(v)"
	 * compares v with the MIDlet-Version property, and "ui.method" asks the top screen and parses
	 * its answer as a boolean. Any other form is false.
	 */
	public boolean validateSingleCondition(String condition) {
		boolean is_true = false;
		int index = condition.indexOf("==");
		boolean negate = false;
		if (index < 0) {
			index = condition.indexOf("!=");
			negate = true;
		}
		if (index >= 0) {
			String string1 = condition.substring(0, index);
			String string2 = condition.substring(index + 2, condition.length());
			string1 = resolveExpression(string1);
			string2 = resolveExpression(string2);
			
			// Starting from reference equality makes two null sides equal; equals decides once
			// both are non-null.
			boolean cmp = (string1 == string2);
			if(string1 != null && string2 != null) {
				cmp = string1.equals(string2);
			}
			
			if (negate) {
				is_true = !cmp;
			} else {
				is_true = cmp;
			}
		} else if (condition.startsWith("appver")) {
			int[] ver = parseVersion(Script.getFirstParameter(condition));
			int[] appVersion = parseVersion(ReactorController.getReactorProperty("MIDlet-Version"));
			
			// Only parts present in both versions are compared: app "1.2.5" against "1.2" is true,
			// app "1.1.9" against "1.2" fails at the second part.
			int len = Math.min(ver.length, appVersion.length);
			for (int i = 0; i < len; i++) {
				if (appVersion[i] < ver[i]) {
					return false;
				}
				if (appVersion[i] > ver[i]) {
					break;
				}
			}
			return true;
		} else if(condition.startsWith("ui.")) {
			UserInterface ui = getCurrentUI();
			if(ui != null) {
				String result = ui.invokeMethod(condition.substring(3));
				is_true = Script.parseBoolean(result);
			}
		}
		return is_true;
	}
	
	/**
	 * Each part that fails Integer.parseInt stays 0 in the result.
	 */
	private int[] parseVersion(String s) {
		String[] ns = ReactorController.splitString(s, ".");
		int[] ret = new int[ns.length];
		for (int i = 0; i < ret.length; i++) {
			try {
				ret[i] = Integer.parseInt(ns[i]);
			} catch (Throwable t) {
			}
		}
		return ret;
	}
		
	/**
	 * "__rms(name)" becomes the stored RMS property and "__prop(name)" a reactor property; the
	 * null macro becomes null and any other text is returned unchanged as a literal.
	 */
	private String resolveExpression(String expression) {
		if (expression == null) {
			expression = null;
		} else if(expression.startsWith("__rms")) {
			expression = reactorController.getRMSProperty(getParameter(expression, 0));
		} else if (expression.startsWith("__prop")) {
			expression = ReactorController.getReactorProperty(getFirstParameter(expression));
		} else if(Script.isMacro(expression, "null")) {
			expression = null;
		}
		return expression;
	}
	
	public static String getParameter(String string, int parameter_index) {
		return Script.getParameter(string, parameter_index);
	}
	
	public static String getFirstParameter(String string) {
		return getParameter(string, 0);
	}
	
	public static String getSecondParameter(String string) {
		return getParameter(string, 1);
	}
	
	/**
	 * Only the first parameter is parsed; def comes back when it is missing or not an integer.
	 */
	public int getIntParameter(String string, int def) {
		try {
			def = Integer.parseInt(getFirstParameter(string));
		} catch (Exception e) {
		}
		
		return def;
	}
	
	public UserInterface getCurrentUI() {
		return reactorController.uiController.getCurrentViewController();
	}

	/**
	 * Closes this section's screens before the controller drops the section.
	 */
	public synchronized void closeSection() {
		reactorController.uiController.closeSectionUIs(sectionId);
		reactorController.closeSection(this);
	}
	
	/**
	 * Loads the section's content immediately through packetArrived; sectionStyle starts empty
	 * here, while the id-only constructor leaves it null, which getMultipleStyleValue treats as no
	 * style.
	 */
	public ReactorSection(ReactorController rc, SectionPacket sp) {
		this(rc, sp.getSectionId());
		sectionStyle = "";
		packetArrived(sp);
	}
	
	public ReactorSection(ReactorController rc, String id) {
		reactorController = rc;
		sectionId = id;
	}
	
	/**
	 * Builds and shows the dialog on the UI thread and registers it as the top screen's current
	 * dialog. A font from the getCustomFont hook is applied after show(), because AlertDialog
	 * creates its title, message and button views only when shown.
	 */
	public void showAlertDialog(final TextBox tb) {
	
		ReactorController.reactorController.runOnUiThread(new Runnable() {
			public void run() {
				Re4ctorViewController rvc = reactorController.uiController.getCurrentViewController();
				AlertDialog ad = createAlertDialog(tb);
				HashMap<String, Object> hook_data = new HashMap<String, Object>();
				hook_data.put("customfont", null);
				hook_data.put("context", getContext());
				reactorController.getHookManager().throwHook("getCustomFont", hook_data);

				if(rvc != null) {
					rvc.setCurrentDialog(ad); 
				}
				ad.show();
				if (hook_data.get("customfont") != null) {
					Typeface tf = (Typeface)hook_data.get("customfont");
					
					// Apply the custom font to title, message and buttons:
					int id = getContext().getResources().getIdentifier("alertTitle", "id", "android");
					TextView title = (TextView)ad.findViewById(id);
					TextView message = (TextView)ad.findViewById(android.R.id.message);    			
					if(title != null) {
						title.setTypeface(tf);
					}
					if(message != null) {
						message.setTypeface(tf);
					}
					Button positive = ad.getButton(AlertDialog.BUTTON_POSITIVE);
					Button negative = ad.getButton(AlertDialog.BUTTON_NEGATIVE); 
					Button neutral = ad.getButton(AlertDialog.BUTTON_NEUTRAL);
					if(positive != null)
						positive.setTypeface(tf);
					if(negative != null)
						negative.setTypeface(tf);
					if(neutral != null)
						neutral.setTypeface(tf);
				}
				ReactorButton.applyTheme(ad);
			}
		});
	}
	
	/**
	 * Same flow as showAlertDialog but with the cancelable list dialog from createActionDialog.
	 */
	public void showActionDialog(final TextBox tb) {
		ReactorController.reactorController.runOnUiThread(new Runnable() {
			public void run() {
				Re4ctorViewController rvc = reactorController.uiController.getCurrentViewController();
				AlertDialog ad = createActionDialog(tb);
				HashMap<String, Object> hook_data = new HashMap<String, Object>();
				hook_data.put("customfont", null);
				hook_data.put("context", getContext());
				reactorController.getHookManager().throwHook("getCustomFont", hook_data);
				
				if(rvc != null) {
					rvc.setCurrentDialog(ad); 
				}
				ad.show();
				if (hook_data.get("customfont") != null) {
					Typeface tf = (Typeface)hook_data.get("customfont");				
					// Apply the custom font to title, message and buttons:
					int id = getContext().getResources().getIdentifier("alertTitle", "id", "android");
					TextView title = (TextView)ad.findViewById(id);
					TextView message = (TextView)ad.findViewById(android.R.id.message);    			
					if(title != null) {
						title.setTypeface(tf);
					}
					if(message != null) {
						message.setTypeface(tf);
					}
					Button positive = ad.getButton(AlertDialog.BUTTON_POSITIVE);
					Button negative = ad.getButton(AlertDialog.BUTTON_NEGATIVE); 
					Button neutral = ad.getButton(AlertDialog.BUTTON_NEUTRAL);
					if(positive != null)
						positive.setTypeface(tf);
					if(negative != null)
						negative.setTypeface(tf);
					if(neutral != null)
						neutral.setTypeface(tf);
				}
				ReactorButton.applyTheme(ad);
			}
		});
	}
	
	/**
	 * Title and message are compiled with the box's style. The first positive command becomes the
	 * positive button and other commands fill negative, then neutral, so a second positive command
	 * takes the negative slot. Commands whose object is missing are skipped and any beyond three
	 * are logged and dropped.
	 */
	public AlertDialog createAlertDialog(final TextBox tb) {	
		
		AlertDialog.Builder builder = new AlertDialog.Builder(reactorController.getRootActivity());
		builder.setTitle(getCompiledText(tb.getTitle(), tb.getStyle()));
		builder.setMessage(getCompiledText(tb.getText(), tb.getStyle()));
		builder.setCancelable(false);
		
		// Max 3 commands (positive, negative, neutral):
		CommandObject positive = null;
		CommandObject neutral = null;
		CommandObject negative = null;

		for (int i=0;i<tb.getCommandCount();i++) {			
			CommandObject cmd = (CommandObject) getObject(tb.getCommandId(i));
			
			if(cmd != null) {
				final String target = tb.getCommandTarget(i);
				if (cmd.isPositive() && positive == null) {
					positive = cmd;
					builder.setPositiveButton(cmd.getLabel(), new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int id) {
		    				// disableNextBack holds only for the duration of the target, so a
		    				// __back inside it pops no screen; afterwards the top screen's current
		    				// dialog is hidden.
		    				disableNextBack = true;
		    				invokeTarget(target);
		    				disableNextBack = false;
		    				Re4ctorViewController rvc = reactorController.uiController.getCurrentViewController();
		    				if(rvc != null && rvc.getCurrentDialog() != null) {
		    					rvc.hideCurrentDialog();
		    				}
						}});
				} else if (negative == null) {
					negative = cmd;
					builder.setNegativeButton(cmd.getLabel(), new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int id) {
		    				disableNextBack = true;
		    				invokeTarget(target);
		    				disableNextBack = false;
		    				Re4ctorViewController rvc = reactorController.uiController.getCurrentViewController();
		    				if(rvc != null && rvc.getCurrentDialog() != null) {
		    					rvc.hideCurrentDialog();
		    				}		    				
		    			}});
				} else if (neutral == null) {
					neutral = cmd;
					builder.setNeutralButton(cmd.getLabel(), new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int id) {
		    				disableNextBack = true;
		    				invokeTarget(target);
		    				disableNextBack = false;
		    				Re4ctorViewController rvc = reactorController.uiController.getCurrentViewController();
		    				if(rvc != null && rvc.getCurrentDialog() != null) {
		    					rvc.hideCurrentDialog();
		    				}		    				
		    			}});
				} else {
					Console.println("Android alert dialog supports max 3 commands");
				}
			}
		}
		AlertDialog alert = builder.create();
		
		// Only hides when the cancelled dialog is the one registered on the top screen.
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Re4ctorViewController rvc = reactorController.uiController.getCurrentViewController();
				if(rvc != null && rvc.getCurrentDialog() != null) {
					if(dialog == rvc.getCurrentDialog()) {
						rvc.hideCurrentDialog();
					}
				}
			}
		});
		
		return alert;
	}
	
	/**
	 * Labels and targets are collected in parallel from commands whose objects exist, so the
	 * clicked index maps to the right target; unlike the alert dialog it can be cancelled.
	 */
	public AlertDialog createActionDialog(final TextBox tb) {	
		
		AlertDialog.Builder builder = new AlertDialog.Builder(reactorController.getRootActivity());
		builder.setTitle(tb.getTitle());
		
		builder.setCancelable(true);
		
		ArrayList<String> labels_list = new ArrayList<String>();
		ArrayList<String> targets_list = new ArrayList<String>();
		for (int i=0;i<tb.getCommandCount();i++) {
			CommandObject cmd = (CommandObject) getObject(tb.getCommandId(i));			
			if(cmd != null) {
				labels_list.add(cmd.getLabel());
				targets_list.add(tb.getCommandTarget(i));
			}
		}
		
		final String[] labels = labels_list.toArray(new String[labels_list.size()]);
		final String[] targets = targets_list.toArray(new String[targets_list.size()]);
				
		builder.setItems(labels, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	disableNextBack = true;
		    	invokeTarget(targets[item]);
		    	disableNextBack = false;
		    	Re4ctorViewController rvc = reactorController.uiController.getCurrentViewController();
				if(rvc != null && rvc.getCurrentDialog() != null) {
					rvc.hideCurrentDialog();
				}		    	
		    }
		});
		
		AlertDialog alert = builder.create();
		
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Re4ctorViewController rvc = reactorController.uiController.getCurrentViewController();
				if(rvc != null && rvc.getCurrentDialog() != null) {
					rvc.hideCurrentDialog();
				}
			}
		});
		
		return alert;
	}
		
	/**
	 * Builds a one-item Form named _console_obj holding the console text and a back command bound
	 * to __back, stores both objects, replacing earlier copies, and invokes the form to display
	 * it.
	 */
	public void showConsole() {
		Form console = new Form("_console_obj");
		
		StringItem console_text = new StringItem("_console_text");
		console_text.itemText = Console.currentConsole.getAllText();
		
		console.formItems = new FormItem[1];
		console.formItems[0] = new FormItem();
		console.formItems[0].objectId = console_text.objectId;
		console.commandIds = new String[1];
		console.commandIds[0] = "back_cmd";
		console.commandTargets = new String[1];
		console.commandTargets[0] = "__back";
		
		addReplaceObject(console);
		addReplaceObject(console_text);
		invokeTarget(console.objectId);
	}
	
	/**
	 * Only refreshes when the console form is the top screen: the text object is replaced and the
	 * screen revalidated on the UI thread.
	 */
	public void updateConsoleUi() {
		UserInterface ui = getCurrentUI();
		if(ui != null && ui.getObject().objectId.equals("_console_obj")) {
			StringItem console_text = new StringItem("_console_text");
			console_text.itemText = Console.currentConsole.getAllText();
			addReplaceObject(console_text);
			scheduleRevalidate(ui);
		}
	}
	
	/**
	 * Posted to the UI thread; the screen must be a Re4ctorViewController because of the cast.
	 */
	public void scheduleRevalidate(final UserInterface ui) {
		Runnable revalidate_task = new Runnable() {			
			@Override
			public void run() {
				
				((Re4ctorViewController)ui).revalidate();
			}
		};		
		reactorController.runOnUiThread(revalidate_task);
	}

    /**
     * Plug-ins get first refusal through the invokeObject hook, and any non-null "handled" entry
     * stops here. TextBoxes may be toasts, logic redirects, alert dialogs or action dialogs; a
     * logic box without logic-target falls through and is displayed. Displayable objects are
     * pushed as screens, others are dispatched by object type.
     */
    public synchronized void invokeObject(ContentObject co, UserInterface source) {
    	
    	HashMap<String, Object> hook_data = new HashMap<String, Object>();
		hook_data.put("section", this);
		hook_data.put("object", co);
		hook_data.put("source", source);
		reactorController.getHookManager().throwHook("invokeObject", hook_data);
		if (hook_data.get("handled") != null) {
			return;
		}
    	
    	if (co instanceof TextBox) {
			TextBox tb = (TextBox) co;
			String tb_type = tb.getPropertyString("textbox-type", null);
			if (tb_type!=null) {
				if (tb_type.equals("toast")) {
					int duration = tb.getPropertyInt("toast-duration", 3000);
					Toast.makeText(getContext(),tb.getTitle(), duration).show();
					return;
				} else if (tb_type.equals("logic")) {
					Console.println("logic textbox!");
					String logic_target = tb.getPropertyString("logic-target", "");
					if (!logic_target.equals("")) {
						invokeTarget(logic_target);
						return;
					}
				} else if (tb_type.equals("alert")) {
					showAlertDialog(tb);
					return;
				} else if (tb_type.equals("action")) {
					showActionDialog(tb);
					return;					
				}
			}
		}
    	
    	if(co instanceof DisplayableObject) {
    		Console.println("Invoking displayable");
    		displayObject((DisplayableObject)co, true);
    	} else {
    		// Invoke objects that can not be shown
    		switch (co.getObjectType()) {
    		
    		// Type 8 objects are SectionLinks and open their linked section at its entry point.
    		case 8:
    			openSection(((SectionLink)co).linkedSection, ((SectionLink)co).entryPoint, ((SectionLink)co).persistentSection);
    			break;
    		case 11:
    			reactorController.getAudioManager().playAudio((ResourceObject)co);
    			break;
    		case 12:
    			reactorController.platformRequest((PlatformRequest)co);
    			break;
    		case 13:
    			// The $variables in the SMS text are compiled before SMSHandler sends it.
    			SMS sms = new SMS((SMS)co);
    			sms.smsText = (String)getCompiledText(sms.smsText).toString();
    			Console.println("SMS " + sms.smsText+" to number "+sms.smsNumber);
    			new SMSHandler(this, sms, source);
    			break;
    			
    		// The root survey becomes currentSurveyObject, so "@surveyobj" ids resolve to it. A
    		// sub survey already shown resumes at its previous item; otherwise its first item is
    		// shown.
    		case 35:			
    			SurveyObject so = (SurveyObject)co;
    			currentSurveyObject = so.getRootSurveyObject();
    			String item_id;
    			if (so.parentSurvey != null && so.invocationHistory.size() > 0)
    				item_id = so.getPreviousObjectId();
    			else item_id = so.getFirstObjectId(this);
    			
    			if(item_id != null) {					
    				displaySurveyItem(so, item_id, so.getCurrentItemId(), "quiznext");
    			}
    			
    			break;
    				
    		default:
    			Console.println("Could not invoke object of type " + co.getObjectType());
    			break;
    		}	
    	}
    	
    	
    }
    
    /**
     * Reads the installed package's versionName and compares it with isAppVersion.
     */
    public boolean isAppVersionAtLeast(String version){
		String app_version = null;
		
		try {
			PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			app_version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return isAppVersion(app_version, version);
    }
    
    /**
     * Compares dot-separated parts left to right and the first differing part decides; an
     * unparsable part, or one missing from version, counts as -1. When every compared part
     * matches, the result is true only if app_version has at least as many parts: app "2.1"
     * against "2.0.9" is true, against "2.1.0" false.
     */
    public boolean isAppVersion(String app_version, String version) {
    	 Pattern VALID_REGEX = Pattern.compile("\\.");
    	 String[] app_version_nums = VALID_REGEX.split(app_version, 0);
         String[] version_nums = VALID_REGEX.split(version, 0);

         int i = 0;
         for (i=0;i<app_version_nums.length;i++) {
                 int app_version_num = -1;
                 int version_num = -1;

                 try{
                         app_version_num = NumberFormat.getInstance().parse(app_version_nums[i]).intValue();
                 } catch(ParseException e){
                 }
                 try{
                         if(i<version_nums.length)
                                 version_num = NumberFormat.getInstance().parse(version_nums[i]).intValue();
                         else
                                 version_num = -1;
                 } catch(ParseException e){
                 }

                 if(app_version_num == version_num)
                         continue;
                 else if(app_version_num < version_num)
                         return false;
                 else
                         return true;
         }
         if (app_version_nums.length >= version_nums.length)
         	return true;
         else
         	return false;
	}
    
    /**
     * Creates the screen through the UI controller, pushes it with the "next" transition and
     * returns it to the caller.
     */
    public UserInterface displayObject(DisplayableObject obj, boolean push_to_stack) {
    	UserInterface ui = createUI(obj);
    	displayUI(obj, ui, push_to_stack, "next");
    	return ui;
    }

	public void pushScreen(UserInterface ui) {
		displayUI(null, ui, true, "next");
	}
    
    public void displayUI(DisplayableObject obj, UserInterface ui, boolean push_to_stack) {
    	displayUI(obj, ui, push_to_stack, "none");
    }
    
    /**
     * Pushes the user interface onto the screen stack with the given transition.
     */
	public void displayUI(DisplayableObject obj, UserInterface ui, boolean push_to_stack, String transition_action) {
		if(ui != null) {
			reactorController.uiController.pushScreen((Re4ctorViewController)ui, transition_action);
		}
	}
	
	public synchronized void closeUI(UserInterface ui) {
		reactorController.uiController.closeScreen(ui);
	}
	
	// Closes a user interface at a specific index:
	public synchronized void closeUI(int index) {
		reactorController.uiController.closeScreen(index);
	}
	
	public void openSection(String section, String start_object, boolean persistent) {
		reactorController.openSection(section, start_object, persistent);
	}
	
	public void hideSection() {
		// Tell the current UI that it lost focus so it can save its state:
		UserInterface ui = getCurrentUI();
		if(ui != null) {
			ui.uiAction(1);
		}
	}
	
	/**
	 * Each sendAnswer overload builds the packet for one input kind with this section's id and
	 * sends it through the controller.
	 */
	public void sendAnswer(TextInput input, String answer)
    {
		reactorController.sendPacket(input.getTextAnswer(sectionId, answer));
    }
    
    public void sendAnswer(ChoiceInput choice, int answer)
    {
    	reactorController.sendPacket(choice.getAnswer(sectionId, answer));
    }
    
    public void sendAnswer(TextInput input, int answer) {
    	reactorController.sendPacket(input.getAnswer(sectionId, answer));
    }
    
    /**
     * The media overloads differ only in the packet type number given to AnswerPacket with the raw
     * bytes and content type.
     */
    public void sendAnswer(ImageInput input, byte[] img, String content_type) {
    	reactorController.sendPacket(
    		new AnswerPacket(31, sectionId,
    				 input.getObjectId(), img, content_type));
    }
	
    public void sendAnswer(VideoInput input, byte[] vid, String content_type) {
    	reactorController.sendPacket(
    		new AnswerPacket(35, sectionId,
    				 input.getObjectId(), vid, content_type));
    }
    
    public void sendAnswer(AudioInput ai, byte[] audio, String content_type) {
    	reactorController.sendPacket(
    		new AnswerPacket(36, sectionId,
    				 ai.getObjectId(), audio, content_type));
    }
    
    public void sendAnswer(BarcodeInput input, String barcode, String barcodeEncodingType) {
    	reactorController.sendPacket(input.getAnswer(sectionId, barcode, barcodeEncodingType));
    }
    
    public void sendAnswer(Form form, ReactorPacket[] ans_packets) {
    	reactorController.sendPacket(new AnswerPacket(
    		sectionId, form.getObjectId(), ans_packets));
    }

    public void sendAnswer(DateInput date_input, Date answer) {
		// A null date sends nothing.
		if(answer != null) {
			reactorController.sendPacket(new AnswerPacket(
					sectionId, date_input.getObjectId(), answer));
		}
    }
    
    public void sendAnswer(MultiChoiceInput choice_input, int[] answer_ids, boolean[] ans) {
    	reactorController.sendPacket(new AnswerPacket(sectionId, choice_input.getObjectId(), answer_ids, ans));
    }
        
    // Internal variables
    private String sectionStyle;
	private String sectionId;
	
	/**
	 * Random id armed by quizuploadsaved and cleared by runwithtargetid; it lets only one of the
	 * receipts-done and receipts-timeout targets run.
	 */
	public String targetId;
	
	public boolean persistentSection = false;
	/**
	 * Set only while a dialog button runs its target.
	 */
	public boolean disableNextBack = false;
	/**
	 * True only during the push in displaySurveyItem.
	 */
	public boolean invertNextTransition = false;
	/**
	 * Target for when every file in receiptWaitFiles has been answered with an OK receipt.
	 */
	public String onAllReceiptsReceived = null;
	/**
	 * Stored survey files sent by quizuploadsaved that still await a receipt; guarded by locking
	 * the list itself.
	 */
	public List<File> receiptWaitFiles = new ArrayList<File>();
	public String onReceiptsNotReceived = null;
	private SurveyObject currentSurveyObject = null;

	// Disabled while a delayed quiznext is pending
    public boolean quizMacrosEnabled = true;
    
	public String getId() {
		return sectionId;
	}
	
	/**
	 * Set from the current entrance URL whenever a full section packet arrives.
	 */
	private String sectionURL = "";
	public String getSectionURL() {
		return sectionURL;
	}
	
	/**
	 * An existing id is replaced in place, with objectDeleted on the old object and objectAdded on
	 * the new. A new id is inserted at its search position: with ids a, c, adding b gets -2,
	 * insert_index 1, c shifts to slot 2 and b fills slot 1. The array doubles, 64 to 128 and so
	 * on, when full.
	 */
	public void addReplaceObject(ContentObject object) {
		synchronized(syncObject) {
			int index = objectSearch(object.getObjectId());
			if (index >= 0) {
				objectDeleted(contentObjects[index]);
				contentObjects[index] = object;
				objectAdded(object);
				return;
			}
			int insert_index = -1-index;
		
			// Grow the array when capacity is reached
			if ( objectCount >= contentObjects.length ) {
				ContentObject objs[] = new ContentObject[contentObjects.length<<1];
				System.arraycopy( contentObjects , 0, objs, 0, objectCount);
				contentObjects = objs;
			}
			
		    	// Shifting from the end keeps each entry from being overwritten before it is
		    	// moved.
		    	for (int i=objectCount;i>insert_index;i--) {
		    		contentObjects[i] = contentObjects[i-1];
		    	}
			contentObjects[insert_index] = object;
			objectCount++;
		}
		objectAdded(object);
	}
	
	/**
	 * Releases the preload count a preloaded resource gained in objectAdded.
	 */
	public void objectDeleted(ContentObject co)
	{
		if (co instanceof ResourceObject) {
			ResourceObject res = (ResourceObject) co;
			if (res.shouldPreload) {
				MidpResource mr = getResourceStore(res);
				if (mr != null) {
					mr.decPreloadReferenceCount();
				}
			}
		}
	}
	
	/**
	 * Preloaded resources are loaded and their preload count raised, balanced by objectDeleted. A
	 * new StyleClass clears the style caches because cached values may come from the class it
	 * replaces. Every added object is announced through the objectAdded hook.
	 */
	public void objectAdded(ContentObject co)
	{
		if (co instanceof ResourceObject) {
			ResourceObject res = (ResourceObject) co;
			if (res.shouldPreload) {
				reactorController.loadResource(res);
				MidpResource mr = getResourceStore(res);
				if (mr != null) {
					mr.incPreloadReferenceCount();
				}
			}
		} else if(co instanceof StyleClass) {
			clearStyleCache();
		}
		// Plug-ins see each added object (LumiCompassLibPlugin fetches a survey's resource list).
		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		hook_data.put("section", this);
		hook_data.put("object", co);
		reactorController.getHookManager().throwHook("objectAdded", hook_data);
	}

	/**
	 * Shifts later entries left by one and nulls the freed last slot; an unknown id does nothing.
	 */
	public void deleteObject(String id) {
		synchronized(syncObject) {
			int index = objectSearch(id);
			if (index >= 0) {
				objectDeleted(contentObjects[index]);
				for (int i=index;i<objectCount-1;i++) {
					contentObjects[i] = contentObjects[i+1];
				}
				contentObjects[objectCount-1] = null;
		    		objectCount--;
			}
		}
	}
	
	/**
	 * objectDeleted runs for each object so preload counts drop before the array is emptied.
	 */
	public void deleteAllObjects() {
		synchronized(syncObject) {
			for (int i=0;i<objectCount;i++) {
				objectDeleted(contentObjects[i]);
				contentObjects[i] = null;
			}
			objectCount = 0;
		}

	}

	public ContentObject getObject(String id) {
		ContentObject object = null;
		if (id != null) {
			synchronized(syncObject) {
				int index = objectSearch(id);
				if (index >= 0){
					object = contentObjects[index];
					if(object instanceof ResourceObject) {						
						if(((ResourceObject)object).isLoadingProtocolSpecified() == false) {
							// autoload all resources
							reactorController.loadResource((ResourceObject)object);
						}
					}
					return object;
				}
			}
			if (id.startsWith(CURRENT_SURVEY_OBJECT) && currentSurveyObject != null) {
				if (id.length() == CURRENT_SURVEY_OBJECT.length()) {
					object = currentSurveyObject;
				} else {
					String newid = currentSurveyObject.getObjectId() +
						id.substring(CURRENT_SURVEY_OBJECT.length(),
							     id.length());
					object = getObject(newid);
				}
			} else if (parentSection.length() > 0) {
				ReactorSection rs = reactorController.getSection(parentSection);
				if (rs != null && rs != this) {
					object = rs.getObject(id);
				}
			}
		}
		return object;
		
	}
	
	public String resolveSurveyObjectId(String id) {
		ContentObject cobj = getObject(id);
		if (cobj != null) {
			return cobj.getObjectId();
		}
		return id;
	}
	
	/**@return a List of the content objects of the specified type
	 */
	public List<ContentObject> getObjects(int content_object_type) {
		List<ContentObject> objects = new ArrayList<ContentObject>();
		
		for (ContentObject obj : contentObjects) {
			if (obj != null && obj.getObjectType() == content_object_type) {
				objects.add(obj);
		    	}
		}
		
		return objects;
	}
	
	
	public UserInterface getUserInterface(String id) {	
		return reactorController.uiController.getUserInterface(sectionId, id);
	}
	
	/**
	 * Replaces the object and records its id when a screen on the stack shows it; packetArrived
	 * refreshes those screens once the whole packet is applied.
	 */
	public void updateObject(ContentObject co, ArrayList<String> ui_updates) {
		synchronized(this) {
			addReplaceObject(co);
		}
		checkUIStack(co.getObjectId(), ui_updates);
	}
	
	// Remembers the id of an object whose UI is on the stack and needs updating
	public synchronized void checkUIStack(String obj_id, ArrayList<String> ui_updates) {
		UserInterface ui = reactorController.uiController.getUserInterface(sectionId, obj_id);		
		if(ui != null) {
			ui_updates.add(obj_id);
		}
	}
	
	/**
	 * Each screen is looked up again by id and skipped when no longer found; the rest receive the
	 * newly stored object.
	 */
	private void updateUserInterfaces(ArrayList<String> ui_updates) {
		for(String obj_id : ui_updates) {
			Console.println("Updating UI for " + obj_id);
			Re4ctorViewController ui = reactorController.uiController.getUserInterface(sectionId, obj_id);
			if (ui != null) {
				ui.onContentObjectUpdate(getObject(obj_id));
			}			
		}	
	}
		
	/**
	 * PropertyPackets with one entry per name, searched linearly by setProperty and
	 * getPropertyValue.
	 */
	private Vector sectionProperties = new Vector();
	
	/**
	 * style, theme, delobj, connlosttarget and parent change section state directly and are not
	 * stored; empty theme or delobj values are ignored. Every other name is first shown to section
	 * listeners and then added or overwritten in sectionProperties.
	 */
	public void setProperty(String name, String value) {
		Console.println("Setting property " + name + "=" + value);
		if (name.equals("style")) {
			sectionStyle = value;
		} else if (name.equals("theme")) {
			if (value.length() > 0) {
				themeStore = reactorController.loadResource("__theme(" + value + ")");	
				clearStyleCache();
			}
		} else if (name.equals("delobj")) {
			if (value.length() > 0) {
				deleteObject(value);
			}
		} else if (name.equals("connlosttarget")) {
			connLostTarget = value;
		} else if (name.equals("parent")) {
			parentSection = value;
		} else {
			for (SectionListener sl: reactorController.sectionListeners) {
				sl.settingSectionProperty(this, name, value);
			}

			for (int i=0;i<sectionProperties.size();i++) {
				PropertyPacket pp = (PropertyPacket)sectionProperties.elementAt(i);
				if (pp.propertyName.equals(name)) {		
					pp.propertyValue = value;			
					return;
				}
			}

			sectionProperties.addElement(new PropertyPacket(name, value));
		}
	}
	
	/**
	 * Own properties win; otherwise the parent section is asked, unless it is this section.
	 */
	public String getPropertyValue(String name) {
		for (int i=0;i<sectionProperties.size();i++) {
			PropertyPacket pp = (PropertyPacket)sectionProperties.elementAt(i);
			if (pp.propertyName.equals(name)) {		
				return pp.propertyValue;
			}
		}
		if (parentSection.length() > 0) {
			ReactorSection rs = reactorController.getSection(parentSection);
			if (rs != null && rs != this) {
				return rs.getPropertyValue(name);
			}
		}
		return null;
	}

	private String connLostTarget = null;
	private String getConnectionLostTarget() {
		return connLostTarget;
	}
	

	// Handles a new or updated section packet
	public void packetArrived(SectionPacket sp) {				
		// With action 0 every object is dropped and the packet's objects, main object id and
		// properties installed, then every screen on the stack reloads its objects. With action 1
		// objects are replaced, screens showing changed objects or ids from type 21 string packets
		// are refreshed, and a property change revalidates the top screen. A failure is logged and
		// the rest of the packet skipped.
		try {
			
			if (sp.getAction() == 0) {
				sectionURL = Re4ctorApplication.currentApp.getCurrentEntranceURL();
				deleteAllObjects();
				ReactorPacket rps[] = sp.getPackets();
			
				for (int i=0;i<rps.length;i++) {
					switch (rps[i].getType()) {
					case 1:
					{
						ContentObjectPacket cop = (ContentObjectPacket)rps[i];
						if (cop.getContentObject() != null) {						
							addReplaceObject(cop.getContentObject());
						}
						break;
					}
					case 6:
					{
						mainObjectId = ((StringPacket)rps[i]).getString();
						break;
					}
					case 46:
					{
						PropertyPacket pp = (PropertyPacket)rps[i];
						setProperty(pp.propertyName, pp.propertyValue);
						break;
			
					}
					}
				}
				reloadViewControllersInSection();
			} else if (sp.getAction() == 1) {
				ReactorPacket rps[] = sp.getPackets();
				
				ArrayList<String> ui_updates = new ArrayList<String>();
				
				boolean do_revalidate = false;
				for (int i=0;i<rps.length;i++) {
					switch (rps[i].getType()) {
					case 1:
					{
						ContentObjectPacket cop = (ContentObjectPacket)rps[i];
						if (cop.getContentObject() != null) {
						
							updateObject(cop.getContentObject(), ui_updates);					
						}
						break;
					}
					case 21:
					{
						checkUIStack(((StringPacket)rps[i]).getString(), ui_updates);				
						break;
					}
					case 6:
					{
						mainObjectId = ((StringPacket)rps[i]).getString();
						break;
					}
					case 46:
					{
						PropertyPacket pp = (PropertyPacket)rps[i];
						setProperty(pp.propertyName, pp.propertyValue);
						do_revalidate = true;
						break;
					}
					}
				}
				
				updateUserInterfaces(ui_updates);
				if(do_revalidate) {
					UserInterface ui = getCurrentUI();
					if(ui != null) {
						ui.uiAction(4);
					}
				}
		
			}	
		} catch (Throwable t) {
			Console.println("Could not handle incoming packet", t);
			
		}
    	}
	
	/**
	 * Covers every screen on the whole stack, not only this section's screens.
	 */
	public void reloadViewControllersInSection() {
		for (int i=0;i<reactorController.uiController.getStackSize();i++) {
			reactorController.uiController.getViewController(i).reloadObjectsInSection();
		}
	}

	public void revalidateCurrentUI() {
		UserInterface ui = getCurrentUI();
		if(ui != null) {
			ui.uiAction(4);
		}
	}
	
	/**
	 * Sends action code 3 to the top screen, where revalidateCurrentUI sends 4.
	 */
	public void repaintCurrentUI() {
		UserInterface ui = getCurrentUI();
		if(ui != null) {
			ui.uiAction(3);
		}
	}

	/**
	 * The theme resource finishing its load clears the caches so styles are read again from it.
	 */
	public void resourceLoaded(MidpResource rs) {
		if(themeStore != null && themeStore.getResourceId().equals(rs.getResourceId())) {
			clearStyleCache();
		}
	}
	
	/**
	 * Theme resource loaded from "__theme(name)" when the theme property is set.
	 */
	private MidpResource themeStore = null;
	
	public void recreateUserInterfaces(){
		Console.w("Recreate user interfaces not implemented");
	}


	/**
	 * Returns the object only when it is a resource object of type 10, otherwise null.
	 */
	public ResourceObject getImage(String id) {
		ContentObject co = getObject(id);
		if (co instanceof ResourceObject && ((ResourceObject)co).getObjectType() == 10) 
			co = (ResourceObject)co;
		else
			co = null;
		
		return (ResourceObject)co;		
	}
	
	public MidpResource getResourceStore(ResourceObject ro) {
		return (MidpResource)ro.getResource();
	}
	
	/**
	 * 200 unless the image object has a non-negative frameTime.
	 */
	public int getBitmapImagesFrameTime(String id) {
		int def = 200;
		if (id == null || id.length() == 0) {
			return def;
		}
		
		ResourceObject ri = getImage(id);
		if(ri != null) {
			if(ri.frameTime >= 0) {
				def = ri.frameTime;
			}
		}
		return def;
	}
	
	/**
	 * With a frame size set, the bitmap is cut into frames row by row, left to right, and partial
	 * frames at the right or bottom edge are dropped: a 300x100 image with 100x50 frames gives six
	 * bitmaps. Without frame sizes the whole bitmap is returned alone, and an id with no image
	 * object is loaded directly as a resource.
	 */
	public Bitmap[] getBitmapImageArray(String id) {
		if (id == null || id.length() == 0) {
			return null;
		}
		
		ResourceObject ri = getImage(id);
		if(ri != null) {
			int frame_width = ri.frameWidth;
			int frame_height = ri.frameHeight;
			MidpResource mrs = getResourceStore(ri);
			if (mrs != null) {
				Bitmap bm = mrs.getImage();
				if (bm != null) {
					int image_width = bm.getWidth();
					int image_height = bm.getHeight();
					if(frame_height > 0 && frame_width > 0 && image_height > 0 && image_width > 0 ){
						List<Bitmap> bitmap_list = new ArrayList<Bitmap>();
						int nr_of_images_y = image_height / frame_height;
						for(int i = 0;i < nr_of_images_y;i++) {							
							int nr_of_images_x = image_width / frame_width;
							for(int j = 0;j < nr_of_images_x;j++) {
								Bitmap new_bm = 
								Bitmap.createBitmap(bm, j*frame_width, i*frame_height, frame_width, frame_height);
								setBitmapDefaultDensity(new_bm); 
								bitmap_list.add(new_bm);
							}
						}
						return bitmap_list.toArray(new Bitmap[0]);
					}
					setBitmapDefaultDensity(bm); 
					return new Bitmap[]{ bm };
				}
			}
		}else if(id.length() > 0) {
			Bitmap bm = reactorController.loadResource(id).getImage();
			if(bm != null) {
				// Setting image density for displaying:
				setBitmapDefaultDensity(bm);
				return new Bitmap[]{ bm };		
			}						
		}
		
		return null;
	}
	
	public Bitmap getBitmapImage(String id) {
		Bitmap[] bitmaps = getBitmapImageArray(id);
		if(bitmaps != null && bitmaps.length > 0) {
			return bitmaps[0];
		}
		return null;
	}
	
	/**
	 * The default style value "default" matches no name and does not parse as a number, so it maps
	 * to DENSITY_DEFAULT.
	 */
	public int getDefaultImageDensity() {
		String res_density = getStyleString("image-density", null, "default");
		return getDensityDPI(res_density);
	}
	
	/**
	 * "display" or "screen" read the real screen density, "2x"/"xhigh" read DENSITY_XHIGH by
	 * reflection with 320 as the fallback, and "1.5x"/"high" and "0.75x"/"low" map to their
	 * constants. Any other text is tried as a dpi number, else DENSITY_DEFAULT.
	 */
	public int getDensityDPI(String density) {
		if (density == null || density.length() == 0) {
			return DisplayMetrics.DENSITY_DEFAULT;
		} else if (density.equals("display") || density.equals("screen")) {
			DisplayMetrics dm = new DisplayMetrics();
			((WindowManager)Re4ctorApplication.currentApp.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
			return dm.densityDpi;
		} else if (density.equals("2x") || density.equals("xhigh")) {
			int default_density = 320;
			try {
				return DisplayMetrics.class.getDeclaredField("DENSITY_XHIGH").getInt(DisplayMetrics.class);
			} catch (Exception e) {
				return default_density;
			}
		} else if (density.equals("1.5x") || density.equals("high")) {
			return DisplayMetrics.DENSITY_HIGH;
		} else if (density.equals("0.75x") || density.equals("low")) {
			return DisplayMetrics.DENSITY_LOW;
		}

		try {
			return Integer.parseInt(density);
		} catch (Exception e) {
		}

		return DisplayMetrics.DENSITY_DEFAULT;
	}
	
	/**
	 * Tags the bitmap with the style's image density so drawing scales it from that density.
	 */
	public Bitmap setBitmapDefaultDensity(Bitmap bm) {
		if(bm != null) {
			bm.setDensity(getDefaultImageDensity());
		}
		return bm;
	}
	
	/**
	 * "androidR(name)" maps five system icon names; other names fall through to the normal lookup
	 * with the whole id. An image object's drawable is built once and kept on its MidpResource, a
	 * multi-frame image becoming a looping AnimationDrawable; other ids are loaded as resources
	 * directly.
	 */
	public Drawable getDrawable(String id) {
		if (id == null) {
			return null;
		}
		
		if (Script.isMacro(id, "androidR")) {
			String android_res = Script.getFirstParameter(id);
			int res_id = -1;
			if (android_res.equals("ic_menu_mapmode")) {
				res_id = android.R.drawable.ic_menu_mapmode;
			}
			if (android_res.equals("ic_menu_preferences")) {
				res_id = android.R.drawable.ic_menu_preferences;
			}
			if (android_res.equals("ic_menu_compass")) {
				res_id = android.R.drawable.ic_menu_compass;
			}
			if (android_res.equals("ic_menu_share")) {
				res_id = android.R.drawable.ic_menu_share;
			}
			if (android_res.equals("ic_menu_manage")) {
				res_id = android.R.drawable.ic_menu_manage;
			}
			if (res_id > 0) {
				return Resources.getSystem().getDrawable(res_id);
			}
		}
		
		Drawable drawable = null;
		ResourceObject ri = getImage(id);
		if(ri != null) {
			MidpResource mrs = getResourceStore(ri);			
			if (mrs != null) {
				if (mrs.loadedDrawable != null) {
					drawable = mrs.loadedDrawable;				
				} else {
					Bitmap bm = mrs.getImage();
					if (bm != null) {
						// Setting image density for displaying:
						setBitmapDefaultDensity(bm);
						
						// The bitmap's size is recorded on the image object before frames are cut
						// from it.
						ri.imageWidth = bm.getWidth();
						ri.imageHeight = bm.getHeight();
						if(ri.getFrameCount() > 1) {
							AnimationDrawable animation_drawable = new AnimationDrawable();
							drawable = animation_drawable;
							for(int i = 0;i < ri.getFrameCount();i++) {								
								Bitmap bitmap = ri.getFrameFromBitmap(i, bm);								
								BitmapDrawable bd = createBitmapDrawable(bitmap);								
								animation_drawable.addFrame(bd, ri.getFrameDuration(i));
							}
							animation_drawable.setOneShot(false);
							mrs.loadedDrawable = drawable;
						} else {
							mrs.loadedDrawable = createBitmapDrawable(bm);
							drawable = mrs.loadedDrawable;
						}
					}					
				}
			}			
		}else if(id.length() > 0) {
			MidpResource mrs = reactorController.loadResource(id);
			if(mrs.loadedDrawable != null) {
				drawable = mrs.loadedDrawable;				
			} else {
				Bitmap bm = mrs.getImage();
				if(bm != null) {
					setBitmapDefaultDensity(bm);
					mrs.loadedDrawable = createBitmapDrawable(bm);
					drawable = mrs.loadedDrawable;					
				}
			}
		}
		return drawable;
		
	}
	
	/**
	 * Passing the app's Resources lets the drawable scale by the bitmap's density against the
	 * screen.
	 */
	public BitmapDrawable createBitmapDrawable(Bitmap bm) {
		BitmapDrawable db = new BitmapDrawable(getContext().getResources(), bm);		
		return db;
	}
	
	/**
	 * Returns the object only when it is a resource object of type 17, otherwise null.
	 */
	public ResourceObject getVideo(String id) {
		ContentObject co = getObject(id);
		if (co instanceof ResourceObject && ((ResourceObject)co).getObjectType() == 17) 
			co = (ResourceObject)co;
		else
			co = null;
		
		return (ResourceObject)co;		
	}
	
	public void playSound(byte[] audio_data, String content_type, String resource_id) {	
		if(audio_data != null)
			Console.w("Audio playback not supported");
	}

	public MidpResource getThemeResource() {
		return themeStore;
	}
	
	/**
	 * Section objects come first; an object of another class under that name throws
	 * ClassCastException, which is caught and treated as missing. Then the theme's class of that
	 * name is tried.
	 */
	public StyleClass getStyleClass(String style_class) {
		StyleClass sc = null;
		try {
			sc = (StyleClass)getObject(style_class);
		} catch(Exception ex) {
		}
		if(sc == null) {
			if(themeStore != null) {
				StyleClass theme = themeStore.getTheme();
				if(theme != null) {
					sc = theme.getStyleClass(style_class);				
				} 
			}

		}
		
		return sc;
	}
	
	/*
	 *  Three style cache objects: values, fonts and colors
	 */
	private HashMap<String, HashMap<String, String>> style_cache = new HashMap<String, HashMap<String, String>>();
	/**
	 * Each cache is keyed by style class, with null stored as "", and then by attribute; null
	 * values are cached too, and a null font entry means the caller's default was used.
	 */
	private HashMap<String, HashMap<String, TextProperties>> style_font_cache = new HashMap<String, HashMap<String, TextProperties>>();
	private HashMap<String, HashMap<String, Integer>> style_color_cache = new HashMap<String, HashMap<String, Integer>>();
	
	/**
	 * For a named class an "android-" prefixed attribute wins: attribute "color" on class "btn"
	 * looks up "android-color" through the whole chain first, then "color". Results, null
	 * included, stay cached until clearStyleCache.
	 */
	public String getStyleValue(String attr, String style_class) {
		String tempStyle;
		String retStyle;
		
		String style_class_key = style_class;
		if(style_class_key == null) {
			style_class_key = "";
		}
		
		HashMap<String, String> styleCache;
		if(style_cache.containsKey(style_class_key)) {
			styleCache = style_cache.get(style_class_key);
		} else {
			styleCache = new HashMap<String, String>();
			style_cache.put(style_class_key, styleCache);
		}
		
		if(styleCache.containsKey(attr)) {
			retStyle = styleCache.get(attr);				
		} else {
			tempStyle = null;
			if(style_class != null && !style_class.startsWith("android-")) {
				tempStyle = getStyleValueInternal("android-" + attr, style_class);
			}
			if(tempStyle == null) {
				retStyle = getStyleValueInternal(attr, style_class);
			} else {
				retStyle = tempStyle;
			}
			styleCache.put(attr, retStyle);
		}
		
		return retStyle;
		
	}
	
	/**
	 * Lookup order: the given classes, then the section style's classes, then the theme's root
	 * class, then the controller's global style.
	 */
	private String getStyleValueInternal(String attr, String style_class) {
		String s = getMultipleStyleValue(attr, style_class);
		if (s == null) {
			s = getMultipleStyleValue(attr, sectionStyle);
			if(s == null) {
				if(themeStore != null) {
					StyleClass sc = themeStore.getTheme();
					if(sc != null) {
						s = sc.getValue(attr);
						if(s != null) {
							return s;
						}
					}
				}					
				s = reactorController.getStyleValue(attr);
			}
		}
		return s;
	}

	/**
	 * A class string such as "big red" is split on spaces and the first class giving a value wins,
	 * so "big" beats "red".
	 */
	private String getMultipleStyleValue(String attr, String style_class) {
		if (style_class == null) {
			return null;
		} else {
			int last_index = 0;
			for (int i=0; i < style_class.length(); i++) {
				if (style_class.charAt(i) == ' ') {
					String s = 
						getSingularStyleValue
						(attr,
						 style_class.substring
						 (last_index, i));
					last_index = i+1;
					if (s != null) {
						return s;
					}
				}
			}
			if (last_index < style_class.length()) {
				return getSingularStyleValue
					(attr,
					 style_class.substring
					 (last_index,
					  style_class.length()));
			} else {
				return null;
			}
		}
	}
	
	/**
	 * When the class lacks the attribute, the theme named by its styleTheme is loaded as
	 * "__theme(name)" and asked instead.
	 */
	private String getSingularStyleValue(String attr, String style_class) {
		StyleClass sc = getStyleClass(style_class);
		if(sc != null) {
			String v = sc.getValue(attr);
			if(v == null) {
				String theme_name = sc.styleTheme;
				if(theme_name.length() > 0) {
					MidpResource mrs = reactorController.loadResource("__theme(" + theme_name + ")");
					sc = (StyleClass)mrs.getTheme();								
					if(sc != null) {
						v = sc.getValue(attr);
						if(v != null) {
							return v;
						}
					}						
				}				
			} else {
				return v;
			}			
		}
		return null;
	}
	
	/**
	 * Parses the style value with StyleClass.parseColor and a null default, and caches the result,
	 * null included.
	 */
	public Integer getStyleColor(String color_attr, String style_class) {
		Integer retColor;
		String style_class_key = style_class;
		if(style_class_key == null) {
			style_class_key = "";
		}
		HashMap<String, Integer> colorCache;
		if(style_color_cache.containsKey(style_class)) {
			colorCache = style_color_cache.get(style_class);
		} else {
			colorCache = new HashMap<String, Integer>();
			style_color_cache.put(style_class_key, colorCache);
		}
		
		if(colorCache.containsKey(color_attr)) {
			retColor = colorCache.get(color_attr);
		} else {
			String style = getStyleValue(color_attr, style_class);
			retColor = StyleClass.parseColor(style, null);
			colorCache.put(color_attr, retColor);
		}
		
		return retColor;
	}
	
	/**
	 * Same lookup as the Integer overload, with default_color returned when no color is found.
	 */
	public int getStyleColor(String color_attr, String style_class, int default_color) {
		Integer retColor;
		String style_class_key = style_class;
		if(style_class_key == null) {
			style_class_key = "";
		}
		HashMap<String, Integer> colorCache;
		if(style_color_cache.containsKey(style_class)) {
			colorCache = style_color_cache.get(style_class);
		} else {
			colorCache = new HashMap<String, Integer>();
			style_color_cache.put(style_class_key, colorCache);
		}
		
		if(colorCache.containsKey(color_attr)) {
			retColor = colorCache.get(color_attr);
		} else {
			String style = getStyleValue(color_attr, style_class);
			retColor = StyleClass.parseColor(style, null);
			colorCache.put(color_attr, retColor);
		}
		
		if(retColor != null) {
			return retColor;
		} else {
			return default_color;
		}
		
	
	}
	
	public Drawable getStyleDrawable(String image_attr, String style_class) {
		String img_str = getStyleValue(image_attr, style_class);
		if(img_str == null) {
			return null;
		}
		return getDrawable(img_str);
		
	}
	
	public TextProperties getStyleFont(String font_attr, String style_class) {
		TextProperties def = TextProperties.getDefaultFont();
		return getStyleFont(font_attr, style_class, def);
	}
	
	/**
	 * Parses a "face style size" value; when none is set the given default is used, and its size
	 * can still come from "<attr>-size". A null cache entry records that the default was used, so
	 * later calls reapply the size to the caller's default, which is modified in place. The result
	 * is returned through clone().
	 */
	public TextProperties getStyleFont(String font_attr, String style_class, TextProperties def) {
		boolean isUsingDefaultProperties = false;
		
		TextProperties retProperties;
		String style_class_key = style_class;
		if(style_class_key == null) {
			style_class_key = "";
		}
		HashMap<String, TextProperties> fontCache;
		if(style_font_cache.containsKey(style_class_key)) {
			fontCache = style_font_cache.get(style_class_key);
		} else {
			fontCache = new HashMap<String, TextProperties>();
			style_font_cache.put(style_class_key, fontCache);
		}
		
		if(fontCache.containsKey(font_attr)) {
			retProperties = fontCache.get(font_attr);
			if(retProperties == null) {
				if(def == null) {
					return null;
				} else {
					float size = getStyleFloat(font_attr + "-size", style_class, def.getPointSize());
					def.setPointSize(size);
					return def;
				}
			}									
		} else {
			retProperties = getInternalStyleFont(font_attr, style_class, null);
			if(retProperties == null) {
				if(def == null) {
					return null;
				} else {
					retProperties = def;
					isUsingDefaultProperties = true;
				}
			}
			float size = getStyleFloat(font_attr + "-size", style_class, retProperties.getPointSize());
			retProperties.setPointSize(size);
			if(isUsingDefaultProperties) {
				fontCache.put(font_attr, null);
			} else {
				fontCache.put(font_attr, retProperties);
			}			
		}
		
		return (TextProperties) retProperties.clone();
		
	}
	
	/**
	 * Three space-separated integers go to TextProperties.getMIDPFont in order, so "0 1 8" calls
	 * getMIDPFont(0, 1, 8); values starting with "bitmap" only log, and anything unparsable
	 * returns def.
	 */
	private TextProperties getInternalStyleFont(String font_attr, String style_class, TextProperties def) {
		
		String val = getStyleValue(font_attr, style_class);
		// Font format: "face style size"
		if(val != null) {
			int i1 = val.indexOf(" ");
			if(i1 >= 0) {
				int i2 = val.indexOf(" ", i1+1);
				int i3 = val.length();
				if(i1 >= 0 && i2 >= 0) {
					if(val.startsWith("bitmap")) {
						Console.w("Bitmap fonts not support on Android");
					} else {
						try {
							def = TextProperties.getMIDPFont(
									Integer.parseInt(val.substring(0, i1)), 
									Integer.parseInt(val.substring(i1+1, i2)), 
									Integer.parseInt(val.substring(i2+1, i3)));
						} catch(Exception ex) {
						}								
					}
				}
			}
		}
		return def;
	}
	
	/**
	 * Only the exact value "1" is true, so "true" or "yes" give false; the default applies only
	 * when nothing is set.
	 */
	public boolean getStyleFlag(String flag_attr, String style_class, boolean default_flag) {
		String val = getStyleValue(flag_attr, style_class);if(val != null) {
			return val.equals("1");
		}
		return default_flag;
	}
	
	public int getStyleInteger(String attr, String style_class, int def_val) {
		String val = getStyleValue(attr, style_class);
		if(val != null) {
			try {
				def_val = Integer.parseInt(val);				
			} catch(NumberFormatException ex) {
			}
		}
		return def_val;
	}
	
	/**
	 * parsePixelValue is given "dp" as the unit, with def_val kept when nothing is set.
	 */
	public int getStylePixels(String attr, String style_class, int def_val) {
		String val = getStyleValue(attr, style_class);
		if(val != null) {
			def_val = StyleClass.parsePixelValue(val, def_val, "dp");
		}
		return def_val;
	}

	
	public float getStyleFloat(String attr, String style_class, float def_val) {
		String val = getStyleValue(attr, style_class);		
		if(val != null) {
			try {
				def_val = Float.parseFloat(val);
			} catch(NumberFormatException ex) {
			}
		}		
		return def_val;
	}
	
	public int getObjectCount() {
		return objectCount;
	}
	
	public String getStyleString(String attr, String style_class, String def_val) {
		String val = getStyleValue(attr, style_class);
		return val != null ? val : def_val; 
	}
	
	/**
	 * Only "top", in any case, is recognized; every other value returns def_value.
	 */
	public int getStyleGravity(String attr, String style_class, int def_value) {
		String val = getStyleValue(attr, style_class);
		if(val != null && val.toLowerCase().equals("top")) {
			return 48; // Gravity.TOP
		} else {
			return def_value;
		}
	}
	
	public Insets getStyleInsets(String attr, String style_class, Insets def_val) {
		String val = getStyleValue(attr, style_class);
		return val != null ? StyleClass.parseInsets(val, def_val) : def_val;
	}
	
	public void abortAction() {
		reactorController.abortAction();
	}
	
	public long getServerTime() {
	    return reactorController.getServerCurrentTime();
	}
	
	public void sendPacket(ReactorPacket packet) {
		reactorController.sendPacket(packet);
	}
	
	/**
	 * Detaches the unloaded resource from every resource object of this section that refers to it.
	 */
	public void resourceUnloaded(MidpResource mr) {
		synchronized (syncObject) {
			for (int i=0;i<objectCount;i++) {
				if (contentObjects[i] instanceof ResourceObject) {
					ResourceObject ro = (ResourceObject)contentObjects[i];				
					if (ro.getResource() == mr) {
						ro.setResource(null);
					}
				}
			}
		}
	}

	/**
	 * Invokes the connlosttarget section property when it is set and not empty.
	 */
	public void connectionLost() {
		String conn_lost_target = getConnectionLostTarget();
		if(conn_lost_target != null && conn_lost_target.length() > 0) {
			invokeTarget(conn_lost_target);
		}
	}

	public CharSequence getCompiledText(String text) {
		return getCompiledText(text, null);
	}

	/**
	 * Replaces $name and ${name} variables through getVariableReplacement, then formats by the
	 * text-type style: "plain" returns the text, "html" parses it as HTML, anything else turns
	 * newlines into <br /> first. Example: "Hi $user, ok" with user resolving to "Ann" gives "Hi
	 * Ann, ok". Any exception returns the text substituted so far without HTML formatting.
	 */
	public CharSequence getCompiledText(String text, String style_class) {
		CharSequence spanned;
		try {
			int count = 0;
			String old_text = "";
			int sindex = text.indexOf("$");
			while (sindex >= 0) {
				// When the previous pass left the text unchanged, the search moves past this $
				// before trying again.
				if (old_text.equals(text)) {
					sindex = text.indexOf("$", sindex + 1);
				}
	
				old_text = text;
				if(count >= SECTION_RESOLVE_COUNT_LIMIT) {
					break;
				}
				
				// For "${name}" the braces are stripped and "$name" resolved, so "${user}s"
				// resolves user even though no delimiter follows it.
				if(text.charAt(sindex + 1) == '{') {
					int varstart = text.indexOf("{");
					int varend = text.indexOf("}");
					String variable = text.substring(sindex, varend + 1);
					String var = "$" + text.substring(varstart + 1, varend);
					String replacement = getVariableReplacement(var);
				
					if(replacement == null) {
						replacement = "";
					}
					
					text = ReactorController.replaceStr(text, variable, replacement);
					if(replacement.length() == 0) {
						sindex--;	
					}					
				} else {
					int eindex = -1;
					
					// Keeps the smallest delimiter index after the $, or runs to the end of the
					// text when none is found.
					for (int i = 0; i < VARIABLE_DELIMITERS.length; i++) {
						int ei = text.indexOf(VARIABLE_DELIMITERS[i], sindex + 1);
						if (ei != -1 && (eindex >= ei || eindex == -1)) {
							if (VARIABLE_DELIMITERS[i].equals("(")) {
								eindex = Script.getMatchingEndParenthesisIndex(text, sindex + 1) + 1;
							} else {
								eindex = ei;
							}
						}
					}
					if (eindex == -1) {
						eindex = text.length();						
					}
												
					String var = text.substring(sindex, eindex);
					String replacement = getVariableReplacement(var);				
				
					if(replacement == null) {
						replacement = "";
					}
					text = ReactorController.replaceStr(text, var, replacement);
				
					// Only replacements that bring in a new $ count toward
					// SECTION_RESOLVE_COUNT_LIMIT.
					if(replacement.indexOf("$") >= 0) {
						// remember if multiple occurances of $ was generated in this message
						count++;
					}
					if(replacement.length() == 0) {
						sindex--;
					}					
				}					
				sindex = text.indexOf("$", sindex);
			}
			String text_type = getStyleString("text-type", style_class, "def");
			if(text_type.equals("plain")) {
				return text;
			} else if(text_type.equals("html")) {
				spanned = Html.fromHtml(text);
				fixLinks((Spanned) spanned);
			} else {
				text = text.replaceAll("\n", "<br />");
				spanned = Html.fromHtml(text);
				fixLinks((Spanned) spanned);
			}
		} catch (Exception e) {
			Console.println("");
			spanned = text;
		}
		return spanned;
	}
		
	/**
	 * True when parentheses, square brackets and braces balance in count, starting from the second
	 * character; null or empty text counts as well formed.
	 */
	private boolean isCompiledTextWellFormed(String text) {
		int nr_of_parentheses = 0;
		int nr_of_squarebrackets = 0;
		int nr_of_brackets = 0;
			
		if (text == null || text.length() == 0 ) {
			return true;
		}
		if (text.indexOf("(") >= 0 || text.indexOf("[") >= 0 || text.indexOf("{") >= 0) {
			for(int i = 1;i < text.length();i++) {
				if(text.charAt(i) == '(') {
				 nr_of_parentheses++;
				}
				if(text.charAt(i) == '[') {
				 nr_of_squarebrackets++;
				}
				if(text.charAt(i) == '{') {
				 nr_of_brackets++;
				}
				if(text.charAt(i) == ')') {
					nr_of_parentheses--;
				}
				if(text.charAt(i) == ']') {
					nr_of_squarebrackets--;
				}
				if(text.charAt(i) == '}') {
					nr_of_brackets--;
				}
			}
		}		
		if (nr_of_parentheses != 0 || nr_of_squarebrackets != 0 || nr_of_brackets != 0)  {
			return false;
		}
		return true;
	}

	// Routes link clicks through the controller and keeps the styles of linked text
	private void fixLinks(Spanned spanned) {
		if(!(spanned instanceof Spannable)) { 
			return;
		}
		
		Spannable spannable = (Spannable)spanned;


		ArrayList<String> url_coords = new ArrayList<String>();
		URLSpan[] url_spans = ((Spanned) spanned).getSpans(0, ((Spanned) spanned)
				.length(), URLSpan.class);
		for (int i = 0; i < url_spans.length; i++) {
			int start = spanned.getSpanStart(url_spans[i]);
			int end = spanned.getSpanEnd(url_spans[i]);

			final String url = url_spans[i].getURL();

			url_coords.add(start + ":" + end);

			spannable.removeSpan(url_spans[i]);
			spannable.setSpan(new URLSpan(url) {
				@Override
				public void onClick(View arg0) {
					reactorController.openURL(getURL());
				}

			}, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		}
		

		CharacterStyle[] style_spans = ((Spanned) spanned).getSpans(0, ((Spanned) spanned).length(),
				CharacterStyle.class);
		for (int i = 0; i < style_spans.length; i++) {
			if (!(style_spans[i] instanceof URLSpan)) {
				int start = spanned.getSpanStart(style_spans[i]);
				int end = spanned.getSpanEnd(style_spans[i]);
				
				if (url_coords.contains(start + ":" + end)) {
					spannable.removeSpan(style_spans[i]);
					spannable.setSpan(style_spans[i], start, end,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
	}

	// Prefix for referring to the current survey object
	public static final String CURRENT_SURVEY_OBJECT = "@surveyobj";
	
	/**
	 * Matches "$name" exactly or "$name(" with parameters, so "$dates" does not match "date".
	 */
	public static boolean isVariable(String var, String var_name) {
		return var.equals("$" + var_name) || var.startsWith("$" + var_name + "(");
	}
	
	/**
	 * Built-in variables come first: OS name and version, app version, survey answers and
	 * summaries, date, time, the current answer of a screen, and the terms and privacy asset
	 * texts. Anything else goes to section listeners, which return the variable itself when none
	 * resolves it.
	 */
	public String getVariableReplacement(String var) {
		String full_version;
		if (isVariable(var, "osname")) {
			full_version = "ANDROID";
		} else if (isVariable(var, "osversion")) {
			full_version = Build.VERSION.RELEASE;				
		} else if (isVariable(var, "appver")) {
			Context ctx = getContext();
            String versionName = "";
	        try {
	    		versionName =
				ctx.getPackageManager().
				getPackageInfo
				(ctx.getPackageName(), 0)
				.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
        	try {
	    		int versionCode =
				ctx.getPackageManager().
				getPackageInfo
				(ctx.getPackageName(), 0)
				.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }
			full_version = "";
            if (versionName != null && versionName.length() > 0) {
            	full_version = versionName;
            }
		} else if(isVariable(var, "quizans")) {
			// Answer to another question, also from sub surveys:
			SurveyObject so = (SurveyObject)getObject(Script.getFirstParameter(var));
			full_version = so.getAnswerString(Script.getSecondParameter(var), this);
		} else if(isVariable(var, "quizsummary")) {
			SurveyObject so = (SurveyObject)getObject(Script.getFirstParameter(var));
			full_version = so.getAnswerSummaryString();
		} else if (isVariable(var, "date")) {
			Calendar cal = Calendar.getInstance();
			cal.setTime( new Date());
			// Day.month.year with no zero padding, so day 5 of month 3 gives "5.3." followed by
			// the year.
			full_version = cal.get(Calendar.DATE) + "." + (cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.YEAR);
		} else if (isVariable(var, "time")) {
			Calendar cal = Calendar.getInstance();
			cal.setTime( new Date());
			// Hours and minutes are both zero padded, so 9:05 gives "09:05".
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			
			String time = String.valueOf(hour);
			if(time.length() == 1) {
				time = "0" + time;				
			}
			int minute = cal.get(Calendar.MINUTE);
			if(minute < 10) {
				time += ":0" + minute;				
			} else {
				time += ":" + minute;				
			}
			full_version = time;
		} else if(isVariable(var, "currentanswer")) {
			// A choice screen gives the label of its first checked item; other input screens give
			// their answer packet as a string. When no input screen shows the object, listeners
			// are asked.
			String obj_id = Script.getFirstParameter(var);
			UserInterface ui = getUserInterface(obj_id);
			if(ui != null && ui instanceof InputViewController) {
				AnswerPacket ap = ((InputViewController)ui).getAnswerPacket();   
				if (ui instanceof ChoiceInputViewController) {
					ChoiceInputViewController choice_input = (ChoiceInputViewController)ui;
					MenuItem[] cis = choice_input.getChoiceItems();
					for (MenuItem ci: cis) {
						if(choice_input.getCheckedState(ci.objectId)) {							
							return ci.itemLabel;
						}
					}					
				}
				
				return ap.asString();
			}
			full_version = getListenerVariableReplacement(var);
		} else if(isVariable(var, "terms")) {
			AssetManager assets = Re4ctorApplication.currentApp.getAssets();
			String[] list = MidpResource.getAssetList();
			String filename = "terms.txt";
			InputStream is = null;
			try {
				// Any asset named terms.txt at any depth is opened, the last match in the list
				// winning; it is read as UTF-8 with available() as the size, and a fixed message
				// stands in when none is found.
				for (int i = 0; i < list.length; i++) {
					if (list[i].contains("/")) {
						if (filename.equals(list[i].substring(list[i].lastIndexOf("/") + 1, list[i].length()))) {
							is = assets.open(list[i]);
						}
					} else {
						if (filename.equals(list[i])) {
							is = assets.open(filename);
						}					
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        	if (is != null) {
        		full_version = "";
        		byte buffer[];
			try {
				buffer = new byte[is.available()];
				is.read(buffer);
				String text = new String(buffer,"UTF-8");
				full_version = text;
			} catch (IOException e) {
				e.printStackTrace();
			}        
        	} else {
        		full_version = "No terms file found.";
        	}
        	
		}else if (isVariable(var, "privacy")) {
			AssetManager assets = Re4ctorApplication.currentApp.getAssets();
			String[] list = MidpResource.getAssetList();
			String filename = "privacy.txt";
			InputStream is = null;
			try {
				// Same search and read as for terms, using privacy.txt.
				for (int i = 0; i < list.length; i++) {
					if (list[i].contains("/")) {
						if (filename.equals(list[i].substring(list[i].lastIndexOf("/") + 1, list[i].length()))) {
							is = assets.open(list[i]);
						}
					} else {
						if (filename.equals(list[i])) {
							is = assets.open(filename);
						}					
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        	if (is != null) {
        		full_version = "";
        		byte buffer[];
			try {
				buffer = new byte[is.available()];
				is.read(buffer);
				String text = new String(buffer,"UTF-8");
				full_version = text;
			} catch (IOException e) {
				e.printStackTrace();
			}        
        	} else {
        		full_version = "No privacy file found.";
        	}
		} else {
			full_version = getListenerVariableReplacement(var);
		}
		return full_version;
	}

	// Lets section listeners resolve the variable; the variable itself is returned otherwise
	private String getListenerVariableReplacement(String var) {
		for (SectionListener sl: reactorController.sectionListeners) {
			String replacement = sl.getTextVariable(var, this);
			if (replacement != null) {
				return replacement;
			}
		}
		return var;
	}
	
	/**
	 * Rounds value to the given number of decimals, padding with zeros.
	 */
	public String roundValue(double value, int factor) {
		String ret = Double.toString(
				Math.round(Math.pow(10, factor) * value) / 
				Math.pow(10, factor));
		if (ret.indexOf('E') == -1) {
			int dp_index = ret.indexOf('.');
			if (factor <= 0) {
				if (dp_index != -1) {
					ret = ret.substring(0, dp_index);
				}
			} else {
				int decimals = ret.length() - dp_index - 1;
				for (; decimals < factor; decimals++) {
					ret += "0";
				}
			}
		}
		return ret;
	}
	
	/**
	 * Turns quiz macros off, cancels any pending delayed quiznext, schedules a new one after delay
	 * ms and freezes selection on a choice source until the task turns it back on.
	 */
	public void scheduleQuizNext(String id, UserInterface source, int delay) {
		quizMacrosEnabled = false;
		if(currentQuizNextTask != null) {
			currentQuizNextTask.cancel();
		}
		currentQuizNextTask = new QuizNextTask(id, source);
		reactorController.getTimer().schedule(currentQuizNextTask, delay);
		if (source instanceof ChoiceInputViewController) {
			((ChoiceInputViewController) source).setSelectionEnabled(false);
		}
	}
	
	/**
	 * Clears the last answer of every item listed in the survey.
	 */
	public void resetLastAnswers(SurveyObject so) {
		
		Console.println("resetLastAnswers() !");
		for(int j = 0;j < so.surveyItems.length;j++) {

			String surveyObject_ContentObject_Id = so.surveyItems[j].objId;

			resetLastAnswer(so, surveyObject_ContentObject_Id);	
		}
	}
	
	/**
	 * Type 6 objects are cleared as ChoiceInput and type 24 as MultiChoiceInput; other objects and
	 * unknown ids are left as they are.
	 */
	public void resetLastAnswer(SurveyObject so, String content_item_id) {
		
		ContentObject co = getObject(content_item_id);		
		if(co != null) {	
			if (co.getObjectType() == 6) {
				ChoiceInput ci = (ChoiceInput)co; 
				if (ci.lastAnswer != null){
					Console.println("resetting lastanswer for choice id: "+ci.getObjectId());
				}
				ci.lastAnswer = null;
			} else if (co.getObjectType() == 24) {
				MultiChoiceInput mci = (MultiChoiceInput) co;
				if (mci.lastAnswer != null){
					Console.println("resetting lastanswer for multi choice id: "+mci.getObjectId());
				}
				mci.lastAnswer = null;
			}
		}
	}
	
}

/*
 * Drives one pass through a survey tree. It walks folders and items, keeps a stack of question
 * instances with their answers and loop states, and runs each item's precondition and
 * postcondition actions. Navigation runs through gotoItem, gotoNext and gotoPrevious, which share
 * questionStack and activeQuestionStackIndex. Answer lookups search that stack from the active
 * position downward, then fall back to survey-wide property answers. Progress can be written to
 * and restored from checkpoint files in a static data directory, named by survey id and a static
 * respondent id. Recorded answers and menu states are kept in global variables.
 */
package com.dorvovik.survey;

import com.drabevan.lc.LumiCompassLibPlugin;
import com.dorvovik.Console;
import com.dorvovik.Re4ctorLocationManager;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.Storable;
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
import com.dorvovik.content.TargetedMenuItem;
import com.dorvovik.content.TextInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.MediaAnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.plugin.SectionListener;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.controller.MenuViewController;
import com.dorvovik.ui.controller.MultiLineTextInputController;
import com.dorvovik.ui.controller.Re4ctorViewController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyInstance implements Storable, SurveyController {
	/**
	 * Shared by every instance. While it is null, checkpoint, resume and the invalidate, list and
	 * clear helpers do nothing and return null or empty results.
	 */
	private static File dataDirectory = null;
	/**
	 * Static and shared by every instance. It is part of each checkpoint file name and header, and
	 * getSurveyAnswerPacket fills it from the plugin user id when it is still null.
	 */
	private static String respondentId = null;

	/**
	 * An answer whose text equals this marker counts as reset. Lookups treat it as no answer and
	 * stop searching older questions, and getSurveyAnswerPacket strips it from the final output.
	 */
	public static final String ANSWER_PACKET_RESET_VALUE = "[__resetAnswer:1]";
	public static final String CHEKCPOINT_PREFIX = "cpoint-";
	public static final String CONDITION_ACTION_APPENDANS = "appendans";
	public static final String CONDITION_ACTION_BARCODE_INFO = "barcode_info";
	public static final String CONDITION_ACTION_CONTINUE = "continue";
	public static final String CONDITION_ACTION_DELETEANSWERS = "deleteanswers";
	public static final String CONDITION_ACTION_ENDSURVEY = "endsurvey";
	public static final String CONDITION_ACTION_GET_MENUSTATE = "getmenustate";
	public static final String CONDITION_ACTION_GOTO = "goto";
	public static final String CONDITION_ACTION_GOTONEXT = "gotonext";
	public static final String CONDITION_ACTION_GOTOPREVIOUS = "gotoprevious";
	public static final String CONDITION_ACTION_GOTO_LINK = "gotolink";
	public static final String CONDITION_ACTION_GOTO_PREVIOUS_MENU = "gotopreviousmenu";
	public static final String CONDITION_ACTION_HARD_DISPLAY = "harddisplay";
	public static final String CONDITION_ACTION_INVOKE = "invoke";
	public static final String CONDITION_ACTION_INVOKE_AND_CONTINUE = "invoke_and_continue";
	public static final String CONDITION_ACTION_NULL = "null";
	public static final String CONDITION_ACTION_PLAYANSWERS = "playanswers";
	public static final String CONDITION_ACTION_RECORDANSWERS = "recordanswers";
	public static final String CONDITION_ACTION_RESETANS = "resetans";
	public static final String CONDITION_ACTION_SETANS = "setans";
	public static final String CONDITION_ACTION_SETVAR = "setvar";
	public static final String CONDITION_ACTION_SET_ALL_MENUSTATES = "setallmenustates";
	public static final String CONDITION_ACTION_SET_MENUSTATE = "setmenustate";
	public static final String CONDITION_ACTION_SHOW = "show";
	public static final String CONDITION_ACTION_SKIP = "skip";
	public static final String ORDER_RANDOMIZED = "randomized";
	public static final String XML_ELEMENT_AUTOCONDITION = "autocondition";
	public static final String XML_ELEMENT_POSTCONDITION = "postcondition";
	public static final String XML_ELEMENT_PRECONDITION = "precondition";

	/**
	 * Survey-wide answers that belong to no single question, such as stored randomized folder
	 * orders and the timestamps JSON. They are searched after the question stack.
	 */
	AnswerList surveyPropertyAnswers = new AnswerList();
	public boolean surveyFinished = false;
	public boolean surveyRunning = false;
	/**
	 * Milliseconds since the epoch at which the survey began, or -1 before it starts. It is
	 * written to checkpoints and sent as ClientStartTime.
	 */
	public long surveyStartTime = -1;
	public int surveyDuration = -1;

	/**
	 * Questions in the order they were reached. An entry can stay here unvalidated when its
	 * preconditions skipped it, and navigation passes over such entries.
	 */
	public ArrayList<QuestionInstance> questionStack = new ArrayList<QuestionInstance>();
	/**
	 * Position of the question the respondent is on. After going back it can sit below the top; -1
	 * means no question is active.
	 */
	private int activeQuestionStackIndex = -1;
	private SurveyHandler surveyHandler;
	CompassSurveyObject surveyObject;
	public ReactorSection reactorSection;
	public SurveyExpressionEvaluator expressionEvaluator = new SurveyExpressionEvaluator(this);
	@Deprecated
	private String surveyState = "";
	private String cachedFilename = null;
	private String entryType = "";

	private QuestionInstance currentlyShowingQuestion = null;

	
	/**
	 * Saved resume points for evaluateConditions. Each one is read once and reset to -1 at the
	 * start of the next evaluation.
	 */
	public int preConditionIndex = -1;
	public int preConditionMultiIndex = -1;
	public int postConditionIndex = -1;
	public int postConditionMultiIndex = -1;
	/**
	 * When set, gotoItem resumes at pausedCurrentFolder and pausedItemIndex with this instance
	 * instead of pushing a new one. gotoItem records the three position fields just before it runs
	 * preconditions on each item.
	 */
	public QuestionInstance pausedQuestionInstance = null;
	public CompassSurveyItem pausedCurrentFolder = null;
	public int pausedItemIndex = -1;
	public LoopState pausedLoopState = null;
	
	/**
	 * Pending auto-condition built by evaluateAutoCondition; removeAutoConditionBean hands it out
	 * and clears it.
	 */
	private AutoConditionBean autoConditionBean;
	
	public static final String JSON_OBJECT_LATEST_CHECKPOINT_TIMESTAMP = "checkpoint_timestamp";
	public static final String JSON_ARRAY_RESUMED_TIMESTAMPS = "resumed_timestamps";
	public static final String JSON_ARRAY_PAUSED_TIMESTAMPS = "paused_timestamps";
	public static final String PROPERTY_ANSWER_SURVEY_TIMESTAMPS = "ls_survey_timestamps";


	public static void setRespondentId(String respondent_id) {
		respondentId = respondent_id;
	}
	
	public static String getRespondentId() {
		return respondentId;
	}

	
	public ReactorSection getSection() {
		return reactorSection;
	}
	
	
	/**
	 * Get the question instance currently showing on screen.
	 * 
	 * @return the currently showing question instance or null
	 */
	public QuestionInstance getCurrentlyShowingQuestion() {
		return currentlyShowingQuestion;
	}
	
	/**
	 * Set the currently showing question instance.
	 * This information may be used to provide access to the result of
	 * questions that are not on the stack.
	 * 
	 * @param qi  the question instance currently on screen
	 */
	public void setCurrentlyShowingQuestion(QuestionInstance qi) {
		currentlyShowingQuestion = qi;
	}
	
	/**
	 * Wires the instance to a section and processes includes. The lock on the survey object plus
	 * the includeProcessed flag make include processing run at most once per survey object, even
	 * when several instances are created at once.
	 */
	public SurveyInstance(CompassSurveyObject survey_obj, ReactorSection rs, SurveyHandler survey_handler) {
		setSurveyHandler(survey_handler);

		surveyObject = survey_obj;
		reactorSection = rs;

		synchronized (surveyObject) {
			if (!surveyObject.includeProcessed) {
				IncludeProcessor inc = new IncludeProcessor(this);
				inc.recurseIncludes();
			}
			surveyObject.includeProcessed = true;
		}
	}

	/**
	 * Leaves reactorSection null and skips include processing. Methods that reach the section
	 * (menus, hooks, invoke targets) therefore need an instance built with the other constructor.
	 */
	public SurveyInstance(CompassSurveyObject survey_obj, SurveyHandler survey_handler) {
		surveyObject = survey_obj;
		setSurveyHandler(survey_handler);
	}

	public AnswerList getSurveyPropertyAnswers() {
		return surveyPropertyAnswers;
	}

	/**
	 * Clears the stack and the run flags, then removes this survey's checkpoint file after
	 * releasing its media answers. activeQuestionStackIndex and the property answers are left as
	 * they are.
	 */
	public void resetSurvey(ReactorSection rs) {
		Console.println("Resetting survey " + surveyObject.getObjectId());

		surveyStartTime = -1;
		surveyFinished = false;
		surveyRunning = false;
		
		questionStack.clear();

		invalidateCheckpoint(surveyObject, rs, surveyHandler);
	}

	public SurveyExpressionEvaluator getExpressionEvaluator() {
		return expressionEvaluator;
	}

	public void setActiveQuestionStackIndex(int index) {
		activeQuestionStackIndex = index;
	}

	/**
	 * Returns null when the survey has no items. With an empty stack it starts from the first root
	 * item and sets the start time only if none was set, so a restarted run keeps its first start
	 * time. With questions already on the stack, as after resume, it makes the top entry active
	 * and returns it.
	 */
	public QuestionInstance startSurvey() {
		QuestionInstance current_item = null;

		if (surveyObject.surveyItemsRoot == null) {
			return null;
		}
		if (surveyObject.surveyItemsRoot.getSubItemCount() == 0) {
			return null;
		}


		surveyRunning = true;

		if (questionStack.size() == 0) {
			// no questions on stack
			if (surveyStartTime == -1) {
				surveyStartTime = System.currentTimeMillis();
			}
			activeQuestionStackIndex = -1;
			current_item = gotoItem(surveyObject.surveyItemsRoot, 0,
					new LoopState());
		} else {
			activeQuestionStackIndex = questionStack.size()-1;
			current_item = getActiveQuestion();
		}
		return current_item;
	}

	/**
	 * Logs and returns null when the active index is outside the stack, including -1 before
	 * anything was pushed.
	 */
	public QuestionInstance getActiveQuestion() {
		if (activeQuestionStackIndex < 0 || activeQuestionStackIndex >= questionStack.size()) {
			Console.println("getCurrentItem(): Question index out of range " + activeQuestionStackIndex);
			return null;
		}
		return (QuestionInstance) questionStack.get(activeQuestionStackIndex);
	}

	/**
	 * ArrayList.get throws IndexOutOfBoundsException when the stack is empty.
	 */
	public QuestionInstance getFirstQuestion() {
		return questionStack.get(0);
	}
	
	/**
	 * Searches down from whichever is lower, the active index or the top, so entries beyond the
	 * active one after going back are ignored. It returns the latest instance of the item, which
	 * for a looping item is its most recent iteration.
	 */
	public QuestionInstance getLastQuestionInstance(String qid) {

		QuestionInstance qi;
		int start_pos = questionStack.size() - 1;
		if (activeQuestionStackIndex < start_pos) {
			start_pos = activeQuestionStackIndex;
		}
		for (int i = start_pos; i >= 0; i--) {
			if (questionStack.get(i).itemId.equals(qid)) {
				qi = (QuestionInstance) questionStack.get(i);
				return qi;
			}
		}
		return null;
	}

	/**
	 * Below the top, for example after going back, it moves forward through existing entries and
	 * recurses past any that were never validated. At the top it continues in the item tree from
	 * the item after the active question's item in its parent folder, using that question's loop
	 * state. It returns null when there is no active question or its item can no longer be found.
	 */
	public QuestionInstance gotoNext() {
		//
		// Check if we have already navigated back
		//

		QuestionInstance current_item;
		if (activeQuestionStackIndex < questionStack.size() - 1) {
			Console.println("Going to next question in stack");

			activeQuestionStackIndex++;
			current_item = (QuestionInstance) questionStack
					.get(activeQuestionStackIndex);

			if (!current_item.isValidated()) {
				// Question was not validated - skip to the next item
				current_item = gotoNext();
			}
		}

		else {
			current_item = getActiveQuestion();

			//
			// We will follow the item hierarchy and goto
			// newly added item
			//
			if (current_item != null) {
				int itemindex  = -1;
				if (current_item.getSurveyItem() != null) {
					itemindex = current_item.getSurveyItem().parentFolder
						.indexOf(current_item.getSurveyItem()) + 1;
					current_item = gotoItem(
						current_item.getSurveyItem().parentFolder,
						itemindex, 
						getActiveLoopState());
				} else {
					current_item = null;
				}
			}
		}
		
		return current_item;
	}

	/**
	 * Keeps entering folders, stepping past items whose condition fails or whose preconditions say
	 * gotonext, and climbing out of finished folders, until one item is to be shown. That question
	 * is returned already pushed and marked validated. It returns null when the survey ends, when
	 * a precondition action takes over navigation, or when a folder cannot be found in its parent.
	 */
	public QuestionInstance gotoItem(CompassSurveyItem current_folder, int item_index, LoopState loop_state) {
		QuestionInstance current_item;
		Console.println("gotoItem(" + current_folder.itemId + "," + item_index
				+ ")");
		boolean paused_state = false;

		// A pending pause makes the first pass skip both the end-of-folder branch and the
		// folder-entry branch. The item at item_index is then evaluated directly, and the paused
		// instance is reused instead of being pushed again.
		if (pausedQuestionInstance != null) {
			paused_state = true;
		}

		while (true) {
			if (item_index >= current_folder.getSubItemCount() && !paused_state) {

				// end of folder or zero length folder
				QuestionInstance menu_question_instance = null;
				QuestionInstance cqi = null;
				boolean hasMenu = false;
				boolean is_current_folder = false;
				boolean is_silent_upload = false;
				// find the menu this folder was entered from
				ArrayList<QuestionInstance> removelist = new ArrayList<SurveyInstance.QuestionInstance>();
				for (int i=questionStack.size() -1; i >= 0; i--){
					cqi = (QuestionInstance) questionStack.get(i);

					String itemId = getInvokeTarget(cqi.getSurveyItem());
					ContentObject co = reactorSection.getObject(itemId);
					AnswerPacket menu_answer = cqi.getAnswer(cqi.mainAnswerId);


					if (co instanceof Menu){
						hasMenu = true;
						menu_question_instance = cqi;
						Menu menu = (Menu) co;
						is_silent_upload = menu.getBooleanProperty("use_silent_upload", false);
						TargetedMenuItem menuitems[] = menu.menuItems;
						for (int j=0; j<menuitems.length; j++){
							TargetedMenuItem tmi = menuitems[j];
							MenuItem mi = (MenuItem) reactorSection.getObject(tmi.itemId);
							// Builds the key "menuId.itemId.stateId" with the state defaulting to
							// 1. A menu with id m, item 4 and no state gives "m.4.1", which is
							// compared case-insensitively with the menu question's main answer to
							// find the chosen item.
							String menu_id = menu.getProperty("ls-menu-id");
							String menuitem_id = mi.getProperty("ls-item-id");
							String state_id = mi.getProperty("ls-state-id");
							if (state_id == null) state_id = "1";
							String menu_item_state_id = menu_id + "." + menuitem_id + "." +state_id;
							if (menu_item_state_id.equalsIgnoreCase(menu_answer.inputAnswer)){
								// The chosen item's ls-target-folder is resolved first as a
								// function, then as an item reference. The folder counts as
								// entered from this menu only when the result names the folder
								// just finished.
								String resolved_value = mi.getProperty("ls-target-folder");
								resolved_value = expressionEvaluator.resolveFunction(resolved_value, false, null).valueStr;
								resolved_value = resolveItemReference(resolved_value);
								if (current_folder.itemId.equalsIgnoreCase(resolved_value)){
									is_current_folder = true;
									break;
								}
							}
						}
					}
					if (hasMenu)
						break;

					if (!(co instanceof Menu)){
						removelist.add(cqi);
					}

				}
				// A folder entered from a menu ends a sub-run, not the survey. The answers are
				// saved with entry type "complete", an upload target is invoked and the handler is
				// told the survey finished. The menu question then becomes active again with a
				// fresh start time.
				if (hasMenu && is_current_folder){
					String current_entry_type = entryType;
					// entryType is "complete" only while the answer packet is built and is
					// restored afterwards, so later saves keep their own entry type.
					entryType = "complete";
					//save survey
					AnswerPacket ap = getSurveyAnswerPacket(true);
					//move global answers to main answerstate
					if (menu_question_instance != null){
						// Answers whose id starts with GLOBAL: are copied from the questions about
						// to be removed onto the menu question. "cvar" becomes "var" so that
						// clearPostAnswerVariables does not drop them when the menu gets a new
						// main answer. This happens after the packet above was built.
						for (QuestionInstance qi : removelist){
							for (AnswerPacket qap : qi.answerList.answerPackets){
								if (qap.answerId.startsWith("GLOBAL:")){
									AnswerPacket new_ap = new AnswerPacket(qap);
									if (new_ap.answerSection.equals("cvar")){
										new_ap.answerSection = "var";
									}

									menu_question_instance.setAnswer(new_ap);
								}
							}
						}
					}
					SurveyFileStore.saveSurvey(ap, surveyStartTime,
							surveyObject.getObjectId());

					// The menu's use_silent_upload property chooses which of the two upload
					// targets is invoked.
					if (is_silent_upload){
						reactorSection.invokeTarget("try_upload_survey_survey_menu_silent");
					} else {
						reactorSection.invokeTarget("try_upload_survey_survey_menu");

					}

					surveyHandler.surveyFinished(reactorSection, this);

					entryType = current_entry_type;
					//reset pause resume times
					resetSurveyPauseResumeTimeStamps();
					// Removes the finished folder's questions so the menu question is back on top
					// and active, then returns it for display.
					if (removelist != null){
						for (int j=0;j<removelist.size();j++)
							questionStack.remove(removelist.get(j));
						activeQuestionStackIndex = questionStack.size() -1;
						current_item =(QuestionInstance) questionStack.get(questionStack.size() -1);
						surveyStartTime = System.currentTimeMillis();
						return current_item;
					}				
				}
				// Running past the end of the root folder finishes the survey and deletes its
				// checkpoint.
				if (current_folder == surveyObject.surveyItemsRoot) {
					// reached end of survey
					Console.println("Reached end of survey");
					surveyFinished = true;
					surveyRunning = false;
					invalidateCheckpoint(surveyObject, getSection(), surveyHandler);
					return null;
				}

				Console.println("Exiting folder " + current_folder.alias);

				//
				// Check if we are leaving a looping folder
				//
				if (current_folder.isLoopingFolder(this)) {
					//
					// We've reached end of loop
					//
					Console.println("Reached end of looping folder " + current_folder.alias);
					loop_state = loop_state.endLoopIteration(this, current_folder);

					//
					// Check if the loop still exists -> try again
					//
					if (loop_state.loopExists(current_folder)) {
						Console.println("New loop iteration started for " + current_folder.alias);

						if (current_folder.getOrder().equals(ORDER_RANDOMIZED)) {
							current_folder = randomizeItemOrder(current_folder, loop_state);
						}
						item_index = 0;
						Console.println("restarting gotoItem(" + current_folder.itemId
								+ "," + item_index + ")");
						continue;				

					} else {
						Console.println("Ended loop " + current_folder.alias);
					}
				}

				//
				// Go up one level and start looking again
				//
				item_index = current_folder.parentFolder
						.indexOf(current_folder);

				if (item_index == -1) {
					Console.println("ERROR: Could not find index in parent");
					return null;
				}
				current_folder = current_folder.parentFolder;
				item_index++;
				continue;			
			}

			CompassSurveyItem item = current_folder.getSubItem(item_index);

			if (item.isFolder() && !paused_state) {

				// startLoop returns the very same LoopState object when the folder should not loop
				// now, which is read as "skip this folder". Any other object means a new loop was
				// started, and the folder is entered with that state.
				if (item.isLoopingFolder(this)) {
					//
					// Entering folder that loops
					//
					Console.println("Entering looping folder " + item.alias);
					LoopState initial_loop_state = loop_state;
					loop_state = loop_state.startLoop(this, item);
					if (loop_state == initial_loop_state) {
						// item not looped
						item_index++;
						continue;
					} 

				} else {
					Console.println("Entering folder " + item.alias);

				}

				//
				// We'll enter this folder
				//
				if (item.getOrder().equals(ORDER_RANDOMIZED)) {
					item = randomizeItemOrder(item, loop_state);
				}

				current_folder = item;
				item_index = 0;
				Console.println("restarting gotoItem(" + current_folder.itemId + "," + item_index + ")");
				continue;
			} else {

				//
				// The current item is not a folder, check if we should show it
				//
				boolean eval = ExpressionEvaluator.validateItemCondition(this, item); 

				Console.println("Validating " + item.getCondition() + " = " + eval);

				if (!eval) {
					paused_state = false;
					item_index++;
					continue;
				}

				// Resume with the paused question instance if there is one
				current_item = pausedQuestionInstance;


				// Push question onto the stack if it's not already on it
				if (!paused_state) {
					// A new instance gets a loop-prefixed main answer id, so each loop iteration
					// of the same item keeps its own answer.
					current_item = new QuestionInstance(item.itemId,
							loop_state.getPrefixedAnswerId(item.itemId),
							loop_state);
					questionStack.add(current_item);
					activeQuestionStackIndex = questionStack.size() - 1;
				}
				
				pausedQuestionInstance = null;
				paused_state = false;
				
				// The position is saved before preconditions run. An action that hands control to
				// the UI and returns null can then resume at this item through the paused fields.
				pausedCurrentFolder = current_folder;
				pausedItemIndex = item_index;
				pausedLoopState = loop_state;
				
				// null means a precondition action took over and the walk stops. gotonext leaves
				// the pushed instance unvalidated, so gotoNext and gotoPrevious later pass over
				// it. show, or any unknown action, displays the item.
				String action = evaluatePreConditions(item);

				if (action == null) {
					// Precondition handler will take care of getting the
					// next item
					return null;
				} else {
					if (action.equals(CONDITION_ACTION_GOTONEXT)) {
						// Go to next item in loop...
						item_index++;
					} else if (action.equals(CONDITION_ACTION_SHOW)) {
						// Show the question
						break;
					} else {
						Console.println("Warning: Action unknown " + action
								+ ", showing question anyway");
						break;
					}
				}
			}
		}

		// Mark that this item has been through a precondition check
		current_item.setValidated(true);
		return current_item;
	}

	/**
	 * Shuffles the folder's subItems array in place, swapping each position i with round(random ×
	 * (n − 1)); for n = 3 the target is 0, 1 or 2. It then stores the resulting order in
	 * surveyPropertyAnswers under "randorder." plus the loop-prefixed folder id. Non-folders are
	 * returned unchanged.
	 */
	public CompassSurveyItem randomizeItemOrder(CompassSurveyItem item,	LoopState loop_state) {
		Random rand = new Random();
		CompassSurveyItem sub_items[] = item.subItems;

		if (!item.isFolder()) {
			return item;
		}

		for (int i = 0; i < item.getSubItemCount(); i++) {
			int new_index = Math.round(rand.nextFloat()
					* (item.getSubItemCount() - 1));
			if (new_index != i) {
				CompassSurveyItem item_temp = sub_items[i];
				sub_items[i] = sub_items[new_index];
				sub_items[new_index] = item_temp;
			}
		}

		// Joins the ids with commas and no trailing comma. A folder with items a, b, c shuffled to
		// c, a, b stores "c,a,b", which setRandomizedOrderFromAnswer reads back.
		String item_ids = "";
		for (int i = 0; i < item.getSubItemCount(); i++) {
			if (i == (item.getSubItemCount() -1)){
				item_ids += sub_items[i].itemId;
			}else{
				item_ids += sub_items[i].itemId +",";
			}
			
		}

		String section_id = surveyObject.getAnswerSectionId();
		AnswerPacket ap = new AnswerPacket(section_id, "randorder." + loop_state.getPrefixedAnswerId(item.itemId), item_ids);
		surveyPropertyAnswers.setAnswerPacket(ap);

		return item;
	}

	// Check if we need to end the active loop (if it exists)
	public LoopState checkAndEndLoop(CompassSurveyItem goto_item) {
		LoopState loop_state = getActiveLoopState();

		if (goto_item != null) {
			CompassSurveyItem current_folder = getActiveQuestion().getSurveyItem().parentFolder;
			do {
				if (current_folder.parentFolder == null) {
					break;
				}
				if (current_folder.equals(goto_item.parentFolder)) {
					break;
				}

				if (current_folder.isLoopingFolder(this)) {
					// leaving a looping folder
					
					loop_state = loop_state.endLoopIteration(this, current_folder, true);
					Console.println("Ended loop " + current_folder.alias);
				}
				current_folder = current_folder.parentFolder;
			} while (true);
		}
		
		return loop_state;
	}
	
	public QuestionInstance gotoPrevious() {
		return gotoPrevious(false);
	}

	/**
	 * With pop_question_stack, the top instance is removed and its media answers released; without
	 * it, only the active index moves down, and later entries stay for gotoNext. Both modes
	 * recurse past unvalidated entries. Stepping before the first question stops the run and
	 * deletes the checkpoint. Anonymous surveys instead keep their first question and just return
	 * null.
	 */
	public QuestionInstance gotoPrevious(boolean pop_question_stack) {
		QuestionInstance current_item;

		if (pop_question_stack) {
			if (questionStack.size() == 0) {
				Console.println("gotoPrevious(): Already at the beginning, cannot go back");
				return null;
			}

			if (questionStack.size() == 1 && getSurveyHandler().isAnonymousSurvey) {
				// anonymous surveys keep their first question
				Console.println("gotoPrevious(): Reached beginning of survey");
				return null;
			}

			QuestionInstance qi = questionStack
					.remove(questionStack.size() - 1);
			if (qi != null) {
				qi.releaseAnswerPackets();
			}
			int old_activeQuestionStackIndex = activeQuestionStackIndex;
			activeQuestionStackIndex = questionStack.size() - 1;

			if (activeQuestionStackIndex == -1) {
				// first question -> beginning of survey
				Console.println("gotoPrevious(): Reached beginning of survey");
				if (getSurveyHandler().isAnonymousSurvey) {
					activeQuestionStackIndex = old_activeQuestionStackIndex;
					return null;
				}
				surveyRunning = false;
				invalidateCheckpoint(surveyObject, getSection(), surveyHandler);
				return null;
			}

			Console.println("gotoPrevious(): Popping stack to previous question");
		} else {
			activeQuestionStackIndex--;

			if (activeQuestionStackIndex < 0) {
				// first question -> beginning of survey
				Console.println("gotoPrevious(): Reached beginning of survey");
				if (getSurveyHandler().isAnonymousSurvey) {
					activeQuestionStackIndex++;
					return null;
				}
				surveyRunning = false;
				invalidateCheckpoint(surveyObject, getSection(), surveyHandler);

				activeQuestionStackIndex = -1;
				return null;
			}

			Console.println("gotoPrevious(): Going back to stack position " + activeQuestionStackIndex);
		}

		current_item = (QuestionInstance) questionStack.get(activeQuestionStackIndex);

		if (!current_item.isValidated()) {
			current_item = gotoPrevious(pop_question_stack);
		}

		return current_item;
	}

	/**
	 * A fresh, empty LoopState stands in when no question is active, as at survey start.
	 */
	public LoopState getActiveLoopState() {
		return (activeQuestionStackIndex < 0) || (activeQuestionStackIndex > questionStack.size() - 1)
				? new LoopState()
				: ((QuestionInstance) questionStack.get(activeQuestionStackIndex)).loopState;
	}

	/**
	 * Searches down from the active question for the nearest one whose innermost loop is
	 * folder_id. Returns null when none matches.
	 */
	public LoopState getLastLoopState(String folder_id) {
		LoopState loopState;
		int i = activeQuestionStackIndex;
		while (i >= 0) {
			String innermost_loop_id = ((QuestionInstance) questionStack.get(i)).loopState.getInnermostLoopId();
			if (innermost_loop_id != null && innermost_loop_id.equals(folder_id)) {
				loopState = ((QuestionInstance) questionStack.get(i)).loopState;
				return loopState;
			}
			i--;
		}

		return null;
	}

	public QuestionInstance gotoItem(String item_id) {
		return gotoItem(surveyObject.surveyItemsRoot.findQuestion(item_id));
	}

	/**
	 * Jumps to an item anywhere in the tree. Loops the jump leaves are closed first, then gotoItem
	 * runs from the item's own index in its parent, so the item's condition and preconditions
	 * still apply.
	 */
	public QuestionInstance gotoItem(CompassSurveyItem item) {
		QuestionInstance current_item;
		if (item == null) {
			Console.println("Goto error, could not find item.");
			return null;
		}

		// End any loops that are left by jumping to the item
		LoopState activeLoopState = checkAndEndLoop(item);
		
		current_item = gotoItem(item.parentFolder, item.parentFolder.indexOf(item), activeLoopState);
		

		
		return current_item;
	}

	/**
	 * Setting a main answer discards every stack entry above the active one and clears the active
	 * question's cvar variables. When the new packet replaces a different media packet, the old
	 * file is released in answer storage.
	 */
	public void setActiveQuestionMainAnswer(AnswerPacket ap) {
		truncateQuestionStack(activeQuestionStackIndex);
		if (getActiveQuestion() == null) {
			Console.println("Cannot set answer, no active question");
		}

		//
		// Remove any post-answer variables
		//
		clearPostAnswerVariables();

		AnswerPacket old_ap = getActiveQuestion().setMainAnswer(ap);
		if (old_ap instanceof MediaAnswerPacket && old_ap != ap) {
			MediaAnswerPacket map = (MediaAnswerPacket) old_ap;
			getSection().getReactorController().getAnswerStorage().releaseAnswer(map.getFilePath());
		}
	}

	/**
	 * Also truncates the entries above the active question before storing the sub-answer.
	 */
	public void setActiveQuestionSubAnswer(AnswerPacket ap) {
		truncateQuestionStack(activeQuestionStackIndex);
		if (getActiveQuestion() == null) {
			Console.println("Cannot set answer, no active question");
		}
		getActiveQuestion().setAnswer(ap);

	}

	private void clearPostAnswerVariables() {
		QuestionInstance qi = getActiveQuestion();

		if (qi != null) {
			qi.answerList.clearCVars();
		}
	}

	/**
	 * Variables are stored as answer packets on the active question. clear_on_answer puts them in
	 * section "cvar", which is cleared the next time a main answer is set; "var" variables stay.
	 */
	public void setVariable(String name, String value, boolean clear_on_answer) {
		Console.println("Setting variable " + name + "=" + value);
		AnswerPacket ap = new AnswerPacket(clear_on_answer ? "cvar" : "var",
				name, value);
		setActiveQuestionSubAnswer(ap);
	}

	/**
	 * The argument is the highest index kept, not a size. With 5 entries, truncateQuestionStack(2)
	 * removes indices 4 and 3 and keeps 0 to 2, and -1 empties the stack. Each removed entry
	 * releases its media answers.
	 */
	public void truncateQuestionStack(int size) {
		for (int i = questionStack.size() - 1; i > size; i--) {
			Console.println("Truncating stack, removing index " + i);
			QuestionInstance qi = questionStack.remove(i);
			if (qi != null) {
				qi.releaseAnswerPackets();
			}
		}
	}

	/**
	 * Matches answer ids ending in "." plus the given id, so "q5" finds an answer stored as "x.q5"
	 * on any entry, whatever its loop prefix. A reset marker found first hides older answers and
	 * yields null. After the stack, the dotted id is looked up through getAnswer.
	 */
	public AnswerPacket getAnswerIgnoringLoop(String question_id) {
		AnswerPacket ap;
		
		if (!question_id.startsWith(".")) {
			question_id = "." + question_id;
		}

		int start_pos = questionStack.size() - 1;
		if (activeQuestionStackIndex < start_pos) {
			start_pos = activeQuestionStackIndex;
		}
		for (int i = start_pos; i >= 0; i--) {
			ap = questionStack.get(i).getAnswerEndingWith(question_id);
			if (isResetAnswerPacket(ap)) {
				return null;
			}
			if (ap != null) {
				return ap;
			}
		}

		// look in survey properties
		ap = getAnswer(question_id);

		if (ap == null){
			ap = null;
		}

		return ap;
	}

	/**
	 * Searches the stack from the active position down, then the survey property answers. Last, it
	 * returns the main answer of the latest instance whose item id equals answer_id. A reset
	 * marker met at any of these steps yields null.
	 */
	public AnswerPacket getAnswer(String answer_id) {
		AnswerPacket ap;

		int start_pos = getQuestionStackStartSearchPos();
		for (int i = start_pos; i >= 0; i--) {
			
			ap = questionStack.get(i).getAnswer(answer_id);
			if (isResetAnswerPacket(ap)) {
				return null;
			}
			if (ap != null) {
				return ap;
			}
		}

		// look in survey properties
		ap = surveyPropertyAnswers.getAnswer(answer_id);

		if (isResetAnswerPacket(ap)) {
			ap = null;

		} else if (ap == null){
			//
			// Second round
			//
			QuestionInstance qi = getLastQuestionInstance(answer_id);
			if (qi != null) {
				ap = qi.getMainAnswer();
				if (isResetAnswerPacket(ap)) {
					return null;
				}
				if (ap != null) {
					return ap;
				}
			}
			Console.println("Answer " + answer_id + " not found");
			ap = null;
		}

		return ap;
	}


	/**
	 * Returns the lower of the top index and the active index. With 5 entries and active index 2
	 * the result is 2; with no active question it is -1, so searches starting here skip the stack.
	 */
	public int getQuestionStackStartSearchPos() {
		int start_pos = questionStack.size() - 1;
		
		if (activeQuestionStackIndex < start_pos) {
			start_pos = activeQuestionStackIndex;
		}
		return start_pos;
	}	
	
	/**
	 * Builds the packet that is saved or uploaded. It holds start and end times, respondent id,
	 * time zone id and current offset in milliseconds, revision, wave and entry type, then the
	 * additional-answers entries, the property answers, and each entry's answers from bottom to
	 * top. A plugin hook may change the list before reset markers are removed. With
	 * delete_offline_data it also calls Re4ctorLocationManager.deleteGPSLocation().
	 */
	public AnswerPacket getSurveyAnswerPacket(boolean delete_offline_data) {
		String section_id = surveyObject.getAnswerSectionId();

		AnswerList answers = new AnswerList();

		// Start and end times
		answers.setAnswerPacket(new AnswerPacket(section_id, "ClientStartTime",
				Long.toString(surveyStartTime)));
		answers.setAnswerPacket(new AnswerPacket(section_id, "ClientEndTime",
				Long.toString(System.currentTimeMillis())));

		// Respondent ID
		if (respondentId == null) {
			String user_id = LumiCompassLibPlugin.getUserId();
			if (user_id != null) {
				respondentId = user_id;
			}
		}
		if (respondentId != null) {
			answers.setAnswerPacket(new AnswerPacket(section_id,
					"RespondentId", respondentId));
		}

		// Timezone of client
		answers.setAnswerPacket(new AnswerPacket(section_id, "ClientTz",
				TimeZone.getDefault().getID()));
		answers.setAnswerPacket(new AnswerPacket(section_id, "ClientTzOfs",
				Integer.toString(TimeZone.getDefault()
						.getOffset(System.currentTimeMillis()))));

		answers.setAnswerPacket(new AnswerPacket(section_id,
				"SurveyRevision", String.valueOf(surveyObject.getRevision())));

		answers.setAnswerPacket(new AnswerPacket(section_id, "SurveyWave",
				String.valueOf(surveyObject.getWave())));
		
		answers.setAnswerPacket(new AnswerPacket(section_id, "EntryType",
				getEntryType()));
		
		// additional-answers is a comma-separated list of name=value pairs, read from the survey
		// property or, failing that, from its XML element. Entries without "=" are skipped.
		String additional_props =  surveyObject.getProperty("additional-answers");
		if (additional_props == null){
			additional_props = surveyObject.xmlElement.getPropertyValue("additional-answers");
		}
		
		if (additional_props != null){
			String proplist[] = ReactorController.splitString(additional_props, ",");
			for (int i=0;i<proplist.length;i++){
				int eqsign = proplist[i].indexOf('=');
				if (eqsign != -1){
					String name = proplist[i].substring(0, eqsign);
					String value = proplist[i].substring(eqsign+1);
					// value can be a variable like $name
					if (value.startsWith("$")){
						String retval = null;
						// get value from the section listeners
						for (SectionListener sl : reactorSection.getReactorController().sectionListeners){
							retval = sl.getTextVariable(value, reactorSection);
							if (retval != null){
								value = retval;
								break;
							}
						}
						if (retval == null){
							// get properties directly from section
							value = reactorSection.getPropertyValue(value.substring(1));
						}
					}
					if (value != null){
						answers.setAnswerPacket(new AnswerPacket(section_id, name, value));
					}
				}
			}
		}

		answers.setAnswers(surveyPropertyAnswers);

		Iterator<QuestionInstance> i = questionStack.iterator();
		while (i.hasNext()) {
			QuestionInstance instance = (QuestionInstance) i.next();
			answers.setAnswers(instance.answerList);
		}

		// Call hook to allow plugins to change the value
		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		hook_data.put("survey_instance", this);
		hook_data.put("answers", answers);
		reactorSection.getReactorController().getHookManager().throwHook("compassGetSurveyAnswerPacket", hook_data);

		// Reset markers are removed after the hook, so no marker added by any step remains in the
		// returned packet.
		ListIterator<AnswerPacket> iterator = answers.answerPackets.listIterator();
		while (iterator.hasNext()) {
			AnswerPacket ap = iterator.next();
			if (isResetAnswerPacket(ap)) {
				iterator.remove();
			}
		}
		if (delete_offline_data){
			Re4ctorLocationManager.deleteGPSLocation();
		}
		return new AnswerPacket(section_id, surveyObject.getSurveyId(), answers.getAnswerArray());
	}

	/**
	 * Returns the newest value of a variable from the active position down, or default_value when
	 * none is found. A "cvar" on the question where the search starts is passed over unless that
	 * question is running its postconditions.
	 */
	public String getVariable(String name, String default_value) {
		QuestionInstance qi;
		AnswerPacket ap;

		int start_pos = getQuestionStackStartSearchPos();
		for (int i = start_pos; i >= 0; i--) {
			qi = (QuestionInstance) questionStack.get(i);
			ap = qi.getAnswer(name);
			if (ap != null) {
				if (!(i == start_pos && ap.answerSection.equals("cvar") && !qi.isDoingPostconditions)) {
					default_value = ap.asString();
					break;
				}
			}
		}

		return default_value;
	}

	/**
	 * Collects every variable whose id starts with prefix, from the active position down, using
	 * the same cvar rule as getVariable. remove_prefix strips the prefix from the keys, so prefix
	 * "p_" turns "p_age" into "age".
	 */
	public Map<String, String> getVariablesWithPrefix(String prefix, boolean remove_prefix) {
		QuestionInstance qi;
		Map<String, String> vars = new HashMap<String, String>();

		int start_pos = getQuestionStackStartSearchPos();
		for (int i = start_pos; i >= 0; i--) {
			qi = (QuestionInstance) questionStack.get(i);
			AnswerPacket[] answer_packets = qi.getAnswerArray();

			for (int j=0; j < answer_packets.length; j++) {
				AnswerPacket ap = answer_packets[j];

				if (!(i == start_pos && ap.answerSection.equals("cvar") && !qi.isDoingPostconditions)) {
					if (ap.answerId.startsWith(prefix)) {
						String s = remove_prefix?ap.answerId.substring(prefix.length()):ap.answerId;
						String value = ap.asString();
						vars.put(s, value);
					}
				}
			}
		}

		return vars;
	}


	/**
	 * Counts answers for a reference "alias" or "alias.sub", split at the first dot. The count is
	 * returned as a string, and "0" is returned when there is no answer.
	 */
	public String getAnswerCount(String qref) {
		AnswerPacket ap;
		String subref = null;
		int dotpos;
		String mainref = qref;
		
		dotpos = qref.indexOf(".");
		if (dotpos != -1) {
			subref = qref.substring(dotpos+1);
			mainref = qref.substring(0, dotpos);
		}
		String ans_id = resolveItemReference(mainref);
		
		ap = getAnswer(ans_id);
		
		if (ap == null) {
			return "0";
		} else {
			ContentObject cobj;

			// For a grid answer with a sub reference, the grid resolves the row, and the cell's
			// comma-separated value is counted; "2,5,7" gives 3.
			if (subref != null && GridQuestion.isGridAnswerPacket(ap)) {
				// Single cell option
				cobj = reactorSection.getObject(getInvokeTarget(ans_id));
				
				if (cobj instanceof GridQuestion) {
					GridQuestion gq = (GridQuestion) cobj;
					subref = gq.resolveRowReference(subref);
				}

				AnswerPacket subans = ap.getAnswerPacketWithObjectId(ans_id + "." + subref);
				
				if (subans != null && subans.inputAnswer != null) {
					String s[] = subans.inputAnswer.split(",");
					return String.valueOf(s.length);
				} else {
					return "0";
				}
			}

			
			// For a type 37 packet whose "type" sub-packet is multiple_text or multiple_numeric, a
			// sub reference counts the characters of that sub-answer's text.
			if (subref != null && ap.getType() == 37) {
				// grab type
				AnswerPacket type_ap = ap.getAnswerPacketWithObjectId("type");
				if (type_ap != null) {
					String type_str = type_ap.asString();
					if (type_str.equals("multiple_text") || type_str.equals("multiple_numeric")) {
						//get subanswer string
						AnswerPacket subans = ap.getAnswerPacketWithObjectId(ans_id + "." + subref);
						
						if (subans != null && subans.inputAnswer != null) {
							return String.valueOf(subans.inputAnswer.length());
						} else {
							return "0";
						}
					}
				}
			}


			// Simple-cell option
			if (ap.getType() == 45) {
				return String.valueOf(ap.getAmountOfAnsweredSelections());

			} if (ap.getType() == 37) {
				// grab type
				AnswerPacket type_ap = ap.getAnswerPacketWithObjectId("type");
				if (type_ap == null) {
					return String.valueOf(ap.ansPackets == null ? 0 : ap.ansPackets.length);
				}
					
				String type_str = type_ap.asString();
				if (type_str.equals("multiple_text") || type_str.equals("multiple_numeric")) {
					int count = 0;
					for (ReactorPacket rp : ap.ansPackets) {
						if (rp instanceof AnswerPacket) {
							AnswerPacket subap = (AnswerPacket) rp;
							if (!subap.answerId.equals("type")
									&& !subap.answerId.endsWith("sumtotarget")
									&& subap.inputAnswer != null
									&& subap.inputAnswer.length() > 0) {
								count++;
							}
						}
					}
					return String.valueOf(count);
				}
			}

			
			if (ap.getType() == 9) {
				if (ap.inputAnswer.length() <= 0) {
					return "0";
				}
				cobj = reactorSection.getObject(getInvokeTarget(ans_id));
				if (cobj != null && (cobj instanceof MultiChoiceInput)) {
					if (ap.inputAnswer != null) {
						String s[] = ap.inputAnswer.split(",");
						return String.valueOf(s.length);
					}
				} 

			}
			return "1";
		}
	}
	
	public void dumpSurveyStatus() {
		QuestionInstance qi;

		Console.println("Survey instance " + surveyObject.getObjectId()
				+ " status:");
		Iterator<QuestionInstance> i = questionStack.iterator();
		while (i.hasNext()) {
			qi = (QuestionInstance) i.next();

			Console.println(qi.getSurveyItem().alias + " (id: " + qi.itemId
					+ ") Answer: " + qi.answerList.getAnswerInfoString());
		}
	}

	/**
	 * "#id" yields id directly. Otherwise the alias is looked up in the tree and its item id
	 * returned, or "" when the alias is unknown.
	 */
	public String resolveItemReference(String item_ref) {
		if (item_ref.startsWith("#")) {
			// Mapped to string representation
			return item_ref.substring(1);
		}

		CompassSurveyItem si = surveyObject.surveyItemsRoot
				.findByAlias(item_ref);
		if (si != null) {
			return si.itemId;
		}

		return "";
	}

	/**
	 * Accepts the same reference forms as resolveItemReference but returns the item itself, or
	 * null.
	 */
	public CompassSurveyItem getItemByReference(String item_ref) {
		if (item_ref.startsWith("#")) {
			// Mapped to string representation
			return surveyObject.surveyItemsRoot.findQuestion(item_ref.substring(1));
		}

		return surveyObject.surveyItemsRoot.findByAlias(item_ref);
	}

	// resolve choice reference to item id
	// if reference is found in another question, item id will also point to this question
	public String resolveChoiceReference(String item_id, String choice_ref) {
		// For "q2:yes" while resolving for another question, q2 is found by reference or id, "yes"
		// is resolved recursively within q2, and the result is "q2id:" plus that choice id. Within
		// q2 itself the prefix is dropped. An unknown question returns the whole reference
		// unchanged, and so does an unknown alias.
		if (choice_ref.contains(":")) {
			String parts[] = choice_ref.split(":", 2); // <item_reference>:<choice_reference>
			
			// find referenced question by reference, then by item id
			CompassSurveyItem si = surveyObject.surveyItemsRoot.findQuestionByReference(parts[0]);
			if (si == null) si = surveyObject.surveyItemsRoot.findQuestion(parts[0]);
			
			if (si == null) {
				// item_id not found -> return full reference
				return choice_ref;
			}
			
			if (!item_id.equals(si.itemId)) {
				// resolve the choice within the referenced question
				String orig_ref = resolveChoiceReference(si.itemId, parts[1]);
				return si.itemId + ":" + orig_ref;
			}
			
			// parse choice reference itself
			choice_ref = parts[1];
		} else if (choice_ref.startsWith("#")) {
			// Mapped to string representation
			return choice_ref.substring(1);
		}

		ContentObject cobj = reactorSection.getObject(getInvokeTarget(item_id));
		if (cobj != null) {
			MenuItem items[] = null;
			if (cobj instanceof ChoiceInput) {
				items = ((ChoiceInput) cobj).choiceItems;
			} else if (cobj instanceof MultiChoiceInput) {
				items = ((MultiChoiceInput) cobj).choiceItems;
			}

			if (items != null) {
				for (MenuItem mi : items) {
					String alias = mi.getProperty("alias");
					if (alias != null) {
						if (alias.equals(choice_ref)) {
							return mi.getObjectId();
						}
					}
				}
			}
		}

		return choice_ref;
	}

	/**
	 * Returns the alias property of the choice with that numeric id, or null when none matches.
	 */
	public String getChoiceItemAlias(MenuItem choice_items[], int item_id) {
		for (int i = 0; i < choice_items.length; i++) {
			if (choice_items[i].getNumericId() == item_id) {
				return choice_items[i].getProperty("alias");
			}
		}
		return null;
	}
	
	public String getChoiceItemAlias(MenuItem choice_items[], String item_id) {
		for (int i = 0; i < choice_items.length; i++) {
			if (choice_items[i].getObjectId().equals(item_id)) {
				return choice_items[i].getProperty("alias");
			}
		}
		return null;
	}


	/**
	 * Uses the item's own invoke target attribute when it has one, else "surveyObjectId.itemId". A
	 * null item yields null.
	 */
	public String getInvokeTarget(CompassSurveyItem item) {
		if (item == null) {
			return null;
		}

		String target = item.getInvokeTargetAttribute();
		if (target != null) {
			return target;
		}

		// Use default general naming scheme
		String item_target = surveyObject.objectId + "." + item.itemId;
		return item_target;
	}

	public String getInvokeTarget(String item_id) {
		return getInvokeTarget(surveyObject.surveyItemsRoot.findQuestion(item_id));
	}

	/**
	 * Adds start_index to the loop count from the active loop state, for the named loop or for the
	 * innermost active loop. Returns -1 when loop_id is null and no loop is active.
	 */
	public int getLoopCount(String loop_id, int start_index) {
		String innermost_loop_id;
		LoopState state = getActiveLoopState();

		if (loop_id != null) {
			innermost_loop_id = resolveItemReference(loop_id);
		} else {
			innermost_loop_id = state.getInnermostLoopId();
			if (innermost_loop_id == null) {
				return -1;
			}
		}

		return start_index + state.getLoopCount(innermost_loop_id);
	}

	public String evaluatePreConditions(CompassSurveyItem item) {

		Console.println("Evaluating pre-conditions for " + item.alias);

		BinaryXmlElement[] elements = item.xmlElement
				.getSubElements(XML_ELEMENT_PRECONDITION);
		return evaluateConditions(elements);
	}

	public void evaluateAutoCondition(CompassSurveyItem item, String transition_action){
		Console.println("Evaluating audo-conditions for " + item.alias);
		BinaryXmlElement[] elements = item.xmlElement
			.getSubElements(XML_ELEMENT_AUTOCONDITION);
		evaluateAutoCondition(elements, transition_action);
		
	}
	/**
	 * With no active question it answers gotonext. isDoingPostconditions is true only while the
	 * conditions are evaluated, which lets getVariable see the question's own cvars during that
	 * time.
	 */
	public String evaluatePostConditions() {
		QuestionInstance qi = getActiveQuestion();

		if (qi == null) {
			return "gotonext";
		}

		Console.println("Evaluating post-conditions for "
				+ qi.getSurveyItem().alias);
		qi.isDoingPostconditions = true;
		String s = evaluateConditions(qi.getSurveyItem().xmlElement
				.getSubElements(XML_ELEMENT_POSTCONDITION));
		qi.isDoingPostconditions = false;
		return s;
	}
	
	public boolean evaluateCondition(String condition) {
		return expressionEvaluator.expressionResolver.evaluateExpression(condition, null);
	}

	/**
	 * Only the first autocondition element is used, and only when its then attribute starts with
	 * "goto(". A "previous" transition swaps the action to gotoprevious. The delay defaults to 50.
	 * Otherwise the existing bean is left untouched.
	 */
	public void evaluateAutoCondition(BinaryXmlElement autoconditions[], String transition_action){
		int delay_attribute;
		Timer timer;
		
		if (autoconditions == null || autoconditions.length < 1) {
			return;
		}

		BinaryXmlElement condition = autoconditions[0];
		String if_attribute = condition.getAttribute("if", null);
		String then_attribute = condition.getAttribute("then", null);
		if (then_attribute != null && then_attribute.startsWith("goto(")){
			// we have an autocondition, now wait for the specified "goto" (on next question) 
			if ("previous".equals(transition_action)) {
				then_attribute = "gotoprevious";				
			}
			delay_attribute = condition.getIntAttribute("delay", 50);
			timer = this.reactorSection.getReactorController().getTimer();
			autoConditionBean = new AutoConditionBean(if_attribute, then_attribute, delay_attribute, timer, this.reactorSection);
		}
	}
	
	public AutoConditionBean getAutoConditionBean(){
		return autoConditionBean;
	}
	
	public AutoConditionBean removeAutoConditionBean(){
		AutoConditionBean auto_condition_bean = autoConditionBean;
		autoConditionBean = null;
		return auto_condition_bean;
	}

	/**
	 * Runs the condition elements in order and returns the first result that is not "continue":
	 * "show", "gotonext", or null when an action handed control elsewhere. It returns "show" when
	 * every condition passes. Saved indices let a later call skip conditions and actions already
	 * done.
	 */
	public String evaluateConditions(BinaryXmlElement conditions[]) {
		boolean result;

		// increase these on each run...
		int pre_condition_loop_index = 0;
		// The saved resume points are copied into locals and cleared at once, so they affect only
		// this one evaluation.
		int pre_condition_index = preConditionIndex;
		if (preConditionIndex != -1) {
			preConditionIndex = -1;
		}
		int pre_condition_loop_multi_index = preConditionMultiIndex;
		if (preConditionMultiIndex != -1) {
			preConditionMultiIndex = -1;
		}

		int post_condition_loop_index = 0;
		int post_condition_index = postConditionIndex;
		if (postConditionIndex != -1) {
			postConditionIndex = -1;
		}
		int post_condition_loop_multi_index = postConditionMultiIndex;
		if (postConditionMultiIndex != -1) {
			postConditionMultiIndex = -1;
		}
		
		// postCondition -> [gotolink(ssss,1);gotolink(sdfsdf,1);gotolink(s,1)]
		//
		for (int c = 0; c < conditions.length; c++) {
			BinaryXmlElement condition = conditions[c];

			String if_attrib = condition.getAttribute("if");

			boolean postcondition = condition.getName().equals(XML_ELEMENT_POSTCONDITION);
			boolean precondition = condition.getName().equals(XML_ELEMENT_PRECONDITION);
		
			
			// Ordinals count elements of each kind starting at 1. A condition runs when no resume
			// point is set or its ordinal is above the saved one.
			if (precondition) {
				pre_condition_loop_index++;
			}
			if (pre_condition_index == -1 || pre_condition_index < pre_condition_loop_index) {
				
				if (postcondition) {
					post_condition_loop_index++;
				}
				if (post_condition_index == -1 || post_condition_index < post_condition_loop_index) {


				// Without a then attribute, a true condition falls back to show for preconditions,
				// gotonext for postconditions, and continue otherwise. A false condition without
				// else runs no action.
				String default_action = CONDITION_ACTION_CONTINUE;
				if (condition.getName().equals(XML_ELEMENT_PRECONDITION)) {
					// Preconditions will use show as default so
					// behaviour when the condition statement is missing
					// matches the XML DTD
					default_action = CONDITION_ACTION_SHOW;
				} else if (postcondition) {
					default_action = CONDITION_ACTION_GOTONEXT;
				}


				result = true;
				// A missing or empty if attribute counts as true. The hook may set return_value to
				// "null" to stop the evaluation immediately with null.
				if (if_attrib != null && if_attrib.length() > 0) {
					// Condition attribute found, do the evaluation

					// Call hook to allow plugins to change the value
					HashMap<String, Object> hook_data = new HashMap<String, Object>();
					hook_data.put("survey_instance", this);
					hook_data.put("if_attrib", if_attrib);
					hook_data.put("postcondition", postcondition);
					hook_data.put("precondition", precondition);
					hook_data.put("condition_index", c );
					reactorSection.getReactorController().getHookManager().throwHook("compassEvaluateConditions", hook_data);

					String return_value = (String) hook_data.get("return_value");
					if (return_value != null && CONDITION_ACTION_NULL.equals(return_value)) {
						return null;
					}
					result = evaluateCondition(if_attrib);
				}
				Console.println("Evaluated " + if_attrib + ": "
						+ result);

				String action;

				if (result) {
					// use the 'then' action
					action = condition.getAttribute("then", null);
					if (action == null) {
						// When a precondition is there and no
						// then/else action, the we'll not take any action
						// so that the question is shown/hidden
						action = default_action;
					}
				} else {
					// use the 'else' action
					action = condition.getAttribute("else", null);
					default_action = null;
				}

				if (action != null) {
					// Actions are split on ';' outside quotes and parentheses. "setvar(a,1);skip"
					// runs setvar, then skip ends the evaluation with gotonext.
					String conditions_split[] = Script.splitWithQuotesAndParentheses(action, ';');

					
					for (int i = 0; i < conditions_split.length; i++) {
						// On resume, the actions up to the saved index are skipped in the first
						// condition that runs again; after that the skip is switched off.
						if (pre_condition_loop_multi_index != -1) {
							if (pre_condition_loop_multi_index >= i) {
								// skip
								continue;
							} else {
								pre_condition_loop_multi_index = -1;
							}
						}
						if (post_condition_loop_multi_index != -1) {
							if (post_condition_loop_multi_index >= i) {
								// skip
								continue;
							} else {
								post_condition_loop_multi_index = -1;
							}
						}
						
						String s = runConditionAction(conditions_split[i], default_action, postcondition, precondition, c);					
						
						// A gotolink postcondition action that returns null leaves a resume point.
						// With postcondition 2 as "gotolink(a,1);gotolink(b,1)", action 0 returns
						// null and saves index 1 and multi index 0. The next call re-runs
						// postcondition 2, skips action 0 and continues with gotolink(b,1). A
						// single action saves 2, so the whole condition is skipped next time.
						if (postcondition && conditions_split[i].startsWith(CONDITION_ACTION_GOTO_LINK)) {
							// for postcondition only, if we have multiple links to switch to we need to continue here after returning
							if (s == null) {
								if (conditions_split.length > 1) {
									postConditionIndex = post_condition_loop_index -1;
									postConditionMultiIndex = i;
									
									
								} else {
									postConditionIndex = post_condition_loop_index; // no extra step here, if this is the last one
									
								}
							}
						}
						if (s == null) {
							return null;
						}
						if (!s.equals(CONDITION_ACTION_CONTINUE)) {
							return s;
						}
						

					}
				}
				}
			}
		}
		
		
		return CONDITION_ACTION_SHOW;
	}

	/**
	 * @param action
	 * @param default_action
	 * @param is_postcondition
	 * @param is_precondition
	 * @param condition_index index of the condition, passed on to the hook
	 * @return either 'continue', 'show', 'gotonext' or null
	 */
	public String runConditionAction(String action, String default_action, boolean is_postcondition, boolean is_precondition, int condition_index) {
		String return_action;
		Console.println("Now performing action " + action);

		// Call hook to allow plugins to change the value
		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		hook_data.put("action", action);
		hook_data.put("survey_instance", this);
		hook_data.put("is_postcondition", is_postcondition);
		hook_data.put("condition_index", condition_index);
		reactorSection.getReactorController().getHookManager().throwHook("compassRunConditionAction", hook_data);

		String return_action2 = (String) hook_data.get("return_action");
		if (return_action2 != null) {
			if (return_action2.equals(CONDITION_ACTION_NULL))
				return_action2 = null;
			return_action = return_action2;
		} else {
			if (action.startsWith(CONDITION_ACTION_SHOW)) {
				// show question
				return_action = CONDITION_ACTION_SHOW;

			} else if (action.startsWith(CONDITION_ACTION_SKIP)
					|| action.equals(CONDITION_ACTION_GOTONEXT)) {
				// Go to next question (skip this one)
				return_action = CONDITION_ACTION_GOTONEXT;

			} else if (action.startsWith(CONDITION_ACTION_GOTOPREVIOUS)) {
				// Go to previous question through the UI
				reactorSection.getCurrentUI().invokeTarget("__" + action + "(" + (is_precondition ? 1 : 0) + ")");
				return_action = null;
			} else if (action.startsWith(CONDITION_ACTION_GOTO_LINK)) {
				
				// In a precondition, gotolink does nothing and continues. Elsewhere it returns
				// null when the second parameter is "1", and continues with the next action
				// otherwise.
				if (is_precondition) {
					return_action = CONDITION_ACTION_CONTINUE;
				} else {
					reactorSection.getCurrentUI().invokeTarget("__" + action);
					
					//second parameter => gotolink( file link, open in own app )
					String open_in_app = Script.getSecondParameter(action);
					if (open_in_app != null && open_in_app.equals("1")) {
						return_action = null;
					} else {
						return_action = CONDITION_ACTION_CONTINUE;
					}
				}
			} else if (action.startsWith(CONDITION_ACTION_GOTO)) {
				reactorSection.getCurrentUI().invokeTarget("__" + action);
				return_action = null;
			} else if (action.startsWith(CONDITION_ACTION_ENDSURVEY)) {
				reactorSection.getCurrentUI().invokeTarget("__" + action);
				return_action = null;
			} else if (action.startsWith(CONDITION_ACTION_SETVAR)) {
				String name = Script.getFirstParameter(action);
				String value = Script.getSecondParameter(action);
				// setvar is invoked on the section rather than the UI, with a trailing flag of 1
				// for postconditions and 0 otherwise.
				reactorSection.invokeTarget("__" + CONDITION_ACTION_SETVAR +"(" + name + "," + value + "," + (is_postcondition ? 1 : 0) +")",null);

				return_action = CONDITION_ACTION_CONTINUE;
			} else if (action.startsWith(CONDITION_ACTION_SETANS)) {
				reactorSection.getCurrentUI().invokeTarget("__" + action);

				return_action = CONDITION_ACTION_CONTINUE;
			} else if (action.startsWith(CONDITION_ACTION_APPENDANS)) {
				reactorSection.getCurrentUI().invokeTarget("__" + action);

				return_action = CONDITION_ACTION_CONTINUE;
			} else if (action.startsWith(CONDITION_ACTION_RESETANS)) {
				reactorSection.getCurrentUI().invokeTarget("__" + action);

				return_action = CONDITION_ACTION_CONTINUE;
			
			} else if (action.startsWith(CONDITION_ACTION_INVOKE_AND_CONTINUE)) {
				// Invoke target (function)
				String itemId = Script.getFirstParameter(action);
				reactorSection.getCurrentUI().invokeTarget(itemId);

				return_action = CONDITION_ACTION_CONTINUE;
			} else if (action.startsWith(CONDITION_ACTION_INVOKE)) {
				// Invoke target (function)
				String itemId = Script.getFirstParameter(action);
				reactorSection.getCurrentUI().invokeTarget(itemId);

				return_action = null;
			} else if (action.startsWith(CONDITION_ACTION_BARCODE_INFO)) {
				setBarcodeInfoVariables(action);
				return_action = CONDITION_ACTION_CONTINUE;
			} else if (action.startsWith(CONDITION_ACTION_RECORDANSWERS)) {
				recordAnswers(action);
				return_action = CONDITION_ACTION_CONTINUE;
			} else if (action.startsWith(CONDITION_ACTION_PLAYANSWERS)) {
				playAnswers(action);
				return_action = CONDITION_ACTION_CONTINUE;
			} else if (action.startsWith(CONDITION_ACTION_DELETEANSWERS)) {
				deleteAnswers(action);
				return_action = CONDITION_ACTION_CONTINUE;
			} else if (action.startsWith(CONDITION_ACTION_GET_MENUSTATE)) {
				// just trigger
				String menuId = Script.getFirstParameter(action);
				String itemId = Script.getSecondParameter(action);
				// The menu state actions append their parsed parameters and a precondition flag to
				// the action text. setallmenustates defaults a missing state to 1.
				reactorSection.getCurrentUI().invokeTarget("__" + action + "(" + menuId +","+ itemId + "," + (is_precondition ? 1 : 0) + ")");
				return_action = CONDITION_ACTION_CONTINUE;
			} else if (action.startsWith(CONDITION_ACTION_SET_MENUSTATE)) {
				// just trigger
				String menuId = Script.getFirstParameter(action);
				String itemId = Script.getSecondParameter(action);
				String stateId = Script.getThirdParameter(action);
				reactorSection.getCurrentUI().invokeTarget("__" + action + "("+ menuId +","+ itemId +","+ stateId +","+ (is_precondition ? 1 : 0) + ")");	
				return_action = CONDITION_ACTION_CONTINUE;
			} else if (action.startsWith(CONDITION_ACTION_SET_ALL_MENUSTATES)) {
				// just trigger
				String menuId = Script.getFirstParameter(action);
				String stateId = Script.getSecondParameter(action);
				if (stateId == null) stateId = "1";
				reactorSection.getCurrentUI().invokeTarget("__" + action + "("+ menuId +","+ stateId + "," + (is_precondition ? 1 : 0) + ")");	
				return_action = CONDITION_ACTION_CONTINUE;
			} else if (action.startsWith(CONDITION_ACTION_HARD_DISPLAY)) {
				// hard display requires the current UI to be a Re4ctorViewController, since it is
				// cast directly.
				Re4ctorViewController current_ui = (Re4ctorViewController) reactorSection.getCurrentUI();
				current_ui.checkInputMethod();
				return_action = CONDITION_ACTION_CONTINUE;
			} else {

				Console.println("Action unkown: " + action);
				// default to continue if no action matches
				return_action = CONDITION_ACTION_CONTINUE;
			}
		}
		return return_action;
	}

	/**
	 * Writes derived values into the variables named by parameters from index 1 onward. The
	 * question is given by the first parameter, or is the active question when that parameter is
	 * empty. Values are content type or "0", text length, first two characters, then first
	 * character, with -1 where the text is too short. "AB123" with content type "X" gives X, 5,
	 * AB, A.
	 */
	public void setBarcodeInfoVariables(String f) {
		String qref = Script.getFirstParameter(f);

		List<String> vars = new ArrayList<String>();
		List<String> values = new ArrayList<String>();

		int i = 1;
		String var_name;
		while ((var_name = Script.getParameter(f, i++)) != null) {
			vars.add(var_name.trim());
		}

		if (qref == null || qref.length() == 0) {
			QuestionInstance qi = getActiveQuestion();
			qref = "#" + qi.itemId;
		}

		String item_id = resolveItemReference(qref);
		String ans_id = item_id;

		QuestionInstance qi = getLastQuestionInstance(ans_id);
		if (qi != null) {
			ans_id = qi.mainAnswerId;
		}

		ContentObject cobj = reactorSection.getObject(getInvokeTarget(item_id));
		AnswerPacket ap = getAnswer(ans_id);

		// Runs only when an answer exists and the content object's type is 39. A type 37 answer
		// uses its sub-packet with the item id, and a type 9 answer is used as it is.
		if (ap != null && cobj.getObjectType() == 39) {
			AnswerPacket answer_ap = null;
			if (ap.getType() == 37) {
				answer_ap = ap.getAnswerPacketWithObjectId(item_id);
			} else if (ap.getType() == 9) {
				answer_ap = ap;
			}

			if (answer_ap != null) {
				// Add barcode type
				if (answer_ap.getContentType() != null && !answer_ap.getContentType().trim().equals("")) {
					values.add(answer_ap.getContentType());
				} else {
					values.add(String.valueOf(0));
				}
				// Add length of barcode
				if (answer_ap.inputAnswer != null && !answer_ap.inputAnswer.trim().equals("")) {
					String barcode_string = answer_ap.inputAnswer;
					int length = barcode_string.length();
					values.add(String.valueOf(length));
					if(length >= 2) {						
						values.add(String.valueOf(barcode_string.substring(0, 2)));
						values.add(String.valueOf(barcode_string.substring(0, 1)));
					} else if(length > 0 && length < 2) {
						values.add(String.valueOf(-1));
						values.add(String.valueOf(barcode_string.substring(0, 1)));
					} else {
						values.add(String.valueOf(-1));
						values.add(String.valueOf(-1));						
					}
				}  else {
					values.add(String.valueOf(0));
					values.add(String.valueOf(-1));
					values.add(String.valueOf(-1));
				}
				
			}  else {
				values.add(String.valueOf(0));
				values.add(String.valueOf(0));
				values.add(String.valueOf(-1));
				values.add(String.valueOf(-1));
			}
		
			
			// set answer packet to barcode length and type
			if(vars != null && vars.size() > 0) {
				// Variables are assigned from last to first. A variable with no matching value
				// raises IndexOutOfBoundsException, which is caught, and the variable is set to
				// "-1".
				for(int j = vars.size(); j > 0; j--) {
					int index = j - 1;
					try {
						setVariable(vars.get(index), values.get(j - 1), false);						
					} catch (Exception e) {
						setVariable(vars.get(j - 1),"-1", false);
						continue;
					}
				}			
			}
			
		}
	}

	
	/**
	 * Saves stack answers into the global variable named by the first parameter, as JSON
	 * {"answers":[...]}. Each entry holds questionid, sectionid, type and value. An entry with the
	 * same questionid is replaced in place; other entries are appended. Optional second and third
	 * parameters name the start and end questions of the range.
	 */
	private void recordAnswers(String action) {
		String record_name = Script.getFirstParameter(action);
		// start question
		String start_question_id = Script.getSecondParameter(action);
		String res_sq_id = null;
		if (start_question_id != null) {
			res_sq_id = resolveItemReference(start_question_id);
		}

		// end question
		String end_question_id = Script.getThirdParameter(action);
		String res_eq_id = null;
		if (end_question_id != null) {
			res_eq_id = resolveItemReference(end_question_id);
		}

		GlobalVariables global_vars = (GlobalVariables) getSection().getReactorController().getRegisteredPlugin(GlobalVariables.class);
		Vector<String> recorded_questions = new Vector<String>();

		try {
			// retrieve already stored answer packets
			String json_string = global_vars.getGlobalVar(record_name, this);
			JSONObject recorded_entry;
			JSONArray answers;
			if (json_string != null) {
				recorded_entry = new JSONObject(json_string);
				answers = recorded_entry.optJSONArray("answers");				
			} else {
				recorded_entry = new JSONObject();
				answers = new JSONArray();
			}
			
			// search for record range
			boolean in_range = false;
			boolean in_loop = false;
			if (start_question_id == null) {
				in_range = true;
			}
			// With only a start, recording stops after the start question unless that question is
			// in a loop; then later entries are recorded only when they are the start item again.
			// With an end question, the walk stops at the end item unless it is in a loop, and
			// after that only items already recorded are taken.
			for (QuestionInstance qi:questionStack) {
				if (start_question_id != null && res_sq_id.equals(qi.itemId)) {
					in_range = true;
				} else if(end_question_id == null && in_loop) {
					in_range = false;
				}
				if (end_question_id != null && in_loop) {
					in_range = false;
					for (int i = 0; i < recorded_questions.size(); i++) {
						if (qi.itemId.equals(recorded_questions.get(i))) {
							in_range = true;
							break;
						}
					}
				}
				if (in_range) {
					for (AnswerPacket ap:qi.answerList.answerPackets) {
						//do not save global variables
						if (ap.answerId.contains("GLOBAL:")) {
							continue;
						}

						int packet_type = ap.getType();
						String section_id = ap.answerSection;
						String answer_id = ap.answerId;
						String type = null;
						JSONObject answer_json = new JSONObject();
						answer_json.put("questionid", answer_id);
						answer_json.put("sectionid", section_id);

						// Packet types map to JSON types: 9 text, 11 numeric, 10 choice, 45
						// multichoice (an array of the selected ids), and 38 date, formatted
						// "yyyy-MM-dd HH:mm:ss". Type 37 maps to its multiple_text or
						// multiple_numeric type entry, with sub-answers that have text stored as
						// objects. Any other packet is not recorded.
						if (packet_type == 9) {
							String answer = ap.inputAnswer;
							type = "text";

							answer_json.put("value", answer);
						} else if (packet_type == 11) {
							int answer = ap.answerNumber;
							type = "numeric";

							answer_json.put("value", answer);
						} else if (packet_type == 10) {
							int answer = ap.answerNumber;
							type = "choice";

							answer_json.put("value", answer);
						} else if (packet_type == 45) {
							type = "multichoice";

							JSONArray json_array = new JSONArray();
							int[] answer_ids = ap.answerIds;
							boolean[] answer_selects = ap.answerSelects;

							for (int i = 0; i < answer_ids.length; i++) {
								if (answer_selects[i]) {
									json_array.put(answer_ids[i]);
								}
							}
							answer_json.put("value", json_array);
						} else if (packet_type == 38) {
							Date date_answer = ap.dateAnswer;
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String answer = sdf.format(date_answer);
							type = "date";

							answer_json.put("value", answer);
						} else if (packet_type == 37) {							
							
							AnswerPacket type_ap = ap.getAnswerPacketWithObjectId("type");
							if (type_ap != null) {
								String type_str = type_ap.asString();
								if (type_str.equals("multiple_text") || type_str.equals("multiple_numeric")) {
									// add all sub-answerpackets 
									type = type_str;							

									JSONArray json_array_multiple = new JSONArray();
									for (ReactorPacket rp : ap.ansPackets){
										if (rp instanceof AnswerPacket){
											AnswerPacket subap = (AnswerPacket) rp;
											if (subap.inputAnswer != null) {
												JSONObject json_answer_sub = new JSONObject();
												String answer = subap.inputAnswer;
												String sub_answer_id = subap.answerId;
												String sub_section_id = subap.answerSection;

												json_answer_sub.put("value", answer);
												json_answer_sub.put("questionid", sub_answer_id);
												json_answer_sub.put("sectionid", sub_section_id);
												json_array_multiple.put(json_answer_sub);
											}
										}
									}
									answer_json.put("value", json_array_multiple);
								}

							}
						}

						if (type != null) {
							answer_json.put("type", type);

							// answer already set?
							int replace_index = -1;
							for (int i = 0; i < answers.length(); i++) {
								JSONObject answer = answers.optJSONObject(i);
								if (answer != null) {
									if (answer.optString("questionid", "-1").equals(answer_json.optString("questionid", "-2"))) {
										replace_index = i;
										break;
									}
								}
							}
							// add new answer or replace the recorded one
							if (replace_index == -1) {
								answers.put(answer_json);

							} else {

								answers.put(replace_index, answer_json);
							}

						}
					}
					recorded_questions.add(qi.itemId);

					if (start_question_id != null && end_question_id == null) {
						//breakup here if no loop
						if (!qi.getSurveyItem().isPartOfLoop(this)) {
							break;
						} else {
							in_loop = true;
						}
					}
				} 
				if (end_question_id == null || !res_eq_id.equals(qi.itemId)) {
					continue;
				} else {
					//breakup here if no loop
					if (!qi.getSurveyItem().isPartOfLoop(this)) {
						break;
					} else {
						in_loop = true;
					}
				}
			}

			// set recorded variables 
			recorded_entry.put("answers", answers);
			global_vars.setGlobalVar(record_name, recorded_entry.toString(), this, false);


		} catch (JSONException e) {
			e.printStackTrace();			
		} 
	}
	/**
	 * Reads the recorded JSON back and passes each entry to the survey handler as a string value,
	 * with its question id, section id and type. Arrays are passed as their JSON text. A
	 * checkpoint is written afterwards when the answers array exists.
	 */
	private void playAnswers(String action) {
		String record_name = Script.getFirstParameter(action);
		GlobalVariables global_vars = (GlobalVariables) getSection().getReactorController().getRegisteredPlugin(GlobalVariables.class);
		String json_string = null;
		try {
			json_string = global_vars.getGlobalVar(record_name, this);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		if (json_string != null) {
			try {
				JSONObject recorded_entry = new JSONObject(json_string);
				JSONArray answers = recorded_entry.optJSONArray("answers");

				if (answers != null) {
					for (int i = 0; i < answers.length(); i++) {
						JSONObject answer = answers.optJSONObject(i);
						if (answer != null) {
							String question_id = answer.optString("questionid");
							String section_id = answer.optString("sectionid");
							String type = answer.optString("type");
							String value = null;

							if (type.equals("text")) {
								value = answer.optString("value");
							} else if (type.equals("numeric")) {
								value = String.valueOf(answer.optInt("value"));
							} else if (type.equals("choice")) {
								value = String.valueOf(answer.optInt("value"));
							} else if (type.equals("multichoice")) {
								JSONArray json_array = answer.optJSONArray("value");
								if (json_array!=null) {
									value = json_array.toString();
								}
							} else if (type.equals("date")) {
								value = answer.optString("value");
							} else if (type.equals("multiple_text") || type.equals("multiple_numeric")) {
								JSONArray json_array = answer.optJSONArray("value");
								if (json_array!=null) {
									value = json_array.toString();
								}
							}
							if (value != null) {
								getSurveyHandler().setAnswer(question_id, section_id, value, type, this);
							}
						}
					}
					// make checkpoint
					checkpoint();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * With only a record name, the whole global variable is set to null. With a start question,
	 * the entries whose questionid equals the resolved id are dropped and the rest are written
	 * back.
	 */
	private void deleteAnswers(String action) {
		String record_name = Script.getFirstParameter(action);
		// start question
		String start_question_id = Script.getSecondParameter(action);
		String res_sq_id = null;
		if (start_question_id != null) {
			res_sq_id = resolveItemReference(start_question_id);
		}

		GlobalVariables global_vars = (GlobalVariables) getSection().getReactorController().getRegisteredPlugin(GlobalVariables.class);

		if (start_question_id == null) {
			try {
				String old_var = global_vars.getGlobalVar(record_name, this);
				if (old_var != null) {
					global_vars.setGlobalVar(record_name, null, this,false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		String json_string = null;
		try {
			json_string = global_vars.getGlobalVar(record_name, this);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			if (json_string != null) {

				JSONObject recorded_entry = new JSONObject(json_string);
				JSONArray answers = recorded_entry.optJSONArray("answers");

				JSONArray new_answers = new JSONArray();
				for (int i=0; i < answers.length(); i++) {
					JSONObject answer = answers.optJSONObject(i);
					if (answer != null) {
						String question_id = answer.optString("questionid");
						if (question_id != null && !question_id.equals(res_sq_id)) {
							new_answers.put(answer);
						}
					}
				}
				JSONObject cleared_entry = new JSONObject();
				cleared_entry.put("answers", new_answers);
				global_vars.setGlobalVar(record_name, cleared_entry.toString(), this, false);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * The write order here must match fetchObject exactly: property answers, finished flag, start
	 * time, stack size and entries, active index, an empty string in place of surveyState, then
	 * entry type. surveyRunning and surveyDuration are not stored.
	 */
	public void storeObject(DataOutputStream out) throws IOException {
		surveyPropertyAnswers.storeObject(out);
		out.writeBoolean(surveyFinished);
		out.writeLong(surveyStartTime);

		out.writeInt(questionStack.size());
		Iterator<QuestionInstance> i = questionStack.iterator();
		while (i.hasNext()) {
			QuestionInstance qi = (QuestionInstance) i.next();
			qi.storeObject(out);
		}
		out.writeInt(activeQuestionStackIndex);

		out.writeUTF(""); // placeholder for the deprecated surveyState
		out.writeUTF(entryType);
	}

	/**
	 * Replaces the property answers and the whole stack, rebuilding each question with the
	 * no-argument constructor and its own fetchObject.
	 */
	public void fetchObject(DataInputStream in) throws IOException {
		surveyPropertyAnswers = new AnswerList();
		surveyPropertyAnswers.fetchObject(in);
		surveyFinished = in.readBoolean();
		surveyStartTime = in.readLong();

		int s = in.readInt();
		questionStack.clear();
		for (int i = 0; i < s; i++) {
			QuestionInstance qi = new QuestionInstance();
			qi.fetchObject(in);
			questionStack.add(qi);
		}
		activeQuestionStackIndex = in.readInt();

		surveyState = in.readUTF();
		entryType = in.readUTF();
	}

	/**
	 * A layout change in the header or in storeObject needs a new value here. checkCompatibility
	 * rejects any other version, and resume then deletes the file.
	 */
	public static final int CHECKPOINT_FORMAT_VERSION = 2;

	/**
	 * Header written before storeObject: a flag followed by the respondent id when one is set, the
	 * marker string, the format version, the survey id and the revision.
	 */
	public void storeCompatibility(DataOutputStream out) throws IOException {
		out.writeBoolean(respondentId != null);
		if (respondentId != null) {
			out.writeUTF(respondentId);
		}
		out.writeUTF("CheckPointFormatVersion");
		out.writeInt(CHECKPOINT_FORMAT_VERSION);
		out.writeUTF(surveyObject.getSurveyId());
		out.writeInt(surveyObject.getRevision());
	}

	/**
	 * Reads the header written by storeCompatibility. It accepts the file only if the version,
	 * survey id and revision match and the stored respondent id equals the current one, with both
	 * null counting as equal. A wrong marker stops reading early.
	 */
	public static boolean checkCompatibility(DataInputStream in, CompassSurveyObject cso) throws IOException {
		boolean compatible = false;
		String stored_respondent_id = null;
		if (in.readBoolean()) {
			stored_respondent_id = in.readUTF();
		}

		String s = in.readUTF();
		if (s.equals("CheckPointFormatVersion")) {
			int n = in.readInt();
			if (n == CHECKPOINT_FORMAT_VERSION) {
				s = in.readUTF();
				int r = in.readInt();
				if ((stored_respondent_id == respondentId) ||
					(respondentId != null && stored_respondent_id != null && respondentId.equals(stored_respondent_id))) {
					if (cso.getSurveyId().equals(s)) {
						if (cso.getRevision() == r) {
							compatible = true;
						}
					}
				}
			}
		}
		return compatible;
	}

	/**
	 * Checkpoints count as enabled when there is no current UI, no UI object, or no
	 * disable-checkpoints-flag on its style.
	 */
	public boolean isCheckpointsEnabled() {
		// Checkpoints are enabled unless the style of the current UI object disables them.
		if (!(this.reactorSection.getCurrentUI() == null)) {
			DisplayableObject dsp = (DisplayableObject)this.reactorSection.getCurrentUI().getObject();

			if (dsp != null) {
				boolean disabled = this.reactorSection.getStyleFlag("disable-checkpoints-flag", dsp.getStyle(), false);
				if(disabled) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Releases in answer storage the file of every media answer on the stack.
	 */
	public void releaseMediaAnswers() {
		Iterator<QuestionInstance> i = questionStack.iterator();
		while (i.hasNext()) {
			QuestionInstance qi = (QuestionInstance) i.next();
			for (AnswerPacket ap : qi.answerList.answerPackets) {
				if (ap instanceof MediaAnswerPacket) {
					MediaAnswerPacket map = (MediaAnswerPacket) ap;
					getSection().getReactorController().getAnswerStorage().releaseAnswer(map.getFilePath());
				}
			}
		}
	}

	/**
	 * Retains in answer storage the file of every media answer on the stack, the counterpart of
	 * releaseMediaAnswers.
	 */
	public void retainMediaAnswers() {
		Iterator<QuestionInstance> i = questionStack.iterator();
		while (i.hasNext()) {
			QuestionInstance qi = (QuestionInstance) i.next();
			for (AnswerPacket ap : qi.answerList.answerPackets) {
				if (ap instanceof MediaAnswerPacket) {
					MediaAnswerPacket map = (MediaAnswerPacket) ap;
					getSection().getReactorController().getAnswerStorage().retainAnswer(map.getFilePath());
				}
			}
		}
	}

	/**
	 * The previous checkpoint is loaded without restoring randomization, which would rewrite the
	 * shared folder arrays, only so that its media answers can be released. After the new file is
	 * written, the current stack's media answers are retained. The file name is cached on first
	 * use, so a respondent id set later does not change it.
	 */
	public void checkpoint() {
		// No checkpoints when they're disabled.
		if (!isCheckpointsEnabled()) {
			return;
		}
		
		// Only checkpoint if a data directory is available.
		if (dataDirectory == null) {
			return;
		}

		synchronized (this) {
			if (cachedFilename == null) {
				cachedFilename = makeFilename(respondentId, surveyObject.getSurveyId());
			}
		}

		SurveyInstance prev_checkpoint = resume(surveyObject, getSection(), surveyHandler, false);
		if (prev_checkpoint != null) {
			// if this checkpoint has media answers that will not be used in
			// the current one, release it here
			prev_checkpoint.releaseMediaAnswers();
		}

		// Stamped before writing, so the stored checkpoint holds its own time.
		addSurveyTimeStamp(JSON_OBJECT_LATEST_CHECKPOINT_TIMESTAMP);

		File fn = new File(dataDirectory, cachedFilename);
		// The old file is deleted before writing. A failed write deletes the partial file too, so
		// no checkpoint is left.
		if (fn.exists()) {
			fn.delete();
		}

		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(fn));
			storeCompatibility(out);
			storeObject(out);
			out.close();
		} catch (IOException e) {
			Console.println("checkpointing failed: "+ fn.getName(), e);
			if (fn.exists()) {
				fn.delete();
			}
		}

		// retain any media answers that to be used
		retainMediaAnswers();
	}

	/**
	 * To enable a checkpointing, a data directory must be provided.
	 *
	 * @param datadir the directory to use as data directory
	 */
	public static void setDataDirectory(File datadir) {
		dataDirectory = datadir;
	}

	/**
	 * To enable a checkpointing, a data directory must be provided.
	 *
	 * @return datadir the directory used (or null if not assigned)
	 */
	public static File getDataDirectory() {
		return dataDirectory;
	}

	public static SurveyInstance resume(CompassSurveyObject cso, ReactorSection rs, SurveyHandler survey_handler) {
		return resume(cso, rs, survey_handler, true);
	}
	
	/**
	 * Loads the checkpoint for the survey and current respondent into a new instance; the
	 * constructor also runs include processing. It returns null with no data directory, a missing
	 * or unreadable file, or a header mismatch, and deletes an existing file that fails. With
	 * doRestoreRandomization the stored shuffled orders are reapplied. The result is marked
	 * running.
	 */
	public static SurveyInstance resume(CompassSurveyObject cso, ReactorSection rs, SurveyHandler survey_handler, boolean doRestoreRandomization) {
		File fn;
		SurveyInstance si;

		if (dataDirectory == null) {
			return null;
		}

		fn = new File(dataDirectory, makeFilename(respondentId, cso.getSurveyId()));
		si = new SurveyInstance(cso, rs, survey_handler);
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(fn));

			if (!checkCompatibility(in, cso)) {
				Console.println("incompatible checkpoint: "+ fn.getName());
				if (fn.exists()) {
					fn.delete();
				}

				return null;
			}
			si.fetchObject(in);
			
			if (doRestoreRandomization) {
				si.restoreRandomization(si.getSurveyObject().surveyItemsRoot.subItems);
			}
		} catch (IOException e) {
			Console.println("resuming failed: "+ fn.getName(), e);
			if (fn.exists()) {
				fn.delete();
			}
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Console.println("closing checkpoint failed: "+ fn.getName(), e);
				}
			}
		}

		si.surveyRunning = true;
		return si;
	}

	/**
	 * Scans the property answers from last to first for "randorder." entries and takes the folder
	 * id after the last dot, so "randorder.f7" restores folder f7. Each folder is restored at most
	 * once, so the matching entry nearest the end of the list decides its order.
	 */
	private void restoreRandomization(CompassSurveyItem[] items) {
		if (surveyPropertyAnswers == null || surveyPropertyAnswers.answerPackets == null) {
			return;
		}

		HashSet<String> folder_ids = new HashSet<String>();
		for (int i = surveyPropertyAnswers.answerPackets.size()-1; i >= 0; i--) {
			AnswerPacket ap = surveyPropertyAnswers.answerPackets.get(i);
			if (ap != null && ap.answerId.startsWith("randorder.")) {
				String ans_id = ap.answerId;
				String folder_id = ans_id.substring(ans_id.lastIndexOf(".")+1);
				
				restoreRandomization(items, folder_id, folder_ids, ap);
			}
		}
	}

	// recursively find the folder (folder_id) that has an answer 
	private void restoreRandomization(CompassSurveyItem[] items, String folder_id,
			HashSet<String> folder_ids, AnswerPacket ap) {
		if (folder_ids.contains(folder_id)) {
			return;
		}
		
		for (int j=0;j < items.length; j++) {						
			if (items[j].isFolder() && items[j].itemId.equals(folder_id)) {
				folder_ids.add(folder_id);
				setRandomizedOrderFromAnswer(items[j].subItems, ap.inputAnswer.split(","));
				return;
			}
			if (items[j].getSubItemCount() > 0) {
				restoreRandomization(items[j].subItems, folder_id, folder_ids, ap);				
			}
		}
	}

	/**
	 * Reorders in place from a copy: position i gets the item whose id is listed i-th, so items a,
	 * b, c with "c,a,b" become c, a, b. An empty or unknown id leaves that position as it was.
	 */
	private void setRandomizedOrderFromAnswer(CompassSurveyItem[] sub_items, String item_ids[]) {
		CompassSurveyItem original_items[] = new CompassSurveyItem[sub_items.length];
		System.arraycopy(sub_items, 0, original_items, 0, sub_items.length);

		for (int i = 0; i < item_ids.length; i++) {
			if (!item_ids[i].equals("")) {
				for (int j = 0; j < original_items.length; j++) {
					if (item_ids[i].equals(original_items[j].itemId)) {
						sub_items[i] = original_items[j];
						break;
					}
				}
			}
		}
	}

	/**
	 * Builds "cpoint-", the survey id, "-" and the respondent id, leaving missing parts empty.
	 * Survey s1 and respondent r9 give "cpoint-s1-r9".
	 */
	public static String makeFilename(String respondent_id, String survey_id) {
		StringBuilder sb = new StringBuilder();

		sb.append(CHEKCPOINT_PREFIX);

		if (survey_id != null) {
			sb.append(survey_id);
		}
		sb.append("-");

		if (respondent_id != null) {
			sb.append(respondent_id);
		}

		return sb.toString();
	}

	/**
	 * Does nothing without a data directory or a respondent id. Otherwise it resumes the stored
	 * checkpoint only to release its media answers, then deletes the file.
	 */
	public static void invalidateCheckpoint(CompassSurveyObject cso, ReactorSection sec, SurveyHandler survey_handler) {
		if (dataDirectory == null || respondentId == null) {
			// checkpointing not enabled or
			// setRespondentId() was not called
			return;
		}

		File fn = new File(dataDirectory, makeFilename(respondentId, cso.getSurveyId()));

		SurveyInstance si = resume(cso, sec, survey_handler);
		if (si != null) {
			si.releaseMediaAnswers();
		}

		if (fn.exists()) {
			fn.delete();
		}
	}

	/**
	 * Does the same for a survey known only by its id, building a CompassSurveyObject from that id
	 * to read the file.
	 */
	public static void invalidateCheckpoint(String survey_id, ReactorSection sec, SurveyHandler survey_handler) {
		if (dataDirectory == null || respondentId == null) {
			// checkpointing not enabled or
			// setRespondentId() was not called
			return;
		}

		// release any media files held by the checkpoint
		SurveyInstance si = resume(new CompassSurveyObject(survey_id), sec, survey_handler);
		if (si != null) {
			si.releaseMediaAnswers();
		}
		
		File fn = new File(dataDirectory, makeFilename(respondentId, survey_id));
		if (fn.exists()) {
			fn.delete();
		}
	}

	public void invalidateCheckpoint() {
		invalidateCheckpoint(surveyObject, getSection(), surveyHandler);
	}

	/**
	 * Deletes every checkpoint file in the directory, for all respondents and surveys. A directory
	 * that cannot be listed is left alone.
	 */
	public static void clearCheckpoints() {
		if (dataDirectory == null) {
			// checkpointing not enabled
			return;
		}

		File[] cpointfiles = dataDirectory.listFiles(new FilenameFilter() {
		    public boolean accept(File dir, String filename) {
		        return filename.startsWith(CHEKCPOINT_PREFIX);
		    }
		});				
		
		// listFiles() returns null when the directory can't be read
		if (cpointfiles == null) {
			return;
		}

		for (File file : cpointfiles) {
			if (file.exists()) {
				file.delete();
			}
		}

	}


	/**
	 * The filter is used only to visit names. For each file ending in "-" plus the current
	 * respondent id, it records the survey id part and returns false, so listFiles itself collects
	 * nothing. "cpoint-s1-r9" splits into cpoint, s1 and r9, and s1 is added.
	 */
	public static List<String> listCheckpoints() {
		final List<String> rv = new ArrayList<String>();

		if (dataDirectory == null || respondentId == null) {
			// checkpointing not enabled or
			// setRespondentId() was not called
			return rv;
		}

		dataDirectory.listFiles(new FilenameFilter() {
		    public boolean accept(File dir, String filename) {
		    	if (filename.startsWith(CHEKCPOINT_PREFIX) && filename.endsWith("-" + respondentId)) {
		    		String parts[] = filename.split("-", 3);
		    		if (parts.length == 3 && parts[1] != null) {
		    			rv.add(parts[1]);
		    		}
		    	}
		    	return false;
		    }
		});

		return rv;
	}

	public void setEntryType(String entry_type){
		this.entryType = entry_type;
	}
	
	public String getEntryType(){
		return entryType;
	}
	public SurveyHandler getSurveyHandler() {
		return surveyHandler;
	}

	public void setSurveyHandler(SurveyHandler surveyHandler) {
		this.surveyHandler = surveyHandler;
	}

	/**
	 * Returns "1" when the first quota question's answer has a selected choice whose limit entry,
	 * matched on the first element of its choices array, has limit "0". Otherwise it returns "0",
	 * including for missing quota data and JSON errors. Quota JSON is read as quotas, then the
	 * alias, then its questions and limits.
	 */
	public String isOverQuota(String qalias) {
		if (qalias == null || qalias.length() == 0) {
			return "0";
		}

		try {
			JSONObject survey_quotas = surveyObject.getQuota();
			
			if (survey_quotas == null) {
				return "0";
			}

			// find quota with qalias
			JSONObject quota = survey_quotas.getJSONObject("quotas").optJSONObject(qalias);
			if (quota == null) {
				return "0";
			}
			
			// find questions
			JSONArray question_ids = quota.optJSONArray("questions");
			if (question_ids == null) {
				return "0";
			}
			
			AnswerPacket[] answers = new AnswerPacket[question_ids.length()];
			for (int i = 0; i < question_ids.length(); i++) {
				answers[i] = getAnswer(question_ids.getString(i));
			}

			// find choices
			JSONArray limits = quota.optJSONArray("limits");
			if (limits == null) {
				return "0";
			}


			// checking quota limits
			// only the choices of the first question are checked
			if (answers[0] == null) {
				return "0";
			}
			String[] selected_choices = answers[0].getSelectedStringAnswerIds();			
			
			for (int i = 0; i < selected_choices.length; i++) {
				for (int j = 0; j < limits.length(); j++) {
					JSONObject limit = limits.getJSONObject(j);
					if (selected_choices[i].equals(limit.getJSONArray("choices").getString(0))) {
						// check limit
						if ("0".equals(limit.getString("limit"))) {
							return "1";
						}
						break;
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// not over quota
		return "0";
	}

	public CompassSurveyObject getSurveyObject() {
		return surveyObject;
	}
	
	/**
	 * Returns the object itself when it is a TextInput, else the first TextInput among a Form's
	 * items, else null.
	 */
	public TextInput getTextInputForContentObject(ContentObject cobj) {
		if (cobj instanceof TextInput) {
			return (TextInput) cobj;
		} else if (cobj instanceof Form) {
			Form f = ((Form) cobj);
			for (int i=0; i < f.formItems.length; i++) {
				cobj = (ContentObject) reactorSection.getObject(f.formItems[i].objectId);
				if (cobj instanceof TextInput) {
					return (TextInput) cobj;							
				}
			}
		}

		return null;
	}
	
	/**
	 * Same lookup as the text input one, for DateInput.
	 */
	public DateInput getDateInputForContentObject(ContentObject cobj) {
		if (cobj instanceof DateInput) {
			return (DateInput) cobj;
		} else if (cobj instanceof Form) {
			Form f = ((Form) cobj);
			for (int i=0; i < f.formItems.length; i++) {
				cobj = (ContentObject) reactorSection.getObject(f.formItems[i].objectId);
				if (cobj instanceof DateInput) {
					return (DateInput) cobj;							
				}
			}
		}

		return null;
	}
	
	/**
	 * Same lookup as the text input one, for ChoiceInput.
	 */
	public ChoiceInput getChoiceInputForContentObject(ContentObject cobj) { 
		if (cobj instanceof ChoiceInput) {
			return (ChoiceInput) cobj;
		} else if (cobj instanceof Form) {
			Form f = ((Form) cobj);
			for (int i=0; i < f.formItems.length; i++) {
				cobj = (ContentObject) reactorSection.getObject(f.formItems[i].objectId);
                if (cobj instanceof ChoiceInput) {
                    return (ChoiceInput) cobj;
				}
			}
		}
		
		return null;	
	
    }

	public DateInput getDateInputForItemId(String item_id) { 
		ContentObject cobj = (ContentObject) reactorSection.getObject(getInvokeTarget(item_id));
		return getDateInputForContentObject(cobj);
    }
	
	public int getActiveQuestionStackIndex() {
		return activeQuestionStackIndex;
	}


	/**
	 * Reads menustate:menu.item from global variables and falls back to menustate:menu when that
	 * is empty. An empty menuId is taken from ls-menu-id of the nearest menu on the stack.
	 */
	public String getMenuStateFromAnswer(String menuId, String itemId, boolean clear_on_answer){
		String state = "";
		String apId = "";
		
		//get global var of the menu item, falling back to the menu
		GlobalVariables global_vars = (GlobalVariables) getSection().getReactorController().getRegisteredPlugin(GlobalVariables.class);
		if (menuId == null || menuId.equalsIgnoreCase(""))
			menuId = this.findPreviousMenuOnQuestionstack().getProperty("ls-menu-id"); 
		apId = "menustate:" + menuId + "." + itemId;
		try {
			state = global_vars.getGlobalVar(apId, this);
			if (state == null || state.equals("")){
				apId = "menustate:" + menuId;
				state = global_vars.getGlobalVar(apId, this);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return state;
	}
	

	/**
	 * Writes {"value": stateId} under menustate:menu.item for this survey, then reloads the items
	 * when the current UI is a menu controller. An empty menuId is taken from the nearest menu on
	 * the stack.
	 */
	public void setMenuState(String menuId, String itemId, String stateId, boolean clear_on_answer){
		String qId = "";
		if (menuId == null || menuId.equalsIgnoreCase(""))
			menuId = this.findPreviousMenuOnQuestionstack().getProperty("ls-menu-id"); 
		qId = "menustate:" + menuId + "." + itemId;
		GlobalVariables global_vars = (GlobalVariables) getSection().getReactorController().getRegisteredPlugin(GlobalVariables.class);
		try {
			JSONObject state_json = new JSONObject();
			state_json.put("value", stateId);
			global_vars.applyGlobalVarToRespondentState(this.getSurveyObject().getSurveyId(), qId, state_json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//simply reload menu view controller
		Re4ctorViewController current_ui = (Re4ctorViewController) reactorSection.getCurrentUI();
		if (current_ui instanceof MenuViewController) {
			MenuViewController muc = (MenuViewController) current_ui;
			if (muc != null) muc.reloadItems();
		}
	}
	
	
	/**
	 * Sets every existing key that starts with "menustate:menu." to the state, which defaults to
	 * "1". Keys not yet present are not created.
	 */
	public void setAllMenuStates(String menuId, String stateId, boolean clear_on_answer){
		GlobalVariables global_vars = (GlobalVariables) getSection().getReactorController().getRegisteredPlugin(GlobalVariables.class);
		if (stateId == null || stateId.equalsIgnoreCase(""))
			stateId = "1";
		String qId = "";
		if (menuId == null || menuId.equalsIgnoreCase(""))
			menuId = this.findPreviousMenuOnQuestionstack().getProperty("ls-menu-id"); 
		qId = "menustate:" + menuId + ".";
		
		try {
			JSONObject survey_global_vars = global_vars.globalVarsForSurveyWithId(this.getSurveyObject().getSurveyId());
			Iterator<String> global_var_keys = survey_global_vars.keys();
			while(global_var_keys.hasNext()){
				String key = global_var_keys.next();
				if (key.startsWith(qId)){
					JSONObject state_json = new JSONObject();
					state_json.put("value", stateId);
					global_vars.applyGlobalVarToRespondentState(this.getSurveyObject().getSurveyId(), key, state_json);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		//simply reload menu view controller
		Re4ctorViewController current_ui = (Re4ctorViewController) reactorSection.getCurrentUI();
		if (current_ui instanceof MenuViewController) {
			MenuViewController muc = (MenuViewController) current_ui;
			if (muc != null) muc.reloadItems();
		}
	}


	/**
	 * Returns the Menu of the question nearest the top of the stack, or null when no question on
	 * it shows a Menu.
	 */
	public Menu findPreviousMenuOnQuestionstack(){
		QuestionInstance cqi = null;
		for (int i=questionStack.size() -1; i >= 0; i--){
			cqi = (QuestionInstance) questionStack.get(i);
			String itemId = getInvokeTarget(cqi.getSurveyItem());
			ContentObject co = reactorSection.getObject(itemId);
			if (co instanceof Menu){
				return (Menu) co;
			}
		}
		return null;
	}

	/**
	 * Stores the packet on the bottom stack entry, whatever question is active.
	 */
	public void setFirstQuestionSubAnswer(AnswerPacket ap) {
		QuestionInstance qi = getFirstQuestion();
		qi.setAnswer(ap);
	}

	/**
	 * Holder for a pending auto-condition: the if expression, the goto action, the delay, and the
	 * timer and section to run it with.
	 */
	public class AutoConditionBean {
		private String ifAttribute;
		private String thenAttribute;
		private int delayAttribute;
		private Timer timer;
		private ReactorSection reactorSection;

		public AutoConditionBean(String if_attribute, String then_attribute, int delay_attribute, Timer timer, ReactorSection reactor_section) {
			ifAttribute = if_attribute;
			thenAttribute = then_attribute;
			delayAttribute = delay_attribute;
			this.timer = timer;
			this.reactorSection = reactor_section;
		}
		
		public String getIfAttribute() {
			return ifAttribute;
		}
		
		public String getThenAttribute() {
			return thenAttribute;
		}
		
		public Timer getTimer() {
			return timer;
		}
		
		public int getDelayAttribute() {
			return delayAttribute;
		}
		
		public ReactorSection getReactorSection() {
			return reactorSection;
		}
	}
	
	/**
	 * One visit to a survey item. Its answers live in answerList, and mainAnswerId carries the
	 * loop prefix given when it was pushed. preconditionValidated marks whether gotoItem chose to
	 * show it. isDoingPostconditions is not stored in checkpoints.
	 */
	public class QuestionInstance implements Storable {
		String itemId;
		String mainAnswerId;


		LoopState loopState;
		AnswerList answerList = new AnswerList();
		boolean preconditionValidated = false;
		boolean isDoingPostconditions = false;

		public QuestionInstance() {
			// fetchObject() will set the values
		}

		public QuestionInstance(String item_id, String answer_id,
				LoopState loop_state) {
			itemId = item_id;
			mainAnswerId = answer_id;
			loopState = loop_state;
		}

		public void releaseAnswerPackets() {
			for (AnswerPacket ap : answerList.answerPackets) {
				if (ap instanceof MediaAnswerPacket) {
					getSection().getReactorController().getAnswerStorage().releaseAnswer(((MediaAnswerPacket) ap).getFilePath());
				}
			}
		}

		/**
		 * Looked up by id on every call, so it returns null when the tree no longer has the item.
		 */
		public CompassSurveyItem getSurveyItem() {
			return surveyObject.surveyItemsRoot.findQuestion(itemId);
		}

		public AnswerPacket getMainAnswer() {
			return answerList.getAnswer(mainAnswerId);
		}

		/**
		 * The packet's own section and id are overwritten before it is stored. The replaced packet
		 * is returned so callers can release its media.
		 */
		public AnswerPacket setMainAnswer(AnswerPacket ap) {
			ap.answerSection = surveyObject.getAnswerSectionId();
			ap.answerId = mainAnswerId;
			return answerList.setAnswerPacket(ap);
		}

		public AnswerPacket getAnswer(String answer_id) {
			return answerList.getAnswer(answer_id);
		}

		public AnswerPacket[] getAnswerArray() {
			return answerList.getAnswerArray();
		}

		public AnswerPacket getAnswerEndingWith(String answer_id) {
			return answerList.getAnswerEndingWith(answer_id);
		}
		
		public AnswerPacket getAnswerStartsWith(String answer_id) {
			return answerList.getAnswerStartsWith(answer_id);
		}
		
		public void setAnswer(AnswerPacket ap) {
			answerList.setAnswerPacket(ap);
		}

		public void setValidated(boolean validated) {
			preconditionValidated = validated;
		}

		public boolean isValidated() {
			return preconditionValidated;
		}

		/**
		 * The write order must match fetchObject: item id, main answer id, answers, loop state,
		 * validated flag.
		 */
		public void storeObject(DataOutputStream out) throws IOException {
			out.writeUTF(itemId);
			out.writeUTF(mainAnswerId);
			answerList.storeObject(out);
			loopState.storeObject(out);
			out.writeBoolean(preconditionValidated);
		}

		public void fetchObject(DataInputStream in) throws IOException {
			itemId = in.readUTF();
			mainAnswerId = in.readUTF();
			answerList.fetchObject(in);
			loopState = new LoopState();
			loopState.fetchObject(in);
			preconditionValidated = in.readBoolean();
		}

		public String getMainAnswerId(){
			return mainAnswerId;
		}
	}

	/**
	 * Null-safe test for the reset marker text.
	 */
	public static boolean isResetAnswerPacket(AnswerPacket ap) {
		return (ap != null && ap.inputAnswer != null && ap.inputAnswer
				.equals(ANSWER_PACKET_RESET_VALUE));
	}
	
	/**
	 * Removes the paused and resumed arrays from the timestamps JSON and keeps the checkpoint
	 * timestamp. The packet is rewritten only if something was removed.
	 */
	public void resetSurveyPauseResumeTimeStamps(){
		try {
			AnswerPacket timestamp_ap = this.surveyPropertyAnswers.getAnswer(PROPERTY_ANSWER_SURVEY_TIMESTAMPS);
			if (timestamp_ap != null) {
				JSONObject timestamp_json = new JSONObject(timestamp_ap.inputAnswer);
				if (timestamp_json != null){
					boolean is_changed = false;
					if (timestamp_json.has(JSON_ARRAY_PAUSED_TIMESTAMPS)){
						timestamp_json.remove(JSON_ARRAY_PAUSED_TIMESTAMPS);
						is_changed = true;
					}
					if (timestamp_json.has(JSON_ARRAY_RESUMED_TIMESTAMPS)){
						timestamp_json.remove(JSON_ARRAY_RESUMED_TIMESTAMPS);
						is_changed = true;
					}
					if (is_changed){
						AnswerPacket new_timestamp_ap = new AnswerPacket(this.getSection().getId(), PROPERTY_ANSWER_SURVEY_TIMESTAMPS, timestamp_json.toString());
						this.surveyPropertyAnswers.setAnswerPacket(new_timestamp_ap);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The checkpoint type keeps a single latest time. Other types append the current time to an
	 * array of that name.
	 */
	public void addSurveyTimeStamp(String timestamp_type){
		try {
			AnswerPacket timestamp_ap = this.surveyPropertyAnswers.getAnswer(PROPERTY_ANSWER_SURVEY_TIMESTAMPS);
			JSONObject timestamp_json = new JSONObject();
			JSONArray timestamps;
			boolean overwrite_old_value = false;
			if (timestamp_ap != null) {
				timestamp_json = new JSONObject(timestamp_ap.inputAnswer);
			} 
			// only the latest checkpoint timestamp is kept
			if (timestamp_type.equals(JSON_OBJECT_LATEST_CHECKPOINT_TIMESTAMP)){
				long current_time = System.currentTimeMillis();
				timestamp_json.put(timestamp_type, current_time);							
			}else{
				// only for resumed timestamps: add pause timestamp if resume was followed by another resume, without having a pause timestamp
				if (timestamp_type.equals(JSON_ARRAY_RESUMED_TIMESTAMPS)){
					JSONArray paused_timestamps = timestamp_json.optJSONArray(JSON_ARRAY_PAUSED_TIMESTAMPS);
					JSONArray resumed_timestamps = timestamp_json.optJSONArray(JSON_ARRAY_RESUMED_TIMESTAMPS);
					long checkpoint_timestamp = timestamp_json.optLong(JSON_OBJECT_LATEST_CHECKPOINT_TIMESTAMP);

					
					int number_of_paused = 0;
					int number_of_resumed = 0;
					if (paused_timestamps == null){
						paused_timestamps = new JSONArray();
					}else{
						number_of_paused = paused_timestamps.length();
					}
					if (resumed_timestamps == null){
						resumed_timestamps = new JSONArray();
					}else{
						number_of_resumed = resumed_timestamps.length();
					}

					// if we have an additional (=extra) resume, we need to add a pause with the timestamp of the last checkpoint
					if (number_of_paused == number_of_resumed && checkpoint_timestamp != 0){
						long last_paused_timestamp = 0;
						if (number_of_paused != 0){
							last_paused_timestamp = paused_timestamps.optLong(paused_timestamps.length() - 1);
						} 
						if (last_paused_timestamp == checkpoint_timestamp){
							// the last resume timestamp gets overwritten
							overwrite_old_value = true;
						}else{
							paused_timestamps.put(checkpoint_timestamp);
							timestamp_json.put(JSON_ARRAY_PAUSED_TIMESTAMPS, paused_timestamps);
						}
					}
				}
				timestamps = timestamp_json.optJSONArray(timestamp_type);
				if (timestamps == null){
					timestamps = new JSONArray();
				}
				long current_time = System.currentTimeMillis();
				// ommit double resumes without checkpoint
				if (overwrite_old_value && timestamps.length() != 0){
					// get last resume element from timestamps and overwrite with current resume_timestamp
					timestamps.put(timestamps.length() - 1, current_time);
				}else{					
					timestamps.put(current_time);
				}
				timestamp_json.put(timestamp_type, timestamps);
			}
			AnswerPacket new_timestamp_ap = new AnswerPacket(this.getSection().getId(), PROPERTY_ANSWER_SURVEY_TIMESTAMPS, timestamp_json.toString());
			this.surveyPropertyAnswers.setAnswerPacket(new_timestamp_ap);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}



	/**
	 * TextInput objects get a MultiLineTextInputController as the UI passed to the handler; other
	 * objects pass null.
	 */
	@Override
	public void next(ContentObject obj) {
		UserInterface ui = null;
		if (obj instanceof TextInput) {
			ui = new MultiLineTextInputController();
		}
		// Ask the survey system to move the active question to next
		surveyHandler.gotoNext(ui, reactorSection);		
	}

	/**
	 * Goes through the handler's current survey instance, which is not necessarily this one.
	 */
	@Override
	public void saveAnswer(AnswerPacket ap) {
		surveyHandler.getCurrentSurveyInstance().setActiveQuestionMainAnswer(ap);
		surveyHandler.getCurrentSurveyInstance().dumpSurveyStatus();
	}

	@Override
	public void previous(ContentObject obj, boolean is_precondition) {
		UserInterface ui = null;
		if (obj instanceof TextInput) {
			ui = new MultiLineTextInputController();
		}
		// Ask the survey system to move the active question to previous
		surveyHandler.gotoPrevious(ui, reactorSection, is_precondition);

	}

	/**
	 * Returns the text of the active question's main answer, or null when it has none.
	 */
	@Override
	public String setInitialValueFromAnswerPacket() {
		AnswerPacket ap = getAnswer(getActiveQuestion().getMainAnswerId());
		if (ap != null) {
			return ap.inputAnswer;
		}
		return null;
	}


	/**
	 * Prefixes the target with "__", the same form runConditionAction uses, and passes a
	 * MultiLineTextInputController for TextInput objects.
	 */
	@Override
	public void invokeTarget(String target, ContentObject obj) {
		String pre_string = "__";
		UserInterface ui = null;
		String s = pre_string + target;

		if (obj instanceof TextInput) {
			ui = new MultiLineTextInputController();
		}
		reactorSection.invokeTarget(s, ui);

	}

	@Override
	public boolean isBackButtonDisabled() {
		return surveyObject.isBackButtonDisabled();
	}

	@Override
	public boolean isAutoAdvance() {
		return surveyObject.isAutoAdvance();
	}

	@Override
	public String getSurveyMenuItemStateFromAnswer(String menuId,String itemId, boolean clear_on_answer) {
		return getMenuStateFromAnswer(menuId, itemId, clear_on_answer);
	}

	@Override
	public AnswerPacket getAnswerPacket() {
		AnswerPacket ap = getAnswer(getActiveQuestion().getMainAnswerId());
		if (ap == null)
			ap = null;
		return ap;
	}

}

/*
 * Connects survey conditions and functions to lookup databases, answering them from an in-memory
 * cache, from SQLite files bundled with the survey, or by a round trip to a server. Survey engine
 * hooks enter through handleHook. On a cache miss, requestLookupFromServer records a single
 * RunningDBLookUpInstance, starts its timeout timer, shows the loading view, sends a message
 * target and returns the string "null". The answer comes back through invokeTarget, either from
 * the server or from ServerDbLookupRequestTask on timeout. It is written to cachedLookups and the
 * paused pre- or postcondition evaluation resumes, so a repeated evaluation of the same lookup is
 * answered from the cache.
 */
package com.drabevan.compass.dbcache;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.survey.SurveyExpressionEvaluator;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.ui.UserInterface;
import com.calrotor.reupensapp.ClickerBarcode;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This plugin handles the dblookup in compass. A dblookup is cached
 * temporarily and a request is dispatched to the server app. When the
 * server has processed the dblookup it sends a compass target that
 * contains the answer and the lookup that was defined.
 */
public class LSDBCachePlugin extends Re4ctorPlugin implements Serializable {
	private static final long serialVersionUID = 2939757808971084265L;
	
	/**
	 * Attribute names that setConstantsFromDBXml reads from a survey's database element. They
	 * override, per database, the answers that count as user cancel, not found and timeout, and
	 * the timeout in seconds.
	 */
	public static final String DB_XML_DB_ONLINE_CANCEL_VALUE = "online_usercancel_value";
	public static final String DB_XML_DB_ONLINE_NOT_FOUND_VALUE = "online_notfound_value";
	public static final String DB_XML_DB_ONLINE_TIMEOUT_VALUE = "online_timeout_value";
	public static final String DB_XML_DB_ONLINE_TIMEOUT = "online_timeout";
	
	/**
	 * Markers stored in cachedLookups as the whole answer of a barcode lookup, which
	 * setBarcodeLookupVariablesFromCachedAnswer turns into result codes. kwpnotfound can also
	 * appear as a single entry of an answer list.
	 */
	private static final String DBCACHE_KWP_OFFLINE = "kwpoffline";
	private static final String DBCACHE_KWP_TIMEOUT = "kwptimeout";
	private static final String DBCACHE_KWP_NOT_FOUND = "kwpnotfound";
	private static final String DBCACHE_KWP_STARTS_WITH_2 = "kwpstartswith2";
	/**
	 * Prefix of the companion variable that receives a lookup's result code, so a lookup into
	 * variable price also sets r_price.
	 */
	private static final String DBCACHE_KWP_RESULT_VAR_PREFIX = "r_";
	
	/**
	 * Macro and function names recognised in conditions, actions and functions. dblookup doubles
	 * as the server macro, so a database lookup is sent as __msg(__dblookup(...)).
	 */
	private static final String DBCACHE_MACRO_DB_LOOKUP = "dblookup";
	private static final String DBCACHE_MACRO_DB_LOOKUP_EXISTS = "dblookupexists";
	private static final String DBCACHE_MACRO_DB_LOOKUP_OFFLINE = "offlinedblookup";
	private static final String DBCACHE_MACRO_DB_LOOKUP_EXISTS_OFFLINE = "offlinedblookupexists";
	private static final String DBCACHE_SERVER_MACRO_DB_LOOKUP = "dblookup";
	/**
	 * Targets handled by invokeTarget that deliver answers. The timeout task invokes them too,
	 * with a timeout value in place of the answer.
	 */
	private static final String DBCACHE_TARGET_SET_DB_LOOKUP = "setlookupanswer";
	
	private static final String DBCACHE_MACRO_KWP_LOCAL_LOOKUP = "local_lookup";
	private static final String DBCACHE_MACRO_KWP_BARCODE_LOOKUP = "barcode_lookup";
	private static final String DBCACHE_SERVER_MACRO_KWP_BARCODE_LOOKUP = "barcodelookup";
	private static final String DBCACHE_TARGET_SET_BARCODE_LOOKUP = "setbarcodelookup";
	/**
	 * Section property names read by isBarcodeLookupEnabled. Only the value "1" enables barcode
	 * lookups and the non-clicker local lookups.
	 */
	private static final String KWP_SETTINGS_XML_ENABLED = "barcode_lookup_enabled";
	private static final String KWP_SETTINGS_XML_TIMEOUT = "barcode_lookup_online_timeout";
	
	/**
	 * Default answers meaning user cancel, timeout and not found. resetConstants restores them
	 * before each database lookup condition is evaluated.
	 */
	private static final String DBCACHE_USER_CANCEL = "-2";
	private static final String DBCACHE_TIMEOUT = "-1";
	private static final String DBCACHE_NOT_FOUND = "0";
	
	/**
	 * Lookup timeout in seconds. scheduleTimeout multiplies it by 1000, so 10 gives 10000 ms.
	 */
	private static final int DEFAULT_QUERY_TIMEOUT = 10;

	/**
	 * Answers keyed by the normalised lookup text, such as __dblookup(123,name,products) or a
	 * barcode server query. Values are a String (marker or answer) or a List<String> with one
	 * answer per requested column.
	 */
	private Map<String, Object> cachedLookups;
	private ReactorController reactorController;
	/**
	 * The single lookup waiting for a server answer. A new request cancels and replaces it, and
	 * invokeTarget drops answers whose key does not match its query.
	 */
	private RunningDBLookUpInstance currentLookup;
	private String DEBUG_PREFIX = "LSDBCache-";
	/**
	 * Last helper opened by getDBValueForColumn, kept so destroyPlugin and the survey hooks can
	 * release it.
	 */
	private AndroidSqliteDBHelper currentDbHelper;
	
	/**
	 * Values in force for the lookup being evaluated. resetConstants sets them from the defaults;
	 * setConstantsFromDBXml or isBarcodeLookupEnabled then override them.
	 */
	private int timeout;
	private String userCancelVal;
	private String timeoutVal;
	private String notFoundVal;

	public LSDBCachePlugin()  {
	}

	@Override
	public void initPlugin(Re4ctorApplication app) {
		this.reactorController = app.getController();
		this.reactorController.registerSectionListener(this);
		// Starts with an empty cache and no pending lookup.
		this.cachedLookups = new HashMap<String, Object>();
		this.currentLookup = null;
		resetConstants();
		timeout = DEFAULT_QUERY_TIMEOUT;
	}
	
	/**
	 * Restores the defaults so values read from one database element do not carry over to a lookup
	 * against another.
	 */
	private void resetConstants() {
		userCancelVal = DBCACHE_USER_CANCEL;
		timeoutVal = DBCACHE_TIMEOUT;
		notFoundVal = DBCACHE_NOT_FOUND;
		timeout = DEFAULT_QUERY_TIMEOUT;
	}

	/**
	 * Reads the barcode lookup settings from the survey's section. As a side effect it replaces
	 * timeout with the section's value, falls back to 10 when that value is not an integer, and
	 * leaves timeout as it was when the property is absent.
	 */
	private boolean isBarcodeLookupEnabled(SurveyInstance si) {
		try {
			String timeout_prop = si.getSection().getPropertyValue(KWP_SETTINGS_XML_TIMEOUT);
			String enabled_prop = si.getSection().getPropertyValue(KWP_SETTINGS_XML_ENABLED);

			if(timeout_prop != null) {
				try {
					this.timeout = Integer.parseInt(timeout_prop);
				} catch(Exception ex) {
					timeout = DEFAULT_QUERY_TIMEOUT;
				}
			}

			// Only the exact string "1" enables; null, "0" or "true" all give false.
			if("1".equals(enabled_prop)) {
				return true;
			}
		} catch(NullPointerException ex) {
			// NOP
		}

		// A NullPointerException anywhere in the block above lands in the empty catch, so the
		// lookup counts as disabled.
		return false;
	}
	
	/**
	 * Applies the attributes of the database element whose name equals db_name. With no such
	 * element, including when db_name is null, the current values stay.
	 */
	private void setConstantsFromDBXml(SurveyInstance si, String db_name) {
		BinaryXmlElement xe = getDatabaseXmlFromSurvey(si.getSurveyObject().getSurveyXml(), db_name);
		
		if(xe != null) {
			String not_found = xe.getAttribute(DB_XML_DB_ONLINE_NOT_FOUND_VALUE, DBCACHE_NOT_FOUND);
			String user_cancel = xe.getAttribute(DB_XML_DB_ONLINE_CANCEL_VALUE, DBCACHE_USER_CANCEL);
			String timeout_val = xe.getAttribute(DB_XML_DB_ONLINE_TIMEOUT_VALUE, DBCACHE_TIMEOUT);
			// A missing attribute yields 10, which overwrites the timeout; only an explicit -1
			// leaves this.timeout as it was.
			int timeout = xe.getIntAttribute(DB_XML_DB_ONLINE_TIMEOUT, DEFAULT_QUERY_TIMEOUT);
			
			if(not_found != null) this.notFoundVal = not_found;
			if(user_cancel != null) this.userCancelVal = user_cancel;
			if(timeout_val != null) this.timeoutVal = timeout_val;
			if(timeout != -1) this.timeout = timeout;
		}
	}
	
	/**
	 * Destroys the open database helper and cancels the running lookup if there is one.
	 */
	@Override
	public void destroyPlugin() {
		if(currentDbHelper != null) {
			currentDbHelper.destroyDb();
		}
		if(currentLookup != null) {
			currentLookup.cancelTimer();
			currentLookup = null;
		}
		super.destroyPlugin();
	}

	/**
	 * Receives lookup answers, from the server or from the timeout task, stores them in the cache
	 * and resumes the survey where requestLookupFromServer paused it. An answer that does not
	 * belong to the pending lookup is dropped, yet the target is still reported as handled.
	 */
	@Override
	public boolean invokeTarget(ReactorSection section, UserInterface ui, String target) {

		if(Script.isMacro(target, DBCACHE_TARGET_SET_BARCODE_LOOKUP)) {
			String lookup = Script.getFirstParameter(target);
			String val = null;
			List<String> val_list = null;
			
			// A second parameter of kwptimeout marks a timeout. Otherwise every parameter from
			// index 1 on is one column's answer.
			if(!DBCACHE_KWP_TIMEOUT.equals(Script.getSecondParameter(target))) {
				val_list = new ArrayList<String>();
				
				// The loop runs until getParameter returns null, so val is null afterwards and the
				// list, not val, is what gets cached.
				for (int i = 1; (val = Script.getParameter(target, i)) != null;i++) {
					// Unescape doubled single quotes
					if(val.indexOf("\'\'") >= 0) { val = val.replace("\'\'", "\'"); }
					val_list.add(val);
				}
			} else {
				val = DBCACHE_KWP_TIMEOUT;
			}
			
			// Only the answer to the pending lookup is used, and only while barcode lookup is
			// still enabled; this check also refreshes timeout from the section.
			if(currentLookup != null && 
					currentLookup.getLastQuery().equals(lookup) && isBarcodeLookupEnabled(currentLookup.getCsi())) {
				
				Console.println(DEBUG_PREFIX + target + " invoked " + currentLookup.lastQuery + " is last query");
				if(val != null) {
					cachedLookups.put(currentLookup.getLastQuery(), val);
				} else if(val_list != null) {
					cachedLookups.put(currentLookup.getLastQuery(), val_list);	
				}
				
				// The flags come from the hook data saved with the lookup. Unboxing a missing
				// Boolean throws NullPointerException, so the fallback derives both flags from
				// is_postcondition: is_postcondition false gives precondition true. If that key is
				// missing too, the exception propagates.
				boolean precondition;
				boolean postcondition;

				try {
					precondition = (Boolean) currentLookup.getLastData().get("precondition");
					postcondition = (Boolean) currentLookup.getLastData().get("postcondition");
				} catch(NullPointerException ex) {
					postcondition = (Boolean) currentLookup.getLastData().get("is_postcondition");
					precondition = postcondition ? false : true;
				}

				// Cancelling also re-allows closing the UI, which requestLookupFromServer blocked
				// for preconditions.
				if(currentLookup != null && currentLookup.getLastQuery().equals(lookup)) {
					Console.println(DEBUG_PREFIX + " resetting currentlookup");
					currentLookup.cancelTimer();
				}

				// The loading view shown when the request was sent is closed before the survey
				// moves on.
				reactorController.uiController.setLoading(false, ui);
				// The saved condition_index is written to preConditionIndex or postConditionIndex
				// below. A missing key throws NullPointerException on unboxing.
				int condition_index = (Integer) currentLookup.lastData.get("condition_index");

				// A precondition resumes at the paused folder, item and loop state. A null item
				// means either the survey ended, which runs the finish sequence and then the end
				// target, or evaluation continued elsewhere.
				if(precondition) {
					Console.println(DEBUG_PREFIX + " re-evaluate preconditions");
					currentLookup.csi.preConditionIndex = condition_index;
					SurveyInstance.QuestionInstance qi = currentLookup.getCsi().gotoItem(
							currentLookup.getCsi().pausedCurrentFolder,
							currentLookup.getCsi().pausedItemIndex,
							currentLookup.getCsi().pausedLoopState);

					if(qi == null) {
						if(currentLookup.getCsi().surveyFinished) {
							Console.println("Reached end of survey, invoking end target");
							currentLookup.getCsi().surveyRunning = false;
							currentLookup.getCsi().getSurveyHandler().surveyFinished(section, currentLookup.getCsi());
							currentLookup.getCsi().invalidateCheckpoint();
							currentLookup.getCsi().setEntryType("complete");
							section.invokeTarget(currentLookup.getCsi().getSurveyObject().getEndTarget());
						} else {
							Console.println("No new question invoked but survey not finished, hopefully a post condition has jumped to another question.");
						}
					} else {
						currentLookup.getCsi().getSurveyHandler().invokeSurveyItem(currentLookup.getCsi(), qi, "next");
					}
				} else if(postcondition) {
					Console.println(DEBUG_PREFIX + " re-evaluate postconditions");
					currentLookup.getCsi().pausedQuestionInstance = null;
					currentLookup.getCsi().postConditionIndex = condition_index;
					currentLookup.getCsi().getSurveyHandler().gotoNext(ui, section);
				}

				// Resuming can start a new lookup that replaces currentLookup, so it is only
				// cleared if it still holds this query.
				if(currentLookup != null && currentLookup.getLastQuery().equals(lookup)) {
					currentLookup = null;
				}
			}
			
			// True is returned even when the answer was stale or barcode lookup is disabled.
			return true;
		} else if(Script.isMacro(target, DBCACHE_TARGET_SET_DB_LOOKUP)) {
			String lookup = Script.getFirstParameter(target);
			String val = Script.getSecondParameter(target);
			
			// The steps below mirror the barcode branch: cache the answer, cancel the timer, close
			// the loading view and resume the pre- or postcondition.
			if(currentLookup != null && currentLookup.getLastQuery().equals(lookup)) {
				Console.println(DEBUG_PREFIX + target + " invoked " + currentLookup.lastQuery + " is last query");
				cachedLookups.put(currentLookup.getLastQuery(), val);

				boolean precondition;
				boolean postcondition;

				try {
					precondition = (Boolean) currentLookup.getLastData().get("precondition");
					postcondition = (Boolean) currentLookup.getLastData().get("postcondition");
				} catch(NullPointerException ex) {
					postcondition = (Boolean) currentLookup.getLastData().get("is_postcondition");
					precondition = postcondition ? false : true;
				}

				if(currentLookup != null && currentLookup.getLastQuery().equals(lookup)) {
					Console.println(DEBUG_PREFIX + " resetting currentlookup");
					currentLookup.cancelTimer();
				}

				reactorController.uiController.setLoading(false, ui);
				int condition_index = (Integer) currentLookup.lastData.get("condition_index");

				if(precondition) {
					Console.println(DEBUG_PREFIX + " re-evaluate preconditions");
					currentLookup.csi.preConditionIndex = condition_index;
					SurveyInstance.QuestionInstance qi = currentLookup.getCsi().gotoItem(
							currentLookup.getCsi().pausedCurrentFolder,
							currentLookup.getCsi().pausedItemIndex,
							currentLookup.getCsi().pausedLoopState);

					if(qi == null) {
						if(currentLookup.getCsi().surveyFinished) {
							Console.println("Reached end of survey, invoking end target");
							currentLookup.getCsi().surveyRunning = false;
							currentLookup.getCsi().getSurveyHandler().surveyFinished(section, currentLookup.getCsi());
							currentLookup.getCsi().invalidateCheckpoint();
							currentLookup.getCsi().setEntryType("complete");
							section.invokeTarget(currentLookup.getCsi().getSurveyObject().getEndTarget());
						} else {
							Console.println("No new question invoked but survey not finished, hopefully a post condition has jumped to another question.");
						}
					} else {
						currentLookup.getCsi().getSurveyHandler().invokeSurveyItem(currentLookup.getCsi(), qi, "next");
					}
				} else if(postcondition) {
					Console.println(DEBUG_PREFIX + " re-evaluate postconditions");
					currentLookup.getCsi().pausedQuestionInstance = null;
					currentLookup.getCsi().postConditionIndex = condition_index;
					currentLookup.getCsi().getSurveyHandler().gotoNext(ui, section);
				}

				if(currentLookup != null && currentLookup.getLastQuery().equals(lookup)) {
					currentLookup = null;
				}
			}
			
			return true;
		}
		
		return false;
	}



	/**
	 * Dispatches survey engine hooks by name. Results go back by writing return_value,
	 * return_action or value into the same data map.
	 */
	@Override
	public void handleHook(String hook_name, Map<String, Object> data) {
		// Every end of a survey session releases the helper, empties the cache and cancels a
		// pending lookup, so the next session starts with an empty cache.
		if ("compassSurveyFinished".equals(hook_name)
				|| "compassSurveyQuit".equals(hook_name)
				|| "compassSurveyPause".equals(hook_name)) {
			if(currentDbHelper != null) {
				currentDbHelper.destroyDb();
			}
			this.cachedLookups = new HashMap<String, Object>();
			if (currentLookup != null) {
				currentLookup.cancelTimer();
				currentLookup = null;
			}
		} else if ("compassSurveyStarted".equals(hook_name)) {
			SurveyInstance si = (SurveyInstance) data.get("survey_instance");
			BinaryXmlElement bxe = si.getSurveyObject().getSurveyXml();

			for(BinaryXmlElement xe : bxe.getSubElements("database")) {
				if(xe.getBooleanAttribute("active", true)) {
					String ts = xe.getAttribute("last_updated_at", "");
					String name = xe.getAttribute("name", "unknown");

					if(!"".equals(ts)) {
						si.setVariable(name + "_updated_at", ts, false);
					}
				}
			}

			if(currentDbHelper != null) {
				currentDbHelper.destroyDb();
			}
			this.cachedLookups = new HashMap<String, Object>();
		} else if ("compassStoreClickerDataToSQLite".equals(hook_name)) {
			
			// Stores barcodes in this survey object's clicker database. An empty list counts as
			// failure, and an empty return_value signals success.
			if(data.get("clicker_barcodes") != null) {
				List<ClickerBarcode> clicker_barcodes = (List<ClickerBarcode>) data.get("clicker_barcodes");
				SurveyInstance survey_instance = (SurveyInstance) data.get("survey_instance");
				
				String db_id = "";
				if(survey_instance != null && survey_instance.getSurveyObject() != null) {
					db_id = survey_instance.getSurveyObject().getObjectId();
				}
				
				// A new helper replaces clickerDB on each call, keyed by the survey object id, or
				// by an empty id without a survey object.
				clickerDB = new ClickerSQLiteHelper(ReactorController.reactorController.getRootActivity(), db_id);
	
				boolean res = false;
				
				if(clicker_barcodes != null && clicker_barcodes.size() > 0) {
					res = clickerDB.addBarcodes(clicker_barcodes);
				}
				
				if(res) {
					data.put("return_value", "");
				} else {
					data.put("return_value", "Error storing barcodes");
				}
			} else {
				data.put("return_value", "Missing barcodes");
			}
		} else if ("compassDeleteClickerDataFromSQLite".equals(hook_name)) {
			
			String clicker_id = (String) data.get("clicker_id");
			SurveyInstance survey_instance = (SurveyInstance) data.get("survey_instance");
			
			String db_id = "";
			if(survey_instance != null && survey_instance.getSurveyObject() != null) {
				db_id = survey_instance.getSurveyObject().getObjectId();
			}
			
			clickerDB = new ClickerSQLiteHelper(ReactorController.reactorController.getRootActivity(), db_id);

			boolean res = false;
			
			// "all_barcodes()" in any letter case clears the table. Otherwise the id must parse as
			// an int, or parseInt throws NumberFormatException.
			if("all_barcodes()".equalsIgnoreCase(clicker_id)) {
				res = clickerDB.deleteAllBarcodes();
			} else {
				res = clickerDB.deleteBarcode(Integer.parseInt(clicker_id));
			}
			
			if(res) {
				data.put("return_value", "");
			} else {
				data.put("return_value", "Clicker: Could not delete row with id " + clicker_id);
			}
		} else if ("compassEvaluateConditions".equals(hook_name)) {
			// if_attrib holds the raw condition text. The barcode and local branches are separate
			// ifs, while dblookup is only tried when the condition is not a local lookup.
			String condition = (String) data.get("if_attrib");
			SurveyInstance si = (SurveyInstance) data.get("survey_instance");

			String db_name;
			
			if(condition.startsWith(DBCACHE_MACRO_KWP_BARCODE_LOOKUP)) {
				
				// If barcode look-up is not enabled return right away (deny all fetches)
				if(!isBarcodeLookupEnabled(si)) return;

				// Parameters are resolved through the expression evaluator, so a variable used as
				// search value becomes its current value before the query key is built.
				db_name = si.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getFirstParameter(condition));
				String search_value = si.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getSecondParameter(condition));
				List<String> vars = parseVariablesFomBarcodeLookup(condition, si);

				String server_query = createServerMacroForBarcodeLookup(db_name, search_value, vars);
				// When offline, the pre-check caches kwpoffline under the query. The cache read
				// right after then hits and sets result code 2 instead of contacting the server,
				// replacing any earlier answer for that query.
				doBarcodelookupPreCheck(search_value, server_query);

				Object cachedLookupAnswer = cachedLookups.get(server_query);
				if(cachedLookupAnswer != null) {
					Console.println(DEBUG_PREFIX + " found answer from cahce " + cachedLookupAnswer);
					setBarcodeLookupVariablesFromCachedAnswer(si, vars, cachedLookupAnswer, search_value);
					data.put("return_value", "");
				} else {
					requestLookupFromServer(data, server_query, db_name, si);
				}
			}

			// local_lookup reads the bundled SQLite databases directly and never pauses the
			// survey. For clickerdb databases with search value nextbarcode(), it takes a stored
			// clicker barcode instead. When lookup is disabled, no return_value is set.
			if(condition.startsWith(DBCACHE_MACRO_KWP_LOCAL_LOOKUP)) {
				String sid = si.getSurveyObject().getSurveyId();

				db_name = si.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getFirstParameter(condition));
				String search_value = si.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getSecondParameter(condition));

				List<String> vars = parseVariablesFomBarcodeLookup(condition, si);

				if(isDatabaseClicker(db_name) && "nextbarcode()".equalsIgnoreCase(search_value)) {
					String ret = fetchDataFromClickerDB(si, vars);
					data.put("return_value", ret);
				} else if(isBarcodeLookupEnabled(si)) {
					for (String var : vars) {
						String answer = getDBValueForColumn(si, sid, search_value, var, db_name);
						setLocalLookupVariableFromAnswer(si, search_value, answer, var);
					}
					
					data.put("return_value", "");
				}
			} else if(condition.startsWith(DBCACHE_MACRO_DB_LOOKUP)) {

				// Example: dblookupexists(code,name,products) becomes
				// dblookup(code,name,products), then __dblookup(123,name,products) if code
				// resolves to 123. This is the key that invokeTarget and compassResolveFunction
				// use.
				String function = parseDBLookupFromString(condition);
				function = parseVariablesForLookup(si, function);

				Object answer_obj = this.cachedLookups.get(function);
				String cachedLookupAnswer = null;

				if(answer_obj instanceof String) {
					cachedLookupAnswer = (String) answer_obj;
				}

				// db_name is the third, already resolved parameter of the key.
				db_name = Script.getThirdParameter(function);

				// Reset and set db xml constants
				resetConstants();
				setConstantsFromDBXml(si, db_name);

				// Without a database name no server request is made, and the lookup is cached as
				// the default not-found value "0".
				if(db_name == null) {
					cachedLookups.put(function, DBCACHE_NOT_FOUND);
					data.put("return_value", DBCACHE_NOT_FOUND);
				} else if(cachedLookupAnswer != null) {
					Console.println(DEBUG_PREFIX + " found answer from cahce " + cachedLookupAnswer);
					data.put("return_value", cachedLookupAnswer);
				} else {
					requestLookupFromServer(data, function, db_name, si);	
				}
			}
		} else if("compassRunConditionAction".equals(hook_name)) {
			String an = (String) data.get("action");
			SurveyInstance si = (SurveyInstance) data.get("survey_instance");

			Console.println(DEBUG_PREFIX + " compassRunConditionAction action " + an);

			// The action returns continue when the answer is cached, and the string "null" when a
			// server request was sent.
			if(an.startsWith(DBCACHE_MACRO_KWP_BARCODE_LOOKUP)) {
				if(isBarcodeLookupEnabled(si)) {
					String db_name = si.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getFirstParameter(an));
					String search_value = si.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getSecondParameter(an));
					List<String> vars = parseVariablesFomBarcodeLookup(an, si);

					String server_query = createServerMacroForBarcodeLookup(db_name, search_value, vars);
					doBarcodelookupPreCheck(search_value, server_query);

					Object cachedLookupAnswer = cachedLookups.get(server_query);

					if(cachedLookupAnswer != null) {
						Console.println(DEBUG_PREFIX + " found answer from cahce " + cachedLookupAnswer);
						setBarcodeLookupVariablesFromCachedAnswer(si, vars, cachedLookupAnswer, search_value);
						data.put("return_action", "continue");
					} else {
						requestLookupFromServer(data, server_query, db_name, si);	
						data.put("return_action", "null");
					}
				}
			} else if(an.startsWith(DBCACHE_MACRO_KWP_LOCAL_LOOKUP)) {
				String sid = si.getSurveyObject().getSurveyId();

				String db_name = si.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getFirstParameter(an));
				String search_value = si.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getSecondParameter(an));
				List<String> vars = parseVariablesFomBarcodeLookup(an, si);

				if(isDatabaseClicker(db_name) && "nextbarcode()".equalsIgnoreCase(search_value)) {
					String ret = fetchDataFromClickerDB(si, vars);
					data.put("return_value", ret);
				} else if(isBarcodeLookupEnabled(si)) {
					for (String var : vars) {
						String answer = getDBValueForColumn(si, sid, search_value, var, db_name);
						setLocalLookupVariableFromAnswer(si, search_value, answer, var);
					}
					data.put("return_value", "");
				}
			} else if(an.startsWith(DBCACHE_MACRO_DB_LOOKUP)) {
				String function = parseDBLookupFromString(an);
				Object answer_obj = this.cachedLookups.get(function);
				String value;

				if(answer_obj instanceof String) {
					value = (String) answer_obj;
				}
			}
		} else if ("compassResolveFunction".equals(hook_name)) {
			String function = (String) data.get("function");
			SurveyInstance si = (SurveyInstance) data.get("survey_instance");
			String sid = si.getSurveyObject().getSurveyId();

			if (SurveyExpressionEvaluator.isFunction(function, DBCACHE_MACRO_KWP_BARCODE_LOOKUP)) {
			}
			// The function text is renamed to dblookup and normalised so it matches the key the
			// condition stored. The cached answer maps to 0 when it equals the not-found, timeout
			// or cancel value in force after the last condition evaluation, and to 1 otherwise.
			if (SurveyExpressionEvaluator.isFunction(function, DBCACHE_MACRO_DB_LOOKUP_EXISTS)) {
				Console.println(DEBUG_PREFIX + " compassResolveFunction called for " + function);
				String dblookup = function.replace(DBCACHE_MACRO_DB_LOOKUP_EXISTS, DBCACHE_MACRO_DB_LOOKUP);

				dblookup = parseVariablesForLookup(si, dblookup);

				SurveyExpressionEvaluator.OperandValue ov;
				Console.println(DEBUG_PREFIX + " finding " + dblookup + " from cache");
				Object answer_obj = cachedLookups.get(dblookup);
				String answer = null;

				if(answer_obj instanceof String) {
					answer = (String) answer_obj;
				}

				Console.println(DEBUG_PREFIX + answer + " found from cache");

				// With nothing cached, no value is put into the data map.
				if(answer == null) {
					Console.println("ERROR the db lokoup should have returned something by now\ufffd!!!!!!!!!!!!!!!!!!!!!!!!");
				} else if(answer.equals(notFoundVal) ||
						answer.equals(timeoutVal) ||
						answer.equals(userCancelVal)) {
					Console.println(DEBUG_PREFIX + "dblookupexists returned 0");
					ov = si.expressionEvaluator.new OperandValue(Script.unquoteString("0"));
					data.put("value", ov);
				} else {
					Console.println(DEBUG_PREFIX + "dblookupexists returned 1");
					ov = si.expressionEvaluator.new OperandValue(Script.unquoteString("1"));
					data.put("value", ov);
				}
			} else if (SurveyExpressionEvaluator.isFunction(function, DBCACHE_MACRO_DB_LOOKUP)) {
				Console.println(DEBUG_PREFIX + " compassResolveFunction called for " + function);
				
				SurveyExpressionEvaluator.OperandValue ov;
				// Looked up under the key the condition cached it with, as for dblookupexists.
				Object answer_obj = cachedLookups.get(parseVariablesForLookup(si, function));
				String answer = null;

				if(answer_obj instanceof String) {
					answer = (String) answer_obj;
				}

				Console.println(DEBUG_PREFIX + answer + " found from cache");

				if(answer == null) {
					Console.println("ERROR the db lokoup should have returned something by now");
				} else if(answer.equals(notFoundVal) ||
						answer.equals(timeoutVal) ||
						answer.equals(userCancelVal)) {
					Console.println(DEBUG_PREFIX + "dblookupexists returned NOT FOUND");
					ov = si.expressionEvaluator.new OperandValue(Script.unquoteString("0"));
					data.put("value", ov);
				} else {
					Console.println(DEBUG_PREFIX + "dblookupexists returned value");
					ov = si.expressionEvaluator.new OperandValue(Script.unquoteString(answer));
					data.put("value", ov);
				}
			} else if(SurveyExpressionEvaluator.isFunction(function, DBCACHE_MACRO_DB_LOOKUP_EXISTS_OFFLINE)) {
				String value = si.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getFirstParameter(function));
				String get_column = si.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getSecondParameter(function));
				String database = si.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getThirdParameter(function));

				String val = getDBValueForColumn(si, sid, value, get_column, database);
				SurveyExpressionEvaluator.OperandValue ov = si.expressionEvaluator.new OperandValue(val == null ? "0" : "1");

				data.put("value", ov);
			} else if(SurveyExpressionEvaluator.isFunction(function, DBCACHE_MACRO_DB_LOOKUP_OFFLINE)) {
				String value = si.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getFirstParameter(function));
				String get_column = si.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getSecondParameter(function));
				String database = si.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getThirdParameter(function));

				String val = getDBValueForColumn(si, sid, value, get_column, database);
				// For the offline value function, a missing value resolves to an empty string
				// rather than 0.
				if(val == null) { val = ""; }
				SurveyExpressionEvaluator.OperandValue ov = si.expressionEvaluator.new OperandValue(Script.unquoteString(val));

				data.put("value", ov);
			}
		}
	}

	/**
	 * Database names starting with clickerdb select the clicker barcode store. A null name throws
	 * NullPointerException.
	 */
	private boolean isDatabaseClicker(String db_name) {
		return db_name.startsWith("clickerdb");
	}

	/**
	 * Fills vars[0] with the barcode row id, vars[1] with the barcode and an optional vars[2] with
	 * its timestamp, each with an r_ flag of 1. When no barcode is stored, they get empty values
	 * and flag 0. Fewer than two variables return an error text instead; entries past the third
	 * are ignored.
	 */
	private String fetchDataFromClickerDB(SurveyInstance si,
			List<String> vars) {
		String ret = "";
		if(vars == null || vars.size() < 2) {
			ret = "Variables missing";
		} else {
			// Reuses the helper created by the store or delete hooks, otherwise opens one for this
			// survey object.
			if(clickerDB == null) {
				clickerDB = new ClickerSQLiteHelper(ReactorController.reactorController.getRootActivity(),
						si.getSurveyObject() != null ? si.getSurveyObject().getObjectId() : "");
			}
			ClickerBarcode clicker = clickerDB.getOneBarcode();

			if(clicker == null) {
				si.setVariable(vars.get(0), "", false);
				si.setVariable(vars.get(1), "", false);
				si.setVariable(DBCACHE_KWP_RESULT_VAR_PREFIX + vars.get(0), "0", false);
				si.setVariable(DBCACHE_KWP_RESULT_VAR_PREFIX + vars.get(1), "0", false);
				if(vars.size() == 3) {
					si.setVariable(vars.get(2), "", false);
					si.setVariable(DBCACHE_KWP_RESULT_VAR_PREFIX + vars.get(2), "0", false);
				}
			} else {
				si.setVariable(vars.get(0), clicker.getId() + "", false);
				si.setVariable(DBCACHE_KWP_RESULT_VAR_PREFIX + vars.get(0), "1", false);
				si.setVariable(vars.get(1), clicker.getBarcode(), false);
				si.setVariable(DBCACHE_KWP_RESULT_VAR_PREFIX + vars.get(1), "1", false);
				if(vars.size() == 3) {
					si.setVariable(vars.get(2), Long.toString(clicker.getTimestamp()), false);
					si.setVariable(DBCACHE_KWP_RESULT_VAR_PREFIX + vars.get(2), "1", false);
				}
			}
		}
		return ret;
	}

	/**
	 * Only the connection state is checked. When offline, the marker is cached before the cache is
	 * read.
	 */
	private void doBarcodelookupPreCheck(String search_value,
			String server_query) {
		if(!reactorController.isConnected()) {
			cachedLookups.put(server_query, DBCACHE_KWP_OFFLINE);
		}
	}

	/**
	 * A String answer is a marker applied to every variable along with an empty value: kwpoffline
	 * gives result code 2, kwptimeout 3, kwpnotfound 4 when the search value has the shape tested
	 * below, and anything else -1. A List holds one answer per variable, in the same order.
	 */
	private void setBarcodeLookupVariablesFromCachedAnswer(SurveyInstance si, List<String> vars,
			Object cachedLookupAnswer, String search_value) {
		if(cachedLookupAnswer instanceof String) {
			String ans = (String) cachedLookupAnswer;
			String result_code = "-1";

			if(DBCACHE_KWP_OFFLINE.equals(ans)) {
				result_code = "2";
			} else if(DBCACHE_KWP_TIMEOUT.equals(ans)) {
				result_code = "3";
			} else if(DBCACHE_KWP_NOT_FOUND.equals(ans) && search_value != null && 
					(search_value.startsWith("2") && (search_value.length() >= 12 && search_value.length() <= 13) || 
					(search_value.startsWith("02") && search_value.length() == 14))) {
				result_code = "4";
			}

			for (int i = 0; i < vars.size(); i++) {
				si.setVariable(vars.get(i), "", false);
				si.setVariable(DBCACHE_KWP_RESULT_VAR_PREFIX + vars.get(i), result_code, false);
			}

		} else if(cachedLookupAnswer instanceof List) {
			List<String> answers = (List<String>) cachedLookupAnswer;

			if(answers != null) {
				// The list must have at least as many entries as vars. A kwpnotfound entry becomes
				// an empty value with code 0, or 4 for the shape above; any other entry gets code
				// 1.
				for (int i = 0; i < vars.size(); i++) {
					String var = vars.get(i);
					String answer = answers.get(i);

					String result_code = "1";
					if(DBCACHE_KWP_NOT_FOUND.equals(answer)) {
						answer = "";
						result_code = "0";
						if(search_value != null && 
								(search_value.startsWith("2") && (search_value.length() >= 12 && search_value.length() <= 13) || 
										(search_value.startsWith("02") && search_value.length() == 14))) {
							result_code = "4";
						}
					}

					si.setVariable(var, answer, false);
					si.setVariable(DBCACHE_KWP_RESULT_VAR_PREFIX + var, result_code, false);
				}
			}
		}
	}

	/**
	 * Gives code 1 when a value was found, 0 or 4 (for the barcode shape) when it was not, and -1
	 * when search_value is null. In that last case the answer is written as it came.
	 */
	private void setLocalLookupVariableFromAnswer(SurveyInstance si, String search_value, String answer, String var) {
		String result_code = "-1";

		if(search_value != null && answer != null) {
			result_code = "1";
		} else if(answer == null && search_value != null) {
			answer = "";
			result_code = "0";
			if(search_value.startsWith("2") && (search_value.length() >= 12 && search_value.length() <= 13) || 
					(search_value.startsWith("02") && search_value.length() == 14)) {
				result_code = "4";
			}
		}

		si.setVariable(var, answer, false);
		si.setVariable(DBCACHE_KWP_RESULT_VAR_PREFIX + var, result_code, false);
	}

	/**
	 * Collects the parameters from index 2 on, after the database and search value, as target
	 * variable names. They are left unresolved because they name the variables to set.
	 */
	private List<String> parseVariablesFomBarcodeLookup(String condition,
			SurveyInstance si) {
		List<String> vars = new ArrayList<String>();
		int i = 2;
		String var_name;

		while((var_name = Script.getParameter(condition, i++)) != null) vars.add(var_name);
		return vars;
	}

	/**
	 * Builds the normalised cache key from the resolved value, column and database. For example,
	 * dblookup(code,name,products) with code resolving to 123 gives __dblookup(123,name,products).
	 */
	private String parseVariablesForLookup(SurveyInstance si, String function) {
		String value = si.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getFirstParameter(function));
		String get_column = si.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getSecondParameter(function));
		String database = si.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getThirdParameter(function));

		return "__" + DBCACHE_MACRO_DB_LOOKUP + "(" + value + "," + get_column + "," + database + ")";
	}

	/**
	 * Example: products, 123 and [name, price] give __barcode_lookup(products,123,name,price).
	 * With no columns the trailing comma is cut, giving __barcode_lookup(products,123).
	 */
	private String createServerMacroForBarcodeLookup(String database, String value, List<String> get_columns) {
		String ret = "__" + DBCACHE_MACRO_KWP_BARCODE_LOOKUP + "(" + database + "," + value + ",";
		for (String var : get_columns) { ret += var + ","; }

		return ret.substring(0, ret.length() - 1) + ")";
	}

	/**
	 * Returns the first database element whose name attribute equals name, or null.
	 */
	private BinaryXmlElement getDatabaseXmlFromSurvey(BinaryXmlElement surveyXml, String name) {
		for (BinaryXmlElement elem : surveyXml.getSubElements("database")) {
			if(elem.getAttribute("name", "").equals(name)) {
				return elem;
			}
		}
		return null;
	}

	/**
	 * Pauses evaluation for a server answer. It sets the result to the string "null", records
	 * where to resume, replaces any pending lookup, starts the timeout and shows the loading view,
	 * then sends the request.
	 */
	private void requestLookupFromServer(Map<String, Object> data,
			String function, String db_name, SurveyInstance si) {

		Console.println(DEBUG_PREFIX + " no answer found in cache, querying server");
		data.put("return_value", "null");

		boolean precondition;
		boolean postcondition;
		// Same flag derivation as in invokeTarget: a missing precondition or postcondition key
		// falls back to is_postcondition.
		try {
			precondition = (Boolean) data.get("precondition");
			postcondition = (Boolean) data.get("postcondition");
		} catch(NullPointerException ex) {
			postcondition = (Boolean) data.get("is_postcondition");
			precondition = postcondition ? false : true;
		}

		// A precondition remembers the active question; a postcondition clears it, as invokeTarget
		// also does before gotoNext.
		if(precondition) {
			si.pausedQuestionInstance = si.getActiveQuestion();
		}
		if(postcondition) {
			si.pausedQuestionInstance = null;
		}

		// Only one lookup is pending at a time. An earlier one loses its timer, and its later
		// answer will be dropped.
		if (currentLookup != null) {
			Console.println(DEBUG_PREFIX + " canceling old lookup");
			currentLookup.cancelTimer();
			currentLookup = null;
		}

		// The data map is kept by reference so invokeTarget can read precondition, postcondition
		// and condition_index from it later.
		currentLookup = new RunningDBLookUpInstance(function, si, data, db_name);

		Console.println(DEBUG_PREFIX + " setting lookup timeout");
		currentLookup.scheduleTimeout(function);

		reactorController.uiController.setLoading(true, reactorController.uiController.getCurrentViewController(), false);

		String macro = null;
		// Barcode queries start with __barcode_lookup and match the second check. Any other
		// function leaves macro null and sends nothing, so only the timeout answers it.
		if(Script.isMacro(function, DBCACHE_MACRO_DB_LOOKUP)) {
			macro = DBCACHE_SERVER_MACRO_DB_LOOKUP;
		}
		if(Script.isMacro(function, DBCACHE_MACRO_KWP_BARCODE_LOOKUP)) {
			macro = DBCACHE_SERVER_MACRO_KWP_BARCODE_LOOKUP;
		}

		if(macro != null) {
			// During a precondition the UI may not be closed until cancelTimer re-allows it.
			if(precondition) {
				si.getSurveyHandler().setAllowClosingUI(false);
			}
			
			Console.println("samee __msg(__" + macro + "(" + function + "," + si.getSurveyObject().getSurveyId() + "))");
			// Example: key __dblookup(123,name,products) in survey s1 sends
			// __msg(__dblookup(__dblookup(123,name,products),s1)).
			si.getSection().invokeTarget("__msg(__" + macro + "(" + function +
					"," + si.getSurveyObject().getSurveyId() + "))");
		}
	}

	/**
	 * Cuts the condition at the first occurrence of dblookup and renames dblookupexists to
	 * dblookup, so dblookupexists(a,b,c) becomes dblookup(a,b,c). String.replace renames every
	 * occurrence in the text.
	 */
	private String parseDBLookupFromString(String condition) {
		String function = condition.substring(condition.indexOf(DBCACHE_MACRO_DB_LOOKUP));
		Console.println(DEBUG_PREFIX + " parsed " + function + " from " + condition);
		if(function.startsWith(DBCACHE_MACRO_DB_LOOKUP_EXISTS)) {
			function = function.replace(DBCACHE_MACRO_DB_LOOKUP_EXISTS, DBCACHE_MACRO_DB_LOOKUP);
		}
		Console.println(DEBUG_PREFIX + " actually querying server with " + function);
		return function;
	}

	/**
	 * Queries every active database element whose name matches database, or all active ones when
	 * database is null or empty. It looks value up in the index column (id by default) and reads
	 * get_column. A later match overwrites an earlier one, so the last match wins, null included.
	 */
	private String getDBValueForColumn(SurveyInstance si, String sid, String value, String get_column, String database) {
		String ret = null;

		// check all active databases
		for (BinaryXmlElement e : si.getSurveyObject().getSurveyXml().getSubElements("database")) {
			String db_name = e.getAttribute("name", null);
			String resid = e.getAttribute("resource_id", null);
			String index = e.getAttribute("index_column", "id");
			boolean active = e.getBooleanAttribute("active", false);

			if(active && (database == null || "".equals(database) || database.equals(db_name))) {
				// The resource is addressed as __ls(sid,resid), for example __ls(s1,r7).
				String compass_resid = "__ls(" + sid + "," + resid + ")";
				try {
					currentDbHelper = new AndroidSqliteDBHelper(db_name, index, compass_resid);
				} catch (FileNotFoundException ex) {
					Console.println("Could not open lsdb file for db access", ex);
					return ret;
				} catch (DBException ex) {
					Console.println("Could not open lsdb file for db access", ex);
					return ret;
				}
				ret = currentDbHelper.getStringFromDBOnIndexColumnFor(value, get_column);
				// Each helper is released right after its single read.
				currentDbHelper.destroyDb();
			}
		}
		return ret;
	}

	/**
	 * Shared by the clicker store, delete and fetch paths; each store or delete call replaces it.
	 */
	private ClickerSQLiteHelper clickerDB;
	
	/**
	 * Holds one pending server lookup: the query key that answers are matched against, the survey
	 * to resume, the hook data with the condition flags and index, and its timeout timer.
	 */
	public class RunningDBLookUpInstance {
		private Timer timer;
		private ServerDbLookupRequestTask timerTask;
		private String lastQuery;
		private SurveyInstance csi;
		private Map<String, Object> lastData;
		private String currentDBName;

		public RunningDBLookUpInstance(String lastQuery,
				SurveyInstance csi, Map<String, Object> lastData, String db_name) {
			super();
			this.lastQuery = lastQuery;
			this.csi = csi;
			this.lastData = lastData;
			this.currentDBName = db_name;
		}

		/**
		 * Created lazily, so no Timer thread starts until a timeout is scheduled.
		 */
		private Timer getTimer() {
			if(timer == null) {
				timer = new Timer();
			}
			return timer;
		}


		/**
		 * Re-allows closing the UI on every call, whether the lookup ended by answer, replacement,
		 * plugin destruction or a survey hook.
		 */
		public void cancelTimer() {
			csi.getSurveyHandler().setAllowClosingUI(true);
			if(timerTask != null) {
				timerTask.cancel();
			}
			if(timer != null) {
				timer.cancel();
				timer.purge();
			}
		}

		private ServerDbLookupRequestTask getNewTimerTask(String lookup) {
			if(timerTask != null) {
				cancelTimer();
			}
			timerTask = new ServerDbLookupRequestTask(lookup, this.csi);
			return timerTask;
		}

		/**
		 * Schedules a single run after timeout seconds, using the value timeout holds at the
		 * moment of this call. requestLookupFromServer calls it once per instance.
		 */
		public void scheduleTimeout(String lookup) {
			timerTask = getNewTimerTask(lookup);
			getTimer().schedule(timerTask, timeout * 1000L);
		}

		public void setLastQuery(String lastQuery) {
			this.lastQuery = lastQuery;
		}

		public void setCsi(SurveyInstance csi) {
			this.csi = csi;
		}

		public void setLastData(Map<String, Object> lastData) {
			this.lastData = lastData;
		}

		public String getLastQuery() {
			return lastQuery;
		}

		public SurveyInstance getCsi() {
			return csi;
		}

		public Map<String, Object> getLastData() {
			return lastData;
		}

		public String getDbName() {
			return currentDBName;
		}
	}

	/**
	 * Fires once when no answer arrived within the timeout, turning the silence into a timeout
	 * answer for the same lookup key.
	 */
	private class ServerDbLookupRequestTask extends TimerTask {
		String lookup;
		SurveyInstance csi;

		public ServerDbLookupRequestTask(String lookup, SurveyInstance csi) {
			super();
			this.lookup = lookup;
			this.csi = csi;
		}


		@Override
		public void run() {
			// Answer the pending lookup with a timeout value, which also closes the loading view
			Console.println(DEBUG_PREFIX + " running timeout for dblookup " + this.lookup);
			// The answer is handed to the UI thread, where the survey and the cache are used.
			reactorController.runOnUiThread(new Runnable() {
				public void run() {
					csi.getSurveyHandler().setAllowClosingUI(true);
					if(lookup.startsWith("__" + DBCACHE_MACRO_KWP_BARCODE_LOOKUP)) {
						String macro = "__" + DBCACHE_TARGET_SET_BARCODE_LOOKUP;
						// Timeouts go through invokeTarget like a server answer, so the pending query is
						// cached with a timeout value and the survey resumes. Barcode lookups get the
						// kwptimeout marker and database lookups the configured timeout value.
						LSDBCachePlugin.this.invokeTarget(csi.getSection(), reactorController.uiController.getCurrentViewController(), macro + "(" + lookup + "," + DBCACHE_KWP_TIMEOUT + ")");
					} else {
						String macro = "__" + DBCACHE_TARGET_SET_DB_LOOKUP;
						// With default constants the database lookup is cached as -1, which the
						// dblookup functions map to 0.
						LSDBCachePlugin.this.invokeTarget(csi.getSection(), reactorController.uiController.getCurrentViewController(), macro + "(" + lookup + "," + timeoutVal + ")");
					}
				}
			});
			// The task is one-shot; cancelling it here marks it done once the UI work has been
			// posted.
			cancel();
		}
	}
}

/*
 * Keeps per-survey global variables in the respondent state JSON under "global_variables", keyed
 * by survey ID, and answers the plugin hooks that set, clear, read and persist them. setGlobalVar
 * stores a write in the survey instance through setVariable, under the ID "GLOBAL:<survey>:<name>"
 * with a JSON object holding "value" and "timestamp". When a survey finishes, those answers are
 * copied into the respondent state and saved. Reads look first at the instance's question stack
 * and then at the stored JSON. Permissions taken from the survey XML at download are kept under
 * "__permissions" and decide whether a prefixed name may reach another survey's variables.
 */
package com.dorvovik.survey;

import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.Script;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.plugin.Re4ctorPlugin;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalVariables extends Re4ctorPlugin
{
	/**
	 * Used only to compile quoted values that contain '$' against the current section.
	 */
	ReactorController reactorController;
	/**
	 * Supplies the respondent state that every read, write and save goes through.
	 */
	SurveyHandler surveyHandler;
	
	public GlobalVariables(ReactorController controller, SurveyHandler survey_handler)
	{
		reactorController = controller;
		surveyHandler = survey_handler;
		loadGlobalVariables();
	}
	
	public void loadGlobalVariables()
	{
	}
	
	public void saveGlobalVariables()
	{
		// Saves the whole respondent state, which holds the "global_variables" tree together with
		// everything else in it.
		getRespondentState().saveRespondentState();
	}
	
	public RespondentState getRespondentState()
	{
		return surveyHandler.getRespondentState();
	}
	
	/**
	 * Returns the live nested object, creating "global_variables" and the per-survey entry when
	 * missing, so a put by the caller changes the respondent state directly. Example: with an
	 * empty state and ID "s1", the state becomes {"global_variables":{"s1":{}}}. Nothing is saved
	 * here.
	 */
	JSONObject globalVarsForSurveyWithId(String survey_id) throws JSONException
	{
		JSONObject global_vars = getRespondentState().getRespondentStateJSON().optJSONObject("global_variables");
		
		if (global_vars == null)
		{
			// Create global var object
			global_vars = new JSONObject();
			getRespondentState().getRespondentStateJSON().put("global_variables", global_vars);
		}
		
		JSONObject survey_global_vars = global_vars.optJSONObject(survey_id);
		if (survey_global_vars == null)
		{
			survey_global_vars = new JSONObject();
			global_vars.put(survey_id, survey_global_vars);
		}
		return survey_global_vars;
	}
	
	@Override
	public void handleHook(String hook_name, Map<String, Object> data)
	{
		// Exceptions are printed and swallowed, so a failing action leaves "return_action" unset
		// in the hook data.
		if (hook_name.equals("compassRunConditionAction"))
		{
			try {
				String return_action = compassRunConditionAction((String) data.get("action"), (SurveyInstance) data.get("survey_instance"), (Boolean) data.get("is_postcondition"));
				if (return_action != null)
				{
					data.put("return_action", return_action);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (hook_name.equals("compassResolveFunction")) {
			try {
				String function = (String) data.get("function");
				
				// global(name, default) falls back to the default, or to the text
				// "UndefinedVariable: name" when no default is given; the result is unquoted
				// before it becomes an operand.
				if (SurveyExpressionEvaluator.isFunction(function, "global")) {
					SurveyInstance survey_instance = (SurveyInstance) data.get("survey_instance");
					String var = Script.getFirstParameter(function);
					String def = Script.getSecondParameter(function);
					String ret = getGlobalVar(var, survey_instance);
	
					if (ret == null) {
						if (def == null) {
							ret = "UndefinedVariable: " + var;
						} else {
							ret = def;
						}
					}
					
					SurveyExpressionEvaluator.OperandValue ov = survey_instance.expressionEvaluator.new OperandValue(
							Script.unquoteString(ret));
					data.put("value", ov);
				}
				// A variable whose stored object has no "value" (for example after clearglobal)
				// reads as null and so counts as unset here.
				if (SurveyExpressionEvaluator.isFunction(function, "isglobalset")) {
					SurveyInstance survey_instance = (SurveyInstance) data.get("survey_instance");
					String var = Script.getFirstParameter(function);
					String ret = getGlobalVar(var, survey_instance);

					SurveyExpressionEvaluator.OperandValue value = survey_instance.expressionEvaluator.new OperandValue(
							ret == null ? "0" : "1");
							
					data.put("value", value);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Copies the instance's GLOBAL answers into the respondent state and then saves it.
		if (hook_name.equals("compassSurveyFinished")) {
			SurveyInstance si = null;
			try {
				si = (SurveyInstance) data.get("survey_instance");
				applyInstanceGlobalVars(si);
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
		
		// Records what this downloaded survey grants to other surveys; the permissions live in its
		// own entry and are keyed by the other survey's ID. An existing permissions object is
		// reused, so entries for externals that are no longer listed are kept.
		if (hook_name.equals("compassSurveyDownloaded"))
		{
			CompassSurveyObject cso = (CompassSurveyObject) data.get("compass_survey_object");
			if (cso != null) {
				try {
					JSONObject survey_global_vars = globalVarsForSurveyWithId(cso.getSurveyId());
					
					BinaryXmlElement global_vars_xml = cso.getSurveyXml().getSubElement("globalvariables");
					if (global_vars_xml != null)
					{
						// Read defaults to allowed and write to denied; both are stored as 1 or 0
						// so that optInt can read them back.
						boolean allow_external_read = global_vars_xml.getBooleanAttribute("allow_external_read", true);
						boolean allow_external_write = global_vars_xml.getBooleanAttribute("allow_external_write", false);
						
						JSONObject permissions = survey_global_vars.optJSONObject("__permissions");
						if (permissions == null)
						{
							permissions = new JSONObject();
							survey_global_vars.put("__permissions", permissions);
						}
						
						permissions.put("allow_external_read", allow_external_read ? 1 : 0);
						permissions.put("allow_external_write", allow_external_write ? 1 : 0);
						
						// Set surveys for which permissions are explicitly set
						BinaryXmlElement[] externals = global_vars_xml.getSubElements("external");
						for (int i = 0; i < externals.length; i++) {
							BinaryXmlElement external = externals[i];
							String external_survey_id = external.getAttribute("survey");
							if (external_survey_id == null) {
								continue;
							}
							// An external entry without its own attributes inherits the
							// survey-wide flags.
							boolean allow_read = external.getBooleanAttribute("allow_read", allow_external_read);
							boolean allow_write = external.getBooleanAttribute("allow_write",allow_external_write);
							JSONObject external_permission = new JSONObject();
							external_permission.put("allow_read", allow_read ? 1 : 0);
							external_permission.put("allow_write", allow_write ? 1 : 0);
							permissions.put(external_survey_id, external_permission);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void applyInstanceGlobalVars(SurveyInstance si) throws JSONException
	{
		Console.println("Applying global vars to " + si.getSurveyObject().getSurveyId());
		ArrayList<String> applied_vars = new ArrayList<String>();
		
		// Walks from the search start down to the bottom of the stack, so the latest answers come
		// first; applied_vars keeps only the first answer seen for each ID, so older answers
		// cannot overwrite newer ones.
		for (int i = si.getQuestionStackStartSearchPos(); i >= 0; i--)
		{
			SurveyInstance.QuestionInstance qi = si.questionStack.get(i);
			applyInstanceGlobalVars(qi, applied_vars);
		}
		// A single save after all answers are applied; an exception earlier in the walk skips this
		// save.
		saveGlobalVariables();
	}
	
	private void applyInstanceGlobalVars(SurveyInstance.QuestionInstance qi, ArrayList<String> applied_vars) throws JSONException
	{
		for (int i = qi.answerList.answerPackets.size() - 1; i >= 0; i--)
		{
			AnswerPacket ap = qi.answerList.answerPackets.get(i);
			if (ap.answerId.startsWith("GLOBAL:"))
			{
				// The ID splits into "GLOBAL", the survey ID and the variable name; inputAnswer
				// must parse as a JSON object, or the JSONException aborts the rest of the walk.
				String[] var = ReactorController.splitString(ap.answerId, ":");
				if (applied_vars.contains(ap.answerId) == false)
				{
					applied_vars.add(ap.answerId);
					applyGlobalVarToRespondentState(var[1], var[2], new JSONObject(ap.inputAnswer));
				}
			}
		}
	}
	
	public void applyGlobalVarToRespondentState(String survey_id, String var_name, JSONObject var_obj) throws JSONException
	{
		JSONObject global_vars = globalVarsForSurveyWithId(survey_id);
		// Replaces the whole variable object; the caller is responsible for saving.
		global_vars.put(var_name, var_obj);
	}
	
	/**
	 * Returns "continue" for a handled setglobal or clearglobal, and null for any other action or
	 * when a JSONException occurs; clearglobal is a set with a null value.
	 */
	public String compassRunConditionAction(String action, SurveyInstance survey_instance, boolean is_postcondition)
	{
		String s = null;
		String var_name;
		
		try {
			if (action.startsWith("setglobal("))
			{
				var_name = Script.getFirstParameter(action);
				String var_value = Script.getSecondParameter(action);
				setGlobalVar(var_name, var_value, survey_instance, is_postcondition);
				return "continue";
			}

			if (action.startsWith("clearglobal("))
			{
				var_name = Script.getFirstParameter(action);
				setGlobalVar(var_name, null, survey_instance, is_postcondition);
				return "continue";
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return s;
	}
	
	/**
	 * Looks in the target survey's permissions for rules about the writer. The default is deny,
	 * allow_external_write of 1 grants, and a per-survey allow_write of 0 or 1 overrides both; a
	 * missing entry (-1) leaves the result unchanged. Example: allow_external_write 1 with
	 * {"s1":{"allow_write":0}} denies s1.
	 */
	boolean isSurveyAllowedToWriteGlobalVarsInSurvey(String survey_id, String external_survey_id) throws JSONException
	{
		JSONObject permissions = globalVarsForSurveyWithId(external_survey_id).optJSONObject("__permissions");
		boolean allow_write = false;
		if (permissions != null)
		{
			if (permissions.optInt("allow_external_write", 0) == 1) {
				allow_write = true;
			}
			JSONObject survey_permissions = permissions.optJSONObject(survey_id);
			if (survey_permissions != null) {
				int write_permission = survey_permissions.optInt("allow_write", -1);
				if (write_permission == 0) {
					allow_write = false;
				}
				if (write_permission == 1) {
					allow_write = true;
				}
			}
		}
		return allow_write;
	}
	
	/**
	 * Unlike writing, reading is allowed when the target has no permissions object at all. Once
	 * the object exists, allow_external_read must be 1, and a per-survey allow_read of 0 or 1 then
	 * overrides. The lookup also creates an empty entry for the target.
	 */
	boolean isSurveyAllowedToReadGlobalVarsInSurvey(String survey_id, String external_survey_id) throws JSONException
	{
		JSONObject permissions = globalVarsForSurveyWithId(external_survey_id).optJSONObject("__permissions");
		boolean allow_read = true;
		if (permissions != null)
		{
			if (permissions.optInt("allow_external_read", 0) == 1) {
				allow_read = true;
			} else {
				allow_read = false;
			}
			
			JSONObject survey_permissions = permissions.optJSONObject(survey_id);
			if (survey_permissions != null) {
				int read_permission = survey_permissions.optInt("allow_read", -1);
				if (read_permission == 0) {
					allow_read = false;
				}
				if (read_permission == 1) {
					allow_read = true;
				}
			}
		}
		return allow_read;
	}
	
	public void setGlobalVar(String var_name, String value, SurveyInstance survey_instance, boolean set_from_postcondition) throws JSONException
	{
		setGlobalVar(var_name, value, survey_instance, set_from_postcondition, false);
	}
	
	public void setGlobalVar(String var_name, String value, SurveyInstance survey_instance, boolean set_from_postcondition, boolean override_external_permissions) throws JSONException
	{
		// A write with no instance is dropped silently.
		if (survey_instance == null)
		{
			return;
		}
		
		// Test if value is JSON object
		// if not try to resolve
		if (value != null) {
			String resolved_value;
			// A JSON object string is stored as is; a quoted string containing '$' is compiled as
			// text; anything else goes through the expression resolver, and a null result keeps
			// the raw value.
			if (isJson(value)) {
				resolved_value = value;
			} else {
				if (Script.isQuoted(value) && value.indexOf('$') != -1) {
					resolved_value = reactorController.getCurrentSection().getCompiledText(value).toString();
				} else {
					resolved_value = survey_instance.expressionEvaluator.expressionResolver.resolveValue(value);
				}
			}
			if (resolved_value != null) {
				value = resolved_value;
			}
		}

		String survey_id = survey_instance.getSurveyObject().getSurveyId();
		
		
		// Names starting with "__" are rejected so that no variable can collide with
		// "__permissions".
		if (var_name.startsWith("__"))
		{
			ErrorReporter.reportSurveyLogicProblem("Invalid variable name: " + var_name + " in survey with ID " + survey_id);
			return;
		}
		
		String destination_survey_id = survey_id;
		
		// Prefixed variables are written to the matching external survey
		BinaryXmlElement global_vars_xml = survey_instance.getSurveyObject().getSurveyXml().getSubElement("globalvariables");
		if (global_vars_xml != null) {
			BinaryXmlElement[] externals = global_vars_xml.getSubElements("external");
			if (externals != null) {
				for (int i = 0; i < externals.length; i++)
				{
					BinaryXmlElement external = externals[i];
					String external_survey_id = external.getAttribute("survey");
					if (external_survey_id == null)
					{
						continue;
					}
					String prefix = external.getAttribute("prefix");
					if (prefix == null || prefix.length() == 0) {
						continue;
					}
					if (prefix.endsWith(".") == false)
					{
						prefix = prefix + ".";
					}
					// The first matching prefix whose survey permits writing wins, and the prefix
					// is stripped. Example: prefix "p" becomes "p.", so "p.age" is written as
					// "age" in the external survey. On a denied match the loop moves on to later
					// externals, and if none permit, the full prefixed name is written to the
					// survey itself.
					if (var_name.startsWith(prefix)) {
						if (override_external_permissions || isSurveyAllowedToWriteGlobalVarsInSurvey(survey_id, external_survey_id)) {
							var_name = var_name.substring(prefix.length());
							destination_survey_id = external_survey_id;
							break;
						} else {
							ErrorReporter.reportSurveyLogicProblem("Not allowed to write global variable " + var_name + " in extenal survey with ID: " + external_survey_id + " from survey with ID " + survey_id);
							continue;
						}
					}
				}
			}
		} else {
			Console.println("globalvariables Sub-Element not found in survey with ID: " + survey_id);
		}
		
		// A fresh object, so clearing stores only a timestamp; readers then find no "value" and
		// treat the variable as unset or reset.
		JSONObject global_var = new JSONObject();
		if (value == null) {
			global_var.remove("value");
		} else {
			global_var.put("value", value);
		}
		global_var.put("timestamp", System.currentTimeMillis());
		
		
		// Only the instance is updated here; the respondent state changes when the survey
		// finishes.
		survey_instance.setVariable("GLOBAL:" + destination_survey_id + ":" + var_name, global_var.toString(), set_from_postcondition);
	}
	
	/**
	 * Accepts only JSON objects; a JSON array or scalar text counts as not JSON and is resolved
	 * instead.
	 */
	private boolean isJson(String value) {
		boolean ret;
		try {
			new JSONObject(value);
			ret = true;
		} catch (JSONException e) {
			ret = false; 
		}
		return ret;
	}
	
	public boolean isGlobalVarReset(String name, SurveyInstance survey_instance) throws JSONException {
		String value = getGlobalVar(name, survey_instance, true);
		// True when a stored object exists without "value" (which check_if_reset turns into "") or
		// when the stored value is the empty string.
		return (value != null && value.equals(""));
	}
	
	public String getGlobalVar(String var_name, SurveyInstance survey_instance) throws JSONException
	{
		return getGlobalVar(var_name, survey_instance, false);
	}
	
	/**
	 * A prefixed name is looked up first in the matching readable external survey. Otherwise the
	 * search runs through the survey's own variables and then through the unprefixed readable
	 * externals, in XML order. The first non-null value is returned.
	 */
	public String getGlobalVar(String var_name, SurveyInstance survey_instance, boolean check_if_reset) throws JSONException
	{
		String var_value;
		if (survey_instance == null) {
			return null;
		}
		
		String survey_id = survey_instance.getSurveyObject().getSurveyId();
		
		if (var_name.startsWith("__"))
		{
			ErrorReporter.reportSurveyLogicProblem("Invalid variable name: " + var_name + " in survey with ID " + survey_id);
			return null;
		}
		
		JSONObject survey_global_vars = globalVarsForSurveyWithId(survey_id);
		JSONArray same_namespace_surveys = new JSONArray();
		same_namespace_surveys.put(survey_global_vars);
		
		
		// Collect readable external surveys; prefixed names are looked up directly
		BinaryXmlElement global_vars_xml = survey_instance.getSurveyObject().getSurveyXml().getSubElement("globalvariables");
		if (global_vars_xml != null) {
			BinaryXmlElement[] externals = global_vars_xml.getSubElements("external");
			for (int i = 0; i < externals.length; i++)
			{
				BinaryXmlElement external = externals[i];
				String external_survey_id = external.getAttribute("survey");
				if (external_survey_id == null)
				{
					continue;
				}
				String prefix = external.getAttribute("prefix");
				
				if (prefix == null) {
					continue;
				} else if (prefix.length() == 0) {
					if (isSurveyAllowedToReadGlobalVarsInSurvey(survey_id, external_survey_id)) {
						JSONObject global_vars = globalVarsForSurveyWithId(external_survey_id);
						same_namespace_surveys.put(global_vars);
					}
					continue;
				}
				
				if (prefix.endsWith(".") == false)
				{
					prefix = prefix + ".";
				}
				if (var_name.startsWith(prefix)) {
					if (isSurveyAllowedToReadGlobalVarsInSurvey(survey_id, external_survey_id)) {
						JSONObject global_vars = globalVarsForSurveyWithId(external_survey_id); 
						// var_name stays stripped after this point, so on a miss the later loops
						// over other externals and the own namespace search the stripped name.
						var_name = var_name.substring(prefix.length());
						var_value = getGlobalVarValue(external_survey_id, var_name, survey_instance, global_vars, check_if_reset);
						if (var_value != null) {
							return var_value;
						} else {
							continue;
						}
					} else {
						ErrorReporter.reportSurveyLogicProblem("Not allowed to read global variable " + var_name + " in extenal survey with ID: " + external_survey_id + " from survey with ID " + survey_id);
						continue;
					}
				}
			}
		}

		for (int i = 0; i < same_namespace_surveys.length(); i++)
		{
			JSONObject global_vars = same_namespace_surveys.getJSONObject(i);
			// Pending instance answers are looked up under the reading survey's own ID for every
			// entry, while the stored object comes from each survey in turn.
			var_value = getGlobalVarValue(survey_id + "", var_name, survey_instance, global_vars, check_if_reset);
			if (var_value != null) {
				return var_value;
			} else {
				continue;
			}
		}
		
		return null;
	}
	
	private String getGlobalVarValue(String survey_id, String var_name, SurveyInstance si, JSONObject global_vars, boolean check_if_reset) throws JSONException {
		String value = null;
		
		// A pending instance answer takes precedence over the saved value, so writes made during
		// the running survey are visible before it finishes.
		String instance_value = getInstanceGlobalVar(si, "GLOBAL:" + survey_id + ":" + var_name);
		JSONObject global_var;
		boolean was_already_saved = instance_value != null; 

		if (was_already_saved) {
			global_var = new JSONObject(instance_value);
		} else {
			global_var = global_vars.optJSONObject(var_name);
		}
		
		if (global_var != null) {
			// For a stored object, the refreshed timestamp changes the respondent state; for a
			// parsed instance value only a copy changes. Either way every successful read triggers
			// a full save.
			global_var.put("timestamp", System.currentTimeMillis());
			saveGlobalVariables();
			value = global_var.optString("value", null);
			if (check_if_reset && value == null) {
				value = "";
			}
		}
		
		return value;
	}
	
	/*
	 * Get preferred instance value. (The most recently updated instance var)
	 */
	private String getInstanceGlobalVar(SurveyInstance si, String instance_var_id)
	{
		String inputAnswer;
		// Packets on the top question of the search range in section "cvar" are ignored unless
		// that question is running its postconditions; lower questions are always searched.
		int start_pos = si.getQuestionStackStartSearchPos();
		
		for (int i = start_pos; i >= 0; i--)
		{
			SurveyInstance.QuestionInstance qi = si.questionStack.get(i);
			AnswerPacket ap = qi.getAnswer(instance_var_id);
			if (ap != null) {
				if (i == start_pos) {
					if (ap.answerSection.equals("cvar") && qi.isDoingPostconditions == false) {
						continue;
					}
				}
				
				inputAnswer = ap.inputAnswer;
				return inputAnswer;
			}
		}
		
		return null;
	}
}

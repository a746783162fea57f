/*
 * Keeps panel rewards and profile JSON in memory and mirrors each to a file in the folder from
 * createLCFolder. handleHook routes arriving binary packets of a matching type into that state:
 * each one is stored, saved, then pushed to any open reward, profile or home view controllers
 * through revalidateUI. It also counts surveys and mini-polls from each arriving survey list,
 * hides mini-polls from the menu and copies per-survey background variables into global variables.
 * invokeTarget handles script macros for opening mini-polls, marking them completed, checking
 * answers, building web boxes and sending throttled refresh requests. getTextVariable resolves
 * text variables from the counts, then profile, then rewards, then a panel textbox property.
 */
package com.drabevan.say.ui;

import android.graphics.drawable.Drawable;

import com.drabevan.lc.LumiCompassLibPlugin;
import com.drabevan.say.ui.controllers.SayUIHomeViewController;
import com.drabevan.say.ui.panel.controllers.SayUIPanelProfileMenuViewController;
import com.drabevan.say.ui.panel.controllers.SayUIPanelRewardViewController;
import com.dorvovik.Console;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.TextBox;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.BinaryPacket;
import com.dorvovik.survey.GlobalVariables;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.survey.SurveyListController;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.controller.FormViewController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SayUIPanelPlugin extends SayUILibPlugin {

	public static final String DATA_TYPE_REWARDS = "rewards";
	public static final String DATA_TYPE_PROFILE = "profile";
	public static final String DATA_TYPE_SURVEY_LIST = "surveylist";
	public static final String DATA_TYPE_MINIPOLL_INDICATOR = "minipoll_indicator";
	
	private static final String MACRO_TARGET_LS_OPEN_MINIPOLLS = "ls_open_minipolls";
	private static final String DATA_FILE_REWARDS = "rewards.json";
	private static final String DATA_FILE_PROFILE = "profile.json";
	
	/**
	 * Both start as empty objects, so getData and variable lookups work before any file load or
	 * packet; each is replaced as a whole, never merged.
	 */
	private JSONObject rewardsData = new JSONObject();
	private JSONObject profileData = new JSONObject();
	
	/**
	 * Set when ls_open_minipolls opens a mini-poll; the savesurvey macro marks a survey completed
	 * only while this is non-null, and then clears it.
	 */
	private String minipoll_started_id = null;
	/**
	 * Milliseconds, 60000 by default, shared by the profile and rewards throttles and overwritten
	 * from the section property panel-refresh-interval on each reload macro.
	 */
	private long refreshInterval = 60 * 1000;
	/**
	 * Zero makes the next reload request pass the interval check, since the current time minus
	 * zero exceeds any realistic interval.
	 */
	private long profileRefreshedAt = 0;
	private long rewardsRefreshedAt = 0;
	
	private int nrOfSurveys = 0;
	private int nrOfMinipolls = 0;
	public static final String PANEL_TEXTBOX = "panel_property_textbox";
			
	/**
	 * Loading both stored files here makes data from earlier runs available before any packet
	 * arrives; a missing file leaves the empty object.
	 */
	public SayUIPanelPlugin(Drawable logo_image) {
		super(logo_image);
		loadData(SayUIPanelPlugin.DATA_TYPE_REWARDS);
		loadData(SayUIPanelPlugin.DATA_TYPE_PROFILE);
	}

	@Override
	public void handleHook(String hook_name, Map<String, Object> data) {
		// Only the in-memory objects are cleared; the stored files are not rewritten here, so a
		// later loadData would read them back.
		if (hook_name.equals("compassResetApplication")) {
			rewardsData = new JSONObject();
			profileData = new JSONObject();
		}
		// Packets are routed by their binary type string; if the payload fails to parse, the
		// exception is printed and the previous data stays in place.
		if (hook_name.equals("binaryPacketArrived")) {
			BinaryPacket packet = (BinaryPacket)data.get("packet");
			if ("gtmlsr-panel-rewards".equals(packet.getBinaryType())) {
				try {
					handleIncomingDataPacket(packet, SayUIPanelPlugin.DATA_TYPE_REWARDS);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if ("gtmlsr-panel-profile".equals(packet.getBinaryType())) {
				try {
					handleIncomingDataPacket(packet, SayUIPanelPlugin.DATA_TYPE_PROFILE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if ("gtmlsr-panel-perks-url".equals(packet.getBinaryType())) {
				try {
					handleIncomingPerksUrl(packet);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// The recount also refreshes the mini-poll indicator through setNrOfMinipolls, so the home
		// menu is updated for both list and indicator.
		if (hook_name.equals("compassSurveyListArrived")) {
			JSONObject survey_list = (JSONObject)data.get("survey_list");
			setNrOfSurveyAndMiniPolls(survey_list);
			revalidateUI(SayUIPanelPlugin.DATA_TYPE_SURVEY_LIST);
		}
		// Mini-polls are kept out of the menu; they are reached through the ls_open_minipolls
		// macro.
		if (hook_name.equals("compassSkipMenuItemForSurvey")) {
			JSONObject survey = (JSONObject)data.get("survey");
			if (survey.optString("type").equals("mini-poll")) {
				data.put("should_skip", true);
			}
		}
		// For the survey whose id matches the started one, each entry of its
		// panel_background_variables object is set as a global variable on this survey instance.
		if (hook_name.equals("compassSurveyStarted")) {
			SurveyInstance survey_instance = (SurveyInstance)data.get("survey_instance");
			JSONObject survey_list = (JSONObject)data.get("survey_list");
			String survey_id = (String)data.get("survey_id");
			if (survey_list != null && survey_list.has("surveys")) {
				try {
					GlobalVariables global_vars = (GlobalVariables)reactorController.getRegisteredPlugin(GlobalVariables.class);
					JSONArray surveys = survey_list.getJSONArray("surveys");
					for (int i = 0; i < surveys.length(); i++) {
						JSONObject survey = (JSONObject)surveys.get(i);
						if (survey.optString("id").equals(survey_id)) {
							JSONObject background_variables = survey.optJSONObject("panel_background_variables");
							if (background_variables != null) {
								Iterator<?> iter = background_variables.keys();
								while (iter.hasNext()) {
									String var_name = (String)iter.next();
									String var_value = background_variables.getString(var_name);
									global_vars.setGlobalVar(var_name, var_value, survey_instance, false);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// Replaces the name passed in with the survey list's name for the matching id; if no
		// survey matches, the name in data is left unchanged, and a missing name throws
		// JSONException, which is caught.
		if (hook_name.equals("compassGetSurveyName")) {
			SurveyInstance si = (SurveyInstance)data.get("survey_instance");
			String survey_id = si.getSurveyObject().getSurveyId();
			String current_name = (String)data.get("survey_name");
			SurveyListController slc = (SurveyListController)reactorController.getRegisteredPlugin(SurveyListController.class);
			try {
				JSONObject survey_list = slc.getSurveyList();
				JSONArray surveys = survey_list.optJSONArray("surveys");
				if (surveys != null) {
					for (int i = 0; i < surveys.length(); i++) {
						JSONObject survey = (JSONObject)surveys.get(i);
						if (survey.optString("id").equals(survey_id)) {
							String survey_name = (String)survey.get("name");
							data.put("survey_name", survey_name);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
		// The superclass always receives the hook after the handling above, including the hooks
		// handled here.
		super.handleHook(hook_name, data);
	}
	
	/**
	 * Bytes are decoded with the platform default charset. The field is replaced before saveData,
	 * so the file gets the new object. For a type other than rewards or profile nothing is stored
	 * or written, but revalidateUI still runs.
	 */
	public void handleIncomingDataPacket(BinaryPacket packet, String type) throws JSONException {
		JSONObject json = new JSONObject(new String(packet.getBinaryData()));
		System.out.println("DATA ARRIVED: " + json);
		if (type.equals(SayUIPanelPlugin.DATA_TYPE_REWARDS)) {
			rewardsData = json;
		} else if (type.equals(SayUIPanelPlugin.DATA_TYPE_PROFILE)) {
			profileData = json;
		}
		saveData(type);
		revalidateUI(type);
	}

	/**
	 * Walks the whole UI stack, so every open wrapper whose inner controller has the matching type
	 * is notified, not just the top one.
	 */
	public void revalidateUI(String type) {
		if (type.equals(SayUIPanelPlugin.DATA_TYPE_REWARDS)) {
			for (int i = 0; i < reactorController.uiController.getStackSize(); i++) {
				if (reactorController.uiController.getViewController(i) instanceof SayUIRe4ctorViewController) {
					SayUIRe4ctorViewController rvc = (SayUIRe4ctorViewController)reactorController.uiController.getViewController(i);
					if (rvc.viewController != null && rvc.viewController instanceof SayUIPanelRewardViewController) {
						((SayUIPanelRewardViewController)rvc.viewController).rewardsUpdated();
					}
				}
			}
			
		} else if (type.equals(SayUIPanelPlugin.DATA_TYPE_PROFILE)) {
			for (int i = 0; i < reactorController.uiController.getStackSize(); i++) {
				if (reactorController.uiController.getViewController(i) instanceof SayUIRe4ctorViewController) {
					SayUIRe4ctorViewController rvc = (SayUIRe4ctorViewController)reactorController.uiController.getViewController(i);
					if (rvc.viewController != null && rvc.viewController instanceof SayUIPanelProfileMenuViewController) {
						((SayUIPanelProfileMenuViewController)rvc.viewController).profileUpdated();
					}
				}
			}
		} else if (type.equals(SayUIPanelPlugin.DATA_TYPE_SURVEY_LIST) || type.equals(SayUIPanelPlugin.DATA_TYPE_MINIPOLL_INDICATOR)) {
			for (int i = 0; i < reactorController.uiController.getStackSize(); i++) {
				if (reactorController.uiController.getViewController(i) instanceof SayUIRe4ctorViewController) {
					SayUIRe4ctorViewController rvc = (SayUIRe4ctorViewController)reactorController.uiController.getViewController(i);
					if (rvc.viewController != null && rvc.viewController instanceof SayUIHomeViewController) {
						if (type.equals(SayUIPanelPlugin.DATA_TYPE_SURVEY_LIST)) {
							((SayUIHomeViewController)rvc.viewController).menuListUpdated();
						} else if (type.equals(SayUIPanelPlugin.DATA_TYPE_MINIPOLL_INDICATOR)) {
							// The indicator is on when at least one uncompleted mini-poll was
							// counted by setNrOfSurveyAndMiniPolls.
							if (nrOfMinipolls > 0) {
								((SayUIHomeViewController)rvc.viewController).menuIndicatorUpdated(true);
							} else {
								((SayUIHomeViewController)rvc.viewController).menuIndicatorUpdated(false);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Unknown types map to temp.json; saveData and loadData only ever open files for the rewards
	 * and profile types.
	 */
	public File getFile(String type) {
		File dir = LumiCompassLibPlugin.createLCFolder();
		if (type.equals(SayUIPanelPlugin.DATA_TYPE_REWARDS)) {
			return new File(dir, SayUIPanelPlugin.DATA_FILE_REWARDS);
		} else {
		if (type.equals(SayUIPanelPlugin.DATA_TYPE_PROFILE)) {		
				return new File(dir, SayUIPanelPlugin.DATA_FILE_PROFILE);
			} else {
				return new File(dir, "temp.json");
			}
		}
	}
	
	/**
	 * writeUTF writes a two-byte length and modified UTF-8, so the JSON text must encode to at
	 * most 65535 bytes; a longer one throws, and the exception is caught and printed.
	 */
	public void saveData(String type) {
		DataOutputStream out = null;
		try {
			if (type.equals(SayUIPanelPlugin.DATA_TYPE_REWARDS)) {
				out = new DataOutputStream(new FileOutputStream(getFile(type)));
				out.writeUTF(rewardsData.toString());
			} else if (type.equals(SayUIPanelPlugin.DATA_TYPE_PROFILE)) {
				out = new DataOutputStream(new FileOutputStream(getFile(type)));
				out.writeUTF(profileData.toString());
			}
			if (out != null) out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the writeUTF format that saveData uses. Any failure, including unparsable JSON, keeps
	 * the current data and logs the same "doesn't exist" message.
	 */
	public void loadData(String type) {
		DataInputStream in = null;
		try {
			if (type.equals(SayUIPanelPlugin.DATA_TYPE_REWARDS)) {
				in = new DataInputStream(new FileInputStream(getFile(type)));
				JSONObject json = new JSONObject(in.readUTF());
				rewardsData = json;
			} else if (type.equals(SayUIPanelPlugin.DATA_TYPE_PROFILE)) {
				in = new DataInputStream(new FileInputStream(getFile(type)));
				JSONObject json = new JSONObject(in.readUTF());
				profileData = json;
			}
			if (in != null) in.close();
		} catch (Exception e) {
			Console.println("Data file of type " + type + " doesn't exist!");
		}
	}

	/**
	 * An unknown type gets a new empty object each call rather than shared state.
	 */
	public JSONObject getData(String type) {
		if (SayUIPanelPlugin.DATA_TYPE_REWARDS.equals(type)) {
			return rewardsData;
		} else if (SayUIPanelPlugin.DATA_TYPE_PROFILE.equals(type)) {
			return profileData;
		} else {
			return new JSONObject();
		}
	}
	
	/**
	 * optString gives "" for a missing perks_url, which invokes fail_target when one is given,
	 * otherwise a default unload target. A URL clones the template object, renames it perks_login,
	 * sets its web URL, places it in the current section and invokes it.
	 */
	public void handleIncomingPerksUrl(BinaryPacket packet) throws JSONException {
		JSONObject json = new JSONObject(new String(packet.getBinaryData()));
		System.out.println("PERKS URL ARRIVED: " + json);
		String fail_target = json.optString("fail_target");
		if (json.optString("perks_url").equals("")) {
			if (!fail_target.equals("")) {
				reactorController.getCurrentSection().invokeTarget(fail_target);
			} else {
				reactorController.getCurrentSection().invokeTarget("__ct(__unload,myreward_no_perks_url)");
			}
		} else {
			ContentObject co = reactorController.getCurrentSection().getObject("$lsr_web_template_perks").cloneObject();
			if (co instanceof TextBox) {
				TextBox new_tb = (TextBox)co;
				new_tb.setObjectId("perks_login");
				new_tb.setProperty("content-web-url", json.getString("perks_url"));
				reactorController.getCurrentSection().addReplaceObject(new_tb);				
				reactorController.getCurrentSection().invokeTarget(new_tb.objectId);
			}
		}
	}
	
	/**
	 * Returns true when a macro here handled the target; anything unmatched goes to the
	 * superclass.
	 */
	@Override
	public boolean invokeTarget(ReactorSection rs, UserInterface ui, String target) {		
		Console.println("PanelAppPlugin.invokeTarget(): " + target  + " ui = " + ui);
		boolean handled = false;
		// Opens the first survey that has an id, has type mini-poll and is not marked completed,
		// and records its id. If there is none, or a JSON error occurs, the first macro parameter
		// is invoked instead.
		if (Script.isMacro(target, MACRO_TARGET_LS_OPEN_MINIPOLLS)) {
			String no_minipolls_found_target = Script.getFirstParameter(target);
			SurveyListController slc = (SurveyListController)reactorController.getRegisteredPlugin(SurveyListController.class);
			try {
				JSONObject survey_list = slc.getSurveyList();
				JSONArray surveys = survey_list.optJSONArray("surveys");
				if (surveys != null) {
					for (int i = 0; i < surveys.length(); i++) {
						JSONObject survey = (JSONObject)surveys.get(i);
						if (survey.has("id") && survey.optString("type").equals("mini-poll") && !survey.optString("mini-poll-completed").equals("1")) {
							rs.invokeTarget("__lc_open_survey(" + survey.getString("id") + ")");
							minipoll_started_id = survey.getString("id");
							return true;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			rs.invokeTarget(no_minipolls_found_target);
			handled = true;
		} else if (Script.isMacro(target, "savesurvey")) {
			if (minipoll_started_id != null) {
				String survey_id = Script.getFirstParameter(target);
				if (survey_id != null) {
					// The first character of the parameter is dropped before matching, so a
					// parameter "#42" matches survey id "42"; the "1" stored below is what the
					// open and count logic skip.
					survey_id = survey_id.substring(1);
					SurveyListController slc = (SurveyListController)reactorController.getRegisteredPlugin(SurveyListController.class);
					try {
						JSONObject survey_list = slc.getSurveyList();
						JSONArray surveys = survey_list.optJSONArray("surveys");
						if (surveys != null) {
							for (int i = 0; i < surveys.length(); i++) {
								JSONObject survey = (JSONObject)surveys.get(i);
								if (survey.optString("id").equals(survey_id)) {
									survey.put("mini-poll-completed", "1");
									slc.saveSurveyList();
									break;
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Cleared even when no survey matched, so only one savesurvey is applied per
					// opened mini-poll.
					minipoll_started_id = null;
				}
			}
		} else if (Script.isMacro(target, "hasans")) {
			// Succeeds only when the UI is a form whose answer packet holds a packet for the
			// object id; any other case, including a non-form UI, invokes the fail target.
			String obj_id = Script.getFirstParameter(target);
			String success_target = Script.getSecondParameter(target);
			String fail_target = Script.getThirdParameter(target);
			if (ui instanceof FormViewController) {
				AnswerPacket fap = ((FormViewController)ui).getAnswerPacket();
				AnswerPacket ap = fap.getAnswerPacketWithObjectId(obj_id);
				if (ap != null) {
					ui.invokeTarget(success_target);
					return true;
				}
			}
			ui.invokeTarget(fail_target);
			handled = true;
		} else if (Script.isMacro(target, "isvalidemail")) {
			String obj_id = Script.getFirstParameter(target);
			String success_target = Script.getSecondParameter(target);
			String fail_target = Script.getThirdParameter(target);
			boolean success = false;
			if (ui instanceof FormViewController) {
				AnswerPacket fap = ((FormViewController)ui).getAnswerPacket();
				AnswerPacket ap = fap.getAnswerPacketWithObjectId(obj_id);
				if (ap != null) {
					String ans = ap.asString();
					if (ans == null || ans.length() == 0) {
						ui.invokeTarget(fail_target);
						return true;
					}
					String email_regex_pattern = "^[a-zA-Z0-9_\\-\\$!#%&'*+\\\\/=?^`{|}~]+(\\.[a-zA-Z0-9_\\-\\$!#%&'*+\\\\/=?^`{|}~]+)*@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]+|[0-9]{1,3})(\\]?)$";
					Pattern pattern = Pattern.compile(email_regex_pattern, Pattern.CASE_INSENSITIVE);
					Matcher matcher = pattern.matcher(ans);
					if (matcher.matches()) {
						success = true;
					}
				} 
			}
			if (success) {
				ui.invokeTarget(success_target);
				handled = true;
			} else {
				ui.invokeTarget(fail_target);
				handled = true;
			}
		} else if (Script.isMacro(target, "lc_lsr_web_survey")) {
			// Surveys are matched by lsrid. Each match gets a cloned template box whose object id
			// is the parameter, whose title is the label and whose URL is the target, and the box
			// is then invoked. The macro counts as handled even with no match.
			String survey_name = Script.getFirstParameter(target);
			SurveyListController slc = (SurveyListController)reactorController.getRegisteredPlugin(SurveyListController.class);
			try {
				JSONObject survey_list = slc.getSurveyList();
				JSONArray surveys = survey_list.optJSONArray("surveys");
				if (surveys != null) {
					for (int i = 0; i < surveys.length(); i++) {
						JSONObject survey = (JSONObject)surveys.get(i);
						if (survey.optString("lsrid").equals(survey_name)) {
							String link = survey.getString("target");
							ContentObject co = rs.getObject("$lsr_web_template").cloneObject();
							if (co instanceof TextBox) {
								TextBox new_tb = (TextBox)co;
								new_tb.setObjectId(survey_name);
								new_tb.setTitle(survey.getString("label"));
								new_tb.setProperty("content-web-url", link);
								rs.addReplaceObject(new_tb);
								rs.invokeTarget(new_tb.objectId);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			handled = true;
		} else if (Script.isMacro(target, "lc_lsr_reload_profile")) {
			// Throttle: with interval 60000 and the last request at time T, a call at T+30000
			// sends nothing, while one at T+61000 sends and moves the timestamp.
			String refresh_interval_string = rs.getPropertyValue("panel-refresh-interval");
			if (refresh_interval_string != null) {
				refreshInterval = Integer.valueOf(refresh_interval_string);
			}
			if (System.currentTimeMillis() - profileRefreshedAt > refreshInterval) {
				profileRefreshedAt = System.currentTimeMillis();
				rs.invokeTarget("__msg(__lc_lsr_update_profile)");
			}
			handled = true;
		} else if (Script.isMacro(target, "lc_lsr_profile_interval_reset")) {
			// Zeroing forces the next lc_lsr_reload_profile to send its request.
			profileRefreshedAt = 0;
			handled = true;
		} else if (Script.isMacro(target, "lc_lsr_reload_rewards")) {
			String refresh_interval_string = rs.getPropertyValue("panel-refresh-interval");
			if (refresh_interval_string != null) {
				refreshInterval = Integer.valueOf(refresh_interval_string);
			}
			if (System.currentTimeMillis() - rewardsRefreshedAt > refreshInterval) {
				rewardsRefreshedAt = System.currentTimeMillis();
				rs.invokeTarget("__msg(__lc_lsr_update_rewards)");
			}
			handled = true;
		} else if (Script.isMacro(target, "lc_lsr_rewards_interval_reset")) {
			// Zeroing forces the next lc_lsr_reload_rewards to send its request.
			rewardsRefreshedAt = 0;
			handled = true;
		} else if (Script.isMacro(target, "lc_lsr_get_perks_url")) {
			// The fail target is carried inside the message target as its parameter.
			String fail_target = Script.getFirstParameter(target);
			rs.invokeTarget("__msg(__lc_lsr_get_perks_url(" + fail_target + "))");
			handled = true;
		} else {
			handled = super.invokeTarget(rs, ui, target);
		}
		return handled;
	}
	
	/**
	 * A survey with an id, type mini-poll and no completed flag counts as a mini-poll. One with an
	 * id and another type, or any with an lsrid, counts as regular. For a list holding an open
	 * mini-poll, a completed one, a plain id and an lsrid entry, the counts are one mini-poll and
	 * two regular surveys, and the completed one counts in neither.
	 */
	public void setNrOfSurveyAndMiniPolls(JSONObject survey_list) {
		int regular_surveys = 0;
		int mini_polls = 0;
		try {
			JSONArray surveys = survey_list.optJSONArray("surveys");
			if (surveys != null) {
				for (int i = 0; i < surveys.length(); i++) {
					JSONObject survey = (JSONObject)surveys.get(i);
					if (survey.has("id") && survey.optString("type").equals("mini-poll") && !survey.optString("mini-poll-completed").equals("1")) {
						mini_polls++;
					} else if ((survey.has("id") && !survey.optString("type").equals("mini-poll")) || survey.has("lsrid")) {
						regular_surveys++;
					}
				}
			}
			setNrOfSurvey(regular_surveys);
			setNrOfMinipolls(mini_polls);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setNrOfSurvey(int nr_of_surveys) {
		this.nrOfSurveys = nr_of_surveys;
	}

	public int getNrOfSurveys() {
		return this.nrOfSurveys;
	}

	/**
	 * Setting the count also refreshes the mini-poll indicator on open home views.
	 */
	public void setNrOfMinipolls(int nr_of_minipolls) {
		this.nrOfMinipolls = nr_of_minipolls;
		revalidateUI(SayUIPanelPlugin.DATA_TYPE_MINIPOLL_INDICATOR);
	}

	public int getNrOfMinipolls() {
		return this.nrOfMinipolls;
	}
	
	
	@Override
	public String getTextVariable(String var, ReactorSection section) {
		String var_from_json = null;
		if (ReactorSection.isVariable(var, "surveys")) {
			var_from_json = Integer.toString(this.nrOfSurveys);
		} else if (ReactorSection.isVariable(var, "minipolls")) {
			var_from_json = Integer.toString(this.nrOfMinipolls);
		} else {
			var_from_json = getVarFromProfileJSON(var, section);
			if (var_from_json == null) {
				var_from_json = getVarFromRewardsJSON(var, section);
				if (var_from_json == null) {
					String var_from_property = getVarFromPanelTBProperty(var, section);
					if (var_from_property != null) {
						var_from_json = var_from_property;
					} else {
						var_from_json = null;
					}
				}
			}
		}
		return var_from_json;
	}
	
	private String getVarFromRewardsJSON(String var, ReactorSection section) {
		// Every "$" is removed, so "$points" reads key "points"; a missing or empty value becomes
		// null so the lookup moves on to the next source.
		String key = var.replace("$", "");
		String value = rewardsData.optString(key);
		if (value.equals("")) value = null;
		return value;
	}

	private String getVarFromProfileJSON(String var, ReactorSection section) {
		String key = var.replace("$", "");
		String value = profileData.optString(key);
		if (value.equals("")) value = null;
		return value;
	}

	public String getVarFromPanelTBProperty(String var, ReactorSection section) {
		// The key, with "$" removed, is read as a property of the section's panel textbox object.
		String key = var.replace("$", "");
		ContentObject co = section.getObject(PANEL_TEXTBOX);
		// Sections without a panel_property_textbox object (survey sections) have no such variable.
		return co == null ? null : co.getProperty(key);
	}
}

/*
 * Builds and caches the JSON rows behind a survey list screen, using the survey list controller of
 * the registered LumiCompassLibPlugin. createSurveyList first lets hook listeners replace the raw
 * surveys, styling a geofence placeholder entry if one is present. It then tags each survey with a
 * skip flag, an icon drawable, its state and its progress, and stores the result in
 * cachedSurveyList. getSurveyListForAdapter filters out skipped rows and may append a placeholder
 * row. updateItemInSurveyList refreshes one cached entry in place, and
 * getPositionToUpdateBySurveyId finds an entry's adapter position, asking hook listeners when the
 * entry is absent.
 */
package com.drabevan.say.ui.contentmodels;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.drabevan.lc.LumiCompassLibPlugin;
import com.drabevan.say.ui.R;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.interfaces.SayUISurveyListInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.Menu;
import com.dorvovik.survey.SurveyListController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SayUISurveyListCompassModel extends SayUIReactorModel implements SayUISurveyListInterface,SayUIReactorInterface {
	
	public SurveyListController surveyListController;
	public Menu surveyMenu;
	/**
	 * Recomputed by each createSurveyList pass; set when a survey tagged type_geo "GEO" is
	 * present.
	 */
	public boolean hasGeoSurveys = false;
	/**
	 * Reset and recomputed on every getSurveyListForAdapter call.
	 */
	public boolean hasAddedPlaceholder = false; //true when a placeholder item was added to the adapter list
	
	/**
	 * Null until first built. getSurveyList and getSurveyListForAdapter build it lazily, and
	 * generateSurveyList rebuilds it unconditionally.
	 */
	private JSONArray cachedSurveyList;

	public SayUISurveyListCompassModel(ReactorSection section, Menu menu){
		re4ctorSection = section;

		// The survey list controller is reached through the section's reactor controller and the
		// plugin registered for the LumiCompassLibPlugin class.
		LumiCompassLibPlugin compass_plugin = (LumiCompassLibPlugin)section.getReactorController().getRegisteredPlugin(LumiCompassLibPlugin.class);

		surveyListController = compass_plugin.getSurveyListController();
		surveyMenu = menu;
		contentObject = menu;
	}
	
	@Override
	public int getSurveyCount(){
		int count = 0;
		try{
			// Counts entries of the "surveys" array except those whose type is exactly
			// "mini-poll"; entries without a type count. For example, types none, "mini-poll" and
			// "full" give 2. Any exception is printed, and the count reached so far is returned.
			JSONArray surveys = surveyListController.getSurveyList().optJSONArray("surveys");
			if(surveys!= null){
				for(int i = 0; i < surveys.length(); i++){
					JSONObject survey = (JSONObject) surveys.get(i);
					//Check if not MiniPoll
					if(!survey.has("type") || !survey.getString("type").equals("mini-poll")){
						count += 1;
					}
				}
			}
		}
		catch(Exception e){ // json post parsing exceptions
		e.printStackTrace();}
		return count;
	}

	@Override
	public boolean hasGeoSurveys(){
		return hasGeoSurveys;
	}

	@Override
	public boolean hasAddedPlaceholder(){
		return hasAddedPlaceholder;
	}

	// geofence_placeholder
	private JSONArray addUpdateGeoFencePlaceHolder(boolean add_placeholder, JSONArray surveys){
		// Passes the controller, the section and the surveys to the hook "sayUICreateSurveList"
		// when adding, or "sayUIUpdateSurveList" when updating. A listener may put a replacement
		// array under "survey_list"; if none does, this returns null and callers keep their own
		// array.
		JSONArray s_list = null;
		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		hook_data.put("compass_survey_list_controller", this.surveyListController);
		hook_data.put("section", re4ctorSection);
		hook_data.put("surveys", surveys);
		re4ctorSection.getReactorController().getHookManager().throwHook(add_placeholder?"sayUICreateSurveList":"sayUIUpdateSurveList", hook_data);
		// if it has geofence enabled
		s_list = (JSONArray)hook_data.get("survey_list");
		if(s_list != null){
			for(int i = 0; i < s_list.length(); i++){
				try {
					JSONObject geo = (JSONObject) s_list.get(i);
					// Only the first entry with id "geo_menu_item_object_id" is styled, and the
					// method returns right after. It gets the globe drawable resource id,
					// right_icon -1, alpha 50 when active is missing or 0 (optInt defaults to 0),
					// and type_geo "GEO", which the rest of this class uses to recognise it.
					if("geo_menu_item_object_id".equals(geo.optString("id"))){
						try {
								geo.put("image", R.drawable.globe);
							geo.put("right_icon",-1);
							if(geo.optInt("active") == 0) {
								geo.put("image_alpha",50);
							}
							geo.put("type_geo", "GEO");
							return s_list;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return s_list;
	}
	
	private JSONArray addGeoFencePlaceHolderToSurveyList(JSONArray surveys){
		return addUpdateGeoFencePlaceHolder(true,surveys);
	}
	
	private JSONArray updateGeoFencePlaceHolderInSurveyList(JSONArray surveys){
		return addUpdateGeoFencePlaceHolder(false,surveys);
	}
	
	@Override
	public JSONArray getSurveyList(){
		if (cachedSurveyList == null)
			cachedSurveyList = createSurveyList();
		return cachedSurveyList;

	}

	@Override
	public List<JSONObject> getSurveyListForAdapter(){
		if (cachedSurveyList == null){
			cachedSurveyList = createSurveyList();
		}
		List<JSONObject> new_list = null;
		hasAddedPlaceholder = false;
		new_list = new ArrayList<JSONObject>();
		for (int i = 0; i < cachedSurveyList.length(); i++) {
			JSONObject obj = (JSONObject) cachedSurveyList.opt(i);
			// optBoolean returns false when the key is missing
			if (!obj.optBoolean("should_skip_item")) {
				new_list.add(obj);
			}
		}
		// && binds tighter than ||, so a placeholder row is appended when no rows are visible, or
		// when exactly one is visible while hasGeoSurveys is set, such as when only the geo entry
		// shows.
		if (new_list.size() == 0 || new_list.size() == 1 && hasGeoSurveys) {
			JSONObject placeholder_item = new JSONObject();
			try {
				placeholder_item.put("type", "placeholder");
				new_list.add(placeholder_item);
				hasAddedPlaceholder = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
			return new_list;
	}

	@Override
	public void generateSurveyList(){
		cachedSurveyList = createSurveyList();
	}

	@Override
	// geofence_placeholder
	public void updateItemInSurveyList(String survey_id){
		// With no cached list there is nothing to patch, so the else branch builds the whole list
		// instead.
		if(cachedSurveyList != null){
			
			// only run this code if geofence is enabled
			JSONArray s_list_geo = updateGeoFencePlaceHolderInSurveyList(cachedSurveyList);
			if(s_list_geo != null){
				cachedSurveyList = s_list_geo;
			}
			
			JSONObject survey = null;
			for(int i = 0; i < cachedSurveyList.length(); i++){
				JSONObject j_object = (JSONObject) cachedSurveyList.opt(i);
				// Takes the first entry whose id matches; an unknown id or the geo placeholder
				// leaves the list unchanged.
				if(survey_id.equals(j_object.optString("id"))){
					survey = j_object;
					break;
				}
			}
			try {
				if(survey == null || (survey.has("type_geo") && (survey.optString("type_geo") != null && "GEO".equals(survey.optString("type_geo"))))){
					// geofence_placeholder
					// doesn't need to update here
					// do nothing return immediately
					return;
				}
				// Icon names starting with "__ls" are resolved through re4ctorSection, and only
				// BitmapDrawable results are stored under "image".
				if(survey.optString("icon") != null && survey.optString("icon").startsWith("__ls")){
					Drawable draw = re4ctorSection.getDrawable(survey.getString("icon"));
					if(draw != null){

						if(draw instanceof BitmapDrawable){
							survey.put("image", draw);
						}
					}
				}
			String survey_obj_id = survey.optString("obj_id","");
			if(survey_id != null){
				String survey_state = surveyListController.getSurveyState(survey_id,survey_obj_id);
				if(survey_state != null){
					survey.put("survey_state",survey_state);
					if(survey_state.equals("downloading")){
						// Progress is read as a fraction and stored as a percentage, so 0.25
						// becomes 25.0; at 1.0 or above, download_progress is reset to 0.
						double progress = surveyListController.getDownloadProgressForSurvey(survey);
						if(progress < 1.0){
							survey.put("download_progress", 100*progress);
						}
						else{
							survey_state.equals("");
							survey.put("download_progress",0);
						}
					}
					else if(survey_state.equals("uploading")){
						// Upload progress comes from the plugin's upload handler and is stored as
						// a percentage in the same way while it is below 1.0.
						double progress = surveyListController.getCompassPlugin().getSurveyHandler().getSurveyUploadHandler().uploadProgress(survey_id);
						if(progress < 1.0){
							survey.put("upload_progress", 100*progress);
						}
						else{
							survey_state.equals("");
							survey.put("download_progress",0);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		}
		else{
			// no cached list yet, build it
			generateSurveyList();
		}
	}
	
	private JSONArray createSurveyList(){
		JSONArray surveys = surveyListController.getSurveyList().optJSONArray("surveys");
		JSONArray list = new JSONArray();

		// Cleared before the scan so it reflects only the surveys in this build.
		hasGeoSurveys = false;
		
		// geofence_placeholder
		// only run this code if geofence is enabled
		
		JSONArray s_list_geo = addGeoFencePlaceHolderToSurveyList(surveys);
		// geofence_placeholder
		if(s_list_geo != null){
			surveys = s_list_geo;
		}
		
		if (surveys != null){
			for(int i = 0; i < surveys.length(); i++){
				try {
					JSONObject survey = (JSONObject) surveys.get(i);
					// Geo placeholder entries are added as they are and skip the skip check, icon
					// lookup and state steps below.
					if(survey.has("type_geo") && (survey.optString("type_geo") != null && "GEO".equals(survey.optString("type_geo")))){
						list.put(survey);
						hasGeoSurveys = true;
						continue;
					}
					if (survey == null)
						continue;

					// The controller decides whether a row is hidden; the flag is removed
					// otherwise, so an entry that carried it from an earlier pass loses it.
					if (surveyListController.skipMenuItemForSurvey(survey, surveyMenu, re4ctorSection)) {
						survey.put("should_skip_item", true);
					}
					else {
						survey.remove("should_skip_item");
					}

					if(survey.optString("icon") != null && survey.optString("icon").startsWith("__ls")){
						Drawable draw = re4ctorSection.getDrawable(survey.getString("icon"));
						if(draw != null){

							if(draw instanceof BitmapDrawable){
								survey.put("image", draw);
							}
						}
					}
					
					String survey_id = survey.optString("id");
					String panel_survey_id = survey.optString("lsrid");
					String survey_obj_id = survey.optString("obj_id","");
					// Entries with an id get their state from the controller; entries with only
					// lsrid are panel surveys marked "normal"; entries with neither get no state.
					// Here download progress is stored even when complete, so 1.0 becomes 100.
					if(!survey_id.equals("")){
						String survey_state = surveyListController.getSurveyState(survey_id,survey_obj_id);
						if(survey_state != null){
							survey.put("survey_state",survey_state);
							if(survey_state.equals("downloading")){
								survey.put("download_progress",100*surveyListController.getDownloadProgressForSurvey(survey));
							}
							else if(survey_state.equals("uploading")){
								survey.put("upload_progress",100*surveyListController.getCompassPlugin().getSurveyHandler().getSurveyUploadHandler().uploadProgress(survey_id));
							}
						}
					}
					else if(!panel_survey_id.equals("")){
						//Panel surveys
						survey.put("survey_state","normal");
					}

					// An entry that throws JSONException is printed and left out of the list, and
					// the loop goes on with the remaining entries.
					list.put(survey);
				} 
				catch (JSONException e) {
					// json post parsing exceptions
					e.printStackTrace();
				}
				
			}
		}
		return list;
	}

	@Override
	public void invokeSurvey(JSONObject survey){

		// survey_loaded must equal 1. Otherwise the menu's "survey-not-loaded-target" property is
		// invoked, with default "survey_not_loaded". A loaded survey with id 42 invokes
		// "__lc_open_survey(42)"; optLong gives 0 when the id is missing.
		if(!isSurveyLoaded(survey)) {
			String survey_not_loaded_target = surveyMenu.getPropertyString("survey-not-loaded-target", "survey_not_loaded");
			re4ctorSection.invokeTarget(survey_not_loaded_target);
		} else {
			long survey_id = survey.optLong("id");
			re4ctorSection.invokeTarget("__lc_open_survey(" + survey_id + ")");
		}
	}

	@Override
	// geofence_placeholder
	public void invokeTarget(String target){
		re4ctorSection.invokeTarget(target);
	}

	private boolean isSurveyLoaded(JSONObject survey) {
		return survey != null ? survey.optInt("survey_loaded",-1) == 1 : false;
	}

	@Override
	public void invokeOnAppear(){
		surveyMenu.getProperty("on-appear");
	}
	
	@Override
	public void invokeOnAppeared(){
		surveyMenu.getProperty("on-appeared");
	}
	
	@Override
	public String getModelObjectId(){
		return this.surveyMenu.getObjectId();
	}
	
	@Override
	public void refreshSurveyList(){
		re4ctorSection.invokeTarget("__lc_flag_update_surveys");
	}
	
	@Override
	public ReactorSection getReactorSection(){
		return re4ctorSection;
	}

	@Override
	public int getPositionToUpdateBySurveyId(String survey_id){

		boolean survey_found = false;
		int count = 0;
		int position = 0;

		// Rebuilds the adapter rows, which also resets hasAddedPlaceholder, and counts rows before
		// the match, so an id in the third visible row gives position 2.
		List<JSONObject> survey_list =  getSurveyListForAdapter();
		for (JSONObject object: survey_list) {
			if(survey_id.equals(object.optString("id"))){
				survey_found = true;
				break;
			}
			count++;
		}

		if(survey_found){
			position = count;
		} else {
			// hook for sayUIGetPositionForSurveyId
			position = surveyNotFoundSoAskOtherPlugins(survey_id);
		}

		return position;
	}

	private int surveyNotFoundSoAskOtherPlugins(String survey_id){
		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		hook_data.put("section", re4ctorSection);
		hook_data.put("full_survey_list", cachedSurveyList);
		hook_data.put("survey_id", survey_id);
		re4ctorSection.getReactorController().getHookManager().throwHook("sayUIGetPositionForSurveyId", hook_data);

		// A listener may store an Integer under "position"; if none does, the result is -1.
		return (hook_data.get("position") != null)?(int)hook_data.get("position"): -1;
	}
}

/*
 * Keeps a list of Compass surveys as a JSON object with a "surveys" array, saves it to a file, and
 * drives the download of each survey's section and then its resources. A "compass-survey-list"
 * binary packet replaces the list. continueSurveyDownload then requests missing survey sections,
 * asks the server which resources need updating, and requests up to five resources at once for the
 * survey with the least data left. The resourceLoaded, resourceNotModified and
 * checkLoadedSurveyResource callbacks feed each finished download back into
 * continueSurveyDownload. Menus marked as survey menus are expanded into one row per survey, and
 * surveyListDependencies maps survey ids to row indexes so progress reaches visible rows on the UI
 * thread. A loading dialog with a ten-second timer covers opening a lone survey directly.
 */
package com.dorvovik.survey;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drabevan.lc.LumiCompassLibPlugin;
import com.drabevan.lc.reminders.LumiCompassReminderManager;
import com.dorvovik.Console;
import com.dorvovik.MidpResource;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.ResourceFileStore;
import com.dorvovik.Script;
import com.dorvovik.SurveyFileStore;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.Menu;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.TargetedMenuItem;
import com.dorvovik.content.TextBox;
import com.dorvovik.net.BinaryPacket;
import com.dorvovik.net.ContentObjectPacket;
import com.dorvovik.net.PropertyPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.net.SectionPacket;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.plugin.ResourceListener;
import com.dorvovik.ui.ReactorButton;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.controller.MenuViewController;
import com.dorvovik.ui.controller.MenuViewController.MenuViewItem;
import com.dorvovik.ui.controller.Re4ctorViewController;
import com.dorvovik.ui.view.MenuItemView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controls the downloading of Compass Survey data.
 */
public class SurveyListController extends Re4ctorPlugin implements ResourceListener {

	/**
	 * Root of the survey list. Its "surveys" entries are edited in place to hold download state:
	 * "survey_loaded" as the string "1" or "0", "survey_resources", "resources_to_download", the
	 * totals, and the "size"/"dl" section counters. Every save writes this whole object.
	 */
	JSONObject surveyList = new JSONObject();
	private ReactorController reactorController;
	
	/**
	 * Keyed by survey id. getAllSurveyReminders fills it from the reminder files, while
	 * getSectionResourcesFromSectionBuffer stores the full survey object when a section is parsed.
	 */
	private HashMap<String,CompassSurveyObject> cachedSurveyReminders = new HashMap<String,CompassSurveyObject>();
	
	/**
	 * Holds one entry per survey menu with "section_id", "obj_id" and "update_paths" (survey id to
	 * row index). It also serves as the lock for iterating and appending entries.
	 */
	private JSONArray surveyListDependencies = new JSONArray();
	/**
	 * Survey ids that have a UI-thread progress update pending. Further updates for the same id
	 * are dropped until the pending one clears it, so bursts of progress callbacks collapse into
	 * one repaint.
	 */
	private ArrayList<String> scheduledProgressUiUpdates = new ArrayList<String>();
	
	/**
	 * The pending timeout for the loading dialog, or null when none is scheduled.
	 * updateProgressForSurvey checks its nullness to decide whether to restart the countdown.
	 */
	private SurveyLoadingTimerTask timerTask;
	/**
	 * Caps the resources counted for one survey in a single continueSurveyDownload pass. The count
	 * covers both new requests and entries already marked as downloading.
	 */
	private static final int SURVEY_LIST_MAX_DOWNLOADING_RESOURCES = 5;
	/**
	 * Minimum gap between two accepted survey opens, measured against surveyAboutToOpenTimestamp.
	 */
	private static final int NR_OF_MILLIS_TO_WAIT = 1500;
	/**
	 * Non-null while a survey-list loading dialog is on screen. Several paths treat this as "still
	 * loading": createSurveyMenuItems lists no surveys, and lc_loading_surveylist does nothing.
	 */
	private ProgressDialog loadingSurveylistDialog = null; 
	/**
	 * Set once the app has decided whether to auto-open the lone survey. After that no further
	 * auto-open or loading dialog happens until the "compassResetApplication" hook clears it.
	 */
	private boolean hasOpenedDirectSurvey = false;
	/**
	 * Time of the last accepted open in milliseconds. Starting at zero means the first open is
	 * always accepted.
	 */
	private long surveyAboutToOpenTimestamp = 0;
	
	/**
	 * Initializes the Survey List Controller by loading the survey list from the file system and registering
	 * it as section and resource listener.
	 */
	public void initPlugin(Re4ctorApplication app) {
		// The stored list is read before the controller starts delivering section and resource
		// callbacks to this plugin.
		ReactorController rc = app.getController();
		loadSurveyList();
		rc.registerSectionListener(this);
		rc.addResourceListener(this);
		reactorController = rc;
	}

	public LumiCompassLibPlugin getCompassPlugin() {
		// Looks the plugin up by class on each call. Reminder activation, survey states and
		// one-time survey filtering all reach the survey handler through it.
		return ((LumiCompassLibPlugin)reactorController.getRegisteredPlugin(LumiCompassLibPlugin.class));
	}
	
	public ProgressDialog getLoadingSurveylistDialog() {
		return loadingSurveylistDialog;
	}
	
	public void destroyPlugin() {
		// Only the list is reset here; cached reminders, menu dependencies and the timer are left
		// as they are.
		surveyList = new JSONObject();
	}
	
	/**
	 * Clears all survey information.
	 */
	public void clearSurveyList() {
		// Resets every per-survey structure, unlike destroyPlugin, which only drops the list.
		surveyList = new JSONObject();
		cachedSurveyReminders.clear();
		surveyListDependencies = new JSONArray();
		scheduledProgressUiUpdates.clear();
	}

	public File getSurveyListFile() {
		// createLCFolder supplies the directory, so both file paths depend on the folder that
		// method chooses or creates.
		File dir = LumiCompassLibPlugin.createLCFolder();
		return new File(dir, "compass-surveylist.json");
	}
	
	public File getSurveyReminderFile(String survey_id) {
		File dir = LumiCompassLibPlugin.createLCFolder();
		// One reminder file per survey id, for example id "42" gives
		// "compass-survey-42-reminders.rp".
		return new File(dir, "compass-survey-" + survey_id + "-reminders.rp");
	}
	
	/**
	 * Saves the survey list to the file system.
	 */
	public void saveSurveyList() {
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(getSurveyListFile()));
			String list = surveyList.toString();
			try {
				// writeUTF stores a two-byte length followed by the modified UTF-8 text, so a list
				// longer than 65535 encoded bytes cannot use this path.
				out.writeUTF(list);
			} catch (UTFDataFormatException e) {
				// Past writeUTF's 64 KB, which it checks before writing: an empty string, then
				// the list as UTF-8 up to the end of the file.
				out.writeUTF("");
				out.write(list.getBytes("UTF-8"));
			}
			out.close();
		} catch (Exception e) {
			// Save failures are printed and not rethrown, so callers carry on with the list held
			// only in memory.
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the survey list from the file system.
	 */
	public void loadSurveyList() {
		try {
			File file = getSurveyListFile();
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			String text = in.readUTF();
			// An empty first string marks the long form written by saveSurveyList. The rest of the
			// file, which is its length minus the two length bytes, is the UTF-8 text. For
			// example, a 100000-byte file yields 99998 bytes to read. A real list always
			// serialises to at least "{}", so it is never empty.
			if (text.length() == 0) {
				byte[] data = new byte[(int) file.length() - 2];
				in.readFully(data);
				text = new String(data, "UTF-8");
			}
			// surveyList is assigned only after parsing succeeds. A missing file on first run or
			// unreadable content leaves the current list unchanged, because the catch below does
			// nothing.
			JSONObject json = new JSONObject(text);
			in.close();
			surveyList = json;
		} catch (Exception e) {
			
		}
	}

	/**
	 * Handles a target to open a survey. 
	 */
	public boolean invokeTarget(final ReactorSection rs, final UserInterface ui, final String target) {
		// Both macros are queued for the UI thread and true is returned at once;
		// invokeTargetOnUIThread's own result is discarded. Any other target returns false so
		// other handlers can take it.
		boolean continue_target_execution = false;
		
		if (Script.isMacro(target, "lc_open_survey") || Script.isMacro(target, "lc_loading_surveylist")) {
			ReactorController.reactorController.runOnUiThread(new Runnable() {
				public void run() {
		        	invokeTargetOnUIThread(rs,ui,target);
				}
			});
			continue_target_execution = true;
		}
		
		return continue_target_execution;
	}
	
	private boolean isSurveyItemAlreadyClicked(long survey_about_to_open_timestamp) {
		
		boolean onAnimation;
		// Only an accepted call moves the timestamp, so repeated taps do not extend the window.
		// For example, an open at 10000 blocks a tap at 11000 (gap 1000), while a tap at 11600 is
		// accepted and becomes the new mark.
		if((survey_about_to_open_timestamp - surveyAboutToOpenTimestamp) >= NR_OF_MILLIS_TO_WAIT) {
			surveyAboutToOpenTimestamp = survey_about_to_open_timestamp;
			onAnimation = false;
		} else {
			onAnimation = true;			
		}		
		return onAnimation;
		
	}
	
	private boolean invokeTargetOnUIThread(final ReactorSection rs, final UserInterface ui, final String target) {
		boolean continue_target_execution = false;
		if (Script.isMacro(target, "lc_open_survey")) {
			//Open a survey
			String survey_id = Script.getFirstParameter(target);
			final String section_id = sectionIdForSurvey(survey_id);
			JSONObject survey = getSurveyDictionary(survey_id);
			
			// An unknown survey id returns false without touching the click timestamp.
			if (survey == null) return continue_target_execution;

			boolean check_if_item_already_clicked = isSurveyItemAlreadyClicked(System.currentTimeMillis());
			
			if (check_if_item_already_clicked) {
				//A survey item is blocked from being opened again for a short interval after it has been opened
				return true;
			}
			
			// An unloaded survey runs the view's "survey-not-loaded-target" property, defaulting
			// to "survey_not_loaded", instead of opening. When ui is null, the cast yields null
			// and opening goes ahead.
			if (!isSurveyLoaded(survey)) {
				Re4ctorViewController rvc = (Re4ctorViewController)ui;
				if (rvc != null) {
					String survey_not_loaded_target = rvc.getObject().getPropertyString("survey-not-loaded-target", "survey_not_loaded"); 
					rs.invokeTarget(survey_not_loaded_target, rvc);
					return true;
				}
			}
			
			//Cached section
			final ReactorSection section = reactorController.getSection(section_id);
			if (section != null) {
				reactorController.showSection(section, null);
				continue_target_execution = true;
			} else {
				//We need to load the section
				String style_class = "";
				// The view's style class picks the loading message shown by the progress dialog.
				if (ui instanceof Re4ctorViewController) {
					Re4ctorViewController rvc = (Re4ctorViewController)ui;
					style_class = rvc.getStyleClass(); 
				}
				
				final String final_style_class = style_class;
				final String final_section_id = section_id;
				
				// Loads the survey section off the UI thread. onPreExecute and onPostExecute run
				// on the UI thread, so dialog and section display happen there.
				new AsyncTask<Void,Void,ReactorSection>() {
					private ProgressDialog progressDialog = null;
					private boolean isCancelled = false;
					
					@Override
					protected void onPreExecute() {
						//Cancel the old one
						if (loadingSurveylistDialog != null) {
    		            	// Any survey-list dialog is dismissed so only this progress dialog
    		            	// shows. The last two show arguments make it indeterminate and
    		            	// cancelable.
    		            	loadingSurveylistDialog.dismiss();
						}
                      	progressDialog = ProgressDialog.show(ReactorController.reactorController.getRootActivity(), "", reactorController.uiController.getLoadingMessage(final_style_class), true, true);
    	                // Cancelling only sets isCancelled, which makes onPostExecute skip its
    	                // work. The background load still runs and still registers the section.
    	                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    	                	public void onCancel(DialogInterface arg0) {
    	                		isCancelled = true;
    	                		loadingSurveylistDialog = null;
    	                		cancelTimer();
    						}
						});
					}
					
					@Override
					protected ReactorSection doInBackground(Void... params) {
						
						// The section packet comes from the resource buffer. A built section is
						// registered with addSection, so later opens of the same survey take the
						// cached branch above.
						MidpResource mr = reactorController.getResource(final_section_id, true);
						SectionPacket sp = mr.getSectionPacket(true);
						
						System.out.println("mr=" + mr);
						System.out.println("sp=" + sp);
						if (sp != null)
						    {
						    System.out.println("spid=" + sp.getSectionId());
							ReactorSection section = new ReactorSection(reactorController, sp);
							if (section != null) {
								reactorController.addSection(section);
								return section;
							}
						    }
						return null;
					}
					
					@Override
					protected void onPostExecute(ReactorSection result) {
						// After a cancel the result is ignored, even a section that loaded
						// successfully.
						if (!isCancelled) {
							if (result != null) {
								reactorController.showSection(result, null);
								progressDialog.dismiss();
		                		loadingSurveylistDialog = null;
								cancelTimer();
							} else {
								progressDialog.dismiss();
		                		loadingSurveylistDialog = null;
								cancelTimer();
								// A failed load first looks for an "open_survey_section_failed"
								// object in the current section to run as a target. Only when none
								// exists does the built-in alert appear.
								ContentObject co = reactorController.getCurrentSection().getObject("open_survey_section_failed");
								if (co != null) {
									reactorController.getCurrentSection().invokeTarget("open_survey_section_failed");									
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(reactorController.getRootActivity());
									builder.setTitle("Error");
									builder.setMessage("Could not open survey due to unknown error");
									builder.setCancelable(true);
									builder.setPositiveButton("Ok",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
											}
										}
									);

									AlertDialog alert = builder.create();
									alert.show();
									// The theme is applied after show, once the dialog's buttons
									// exist.
									ReactorButton.applyTheme(alert);
								}
							}
						}
					}
				}.execute();

				continue_target_execution = true;
			}
		} else if (Script.isMacro(target, "lc_loading_surveylist")) {
			// Nothing happens if the direct-open decision is already made or a loading dialog is
			// already up. This keeps repeated invocations from stacking dialogs.
			if (hasOpenedDirectSurvey || loadingSurveylistDialog != null) {
				//Don't do anything
				continue_target_execution = true;
			} else {
				ReactorSection section = reactorController.getCurrentSection();
				ContentObject obj = section.getObject("loading_surveylist_dialog");
				
				if (reactorController.isConnectedOrConnecting()) {
					//Object type 2 is a text box
					if (obj != null && obj.getObjectType() == 2) {
						TextBox tb = (TextBox)obj;
						// The dialog text is the text box's compiled title. This dialog is not
						// cancelable and relies on the ten-second timer, the networkFailure hook,
						// or a list arrival to close or replace it.
						ProgressDialog pd = ProgressDialog.show(ReactorController.reactorController.getRootActivity(), "", section.getCompiledText(tb.objectTitle), true, false);
						loadingSurveylistDialog = pd;
						setTimer();
						continue_target_execution = true;
					} else {
						//There is no dialog to display
						continue_target_execution = true;
					}
				} else {
					//We are not connected
					JSONObject open_direct_survey = openDirectSurvey();
					if (open_direct_survey == null) {
						continue_target_execution = true;
					} else {
						if (this.isSurveyLoaded(open_direct_survey) &&
								open_direct_survey != null && !hasOpenedDirectSurvey) {
							hasOpenedDirectSurvey = true;
							// Opening goes through the "__lc_open_survey" target, which comes back
							// into invokeTarget on the UI thread.
							reactorController.getCurrentSection().invokeTarget("__lc_open_survey(" + open_direct_survey.optString("id") + ")");
						}
						continue_target_execution = true;
					}
				}
			}
		}
		return continue_target_execution;
	}
	
	private void setTimer() {
		// Ten-second timeout. Cancelling the old task first keeps at most one pending, so each
		// call restarts the countdown from now.
		long timeoutms = 10000;
    	cancelTimer();
		this.timerTask = new SurveyLoadingTimerTask();
		reactorController.getTimer().schedule(timerTask, timeoutms);
	}

	private void cancelTimer() {
        // Clearing the field matters because updateProgressForSurvey restarts the timer only while
        // this field is non-null.
        if (this.timerTask != null) {
        	this.timerTask.cancel();
        	this.timerTask = null;
        }
	}
	
	public boolean isSurveyLoaded(JSONObject survey) {
		// The flag is stored as the string "1", and optInt converts numeric strings, so "1" counts
		// as loaded. A null survey, a missing key or "0" counts as not loaded.
		return survey != null ? (survey.optInt("survey_loaded", -1) == 1) : false;
	}
	
	public JSONObject getSurveyDictionary(String survey_id) {
		JSONObject object;
		try {
			// Linear search returning the first entry whose "id" matches. The returned object is
			// the live entry, so callers' put calls change surveyList itself.
			JSONArray surveys = surveyList.optJSONArray("surveys");
			if (surveys != null) {
				for(int i = 0; i < surveys.length(); i++) {
					object = (JSONObject)surveys.get(i);
					if (object.optString("id").equals(survey_id)) {
							return object;
					}
				}
			}
		} catch (Exception e) {
			// An entry that is not a JSON object throws here; the search then ends with null.
			e.printStackTrace();
		}
		
		return null;
	}
	
	public String sectionIdForSurvey(String survey_id) {
		JSONObject survey = getSurveyDictionary(survey_id);
		// An unknown survey yields an empty section id, which matches no resource or section.
		return survey != null ? sectionIdForSurvey(survey) : "";
	}
	
	public String sectionIdForSurvey(JSONObject survey) {
		String s;
		try {
			// For example, id "42", last_modified "7" and lang "en" give "__lc_survey(42,7,en)",
			// and a missing lang gives "__lc_survey(42,7,)". A missing id or last_modified yields
			// a "JSON_ERROR" string that matches no resource.
			s = "__lc_survey(" + survey.getString("id") + "," + survey.getString("last_modified") + "," + survey.optString("lang", "") + ")";
		} catch (JSONException e) {
			s = "JSON_ERROR " + e.getMessage();
		}
		return s;
	}
	
	/**
	 * Advances the download one step and is called again from every completion callback. Each pass
	 * walks surveys in list order: it requests the first missing section or asks the server about
	 * one survey's resources and returns; otherwise it picks the survey with the least pending
	 * data and requests its resources. It is synchronized with the resource callbacks so state
	 * edits do not interleave.
	 */
	public synchronized void continueSurveyDownload() throws JSONException {
		System.out.println("SurveyListController.continueSurveyDownload() called");

		long min_resources = Long.MAX_VALUE;
		JSONObject survey_with_least_resources = null;
		JSONArray surveys = surveyList.optJSONArray("surveys");
		JSONObject survey;
		
		if (surveys != null) {
			for(int i = 0; i < surveys.length(); i++) {
				survey = (JSONObject)surveys.get(i);

				if (survey.has("id")) {
					String survey_section_id = sectionIdForSurvey(survey);

					//Now check for new format mini-poll
					if (survey.optString("type").equals("mini-poll") && !survey.optString("survey_loaded").equals("1")) {
						reactorController.requestResource(survey_section_id, "CHECK_MODIFIED_ALWAYS");
						surveyDownloadStarted();
						return;
					}
					
					// Only one section request goes out per pass. The next pass comes from
					// resourceLoaded or resourceNotModified for that section.
					if (!reactorController.isResourceLoadedOrCached(survey_section_id)) {
						reactorController.requestResource(survey_section_id, "CHECK_MODIFIED_ALWAYS"); //Request the surveys once more...
						surveyDownloadStarted();
						return;
					}
					
					// An absent "resources_to_download" means the server has not yet answered a
					// resources check for this survey. An empty array means nothing is left to
					// fetch.
					JSONArray resources_to_download = survey.optJSONArray("resources_to_download");
					
					if (resources_to_download == null) {
						//Send a request for this set of resources
						JSONObject survey_resources = survey.optJSONObject("survey_resources");
						// Section resources are parsed from the section buffer once and cached in
						// the dictionary. Parsing also rewrites the reminder file and activates
						// reminders.
						if (survey_resources == null) {
							MidpResource mr = reactorController.getResource(survey_section_id, true);
							survey_resources = getSectionResourcesFromSectionBuffer(mr);
							survey.put("survey_resources", survey_resources);
							saveSurveyList();
						}
						
						JSONArray resource_array = survey_resources.optJSONArray("resources");
						// A survey whose section lists no resources is marked complete without
						// asking the server.
						if (resource_array.length() == 0) {
							//Update the fact that this survey has downloaded all associated resources
							survey.put("resources_to_download", new JSONArray());
							survey.put("resources_downloaded", true);
							survey.put("survey_loaded", "1");
							saveSurveyList();
							updateProgressForSurvey(survey);
						} else {
							// The check packet carries the section's resource data plus
							// "survey_id". The server's "compass-survey-resources-to-update" reply
							// reaches handleIncomingResourcesToUpdateList, which stores the list
							// and calls back here. Returning now keeps one survey's check in
							// flight at a time.
							JSONObject survey_resources_to_update = reactorController.getCurrentSection().getSectionResourcesJSON(survey_resources, survey_section_id);
							survey_resources_to_update.put("survey_id", survey.getString("id"));
							reactorController.sendPacket(new BinaryPacket("compass-survey-resources-check", survey_resources_to_update.toString().getBytes()));
							Console.println("Requesting survey resources " + survey_resources_to_update); 
							return;
						}
					}
					
					//If this survey has resources to download, is it the smallest download among all surveys that have resource downloads pending?
					if (resources_to_download != null && resources_to_download.length() > 0) {
						
						// The total in bytes comes from handleIncomingResourcesToUpdateList. For
						// example, surveys with totals 12000 and 5000 pick the 5000 one, and on a
						// tie the earlier survey in the list stays chosen.
						long total_dl_count = survey.optLong("total_resource_data_to_download_count");
						if (total_dl_count < min_resources) {
							min_resources = total_dl_count;
							survey_with_least_resources = survey;
						}
						
						//Set survey loaded to 0 since it has resources to download.
						survey.put("survey_loaded", "0");
						// Saving inside the loop writes the list once per survey with pending
						// resources.
						saveSurveyList();
					}
				}
			}
		}

		//Download resources for the survey with the smallest amount of data
		if (survey_with_least_resources != null) {
    		JSONArray resources_to_download = survey_with_least_resources.getJSONArray("resources_to_download");
			if (resources_to_download.length() > 0) {
				JSONObject res;
				int download_count = 0;
				// Entries are taken in list order. Entries already downloading are counted too, so
				// at most five are in flight. For example, with eight pending entries where the
				// first two are downloading, entries three to five are requested and the loop
				// stops.
				for(int i = 0; i < resources_to_download.length(); i++) {
					res = resources_to_download.getJSONObject(i);
					String res_id = res.getString("id");
					String is_downloading = res.optString("is_downloading");
					if (is_downloading == null || !is_downloading.equals("1")) {
						Console.println("Download resource " + res_id + " for survey " + survey_with_least_resources.getString("id"));
						reactorController.requestResource(res_id, "CHECK_MODIFIED_ALWAYS");
						// The mark stops later passes from requesting the same resource again. It
						// also lets checkLoadedSurveyResource look past this entry.
						res.put("is_downloading", "1");

						download_count++;
					} else {
						download_count++;
					}
					
					if (download_count >= SURVEY_LIST_MAX_DOWNLOADING_RESOURCES) {
						return;
					}
				}
			
				// Returns whether or not the cap was hit, so the completion code below runs only
				// when no survey has anything pending.
				return;
			}
		}
		
		//All downloads are done, revalidate now that the surveys are loaded
		revalidateSurveyListUI();
		
		Console.println("wohoo, all surveys with resources are downloaded!");
		// Reached only when every survey is loaded. Quotas are refreshed and the
		// "compassSurveysUpdated" hook and target fire before the final save.
		updateSurveyQuotas();
		surveysUpdated();
		saveSurveyList();
		JSONObject open_direct_survey = openDirectSurvey();
		
		// The lone survey is opened automatically only while the loading dialog is still up and no
		// earlier decision was made.
		if (open_direct_survey != null && loadingSurveylistDialog != null && !hasOpenedDirectSurvey) {
			cancelTimer();
			hasOpenedDirectSurvey = true;
			reactorController.getCurrentSection().invokeTarget("__lc_open_survey(" + open_direct_survey.optString("id") + ")");			
		}
	}
	
	public JSONObject openDirectSurvey() {
		// Returns a survey only when exactly one non-demo survey is listed and the first array
		// entry has "open-directly" set to "1". Otherwise it returns null.
		if (surveyList == null) return null;
		
		JSONArray surveys = surveyList.optJSONArray("surveys");
		JSONObject survey;
		int survey_count = 0;
		
		if (surveys != null) {
			//Check if there is only one
			for (int i = 0; i < surveys.length(); i++) {
				try {
					survey = (JSONObject)surveys.get(i);
					boolean isDemoSurvey = survey.optString("type").equals("demo");
					if (!isDemoSurvey) {
						survey_count++;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if (survey_count == 1) {
				try {
					survey = (JSONObject)surveys.get(0);
					if (survey != null && survey.optString("open-directly").equals("1") ) {
						return survey;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
		}
		
		return null;
	}
	
	private void surveysUpdated() {
		// Hook handlers receive the live list and controller; afterwards the current section gets
		// the same-named target.
		HashMap<String,Object> hook_data = new HashMap<String,Object>();
		hook_data.put("survey_list", surveyList);
		hook_data.put("reactor_controller", reactorController);
		getSection().getReactorController().getHookManager().throwHook("compassSurveysUpdated", hook_data);

		//Invoke 'compassSurveysUpdated' on the current section
		getSection().invokeTarget("compassSurveysUpdated");		
	}
	
	private void surveyDownloadStarted() {
		HashMap<String,Object> hook_data = new HashMap<String,Object>();
		// The hook data is empty; handlers learn only that a section download started.
		getSection().getReactorController().getHookManager().throwHook("compassSurveyDownloadStarted", hook_data);
	}
	
	/**
	 * Get the reminder objects of all surveys in the survey list, from the cache or the stored reminder files.
	 */
	public List<CompassSurveyObject> getAllSurveyReminders() {
		ArrayList<CompassSurveyObject> array = new ArrayList<CompassSurveyObject>();
		JSONArray surveys = surveyList.optJSONArray("surveys");
		if (surveys != null) {
			for(int i = 0; i < surveys.length(); i++) {
				JSONObject survey = (JSONObject)surveys.optJSONObject(i);
				
				if (survey != null && survey.has("id")) {
					String survey_id = survey.optString("id");
					if (survey_id != null) {
						// The in-memory cache wins. Otherwise the stored reminder packet is parsed
						// and cached. Surveys with neither a cache entry nor a file add nothing to
						// the result.
						CompassSurveyObject survey_obj = cachedSurveyReminders.get(survey_id);
						
						if (survey_obj == null) {
							File reminder_file = getSurveyReminderFile(survey_id);
							if (reminder_file.exists()) {
								try {
									BufferedInputStream bis = new BufferedInputStream(new FileInputStream(reminder_file));
									ContentObjectPacket cop = (ContentObjectPacket)ContentObjectPacket.readParsePacket(bis);
									survey_obj = (CompassSurveyObject)cop.getContentObject();
									cachedSurveyReminders.put(survey_id, survey_obj);
									bis.close();
								} catch (IOException e) {
									// Only IOException is caught here, so a file that parses into
									// another packet or object type throws out of this method.
									Console.println("Could not load survey reminder file", e);
								}
							}
						}
						
						if (survey_obj != null) {
							array.add(survey_obj);
						}
					}
				}
			}
		}		
		return array;
	}
	
	public JSONObject getSectionResourcesFromSectionBuffer(MidpResource mr) throws JSONException {
		ReactorPacket rp;
		PropertyPacket pp;
		JSONObject section_resources = new JSONObject();	
		CompassSurveyObject cso = null;
		// The default answer is an empty "resources" array. It is returned when the buffer has no
		// section packet or no "section_resources" property; if several such properties appear,
		// the last one wins.
		section_resources.put("resources" ,new JSONArray()); //Prepare for empty answer
		SectionPacket sp = mr.getSectionPacket(true);
		if(sp == null) {
			Console.println("getSectionResourcesFromSectionBuffer failed, SectionPacket is null");
		}
		else {			
			ReactorPacket[] packets = sp.getPackets();
			for(int i = 0; i < packets.length; i++) {
				rp = packets[i];
				if (rp instanceof PropertyPacket) {
					pp = (PropertyPacket)rp;
					if (pp.getPropertyName().equals("section_resources")) {
						section_resources = new JSONObject(pp.getPropertyValue());
					}
				}
				if (rp instanceof ContentObjectPacket) {
					ContentObjectPacket cop = (ContentObjectPacket)rp;
					if(cop.getContentObject() instanceof CompassSurveyObject) {
						// For each survey object found, the method does four things: it records
						// its object id in the matching dictionary, writes a reminder-only clone
						// to the reminder file, caches the full object, and activates reminders
						// from the clone.
						cso = (CompassSurveyObject)cop.getContentObject();	
						//Save the obj_id in the survey dictionary
						JSONObject json_obj = getSurveyDictionary(cso.getSurveyId());
						if (json_obj != null) {
							json_obj.put("obj_id",cso.getObjectId());
						}
						
						//Create a clone without all the info but with the reminders
						boolean survey_list_schedule_reminders = cso.getBooleanProperty("compass-survey-list-schedule-reminders", true);
						
						BinaryXmlElement survey_xml = cso.getSurveyXml();
						BinaryXmlElement reminders[] = survey_xml.getSubElements("reminder");
						BinaryXmlElement orig_sub_elems[] = survey_xml.getSubElements();
						// The sub-elements are swapped for only the reminder elements around the
						// clone call and restored right after. The survey object keeps its full
						// XML while the clone is built from reminders alone, so the clone must
						// stay between these two lines.
						survey_xml.setSubElements(reminders);
						CompassSurveyObject cso_clone = (CompassSurveyObject)cso.clone();
						survey_xml.setSubElements(orig_sub_elems);
						
						ContentObjectPacket saved_cop = new ContentObjectPacket(cso_clone);
						try {
							File reminder_file = getSurveyReminderFile(cso.getSurveyId());
							// The old file is removed before writing. A failed write is logged and
							// leaves no reminder file for this survey.
							reminder_file.delete();
							BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(reminder_file));
							saved_cop.writePacket(bos);
							bos.close();
						} catch (Exception e) {
							Console.println("Could not save reminders", e);
						}
						
						// The cache holds the full object here, while the file holds the clone, so
						// the two sources of getAllSurveyReminders differ in content.
						cachedSurveyReminders.put(cso.getSurveyId(), cso);
						
						if (survey_list_schedule_reminders) {
							LumiCompassReminderManager.activateReminders(cso_clone, reactorController.getCurrentSection(), getCompassPlugin().getSurveyHandler());
						}
					}
				}
			}
			
			//Notify that a survey section has been downloaded
			HashMap<String,Object> hook_data = new HashMap<String,Object>();
			// The hook fires whenever a section packet exists. "compass_survey_object" is null if
			// the section held no survey object, and it holds the last one if there were several.
			hook_data.put("compass_survey_object", cso);			
			hook_data.put("survey_list", surveyList);
			hook_data.put("reactor_controller", reactorController);
			getSection().getReactorController().getHookManager().throwHook("compassSurveyDownloaded",hook_data);			
		}
		
		return section_resources;
	}
		
	private ArrayList<SurveyListMenuItem> getMenuItemsForSurvey(String survey_id) {
		ArrayList<SurveyListMenuItem> ret = new ArrayList<SurveyListMenuItem>();
		if (survey_id != null) {
			JSONObject dep, update_paths;
			Re4ctorViewController vc;
			//Find the visible menu items showing this survey
			for(int i = 0; i < surveyListDependencies.length(); i++) {
				dep = surveyListDependencies.optJSONObject(i);
				update_paths = dep.optJSONObject("update_paths");
				// update_paths maps survey id to row index in that menu; -1 means the menu does
				// not show this survey.
				int index = update_paths.optInt(survey_id, -1);
				if (index >= 0) {
					//This is a match, but are we in foreground and visible?
					vc = reactorController.uiController.getUserInterface(dep.optString("section_id"), dep.optString("obj_id"));
					if (vc != null && vc instanceof MenuViewController) {
						MenuViewController mvc = (MenuViewController)vc;
						// Rows that are scrolled off screen or belong to menus not currently shown
						// are left out. An empty result therefore means no row needs repainting.
						MenuItemView miv = mvc.getVisibleMenuItemViewAtIndex(index);
						if (miv != null) {
							if (mvc.getItems() != null && index < mvc.getItems().length) {
								ret.add(new SurveyListMenuItem(mvc.getItems()[index], miv));
							}
						}
					}
				}
			}
		}
		return ret;
	}
	
	public void updateProgressForSurvey(JSONObject survey) {
		if (this.timerTask != null) {
			// Only a running timer is restarted, so the loading dialog stays up for another ten
			// seconds after each progress report.
			setTimer(); //Restart the timer since the surveys are still loading
		}
		final String survey_id = survey.optString("id","");
		final ArrayList<SurveyListMenuItem> list = getMenuItemsForSurvey(survey_id);
		synchronized (scheduledProgressUiUpdates) {
			// When an update is already pending, this call is dropped; the pending runnables
			// compute progress when they run, so they still show the latest state.
			if (scheduledProgressUiUpdates.contains(survey_id)) {
				//Already scheduled, don't schedule more updates
				return;
			} else {
				// The id is added once, however many rows show the survey, as the hook runnable
				// removes it once.
				scheduledProgressUiUpdates.add(survey_id);
				for(final SurveyListMenuItem item: list) {
					ReactorController.reactorController.runOnUiThread(new Runnable() {
						public void run() {
							
							// Repaints the row from the survey's current state. The dialog's
							// percentage, when shown, tracks the lone direct-open survey rather
							// than this one.
							updateProgress(item, survey);
							//Update the download dialog if set
							JSONObject open_direct_survey = openDirectSurvey();
							if (open_direct_survey != null) {
								// For example, a progress of 0.655 becomes 65.
								int percent = (int)(getDownloadProgressForSurvey(open_direct_survey) * 100);
								if (loadingSurveylistDialog != null) {
									loadingSurveylistDialog.setProgress(percent);
								}
							}
						}
					});
				}
				
				// This runnable is posted after the row runnables and is the one that clears the
				// id, which reopens the door for the next update.
				ReactorController.reactorController.runOnUiThread( new Runnable() {
					public void run() {
						
						//Throw a hook on the main thread
						HashMap<String,Object> hook_data = new HashMap<String,Object>();
						hook_data.put("survey_id", survey_id);
						hook_data.put("survey_download_progress", getDownloadProgressForSurvey(survey));
						reactorController.getHookManager().throwHook("compassSurveyProgressUpdate", hook_data);
						
						synchronized (scheduledProgressUiUpdates) {
							scheduledProgressUiUpdates.remove(survey_id);
						}
					}
				});
			}
		}
	}
		
	/**
	 * Update progress on UI for a specific survey, or that the survey is loaded.
	 * 
	 * Survey downloads are prioritized in the order of the smallest surveys first. 
	 */
	public synchronized void resourceLoaded(MidpResource rs) {
		System.out.println("SurveyListController.resourceLoaded: " + rs.getResourceId());
		
		// Survey sections have ids of the form "__lc_survey(...)". Every other resource is treated
		// as a possible survey resource.
		if (Script.isMacro(rs.getResourceId(), "lc_survey")) {
			
			try {
				String survey_id = Script.getFirstParameter(rs.getResourceId());
				// Parsing happens before the dictionary lookup. It records obj_id, saves the
				// reminder file and fires "compassSurveyDownloaded" even when the survey is
				// missing from the list.
				JSONObject resources = getSectionResourcesFromSectionBuffer(rs);
				JSONObject survey = getSurveyDictionary(survey_id);

				System.out.println("Resources: " + resources.toString());
				
				if (survey == null) {
					Console.println("SURVEY IS NULL in SurveyListController.resourceLoaded()");
					return;
				}
				
				//Case new-format programmatic js-initiated surveys
				if (survey.optString("type").equals("mini-poll")) {
					// A mini-poll counts as loaded once its section arrives, because its loaded
					// state never depends on separate resources.
					survey.put("survey_loaded", "1");
				}
				
				//Save the resources to prioritize downloading surveys with the smallest amount of resources
				survey.put("survey_resources", resources);
				saveSurveyList();
				// Both methods are synchronized on this controller, so this nested call on the
				// same thread proceeds.
				continueSurveyDownload();
				
				JSONArray resources_array = resources.optJSONArray("resources");
				// With no resources the row is rebuilt to its final form; otherwise the row shows
				// progress while the check is pending.
				if (resources_array == null || resources_array.length() == 0) {
					//There are no resources to update for this survey
					reloadUIForSurvey(survey);
				} else {
					//Update the UI, which now will show that we are checking for updates
					updateProgressForSurvey(survey);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		} else {
			checkLoadedSurveyResource(rs);
		}
	}
	
	public void resourceNotModified(MidpResource rs) {
		try {
			if (Script.isMacro(rs.getResourceId(), "lc_survey")) {
				// An unmodified mini-poll is as loaded as a sent one (see resourceLoaded).
				JSONObject survey = getSurveyDictionary(Script.getFirstParameter(rs.getResourceId()));
				if (survey != null && survey.optString("type").equals("mini-poll")) {
					survey.put("survey_loaded", "1");
				}
				// A cached, unchanged section still advances the download, because
				// continueSurveyDownload finds it through isResourceLoadedOrCached.
				continueSurveyDownload();
			} else {
				// An unchanged resource counts as finished just like a fresh download, so it is
				// removed from its survey's pending list.
				checkLoadedSurveyResource(rs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void checkLoadedSurveyResource(MidpResource rs) {
		JSONArray surveys = surveyList.optJSONArray("surveys");
		if (surveys != null) {
			try {
				// A malformed entry aborts the scan for this resource; the exception is printed
				// and not rethrown.
				checkLoadedSurveyResource(rs, surveys);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
	}
	
	private void checkLoadedSurveyResource(MidpResource rs, JSONArray surveys) throws JSONException {
		JSONArray resources_to_download;
		JSONObject survey;
		JSONObject res; 
		for(int i = 0; i < surveys.length(); i++) {
			survey = surveys.getJSONObject(i);
			
			resources_to_download = survey.optJSONArray("resources_to_download");
			if (resources_to_download != null) {
				for(int j = 0; j < resources_to_download.length(); j++) {
					res = resources_to_download.getJSONObject(j);
					String res_id = res.getString("id");
					if (res_id.equals(rs.getResourceId())) {
						//Remove this one from the list
						JSONArray list = new JSONArray();
						// Rebuilds the array without index j. For example, [A, B, C] with B
						// finished becomes [A, C].
						for(int k = 0; k < resources_to_download.length(); k++) {
							if (j != k) {
								list.put(resources_to_download.get(k));
							}
						}
						resources_to_download = list;
						survey.put("resources_to_download", resources_to_download);
						// When the last pending resource finishes, the survey is marked loaded and
						// saved. Progress then reads 1.0 through isSurveyLoaded.
						if (resources_to_download.length() == 0) {
							Console.println("Finished downloading resources for survey " + survey.getString("id"));
							survey.put("resources_downloaded", true);
							survey.put("survey_loaded", "1");
							saveSurveyList();
						}
						
						updateProgressForSurvey(survey);
						
						System.out.println("Calling continueSurveyDownload() from checkLoadedSurveyResource()");
						//Continue on with the downloads
						continueSurveyDownload(); //Loads the next survey in priority, or all remaining resources for the survey.
						return;
					} else {
						//Only look further while the earlier resources are downloading
						String is_downloading = res.optString("is_downloading");
						if (is_downloading == null || !is_downloading.equals("1")) {
							// continueSurveyDownload requests entries from the front, so entries
							// after the first one not marked downloading were never requested. The
							// scan for this survey stops there and moves on to the next survey.
							break;
						}
					}
				}
			}
		}
	}
	
	public synchronized void resourceDownloadProgress(MidpResource rs, int progress, int length) {
		
		
		JSONArray surveys = surveyList.optJSONArray("surveys");
		if (surveys == null) return;
		
		JSONObject survey;
		for(int si = 0; si < surveys.length(); si++) {
			survey = surveys.optJSONObject(si);
			if (survey.has("id")) {
			
				try {
					String section_id = sectionIdForSurvey(survey.getString("id"));
					// A survey section download records its byte counts in "size" and "dl".
					// getDownloadProgressForSurvey turns these into the 0.01 to 0.30 band.
					if (section_id.equals(rs.getResourceId())) {
						survey.put("size", length);
						survey.put("dl", progress);
						
						updateProgressForSurvey(survey);
						return;
					}
						
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				JSONArray resources_to_download = survey.optJSONArray("resources_to_download");
				if (resources_to_download != null && resources_to_download.length() > 0) {
					for(int i = 0; i < resources_to_download.length(); i++) {
						String res_id = resources_to_download.optJSONObject(i).optString("id", "");
						// Resource progress is only signalled here.
						// getResourceDownloadProgressForSurvey reads each buffer's relative
						// progress itself.
						if (res_id.equals(rs.getResourceId())) {
							updateProgressForSurvey(survey);
						}
					}					
				}
			}
		}
	}
	
	public void reloadUIForSurvey(JSONObject survey) {
		// The survey argument is unused; every survey menu is revalidated.
		revalidateSurveyListUI();
	}

	public void revalidateSurveyListUI() {
		
		//Update the UI
		try {
			synchronized (surveyListDependencies) {
				for(int i = 0; i < surveyListDependencies.length(); i++) {
					JSONObject dep = surveyListDependencies.getJSONObject(i);
					final Re4ctorViewController vc = reactorController.uiController.getUserInterface(dep.getString("section_id"), dep.getString("obj_id"));
					if (vc != null) {
						// Only views the UI controller still knows are refreshed. Menu views
						// rebuild their items first, so survey rows reflect the current list and
						// states.
						ReactorController.reactorController.runOnUiThread(new Runnable() {
			            	public void run() {
			            		if(vc instanceof MenuViewController) {
			            			((MenuViewController)vc).recreateItems();
			            		}
			            		reactorController.revalidateOnUiThread(vc);
							}
						});
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		// The hook fires even if the loop above threw partway.
		getSection().getReactorController().getHookManager().throwHook("compassSurveyListRevalidated", hook_data);
	}
	
	/**
	 * Handle Hooks
	 */
	public void handleHook(String hook_name, Map<String,Object> data) {
		if (hook_name.equals("binaryPacketArrived")) {
			BinaryPacket packet = (BinaryPacket)data.get("packet");
			try {
				// Two binary packet types are handled: the full survey list and the server's
				// per-survey resources-to-update answer.
				if("compass-survey-list".equals(packet.getBinaryType())) {
					handleIncomingSurveyList(packet);
				}
				
				if("compass-survey-resources-to-update".equals(packet.getBinaryType())) {
					handleIncomingResourcesToUpdateList(packet);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(hook_name.equals("recreateItemsForMenu")) {
			MenuViewController mvc = (MenuViewController)data.get("view_controller");
			String survey_menu = mvc.getMenu().getProperty("survey_menu");
			// Only menus with the "survey_menu" property set to "1" are expanded.
			if(mvc != null && survey_menu != null && survey_menu.equals("1")) {
				List<MenuViewItem> items = (List)data.get("menu_view_items");
				if (items != null) {
					try {
						// The hook's own item list is rewritten in place. A JSONException from a
						// survey missing a required field is logged here and leaves the list as it
						// was.
						createSurveyMenuItems(mvc, items);
					} catch (Exception e) {
						Console.println("Could not create survey menu", e);
					}
				}
			}
		}
		
		if (hook_name.equals("menuItemViewCreated")) {
			MenuViewItem mvi = (MenuViewItem)data.get("menu_view_item");
			String survey_loading = mvi.getMenuItem().getProperty("compass-survey-loading");
			// Placeholder rows created while no list exists carry "compass-survey-loading". Their
			// icon is swapped for a spinner, and the reuse id matches the one set on those items.
			if (survey_loading != null) {
				//Show a spinner in place of the icon while the survey list is loading
				MenuItemView item_view = (MenuItemView)data.get("item_view");
				ProgressBar pb = new ProgressBar(item_view.getContext());
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, Gravity.CENTER);
				item_view.getIconFrame().removeAllViews();
				item_view.getIconFrame().addView(pb, flp);
				item_view.setReuseId("compass-survey-loading");
				return;
			}

			String survey_id = mvi.getMenuItem().getProperty("compass-survey-id");

			
			//If this item is for a survey, configure the content view 
			if (survey_id != null) {
				configureSurveyItemView(survey_id, mvi, data);
			}
		}
		
		if (hook_name.equals("answerReceipt") || hook_name.equals("compassAnswerUploadCompleted")) {
			// After answers are received or uploaded, every survey row is rebuilt so the uploading
			// state and icon reflect the new upload status.
			revalidateSurveyListUI();
		}
		
		if(hook_name.equals("compassAnswerUploadReceipt")) {
			
			final String survey_id = (String)data.get("survey_id");
			// The upload progress arrives as a Float between the hook's caller and this handler.
			// The rows are repainted with that value directly rather than a download figure.
			final float progress = (Float)data.get("progress");
			final ArrayList<SurveyListMenuItem> list = getMenuItemsForSurvey(survey_id);
			
			synchronized (scheduledProgressUiUpdates) {
				if (scheduledProgressUiUpdates.contains(survey_id)) {
					//Already scheduled, don't schedule more updates
					return;
				} else {
					for(final SurveyListMenuItem item: list) {
						scheduledProgressUiUpdates.add(survey_id);
						ReactorController.reactorController.runOnUiThread(new Runnable() {
							public void run() {
								// Paints the upload fraction into the row's progress bar and
								// percent text, and the id is cleared once the paint has run.
								updateItemWithProgress(item, progress);
								synchronized (scheduledProgressUiUpdates) {
									scheduledProgressUiUpdates.remove(survey_id);									
								}
							}
						});
					}
				}
			}
		}
		
		if(hook_name.equals("compassResetApplication")) {
			// Reset also re-enables the direct open. Cached reminders and menu dependencies are
			// kept.
			surveyList = new JSONObject();
			hasOpenedDirectSurvey = false;
		}
		
		if (hook_name.equals("networkFailure")) {
			//Connection failed: close the loading dialog and open the only survey if it is already loaded
			
			cancelTimer();
			// All of this runs only while the loading dialog is showing. The direct-open decision
			// is then closed whether or not a survey was opened.
			if (loadingSurveylistDialog != null) {
				loadingSurveylistDialog.dismiss();
				loadingSurveylistDialog = null;
				
				JSONObject open_direct_survey = openDirectSurvey();
				if (isSurveyLoaded(open_direct_survey) && open_direct_survey != null && !hasOpenedDirectSurvey) {
					reactorController.getCurrentSection().invokeTarget("__lc_open_survey(" + open_direct_survey.optString("id") + ")");
				}
				hasOpenedDirectSurvey = true;
				
				revalidateSurveyListUI();
				
			}
		}
		
	}

	public String getSurveyState(String survey_id, String survey_obj_id) {
		JSONObject survey = getSurveyDictionary(survey_id);
		// Precedence is downloading, then paused, then uploading, then normal. An unknown survey
		// id reports "downloading" because isSurveyLoaded returns false for null.
		if(!isSurveyLoaded(survey)) {
			return "downloading";
		}
		if (SurveyHandler.isSurveyPaused(survey_id)) {
			return "paused";
		}
		if (getCompassPlugin().getSurveyHandler().hasSurveyCompletesToUpload(survey_obj_id, survey_id)) {
			return "uploading";
		}
		return "normal";
	}
	
	private boolean showProgressBarForSurvey(String survey_id, String survey_obj_id) {
		String survey_state = getSurveyState(survey_id, survey_obj_id);
		// Both transfer states get the progress bar; paused and normal do not.
		return survey_state.equals("downloading") || survey_state.equals("uploading");
	}
	
	
	private void configureSurveyItemView(String survey_id, MenuViewItem mvi, Map<String,Object> data) {
		MenuViewController rvc = (MenuViewController)data.get("view_controller");
		JSONObject survey = getSurveyDictionary(survey_id);
		if (survey != null) {
			String survey_obj_id = survey.optString("obj_id", "");
			String item_state = getSurveyState(survey_id, survey_obj_id);
			MenuItemView item_view = (MenuItemView)data.get("item_view");
			// For rows with a progress bar, the text frame's last child, which holds the
			// description, is moved into a horizontal layout beside a 0 to 1000 progress bar. A
			// LinearLayout already in that last slot means a recycled view already has the layout.
			if (showProgressBarForSurvey(survey_id, survey_obj_id)) {
				
				//Reuse this view so the progress view doesn't have to be built again
				item_view.setReuseId("compass-survey-item");
				
				View last_view = item_view.getTextFrame().getChildAt(item_view.getTextFrame().getChildCount()-1);
				
				//If this is the first time this view was created, then we want to add the view holding progress.
				if (!(last_view instanceof LinearLayout)) {
					
					//Create a container consisting of a progress bar and the percent view
					last_view.getLayoutParams();
					
					item_view.getTextFrame().removeView(last_view);

					
					LinearLayout progress_view = new LinearLayout(item_view.getContext());
					progress_view.setOrientation(LinearLayout.HORIZONTAL);
					ProgressBar pb = new ProgressBar(item_view.getContext(),null, android.R.attr.progressBarStyleHorizontal);					
					
					pb.setPadding(4, 4, 4, 4);
					pb.setIndeterminate(false);
					// A range of 1000 gives finer steps than the whole percent shown beside it;
					// updateItemWithProgress scales by getMax.
					pb.setMax(1000);
					pb.setProgress(0);					

					
					
					LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
					ll_lp.gravity = 119;
					ll_lp.weight = 1.0f;
					progress_view.addView(pb, ll_lp);
					LinearLayout.LayoutParams ll_lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);					
					ll_lp1.gravity = 119;
					ll_lp1.weight = 0.0f;
					last_view.setMinimumWidth(50);
					
					((TextView)last_view).setGravity(Gravity.RIGHT);
					// The text view becomes child 1 and shows the percentage.
					// updateItemWithProgress relies on that order: bar at index 0, text at index
					// 1.
					progress_view.addView(last_view, ll_lp1);
					
					android.widget.LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
					p.weight = 1.0f;
					p.gravity = 119;
					
					
					item_view.getTextFrame().addView(progress_view, p);
					
					// New rows are filled at once from download or upload progress, so they do not
					// show 0% until the next callback.
					if (item_state.equals("downloading")) {
						updateProgress(new SurveyListMenuItem(mvi, item_view), survey);
					}
					if (item_state.equals("uploading")) {
						updateItemWithProgress(new SurveyListMenuItem(mvi, item_view), getCompassPlugin().getSurveyHandler().getSurveyUploadHandler().uploadProgress(survey_id));
					}
				} else {
					// A recycled view already has the layout, so it is just made visible and
					// refreshed from download progress.
					last_view.setVisibility(View.VISIBLE);
					updateProgress(new SurveyListMenuItem(mvi, item_view), survey);
				}
		
			} else {
				//Update the description
				String survey_description = survey.optString("description","");
				// The menu item's text is updated too, so a rebuilt row keeps the description
				// instead of an old percent value.
				mvi.menuItem.itemText = survey_description;
				item_view.setText(survey_description);
				
				View last_view = item_view.getTextFrame().getChildAt(item_view.getTextFrame().getChildCount()-1);
				// A recycled view that once showed progress hides its bar. The whole container is
				// hidden when there is no description to show.
				if (last_view instanceof LinearLayout) {
					LinearLayout ll = (LinearLayout)last_view;
					//Don't display progress/percent
					View v = ll.getChildAt(0);
					if (v instanceof ProgressBar) {
						v.setVisibility(View.GONE);
					}
					if (survey_description.length() == 0) {
						last_view.setVisibility(View.GONE);
					}
				}
			}
			String icon_style = null;
			// The state picks a style class for the accessory image. In the normal state the
			// menu's own style class supplies it.
			if (item_state.equals("paused")) {
				icon_style = rvc.getSection().getStyleValue("paused-survey-style", rvc.getStyleClass());
			} else if (item_state.equals("uploading")) {
				icon_style = rvc.getSection().getStyleValue("survey-not-uploaded-style", rvc.getStyleClass());
			} else if (item_state.equals("downloading")) {
				icon_style = rvc.getSection().getStyleValue("survey-downloading-style", rvc.getStyleClass());
			}
			
			Drawable right_icon = rvc.getSection().getDrawable(rvc.getSection().getStyleValue("menu-cell-accessory-img", rvc.getStyleClass()));
	    	if (icon_style != null) {
	    		right_icon = rvc.getSection().getDrawable(rvc.getSection().getStyleValue("menu-cell-accessory-img", icon_style));
	    	}
	    	item_view.setRightIconDrawable(right_icon);
		}
	}
	
	
	/**
	 * Get and save new survey list JSONObject. 
	 * @param packet
	 * @throws JSONException 
	 */
	private void handleIncomingSurveyList(BinaryPacket packet) throws JSONException {
			// The packet bytes are decoded with the platform default charset.
			JSONObject json = new JSONObject(new String(packet.getBinaryData()));   
			System.out.println("SURVEY LIST ARRIVED: " + json);
			JSONArray new_surveys = json.getJSONArray("surveys");
			
			for(int i = 0; i < new_surveys.length(); i++) {
				JSONObject new_survey = (JSONObject)new_surveys.get(i);
				//Surveys are compared by ID, last_modified date, language and GPS trigger
				
				if (new_survey.has("id")) {
					String survey_id = new_survey.getString("id");
					JSONObject old_survey = getSurveyDictionary(survey_id);
					
					if (old_survey != null) { //Check if survey previously existed
						// When id, last_modified, lang and gps trigger all match, the stored
						// dictionary replaces the new one in the array to keep its loaded state
						// and cached resources. Its pending list and done flag are dropped, so
						// continueSurveyDownload asks the server again which resources changed.
						if (new_survey.getString("last_modified").equals(old_survey.getString("last_modified")) &&
								new_survey.optString("lang", "").equals(old_survey.optString("lang", "")) &&
								new_survey.optString("gps-triggered-survey", "").equals(old_survey.optString("gps-triggered-survey", ""))) {
							//Preserve old and discard new structure
							old_survey.remove("resources_to_download");
							old_survey.remove("resources_downloaded");
							new_surveys.put(i, old_survey); // Put the old survey in the new list to preserve its status
						} 
						
						//Update survey_loaded to false for mini-polls
						if (old_survey.optString("type").equals("mini-poll")) {
							old_survey.put("survey_loaded", "0");
						}
						
						if(new_survey.has("panel_background_variables")) {
							// Copied onto the stored dictionary so a kept survey still gets the
							// latest values.
							old_survey.put("panel_background_variables", new_survey.get("panel_background_variables"));
						}
					}
				}
			}
		
			// The list is replaced wholesale, so surveys absent from the packet disappear from
			// menus and downloads.
			surveyList = json;
	
			HashMap<String,Object> hook_data = new HashMap<String, Object>();
			hook_data.put("survey_list", surveyList);
			getSection().getReactorController().getHookManager().throwHook("compassSurveyListArrived", hook_data);
					
			// Hook handlers may add "should_redownload_surveys" (survey ids) or
			// "should_redownload_resources" (resource ids). Those resources are unloaded and their
			// files deleted before downloading resumes, so they are fetched again. Survey ids are
			// turned into section ids using the new list.
			Object redownload_surveys_obj = hook_data.get("should_redownload_surveys");
			if(redownload_surveys_obj instanceof java.util.List<?>) {				
				List<String> redownload_surveys = (List<String>)redownload_surveys_obj;
				List<String> resources = new LinkedList<String>();
				for(String survey_id : redownload_surveys){
					String sresid = this.sectionIdForSurvey(survey_id);
					resources.add(sresid);
				}
				deleteResourcesWithIds(resources);
			}
			
			Object redownload_resources_obj = hook_data.get("should_redownload_resources");
			if(redownload_resources_obj instanceof java.util.List<?>) {
				List<String> redownload_resources = (List<String>)redownload_resources_obj;
				deleteResourcesWithIds(redownload_resources);
			}
		saveSurveyList();

		System.out.println("Calling continueSurveyDownload() from handleIncomingSurveyList()");
		
		// Downloading resumes only after the save, so a stored list always holds the merged
		// entries.
		continueSurveyDownload();

		revalidateSurveyListUI();
		
		// Let's activate the reminders now that we have the newest surveys. 
		LumiCompassReminderManager.activateReminders((String)null, reactorController.getCurrentSection(), getCompassPlugin().getSurveyHandler());
		
		ReactorController.reactorController.runOnUiThread(new Runnable() {
			public void run() {
				JSONObject open_direct_survey = openDirectSurvey();

				// With no lone survey to open, the loading dialog closes and the decision is
				// recorded. With one, the spinner is replaced by a horizontal 0 to 100 dialog at
				// the current percent, and the timer restarts.
				if (open_direct_survey == null && loadingSurveylistDialog!= null) {
					loadingSurveylistDialog.dismiss();
					loadingSurveylistDialog = null;
					hasOpenedDirectSurvey = true;
					cancelTimer();
				} else if (loadingSurveylistDialog != null) {
					int percent = (int)(getDownloadProgressForSurvey(open_direct_survey) * 100);
					
					loadingSurveylistDialog.dismiss();
					setTimer();
					loadingSurveylistDialog = new ProgressDialog(reactorController.getRootActivity());
					loadingSurveylistDialog.setMessage(reactorController.getCurrentSection().getStyleString("loading-survey-txt","","Loading survey..."));
					loadingSurveylistDialog.setCancelable(false);
					loadingSurveylistDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					loadingSurveylistDialog.setMax(100);
					
					loadingSurveylistDialog.setProgress(percent);
					loadingSurveylistDialog.show();
				}

			}
		});
		
		
		revalidateSurveyListUI();
		
	}
	
	
	private void deleteResourcesWithIds(List<String> resource_ids) {
		for(String resource_id : resource_ids) {
			// The in-memory resource is unloaded as well as the stored file deleted, so
			// isResourceLoadedOrCached reports false and the resource is requested anew.
			reactorController.getResourceList().unloadResource(resource_id, true);
			ResourceFileStore.deleteFileResource(resource_id);
		}		
	}
	
	/**
	 * Handle incoming list of resources to download for a specific survey. 
	 * @param packet
	 * @throws JSONException
	 */
	private void handleIncomingResourcesToUpdateList(BinaryPacket packet) throws JSONException {
		JSONObject json =  new JSONObject(new String(packet.getBinaryData()));
		Console.println("RESOURCES TO UPDATE LIST ARRIVED: " + json);
		JSONObject res;
		
		String survey_id = json.getString("survey_id");
		JSONObject survey = getSurveyDictionary(survey_id);
		
		
		JSONArray resources = json.getJSONArray("resources");
		// The server's list becomes the pending list; an empty list marks the survey loaded at
		// once.
		survey.put("resources_to_download", resources);
		if (resources.length() == 0) {
			Console.println("No resources to download for survey " + survey.getString("id"));
			survey.put("resources_downloaded", true);
			survey.put("survey_loaded", "1");
		}
		
		// The original count is kept because finished entries are later removed from the list.
		// getResourceDownloadProgressForSurvey compares the two.
		survey.put("resources_to_download_count", resources.length());
		
		
		long total_resource_data_to_download_count = 0;
		
		for(int i = 0; i < resources.length(); i++) {
			res = resources.getJSONObject(i);
			
			// A resource without a size counts as 5000 bytes, so it still weighs in ordering and
			// progress. For example, sizes 2000, unknown and 3000 sum to 10000.
			if (res.optInt("size", -1) < 0) {
				Console.println("Warning: Unkown size of resource " + res.optString("id")); 
				res.put("size", 5000); //Default size when the size is unknown
			}
			
			total_resource_data_to_download_count += res.getLong("size");
		}
		survey.put("total_resource_data_to_download_count", total_resource_data_to_download_count);
		
		saveSurveyList();
		System.out.println("Calling continueSurveyDownload() from handleIncomingResourcesToUpdateList()");
		
		continueSurveyDownload();

		//Update the fact that this survey has been checked
		updateProgressForSurvey(survey);
	}
	
	public double getResourceDownloadProgressForSurvey(JSONObject survey) {
		// Returns the share of bytes done across the pending resources. Finished resources are
		// already removed from the list, so only those still pending count toward data left.
		double resources_data_left = 0;
		double progress = 1.0;
		String res_id;
		JSONArray resources_to_download = survey.optJSONArray("resources_to_download");
		MidpResource rbuf;
		
		if (resources_to_download == null) {
			// No pending list yet means the server check has not been answered, so nothing counts
			// as done.
			progress = 0;
		} else {		
			int to_download_count = survey.optInt("resources_to_download_count", 0);
			// A non-positive count or a list longer than the count means the totals cannot be
			// compared, and the survey is reported as complete.
			if (to_download_count <= 0 || resources_to_download.length() > to_download_count) {
				progress = 1.0;
			} else {
				long total_resource_data_to_download_count = survey.optLong("total_resource_data_to_download_count", 0);
				if (total_resource_data_to_download_count == 0) {
					progress = 1;
					return progress;
				}
				
				JSONObject res_dic;

				for(int i = 0; i < resources_to_download.length(); i++) {
					res_dic = resources_to_download.optJSONObject(i);
					if (res_dic != null) {
						res_id = res_dic.optString("id", ""); 
						int res_size = res_dic.optInt("size", 0);
						rbuf = reactorController.getResource(res_id, true, false);
						double res_data_left = res_size;

						if (rbuf != null) {
							// For example, a total of 10000 with pending A (4000 bytes, half
							// received) and B (1000 bytes, no buffer) leaves 2000 plus 1000. That
							// gives a progress of 1 - 3000/10000, or 0.7.
							res_data_left = res_size - rbuf.getRelativeProgress() * res_size;
						}
						resources_data_left += res_data_left;
					}
				}
				progress =  1 - (resources_data_left / total_resource_data_to_download_count);
			}
		}
		return progress; 
	}
	
	public double getDownloadProgressForSurvey(JSONObject survey) {
		String survey_section_id;
		// Bands: 0.01 to 0.30 while the section downloads, 0.31 once the section is cached but
		// resources are unchecked, and 0.31 to 1.0 while resources download.
		double progress = 0.31;
		if (isSurveyLoaded(survey)) {
			progress = 1.0;
		} else {
			survey_section_id = sectionIdForSurvey(survey);
			if (!reactorController.isResourceLoadedOrCached(survey_section_id)) {
				//Unloaded, check how big part is loaded
				int survey_section_size = survey.optInt("size");
				// For example, size 2000 with 1000 received gives 0.01 + 0.29 × 0.5 = 0.155. An
				// unknown size shows 0.01.
				progress = survey_section_size == 0 ? 0.01f : (0.01 + 0.29 * (survey.optInt("dl") / (double)survey_section_size));
			} else {
				//section is loaded (the survey object was downloaded, but the resources have not)
				JSONArray resources_to_download = survey.optJSONArray("resources_to_download");
				if (resources_to_download != null) {
					// For example, a resource progress of 0.7 gives 0.31 + 0.69 × 0.7, about
					// 0.793.
					progress = 0.31 + 0.69 * getResourceDownloadProgressForSurvey(survey);
				}
			}
		}
		return progress;
	}
	
	public void updateItemWithProgress(SurveyListMenuItem item, double progress) {
		MenuItemView miv = item.menuItemView;
		MenuViewItem mvi = item.menuViewItem;
        
        View v = miv.getTextFrame().getChildAt(miv.getTextFrame().getChildCount()-1);
        // Only rows carrying the layout built by configureSurveyItemView are changed; other rows
        // are left alone.
        if (v instanceof LinearLayout) {
        	LinearLayout ll = (LinearLayout)v;
        	ProgressBar pb  = (ProgressBar)ll.getChildAt(0);
        	TextView tv = (TextView)ll.getChildAt(1);
	        // For example, a progress of 0.793 sets the bar to 793 of 1000 and the text to "79%".
	        pb.setProgress((int)(pb.getMax() * progress));
	        int percent = (int)(100 * progress);
	        String txt = percent + "%";
	        // The text is set only when it changes, avoiding a layout pass per callback. The menu
	        // item keeps the same text for rebuilt rows.
	        if (!tv.getText().toString().equals(txt)) {
	        	tv.setText(txt);
	        }
	        tv.setGravity(Gravity.RIGHT);
	        mvi.getMenuItem().itemText = tv.getText().toString();
        }
	}	
	
	public void updateProgress(SurveyListMenuItem item, JSONObject survey) {
		double progress = getDownloadProgressForSurvey(survey);
		updateItemWithProgress(item, progress);
	}
	
	public JSONObject getDependencyInfoForObject(String section_id, String obj_id) {
		try {
			JSONObject jsonObject;
			synchronized (surveyListDependencies) {
				for(int i = 0; i < surveyListDependencies.length(); i++) {
					jsonObject = surveyListDependencies.getJSONObject(i);
					// A menu is identified by section id and object id together. The first call
					// for a menu creates its entry, which gets "update_paths" only when
					// createSurveyMenuItems adds it.
					if (jsonObject.getString("section_id").equals(section_id) && jsonObject.getString("obj_id").equals(obj_id)) {
						return jsonObject;
					}
				}
				jsonObject = new JSONObject();
				jsonObject.put("section_id", section_id);
				jsonObject.put("obj_id", obj_id);
				surveyListDependencies.put(jsonObject);
			}
			return jsonObject;
			
		} catch (Exception e) {
			e.printStackTrace();
			// Errors yield null, which callers such as createSurveyMenuItems do not expect.
			return null;
		}
	}
	
	/**
	 * Returns true if the resources for this survey has been downloaded.
	 */
	public boolean isResourcesDoneLoadingForSurvey(JSONObject survey) {
		boolean resources_downloaded = survey.optBoolean("resources_downloaded", false);
		if (resources_downloaded) {
			return true;
		}
		JSONArray resources_to_download = survey.optJSONArray("resources_to_download");
		// A missing pending list means the server check is still outstanding, so the survey is not
		// done.
		if (resources_to_download == null || resources_to_download.length() > 0)
			return false;
		else
			return true;		
	}
	
	public boolean skipMenuItemForSurvey(JSONObject survey, Menu menu_obj, ReactorSection section) throws JSONException {
		// Order of checks: hook override, demo filter, one-time survey rules, then the publishing
		// window. True hides the row.
		if (survey.has("id")) {
			String survey_id = survey.getString("id");
			String survey_obj_id = survey.optString("obj_id","");
			String survey_type = survey.getString("type");
			
			//Allows content plugins to implement other filtering mechanisms
			HashMap<String, Object> hook_data = new HashMap<String, Object>();
			hook_data.put("survey", survey);
			getSection().getReactorController().getHookManager().throwHook("compassSkipMenuItemForSurvey", hook_data);
			Object should_skip = hook_data.get("should_skip");			
			// Any Boolean put under "should_skip" by a hook handler decides the outcome outright.
			if(should_skip != null && should_skip instanceof Boolean) {
				return (Boolean) should_skip;				
			}
			
			if ("demo".equals(survey_type)) {
				// Demo surveys are shown unless the "compass-show-demo-survey" style flag is off
				// for the menu.
				boolean control_show_demo_survey_enabled = section.getStyleFlag("compass-show-demo-survey", menu_obj.getStyle(), true);
				if (!control_show_demo_survey_enabled) {
					return true;
				}
			}
			
			if(CompassSurveyObject.isOneTimeSurvey(survey_type)) {
				// One-time survey.
				// Ask the LumiCompass plugin if the item should be shown or not.
				Boolean b = getCompassPlugin().showMenuItemForOneTimeSurveyWithObjectId(survey_obj_id);				
				// The plugin's non-null answer is "show", so it is negated into "skip".
				if(b != null) return !b;
				
				// The plugin did not handle the item so let's do it ourselves.
				String entry_type = getCompassPlugin().getSurveyHandler().getRespondentState().getLatestEntryTypeForSurvey(survey_id);
				// The latest entry decides: an incomplete entry hides the row, and unuploaded
				// answer files keep it. A paused entry falls through to the publishing check, and
				// any other type hides it. With no entry at all, the publishing check decides.
				if (entry_type != null) {
					if ("incomplete".equals(entry_type)) {
						return true;
					}

					// If there are uncompleted surveys, don't remove this menuitem
					File[] surveysToUpload = SurveyFileStore.listSurveyFiles(survey_obj_id);
					if (surveysToUpload != null && surveysToUpload.length > 0) {
						return false;
					}

					if ("paused".equals(entry_type)) {
						// Paused, then the item shouldn't be removed.
					} else {
						return true;
					}
				}
			}
			
			//Check publishing period
			
			Date start_publish = CompassSurveyObject.stringToDate(survey.optString("start_publish"));
			Date stop_publish = CompassSurveyObject.stringToDate(survey.optString("stop_publish"));
			// With neither date set, the survey is always shown. Otherwise it is hidden before
			// start_publish or after stop_publish.
			if(start_publish == null && stop_publish == null) {
				return false;
			} 
			
			Date now = new Date();
			
			//if it is not started yet return true
			if(start_publish != null && now.before(start_publish)) {
				return true;
			}
			
			//If has finished, return true
			if(stop_publish != null && now.after(stop_publish)) {
				return true;
			}			
		}
		
		return false;
	}
	
	
	private void createSurveyMenuItems(MenuViewController mvc, List<MenuViewItem> items) throws JSONException {

		System.out.println("createSurveyMenuItems called for " + mvc.getObject().objectId);
		ReactorSection section = getSection();
		Menu menu_obj = mvc.getMenu();
				
		//Create dependency dictionary to automatically update the list on menu
		JSONObject dependency_dic = getDependencyInfoForObject(section.getId(), menu_obj.getObjectId());		
		// update_paths is rebuilt on each call, so indexes always match the newly built rows.
		JSONObject update_paths = new JSONObject();
		dependency_dic.put("update_paths", update_paths);
		
		List<MenuViewItem> new_items = new ArrayList<MenuViewItem>();
		
		// Let's get the apps that want to contribute with their own surveys. 
		HashMap<String, Object> hook_data_item = new HashMap<String,Object>();
		hook_data_item.put("menu_view_items", items);
		hook_data_item.put("menu_obj", menu_obj);
		hook_data_item.put("mvc", mvc);
		hook_data_item.put("compass_survey_list_controller", this);
		hook_data_item.put("section", section);
		// Handlers of this hook may edit the incoming items before expansion.
		getSection().getReactorController().getHookManager().throwHook("compassCreateSurveListMenuItem", hook_data_item);

		for(int i = 0; i < items.size(); i++) {

			MenuViewItem item = items.get(i);
			System.out.println(item.menuItem.objectId);

			// Only template items whose object id ends with "$list_surveys" are expanded; all
			// other items pass through unchanged.
			if (item.menuItem.objectId.endsWith("$list_surveys")) {
								
				JSONObject survey;
				JSONArray surveys = null;
				if (surveyList != null) {
					surveys = surveyList.optJSONArray("surveys");
				}

				// With no list yet, the template becomes one loading row whose target is "__null".
				// The menuItemViewCreated hook then puts a spinner on it.
				if (surveys == null) {
					MenuItem mi = new MenuItem(item.menuItem.objectId + ".loading");
					
					mi.itemImage = "";
					mi.setProperty("compass-survey-loading", "1");
					mi.itemStyle = item.menuItem.itemStyle;
					mi.itemLabel = reactorController.uiController.getLoadingMessage(menu_obj.getStyle()).toString();
					mi.itemText = "";
					mi.setProperty("reuse-id", "compass-survey-loading");
					TargetedMenuItem tmi = new TargetedMenuItem(mi.getObjectId(), "__null");
					tmi.setMenuItem(mi);
					new_items.add(mvc.new MenuViewItem(tmi, mi));
				} else if (surveys != null && loadingSurveylistDialog == null) {
					for(int j = 0; j < surveys.length(); j++) {
						survey = (JSONObject)surveys.get(j);
						
						if(survey.has("id")) {
							boolean isMiniPoll = survey.optString("type").equals("mini-poll");
							// Mini-polls never get a menu row.
							if (!isMiniPoll) {
								
								//Skip non-relevant surveys
								if(skipMenuItemForSurvey(survey, menu_obj, section)) {
									continue;
								}
								
								String survey_id = survey.getString("id");
								String survey_obj_id = survey.optString("obj_id");
								String survey_name = survey.getString("name");
								// getString throws when name, description or icon is missing. The
								// handleHook caller logs it and keeps the old items.
								String survey_description = survey.getString("description");
								String survey_icon = survey.getString("icon");
								String style_class = survey.optString("menu_item_style");
								
								// For example, template "m$list_surveys" and survey "42" give the
								// item id "m$list_surveys.42".
								MenuItem mi = new MenuItem(item.menuItem.objectId + "." + survey_id);
								System.out.println("Created menu item " + mi.getObjectId());
								
								
								
								mi.itemImage = survey_icon;
								mi.setProperty("compass-survey-id", survey_id);
								if(!"".equals(style_class)) {
									// The survey's own style class is put before the template's,
									// both kept in one space-separated string.
									mi.itemStyle = style_class + " " + item.menuItem.itemStyle;
								} else {
									mi.itemStyle = item.menuItem.itemStyle;
								}
								mi.itemLabel = survey_name;
								mi.itemText = survey_description;
								
								//Shows the survey duration as second label of the menu item
								String loi = survey.optString("panel_duration");
								if (!loi.equals("")) {
									mi.itemLabel2 = loi;
								}
								if( showProgressBarForSurvey(survey_id, survey_obj_id) ) {
									// Rows that will show progress start at "0%" with the reuse id
									// that configureSurveyItemView checks.
									mi.itemText = "0%";
									mi.setProperty("reuse-id", "compass-survey-item");
								}
								
								TargetedMenuItem tmi = new TargetedMenuItem(mi.getObjectId(), "__lc_open_survey(" + survey_id + ")");
								tmi.setMenuItem(mi);
								new_items.add(mvc.new MenuViewItem(tmi, mi));
								// The index is the row's position in the final list, which
								// getMenuItemsForSurvey uses to find the visible view. It stays
								// correct after hook handlers append rows, because it is read
								// after this row is added.
								update_paths.put(survey_id, new_items.size() - 1);
							}
						} else {
							//Entries without an ID are left to hook handlers
							HashMap<String, Object> hook_data = new HashMap<String, Object>();
							hook_data.put("survey", survey);
							// Handlers receive the growing list and may append their own rows to
							// it.
							hook_data.put("menu_view_items", new_items);
							hook_data.put("menu_item_template", item);
							hook_data.put("menu_obj", menu_obj);
							hook_data.put("mvc", mvc);
							getSection().getReactorController().getHookManager().throwHook("compassCreateCustomSurveyMenuItem", hook_data);
						}
					}
				}
			} else {
				new_items.add(item);
			}
		}
		
		// Replaces the caller's list contents rather than the list object, since the hook caller
		// keeps its own reference.
		items.clear();
		
		//Now we can add the items 
		items.addAll(new_items);
	}
	
	public ReactorSection getSection() {
		// Returns the controller's current section, so hooks and targets go to whichever section
		// is showing at the time.
		return reactorController.getCurrentSection();		
	}
	
	public void reloadSurveyList() {
		// Sends the "__lc_update_survey_list" message through the current section's target.
		getSection().invokeTarget("__msg(__lc_update_survey_list)");
	}
	
	public void updateSurveyQuotas() {
		try {
			JSONArray surveys = surveyList.optJSONArray("surveys");
			if (surveys != null) {
				for(int i = 0; i < surveys.length(); i++) {
					JSONObject survey = (JSONObject)surveys.get(i);
					// Sends one "__getupdatedquota" message per survey with a non-empty id.
					if (survey.has("id") && survey.getString("id").length() > 0) {
						getSection().invokeTarget("__msg(__getupdatedquota(" + survey.getString("id") + "))");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Fires on the controller's timer thread after ten quiet seconds. It locks the controller, the
	 * same lock as the synchronized download methods, so it cannot interleave with them.
	 */
	public class SurveyLoadingTimerTask extends TimerTask implements Runnable {
		SurveyLoadingTimerTask() {
		}
		
		public void run() {
			synchronized (SurveyListController.this) {
				// Acts only if a loading dialog is still showing. It closes the dialog, rebuilds
				// the menus, opens the lone survey if loaded, and records the decision.
				if (loadingSurveylistDialog != null) {
					
					
					loadingSurveylistDialog.dismiss();
					loadingSurveylistDialog = null;
					
					revalidateSurveyListUI();
					//Close the dialog and open the only survey if it is loaded
					JSONObject open_direct_survey = openDirectSurvey();
					if (isSurveyLoaded(open_direct_survey) &&
							open_direct_survey != null && !hasOpenedDirectSurvey) {
						reactorController.getCurrentSection().invokeTarget("__lc_open_survey(" + open_direct_survey.optString("id") + ")");
					}
					hasOpenedDirectSurvey = true;					
				}
			}
		}
		
	}
	
	/**
	 * Pairs a row's menu data with the view currently showing it, so progress updates can change
	 * both the text and the widgets.
	 */
	class SurveyListMenuItem {
		SurveyListMenuItem(MenuViewItem menu_view_item, MenuItemView menu_item_view) {
			this.menuViewItem = menu_view_item;
			this.menuItemView = menu_item_view;
		}
		MenuViewItem menuViewItem;
		MenuItemView menuItemView;
	}
	
	public JSONObject getSurveyList() {
		// Returns the live object, so a caller's changes reach the next save.
		return surveyList;
	}
}

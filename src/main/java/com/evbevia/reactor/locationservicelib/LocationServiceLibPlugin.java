/*
 * Connects a location-tracking service to the host reactor app. It starts and binds
 * LocationService, answers script targets that switch geofencing on or off, log a user in or out
 * and set request intervals, and reacts to named hooks through handleHook. Survey list hooks
 * record which surveys are expected, copy downloaded survey geofence data into LocationStore and
 * TrackedLocationsStore, and add a geo entry with a download progress bar to the survey list. The
 * static triggerSurvey runs when a geofence fires: it marks the survey visited, notifies the user
 * when the app is not active, records a trigger event and refreshes the list. Every call into
 * locationService is skipped until onServiceConnected has set that field.
 */
package com.evbevia.reactor.locationservicelib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drabevan.lc.LumiCompassLibPlugin;
import com.evbevia.reactor.clientloglib.ClientLog;
import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorEventListener;
import com.dorvovik.ReactorEventObject;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.TargetedMenuItem;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.BinaryPacket;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.plugin.SectionListener;
import com.dorvovik.survey.AnswerList;
import com.dorvovik.survey.CompassSurveyObject;
import com.dorvovik.survey.SurveyExpressionEvaluator;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.survey.SurveyListController;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.controller.MenuViewController;
import com.dorvovik.ui.controller.Re4ctorViewController;
import com.dorvovik.ui.view.MenuItemView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a plugin for the reactor controller and also registers itself as section and event
 * listener in initPlugin; destroyPlugin removes both registrations and unbinds the service, so the
 * two must be called as a pair.
 */
public class LocationServiceLibPlugin extends Re4ctorPlugin implements SectionListener, ReactorEventListener {

    private final static String TAG = "LocationServiceLibPlugin";
    /**
     * Target macro names matched by invokeTarget through Script.isMacro; scripts must use these
     * exact strings.
     */
    public static final String TARGET_MACRO_ENABLE_LOG_MESSAGING = "locationservice_enable_log_message";
    public final static String TARGET_MACRO_SET_LOCATION_REQUEST_INTERVAL = "set_location_request_interval";
    public final static String TARGET_MACRO_REMOVE_REQUEST_INTERVALS = "remove_request_intervals";
    public final static String TARGET_MACRO_REMOVE_LOCATION_TRIGGERS = "remove_location_triggers";
    public final static String TARGET_MACRO_LOCATION_START_TRACKING = "location_start_tracking";
    public final static String TARGET_MACRO_SHOW_WHEN_ON_SURVEY_LIST = "show_when_on_survey_list";
    private final static String LOCATION_SERVICE_LIB_VERSION = "1.7.5";

    /**
     * Element and attribute names read from a survey's binary XML: the sqlite_id attribute is
     * stored as the current geofence resource id and the id attribute as the old one.
     */
    public static final String GEO_FENCES_XML_ATTRIBUTE_SQLITE_ID = "sqlite_id";
    public static final String GEO_FENCES_XML_ELEMENT_NAME = "geofences";
    public static final String GEO_FENCES_XML_ATTRIBUTE_ID = "id";
    /**
     * Binary packet type that carries a JSON reply naming a batch the server already has, handled
     * in binaryPacketArrived.
     */
    private static final String BINARY_TYPE_BATCH_ID_EXISTS = "locationservice-batch-id-exists";
    /**
     * Static and shared by every instance: triggerSurvey appends the id of each notification it
     * posts, and cancelSurveyTriggerNotifications cancels them all and starts a new empty list.
     */
    private static List<Integer> notificationIds = new ArrayList<Integer>();

    Re4ctorApplication reactorApplication;
    ReactorController reactorController;
    /**
     * Only read and cleared in compassSurveysUpdated, where a true value makes the current section
     * invoke "__unload".
     */
    private boolean isDownloadingSurveys = false;
    /**
     * Local copy of the GeoSettingsCache state, read again from the cache before the geo menu item
     * or list entry is built so the item shows the stored state.
     */
    private boolean geo_menu_item_geofencing_state = false;
    private MenuViewController.MenuViewItem geo_menu_item = null;
    private GeoSettingsCache geo_settings_cache = null;
    /**
     * Object id for the TargetedMenuItem of the geo menu item; its target is chosen each time the
     * item is built.
     */
    private String targeted_obj_id = "geo_targeted_menu_item_object_id";
    /**
     * Set when the user should be asked to enable location-based surveys; compassSurveysUpdated
     * shows the question once and clears it, and activateGeoFencing clears it as well.
     */
    private boolean askforactivation = false;
    private LocationService locationService;
    private boolean isBound;
    /**
     * Ids of the surveys listed in the last compassSurveyListArrived hook; download progress is
     * their share already held by LocationStore.
     */
    private ArrayList<String> intendedSurveys;
    /**
     * Last progress value shown, so updateLabel refreshes the survey list only when the value
     * changes.
     */
    private float currentProgress = 0.0f;
    /**
     * The geo menu item and its view, kept by the menuItemViewCreated hook so later
     * compassSurveyDownloaded hooks can update its progress bar.
     */
    private MenuViewController.MenuViewItem mvi;
    private MenuItemView miv;


    @Override
    public void initPlugin(Re4ctorApplication re4ctor_application) {
        Log.d(TAG, "LocationServiceLibPlugin, init.");
        reactorApplication = re4ctor_application;
        ReactorController reactor_controller = re4ctor_application.getController();
        reactor_controller.registerSectionListener(this);
        reactor_controller.addReactorEventListener(this);
        reactorController = reactor_controller;
        setCustomClientProperties();
        initLocationService();
        geo_settings_cache = GeoSettingsCache.getInstance();
        geo_menu_item_geofencing_state = geo_settings_cache.getGeoSettingsCacheState();

    }

    @Override
    public void destroyPlugin() {
        Log.d(TAG, "LocationServiceLibPlugin, destroy.");
        reactorController.removeSectionListener(this);
        reactorController.removeReactorEventListener(this);
        doUnbindService();
    }

    @Override
    public boolean invokeTarget(ReactorSection reactor_section, UserInterface user_interface, String target) {

        boolean handled = false;
        if (Script.isMacro(target, "geo_activate")) {
            activateGeoFencing(reactor_section);
            handled = true;
        } else if (Script.isMacro(target, "geo_deactivate")) {
            deactivateGeoFencing(reactor_section);
            handled = true;
        } else if (Script.isMacro(target, TARGET_MACRO_SHOW_WHEN_ON_SURVEY_LIST)) {
            // The parameter is the name of a target to invoke, for example "geo_enable_txt" as
            // used in compassSurveysUpdated.
            String geo_fence_txt = Script.getFirstParameter(target);
            String survey_menu = "0";

            // Any null along the chain from controller to UI object leaves survey_menu at "0", so
            // the question is stored instead of shown.
            try {
                survey_menu = reactor_section.getReactorController().getCurrentUI().getObject().getPropertyString("survey_menu", "0");
            } catch (NullPointerException e) {

            }
            // When the survey menu is on screen and no question is waiting, the target runs now
            // and an empty string is stored; otherwise the new target replaces any stored one and
            // waits for onViewAppeared.
            if ("1".equals(survey_menu)) {
                String gft = geo_settings_cache.getGeoActivateQuestion();
                if ("".equals(gft)) {
                    reactor_section.invokeTarget(geo_fence_txt);
                    geo_fence_txt = "";
                }
            }
            geo_settings_cache.setGeoActivateQuestion(geo_fence_txt);
        } else if (Script.isMacro(target, TARGET_MACRO_SET_LOCATION_REQUEST_INTERVAL)) {
            // Each of the three integer parameters falls back to 0x7FFFFFFF;
            // checkLocationRequestIntervalParameters rejects the interval when any of them equals
            // that fallback.
            int interval_start = Script.getIntParameter(target, 0, 0x7FFFFFFF);
            int interval_end = Script.getIntParameter(target, 1, 0x7FFFFFFF);
            int request_interval = Script.getIntParameter(target, 2, 0x7FFFFFFF);

            // An invalid interval is not stored, yet the macro still counts as handled, so the
            // script gets no sign of the rejection beyond the log lines.
            if (checkLocationRequestIntervalParameters(interval_start, interval_end, request_interval)) {
                LocationRequestIntervalStore store = LocationRequestIntervalStore.getInstance();
                store.addLocationRequestInterval(interval_start, interval_end, request_interval);
            }
            handled = true;
        } else if (Script.isMacro(target, TARGET_MACRO_REMOVE_REQUEST_INTERVALS)) {
            LocationRequestIntervalStore store = LocationRequestIntervalStore.getInstance();
            store.removeAllIntervals();
            handled = true;
        } else if (Script.isMacro(target, TARGET_MACRO_REMOVE_LOCATION_TRIGGERS)) {
            // Logs the UI object id, or null when no user interface was passed.
            Log.d(TAG, "LocationSerivceLibPlugin.invokeTarget(): " + target + " ui = " + (user_interface != null ? user_interface.getObject().objectId : user_interface));
            removeLocationTriggers();
            handled = true;
        } else if (Script.isMacro(target, TARGET_MACRO_LOCATION_START_TRACKING)) {
            ClientLog.details(TAG,"The user is logging in.");
            // Login turns the location-based-surveys property off, so the user must enable
            // geofencing again before activateGeoFencing sets it to "1".
            Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty("location-based-surveys", "0");
            LocationStore.getInstance().setUserLoggedIn(true);

            // Geofences are added before tracking starts so the service tracks with the current
            // fence list; a service that is not yet bound or already tracking is left alone.
            if (locationService != null && !locationService.isTracking()) {
                Log.d(TAG, "Starting tracking after login.");
                locationService.addGeoFences();
                locationService.startTracking();
            }
            // With askforactivation set and the permission-asked property removed, the next
            // compassSurveysUpdated hook asks again whether geo surveys should be enabled.
            askforactivation = true;
            Re4ctorApplication.currentApp.getStorageManager().removePersistentProperty("location-based-survey-permission-asked");
            handled = true;
        }
        return handled;
    }

    /**
     * Runs on logout: unsent batches in both stores get a send attempt before their files are
     * deleted, then tracking stops, notifications are cancelled and the stored locations and login
     * flag are cleared.
     */
    private void removeLocationTriggers() {
        ClientLog.details(TAG,"The user is logging out.");

        TrackedLocationsStore store = TrackedLocationsStore.getInstance();
        // Try to send any unsent tracked locations
        store.sendUnsentTrackedLocationBatches();
        // Removing files
        store.deleteStoreFile();

        // Same for trigger events
        TriggerEventsStore store_trigg = TriggerEventsStore.getInstance();
        // Try to send any unsent trigger events
        store_trigg.sendUnsentTriggerEventBatches();
        // Removing files
        store_trigg.deleteStoreFile();

        // Null while the service is not connected, so no tracking stop happens in that case.
        if (locationService != null) {
            locationService.stopTracking();
        }

        cancelSurveyTriggerNotifications();
        LocationStore location_store = LocationStore.getInstance();
        location_store.removeAllLocations();
        location_store.setUserLoggedIn(false);
        // Writes the off state to the cache and the local copy, so the geo menu item shows "Not
        // active" when next built.
        if (geo_settings_cache != null) {
          geo_settings_cache.setGeoSettingsCacheState("0");
        }
        geo_menu_item_geofencing_state = false;
    }

    /**
     * Cancels each notification id recorded by triggerSurvey; ids recorded twice are cancelled
     * twice, which the NotificationManager treats as a no-op the second time.
     */
    private void cancelSurveyTriggerNotifications() {
        for (Integer notification_id : notificationIds) {
            NotificationManager notification_manager = (NotificationManager)
                    Re4ctorApplication.currentApp.
                            getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notification_manager.cancel(notification_id);
        }
        // A fresh list is assigned rather than cleared, so ids already cancelled are not cancelled
        // again.
        notificationIds = new ArrayList<Integer>();

    }

    /**
     * Returns false if any argument equals the 0x7FFFFFFF fallback given to
     * Script.getIntParameter, logging one line per bad argument, so a call with all three bad logs
     * three lines.
     */
    private boolean checkLocationRequestIntervalParameters(int interval_start, int interval_end, int request_interval) {
        boolean ok = true;
        if (interval_start == 0x7FFFFFFF) {
            ok = false;
            Log.d(TAG, "Invalid interval start parameter.");
        }
        if (interval_end == 0x7FFFFFFF) {
            Log.d(TAG, "Invalid interval end parameter.");
            ok = false;
        }
        if (request_interval == 0x7FFFFFFF) {
            Log.d(TAG, "Invalid request interval parameter.");
            ok = false;
        }
        return ok;
    }

    @Override
    public void onReactorEvent(ReactorEventObject reactor_event) {
    }

    /**
     * The service is started before binding so it keeps running on its own even after
     * doUnbindService runs in destroyPlugin.
     */
    private void initLocationService() {
        Intent service_intent = new Intent(reactorApplication, LocationService.class);
        reactorApplication.startService(service_intent);
        doBindService();
    }

    private void doBindService() {
        // Flag 0 means binding does not create the service by itself; it relies on the
        // startService call made just before. isBound is set without checking the boolean
        // bindService returns.
        reactorApplication.bindService(new Intent(reactorApplication, LocationService.class), serviceConnection, 0);
        isBound = true;
    }

    /**
     * Guarded by isBound so a second call, or a call before binding, does not call unbindService.
     */
    private void doUnbindService() {
        if (isBound) {
            reactorApplication.unbindService(serviceConnection);
            isBound = false;
        }
    }

    /**
     * Fills locationService once the binder arrives and clears it on disconnect; every other use
     * of the field checks for null first. On connect the app is marked active, matching the state
     * while the plugin is running in front.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            locationService = ((LocationService.LocationBinder) binder).getService();
            Log.d(TAG, "LocationService connected.");
            locationService.setAppActiveFlag(true);
        }

        public void onServiceDisconnected(ComponentName className) {
            locationService = null;
            Log.d(TAG, "LocationService disconnected.");
        }
    };


    /**
     * Static helpers that set the visited and visited-confirmed flags for a survey id directly in
     * LocationStore, without the trigger-count checks used in triggerSurvey.
     */
    public static void setSurveyVisited(String survey_id) {
        LocationStore location_store = LocationStore.getInstance();
        location_store.setVisited(survey_id, true);
    }


    public static void setSurveyVisitedConfirmed(String survey_id) {
        LocationStore location_store = LocationStore.getInstance();
        location_store.setVisitedConfirmed(survey_id, true);
    }


    /**
     * Does nothing when now lies outside the fence's publish window. Visited is set only while the
     * trigger limit is not reached. When the app is not active, a notification is posted and the
     * trigger count incremented; when it is active, the survey is marked visited-confirmed
     * instead. A trigger event is recorded in both cases with notification_sent "1" or "0", and
     * the survey list is refreshed.
     */
    public static void triggerSurvey(GeoFence geo_fence, boolean isAppActive) {
        if (!checkStartAndStopPublishDates(geo_fence.getStartPublish(), geo_fence.getStopPublish()))
            return;
        LocationStore location_store = LocationStore.getInstance();
        if (!location_store.isMaxTriggersReached(geo_fence)) {
            location_store.setVisited(geo_fence.getSurveyId(), true);
        }
        Context application_context = Re4ctorApplication.currentApp.
                getApplicationContext();
        // the intent that will open the application when the notification pane is used.
        Intent launch_intent = application_context.getPackageManager().getLaunchIntentForPackage(application_context.getPackageName());
        // NEW_TASK is needed because the activity is started from the application context through
        // the PendingIntent; SINGLE_TOP and RESET_TASK_IF_NEEDED bring back an existing task
        // rather than stacking a new launch activity.
        launch_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        CharSequence app_label = application_context.getApplicationInfo().loadLabel(application_context.getPackageManager());
        boolean notification_sent = false;
        // The trigger limit is read again here, after visited may already have been set above; the
        // count is only incremented on this notification path.
        if (!isAppActive) {
            if (!location_store.isMaxTriggersReached(geo_fence)) {
                location_store.incrementTriggersCount(geo_fence);
                Notification notification = new Notification(android.R.drawable.ic_menu_info_details,
                        app_label.toString(), System.currentTimeMillis());
                // Adds sound, vibration and lights from the system defaults, and FLAG_AUTO_CANCEL
                // removes the notification once the user taps it.
                notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.setLatestEventInfo(application_context, app_label.toString(),
                        geo_fence.getTriggerMessage(),
                        PendingIntent.getActivity(application_context, 0, launch_intent, 0));
                NotificationManager notification_manager = (NotificationManager) application_context.
                        getSystemService(Context.NOTIFICATION_SERVICE);
                // The survey id doubles as the notification id, so a repeat trigger for survey
                // "42" replaces notification 42. A non-numeric id stays 0, so all such surveys
                // share one notification slot and replace each other.
                int notification_id = 0;
                try {
                    notification_id = Integer.parseInt(geo_fence.getSurveyId());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // The screen is woken before the notification is posted so the user sees it.
                wakeDevice(application_context);
                notification_manager.notify(notification_id, notification);
                notificationIds.add(notification_id);
                ClientLog.info(TAG, "showSurveyNotification : Survey id: " + geo_fence.getSurveyId());
                notification_sent = true;
            }
        } else {
            if (!location_store.isMaxTriggersReached(geo_fence)) {
                location_store.setVisitedConfirmed(geo_fence.getSurveyId(), true);
            }
        }
        GeoFenceManager geoFenceManager = GeoFenceManager.getInstance();
        // Records where and for which fence the survey fired, using the manager's current best
        // location at this moment rather than the position of the fence.
        geoFenceManager.addTriggerEvent(
                geoFenceManager.getCurrentBestLocation(),
                geo_fence.getAlias(),
                geo_fence.getName(),
                notification_sent ? "1" : "0",
                geo_fence.getSurveyId()
        );
        revalidateSurveyList();
    }

    /**
     * Refreshes the survey list UI only while the reactor is running and a SurveyListController
     * plugin is registered; otherwise it returns quietly, so triggerSurvey works while the app is
     * in the background.
     */
    private static void revalidateSurveyList() {
        if (Re4ctorApplication.currentApp != null && Re4ctorApplication.currentApp.isRe4ctorRunning()) {
            SurveyListController survey_list_controller = (SurveyListController)
                    Re4ctorApplication.currentApp.getController().getRegisteredPlugin(SurveyListController.class);
            if (survey_list_controller != null) {
                survey_list_controller.revalidateSurveyListUI();
            }
        }
    }

    /**
     * A null date leaves that side of the window open. With start Monday and stop Friday, a
     * Wednesday call returns true and a Saturday call false; with both null it always returns
     * true.
     */
    public static boolean checkStartAndStopPublishDates(Date start_publish, Date stop_publish) {
        Date now = new Date();

        if (start_publish != null && now.before(start_publish)) {
            return false;
        }

        if (stop_publish != null && now.after(stop_publish)) {
            return false;
        }
        return true;
    }

    public static boolean checkStartAndStopPublishDates(JSONObject json_object) {
        return true;
    }

    /**
     * Takes a full wake lock that turns the screen on and keeps it on briefly after release, then
     * releases it from a separate thread after 15 seconds so the caller is not blocked.
     */
    private static void wakeDevice(Context application_context) {
        Log.d(TAG, "wakeDevice");
        PowerManager pm = (PowerManager) application_context.getSystemService(Context.POWER_SERVICE);

        // getSystemService can return null, in which case the device is not woken.
        if (pm == null) return;

        Console.println("Acquiring wakelock");
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "LumiCompassGpsTrigger");

        wl.acquire();

        if (wl == null) return;

        // Release the wakelock after some time.
        Thread t = new Thread()
        {
            public void run() {
                // Wait for a time
                try {
                    // An interrupted sleep is swallowed and release still runs, so the lock is
                    // never left held by this thread.
                    Thread.sleep(15000);
                }
                catch (Exception e) {
                }
                Console.println("Release wakelock");
                wl.release();
            }
        };
        t.start();
    }

    /**
     * Builds the LocationStore record for a downloaded survey from LocationStore's template plus
     * the list entry's type, publish dates and name. Geofence resource ids come from the geofences
     * element of the survey XML when present. Returns null when the XML has no surveygpstrigger
     * elements or a required JSON field is missing; otherwise each tracking_period element is also
     * stored as a tracking period tagged with the survey id.
     */
    private JSONObject createSurveyLocationJSON(CompassSurveyObject compass_survey_object, JSONObject survey) {
        try {
            LocationStore ls = LocationStore.getInstance();
            String survey_id = survey.getString("id");
            String last_modified = survey.getString("last_modified");
            JSONObject survey_json_template = ls.getSurveyJsonTemplate(last_modified, survey_id);
            survey_json_template.put("survey_type", survey.getString("type"));
            // optString stores an empty string when the list entry has no publish date, while
            // getString for id, last_modified, type and name throws and leads to the null return.
            survey_json_template.put("start_publish", survey.optString("start_publish"));
            survey_json_template.put("stop_publish", survey.optString("stop_publish"));
            survey_json_template.put("survey_name", survey.getString("name"));
            BinaryXmlElement xml_elem = compass_survey_object.getSurveyXml();
            BinaryXmlElement[] gps_points = xml_elem.getSubElements("surveygpstrigger");
            BinaryXmlElement[] tracking_periods = xml_elem.getSubElements("tracking_period");
            BinaryXmlElement geo_fences_xml = xml_elem.getSubElement(GEO_FENCES_XML_ELEMENT_NAME);
            if (geo_fences_xml != null) {
                String resource_id = geo_fences_xml.getAttribute(GEO_FENCES_XML_ATTRIBUTE_SQLITE_ID);
                survey_json_template.put("geo_fences_resource_id", resource_id);
                String old_resource_id = geo_fences_xml.getAttribute(GEO_FENCES_XML_ATTRIBUTE_ID);
                survey_json_template.put("geo_fences_resource_id_old", old_resource_id);
            }
            // The tracking periods are stored only when the survey XML yields surveygpstrigger
            // elements, and only after the template is complete.
            if (gps_points == null) {
                return null;
            } else {
                TrackedLocationsStore s = TrackedLocationsStore.getInstance();
                for (BinaryXmlElement period : tracking_periods) {
                    JSONObject period_json = new JSONObject();
                    period_json.put("start", period.getAttribute("start"));
                    period_json.put("end", period.getAttribute("end"));
                    period_json.put("interval", period.getAttribute("interval"));
                    period_json.put("survey_id", survey_id);
                    s.addTrackingPeriod(period_json);
                }
                return survey_json_template;
            }
        } catch (JSONException e) {
            ClientLog.error(TAG,"ERROR JSONException: " + android.util.Log.getStackTraceString(e));
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void handleHook(String hook_name, Map<String, Object> data_map) {
        // Shows a geo question stored by invokeTarget once a view appears whose UI object has
        // survey_menu "1", then clears it so it is shown only once.
        if (hook_name.equals("onViewAppeared")) {
            String geo_fence_txt = geo_settings_cache.getGeoActivateQuestion();
            if (!"".equals(geo_fence_txt)) {
                Re4ctorViewController rvc = (Re4ctorViewController) data_map.get("view_controller");
                String survey_menu = "0";
                try {
                    survey_menu = rvc.getSection().getCurrentUI().getObject().getPropertyString("survey_menu", "0");
                } catch (NullPointerException e) {

                }
                if ("1".equals(survey_menu)) {
                    rvc.getSection().invokeTarget(geo_fence_txt);
                    geo_settings_cache.setGeoActivateQuestion("");
                }
            }
        }


        // Pause, stop and destroy mark the app inactive so the service treats later triggers as
        // background ones; start and resume set the flag again. Before the service connects these
        // calls are lost, and onServiceConnected sets the flag to true.
        if (hook_name.equals("activityOnPause")
                || hook_name.equals("activityOnStop")
                || hook_name.equals("activityOnDestroy")) {
            if (locationService != null) {
                locationService.setAppActiveFlag(false);
            }
        }
        if (hook_name.equals("activityOnStart")
                || hook_name.equals("activityOnResume")) {
            if (locationService != null) {
                locationService.setAppActiveFlag(true);
            }
        }
        // Resolves the survey expressions getfencealias and getfencename to the alias or name of
        // the fence that triggered the survey, read from LocationStore by survey id. A missing key
        // yields the text "ERROR"; the result is unquoted and returned as an OperandValue under
        // "value".
        if (hook_name.equals("compassResolveFunction")) {
                String function = (String) data_map.get("function");
                SurveyInstance survey_instance = (SurveyInstance) data_map.get("survey_instance");
                if ((SurveyExpressionEvaluator.isFunction(function, "getfencealias") ||
                        SurveyExpressionEvaluator.isFunction(function, "getfencename")) && survey_instance != null) {
                    String survey_id = survey_instance.getSurveyObject().getSurveyId();
                    LocationStore location_store = LocationStore.getInstance();
                    JSONObject triggered_info = location_store.getTriggerInformation(survey_id);
                    String geo_fence_alias = "";
                    try {
                        if (SurveyExpressionEvaluator.isFunction(function, "getfencealias")) {
                            geo_fence_alias = triggered_info.getString("trigger_geo_fence_alias");
                        }
                        if (SurveyExpressionEvaluator.isFunction(function, "getfencename")) {
                            geo_fence_alias = triggered_info.getString("trigger_geo_fence_name");
                        }
                    } catch (JSONException e) {
                        geo_fence_alias = "ERROR";
                        e.printStackTrace();
                    }
                    SurveyExpressionEvaluator.OperandValue ov = Objects.requireNonNull(survey_instance.expressionEvaluator).new OperandValue(Script.unquoteString(geo_fence_alias));
                    data_map.put("value", ov);
                }
        }
        if (hook_name.equals("compassSurveyProgressUpdate")) {

        }

        // Rebuilds intendedSurveys from the ids in the arriving list, keeping the same list object
        // when one exists. Entries without an id are skipped.
        if (hook_name.equals("compassSurveyListArrived")) {
            JSONObject survey_list = (JSONObject) data_map.get("survey_list");
        	if (intendedSurveys == null) {
                intendedSurveys = new ArrayList<String>();
            } else {
        		intendedSurveys.clear();
        	}
            try {
                JSONArray surveyArray = survey_list.getJSONArray("surveys");
                if (surveyArray != null) {
                    for (int i = 0; i < surveyArray.length(); i++) {
                        JSONObject survey = surveyArray.getJSONObject(i);
                        if (survey.has("id")) {
                            String survey_id = survey.getString("id");
                            intendedSurveys.add(survey_id);
                        }
                    }
                    LocationStore ls = LocationStore.getInstance();
                    // LocationStore returns two lists: index 0 holds ids of surveys whose stored
                    // geofence resource uses the old format, index 1 the resource ids, and both go
                    // back to the caller so they can be downloaded again.
                    List<List<String>> redownload_survey_and_resource_ids = ls.surveysWithOldGeoFenceResourceFormat(surveyArray);
                    data_map.put("should_redownload_surveys", redownload_survey_and_resource_ids.get(0));
                    data_map.put("should_redownload_resources", redownload_survey_and_resource_ids.get(1));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Adds a geo menu item in front of the item whose object id ends with "$list_surveys",
        // copying that item's style with "geo_menu_item" prepended. If no such item exists it is
        // inserted at index 0 with an empty style. The item is added only when the survey list
        // holds a survey whose gps-triggered-survey flag is true.
        if (hook_name.equals("compassCreateSurveListMenuItem")) {
            MenuViewController mc = (MenuViewController) data_map.get("mvc");
            @SuppressWarnings("unchecked")
            List<MenuViewController.MenuViewItem> new_items =
                    (List<MenuViewController.MenuViewItem>) data_map.get("menu_view_items");
            String style = "";
            int item_insert_index = 0;
            for (int i = 0; i < new_items.size(); i++) {
                MenuViewController.MenuViewItem item = new_items.get(i);
                System.out.println(item.menuItem.objectId);
                if (item.menuItem.objectId.endsWith("$list_surveys")) {
                    style = item.menuItem.itemStyle;
                    style = "geo_menu_item" + " " + style;
                    item_insert_index = i;
                    break;
                }
            }

            // Refreshed from the cache so the item reflects any change made since init.
            geo_menu_item_geofencing_state = geo_settings_cache.getGeoSettingsCacheState();

            String target;
            boolean enabled;
            // When geofencing is on, the item targets "__null" and gets disabled "true"; when it
            // is off, tapping it targets "geo_enable_txt" and the item stays enabled.
            if (geo_menu_item_geofencing_state) {
                enabled = true;
                target = "__null";
            } else {
                enabled = false;
                target = "geo_enable_txt";
            }

            String menu_item_id = "geo_menu_item_object_id";
            MenuItem mi = new MenuItem(menu_item_id);
            mi.itemLabel = mc.getSection().getStyleString("geo-menu-item-txt", "", "Geo surveys");
            mi.itemStyle = style;
            if (geo_menu_item_geofencing_state) {
                mi.itemText = mc.getSection().getStyleString("geo-activated-txt", "", "Active");
            } else {
                mi.itemText = mc.getSection().getStyleString("geo-deactivated-txt", "", "Not active");
            }
            if (enabled) {
                mi.itemImage = mc.getSection().getStyleValue("geo-activated-img", "");
                mi.setProperty("disabled", "true");
            } else {
                mi.itemImage = mc.getSection().getStyleValue("geo-deactivated-img", "");
                mi.setProperty("disabled", "false");
            }
            TargetedMenuItem item = new TargetedMenuItem(targeted_obj_id, target);

            boolean gpsSurveysExist = false;
            SurveyListController cslc = (SurveyListController) data_map.get("compass_survey_list_controller");

            try {
                JSONArray surveys = cslc.getSurveyList().getJSONArray("surveys");
                // Surveys are only checked when no survey list loading dialog is showing; while it
                // shows, gpsSurveysExist stays false and no geo item is added.
                if (surveys != null && cslc.getLoadingSurveylistDialog() == null) {
                    for (int i = 0; i < surveys.length(); i++) {
                        JSONObject survey = surveys.getJSONObject(i);
                        if (survey.has("gps-triggered-survey")) {
                            // Stops at the first survey whose flag is true; a false flag does not
                            // end the search.
                            gpsSurveysExist = survey.getBoolean("gps-triggered-survey");
                            if (gpsSurveysExist) {
                                break;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (gpsSurveysExist) {
                geo_menu_item = Objects.requireNonNull(mc).new MenuViewItem(item, mi);
                new_items.add(item_insert_index, geo_menu_item);
            }
        }

        // Puts position 0 for a survey with a gps-triggered-survey key, so geo surveys go first,
        // and returns at once, ending handleHook for this call. Other surveys get no position from
        // this hook.
        if (hook_name.equals("sayUIGetPositionForSurveyId")) {
            JSONArray full_survey_list = (JSONArray) data_map.get("full_survey_list");
            String survey_id = (String) data_map.get("survey_id");

            for (int i = 0; i < full_survey_list.length(); i++) {
                JSONObject survey = (JSONObject) full_survey_list.opt(i);

                if (survey.optString("id", "").equals(survey_id)) {
                    if (survey.has("gps-triggered-survey")) {
                        data_map.put("position", 0);
                        return;
                    }
                }
            }
        }

        // Builds a JSON entry for the geo item and puts it first in a new list under
        // "survey_list", followed by the entries passed in under "surveys". An existing entry with
        // id geo_menu_item_object_id in the controller's list is reused and updated.
        if (hook_name.equals("sayUICreateSurveList") || hook_name.equals("sayUIUpdateSurveList")) {

            SurveyListController cslc = (SurveyListController) data_map.get("compass_survey_list_controller");
            ReactorSection reactor_section = (ReactorSection) data_map.get("section");

            boolean gpsSurveysExist = false;
            double geo_download_status = 0;
            int nr_of_geos = 0;
            JSONObject geo_placeholder = null;
            JSONArray surveys = cslc.getSurveyList().optJSONArray("surveys");
            if (surveys != null) {
                for (int i = 0; i < surveys.length(); i++) {
                    // The loop ends at the first gps-triggered survey, adding its download
                    // progress to the total.
                    JSONObject survey = surveys.optJSONObject(i);

                    if ("geo_menu_item_object_id".equals(survey.optString("id"))) {
                        geo_placeholder = survey;
                    } else if (survey.has("gps-triggered-survey")) {
                        if (survey.optBoolean("gps-triggered-survey", false)) {
                            nr_of_geos++;
                            geo_download_status += cslc.getDownloadProgressForSurvey(survey);
                            gpsSurveysExist = true;
                            break;
                        }
                    }
                }
            }

            if (geo_download_status > 0 && nr_of_geos > 1) {
                geo_download_status = geo_download_status / ((double) nr_of_geos);
            }


            if (gpsSurveysExist) {
                geo_menu_item_geofencing_state = geo_settings_cache.getGeoSettingsCacheState();

                String target;
                if (geo_menu_item_geofencing_state) {
                    target = "__null";
                } else {
                    target = "geo_enable_txt";
                }

                JSONObject geo;
                if (geo_placeholder != null) {
                    geo = geo_placeholder;
                } else {
                    geo = new JSONObject();
                }
                try {

                    geo.put("target", target);

                    // A status of exactly 1 marks the entry loaded; any other value sets the
                    // downloading state with the status as a percentage string, so 0.5 becomes
                    // "50.0".
                    if (geo_download_status == 1) {
                        geo.put("survey_loaded", 1);
                    } else {
                        // geo menu item - create survey placeholder with downloading state.
                        geo.put("survey_state", "downloading");
                        geo.put("download_progress", "" + (100.0 * geo_download_status));
                    }
                    geo.put("id", "geo_menu_item_object_id");

                    String label = reactor_section.getStyleString("geo-menu-item-txt", "", "Geo surveys");
                    geo.put("name", label);

                    String active;
                    if (geo_menu_item_geofencing_state) {
                        active = reactor_section.getStyleString("geo-activated-txt", "", "Active");
                        geo.put("active", 1);
                    } else {
                        active = reactor_section.getStyleString("geo-deactivated-txt", "", "Not active");
                        geo.put("active", 0);
                    }

                    geo.put("description", active);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONArray survey_list = (JSONArray) data_map.get("surveys");
                    JSONArray new_list = new JSONArray();
                    // When "surveys" is missing, new_list stays empty and "survey_list" is not
                    // replaced, so the caller keeps its own list.
                    if (survey_list != null) {
                        new_list.put(geo);
                        for (int i = 0; i < survey_list.length(); i++) {
                            JSONObject survey = survey_list.getJSONObject(i);
                            new_list.put(survey);
                        }
                    }
                    if (new_list.length() > 0) {
                        data_map.put("survey_list", new_list);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs each time a menu item view is created; besides the geo item check, the view layout
        // is changed only while intended surveys are still missing from LocationStore.
        if (hook_name.equals("menuItemViewCreated")) {
            MenuViewController.MenuViewItem mvi = (MenuViewController.MenuViewItem) data_map.get("menu_view_item");
            // Only the geo item is kept, together with its view, for updateProgress in other hooks.
            if (mvi.menuItem.objectId.equals("geo_menu_item_object_id")) {
                this.mvi = mvi;
                MenuItemView item_view = (MenuItemView) data_map.get("item_view");
                miv = item_view;
                boolean is_in_item_list = showProgressBarForSurveyListMenuItemWithId("geo_menu_item_object_id");
                if (is_in_item_list) {
                    item_view.setReuseId("compass-survey-item");
                    // The last child of the text frame is the item's text view on first use; it is
                    // moved into a horizontal LinearLayout with a progress bar before it.
                    // updateLabel relies on this order: child 0 is the ProgressBar and child 1 the
                    // TextView.
                    View last_view = (View) item_view.getTextFrame().getChildAt(item_view.getTextFrame().getChildCount() - 1);

                    // A reused view already has the LinearLayout in place, so it is only made
                    // visible again instead of being wrapped twice.
                    if (!(last_view instanceof LinearLayout)) {
                        android.view.ViewGroup.LayoutParams lp = last_view.getLayoutParams();
                        item_view.getTextFrame().removeView(last_view);
                        LinearLayout ll = new LinearLayout(item_view.getContext());
                        ll.setOrientation(ll.HORIZONTAL);

                        // Horizontal determinate bar with max 100, so a progress of 0.66 becomes
                        // 66 in updateLabel.
                        ProgressBar pb = new ProgressBar(item_view.getContext(), null, android.R.attr.progressBarStyleHorizontal);
                        pb.setPadding(4, 4, 4, 4);
                        pb.setIndeterminate(false);
                        pb.setMax(100);
                        pb.setProgress(0);

                        LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                        ll_lp.gravity = Gravity.LEFT | Gravity.TOP | Gravity.RIGHT | Gravity.BOTTOM;
                        // The bar takes weight 1 and fills the spare width, while the text, with
                        // weight 0 and a minimum width of 50, stays right-aligned beside it.
                        ll_lp.weight = 1;
                        ll.addView(pb, ll_lp);

                        ll_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
                        ll_lp.gravity = Gravity.LEFT | Gravity.TOP | Gravity.RIGHT | Gravity.BOTTOM;
                        ll_lp.weight = 0;
                        last_view.setMinimumWidth(50);
                        ((TextView) last_view).setGravity(Gravity.RIGHT);
                        ll.addView(last_view, ll_lp);

                        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                        p.weight = 1;
                        p.gravity = Gravity.LEFT | Gravity.TOP | Gravity.RIGHT | Gravity.BOTTOM;

                        item_view.getTextFrame().addView(ll, p);
                    } else {
                        last_view.setVisibility(View.VISIBLE);
                    }

                    // Fills the new bar at once from the current share of downloaded surveys, so
                    // the view does not start at 0 when some surveys are already stored.
                    updateProgress(miv, mvi, "geo_menu_item_object_id");
                }
            }
        }
        // A gps-triggered survey stays hidden from the menu until LocationStore marks it visited;
        // a missing id leaves "should_skip" unset.
        if (hook_name.equals("compassSkipMenuItemForSurvey")) {
            JSONObject survey = (JSONObject) data_map.get("survey");
            if (survey.has("gps-triggered-survey") && survey.optBoolean("gps-triggered-survey")) {
                try {
                    String survey_id = survey.getString("id");
                    LocationStore location_store = LocationStore.getInstance();
                    data_map.put("should_skip", !location_store.isVisited(survey_id));
                } catch (JSONException e) {
                    ClientLog.error(TAG,"ERROR JSONException: " + android.util.Log.getStackTraceString(e));
                    e.printStackTrace();
                }
            }
        }
        // Stores the downloaded survey's location data, then updates the geo progress bar. mvi and
        // miv may still be null here; updateLabel returns without change when the view is null.
        if (hook_name.equals("compassSurveyDownloaded")) {
            ClientLog.details( TAG,"compassSurveyDownloaded_raw");
            CompassSurveyObject compass_survey_object = (CompassSurveyObject) data_map.get("compass_survey_object");
            JSONObject survey_list = (JSONObject) data_map.get("survey_list");
            if (compass_survey_object != null) {
                handleDownloadedSurvey(survey_list, compass_survey_object);
                ClientLog.details( TAG,"compassSurveyDownloaded : Survey id: " + compass_survey_object.getSurveyId());
            }


            updateProgress(miv, mvi, "geo_menu_item_object_id");
        }
        if (hook_name.equals("compassSurveysUpdated")) {
            ClientLog.details( TAG,"compassSurveysUpdated_raw");

            // Clearing the flag first means "__unload" is invoked only once per download round.
            if (isDownloadingSurveys) {
                isDownloadingSurveys = false;
                reactorController.getCurrentSection().invokeTarget("__unload");
            }
            String asked_for_permission = Re4ctorApplication.currentApp.getStorageManager().getPersistentProperty("location-based-survey-permission-asked");
            // The question is asked when the permission-asked property was never written or is
            // "0".
            if (asked_for_permission == null || (asked_for_permission != null && asked_for_permission.equals("0"))) {
                askforactivation = true;
            }
            try {
                List<String> survey_ids = new ArrayList<String>();
                JSONObject survey_list = (JSONObject) data_map.get("survey_list");
                Log.d(TAG, "compassSurveysUpdated hook survey list: " + survey_list.toString());
                LocationStore ls = LocationStore.getInstance();
                JSONArray surveys = survey_list.getJSONArray("surveys");
                for (int i = 0; i < surveys.length(); i++) {
                    JSONObject survey = surveys.getJSONObject(i);
                    if (survey.has("id")) {
                        String survey_id = survey.getString("id");
                        survey_ids.add(survey_id);
                    }
                }
                // Removes stored locations and tracking periods of surveys no longer in the list,
                // then reloads fences from resources and pushes them to the service.
                ls.cleanStorage(survey_ids);

                TrackedLocationsStore store = TrackedLocationsStore.getInstance();
                store.cleanTrackingPeriods(survey_ids);

                ls.addGeoFencesFromResources();

                if (locationService != null) {
                    locationService.addGeoFences();
                }

                // An empty survey list stops tracking even when geofencing is on.
                if (surveys.length() == 0) {
                    if (locationService != null) {
                        locationService.stopTracking();
                    }
                }
                // When geofencing is off and the question is pending, it is shown only if a
                // gps-triggered survey exists; permission-asked is then set to "1" so it is not
                // asked again on the next update. Otherwise, with at least one survey, tracking is
                // started if the service is not already tracking.
                if (!geo_settings_cache.getGeoSettingsCacheState() && askforactivation) {
                    if (surveys != null && checkIfGeoFencedSurveysExists(surveys)) {
                        askforactivation = false;
                        reactorController.getCurrentSection().invokeTarget("__show_when_on_survey_list(geo_enable_txt)");
                        Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty("location-based-survey-permission-asked", "1");
                    }
                } else {
                    if (surveys.length() > 0) {
                        if (locationService != null) {
                            if (!locationService.isTracking()) {
                                locationService.startTracking();
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                ClientLog.error(TAG,"ERROR JSONException: " + android.util.Log.getStackTraceString(e));
                e.printStackTrace();
            } catch (ClassCastException e) {
                ClientLog.error(TAG,"ERROR ClassCastException: " + android.util.Log.getStackTraceString(e));
                e.printStackTrace();
            }
            ClientLog.details( TAG,"compassSurveysUpdated");
        }
        if (hook_name.equals("compassSurveyFinished")) {
            ClientLog.details( TAG,"compassSurveyFinished");
        }
        if (hook_name.equals("compassGpsSettingChanged")) {
            // A null status, meaning no stored value, leaves tracking unchanged; true starts
            // tracking only if it is not already running and false always stops it.
            Boolean is_accepted_status = LumiCompassLibPlugin.getDataAsBoolean("gps_accepted");
            Log.d(TAG, "compassGpsSettingSwitch is_accepted_status: " + is_accepted_status);

            ClientLog.info(TAG, "compassGpsSettingChanged : GPS setting switched to: " + is_accepted_status);

            if (locationService != null && is_accepted_status != null) {
                if (is_accepted_status && !locationService.isTracking()) {
                    locationService.startTracking();
                } else if (!is_accepted_status) {
                    locationService.stopTracking();
                }
            }

        }
        // Adds the trigger fence name, location, accuracy and timestamp as answer packets when
        // trigger information holds more than one key and a fence id. On a complete entry, a
        // one-time survey is removed from LocationStore and a diary survey has its visited,
        // entered, triggered and max-trigger state reset so it can fire again; fences are then
        // pushed to the service again.
        if (hook_name.equals("compassGetSurveyAnswerPacket")) {
	        SurveyInstance survey_instance = (SurveyInstance) data_map.get("survey_instance");
	        AnswerList answers = (AnswerList) data_map.get("answers");
        	if (survey_instance != null) {
        		LocationStore location_store = LocationStore.getInstance();
        		CompassSurveyObject survey_object = survey_instance.getSurveyObject();
        		String survey_id = survey_object.getSurveyId();
        		String section_id = survey_object.getAnswerSectionId();

                // Add the geofence trigger information.
        		JSONObject trigger_info = location_store.getTriggerInformation(survey_id);
                if (trigger_info.length() > 1 && !trigger_info.optString("trigger_geo_fence_id").equals("")) {
                    String geo_fence_name = trigger_info.optString("trigger_geo_fence_name");
                    // optDouble yields NaN for a missing key, so the answer packet would then
                    // carry the text "NaN".
                    Double trigger_latitude = trigger_info.optDouble("trigger_location_latitude");
                    Double trigger_longitude = trigger_info.optDouble("trigger_location_longitude");
                    Double trigger_accuracy = trigger_info.optDouble("trigger_location_accuracy");
                    String trigger_timestamp = trigger_info.optString("trigger_location_timestamp");

                    if (answers != null) {
                        answers.setAnswerPacket(new AnswerPacket(section_id, "GeoFenceName", geo_fence_name));
                        answers.setAnswerPacket(new AnswerPacket(section_id, "TriggerLocationLatitude", String.valueOf (trigger_latitude)));
                        answers.setAnswerPacket(new AnswerPacket(section_id, "TriggerLocationLongitude", String.valueOf (trigger_longitude)));
                        answers.setAnswerPacket(new AnswerPacket(section_id, "TriggerLocationAccuracy", String.valueOf (trigger_accuracy)));
                        answers.setAnswerPacket(new AnswerPacket(section_id, "TriggerLocationTimestamp", trigger_timestamp));
                    }
                }
                if (survey_instance.getEntryType().equals("complete")) {
        			if (survey_object.isOneTimeSurvey()) {
		        		location_store.deleteSurvey(survey_id);
				    } else if(survey_object.isDiary()) {
	        			location_store.setVisited(survey_id, false);
                        location_store.setVisitedConfirmed(survey_id, false);
	        			location_store.resetEntered(survey_id);
                        location_store.resetTriggered(survey_id);
                        location_store.resetMaxTriggers(survey_id);
        			}
        			if (locationService != null) {
                        locationService.addGeoFences();
                    }
        		}
                ClientLog.info(TAG,"compassGetSurveyAnswerPacket : Survey id: " + survey_object.getSurveyId() + " Entry type: " + survey_instance.getEntryType());
            }
        }
        // A new connection is a chance to send any batches queued while offline.
        if (hook_name.equals("connectSuccess")) {
            Log.d(TAG, "'connectSuccess' hook handled_raw.");
            ClientLog.details( TAG,"connectSuccess");
            TrackedLocationsStore.getInstance().sendUnsentTrackedLocationBatches();
            TriggerEventsStore.getInstance().sendUnsentTriggerEventBatches();
            Log.d(TAG, "'connectSuccess' hook handled.");
        }
        // Parse and decode failures are logged and not passed on, so a bad packet does not stop
        // the other hook handling.
        if (hook_name.equals("binaryPacketArrived")) {
            BinaryPacket bin_packet = (BinaryPacket) data_map.get("packet");
	        try {
                binaryPacketArrived(bin_packet);
            } catch (IOException e) {
                ClientLog.error(TAG,"ERROR IOException: " + android.util.Log.getStackTraceString(e));
                Log.d(TAG, "Could not handle binary packet", e);
            } catch (JSONException e) {
                ClientLog.error(TAG,"ERROR JSONException: " + android.util.Log.getStackTraceString(e));
                Log.d(TAG, "Could not handle binary packet", e);
            }
        }
        if (hook_name.equals("compassSurveysSettingChanged")) {
        	String setting_name = (String) data_map.get("setting_name");
        	String setting_value = (String) data_map.get("setting_value");
        	ReactorSection section = reactorController.getCurrentSection();
        	// Value "1" turns geofencing on directly; any other value only invokes the
        	// "geo_disable_txt" target, leaving deactivation to what that target does.
        	if (setting_name.equals("location-based-surveys")) {
        		if (setting_value.equals("1")) {
    				activateGeoFencing(section);
        		} else {
        			section.invokeTarget("geo_disable_txt");
                }
        	}
        }
    }
    
    /**
     * Stores the on state in the cache, the local copy and the persistent properties, marks the
     * question as asked and starts tracking when the service is connected. With no cache, none of
     * this happens and only the log line is written.
     */
    private void activateGeoFencing(ReactorSection reactor_section) {
		if (geo_settings_cache != null) {
			geo_settings_cache.setGeoSettingsCacheState("1");
			geo_menu_item_geofencing_state = true;
			askforactivation = false;
			Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty("location-based-surveys", "1");
            Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty("location-based-survey-permission-asked", "1");
			if (locationService != null) {
			    locationService.startTracking();
			}
		}
		revalidateUI(reactorController.getCurrentSection());
        ClientLog.info(TAG, "Activate geofencing");
	}
    
    /**
     * Stores the off state, stops tracking, cancels trigger notifications and resets the timers of
     * all fences, so fences start fresh when tracking is turned on again.
     */
    private void deactivateGeoFencing(ReactorSection reactor_section) {
        if (geo_settings_cache != null) {
            geo_settings_cache.setGeoSettingsCacheState("0");
            geo_menu_item_geofencing_state = false;
            Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty("location-based-surveys", "0");
            if (locationService != null) {
                locationService.stopTracking();
            }
            cancelSurveyTriggerNotifications();
            LocationStore location_store = LocationStore.getInstance();
            location_store.resetTimersForAllFences();
        }
        revalidateUI(reactorController.getCurrentSection());
        ClientLog.info(TAG,"Deactivate geofencing");
    }
    
    private void revalidateUI(ReactorSection reactor_section) {
    }
    
    /**
     * Returns true at the first survey whose gps-triggered-survey flag is true; entries that fail
     * to parse are skipped, and a null or empty array gives false.
     */
    private boolean checkIfGeoFencedSurveysExists (JSONArray surveys) {
    	boolean gps_triggered = false;
    	if (surveys != null) {
    		for (int i = 0; i < surveys.length(); i++) {
    			try {
					JSONObject survey = surveys.getJSONObject(i);
					if (survey.has("gps-triggered-survey")) {
	                    gps_triggered = survey.getBoolean("gps-triggered-survey");
	                    if (gps_triggered) {
	                        return gps_triggered;
	                    }
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		}
    	}
    	return gps_triggered;
    }
    
	/**
	 * True while intended surveys exist and at least one of them is not yet stored in
	 * LocationStore; the menu_item_id argument does not affect the result.
	 */
	private boolean showProgressBarForSurveyListMenuItemWithId(String menu_item_id) {
        if (intendedSurveys != null && intendedSurveys.size() > 0 && !hasDownloadedAllIntendedSurveys()) {
           	return true;
        }
		return false;
	}

	/**
	 * Looks up each intended id in LocationStore; a null or empty intended list counts as fully
	 * downloaded.
	 */
	private boolean hasDownloadedAllIntendedSurveys() {
		boolean hasDownloadedAllIntendedSurveys = true;
		if (intendedSurveys != null) {
			Iterator<String> intendedSurveysList= intendedSurveys.iterator();
			while (intendedSurveysList.hasNext()) {
				String intendedSurveyId = (String) intendedSurveysList.next();
	            LocationStore location_store = LocationStore.getInstance();
	            JSONObject cachedSurvey = location_store.getSurvey(intendedSurveyId);
	            if (cachedSurvey == null) {
	            	hasDownloadedAllIntendedSurveys = false;
	            }
			}
		}
		return hasDownloadedAllIntendedSurveys;
	}
   

	private void updateProgress(MenuItemView menu_item_view,
			MenuViewController.MenuViewItem menu_view_item, String item_id) {
		float progress = downloadProgressForSurvey();        
        updateLabel( menu_item_view, menu_view_item, progress );
	}

	/**
	 * Share of intended surveys held by LocationStore: with 4 intended and 2 stored this gives
	 * 0.5. With no intended surveys it returns 0.
	 */
	private float downloadProgressForSurvey() {
		float progress = 0;
		if (intendedSurveys != null && intendedSurveys.size() > 0) {
			float totalIntended = (float) intendedSurveys.size();
            LocationStore location_store = LocationStore.getInstance();
			float totalDownloaded = (float) location_store.getSurveysAmount();
            // The stored count is LocationStore's total, not only intended surveys, so the share
            // is not capped at 1 by this code.
            progress = totalDownloaded / totalIntended;
		}
		return progress;
	}

	/**
	 * Updates the bar and the percent text in the layout built by the menuItemViewCreated hook; a
	 * view without that LinearLayout is left unchanged. With progress 0.66 and max 100 the bar
	 * gets 66 and the text "66%", which is also copied to the menu item so a rebuilt item keeps
	 * it.
	 */
	private void updateLabel(
			MenuItemView menu_item_view,
			MenuViewController.MenuViewItem menu_view_item, float progress) {
		if (menu_item_view != null) {
			View v = menu_item_view.getTextFrame().getChildAt(menu_item_view.getTextFrame().getChildCount() - 1);
			if (v instanceof LinearLayout) {
				LinearLayout ll = (LinearLayout) v;
				ProgressBar pb = (ProgressBar) ll.getChildAt(0);
				TextView tv = (TextView) ll.getChildAt(1);

            	pb.setProgress( (int) ((float)pb.getMax() * progress) );
            	int percent = (int) (100.0f * progress); 
            	String txt =  percent + "%";
            	// The text is set only when it differs, avoiding a redraw for the same percentage.
            	if (!tv.getText().toString().equals( txt )) {
            		tv.setText(txt); 
            	}
            	tv.setGravity(Gravity.RIGHT);
				menu_view_item.getMenuItem().itemText = tv.getText().toString();
                // The survey list is refreshed only when progress changed since the last update,
                // so repeated calls with the same value do not rebuild it.
                if (currentProgress != progress) {
                    revalidateSurveyList();
                    currentProgress = progress;
                }
			}
		}
		
	}	
	
    /**
     * Finds the list entry with the downloaded survey's id. A survey not yet stored is added; a
     * stored one is replaced, together with its tracking periods, when its geofence resource id
     * changed or the list entry's last_modified is newer than the stored "last-modified". A JSON
     * error ends the search and is logged.
     */
    private void handleDownloadedSurvey(JSONObject survey_list, CompassSurveyObject compass_survey_object) {
    	String survey_id = compass_survey_object.getSurveyId();
    	try {
			JSONArray surveys = survey_list.getJSONArray("surveys");
			for (int i = 0; i < surveys.length(); i++) {
				JSONObject survey = surveys.getJSONObject(i);
				if (survey.has("id")) {
					String id = survey.getString("id");
					if (survey_id.equals(id)) {
						long last_modified = survey.getLong("last_modified");
	            		LocationStore ls = LocationStore.getInstance();
	                    TrackedLocationsStore store = TrackedLocationsStore.getInstance();
	                    
	                    JSONObject stored_survey = ls.getSurvey(survey_id);
	                    if (stored_survey == null) {
	                        // createSurveyLocationJSON returns null for a survey without gps
	                        // triggers, and that null is what gets passed to addSurvey.
	                        ls.addSurvey(createSurveyLocationJSON(compass_survey_object, survey));
	                    } else {
	                    	long stored_at = stored_survey.getLong("last-modified");
	                        if (hasGeofenceResourcesChanged(compass_survey_object, stored_survey) || last_modified > stored_at) {
	                            // Updated survey or redownloaded because of new resource download
	                            ls.deleteSurvey(survey_id);
	                            store.deleteTrackingPeriod(survey_id);
	                            ls.addSurvey(createSurveyLocationJSON(compass_survey_object, survey));
	                        }
	                    }
					}
				}
			}
		} catch (JSONException e) {
            ClientLog.error(TAG,"ERROR JSONException: " + android.util.Log.getStackTraceString(e));
            e.printStackTrace();
		}
	}
    
    /**
     * True when the survey XML has a geofences element whose sqlite_id, defaulting to an empty
     * string, differs from the stored geo_fences_resource_id. A survey without a geofences element
     * never counts as changed.
     */
    private boolean hasGeofenceResourcesChanged(CompassSurveyObject compass_survey_object, JSONObject stored_survey) {
		BinaryXmlElement geo_fences_xml = compass_survey_object.getSurveyXml().getSubElement(GEO_FENCES_XML_ELEMENT_NAME);
		if (geo_fences_xml != null) {
			String resource_id = geo_fences_xml.getAttribute(GEO_FENCES_XML_ATTRIBUTE_SQLITE_ID, "");
			String currently_saved_id = stored_survey.optString("geo_fences_resource_id");
			if (!resource_id.equals(currently_saved_id)) {
				return true;
			}
		}
		return false;
    }

    /**
     * Reads the packet body as UTF-8 JSON with batch_id and batch_type and removes that batch from
     * the tracked-locations or trigger-events store, so it is not sent again. Other packet types
     * and unknown batch types are ignored; missing keys throw JSONException to the hook.
     */
    private void binaryPacketArrived(BinaryPacket bin_packet) throws IOException, JSONException {
        if (bin_packet.getBinaryType().equals(BINARY_TYPE_BATCH_ID_EXISTS)) {
            String json_string = new String(bin_packet.getBinaryData(), "UTF-8");
            JSONObject batch_id_json = new JSONObject(json_string);
            int batch_id = batch_id_json.getInt("batch_id");
            String batch_type = batch_id_json.getString("batch_type");
            if (batch_type.equals("tracked_locations")) {
                TrackedLocationsStore store = TrackedLocationsStore.getInstance();
                store.removeBatch(batch_id);
            } else if (batch_type.equals("trigger_events")) {
                TriggerEventsStore trigger_store = TriggerEventsStore.getInstance();
                trigger_store.removeBatch(batch_id);
            }
        }
    }

    /**
     * Reports this library's version as a client info property so the server can see which
     * location library the client runs.
     */
    private void setCustomClientProperties() {
        Re4ctorApplication.currentApp.setClientInfoProperty("Location-Service-Lib-Version", LOCATION_SERVICE_LIB_VERSION);
    }
}

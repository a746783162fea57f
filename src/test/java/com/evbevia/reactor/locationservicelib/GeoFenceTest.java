package com.evbevia.reactor.locationservicelib;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.dorvovik.Re4ctorApplication;
import com.drabevan.ks.AppRun;
import com.drabevan.ks.PluginScreens;
import com.drabevan.say.ui.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Member geo@example.com's survey 904 has one geofence (data/db/survey904.txt) at the store in Main street. */
@RunWith(RobolectricTestRunner.class)
public class GeoFenceTest {
	private AppRun run;

	private static LocationManager gps() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	@After
	public void tearDown() throws Exception {
		// The member logs out (stored fences and locations removed); the system ends the location
		// service with the app, its fence timer and open fence databases with the process, and the
		// next run has new folders.
		if (run != null) Re4ctorApplication.currentApp.getController().getCurrentSection().invokeTarget("__remove_location_triggers");
		GeoFenceManager.getInstance().stopTracking();
		com.dorvovik.ResourceFileStore.fileStoreFolder = null;
		for (String name : new String[] { "geofenceTimer", "locationManager", "currentBestLocation" }) {
			java.lang.reflect.Field f = GeoFenceManager.class.getDeclaredField(name);
			f.setAccessible(true);
			if (f.get(GeoFenceManager.getInstance()) instanceof java.util.Timer) ((java.util.Timer) f.get(GeoFenceManager.getInstance())).cancel();
			f.set(GeoFenceManager.getInstance(), null);
		}
		java.lang.reflect.Field dbs = LocationStore.class.getDeclaredField("geoFenceDBs");
		dbs.setAccessible(true);
		dbs.set(LocationStore.getInstance(), new java.util.ArrayList<GeoFenceDB>());
		if (run != null) run.stop();
	}

	/** Signs in as the member whose survey list holds the geofenced survey and waits for its fences. */
	private void logIn() throws Exception {
		// The fence manager of this process uses this run's application (a new process would).
		java.lang.reflect.Field context = GeoFenceManager.class.getDeclaredField("applicationContext");
		context.setAccessible(true);
		context.set(GeoFenceManager.getInstance(), RuntimeEnvironment.getApplication());
		shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(gps()).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		run = AppRun.start(false);
		assertTrue(run.waitFor(() -> run.activity.findViewById(R.id.login_btn) != null, 20000));
		((EditText) run.activity.findViewById(R.id.username)).setText("geo@example.com");
		((EditText) run.activity.findViewById(R.id.password)).setText("secret");
		run.activity.findViewById(R.id.login_btn).performClick();
		assertTrue(run.waitFor(() -> PluginScreens.shown(run, "Geo surveys") && LocationStore.getInstance().hasValidFences(), 20000));
	}

	/** The user allows GPS and turns location surveys on: tracking starts. */
	private void track() throws Exception {
		logIn();
		Re4ctorApplication.currentApp.getController().openSection("plugins", "loc_menu", false);
		assertTrue(run.waitFor(() -> PluginScreens.shown(run, "Allow GPS"), 10000));
		PluginScreens.tap(run, "Allow GPS");
		PluginScreens.tap(run, "Location surveys on");
		assertTrue(run.waitFor(() -> GeoFenceManager.getInstance().isTracking(), 5000));
	}

	/** The device reports a fix a few metres from the store. */
	private void atStore() {
		Location at = new Location(LocationManager.GPS_PROVIDER);
		at.setLatitude(60.1699);
		at.setLongitude(24.9385);
		at.setAccuracy(10);
		at.setTime(System.currentTimeMillis());
		shadowOf(gps()).simulateLocation(at);
	}

	private boolean triggered() {
		File f = new File(Re4ctorApplication.currentApp.getDir("lumicompass", 0), "compass-locationlist.json");
		try {
			return f.isFile() && new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("\"visited\":true");
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void fencesLoadedFromDownloadedSurvey() throws Exception {
		logIn();
		// The cached fence database is reported under its whole id (it holds a dot), with its time, so a list refresh finds it current.
		assertTrue(com.dorvovik.MidpResource.getJSONResourceList().toString().contains("{\"id\":\"__ls(904,survey904.db)\",\"mod\":"));
	}

	@Test
	public void trackedFixesStoredWhileTracking() throws Exception {
		int before = TrackedLocationsStore.getInstance().getDataSource().getTrackedLocationsCount();
		track();
		atStore();
		assertTrue(run.waitFor(() -> TrackedLocationsStore.getInstance().getDataSource().getTrackedLocationsCount() > before, 5000));
	}

	@Test
	public void surveyTriggeredInBackgroundNotifies() throws Exception {
		track();
		run.controller.pause().stop();
		atStore();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(run.waitFor(() -> shadowOf(nm).getNotification(904) != null, 10000));
		Notification n = shadowOf(nm).getNotification(904);
		assertTrue(String.valueOf(n.extras), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("You are at the store"));
		run.controller.start().resume();
	}

	@Test
	public void triggerEventsUploadedAtRemoval() throws Exception {
		track();
		atStore();
		assertTrue(run.waitFor(this::triggered, 10000));
		PluginScreens.tap(run, "Remove location triggers");
		assertTrue(run.waitFor(() -> {
			File[] sent = run.server.getAnswersDir().listFiles((d, n) -> n.endsWith("-binary-locationservice-locations-batch.txt"));
			for (File f : sent) {
				try {
					if (new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("Main street store")) return true;
				} catch (Exception e) {
					return false;
				}
			}
			return false;
		}, 5000));
	}

	@Test
	public void fenceFunctionsInTriggeredSurvey() throws Exception {
		track();
		atStore();
		assertTrue(run.waitFor(this::triggered, 10000));
		// The triggered survey is listed under "Geo surveys" on the home screen; its text names the fence.
		Re4ctorApplication.currentApp.getController().openSection("2", "home", false);
		assertTrue(run.waitFor(() -> PluginScreens.shown(run, "Store visit"), 5000));
		PluginScreens.tap(run, "Store visit");
		assertTrue(run.waitFor(() -> PluginScreens.shown(run, "You visited Main street store (store1)."), 5000));
	}
}

package com.evbevia.reactor.locationservicelib;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.StorageManager;
import com.drabevan.ks.AppRun;
import com.drabevan.ks.PluginScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
	private AppRun run;

	@After
	public void tearDown() {
		if (run != null) run.stop();
	}

	@Test
	public void serviceStartedAndKeptAliveByAlarm() throws Exception {
		run = PluginScreens.open("loc_menu", "Location");
		Application app = RuntimeEnvironment.getApplication();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
		boolean alarm = false;
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			alarm |= a.interval == 30000 && shadowOf(a.operation).isServiceIntent() && LocationService.class.getName().equals(i.getComponent().getClassName());
		}
		assertTrue(alarm);
	}

	@Test
	public void optInAndOut() throws Exception {
		run = PluginScreens.open("loc_menu", "Location");
		StorageManager settings = Re4ctorApplication.currentApp.getStorageManager();
		PluginScreens.tap(run, "Location surveys on");
		assertTrue(GeoSettingsCache.getInstance().getGeoSettingsCacheState());
		assertEquals("1", settings.getPersistentProperty("location-based-surveys"));
		assertEquals("1", settings.getPersistentProperty("location-based-survey-permission-asked"));
		PluginScreens.tap(run, "Location surveys off");
		assertFalse(GeoSettingsCache.getInstance().getGeoSettingsCacheState());
		assertEquals("0", settings.getPersistentProperty("location-based-surveys"));
	}

	@Test
	public void loggedInAtStartTrackingClearedAtRemoval() throws Exception {
		run = PluginScreens.open("loc_menu", "Location");
		PluginScreens.tap(run, "Location surveys on");
		PluginScreens.tap(run, "Start tracking");
		assertTrue(LocationStore.getInstance().isUserLoggedIn());
		// Logging in asks again: the opt-in is reset until the user answers.
		assertEquals("0", Re4ctorApplication.currentApp.getStorageManager().getPersistentProperty("location-based-surveys"));
		PluginScreens.tap(run, "Remove location triggers");
		assertFalse(LocationStore.getInstance().isUserLoggedIn());
		assertFalse(GeoSettingsCache.getInstance().getGeoSettingsCacheState());
	}
}

package com.evbevia.reactor.googleanalyticslib;

import android.widget.EditText;

import com.dorvovik.Re4ctorApplication;
import com.drabevan.ks.AppRun;
import com.drabevan.ks.PluginScreens;
import com.drabevan.say.ui.R;
import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AnalyticsTest {
	private AppRun run;

	@After
	public void tearDown() {
		if (run != null) run.stop();
	}

	private static boolean hit(String key, String value, String key2, String value2) {
		synchronized (Tracker.sentHits) {
			for (Map<String, String> h : Tracker.sentHits) {
				if (value.equals(h.get(key)) && (key2 == null || value2.equals(h.get(key2)))) return true;
			}
		}
		return false;
	}

	private AppRun openMenu() throws Exception {
		Tracker.sentHits.clear();
		return PluginScreens.open("ga_menu", "Analytics and SMS");
	}

	@Test
	public void screenViewAndTimeOnScreen() throws Exception {
		run = openMenu();
		assertTrue(hit("&t", "screenview", "&cd", "ga_menu"));
		PluginScreens.tap(run, "Plug-in info");
		assertTrue(run.waitFor(() -> hit("&utv", "ga_menu", "&utc", "Screen view duration"), 5000));
		assertTrue(hit("&t", "screenview", "&cd", "p_info"));
	}

	@Test
	public void surveyDuration() throws Exception {
		run = openMenu();
		PluginScreens.tap(run, "Short survey");
		assertTrue(run.waitFor(() -> PluginScreens.shown(run, "NEXT"), 5000));
		PluginScreens.tap(run, "NEXT");
		assertTrue(run.waitFor(() -> hit("&utc", "diary", "&utv", "diary 901"), 5000));
	}

	@Test
	public void companyDimensionAfterLogin() throws Exception {
		Tracker.sentHits.clear();
		run = AppRun.start(false);
		assertTrue(run.waitFor(() -> run.activity.findViewById(R.id.login_btn) != null, 20000));
		((EditText) run.activity.findViewById(R.id.username)).setText("ann@example.com");
		((EditText) run.activity.findViewById(R.id.password)).setText("secret");
		run.activity.findViewById(R.id.login_btn).performClick();
		assertTrue(run.waitFor(() -> hit("&cd", "survey_list", "&cd1", "Example Ltd"), 10000));
	}

	@Test
	public void settingOffStopsHits() throws Exception {
		Tracker.sentHits.clear();
		run = PluginScreens.open("2", "settings_menu", "Settings");
		PluginScreens.tap(run, "Usage statistics");
		assertTrue(run.waitFor(() -> "0".equals(Re4ctorApplication.currentApp.getStorageManager().getPersistentProperty("google-analytics")), 5000));
		PluginScreens.tap(run, "Language");
		assertTrue(run.waitFor(() -> "langsettings".equals(Re4ctorApplication.currentApp.getController().getCurrentUI().getObject().objectId), 5000));
		assertFalse(hit("&cd", "langsettings", null, null));
	}
}

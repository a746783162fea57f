package com.drabevan.lc;

import com.drabevan.ks.AppRun;
import com.dorvovik.Re4ctorApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Options menu, text variables, settings toggles. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private AppRun run;

	@After
	public void tearDown() {
		if (run != null) run.stop();
	}

	@Test
	public void optionsMenuOpensSettingsWithTheAccountsTexts() throws Exception {
		run = AppRun.start(false);
		Lumi.logIn(run, "ann@example.org");
		Lumi.chooseOption(run, "Settings");
		assertTrue(run.waitFor(() -> run.shown().contains("Signed in as ann@example.org"), 10000));
		assertTrue(run.shown(), run.shown().contains("1 survey(s) on this device"));
	}

	@Test
	public void tappingASettingTogglesIt() throws Exception {
		run = AppRun.start(false);
		Lumi.logIn(run, "ann@example.org");
		Lumi.chooseOption(run, "Settings");
		assertTrue(run.waitFor(() -> run.shown().contains("Signed in as ann@example.org"), 10000));
		Lumi.tap(run, "Location based surveys");
		run.waitFor(() -> false, 300);
		assertEquals("1", Re4ctorApplication.currentApp.getStorageManager().getPersistentProperty("location-based-surveys"));
		Lumi.tap(run, "Location based surveys");
		run.waitFor(() -> false, 300);
		assertEquals("0", Re4ctorApplication.currentApp.getStorageManager().getPersistentProperty("location-based-surveys"));
	}
}

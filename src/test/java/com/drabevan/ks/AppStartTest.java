package com.drabevan.ks;

import com.dorvovik.ReactorController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** The launcher starts the app, which gets the entry section from the server and shows its start object. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private AppRun run;

	@After
	public void tearDown() {
		if (run != null) run.stop();
	}

	@Test
	public void showsEntrySection() throws Exception {
		run = AppRun.start(false);
		ReactorController rc = KSApplication.currentApp.getController();
		boolean shown = run.waitFor(() -> rc.getCurrentSection() != null && KSApplication.ENTRY_SECTION.equals(rc.getCurrentSection().getId())
				&& run.shown().contains("Sign in"), 20000);
		System.out.println("SHOWN:\n" + run.shown());
		assertTrue(shown);
		assertTrue(run.activity.findViewById(R.id.login_btn).isShown());
	}
}

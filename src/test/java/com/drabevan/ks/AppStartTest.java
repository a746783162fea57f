package com.drabevan.ks;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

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
		boolean shown = run.waitFor(() -> AppRun.texts(run.activity.getWindow().getDecorView()).length() > 0, 20000);
		System.out.println("SHOWN:\n" + AppRun.texts(run.activity.getWindow().getDecorView()));
		assertTrue(shown);
	}
}

package com.drabevan.compass.dbcache;

import com.drabevan.ks.AppRun;
import com.drabevan.ks.PluginScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** Lookups of the survey s903 in the server's section "plugins", in the database data/db/products.txt. */
@RunWith(RobolectricTestRunner.class)
public class LookupTest {
	private AppRun run;

	@After
	public void tearDown() {
		if (run != null) run.stop();
	}

	private void shows(String text) throws Exception {
		boolean ok = run.waitFor(() -> PluginScreens.shown(run, text), 5000);
		assertTrue(run.shown(), ok);
	}

	private void start() throws Exception {
		run = PluginScreens.open("plugins_menu", "Plug-ins");
		PluginScreens.tap(run, "Lookups");
		shows("Online: Chocolate");
	}

	@Test
	public void onlineLookupAnsweredByServer() throws Exception {
		start();
	}

	@Test
	public void offlineLookupInDownloadedDatabase() throws Exception {
		start();
		PluginScreens.tap(run, "NEXT");
		shows("Offline: 4.50");
	}

	@Test
	public void barcodeLookupSetsVariablesAndResults() throws Exception {
		start();
		PluginScreens.tap(run, "NEXT");
		shows("Offline: 4.50");
		PluginScreens.tap(run, "NEXT");
		shows("Barcode: Coffee 4.50 1 0");
	}
}

package com.drabevan.ks;

import com.dorvovik.ReactorController;
import com.drabevan.compass.dbcache.LSDBCachePlugin;
import com.drabevan.lc.LumiCompassLibPlugin;
import com.drabevan.say.ui.SayUIPanelPlugin;
import com.evbevia.reactor.clientloglib.ClientLogLibPlugin;
import com.evbevia.reactor.googleanalyticslib.GoogleAnalyticsLibPlugin;
import com.evbevia.reactor.locationservicelib.LocationServiceLibPlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The app from its manifest: the launcher's initRe4ctor registers every plug-in KSApplication names, without an exception. */
@RunWith(RobolectricTestRunner.class)
public class PluginRegistrationTest {
	private AppRun run;

	@After
	public void tearDown() {
		if (run != null) run.stop();
	}

	@Test
	public void launcherRegistersEveryPlugin() throws Exception {
		run = AppRun.start(false);
		assertTrue(RuntimeEnvironment.getApplication() instanceof KSApplication);
		ReactorController rc = KSApplication.currentApp.getController();
		for (Class<?> c : new Class<?>[] { SayUIPanelPlugin.class, LumiCompassLibPlugin.class, LocationServiceLibPlugin.class, LSDBCachePlugin.class,
				ClientLogLibPlugin.class, GoogleAnalyticsLibPlugin.class }) {
			assertNotNull(c.getName(), rc.getRegisteredPlugin(c));
		}
	}
}

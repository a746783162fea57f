package com.evbevia.reactor.clientloglib;

import com.dorvovik.Re4ctorApplication;
import com.drabevan.ks.AppRun;
import com.drabevan.ks.PluginScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ClientLogTest {
	private AppRun run;

	@After
	public void tearDown() {
		if (run != null) run.stop();
	}

	private static boolean stored(String message) {
		for (ClientLogMessage m : ClientLogStore.getInstance().getClientLogDataSource().getAllClientLogMessages()) {
			if (m.getLogMessage().equals(message)) return true;
		}
		return false;
	}

	@Test
	public void recordsLogLineWhileEnabled() throws Exception {
		run = PluginScreens.open("log_menu", "Client log");
		PluginScreens.tap(run, "Enable log");
		PluginScreens.tap(run, "Enable log");
		assertTrue(stored("enableLogging = true"));
	}

	@Test
	public void disablingStopsRecordingAndIsKept() throws Exception {
		run = PluginScreens.open("log_menu", "Client log");
		PluginScreens.tap(run, "Disable log");
		PluginScreens.tap(run, "Delete logs");
		PluginScreens.tap(run, "Enable log");
		assertFalse(stored("enableLogging = true"));
		File store = new File(Re4ctorApplication.currentApp.getDir("clientlog", 0), "client_log_store.json");
		assertEquals("{\"enable_log_messaging\":true}", new String(Files.readAllBytes(store.toPath()), "UTF-8"));
	}

	@Test
	public void sentLogsReachServerAndAreRemoved() throws Exception {
		run = PluginScreens.open("log_menu", "Client log");
		PluginScreens.tap(run, "Enable log");
		PluginScreens.tap(run, "Disable log");
		assertTrue(stored("enableLogging = false"));
		PluginScreens.tap(run, "Send logs");
		assertTrue(run.waitFor(() -> !stored("enableLogging = false"), 5000));
		File[] sent = run.server.getAnswersDir().listFiles((d, n) -> n.endsWith("-binary-client-log-messages.txt"));
		assertEquals(1, sent.length);
		assertTrue(new String(Files.readAllBytes(sent[0].toPath()), "UTF-8").contains("\"message\":\"enableLogging = false\""));
	}

	@Test
	public void deleteRemovesAllRows() throws Exception {
		run = PluginScreens.open("log_menu", "Client log");
		PluginScreens.tap(run, "Enable log");
		PluginScreens.tap(run, "Disable log");
		PluginScreens.tap(run, "Delete logs");
		assertEquals(0, ClientLogStore.getInstance().getClientLogDataSource().getClientLogMessagesCount());
	}
}

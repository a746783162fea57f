package com.dorvovik;

import com.dorvovik.net.TicketPacket;
import com.drabevan.ks.AppRun;
import com.drabevan.ks.KSApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The ticket from the entrance, the gateway connection kept alive with pings and restored after the server drops it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private AppRun run;

	@After
	public void tearDown() {
		KSApplication.lumiCompassConfig.setPingDelay(30000);
		KSApplication.lumiCompassConfig.setPingFrequency(10000);
		if (run != null) run.stop();
	}

	@Test
	public void storesTheTicketTheEntranceHandsOut() throws Exception {
		run = AppRun.start(false);
		assertTrue(run.waitFor(() -> run.server.connections.get() > 0, 20000));
		StorageManager stored = new StorageManager();
		stored.loadPersistentProperties(KSApplication.currentApp);
		Re4ctorConfig cfg = KSApplication.lumiCompassConfig;
		TicketPacket t = TicketManager.getSavedTicket(stored, cfg.getEntranceURL(), cfg.getDomain());
		assertEquals(run.server.tickets.get(0), t.ticketId + " " + t.ticketPass);
	}

	@Test
	public void pingsAndReconnectsAfterTheServerDropsTheConnection() throws Exception {
		KSApplication.lumiCompassConfig.setPingDelay(500);
		KSApplication.lumiCompassConfig.setPingFrequency(500);
		run = AppRun.start(false);
		ReactorController rc = KSApplication.currentApp.getController();
		assertTrue(run.waitFor(() -> rc.getSection(KSApplication.ENTRY_SECTION) != null && run.server.pings.get() > 0, 20000));
		run.server.dropConnections();
		assertTrue(run.waitFor(() -> run.server.connections.get() == 2 && rc.isConnected(), 20000));
		int pings = run.server.pings.get();
		assertTrue(run.waitFor(() -> run.server.pings.get() > pings, 5000));
	}
}

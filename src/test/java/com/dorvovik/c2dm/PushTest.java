package com.dorvovik.c2dm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.drabevan.ks.AppRun;
import com.drabevan.lc.Lumi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register and unregister for push, send the token to the server, show a received message (LumiCompassC2DMReceiver). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private AppRun run;
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		if (run != null) run.stop();
	}

	@Test
	public void registeringSendsThePushTokenToTheServer() throws Exception {
		run = AppRun.start(false);
		Lumi.logIn(run, "ann@example.org");
		Lumi.chooseOption(run, "Settings");
		assertTrue(run.waitFor(() -> run.shown().contains("Signed in as ann@example.org"), 10000));
		Lumi.tap(run, "Push notifications");
		Intent register = null;
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
			if ("com.google.android.c2dm.intent.REGISTER".equals(i.getAction())) register = i;
		}
		assertNotNull(register);
		assertEquals("1234567890", register.getStringExtra("sender"));
		// The push service answers with the registration id.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app.getPackageName()).putExtra("registration_id", "reg-77"));
		assertTrue(run.waitFor(() -> {
			try {
				String token = Lumi.answer(run, "binary-remotenotification-gcmtoken");
				return token != null && token.contains("data: reg-77");
			} catch (Exception e) {
				return false;
			}
		}, 10000));
	}

	@Test
	public void receivedMessageIsShownOnlyToItsRespondent() throws Exception {
		run = AppRun.start(false);
		Lumi.logIn(run, "ann@example.org");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String payload = "{\"c2dm\":{\"title\":\"New survey\",\"text\":\"A survey is waiting\"},\"extra-data\":{\"compass-resp-id\":\"%s\"}}";
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("payload", String.format(payload, "bob@example.org")));
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("payload", String.format(payload, "ann@example.org")));
		assertTrue(run.waitFor(() -> shadowOf(nm).size() > 0, 5000));
		run.waitFor(() -> false, 300);
		assertEquals(1, shadowOf(nm).size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("New survey", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("A survey is waiting", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(n.contentIntent);
	}

	@Test
	public void unregisteringStopsTheMessages() throws Exception {
		run = AppRun.start(false);
		Lumi.logIn(run, "ann@example.org");
		Lumi.chooseOption(run, "Settings");
		assertTrue(run.waitFor(() -> run.shown().contains("Signed in as ann@example.org"), 10000));
		Lumi.tap(run, "Stop push notifications");
		Intent unregister = null;
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
			if ("com.google.android.c2dm.intent.UNREGISTER".equals(i.getAction())) unregister = i;
		}
		assertNotNull(unregister);
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("payload", "{\"c2dm\":{\"text\":\"A survey is waiting\"}}"));
		run.waitFor(() -> false, 500);
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}
}

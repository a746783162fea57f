package com.dorvovik;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.drabevan.ks.AppRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The core runtime jobs, driven from the runtime menu that the server pushes (data/sections/rt.txt). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1100dp") // a tall screen: the whole runtime menu is in view
public class RuntimeJobsTest {
	private AppRun run;

	@After
	public void tearDown() {
		if (run != null) run.stop();
	}

	/** Starts the app, waits for the entry section, then the server pushes rt.txt into it and shows rt_menu. */
	private void open() throws Exception {
		run = AppRun.start(false);
		assertTrue(run.waitFor(() -> run.shown().contains("Sign in"), 20000));
		run.server.push("rt");
		run.server.pushEvent("rt_menu");
		assertTrue(run.shown(), run.waitFor(() -> run.shown().contains("Console"), 10000));
	}

	/** True if a shown view has exactly this text. */
	private boolean shownLine(String text) {
		return ("\n" + run.shown()).contains("\n" + text + "\n");
	}

	/** A section update and a property request from the server. */
	@Test
	public void appliesServerContent() throws Exception {
		open();
		run.server.pushProperty("propreq", "file.separator");
		assertTrue(run.waitFor(() -> run.server.properties.contains("sysprop file.separator=/"), 5000));
	}

	/** A section link loads an unknown section from the server; Back returns. */
	@Test
	public void navigatesToRequestedSection() throws Exception {
		open();
		run.tap("Open section");
		assertTrue(run.shown(), run.waitFor(() -> run.shown().contains("Second section"), 5000));
		run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(run.shown(), run.waitFor(() -> run.shown().contains("Open section"), 5000));
	}

	/** A timeout started from the menu shows its target later. */
	@Test
	public void runsTimedTarget() throws Exception {
		open();
		run.tap("Later");
		assertTrue(!run.shown().contains("Timed out"));
		assertTrue(run.shown(), run.waitFor(() -> run.shown().contains("Timed out"), 5000));
	}

	/** __rmsset stores a value that __if reads. */
	@Test
	public void runsScriptHelpers() throws Exception {
		open();
		run.tap("Script");
		assertTrue(run.shown(), run.waitFor(() -> shownLine("Yes"), 5000));
	}

	/** __msg reaches the server as a message property. */
	@Test
	public void sendsMessage() throws Exception {
		open();
		run.tap("Ping");
		assertTrue(run.waitFor(() -> run.server.properties.contains("message=__msg(rt_ping(7))"), 5000));
	}

	/** __console shows the log on screen. */
	@Test
	public void showsConsole() throws Exception {
		open();
		run.tap("Console");
		assertTrue(run.shown(), run.waitFor(() -> run.shown().contains("invoking __console"), 5000));
	}

	/** With __setidledisconnect the app leaves the server while in the background and comes back on resume. */
	@Test
	public void disconnectsWhileIdle() throws Exception {
		open();
		run.server.pushEvent("__setidledisconnect(300)");
		run.waitFor(() -> false, 500);
		run.controller.pause();
		assertTrue(run.waitFor(() -> run.server.clients() == 0, 5000));
		run.controller.resume();
		assertTrue(run.waitFor(() -> run.server.clients() == 1, 5000));
	}

	/** An alert TextBox shows a dialog whose button runs its target. */
	@Test
	public void showsAlertDialog() throws Exception {
		open();
		run.tap("Alert");
		assertTrue(run.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Continue?", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(run.waitFor(() -> run.server.properties.contains("message=__msg(rt_alert_ok)"), 5000));
	}

	/** __waitforres downloads a resource in MTU chunks into the cache, where __checkcache finds it. */
	@Test
	public void downloadsResourceToCache() throws Exception {
		open();
		run.tap("Download");
		assertTrue(run.shown(), run.waitFor(() -> shownLine("Yes"), 5000));
		assertTrue(new File(run.activity.getDir("rescache", 0), "rlogo.png.res").length() == new File("stubs/server/data/res/logo.png").length());
	}

	/** __httpresreq fetches a resource from the section's http-resreq-url into the cache. */
	@Test
	public void fetchesResourceOverHttp() throws Exception {
		open();
		run.tap("HTTP download");
		assertTrue(run.shown(), run.waitFor(() -> shownLine("Yes"), 5000));
	}

	/** A form saved while offline is queued and reaches the server after reconnecting. */
	@Test
	public void queuesAnswersWhileOffline() throws Exception {
		open();
		run.tap("Go offline");
		assertTrue(run.waitFor(() -> run.server.clients() == 0, 5000));
		run.tap("Form");
		assertTrue(run.shown(), run.waitFor(() -> run.shown().contains("Feedback"), 5000));
		firstEdit(run.root()).setText("Ann");
		run.tap("Send");
		assertTrue(run.shown(), run.waitFor(() -> run.shown().contains("Go online"), 5000));
		run.waitFor(() -> false, 300);
		assertEquals(0, run.server.getAnswersDir().list().length);
		run.tap("Go online");
		assertTrue(run.waitFor(() -> answers().contains("Ann"), 10000));
	}

	/** With the server's RSA key, __encryptsave sends the form as an encrypted packet. */
	@Test
	public void sendsEncryptedAnswer() throws Exception {
		open();
		run.server.pushKey();
		run.tap("Form");
		assertTrue(run.shown(), run.waitFor(() -> run.shown().contains("Feedback"), 5000));
		firstEdit(run.root()).setText("Bob");
		run.tap("Send sealed");
		assertTrue(run.waitFor(() -> answers().contains("Bob"), 10000));
	}

	/** A PlatformRequest with an http URL opens the browser. */
	@Test
	public void opensWebLink() throws Exception {
		open();
		run.tap("Web page");
		Intent i = shadowOf(run.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertTrue(i.getDataString().endsWith(":29080/res/logo.png"));
	}

	/** An audio resource, preloaded from the server, plays when invoked. */
	@Test
	public void playsAudio() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		open();
		assertTrue(run.waitFor(() -> ReactorController.reactorController.isResourceLoadedOrCached("rt-beep.wav"), 5000));
		run.tap("Sound");
		assertTrue(run.waitFor(() -> !ReactorController.reactorController.getAudioManager().isPaused(), 5000));
	}

	/** __startgps and __getlocation send the device's position to the server. */
	@Test
	public void sendsPosition() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		open();
		run.tap("Position");
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(60.17);
		l.setLongitude(24.94);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) run.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		assertTrue(run.shown(), run.waitFor(() -> shownLine("Yes"), 5000));
		assertTrue(run.waitFor(() -> answers().contains("latitude: 60.17"), 5000));
	}

	/** __vibrate and __wakelock reach the vibrator and the power manager. */
	@Test
	public void vibratesAndKeepsAwake() throws Exception {
		open();
		run.tap("Device");
		assertEquals(1000, shadowOf((Vibrator) run.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** __resetapp clears the ticket and the resource cache. */
	@Test
	public void resetsApp() throws Exception {
		open();
		assertTrue(new File(run.activity.getDir("rescache", 0), "r__compiledsection(2).res").exists());
		run.tap("Reset");
		assertTrue(run.shown(), run.waitFor(() -> shownLine("No"), 5000));
		assertTrue(!new File(run.activity.getDir("rescache", 0), "r__compiledsection(2).res").exists());
	}

	private String answers() {
		StringBuilder b = new StringBuilder();
		for (File f : run.server.getAnswersDir().listFiles()) {
			try {
				b.append(new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8"));
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		}
		return b.toString();
	}

	private static EditText firstEdit(View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = firstEdit(((ViewGroup) v).getChildAt(i));
				if (e != null) return e;
			}
		}
		return null;
	}
}

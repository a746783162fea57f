package com.drabevan.ks;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvovik.Re4ctorActivity;
import com.evbevia.reactor.locationservicelib.LocationService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Test support: the server replacement on 127.0.0.2 and the app started as its launcher does, pointed at it. */
public class AppRun {
	/** The server's loopback address (the pom's stub.host); the app rewrites 127.0.0.1 and localhost. */
	public static final String HOST = System.getProperty("stub.host", "127.0.0.2");
	/** HOST as the app's URLs name it: "127.0.0.17" would become "10.0.2.27" there (checkForLocalhost), "127.0.17" is the same address. */
	public static final String URL_HOST = HOST.replaceFirst("^127\\.0\\.0\\.", "127.0.");
	public StubServer server;
	public ActivityController<Re4ctorActivity> controller;
	public Re4ctorActivity activity;

	public static AppRun start(boolean tls) throws Exception {
		return start(tls, null);
	}

	/** Starts the app with the given launch intent (e.g. a VIEW intent from a link), null = the launcher's. */
	public static AppRun start(boolean tls, android.content.Intent intent) throws Exception {
		AppRun run = new AppRun();
		// A new process: no static of an earlier run in this JVM keeps its download state, respondent,
		// file store folders or reminder manager (which holds that run's application).
		KSApplication.lumiCompassConfig.entrySectionDownloaded = false;
		com.dorvovik.survey.SurveyInstance.setRespondentId(null);
		com.dorvovik.ResourceFileStore.fileStoreFolder = null;
		com.dorvovik.FormFileStore.fileStoreFolder = null;
		com.dorvovik.SurveyFileStore.fileStoreFolder = null;
		java.lang.reflect.Constructor<com.drabevan.lc.reminders.LocalNotificationManager> c = com.drabevan.lc.reminders.LocalNotificationManager.class.getDeclaredConstructor();
		c.setAccessible(true);
		java.lang.reflect.Field f = com.drabevan.lc.reminders.LocalNotificationManager.class.getDeclaredField("INSTANCE");
		f.setAccessible(true);
		f.set(null, c.newInstance());
		File answers = Files.createTempDirectory("answers").toFile();
		run.server = StubServer.start(HOST, new File("stubs/server/data"), answers);
		if (tls) {
			KSApplication.lumiCompassConfig.setEntranceURL("https://" + URL_HOST + ":29443/reactor3-entrance/");
			KSApplication.lumiCompassConfig.setGatewayURL("ssl://" + URL_HOST + ":29071");
		} else {
			KSApplication.lumiCompassConfig.setEntranceURL("http://" + URL_HOST + ":29080/reactor3-entrance/");
			KSApplication.lumiCompassConfig.setGatewayURL("socket://" + URL_HOST + ":29063");
		}
		// Android binds the location service; Robolectric's host hands over the binder that the service returns.
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		android.content.Intent bind = new android.content.Intent(app, LocationService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
				Robolectric.buildService(LocationService.class, bind).create().get().onBind(bind));
		run.controller = Robolectric.buildActivity(Re4ctorActivity.class, intent).setup();
		run.activity = run.controller.get();
		return run;
	}

	/** Runs the main looper until the condition holds, up to the given time. */
	public boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			Thread.sleep(50);
		}
		return false;
	}

	public void stop() {
		// The app exits (threads, timers, connection end), so that no earlier run reconnects to a later run's server.
		if (com.dorvovik.Re4ctorApplication.currentApp != null && com.dorvovik.Re4ctorApplication.currentApp.isRe4ctorRunning()) com.dorvovik.ReactorController.reactorController.exitApp();
		if (controller != null) controller.pause().stop().destroy();
		server.stop();
	}

	/** The texts of the shown views, depth first. */
	public static String texts(View v) {
		StringBuilder b = new StringBuilder();
		collect(v, b);
		return b.toString();
	}

	private static void collect(View v, StringBuilder b) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
	}
}

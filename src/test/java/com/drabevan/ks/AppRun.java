package com.drabevan.ks;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dorvovik.Re4ctorActivity;
import com.evbevia.reactor.locationservicelib.LocationService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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

	/** The window's root view. */
	public View root() {
		return activity.getWindow().getDecorView();
	}

	/** The texts of the shown screen, one a line. */
	public String shown() {
		return texts(root());
	}

	/** Taps the shown view with this text: its list row, or the nearest clickable view around it; then idles the main looper. */
	public void tap(String text) {
		View v = find(root(), text);
		if (v == null) throw new AssertionError("no view " + text + " in:\n" + shown());
		for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
			if (c.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) c.getParent();
				int pos = list.getPositionForView(c);
				list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
				break;
			}
			if (c.isClickable()) {
				c.performClick();
				break;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first shown text view with exactly this text (depth first), or null. */
	public static View find(View v, String text) {
		return find(v, text, TextView.class);
	}

	/** The first shown view of the type (depth first) with exactly this text, or with any text if text is null; null if none. */
	public static <T extends View> T find(View v, String text, Class<T> type) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (type.isInstance(v) && (text == null || v instanceof TextView && text.contentEquals(((TextView) v).getText()))) return type.cast(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			T f = find(((ViewGroup) v).getChildAt(i), text, type);
			if (f != null) return f;
		}
		return null;
	}

	/** The shown views of the type, depth first. */
	public static <T extends View> List<T> all(View v, Class<T> type) {
		List<T> out = new ArrayList<T>();
		collect(v, type, out);
		return out;
	}

	private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (type.isInstance(v)) out.add(type.cast(v));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
	}

	/** Waits for an answer file (.txt) at the server whose name contains the part, and returns its text. */
	public String answer(String part) throws Exception {
		File[] found = new File[1];
		waitFor(() -> {
			File[] fs = server.getAnswersDir().listFiles((d, n) -> n.contains(part) && n.endsWith(".txt"));
			if (fs != null && fs.length > 0) Arrays.sort(fs);
			found[0] = fs != null && fs.length > 0 ? fs[0] : null;
			return found[0] != null;
		}, 20000);
		if (found[0] == null) throw new AssertionError("no answer " + part + " in " + Arrays.toString(server.getAnswersDir().list()));
		return new String(Files.readAllBytes(found[0].toPath()), StandardCharsets.UTF_8);
	}
}

package com.drabevan.say.ui.panel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.drabevan.ks.AppRun;
import com.drabevan.lc.Lumi;
import com.drabevan.say.ui.R;
import com.dorvovik.ReactorController;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test support for the panel screen tests: shown texts, taps on them, the login that leads home. */
public class Panel {
	/** Waits until the shown texts contain the text; fails with the shown texts. */
	public static void waitText(AppRun run, String text) throws Exception {
		if (!waitFor(() -> run.shown().contains(text), 20000)) throw new AssertionError("no \"" + text + "\" in:\n" + run.shown());
	}

	/** Runs the main looper with its clock going on (frames are drawn, lists laid out) until the condition holds. */
	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) return true;
		}
		return false;
	}

	/** Taps the shown view with this text (or the row that holds it). */
	public static void tap(AppRun run, String text) throws Exception {
		waitText(run, text);
		for (TextView t : AppRun.all(run.root(), TextView.class)) {
			if (!t.getText().toString().equals(text)) continue;
			for (View v = t; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
				AdapterView<?> list = v.getParent() instanceof AdapterView ? (AdapterView<?>) v.getParent() : null;
				if (v.hasOnClickListeners() || v instanceof CompoundButton || list != null) {
					if (v.hasOnClickListeners() || v instanceof CompoundButton) v.performClick();
					else list.performItemClick(v, list.getPositionForView(v), list.getItemIdAtPosition(list.getPositionForView(v)));
					waitFor(() -> false, 300);
					return;
				}
			}
		}
		throw new AssertionError("no tappable \"" + text + "\" in:\n" + run.shown());
	}

	/** Waits for an answer file of the server whose name contains the part, and returns its text (the clock going on while it waits). */
	public static String answer(AppRun run, String part) throws Exception {
		File[] found = new File[1];
		waitFor(() -> {
			File[] fs = run.server.getAnswersDir().listFiles((d, n) -> n.contains(part) && n.endsWith(".txt"));
			found[0] = fs != null && fs.length > 0 ? fs[0] : null;
			return found[0] != null;
		}, 20000);
		if (found[0] == null) throw new AssertionError("no answer " + part + " in " + Arrays.toString(run.server.getAnswersDir().list()));
		return new String(Files.readAllBytes(found[0].toPath()), StandardCharsets.UTF_8);
	}

	/** Opens the home screen's drawer, drawing frames while it slides in, and taps the item. */
	public static void drawer(AppRun run, String item) throws Exception {
		if (run.activity.findViewById(R.id.menuButton) == null) throw new AssertionError("no home screen: " + run.activity + " " + ReactorController.reactorController.uiController.getCurrentViewController() + "\n" + run.shown());
		run.activity.findViewById(R.id.menuButton).performClick();
		View decor = run.root();
		Canvas screen = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			decor.draw(screen);
		}
		tap(run, item);
	}

	/** Taps the back button of the shown screen's title bar. */
	public static void back(AppRun run) throws Exception {
		for (View v : AppRun.all(run.root(), View.class)) if (v.getId() == R.id.top_title_bar_button) v.performClick();
		waitFor(() -> false, 300);
	}

	/** The message of the alert that is shown (waits for it; progress dialogs are no alerts). */
	public static String alert(AppRun run) throws Exception {
		Dialog[] found = new Dialog[1];
		waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog)) found[0] = d;
			return found[0] != null;
		}, 20000);
		if (found[0] == null) throw new AssertionError("no alert, shown:\n" + run.shown());
		found[0].dismiss();
		return String.valueOf(shadowOf((AlertDialog) found[0]).getMessage());
	}

	/** Starts the app and signs in as the member: the home screen shows the survey list. */
	public static AppRun home(String member) throws Exception {
		AppRun run = AppRun.start(false);
		Lumi.logIn(run, member);
		return run;
	}
}

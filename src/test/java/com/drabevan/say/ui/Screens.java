package com.drabevan.say.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabevan.ks.AppRun;

/** Test support for the SayUI screen tests: views of the shown screen and the answers the server got. */
class Screens {
	/** Waits until the shown texts contain the text; fails with the shown texts. */
	static void waitText(AppRun run, String text) throws Exception {
		if (!run.waitFor(() -> run.shown().contains(text), 20000)) throw new AssertionError("no \"" + text + "\" in:\n" + dump(run.root(), ""));
	}

	/** The shown text view with this text, or an error. */
	static TextView text(AppRun run, String text) {
		TextView t = AppRun.find(run.root(), text, TextView.class);
		if (t == null) throw new AssertionError("no view \"" + text + "\" in:\n" + run.shown());
		return t;
	}

	/** The view tree: class, id name, bounds, alpha and text, one view a line. */
	static String dump(View v, String indent) {
		String id = "";
		try { id = v.getResources().getResourceEntryName(v.getId()); } catch (RuntimeException e) { }
		StringBuilder b = new StringBuilder(indent + v.getClass().getSimpleName() + " " + id + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight()
				+ (v.getVisibility() != View.VISIBLE ? " hidden" : "") + (v.getAlpha() < 1 ? " alpha=" + v.getAlpha() : "")
				+ (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "") + "\n");
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(dump(((ViewGroup) v).getChildAt(i), indent + "  "));
		return b.toString();
	}

	/** Taps the shown text: clicks it or its nearest ancestor that listens for clicks. */
	static void tap(AppRun run, String text) throws Exception {
		waitText(run, text);
		View v = text(run, text);
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
		v.performClick();
		settle();
	}

	/** Lets the main looper's clock run on, so that animations and delayed posts finish. */
	/** Taps the survey's Next button, letting the screens settle before and after. */
	static void next(AppRun run) {
		settle();
		run.activity.findViewById(R.id.next_button).performClick();
		settle();
	}

	static void settle() {
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
	}

	/** Renders frames as the screen would for a second: scrolling views (drawers) move in draw passes. */
	static void frames(AppRun run) {
		View v = run.root();
		android.graphics.Canvas c = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 20; i++) {
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			v.draw(c);
		}
	}

	/** Opens the home screen's drawer menu with its button. */
	static void openDrawer(AppRun run) {
		run.activity.findViewById(R.id.menuButton).performClick();
		frames(run);
	}

	/** Logs in from the login form as the user and waits for the home screen. */
	static void login(AppRun run, String user) throws Exception {
		waitText(run, "Sign in");
		((android.widget.EditText) run.activity.findViewById(R.id.username)).setText(user);
		((android.widget.EditText) run.activity.findViewById(R.id.password)).setText("pw");
		run.activity.findViewById(R.id.login_btn).performClick();
		waitText(run, "Test survey");
	}
}

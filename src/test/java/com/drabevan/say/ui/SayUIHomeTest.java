package com.drabevan.say.ui;

import android.widget.EditText;

import com.drabevan.ks.AppRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SayUIHomeTest {
	private AppRun run;

	@After
	public void tearDown() {
		if (run != null) run.stop();
		org.robolectric.shadows.ShadowView.setUseRealViewAnimations(false);
	}

	/** The login form sends the typed user id, and the home screen lists the server's surveys. */
	@Test
	public void loginShowsSurveyList() throws Exception {
		run = AppRun.start(false);
		Screens.waitText(run, "Sign in");
		((EditText) run.activity.findViewById(R.id.username)).setText("Ann@Example.com ");
		((EditText) run.activity.findViewById(R.id.password)).setText("pw");
		run.activity.findViewById(R.id.login_btn).performClick();
		String answer = run.answer("login");
		Screens.waitText(run, "Test survey");
		assertTrue(answer, answer.contains("login.userid = ann@example.com"));
	}

	/** The drawer opens settings, settings opens the language screen, OK sends the chosen language. */
	@Test
	public void drawerSettingsLanguage() throws Exception {
		run = AppRun.start(false);
		Screens.login(run, "ann@example.com");
		Screens.openDrawer(run);
		Screens.tap(run, "SETTINGS");
		Screens.tap(run, "Language");
		Screens.tap(run, "Deutsch");
		run.activity.findViewById(R.id.top_title_bar_button_custom).performClick();
		String answer = run.answer("language");
		assertTrue(answer, answer.contains("value: de"));
	}

	/** Pulling the home list down (touches as the screen sends them) starts the spinner, whose move to its place ends in a new survey list request to the server. */
	@Test
	public void pullRefreshesList() throws Exception {
		// The spinner hears of its move's end from the draw pass (View.onAnimationEnd), as on a device: Robolectric's own animation runner never calls that.
		org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
		run = AppRun.start(false);
		Screens.login(run, "ann@example.com");
		String update = "message=__msg(__lc_update_survey_list)";
		int before = java.util.Collections.frequency(run.server.properties, update);
		android.support.v4.widget.SwipeRefreshLayout swipe = (android.support.v4.widget.SwipeRefreshLayout) run.activity.findViewById(R.id.swipeContainer);
		long down = android.os.SystemClock.uptimeMillis();
		for (int i = 0; i <= 11; i++) {
			int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == 11 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
			android.view.MotionEvent e = android.view.MotionEvent.obtain(down, down + i * 20, action, swipe.getWidth() / 2, 60 + Math.min(i, 10) * 30, 0);
			swipe.dispatchTouchEvent(e);
			e.recycle();
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		}
		assertTrue(swipe.isRefreshing());
		// Draw passes at the display's frame times: Robolectric's window has no surface, so the test draws them.
		java.lang.reflect.Method drawChild = android.view.ViewGroup.class.getDeclaredMethod("drawChild", android.graphics.Canvas.class, android.view.View.class, long.class);
		drawChild.setAccessible(true);
		android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(swipe.getWidth(), swipe.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
		for (long t = android.os.SystemClock.uptimeMillis(), end = t + 1000; t < end; t += 16)
			for (int i = 0; i < swipe.getChildCount(); i++) drawChild.invoke(swipe, canvas, swipe.getChildAt(i), t);
		assertTrue(run.waitFor(() -> java.util.Collections.frequency(run.server.properties, update) == before + 1, 10000));
	}

	/** The drawer opens the about screen, whose privacy link opens the privacy text. */
	@Test
	public void aboutAndPrivacy() throws Exception {
		run = AppRun.start(false);
		Screens.login(run, "ann@example.com");
		Screens.openDrawer(run);
		Screens.tap(run, "ABOUT");
		Screens.waitText(run, "Test content from the stub server.");
		Screens.tap(run, "Privacy policy");
		Screens.waitText(run, "Answers are stored by the test server only.");
	}
}

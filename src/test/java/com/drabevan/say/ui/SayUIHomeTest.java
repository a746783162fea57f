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
	}

	/** F0 + F16: the login form sends the typed user id, and the home screen lists the server's surveys. */
	@Test
	public void loginShowsSurveyList() throws Exception {
		run = AppRun.start(false);
		Screens.waitText(run, "Sign in");
		((EditText) run.activity.findViewById(R.id.username)).setText("Ann@Example.com ");
		((EditText) run.activity.findViewById(R.id.password)).setText("pw");
		run.activity.findViewById(R.id.login_btn).performClick();
		String answer = Screens.answer(run, "login");
		Screens.waitText(run, "Test survey");
		assertTrue(answer, answer.contains("login.userid = ann@example.com"));
	}

	/** F16 drawer + F17 + F18: the drawer opens settings, settings opens the language screen, OK sends the chosen language. */
	@Test
	public void drawerSettingsLanguage() throws Exception {
		run = AppRun.start(false);
		Screens.login(run, "ann@example.com");
		Screens.openDrawer(run);
		Screens.tap(run, "SETTINGS");
		Screens.tap(run, "Language");
		Screens.tap(run, "Deutsch");
		run.activity.findViewById(R.id.top_title_bar_button_custom).performClick();
		String answer = Screens.answer(run, "language");
		assertTrue(answer, answer.contains("value: de"));
	}

	/** F19: the drawer opens the about screen, whose privacy link opens the privacy text. */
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

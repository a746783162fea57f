package com.drabevan.lc;

import com.drabevan.ks.AppRun;
import com.drabevan.lc.reminders.LocalNotificationManager;
import com.drabevan.say.ui.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Log in, sign out and reset (from the options menu). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private AppRun run;

	@After
	public void tearDown() {
		if (run != null) run.stop();
	}

	@Test
	public void logInSendsTheFormAndStoresTheRespondent() throws Exception {
		run = AppRun.start(false);
		Lumi.logIn(run, "Ann@Example.org");
		String answer = Lumi.answer(run, "-form-login");
		assertTrue(answer, answer.contains("login.userid = ann@example.org") && answer.contains("login.password = secret"));
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(Lumi.lcFile("userdata")))) {
			assertEquals("ann@example.org", new JSONObject((String) in.readObject()).getString("userId"));
		}
		assertTrue(run.server.properties.contains("sysprop respondent_id=ann@example.org"));
	}

	@Test
	public void signOutFromTheOptionsMenuResetsTheAccount() throws Exception {
		run = AppRun.start(false);
		Lumi.logIn(run, "ann@example.org");
		assertTrue(run.waitFor(() -> !LocalNotificationManager.getInstance().getScheduledLocalNotifications().isEmpty(), 10000));
		Lumi.chooseOption(run, "Sign out");
		assertTrue(run.waitFor(() -> run.activity.findViewById(R.id.login_btn) != null, 10000));
		assertFalse(Lumi.lcFile("userdata").exists());
		assertFalse(Lumi.lcFile("compass-surveylist.json").exists());
		assertTrue(LocalNotificationManager.getInstance().getScheduledLocalNotifications().isEmpty());
		assertTrue(run.server.properties.lastIndexOf("sysprop respondent_id=") > run.server.properties.indexOf("sysprop respondent_id=ann@example.org"));
	}
}

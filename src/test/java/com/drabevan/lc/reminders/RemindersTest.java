package com.drabevan.lc.reminders;

import android.app.AlarmManager;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Schedule and cancel a survey's reminders, deliver them when their alarms fire (notification, dialog), re-arm them after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
	private AppRun run;
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@After
	public void tearDown() {
		if (run != null) run.stop();
	}

	/** The alarms that deliver reminders (the location service keeps an alarm of its own). */
	private List<ScheduledAlarm> reminderAlarms() {
		List<ScheduledAlarm> list = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
			Intent i = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
			if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(LumiCompassOnAlarmReceiver.class.getName())) list.add(a);
		}
		return list;
	}

	/** Logs in (the test survey, with reminders on 1.1.2099 and 2.1.2099 at 09:00, is downloaded) and returns their alarms by time. */
	private List<ScheduledAlarm> loggedInWithReminders() throws Exception {
		run = AppRun.start(false);
		Lumi.logIn(run, "ann@example.org");
		assertTrue(run.waitFor(() -> reminderAlarms().size() == 2, 10000));
		List<ScheduledAlarm> list = reminderAlarms();
		Collections.sort(list);
		return list;
	}

	@Test
	public void downloadedSurveyArmsItsRemindersAndTheServerCanCancelAndReArmThem() throws Exception {
		List<ScheduledAlarm> list = loggedInWithReminders();
		Calendar at = Calendar.getInstance();
		at.clear();
		at.set(2099, Calendar.JANUARY, 1, 9, 0, 0);
		assertEquals(at.getTimeInMillis() / 1000, list.get(0).getTriggerAtMs() / 1000);
		at.add(Calendar.DAY_OF_YEAR, 1);
		assertEquals(at.getTimeInMillis() / 1000, list.get(1).getTriggerAtMs() / 1000);
		assertEquals(AlarmManager.RTC_WAKEUP, list.get(0).getType());
		run.server.pushEvent("__lc_deactivate_reminders(1)");
		assertTrue(run.waitFor(() -> reminderAlarms().isEmpty(), 10000));
		assertTrue(LocalNotificationManager.getInstance().getScheduledLocalNotifications().isEmpty());
		run.server.pushEvent("__lc_activate_reminders(1)");
		assertTrue(run.waitFor(() -> reminderAlarms().size() == 2, 10000));
	}

	@Test
	public void firedAlarmsPostTheNotificationAndOpenTheReminderDialog() throws Exception {
		List<ScheduledAlarm> list = loggedInWithReminders();
		run.controller.pause().stop(); // the user leaves the app
		list.get(0).operation.send(); // type notification
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(run.waitFor(() -> shadowOf(nm).size() == 1, 5000));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Time to fill in your diary", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		list.get(1).operation.send(); // type reminder: the receiver brings the app to the front
		run.waitFor(() -> false, 300);
		Intent launch = shadowOf(app).getNextStartedActivity();
		run.controller.start();
		run.controller.newIntent(launch);
		run.controller.resume();
		assertTrue(run.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		assertEquals("Your diary is waiting", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void bootRearmsTheStoredReminders() throws Exception {
		List<ScheduledAlarm> list = loggedInWithReminders();
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm a : list) am.cancel(a.operation); // a reboot clears every alarm
		assertTrue(reminderAlarms().isEmpty());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(run.waitFor(() -> reminderAlarms().size() == 2, 5000));
		List<ScheduledAlarm> rearmed = reminderAlarms();
		Collections.sort(rearmed);
		assertEquals(list.get(1).getTriggerAtMs(), rearmed.get(1).getTriggerAtMs());
	}
}

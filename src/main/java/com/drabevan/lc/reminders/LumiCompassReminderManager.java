package com.drabevan.lc.reminders;

import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.survey.CompassSurveyObject;
import com.dorvovik.survey.SurveyHandler;
import com.dorvovik.survey.SurveyListController;
import com.dorvovik.survey.SurveyReminder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Turns the <reminder> elements of the Compass surveys into scheduled local notifications.
 * <p>
 * A reminder holds the title, text, type ("notification" or "reminder"), vibrate and sound
 * settings and an optional start_date and end_date ("d.M.yyyy HH:mm:ss"). Its <singular date>
 * children fire once at that date; its <interval from to frequency> children fire every day from
 * the hour "from" ("H" or "H:mm") every "frequency" minutes up to the hour "to" (once a day at
 * "from" when frequency is 0 or "to" is missing). The survey's stop_publish date ends all of its
 * reminders, and a completed one-time survey gets none. At most MAX_NOTIFICATIONS_PER_SURVEY
 * notifications, the earliest, are scheduled at a time; intervals without an end date are
 * scheduled DAYS_AHEAD days ahead. Each activation (survey list or survey download, or
 * __lc_activate_reminders) replaces the survey's scheduled notifications.
 */
public class LumiCompassReminderManager
{
  public static final int MAX_NOTIFICATIONS_PER_SURVEY = 64;
  public static final int DAYS_AHEAD = 14;

  private static SurveyListController getSurveyListController()
  {
    if (ReactorController.reactorController == null)
      return null;
    return (SurveyListController) ReactorController.reactorController.getRegisteredPlugin(SurveyListController.class);
  }

  /**
   * Activates the reminders of the survey with this id, or of every survey in the survey list
   * when survey_id is null or empty (all other scheduled reminders are then cancelled).
   */
  public static void activateReminders(String survey_id, ReactorSection section, SurveyHandler survey_handler)
  {
    SurveyListController survey_list_controller = getSurveyListController();
    if (survey_list_controller == null)
      return;

    boolean all = survey_id == null || survey_id.length() == 0;
    if (all)
      LocalNotificationManager.getInstance().cancelAllLocalNotifications();

    for (CompassSurveyObject cso : survey_list_controller.getAllSurveyReminders())
    {
      if (all || survey_id.equals(cso.getSurveyId()))
        activateReminders(cso, section, survey_handler);
    }
  }

  /**
   * Replaces the scheduled notifications of the survey by those of its reminders.
   */
  public static void activateReminders(CompassSurveyObject cso, ReactorSection section, SurveyHandler survey_handler)
  {
    String survey_id = cso.getSurveyId();
    if (survey_id == null || survey_id.length() == 0)
      return;

    deactivateReminders(survey_id, section);

    if (cso.getRemindersXml() == null)
      return;
    if (cso.isOneTimeSurvey() && survey_handler != null && survey_handler.isSurveyCompleted(survey_id))
      return;

    SurveyListController survey_list_controller = getSurveyListController();
    String section_id = survey_list_controller != null ? survey_list_controller.sectionIdForSurvey(survey_id) : "";
    Date now = new Date();
    Date stop_publish = cso.getStopPublish();
    List<LocalNotification> notifications = new ArrayList<LocalNotification>();

    for (SurveyReminder reminder : cso.getSurveyReminders())
    {
      Date start = CompassSurveyObject.stringToDate(reminder.getStartDate());
      Date end = CompassSurveyObject.stringToDate(reminder.getEndDate());
      if (stop_publish != null && (end == null || stop_publish.before(end)))
        end = stop_publish;

      for (SurveyReminder.SingularReminder singular : reminder.getSingularReminders())
      {
        Date date = CompassSurveyObject.stringToDate(singular.getDate());
        if (date != null && isInRange(date, now, start, end))
          notifications.add(createNotification(reminder, singular, date, survey_id, section_id));
      }

      for (SurveyReminder.ReminderInterval interval : reminder.getReminderIntervals())
      {
        int from = getMinuteOfDay(interval.getFromHour(), 0);
        int to = getMinuteOfDay(interval.getToHour(), from);
        int frequency;
        try
        {
          frequency = Integer.parseInt(interval.getFrequency().trim());
        }
        catch (NumberFormatException e)
        {
          frequency = 0;
        }

        Calendar day = Calendar.getInstance();
        day.setTime(start != null && start.after(now) ? start : now);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        Calendar last = Calendar.getInstance();
        last.add(Calendar.DAY_OF_YEAR, DAYS_AHEAD);
        if (end != null && end.before(last.getTime()))
          last.setTime(end);

        while (!day.after(last))
        {
          for (int minute = from; minute <= to; minute += frequency)
          {
            Calendar fire = (Calendar) day.clone();
            fire.add(Calendar.MINUTE, minute);
            if (isInRange(fire.getTime(), now, start, end))
              notifications.add(createNotification(reminder, interval, fire.getTime(), survey_id, section_id));
            if (frequency <= 0)
              break;
          }
          day.add(Calendar.DAY_OF_YEAR, 1);
        }
      }
    }

    Collections.sort(notifications, new Comparator<LocalNotification>()
    {
      @Override
      public int compare(LocalNotification n1, LocalNotification n2)
      {
        return n1.getFireDate().compareTo(n2.getFireDate());
      }
    });

    LocalNotificationBatch batch = new LocalNotificationBatch();
    for (int i = 0; i < notifications.size() && i < MAX_NOTIFICATIONS_PER_SURVEY; i++)
      batch.add(notifications.get(i));
    batch.schedule();
  }

  /**
   * Cancels the scheduled reminders of the survey (of all surveys when survey_id is null or empty).
   */
  public static void deactivateReminders(String survey_id, ReactorSection section)
  {
    LocalNotificationManager.getInstance().cancelLocalNotifications(survey_id, section != null ? section.getId() : null);
  }

  /**
   * Hook compassResolveFunction as LumiCompassLibPlugin passes it on: no survey function of the
   * surveys is a reminder function, so nothing is resolved here.
   */
  public static void resolveFunction(Map<String, Object> data)
  {
  }

  private static boolean isInRange(Date date, Date now, Date start, Date end)
  {
    return date.after(now) && (start == null || !date.before(start)) && (end == null || !date.after(end));
  }

  /**
   * @return minutes since midnight of an hour given as "H" or "H:mm", or def if missing or unreadable
   */
  private static int getMinuteOfDay(String hour, int def)
  {
    if (hour == null || hour.trim().length() == 0)
      return def;
    try
    {
      String[] parts = hour.trim().split(":");
      int minute = Integer.parseInt(parts[0]) * 60;
      if (parts.length > 1)
        minute += Integer.parseInt(parts[1]);
      return minute;
    }
    catch (NumberFormatException e)
    {
      return def;
    }
  }

  private static LocalNotification createNotification(SurveyReminder reminder, SurveyReminder.SubReminder sub_reminder, Date date, String survey_id, String section_id)
  {
    LocalNotification ln = new LocalNotification();
    ln.setAlertTitle(reminder.getTitle());
    ln.setAlertBody(reminder.getText());
    ln.setNotificationType(reminder.getType());
    ln.setVibrate(reminder.isVibrate());
    ln.setPlaySound(reminder.isPlaySound());
    ln.setAlwaysShow(sub_reminder.getAlwaysShow());
    ln.setSurveyId(survey_id);
    ln.setSectionId(section_id);
    Calendar fire_date = Calendar.getInstance();
    fire_date.setTime(date);
    ln.setFireDate(fire_date);
    return ln;
  }
}

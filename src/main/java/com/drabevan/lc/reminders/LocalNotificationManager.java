package com.drabevan.lc.reminders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.drabevan.lc.R;
import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A process-wide singleton that owns the list of scheduled reminders. Every change to the list is
 * written to persistent storage.
 */
public class LocalNotificationManager
{
  public static final String EXTRA_NOTIFICATION_JSON = "com.drabevan.lc.reminders.NotificationJSON";
  public static final String EXTRA_SHOW_REMINDER_FLAG = "com.drabevan.lc.reminders.ShowReminderFlag";
  
  /**
   * This runs when the class is first loaded. Re4ctorApplication.currentApp must already be set by
   * then.
   */
  private static LocalNotificationManager INSTANCE = new LocalNotificationManager();
  
  private List<LocalNotification> scheduledLocalNotifications;
  
  private int nextRequestCode;
  
  private boolean appInForeground;
  
  private Context managerContext;
  
  private AlertDialog alertDialog = null;
  
  public static LocalNotificationManager getInstance() 
  {
    return INSTANCE;
  }
  
  private LocalNotificationManager()
  {
    Console.println("LocalNotificationManager: Executing singleton constructor!");    
    managerContext = Re4ctorApplication.currentApp.getApplicationContext();
    appInForeground = false;
    
    // Load initial (persisted) local notifications.
    loadLocalNotifications();
    
    // Set the next request code to be higher than the last used one
    // in order to avoid conflicts with existing scheduled ones.
    nextRequestCode = 1;
    // Starts one above the highest code already used. With stored codes 3 and 7, new reminders get
    // 8, 9 and so on. The code 0 is never handed out.
    for (LocalNotification notif: scheduledLocalNotifications)
    {
      if (notif.getRequestCode() >= nextRequestCode)
        nextRequestCode = notif.getRequestCode() + 1;
    }
  }
  
  /**
   * Schedules a user-created local notification. If the notification has request
   * code 0 it is assumed to be new and is assigned a new (higher) request code.
   * @param local_notification
   */
  public void scheduleLocalNotification(LocalNotification local_notification)
  {
    // A request code of 0 indicates that the notification is newly created
    // and should be assigned a new request code.
    int request_code = local_notification.getRequestCode();
    // A reminder with a non-zero code is added again without any duplicate check. Scheduling the
    // same object twice stores it twice.
    if (request_code == 0)
    {
      request_code = nextRequestCode;
      ++nextRequestCode;
      local_notification.setRequestCode(request_code);
    }
    
    // Store the notification internally.
    scheduledLocalNotifications.add(local_notification);
    
    // Store the notification in persistent storage (to be used across app restarts).
    storeLocalNotifications();
    
    // Set the alarm for the notification with the alarm manager.
    LocalNotificationHelper.setAlarm(managerContext, local_notification);
  }
  
  /**
   * Package private helper function used by LocalNotificationBatch for
   * scheduling a batch of notifications. 
   * @param batch
   */
  void scheduleBatch(LocalNotificationBatch batch)
  {
    // Assign new request codes to the notifications that do not have one.
    for (LocalNotification local_notification : batch)
    {
      int request_code = local_notification.getRequestCode();
      if (request_code == 0)
      {
        request_code = nextRequestCode;
        ++nextRequestCode;
        local_notification.setRequestCode(request_code);
      }
      
      // Store the notification internally.
      scheduledLocalNotifications.add(local_notification);
    }
    
    // Store the notifications in persistent storage (to be used across app restarts).
    storeLocalNotifications();

    // Set the alarms for the whole batch.
    for (LocalNotification local_notification : batch)
    {
      LocalNotificationHelper.setAlarm(managerContext, local_notification);
    }
  }
  
  /**
   * Cancels the alarm for a user-defined local notification and removes it from the managed list.
   * @param local_notification
   */
  public void cancelLocalNotification(LocalNotification local_notification)
  {
    // Find the notification by reference.
    for (Iterator<LocalNotification> it = scheduledLocalNotifications.iterator(); it.hasNext();)
    {
      LocalNotification ln = it.next();
      // The match is by reference. A copy loaded again from JSON never matches, even if its
      // request code is the same.
      if (ln == local_notification)
      {
        // Cancel the alarm.
        LocalNotificationHelper.cancelAlarm(managerContext, ln.getRequestCode());
        
        // Removed the notification for the tracking list.
        it.remove();
      }
    }
    
    // Store the (possibly) changed notification list in persistent storage.
    storeLocalNotifications();
  }
  
  /**
   * Cancels all user-defined local notifications.
   */
  public void cancelAllLocalNotifications()
  {
    // Go through all notifications.
    for (Iterator<LocalNotification> it = scheduledLocalNotifications.iterator(); it.hasNext();)
    {
      LocalNotification ln = it.next();
      
      // Cancel the alarm.
      LocalNotificationHelper.cancelAlarm(managerContext, ln.getRequestCode());
      
      // Removed the notification for the tracking list.
      it.remove();
    }
    
    // Store the (possibly) changed notification list in persistent storage.
    storeLocalNotifications();
  }
  
  /**
   * section_id is ignored. An empty or null survey_id cancels every reminder.
   */
  public void cancelLocalNotifications(String survey_id, String section_id)
  {      
    // Find the notifications matching the survey id (all if no survey id is given).
    for (Iterator<LocalNotification> it = scheduledLocalNotifications.iterator(); it.hasNext();)
    {
      LocalNotification ln = it.next();
      // Throws a NullPointerException when a reminder's survey id is null and a survey id was
      // given.
      if (((survey_id == null) || (survey_id.equals("")) || (ln.getSurveyId().equals(survey_id))))
      {
        // Cancel the alarm.
        LocalNotificationHelper.cancelAlarm(managerContext, ln.getRequestCode());
        
        // Removed the notification for the tracking list.
        it.remove();
      }
    }
    
    // Store the (possibly) changed notification list in persistent storage.
    storeLocalNotifications();
  }
  
  public List<LocalNotification> getScheduledLocalNotifications()
  {
    // Returns a copy, so callers cannot change the managed list without going through storage.
    return new LinkedList<LocalNotification>(scheduledLocalNotifications);
  }
  
  private void storeLocalNotifications()
  {
    LocalNotificationHelper.storeLocalNotifications(this.scheduledLocalNotifications);
  }
  
  private void loadLocalNotifications()
  {
    scheduledLocalNotifications = LocalNotificationHelper.loadLocalNotifications();
  }
  
  public void setAppInForeground(boolean app_in_fg)
  {
    appInForeground = app_in_fg;
  }
  
  public boolean isAppInForeground()
  {
    return appInForeground;
  }
  
  /**
   * Outside the foreground a reminder is always shown. In the foreground it is shown only when
   * alwaysShow is true.
   */
  public boolean shouldShowReminder(LocalNotification ln)
  {
    if(appInForeground == false)
    {
      //the app is not in the foreground, so show the reminder
      return true;
    }
    else if (ln.getAlwaysShow() == true)
    {
      //the app is in the foreground, but the notification is set to always show
      return true;
    }
    else
    {
      //do not show the reminder if in the foreground
      return false;
    }
  }
  
  
  /**
   * Only one dialog is shown at a time. Any earlier dialog is dismissed first, even one from an
   * activity that is gone.
   */
  public void showReminder(LocalNotification local_notification, Activity activity)
  {
    Console.println("showReminder!");
    
    //if there is an alertdialog currently displayed, get rid of it
    if(alertDialog !=null)
    {
      try
      {
        alertDialog.dismiss();
      }
      catch (Exception e)
      {
        //just incase the dialog is bad
      }
    }
    
    alertDialog = new AlertDialog.Builder(activity).create();
    alertDialog.setTitle(local_notification.getAlertTitle());
    alertDialog.setMessage(local_notification.getAlertBody());
    alertDialog.setButton("Ok", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
      }
    });
    
    //finally show the reminder
    alertDialog.show();
    
    //vibrate if set
    if (local_notification.isVibrate())
    {
      Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
      if (vibrator != null)
      {
        // Vibrate for 500 milliseconds.
        vibrator.vibrate(500);
      }
    }
    
    //play sound if set
    if (local_notification.isPlaySound())
    {
      // The MediaPlayer is never released after playback.
      MediaPlayer mp = MediaPlayer.create(activity, R.raw.simple_1_ogg);
      if(mp != null)
        mp.start();
    }
  }
}

/*
 * Static glue between notifications and Android services. setAlarm and cancelAlarm add or remove
 * an RTC_WAKEUP alarm whose broadcast reaches the alarm receiver with the notification JSON as an
 * extra. showNotification posts a status-bar notification that opens the given launch intent when
 * tapped. The store and load methods keep the whole list as one JSON array string under a single
 * property in the reminder settings file. The request code ties these together: it is the
 * PendingIntent code for both the alarm and the content intent, and it is the notification id.
 */
package com.drabevan.lc.reminders;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;

import com.dorvovik.Console;
import com.dorvovik.StorageManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LocalNotificationHelper
{
  public static final String PROPERTY_PERSISTENT_REMINDERS = "persistent_reminders";
  public static final String REMINDER_SETTINGS_FILE = "reminder_settings"; 
  
  
  /**
   * Calling this again with the same request code replaces the earlier alarm. getBroadcast returns
   * the matching PendingIntent, and AlarmManager.set replaces any alarm already set with an equal
   * PendingIntent.
   */
  static void setAlarm(Context context, LocalNotification local_notification)
  {
    int request_code = local_notification.getRequestCode();
    
    // Don't set an alarm if the request code is 0 (invalid).
    if (request_code == 0)
      return;
    
    AlarmManager mgr=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    
    Intent i=new Intent(context, LumiCompassOnAlarmReceiver.class);
    i.putExtra(LocalNotificationManager.EXTRA_NOTIFICATION_JSON, local_notification.toJSON().toString());

    // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with this code. The extras it
    // holds are replaced with the newer JSON.
    PendingIntent pi=PendingIntent.getBroadcast(context, request_code, i, PendingIntent.FLAG_UPDATE_CURRENT);
    
    // RTC_WAKEUP takes wall-clock epoch milliseconds and wakes the device when the alarm fires;
    // the Calendar's zone does not change this instant.
    mgr.set(AlarmManager.RTC_WAKEUP, local_notification.getFireDate().getTimeInMillis(), pi);
    
    Console.println("Alarm scheduled at " + local_notification.getFireDate().getTime() + " with request code: " + request_code);
  }
  
  /**
   * Intents are matched on component and request code, not on extras. This bare intent therefore
   * finds the PendingIntent that setAlarm created for the same code, and cancel removes its alarm.
   */
  static void cancelAlarm(Context context, int request_code)
  {
    Console.println("Trying to cancel alarm with request code " + request_code);
    AlarmManager mgr=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    
    Intent i=new Intent(context, LumiCompassOnAlarmReceiver.class);
    PendingIntent pi=PendingIntent.getBroadcast(context, request_code, i, 0);
    mgr.cancel(pi);
  }
  
  /**
   * The title is the app label rather than the notification's alertTitle. The body text appears
   * both as the collapsed line and in the expanded big-text style.
   */
  static void showNotification(LocalNotification local_notification, Context context, Intent launch_intent)
  {
    PackageManager package_manager = context.getPackageManager();
    ApplicationInfo application_info = context.getApplicationInfo();
    CharSequence app_label = application_info.loadLabel(package_manager);
    
    System.out.println("alertbody " + local_notification.getAlertBody());
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
    .setSmallIcon(android.R.drawable.ic_menu_info_details)
    .setContentTitle(app_label.toString())
    .setContentText(local_notification.getAlertBody());
    
    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
    bigTextStyle.setBigContentTitle(app_label.toString());
    bigTextStyle.bigText(local_notification.getAlertBody());
    builder.setStyle(bigTextStyle);
    
    Notification notification = builder.build();
        
    // These defaults are added after build, so sound, vibration and lights are requested here
    // whatever the notification's own flags hold. FLAG_AUTO_CANCEL removes the notification once
    // it is tapped.
    notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    // Each notification's content PendingIntent has its request code, and FLAG_UPDATE_CURRENT
    // gives it the extras of its own launch intent.
    notification.contentIntent = PendingIntent.getActivity(context, local_notification.getRequestCode(), launch_intent, PendingIntent.FLAG_UPDATE_CURRENT);
    notification.tickerText = local_notification.getAlertBody();
    
    NotificationManager notif_man = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Because the request code is the id, a later notification with the same code replaces the one
    // still shown instead of adding a second.
    notif_man.notify(local_notification.getRequestCode(), notification);
  }
  
  /**
   * The full list is written every time and overwrites the previous array, so callers must pass
   * the complete current list, not only the changed entries.
   */
  static void storeLocalNotifications(List<LocalNotification> notifications)
  {
    JSONArray json = new JSONArray();
    for (Iterator<LocalNotification> it = notifications.iterator(); it.hasNext();)
    {
      LocalNotification ln = it.next();
      json.put(ln.toJSON());
    }
    
    LocalNotificationHelper.setPersistentProperty(PROPERTY_PERSISTENT_REMINDERS, json.toString());
  }
  
  /**
   * Returns a LinkedList so callers can remove entries through its iterator, as the boot receiver
   * does for past dates. An entry that fails to parse is skipped while the rest still load. If the
   * stored text is not a JSON array, the list stays empty.
   */
  static List<LocalNotification> loadLocalNotifications()
  {
    List<LocalNotification> notifications = new LinkedList<LocalNotification>();
    
    JSONArray json;
    try
    {
      json = new JSONArray(LocalNotificationHelper.getPersistentProperty(PROPERTY_PERSISTENT_REMINDERS));
      for (int i = 0; i < json.length(); ++i)
      {
        try
        {
          notifications.add(new LocalNotification(json.getJSONObject(i)));
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
      }
    }
    catch (JSONException e2)
    {
      e2.printStackTrace();
    }
    catch (NullPointerException e3)
    {
      // The persistent property does not exist yet (no reminders persisted).
      // Return an empty list.
    }
    
    return notifications;
  }
  
  /**
   * Each call opens a fresh StorageManager and loads the settings file before writing, so no
   * storage state is held between calls. A missing file is only logged, and the write still goes
   * ahead.
   */
  private static void setPersistentProperty(String property, String value)
  {
    //open persistent storage
    StorageManager storage_manager = new StorageManager(REMINDER_SETTINGS_FILE);

    //try to load persistent properties. Throws an exception if the file does not exist.
    try
    {
      storage_manager.loadPersistentProperties();
    }
    catch (IOException e)
    {
      Console.println("ERROR: No reminder settings file created yet.");
    }
    
    // set a property and flush it to file.
    storage_manager.setPersistentProperty(property, value, true);
  }
  
  /**
   * Each read also opens and loads the file anew. When the file or property is absent, the
   * returned value comes from StorageManager, and loadLocalNotifications treats a resulting
   * NullPointerException as nothing stored.
   */
  private static String getPersistentProperty(String property)
  {
    //open persistent storage
    StorageManager storage_manager = new StorageManager(REMINDER_SETTINGS_FILE);

    //try to load persistent properties. Throws an exception if the file does not exist.
    try
    {
      storage_manager.loadPersistentProperties();
    }
    catch (IOException e)
    {
      Console.println("ERROR: No reminder settings file created yet.");
    }
    
    // read the property.
    String value = storage_manager.getPersistentProperty(property);
    
    return value;
  }
}

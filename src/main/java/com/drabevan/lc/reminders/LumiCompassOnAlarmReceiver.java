/*
 * Handles the broadcast fired by an alarm set in the helper. When the intent carries notification
 * JSON, it turns the screen on with a wake lock that a background thread releases 15 seconds
 * later. It then builds the app's launch intent carrying the reminder flag and the JSON. For the
 * notification type, it posts a status-bar notification only when the manager says the reminder
 * should be shown; any other type starts the launch activity directly.
 */
package com.drabevan.lc.reminders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.dorvovik.Console;

import org.json.JSONException;
import org.json.JSONObject;

public class LumiCompassOnAlarmReceiver extends BroadcastReceiver 
{ 
  @Override
  public void onReceive(Context context, Intent intent) 
  {
    System.out.println("OnAlarmReceiver.onReceive()!");

    // Intents with no JSON extra, or with an empty one, are ignored and the device is not woken.
    String notification_json = intent.getExtras().getString(LocalNotificationManager.EXTRA_NOTIFICATION_JSON);
    if (notification_json != null && !notification_json.equals(""))
    {
      // Wake the device.
      wakeDevice(context);
      
      // Launch the main app with the display reminder event.
      launchMainApp(context, notification_json);
    }
  }
  
  private void wakeDevice(Context context)
  {
    System.out.println("wakeDevice");

    // Acquire a full wakelock that turns the screen on.
    
    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    if (pm != null)
    {
      Console.println("Acquiring wakelock");
      // ACQUIRE_CAUSES_WAKEUP turns the screen on at once, and ON_AFTER_RELEASE keeps it on
      // briefly after the lock is released.
      final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE|PowerManager.FULL_WAKE_LOCK, "LumiCompassReminder");
      wl.acquire();
      
      // Release the wakelock after 15 seconds.
      
      if (wl != null)
      {
        // The sleep runs on its own thread so onReceive, which runs on the main thread, is not
        // held up for 15 seconds.
        Thread t = new Thread()
        {
          @Override
          public void run()
          {
            try
            {
              Thread.sleep(15000);
            }
            catch (Exception e)
            {}
            
            Console.println("Release wakelock");                
            wl.release(); 
          }
        };
                
        t.start();
      }
    }
  }
  
  private void launchMainApp(Context context, String notification_json)
  {
    System.out.println("launchMainApp");

    LocalNotification ln = null;
    try
    {
      // The JSON is parsed to read the type, text and request code. If parsing fails, ln stays
      // null and nothing is shown or launched.
      ln = new LocalNotification(new JSONObject(notification_json));
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    
    if (ln != null)
    {
      PackageManager package_manager = context.getPackageManager();
      String pkg_name = context.getPackageName();
      Intent launch_intent = package_manager.getLaunchIntentForPackage(pkg_name);
      // SINGLE_TOP lets a running top activity receive the intent instead of a new instance being
      // created. NEW_TASK is needed to start an activity from a receiver's context.
      launch_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      launch_intent.putExtra(LocalNotificationManager.EXTRA_SHOW_REMINDER_FLAG, true);
      launch_intent.putExtra(LocalNotificationManager.EXTRA_NOTIFICATION_JSON, notification_json);

      // A type missing from the JSON comes back as an empty string, so it takes the else branch
      // just like an alert.
      if (ln.getNotificationType().equals(LocalNotification.NOTIFICATION_TYPE_NOTIFICATION))
      {
        LocalNotificationManager nm = LocalNotificationManager.getInstance();
        if(nm.shouldShowReminder(ln))
        {
          LocalNotificationHelper.showNotification(ln, context, launch_intent);
        }
      }
      else
      {
        // Start the activity
        context.startActivity(launch_intent);
      }
    }
  }
}

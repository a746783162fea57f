package com.drabevan.lc.reminders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Re-arms persisted reminders after a reboot, and drops the ones whose fire date has already
 * passed.
 */
public class BootReceiver extends BroadcastReceiver 
{
  @Override
  public void onReceive(Context context, Intent intent) 
  {
    if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) 
    {
      /*
       * When the device boots, all current alarms are cancelled on Android.
       * This receiver is registered to receive BOOT_COMPLETED notifications.
       * Here we will reinstall all scheduled alarms which are stored in persistent storage.
       */
      List<LocalNotification> notifications = LocalNotificationHelper.loadLocalNotifications();
      Date now = new Date();
      for (Iterator<LocalNotification> it = notifications.iterator(); it.hasNext();) 
      {
        LocalNotification notif = it.next();
        // A notification stored without a fire date makes getFireDate throw here, which stops the
        // whole loop before the list is re-stored.
        if (notif.getFireDate().getTime().before(now))
        {
          // Notification is in the past. Discard it from the persistent storage.
          it.remove();
        } 
        else
        {
          LocalNotificationHelper.setAlarm(context, notif);
        }
      }
      
      // Re-store the list without the discarded notifications
      LocalNotificationHelper.storeLocalNotifications(notifications);
    }
  }
}

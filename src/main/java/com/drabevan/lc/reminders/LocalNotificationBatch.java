package com.drabevan.lc.reminders;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Collects notifications in insertion order so they can be scheduled together. schedule hands the
 * batch to the manager singleton, which assigns any missing request codes, persists everything in
 * one write and then sets each alarm.
 */
public class LocalNotificationBatch implements Iterable<LocalNotification>
{
  private ArrayList<LocalNotification> localNotifications = new ArrayList<LocalNotification>(); 
  
  public LocalNotificationBatch()
  {
  }
  
  public void add(LocalNotification notification)
  {
    localNotifications.add(notification);
  }
  
  public void clear()
  {
    localNotifications.clear();
  }
  
  @Override
  public Iterator<LocalNotification> iterator()
  {
    return localNotifications.iterator();
  }
  
  public void schedule()
  {
    LocalNotificationManager lnm = LocalNotificationManager.getInstance();
    lnm.scheduleBatch(this);
  }

}

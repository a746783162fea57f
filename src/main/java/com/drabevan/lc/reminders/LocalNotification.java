/*
 * Holds one reminder's texts, survey and section ids, display flags, request code and fire time,
 * and converts it to and from JSON. That JSON is how it is kept in a stored array and carried as a
 * string extra on alarm intents. The fire time lives in the inner date holder as epoch
 * milliseconds plus a zone offset in milliseconds. toJSON writes both values and the JSON
 * constructor reads both back, while getFireDate rebuilds a Calendar in a fixed-offset GMT zone.
 */
package com.drabevan.lc.reminders;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotification
{
  public static final String NOTIFICATION_TYPE_NOTIFICATION = "notification";
  public static final String NOTIFICATION_TYPE_ALERT = "alert";

  private int requestCode;
  private String alertTitle;
  private String alertBody;
  private String sectionId;
  private String surveyId;
  private String notificationType;
  private boolean isVibrate;
  private boolean isPlaySound;
  private boolean alwaysShow;
  
  private NotificationDate fireDate;
  
  public LocalNotification()
  {
    notificationType = NOTIFICATION_TYPE_NOTIFICATION;
    isVibrate = true;
    isPlaySound = true;
    alwaysShow = false;
  }
  
  /**
   * Missing keys fall back to the opt defaults. requestCode becomes 0, which the alarm code treats
   * as having no alarm, and a missing notificationType replaces the default type set above with an
   * empty string.
   */
  public LocalNotification(JSONObject json)
  {
    notificationType = NOTIFICATION_TYPE_NOTIFICATION;
    isVibrate = true;
    isPlaySound = true;
    alwaysShow = false;
    
    setRequestCode(json.optInt("requestCode"));
    setAlertTitle(json.optString("alertTitle"));
    setAlertBody(json.optString("alertBody"));
    setSectionId(json.optString("sectionId"));
    setSurveyId(json.optString("surveyId"));
    setNotificationType(json.optString("notificationType"));
    setVibrate(json.optBoolean("isVibrate", true));
    setPlaySound(json.optBoolean("isPlaySound", true));
    setAlwaysShow(json.optBoolean("alwaysShow", false));
    
    // TimeStamp and Timezone offset have to be set explicitly.
    try
    {
      // getLong and getInt throw when either key is absent or not a number, and the empty catch
      // then leaves fireDate unset. getFireDate and toJSON therefore need a JSON that carried both
      // keys.
      long time_stamp = json.getLong("timeStamp");
      int timezone_offset = json.getInt("timezoneOffset");
      NotificationDate new_date = new NotificationDate();
      new_date.setDate(time_stamp, timezone_offset);
      fireDate = new_date;
    }
    catch (JSONException e)
    {
    }
  }
  
  /**
   * Returns null when the string is not valid JSON; the exception is printed and not rethrown.
   */
  public static LocalNotification fromJSONString(String json_string)
  {
    LocalNotification notification = null; 
    try
    {
      JSONObject json = new JSONObject(json_string);
      notification = new LocalNotification(json);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    
    return notification;
  }
  
  /**
   * Returns null if any put fails. The keys written here are the ones the JSON constructor reads,
   * so the output can be turned back into a notification with the same field values.
   */
  public JSONObject toJSON()
  {
    JSONObject json = new JSONObject();
    try
    {
      json.put("requestCode", requestCode);
      json.put("alertTitle", alertTitle);
      json.put("alertBody", alertBody);
      json.put("sectionId", sectionId);
      json.put("surveyId", surveyId);
      json.put("notificationType", notificationType);
      
      // Encode TimeStamp and Timezone offset separately.
      json.put("timeStamp", fireDate.timeStamp);
      json.put("timezoneOffset", fireDate.timezoneOffset);
      json.put("isVibrate", isVibrate);
      json.put("isPlaySound", isPlaySound);
      json.put("alwaysShow", alwaysShow);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      json = null;
    }
    
    return json;
  }

  public int getRequestCode()
  {
    return requestCode;
  }

  public void setRequestCode(int request_code)
  {
    this.requestCode = request_code;
  }

  /**
   * A new Calendar is built on each call, so changing the returned object does not alter the
   * stored fire time.
   */
  public Calendar getFireDate()
  {
    return fireDate.getDate();
  }

  /**
   * Only the instant and a millisecond offset are kept, not the calendar's zone ID, so getFireDate
   * later returns a GMT-offset zone instead.
   */
  public void setFireDate(Calendar fire_date)
  {
    NotificationDate new_date = new NotificationDate();
    new_date.setDate(fire_date);
    this.fireDate = new_date;
  }
  
  public String getAlertTitle()
  {
    return alertTitle;
  }
  
  public void setAlertTitle(String alert_title)
  {
    this.alertTitle = alert_title;
  }
  
  public String getAlertBody()
  {
    return alertBody;
  }

  public void setAlertBody(String alert_body)
  {
    this.alertBody = alert_body;
  }

  public String getSectionId()
  {
    return sectionId;
  }

  public void setSectionId(String section_id)
  {
    this.sectionId = section_id;
  }

  public String getSurveyId()
  {
    return surveyId;
  }

  public void setSurveyId(String survey_id)
  {
    this.surveyId = survey_id;
  }
  
  public String getNotificationType()
  {
    return notificationType;
  }

  public void setNotificationType(String notification_type)
  {
    this.notificationType = notification_type;
  }
  
  public boolean isVibrate()
  {
    return isVibrate;
  }

  public void setVibrate(boolean vibrate)
  {
    isVibrate = vibrate;
  }

  public boolean isPlaySound()
  {
    return isPlaySound;
  }

  public void setPlaySound(boolean play_sound)
  {
    // Always play the sound, regardless of the argument.
    isPlaySound = true;
  }
  
  public boolean getAlwaysShow()
  {
    return alwaysShow;
  }

  public void setAlwaysShow(boolean always_show)
  {
    this.alwaysShow = always_show;
  }

  // ***** Inner class for managing the fire date *****//
  
  private class NotificationDate
  {
    long timeStamp;
    int timezoneOffset;
    
    void setDate(Calendar calendar)
    {
      // The recorded offset is the zone's offset at the present moment, because getOffset is given
      // the current time. The instant stored in timeStamp does not depend on it.
      setDate(calendar.getTimeInMillis(), calendar.getTimeZone().getOffset(Calendar.getInstance().getTimeInMillis()));
    }
    
    void setDate(long time_stamp, int timezone_offset)
    {
      timeStamp = time_stamp;
      timezoneOffset = timezone_offset;
    }
    
    Calendar getDate()
    {
      // Generate a string representation (GMT +/-XX:XX) of the timezone offset
      // to pass to the TimeZone.getTimeZone function 

      int minute_in_millis = 60 * 1000;
      int hour_in_millis = 60 * minute_in_millis;

      // Integer division truncates toward zero, so abs is applied after dividing. For -16200000
      // ms, -16200000 / 3600000 gives -4, and the remainder -1800000 gives 30 minutes, producing
      // "GMT-04:30".
      int offset_hours = Math.abs(timezoneOffset / hour_in_millis);
      int offset_minutes = Math.abs(timezoneOffset % hour_in_millis) / minute_in_millis;
      String sign;
      if (timezoneOffset < 0)
        sign = "-";
      else
        sign = "+";
      
      String tz_string = "GMT" + sign + 
                         ((offset_hours<10)?"0":"") + offset_hours+ 
                         ":" + 
                         ((offset_minutes<10)?"0":"") + offset_minutes;
      TimeZone tz = TimeZone.getTimeZone(tz_string);
      // Only the displayed calendar fields depend on tz; setTimeInMillis fixes the same instant
      // whatever the offset.
      Calendar cal = Calendar.getInstance(tz);
      cal.setTimeInMillis(timeStamp);
      return cal;
    }
  }
}

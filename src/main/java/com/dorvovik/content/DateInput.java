/*
 * Edits dates and times as text laid out by a format string made of the tokens in DATE_PATTERNS
 * and the literal characters between them. getNextFormatPart splits a format into token slices and
 * literal slices using findNextPatternPos, which leaves its result in the shared static
 * nextPatternRange. Formatting, parsing, validation, caret movement and step-wise adjustment all
 * run on that same split. Positions are taken from the format and applied to the text, so each
 * value must fill exactly its token's width, which the zero padding and month-name padding keep.
 * The dot-separated layout of dateToString and stringToDate is a separate fixed form used for the
 * initial value.
 */
package com.dorvovik.content;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.net.AnswerPacket;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateInput extends DisplayableObject
{
  public static final int DATE = 1;
  public static final int TIME = 2;
  public static final int DATE_TIME = 3;
  /**
   * Branches elsewhere test these tokens by index, so reordering the array changes what each
   * branch handles; the length of MONTHNAME is also the width getMonthName pads names to.
   */
  private static final String[] DATE_PATTERNS = new String[]{"HH", "mm", "dd", "MM", "yyyy", "hh", "aa", "MONTHNAME"};
  public static final String TARGET_MACRO_ANSWER = "__answer";
  public static final String TARGET_MACRO_REVERT = "__revert";
  public static final String[] MONTH_NAMES = new String[]{"January", "February", "March", "April", "May", "June",
    "July", "August", "September", "October", "November", "December"};
  private int inputMode;
  /**
   * Holds the start index and length of the token last found by findNextPatternPos; it is static,
   * so all instances and callers share it and must read it right after the call that filled it.
   */
  public static int[] nextPatternRange = new int[2];
  /**
   * Scales the steps addToPatternValue applies to the minute token and the rounding of "__now" in
   * getInitialDate.
   */
  public int minuteIncrement = 1; // increment minute by like 5 or 1
  public String dateFormatString = "dd.MM.yyyy HH:mm";
  /**
   * End index of the last token in dateFormatString, kept in step by setDateFormatString and used
   * as the rightmost stop by getNextDatePatternCharPos.
   */
  public int dateFormatStringLastPatternEndPos = 0; // 0 is the start of the pattern
  public String initialDateString;
  public long initialDate;

  public DateInput(DataInputWrapper in)
  {
    super(in);
    // Each read takes the next field of the stream, so this order is the stream layout and moving
    // one read shifts every later field.
    objectTitle = in.readUTF();
    initialDateString = in.readUTF();
    super.readCommands(in);
    initialDate = in.readLong();
    inputMode = in.readByte();
    setStyle(in.readUTF());
    defaultCommand = in.readUTF();
    super.readPropertiesSafe(in);
    // Only DATE and TIME replace the format; any other mode keeps the field's initial format
    // string.
    if (inputMode == DATE) setDateFormatString("dd.MM.yyyy");
    if (inputMode == TIME) setDateFormatString("HH:mm");
  }

  /**
   * Renders one token from the calendar: numbers are left-padded with zeros to the token's length
   * (minute 7 under "mm" gives "07"), hh maps hour 0 to 12 and hours 13 to 23 onto 1 to 11, aa
   * gives AM before hour 12, and MONTHNAME gives the padded name.
   */
  private static String getTimeValue(Calendar cal, String pattern)
  {
    int value = 0;
    if (pattern.equals(DATE_PATTERNS[0])) value = cal.get(Calendar.HOUR_OF_DAY);
    if (pattern.equals(DATE_PATTERNS[1])) value = cal.get(Calendar.MINUTE);
    if (pattern.equals(DATE_PATTERNS[2])) value = cal.get(Calendar.DATE);
    if (pattern.equals(DATE_PATTERNS[3])) value = cal.get(Calendar.MONTH) + 1;
    if (pattern.equals(DATE_PATTERNS[4])) value = cal.get(Calendar.YEAR);
    if (pattern.equals(DATE_PATTERNS[5]))
    {
      value = cal.get(Calendar.HOUR_OF_DAY);
      if (value == 0) value = 12;
      else if (value > 12) value -= 12;
    }
    String text;
    if (pattern.equals(DATE_PATTERNS[6]))
    {
      if (cal.get(Calendar.HOUR_OF_DAY) < 12) text = "AM";
      else text = "PM";
    }
    else if (pattern.equals(DATE_PATTERNS[7]))
    {
      text = getMonthName(cal.get(Calendar.MONTH));
    }
    else
    {
      text = String.valueOf(value);
      while (text.length() < pattern.length()) text = "0" + text;
    }
    return text;
  }

  /**
   * Turns a token's text into an int and delegates: aa becomes 1 for "PM" and 0 otherwise,
   * MONTHNAME becomes a one-based month, and digits that fail to parse fall back to 0.
   */
  private static void setTimeValue(Calendar cal, String pattern, String value_str)
  {
    int value = 0;
    if (pattern.equals(DATE_PATTERNS[6]))
    {
      if (value_str.equals("PM")) value = 1;
      else value = 0;
    }
    else if (pattern.equals(DATE_PATTERNS[7]))
    {
      // Passing the token itself as the format makes parseMonth read from index 0 of this slice;
      // an unknown name yields 0, so January.
      value = parseMonth(value_str, DATE_PATTERNS[7]) + 1;
    }
    else
    {
      try
      {
        value = Integer.parseInt(value_str);
      }
      catch (Exception e)
      {
      }
    }
    setTimeValue(cal, pattern, value);
  }

  /**
   * Writes one field; month values arrive one-based. aa only adjusts the hour already set, so hh
   * must precede aa in a format: "07" then "PM" turns hour 7 into 19, "12" then "AM" turns 12 into
   * 0, and 12 PM stays 12.
   */
  private static void setTimeValue(Calendar cal, String pattern, int value)
  {
    if (pattern.equals(DATE_PATTERNS[0]))
    {
      cal.set(Calendar.HOUR_OF_DAY, value);
    }
    if (pattern.equals(DATE_PATTERNS[1])) cal.set(Calendar.MINUTE, value);
    if (pattern.equals(DATE_PATTERNS[2])) cal.set(Calendar.DATE, value);
    if (pattern.equals(DATE_PATTERNS[3])) cal.set(Calendar.MONTH, value - 1);
    if (pattern.equals(DATE_PATTERNS[4])) cal.set(Calendar.YEAR, value);
    if (pattern.equals(DATE_PATTERNS[5])) cal.set(Calendar.HOUR_OF_DAY, value);
    if (pattern.equals(DATE_PATTERNS[6]))
    {
      int hour = cal.get(Calendar.HOUR_OF_DAY);
      if (value == 0 && hour == 12) cal.set(Calendar.HOUR_OF_DAY, 0);
      if (value == 1 && hour != 12) cal.set(Calendar.HOUR_OF_DAY, hour + 12);
    }
    if (pattern.equals(DATE_PATTERNS[7]))
    {
      cal.set(Calendar.MONTH, value - 1);
    }
  }

  /**
   * Rewrites each token slice of dateStr with its value wrapped into range; replacements from
   * validateIntValue keep the token's width, so positions computed from the format stay valid for
   * later slices.
   */
  public String validateDateString(String dateStr, String date_format)
  {
    int[] pattern_info = new int[3];
    StringBuffer pattern = new StringBuffer();
    while (getNextFormatPart(pattern_info, pattern, date_format))
    {
      if (pattern_info[0] == 1)
      {
        // validate
        String value = dateStr.substring(pattern_info[1], pattern_info[2]);
        String ret_value = validateDatePatternValue(pattern.toString(), value);
        if (!value.equals(ret_value))
        {
          // replace in input
          dateStr = dateStr.substring(0, pattern_info[1]) + ret_value + dateStr.substring(pattern_info[2]);
        }
      }
    }
    return dateStr;
  }

  /**
   * Gives each numeric token its allowed range; aa, MONTHNAME and unknown tokens pass through
   * unchanged.
   */
  public String validateDatePatternValue(String pattern, String value)
  {
    if (pattern.equals(DATE_PATTERNS[0]))
    {
      value = validateIntValue(pattern, value, 0, 23);
    }
    else if (pattern.equals(DATE_PATTERNS[1]))
    {
      value = validateIntValue(pattern, value, 0, 59);
    }
    else if (pattern.equals(DATE_PATTERNS[2]))
    {
      value = validateIntValue(pattern, value, 1, 31);
    }
    else if (pattern.equals(DATE_PATTERNS[3]))
    {
      value = validateIntValue(pattern, value, 1, 12);
    }
    else if (pattern.equals(DATE_PATTERNS[4]))
    {
      value = validateIntValue(pattern, value, 1970, 2100);
    }
    else if (pattern.equals(DATE_PATTERNS[5]))
    {
      value = validateIntValue(pattern, value, 1, 12);
    }
    return value;
  }

  /**
   * Wraps an out-of-range number into [min, max] by whole spans, so minute 61 becomes "01", hour
   * -1 becomes 23 and day 0 becomes 31; values in range and text that fails to parse are returned
   * as given.
   */
  private String validateIntValue(String pattern, String value, int min, int max)
  {
    try
    {
      int value_int = Integer.parseInt(value);
      if (value_int < min || value_int > max)
      {
        // adjust values
        while (value_int < min) value_int += (max - min + 1);
        while (value_int > max) value_int -= (max - min + 1);
        value = patternValueToString(value_int, pattern);
      }
    }
    catch (Exception e)
    {
    }
    return value;
  }

  /**
   * Changes one token by add_steps and then revalidates the whole string. aa flips on any step
   * count; MONTHNAME wraps within 0 to 11 using parseMonth on the full string; numbers wrap
   * through validateDatePatternValue, so minute 58 plus 5 gives 63, wrapped to "03", and year 2100
   * plus 1 wraps to 1970. Digits that fail to parse leave value_int at 0.
   */
  private String addToValue(String date_str, String date_format, String pattern, int pstart, int pend, int add_steps)
  {
    String value_str = date_str.substring(pstart, pend);
    String newValue;
    int value_int = 0;
    if (pattern.equals(DATE_PATTERNS[6]))
    {
      if (value_str.equals("PM")) newValue = "AM";
      else newValue = "PM";
    }
    else if (pattern.equals(DATE_PATTERNS[7]))
    {
      int month = parseMonth(date_str, date_format);
      month += add_steps;
      while (month >= 12) month -= 12;
      while (month < 0) month += 12;
      newValue = getMonthName(month);
    }
    else
    {
      try
      {
        value_int = Integer.parseInt(value_str) + add_steps;
      }
      catch (Exception e)
      {
      }
      newValue = validateDatePatternValue(pattern, Integer.toString(value_int));
      if (newValue.length() > pattern.length()) return date_str; // invalid - more chars than there's room for
      while (newValue.length() < pattern.length()) newValue = "0" + newValue; // make sure to show enough chars
    }
    date_str = date_str.substring(0, pstart) + newValue + date_str.substring(pend);
    return validateDateString(date_str, date_format);
  }

  public int getObjectType()
  {
    return TYPE_DATE_INPUT;
  }

  public int getMode()
  {
    return inputMode;
  }

  /**
   * Picks the starting value: an empty string means now, "__now" means now rounded down to a
   * multiple of minuteIncrement minutes counted from the epoch (with increment 5, 37 min 30 s past
   * a whole epoch hour becomes 35 min), and other text goes through stringToDate, falling back to
   * the stored initialDate millis when that returns null.
   */
  public Date getInitialDate()
  {
    Date date;
    if (initialDateString.length() > 0)
    {
      if (initialDateString.equals("__now"))
      {
        if (minuteIncrement > 1)
        {
          date = new Date((new Date().getTime() / (60 * 1000 * minuteIncrement)) * (60L * 1000L * (long) minuteIncrement));
        }
        else date = new Date();
      }
      else
      {
        date = stringToDate(initialDateString);
        if (date == null) date = new Date(initialDate);
      }
    }
    else
    {
      date = new Date();
    }
    return date;
  }

  // drop the date part and return a date holding only the hour and minute values
  public Date extractTimeValues(Date date)
  {
    Calendar cal = getGMTCalendarInstance();
    cal.setTime(date);
    // Builds milliseconds for the GMT time of day with seconds dropped: 14:30 gives
    // (14*60+30)*60*1000 = 52,200,000.
    long t = cal.get(Calendar.HOUR_OF_DAY) * 60;
    t += (long) cal.get(Calendar.MINUTE);
    t = t * 60 * 1000;
    return new Date(t);
  }

  public void setInitialDate(Date date)
  {
    setInitialDate(date, false);
  }

  /**
   * Stores the date both as dateToString text and as millis; with the flag, the default zone's raw
   * offset, without daylight saving, is added to the caller's own Date object.
   */
  public void setInitialDate(Date date, boolean add_default_timezone_offset)
  {
    if (add_default_timezone_offset) date.setTime(date.getTime() + TimeZone.getDefault().getRawOffset());
    initialDateString = dateToString(date);
    initialDate = date.getTime();
  }

  public AnswerPacket getAnswer(String section_id, Date ans)
  {
    return new AnswerPacket(section_id, getObjectId(), ans);
  }

  public static Calendar getGMTCalendarInstance()
  {
    return Calendar.getInstance(TimeZone.getTimeZone("GMT"));
  }

  public static Calendar getCalendarInstance()
  {
    // GMT when the time zone bugfix is disabled in the config, otherwise the default time zone
    return Re4ctorApplication.currentApp.getRe4ctorConfig().disableDateInputTimeZoneBugfix ? Calendar.getInstance(TimeZone.getTimeZone("GMT")) : Calendar.getInstance(TimeZone.getDefault());
  }

  public static String dateToString(Date date)
  {
    return dateToString(date, DATE_TIME);
  }

  /**
   * Day and month are unpadded while hours, minutes and seconds get two digits, so day 5 of month
   * 3 starts "5.3." and a time reads like "09:07:02".
   */
  public static String dateToString(Date date, int input_mode)
  {
    Calendar cal = getCalendarInstance();
    cal.setTime(date);

    String dateText = "" + cal.get(Calendar.DATE) + "." + (cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.YEAR);
    int temp = cal.get(Calendar.HOUR_OF_DAY);
    String timeText = String.valueOf(temp);
    if (timeText.length() == 1) timeText = "0" + timeText;
    temp = cal.get(Calendar.MINUTE);
    if (temp < 10)
    {
      timeText = timeText + ":0" + temp;
    }
    else
    {
      timeText = timeText + ":" + temp;
    }
    temp = cal.get(Calendar.SECOND);
    if (temp < 10)
    {
      timeText = timeText + ":0" + temp;
    }
    else
    {
      timeText = timeText + ":" + temp;
    }

    if (input_mode == DATE) return dateText;
    else if (input_mode == TIME) return timeText;
    return dateText + " " + timeText;
  }

  /**
   * Parses the dateToString layout "d.M.yyyy HH:mm:ss" by scanning for each separator in turn,
   * starting from a calendar at the current time, so fields never set, such as milliseconds, keep
   * current values. When a separator is missing the scans run past the end and the seconds
   * substring throws, so a date-only string is logged and yields null.
   */
  public static Date stringToDate(String date_str)
  {
    Date date;
    try
    {
      Calendar cal = getCalendarInstance();
      int i = 0, day = 1;
      for (; i < date_str.length(); i++)
      {
        if (date_str.charAt(i) == '.')
        {
          day = Integer.parseInt(date_str.substring(0, i));
          break;
        }
      }
      int start = i + 1;
      for (++i; i < date_str.length(); i++)
      {
        if (date_str.charAt(i) == '.')
        {
          cal.set(Calendar.MONTH, Integer.parseInt(date_str.substring(start, i)) - 1);
          break;
        }
      }
      cal.set(Calendar.DATE, day);
      start = i + 1;
      for (++i; i < date_str.length(); i++)
      {
        if (date_str.charAt(i) == ' ')
        {
          cal.set(Calendar.YEAR, Integer.parseInt(date_str.substring(start, i)));
          break;
        }
      }
      start = i + 1;
      for (++i; i < date_str.length(); i++)
      {
        if (date_str.charAt(i) == ':')
        {
          cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(date_str.substring(start, i)));
          break;
        }
      }
      start = i + 1;
      for (++i; i < date_str.length(); i++)
      {
        if (date_str.charAt(i) == ':')
        {
          cal.set(Calendar.MINUTE, Integer.parseInt(date_str.substring(start, i)));
          break;
        }
      }
      cal.set(Calendar.SECOND, Integer.parseInt(date_str.substring(i + 1, date_str.length())));
      date = cal.getTime();
    }
    catch (Exception e)
    {
      Console.println("Could not parse date " + date_str, e);
      date = null;
    }
    return date;
  }

  public void setDateFormatString(String fmt)
  {
    dateFormatString = fmt;
    dateFormatStringLastPatternEndPos = getDateFormatLastPatternEnd(fmt);
  }

  /**
   * Returns the end index of the last token, or 0 when the format has none; "dd.MM.yyyy HH:mm"
   * gives 16 and "dd.MM.yyyy" gives 10.
   */
  public int getDateFormatLastPatternEnd(String fmt)
  {
    int[] pattern_info = new int[3];
    StringBuffer pattern = new StringBuffer();
    int end = 0;
    while (getNextFormatPart(pattern_info, pattern, fmt))
    {
      if (pattern_info[0] == 1) end = pattern_info[2];
    }
    return end;
  }

  public String getFormattedString(Date date)
  {
    return getFormattedString(date, dateFormatString);
  }

  /**
   * Copies literal slices as they are and renders token slices from a calendar in the
   * getCalendarInstance zone.
   */
  public static String getFormattedString(Date date, String date_format)
  {
    if (date == null) return date_format; // return bad result
    Calendar cal = getCalendarInstance();
    cal.setTime(date);
    StringBuffer out = new StringBuffer();
    int[] pattern_info = new int[3];
    StringBuffer pattern = new StringBuffer();
    while (getNextFormatPart(pattern_info, pattern, date_format))
    {
      // add pattern or value to output
      if (pattern_info[0] == 0) out.append(pattern);
      else out.append(getTimeValue(cal, pattern.toString()));
    }
    return out.toString();
  }

  /**
   * Advances one slice per call, using pattern_info as {isToken, start, end} and pattern as the
   * slice text; an empty buffer restarts at index 0, so callers begin with a fresh buffer and loop
   * until false. For "dd.MM" the calls yield {1,0,2} "dd", {0,2,3} ".", {1,3,5} "MM", then false.
   */
  public static boolean getNextFormatPart(int[] pattern_info, StringBuffer pattern, String date_format)
  {
    int start_index;
    if (pattern.length() == 0) start_index = 0;
    else start_index = pattern_info[2];
    pattern.setLength(0);
    if (start_index >= date_format.length()) return false;
    findNextPatternPos(date_format, start_index);
    pattern_info[1] = start_index;
    if (nextPatternRange[0] == start_index)
    {
      pattern_info[0] = 1;
      pattern_info[2] = nextPatternRange[1] + start_index;
    }
    else
    {
      pattern_info[0] = 0;
      // With no token left, the literal runs to the end of the format.
      pattern_info[2] = nextPatternRange[1] > 0 ? nextPatternRange[0] : date_format.length();
    }
    pattern.append(date_format.substring(start_index, pattern_info[2]));
    return true;
  }

  // finds next pattern in date_format which is at or after start_index
  // finds pattern string index into nextPatternRange[0]
  // and pattern string length into nextPatternRange[1]
  // return false if there was no patterns.
  public static boolean findNextPatternPos(String date_format, int start_index)
  {
    nextPatternRange[0] = 999999; // beginning (index of first char) of pattern found in string (init to a large number)
    nextPatternRange[1] = 0; // length of pattern
    // The earliest match wins; at equal positions the strict comparison keeps the token listed
    // first.
    for (int p = 0; p < DATE_PATTERNS.length; p++)
    {
      int pp = date_format.indexOf(DATE_PATTERNS[p], start_index);
      if (pp != -1)
      {
        if (pp < nextPatternRange[0])
        {
          nextPatternRange[0] = pp;
          nextPatternRange[1] = DATE_PATTERNS[p].length();
        }
      }
    }
    if (nextPatternRange[1] > 0) return true; // found one
    return false; // found none
  }

  /**
   * Tells whether index lies inside any token of the format, scanning tokens left to right.
   */
  public static boolean findPatternAtPos(String date_format, int index)
  {
    int start = 0;
    while (findNextPatternPos(date_format, start))
    {
      start = nextPatternRange[0] + nextPatternRange[1]; // point start past this pattern
      if (index >= nextPatternRange[0] && index < start) return true;
    }
    return false;
  }

  /**
   * Fits a number to the token width: longer digit strings keep their leading characters and
   * shorter ones get leading zeros, so 5 under "dd" gives "05".
   */
  private String patternValueToString(int value, String pattern)
  {
    String val = Integer.toString(value);
    if (val.length() > pattern.length()) val = val.substring(0, pattern.length());
    else
    {
      while (val.length() < pattern.length())
      {
        // adding prefix zero(s)
        val = "0" + val;
      }
    }
    return val;
  }

  /**
   * Moves a caret by direction within dateFormatString, skipping literal characters. With
   * "dd.MM.yyyy", moving right from 1 targets the dot at 2 and returns 3, the start of MM; moving
   * left from 3 returns 1, the last character of dd. Moving right to or past the last token end
   * returns that end, and a target below 0 returns 0.
   */
  public int getNextDatePatternCharPos(int from_index, int direction)
  {
    int target_i = from_index + direction;
    if (direction > 0 && target_i >= dateFormatStringLastPatternEndPos)
    {
      return dateFormatStringLastPatternEndPos;
    }
    if (target_i < 0) return 0;
    int current_from = 0;
    int prev_pattern_end = 0;
    while (findNextPatternPos(dateFormatString, current_from))
    {
      current_from = nextPatternRange[0] + nextPatternRange[1];
      if (target_i < nextPatternRange[0] || target_i >= current_from) // target is outside this pattern
      {
        if (nextPatternRange[0] >= from_index)
        {
          if (direction > 0) return nextPatternRange[0];
          else return prev_pattern_end - 1;
        }
        prev_pattern_end = current_from; // remember end of this pattern
      }
      else return target_i;
    }
    return prev_pattern_end;
  }

  /**
   * Starts from epoch 0 in the getCalendarInstance zone and applies each token slice of date_str
   * in format order, ignoring literals; fields absent from the format keep their epoch values, and
   * any exception, such as date_str shorter than the format, returns null.
   */
  public static Date formattedStringToDate(String date_str, String date_format)
  {
    try
    {
      Calendar cal = getCalendarInstance();
      cal.setTime(new Date(0));
      int[] pattern_info = new int[3];
      StringBuffer pattern = new StringBuffer();
      while (getNextFormatPart(pattern_info, pattern, date_format))
      {
        if (pattern_info[0] == /*"yes pattern"*/1)
        {
          setTimeValue(cal, pattern.toString(), date_str.substring(pattern_info[1], pattern_info[2]));
        }
      }
      return cal.getTime();
    }
    catch (Exception e)
    {
    }
    return null;
  }

  /**
   * Finds the token containing index and adjusts it; an index on a literal or outside the text
   * returns date_str unchanged. Minute steps are multiplied by minuteIncrement, so with increment
   * 5 one step adds 5 minutes.
   */
  public String addToPatternValue(String date_str, String date_format, int index, int add_steps)
  {
    if (index < 0 || index >= date_str.length()) return date_str;
    int[] pattern_info = new int[3];
    StringBuffer pattern = new StringBuffer();
    while (getNextFormatPart(pattern_info, pattern, date_format))
    {
      if (pattern_info[0] == /*"yes pattern"*/1)
      {
        if (index >= pattern_info[1] && index < pattern_info[2])
        {
          if (pattern.toString().equals(DATE_PATTERNS[1]))
          {
            add_steps *= minuteIncrement;
          }
          // replace from date
          return addToValue(date_str, date_format, pattern.toString(), pattern_info[1], pattern_info[2], add_steps);
        }
      }
    }
    return date_str;
  }

  // returns 0 for January etc.
  public static int parseMonth(String date_str, String date_format)
  {
    // Reads the characters at MONTHNAME's position in the format, trims the padding and matches
    // them against MONTH_NAMES; a format without MONTHNAME or an unknown name also yields 0, which
    // cannot be told apart from January.
    int month_index = date_format.indexOf(DATE_PATTERNS[7]);
    if (month_index != -1)
    {
      String m = date_str.substring(month_index, month_index + DATE_PATTERNS[7].length()).trim();
      for (int i = 0; i < MONTH_NAMES.length; i++)
      {
        if (m.equals(MONTH_NAMES[i])) return i;
      }
      return 0;
    }
    return 0;
  }

  /**
   * Pads to the MONTHNAME width by alternately appending and prepending spaces, so "May" gets
   * three on each side and "June" three after and two before; an out-of-range month gives only
   * spaces.
   */
  public static String getMonthName(int month)
  {
    String name;
    if (month < 0 || month >= MONTH_NAMES.length) name = "";
    else name = MONTH_NAMES[month];
    for (int i = 0; name.length() < DATE_PATTERNS[7].length(); i++)
    {
      if ((i & 1) == 1) name = " " + name;
      else name += " ";
    }
    return name;
  }
}

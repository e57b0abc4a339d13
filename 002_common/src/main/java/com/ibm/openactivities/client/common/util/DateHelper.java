/*
 * Parses, classifies and formats dates for display using one locale built from the JVM's
 * user.language and user.country properties. The static block builds nine shared DateFormat
 * instances from that locale when the class loads. The overdue and this-week checks pass strings
 * and dates through the MEDIUM date format to drop the time of day, so they compare by calendar
 * day. The relative formatters compare yyyyMMdd strings against today, tomorrow, yesterday and two
 * days either side. Otherwise they fall back to a month-and-day or MEDIUM date. The today,
 * tomorrow and yesterday wording comes from the plugin's resource bundle through MessageFormat.
 */
package com.ibm.openactivities.client.common.util;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DateHelper {
  /**
   * combineDates adds 2000 to a parsed year below this value and 1900 to the rest of 0 to 99. For
   * example, a year of 29 gets 2000 added and a year of 30 gets 1900 added.
   */
  public static final int TwoDigitYearBalancePoint = 30;
  /**
   * This declaration sits above the static block, so its null initializer runs first and the block
   * then fills the field through getNotesLocaleSetting. Moving the declaration below the block
   * would reset the field to null after the block has run.
   */
  private static Locale notesLocaleSetting = null;
  
  public static DateFormat dateFormatShort = null;
  public static DateFormat dateTimeFormatShort = null;    
  public static DateFormat timeFormatShort = null;
  
  public static DateFormat dateFormatMed = null;
  public static DateFormat dateTimeFormatMed = null;    
  public static DateFormat timeFormatMed = null;
  
  public static DateFormat dateFormatLong = null;
  public static DateFormat dateTimeFormatLong = null;    
  public static DateFormat timeFormatLong = null;
  
  static {
    // This call must come before the formatter assignments below, because every one of them takes
    // this locale.
    notesLocaleSetting = getNotesLocaleSetting();
    
    dateFormatShort = DateFormat.getDateInstance(DateFormat.SHORT, notesLocaleSetting);
    dateTimeFormatShort = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, notesLocaleSetting);    
    timeFormatShort = DateFormat.getTimeInstance (DateFormat.SHORT, notesLocaleSetting);
    
    dateFormatMed = DateFormat.getDateInstance(DateFormat.MEDIUM, notesLocaleSetting);
    dateTimeFormatMed = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, notesLocaleSetting);    
    timeFormatMed = DateFormat.getTimeInstance(DateFormat.MEDIUM, notesLocaleSetting);
    
    dateFormatLong = DateFormat.getDateInstance(DateFormat.LONG, notesLocaleSetting);
    dateTimeFormatLong = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, notesLocaleSetting);    
    timeFormatLong = DateFormat.getTimeInstance(DateFormat.LONG, notesLocaleSetting);    
  }
  
  public static DateHelper _dateHelper = new DateHelper();
      
  /**  
   * Parses the date text using the SHORT date format.
   * 
   * @param dateText date text
   * @return parsed date otherwise null
   */
  public static Date combineDates(String dateText) {
    return combineDates(dateText, DateFormat.SHORT);      
  }

  /**
   * Parses dateText with the shared formatter for SHORT, MEDIUM or LONG, then widens a two-digit
   * year. A style other than those three, or text the chosen formatter rejects, leaves datePart
   * null, and the method returns null. A ParseException is swallowed here without logging.
   */
  public static Date combineDates(String dateText, int formatStyle) {
    Date date = null;
    Date datePart = null;
    Date timePart = null;    
    
    try {
      if (formatStyle == DateFormat.SHORT) {
        datePart = dateFormatShort.parse(dateText);
      }  
      
      else if (formatStyle == DateFormat.MEDIUM) {
        datePart = dateFormatMed.parse(dateText);
      }
      
      else if (formatStyle == DateFormat.LONG) {
        datePart = dateFormatLong.parse(dateText);
      }
    } catch(ParseException pe) {}
    
    if (datePart != null || timePart != null) {
      Calendar calendar = Calendar.getInstance();

      if (datePart != null) {
        // setTime also carries the parsed time of day, which is midnight for a date-only format.
        calendar.setTime(datePart);
        
        // A 4-digit year does not require adjustment
        int year = calendar.get(Calendar.YEAR);
        
        // 2-digit year below the balance point: 20xx
        if (year < TwoDigitYearBalancePoint) {
          // For example, a parsed year of 7 becomes 7 + 2000.
          calendar.set(Calendar.YEAR, year + 2000);
        }
        
        // other 2-digit years: 19xx
        else if (year < 100) {
          // This branch covers 30 through 99, so 85 becomes 85 + 1900. Years of 100 and above are
          // left unchanged.
          calendar.set(Calendar.YEAR, year + 1900);  
        }                
      }

      if (timePart != null) {
        Calendar calendarTime = Calendar.getInstance();
        calendarTime.setTime(timePart);
        
        calendar.set(Calendar.HOUR_OF_DAY, calendarTime.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendarTime.get(Calendar.MINUTE));
      }

      date = calendar.getTime();
    }
    
    return date;
  }
  
  /**
   * Checks if this date is in the past. If the date is today it is not considered overdue
   * @param strDateDue
   * @return
   */
  public static boolean isOverdue(String strDateDue) {
    Date dtToday = null;
    
    // check if today is past to due date, if so return true since, it's overdue
    try {
      // Formatting the current time and parsing it back through the MEDIUM date format drops the
      // time of day and leaves midnight today. Because of this, a due date earlier today is not
      // counted as overdue.
      String strToday = dateFormatMed.format(Calendar.getInstance().getTime());
      
      dtToday = dateFormatMed.parse(strToday);
    } catch (ParseException e) {
      Logger logger = ActivityshelfPlugin.getLogger();
      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE, "err.generic", e);
      }  
    }
    
    // If that round trip failed, the method reports not overdue instead of comparing against null.
    if (dtToday == null) {
      return false;
    }
        
    Date dateDue = null;
    
    // Null or empty due text leaves dateDue null, which falls through to false. Unparseable text
    // is logged and also returns false.
    if (strDateDue != null && !strDateDue.equals("")) {
      try {
        dateDue = dateFormatMed.parse(strDateDue);              
      } catch (ParseException e) {
        Logger logger = ActivityshelfPlugin.getLogger();
        if (logger.isLoggable(Level.SEVERE)) {
          logger.log(Level.SEVERE, "err.generic", e);
        }
          
        return false;
      }      
    }

    // Both values are midnight, so after() is true only when the due day is strictly before today.
    // A due date of yesterday gives true; a due date of today gives false.
    if (dateDue != null && dtToday.after(dateDue))
      return true;         
      
    return false;                 
  }
  
  /**
   * Checks if this date is in the past. If the date is today it is not considered overdue
   * @param dateDue
   * @return
   */
  public static boolean isOverdue(Date dateDue) {
    Date dtToday = null;
    
    // check if today is past to due date, if so return true since, it's overdue
    try {
      String strToday = dateFormatMed.format(Calendar.getInstance().getTime());
      
      // This is the same format-and-parse round trip as the String overload, giving midnight
      // today.
      dtToday = dateFormatMed.parse(strToday);
    } catch (ParseException e) {
      Logger logger = ActivityshelfPlugin.getLogger();
      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE, "err.generic", e);
      }  
    }
    
    if (dtToday == null) {
      return false;
    }
            
    if (dateDue != null) {
      Date dtDue = null;
      
      try {      
        // The due date gets the same round trip. A due time of 08:00 today truncates to midnight
        // today, equals dtToday, and so gives false.
        String strDue = dateFormatMed.format(dateDue);
            
        dtDue = dateFormatMed.parse(strDue);
      } catch (ParseException e) {
        Logger logger = ActivityshelfPlugin.getLogger();
        if (logger.isLoggable(Level.SEVERE)) {
          logger.log(Level.SEVERE, "err.generic", e);
        }          
      }
      
      if (dtDue == null)
        return false;
      
      return dtToday.after(dtDue);          
    }  
    
    // A null dateDue is never treated as overdue.
    return false;                 
  }
  
  /**
   * Checks if this date is due this week
   * @param dateDue
   * @return
   */
  public static boolean isDueThisWeek(Date dateDue) {
    try {
      if (dateDue != null) {
        Calendar today = Calendar.getInstance();
        
        // Midnight today in the MEDIUM format's locale, produced by the same round trip as
        // isOverdue.
        Date dtToday = dateFormatMed.parse(dateFormatMed.format(today.getTime()));
      
        // Assuming a week starts on Sunday
        int week = today.get(Calendar.DAY_OF_WEEK);
        
        // get Sunday
        Date dtSunday = new Date(dtToday.getTime() - (week-1)*24*60*60*1000);
        
        // get the start of the following week
        Date dtSaturday = new Date(dtSunday.getTime() + 7*24*60*60*1000);
        
        // A due date exactly at Sunday midnight is inside the window; one exactly at the next
        // Sunday midnight is not. A null date skips the check and returns false.
        if (!dateDue.before(dtSunday) && dateDue.before(dtSaturday)) 
          return true;
      }
    } catch (ParseException e) {
      Logger logger = ActivityshelfPlugin.getLogger();
      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE, "err.generic", e);
      }  
    }
      
    return false;                 
  }  
  
  /**
   * Formats to relative date and time
   * @param strDateIn
   * @param formatter
   * @return
   */
  public static String formatToRelativeTime(String strDateIn, DateFormat formatter) {
    
    // Null, empty or unparseable input is returned unchanged, and parse failures are logged.
    // Callers therefore get either a relative string or the original text.
    String strDate = strDateIn;

    if (strDate != null && !strDate.equals("")) {
      try {
        Date date = formatter.parse(strDate);        
        strDate = formatToRelativeTime(date);
      } catch (ParseException e) {
        Logger logger = ActivityshelfPlugin.getLogger();
        if (logger.isLoggable(Level.SEVERE)) {
          logger.log(Level.SEVERE, "err.generic", e);
        }        
      }      
    }

    return strDate;
  }  

  /**
   * Formats to relative date and time
   * @param date
   * @return
   */
  public static String formatToRelativeTime(Date date) {
    // Delegates with includeTime set to true.
    return formatToRelativeTime(date, true);
  }
  
  /**
   * Formats to relative date and time
   * @param date
   * @param includeTime
   * @return
   */
  public static String formatToRelativeTime(Date date, boolean includeTime) {
    if (date == null)
      return null;
    
    Locale notesLocaleSetting = DateHelper.getNotesLocaleSetting();
    // A fresh Calendar on each call, so "today" is evaluated at call time and not at class load.
    Calendar today = Calendar.getInstance(notesLocaleSetting);
    Date dtToday = today.getTime();

    // Today
    SimpleDateFormat formatterYYYYMMDD = new SimpleDateFormat("yyyyMMdd", notesLocaleSetting);
    DateFormat formatterTimeShort = DateFormat.getTimeInstance (DateFormat.SHORT, notesLocaleSetting);
    
    // The short time is computed up front because the today, tomorrow, yesterday and two-day cases
    // may all append it.
    String strDate = formatterTimeShort.format(date);
    
    // Comparing yyyyMMdd strings matches calendar days regardless of clock time. For example,
    // 23:59 yesterday and 00:01 today produce different strings.
    String strDate1 = formatterYYYYMMDD.format(date);
    String strDate2 = formatterYYYYMMDD.format(dtToday);
    
    if (strDate1.equals(strDate2)) {
      // The bundle string's {0} receives the short time, or an empty string when includeTime is
      // false.
      return DateHelper.getDateResourceString("str.ae.client.format.date.today", includeTime ? strDate : "");
    }      

    // Tomorrow
    Calendar tomorrow = (Calendar)today.clone();
    // Each offset starts from a clone of today, so every check measures from the same instant.
    // Adding to today itself would shift the later comparisons.
    tomorrow.add(Calendar.DAY_OF_MONTH, 1);
    Date dtTomorrow = tomorrow.getTime();

    strDate2 = formatterYYYYMMDD.format(dtTomorrow);

    if (strDate1.equals(strDate2)) {
      return DateHelper.getDateResourceString("str.ae.client.format.date.tomorrow", includeTime ? strDate : "");
    }

    // Yesterday
    Calendar yesterday = (Calendar)today.clone();
    yesterday.add(Calendar.DAY_OF_MONTH, -1);
    Date dtYesterday = yesterday.getTime();

    strDate2 = formatterYYYYMMDD.format(dtYesterday);

    if (strDate1.equals(strDate2)) {
      return DateHelper.getDateResourceString("str.ae.client.format.date.yesterday", includeTime ? strDate : "");
    }

    // Before yesterday
    Calendar before = (Calendar)today.clone();
    // Two days back and two days ahead are both shown as the weekday name, followed by a space and
    // the short time when includeTime is set.
    before.add(Calendar.DAY_OF_MONTH, -2);
    Date dtBefore = before.getTime();

    SimpleDateFormat formatterDayOfWeek = new SimpleDateFormat("EEEE", notesLocaleSetting);

    strDate2 = formatterYYYYMMDD.format(dtBefore);

    if (strDate1.equals(strDate2)) {
      return formatterDayOfWeek.format(date) + (includeTime ? " " + strDate : "");
    }

    // After tomorrow
    Calendar after = (Calendar)today.clone();
    after.add(Calendar.DAY_OF_MONTH, 2);
    Date dtAfter = after.getTime();

    strDate2 = formatterYYYYMMDD.format(dtAfter);

    if (strDate1.equals(strDate2)) {
      return formatterDayOfWeek.format(date) + (includeTime ? " " + strDate : "");
    } 

    // For English locales only, a date more than two days away but in the current year is shown as
    // abbreviated month and day. No time is added, even when includeTime is true.
    if (notesLocaleSetting != null && notesLocaleSetting.getLanguage() != null && notesLocaleSetting.getLanguage().equalsIgnoreCase("en")) {
      // Check the year
      SimpleDateFormat formatterYear = new SimpleDateFormat("yyyy", notesLocaleSetting);
      String strYearDate = formatterYear.format(date);
      String strYearToday = formatterYear.format(dtToday);

      if (strYearDate.equals(strYearToday)) {
        SimpleDateFormat formatterMD = new SimpleDateFormat("MMM d", notesLocaleSetting);
        return formatterMD.format(date);
      } 
    }

    // Every remaining case, including other years and non-English locales, uses the locale's
    // MEDIUM date with no time.
    DateFormat dateFormatMEDIUM = DateFormat.getDateInstance (DateFormat.MEDIUM, notesLocaleSetting);
    strDate = dateFormatMEDIUM.format(date);

    return strDate;            
  }  
  
  /**
   * Formats to relative dates only
   * @param strDateIn
   * @param formatter
   * @return
   */
  public static String formatToRelativeDate(String strDateIn, DateFormat formatter) {    
    // Same contract as the String overload of formatToRelativeTime, but it delegates to the
    // date-only formatter.
    String strDate = strDateIn;

    if (strDate != null && !strDate.equals("")) {
      try {
        Date date = formatter.parse(strDate);        
        strDate = formatToRelativeDate(date);
      } catch (ParseException e) {
        Logger logger = ActivityshelfPlugin.getLogger();
        if (logger.isLoggable(Level.SEVERE)) {
          logger.log(Level.SEVERE, "err.generic", e);
        }        
      }      
    }

    return strDate;
  }  

  /**
   * Formats to relative dates only
   * @param date
   * @return
   */
  public static String formatToRelativeDate(Date date) {
    if (date == null)
      return null;
    
    // Follows the same day-matching order as formatToRelativeTime(Date, boolean) but never appends
    // a time. The bundle strings always get an empty {0}.
    Locale notesLocaleSetting = DateHelper.getNotesLocaleSetting();
    Calendar today = Calendar.getInstance(notesLocaleSetting);
    Date dtToday = today.getTime();

    // Today
    SimpleDateFormat formatterYYYYMMDD = new SimpleDateFormat("yyyyMMdd", notesLocaleSetting);    
    String strDate = "";
    
    String strDate1 = formatterYYYYMMDD.format(date);
    String strDate2 = formatterYYYYMMDD.format(dtToday);
    
    if (strDate1.equals(strDate2)) {
      return DateHelper.getDateResourceString("str.ae.client.format.date.today", "");
    }      

    // Tomorrow
    Calendar tomorrow = (Calendar)today.clone();
    tomorrow.add(Calendar.DAY_OF_MONTH, 1);
    Date dtTomorrow = tomorrow.getTime();

    strDate2 = formatterYYYYMMDD.format(dtTomorrow);

    if (strDate1.equals(strDate2)) {
      return DateHelper.getDateResourceString("str.ae.client.format.date.tomorrow", "");
    }

    // Yesterday
    Calendar yesterday = (Calendar)today.clone();
    yesterday.add(Calendar.DAY_OF_MONTH, -1);
    Date dtYesterday = yesterday.getTime();

    strDate2 = formatterYYYYMMDD.format(dtYesterday);

    if (strDate1.equals(strDate2)) {
      return DateHelper.getDateResourceString("str.ae.client.format.date.yesterday", "");
    }

    // Before yesterday
    Calendar before = (Calendar)today.clone();
    before.add(Calendar.DAY_OF_MONTH, -2);
    Date dtBefore = before.getTime();

    SimpleDateFormat formatterDayOfWeek = new SimpleDateFormat("EEEE", notesLocaleSetting);

    strDate2 = formatterYYYYMMDD.format(dtBefore);

    if (strDate1.equals(strDate2)) {
      return formatterDayOfWeek.format(date);
    }

    // After tomorrow
    Calendar after = (Calendar)today.clone();
    after.add(Calendar.DAY_OF_MONTH, 2);
    Date dtAfter = after.getTime();

    strDate2 = formatterYYYYMMDD.format(dtAfter);

    if (strDate1.equals(strDate2)) {
      return formatterDayOfWeek.format(date);
    }

    if (notesLocaleSetting != null && notesLocaleSetting.getLanguage() != null && notesLocaleSetting.getLanguage().equalsIgnoreCase("en")) {
      // Check the year
      SimpleDateFormat formatterYear = new SimpleDateFormat("yyyy", notesLocaleSetting);
      String strYearDate = formatterYear.format(date);
      String strYearToday = formatterYear.format(dtToday);

      if (strYearDate.equals(strYearToday)) {
        SimpleDateFormat formatterMD = new SimpleDateFormat("MMM d", notesLocaleSetting);
        return formatterMD.format(date);
      } 
    }

    DateFormat dateFormatMEDIUM = DateFormat.getDateInstance (DateFormat.MEDIUM, notesLocaleSetting);
    strDate = dateFormatMEDIUM.format(date);

    return strDate;            
  }
  
  /**
   * Returns the locale setting used by Notes
   * @return
   */
  private static Locale getNotesLocaleSetting() {
    // Builds the locale only once. The static block's call fills the field, so later calls return
    // that same instance, and later changes to the system properties are not picked up. A missing
    // user.country becomes an empty country.
    if (notesLocaleSetting == null) {
      // intialize the variable 
      String language = System.getProperty("user.language");
      String country = System.getProperty("user.country", "");
      notesLocaleSetting = new Locale(language, country);
    }
    
    return notesLocaleSetting;
  }
  
  /**
   * Returns the localized resource string value identified by the key passed.
   * No parameter substitution, use getDateResourceString(String,String) instead to do 
   * so.
   * 
   * @param key resource key 
   */
  private static String getDateResourceString(String key) {
    // Return the requested resource bundle
    ResourceBundle bundle = ActivityshelfPlugin.getDefault().getResourceBundle();      
    
    try {
      // A null bundle or a missing key returns the key itself, so unresolved text shows the raw
      // key instead of raising an exception.
      return (bundle != null ? bundle.getString(key) : key);
    } catch (MissingResourceException e) {
      return key;
    }
  }

  /**
   * Returns the localized resource string value identified by the key passed 
   * with the substitution parameter passed substituting "{0}" in the resource 
   * string.
   * 
   * @param key resource key
   * @param substitute parameter to substitute {0}
   */
  private static String getDateResourceString(String key, String substitute) {
    String str = DateHelper.getDateResourceString(key);
    
    // {0} is replaced by substitute, and apostrophes in the looked-up text act as MessageFormat
    // quote characters. A fallback key such as str.ae.client.format.date.today has no placeholder,
    // so it comes back unchanged.
    return MessageFormat.format(str, new Object[] {substitute});
  }  
}

package com.ibm.openactivities.data.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateHelper {
	/**
	 * Captures the last digit and the am/pm marker so that replaceFirst can put exactly one space
	 * between them.
	 */
	private static Pattern ampm = Pattern.compile( "([0-9])\\s*([p,P,a,A][m,M])" );
  /**
   * Years below 100 are treated as two-digit: 0–29 become 2000–2029 and 30–99 become 1930–1999.
   * For example, 7 becomes 2007 and 85 becomes 1985.
   */
  public static final int TwoDigitYearBalancePoint = 30;
   
  public static final SimpleDateFormat DateFormatSimple = new SimpleDateFormat( "yyyy-MM-dd" );
  /**
   * Parsing needs the literal "GMT" followed by a numeric zone, as in "yyyy-MM-dd GMT-0700".
   * checkDateBounds makes this shared instance strict for every later caller, combineDates
   * included.
   */
  public static final SimpleDateFormat DateFormat = new SimpleDateFormat( "yyyy-MM-dd 'GMT'Z" );
  public static final SimpleDateFormat TimeFormat = new SimpleDateFormat( "hh:mm aaa" );
  /**
   * The pattern stops at " (" because JavaScript's Date.toString appends the zone name in
   * parentheses. Parsing reads only the leading text it needs.
   */
  public static final SimpleDateFormat JavascriptToStringFormat = new SimpleDateFormat( "EEE MMM dd yyyy HH:mm:ss 'GMT'Z (" );
  /**
   * Matches the layout produced by java.util.Date.toString.
   */
  public static final SimpleDateFormat JavaToStringFormat = new SimpleDateFormat( "EEE MMM dd HH:mm:ss z yyyy" );
  
  public static Date getCurrentTimestamp()
  {
    return new Date();
  }
  
  /**
   * Cleans a time string (puts a single space between the time and the am/pm marker)
   * and upper-cases it.
   * @return the cleaned time string
   */
  public static String cleanTimeString( String time ) {
  	// A null time throws NullPointerException here. Only the first am/pm marker is reformatted,
  	// e.g. " 10:52pm" becomes "10:52 PM".
  	String cleaned = time.trim();
  	Matcher m = ampm.matcher( cleaned );
  	cleaned = m.replaceFirst( "$1 $2" ).toUpperCase();
  	
  	return cleaned;
  }
  
  /**
   * Strictly parses the date string, so out-of-range values are rejected.
   * @param dateString
   * @return  false if the date is out of bounds.
   */
  public static synchronized boolean checkDateBounds ( String dateString ) {
    boolean answer = true;
    // Strict parsing rejects values such as month 13 or day 32, which lenient parsing would roll
    // into the next month or year.
    DateFormat.setLenient( false );
    
    try {
      DateFormat.parse( dateString );
    } catch (ParseException e) {
      answer = false;
    }
    
    return answer;
  }
  
  /**
   * Strictly parses the time string, so out-of-range values are rejected.
   * @param timeString
   * @return  false if the time is out of bounds.
   */
  public static synchronized boolean checkTimeBounds ( String timeString ) {
    boolean answer = true;
    // This leaves the shared TimeFormat strict for every later parse, including those in
    // combineDates.
    TimeFormat.setLenient( false );
    
    try {
      TimeFormat.parse( timeString );
    } catch (ParseException e) {
      answer = false;
    }
    
    return answer;
  }
  
  /**
   * Shifts the time value by the difference between the current default time zone
   * and the new time zone (given in GMT +xxxx form).
   * 
   * @param date  Current date value
   * @param defaultTimeZone  not used
   * @param newTimeZone  the new time zone, e.g. "GMT -0700"
   * @return the shifted date
   */
  public static Date translateToNewTimeZone ( Date date, String defaultTimeZone, String newTimeZone ) {
    // Both zone offsets are evaluated at the current instant, not at the given date.
    long defaultTimeZoneOffset = TimeZone.getDefault().getOffset ( ( new Date() ).getTime() );
    // TimeZone.getTimeZone falls back to GMT for unknown IDs, so the offset is extracted with a regex.
    Pattern gmtPattern = Pattern.compile( "GMT\\s*([+-][0-9]{2,4})" );
    // Looks for "GMT", optional spaces, a sign, then 2–4 digits, e.g. "GMT -0700"; only the first
    // match is used.
    Matcher m = gmtPattern.matcher( newTimeZone );
    TimeZone na;
    if ( m.find() ) {
      na = TimeZone.getTimeZone( "GMT" + m.group( 1 ) );
    } else {
      // No offset found, so we handle just like we're setting to default.
      na = TimeZone.getDefault();
    }
      long newTimeZoneOffset = na.getOffset( ( new Date() ).getTime() );
      // Example: with a default zone of GMT+0100 and "GMT-0700", the adjustment is 3,600,000 −
      // (−25,200,000) = 28,800,000 ms, so the result is 8 hours earlier.
      long zoneAdjustment = defaultTimeZoneOffset - newTimeZoneOffset;
      long newTimeValue = date.getTime() - zoneAdjustment;
      return new Date( newTimeValue );
  }
  
  
  /**
   * Combines a date string (yyyy-MM-dd) and a time string like "10:52 AM" into one Date.
   * If only one of them can be parsed, that one is used alone.  Returns null if neither
   * can be parsed.
   *  
   *  WARNING -- This method does NOT PERFORM TIME ZONE CORRECTION
   *                       
   * @param date - a date string  (yyyy-MM-dd)
   * @param time - a time string  (hh:mm aaa)
   * @return  Date or null
   */
  public static synchronized Date combineDates( String date, String time ) {
    Date returnDate = null;
    Date combinedDate = null;
    Date combinedTime = null;
    try {
      combinedDate = DateFormat.parse( date );
    } catch (ParseException pe) {
      // Nothing to do.
    }
    try {
      combinedTime = TimeFormat.parse( time );
    } catch (ParseException pe) {
      // Nothing to do.
    }
    // If only the time parses, the calendar starts at now, so the result falls on today and keeps
    // the current seconds and milliseconds.
    if ( combinedDate != null || combinedTime != null ) {
      Calendar calendarDate = Calendar.getInstance();
      if ( combinedDate != null ) {
        calendarDate.setTime( combinedDate );
        int year = calendarDate.get( Calendar.YEAR );
        // If this is a 2 digit year adjust to 4 digits.  
        // if >= BalancePoint, then year + 1900, else + 2000
        if ( year < TwoDigitYearBalancePoint ) {
          calendarDate.set( Calendar.YEAR, year + 2000 );
        } else if ( year < 100 ) {
          calendarDate.set( Calendar.YEAR, year + 1900 );
        }
      }
      if ( combinedTime != null ) {
        // The hour and minute are read in the default time zone, so the time of day is kept as
        // local wall-clock time.
        Calendar calendarTime = Calendar.getInstance();
        calendarTime.setTime( combinedTime );
        calendarDate.set( Calendar.HOUR_OF_DAY, calendarTime.get( Calendar.HOUR_OF_DAY ) );
        calendarDate.set( Calendar.MINUTE, calendarTime.get( Calendar.MINUTE ) );
      }
      returnDate = calendarDate.getTime();
    } 
    return returnDate;
  }
  
  /**
   * Allows an offset timezone.
   *                      
   * @param date - a date string  (yyyy-MM-dd)
   * @param time - a time string  (hh:mm aaa)
   * @param timeZone: format is as GMT + 4 digits (GMT -0700) for instance.
   * @return  Date or null
   */
  public static synchronized Date combineDates( String date, String time, String timeZone ) {
    Date returnDate = null;
    Date combinedDate = null;
    Date combinedTime = null;
    long defaultTimeZoneOffset = TimeZone.getDefault().getOffset ( ( new Date() ).getTime() );
    Pattern gmtPattern = Pattern.compile( "GMT\\s*([+-][0-9]{2,4})" );
    Matcher m = gmtPattern.matcher( timeZone );
    TimeZone na;
    if ( m.find() ) {
      na = TimeZone.getTimeZone( "GMT" + m.group( 1 ) );
    } else {
      // No offset found, so we handle just like we're setting to default.
      na = TimeZone.getDefault();
    }
    long newTimeZoneOffset = na.getOffset( ( new Date() ).getTime() );
    // This is the same adjustment as translateToNewTimeZone, but it is added rather than
    // subtracted. With GMT+0100 and "GMT-0700", both parsed values move 8 hours later before they
    // are combined.
    long zoneAdjustment = defaultTimeZoneOffset - newTimeZoneOffset;
    try {
      Date tempDate = DateFormat.parse( date );
      long newTimeValue = tempDate.getTime() + zoneAdjustment;  // Time is ADDED here.
      combinedDate = new Date( newTimeValue );
    } catch (ParseException pe) {
      // Nothing to do.
    }
    try {
      Date tempTime = TimeFormat.parse( time );
      long newTimeValue = tempTime.getTime() + zoneAdjustment;  // Time is ADDED here.
      combinedTime = new Date( newTimeValue );
    } catch (ParseException pe) {
      // Nothing to do.
    }
    if ( combinedDate != null || combinedTime != null ) {
      Calendar calendarDate = Calendar.getInstance();
      if ( combinedDate != null ) {
        calendarDate.setTime( combinedDate );
        int year = calendarDate.get( Calendar.YEAR );
        // If this is a 2 digit year adjust to 4 digits.  
        // if >= BalancePoint, then year + 1900, else + 2000
        if ( year < TwoDigitYearBalancePoint ) {
          calendarDate.set( Calendar.YEAR, year + 2000 );
        } else if ( year < 100 ) {
          calendarDate.set( Calendar.YEAR, year + 1900 );
        }
      }
      if ( combinedTime != null ) {
        Calendar calendarTime = Calendar.getInstance();
        calendarTime.setTime( combinedTime );
        calendarDate.set( Calendar.HOUR_OF_DAY, calendarTime.get( Calendar.HOUR_OF_DAY ) );
        calendarDate.set( Calendar.MINUTE, calendarTime.get( Calendar.MINUTE ) );
      }
      returnDate = calendarDate.getTime();
    } 
    return returnDate;
  }
  
  
  
}

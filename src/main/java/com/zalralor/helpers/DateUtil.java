package com.zalralor.helpers;

import android.content.pm.PackageInfo;

import com.actionbarsherlock.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The Class DateUtil.
 */
public class DateUtil {
	/** The Constant TAG. */
	public static final String TAG = DateUtil.class.getName();

	
	/**
	 * Gets the date time formatted.
	 * Formats passed in date time as a string with local date and time formats 
	 *
	 * @param dateTimeString a dateTime String in the form "yyyy-MM-dd HH:mm:ss" i.e. 2012-01-01 15:20:30
	 * @return formatted string
	 */
	public static String getDateTimeFormatted(String dateTimeString){
		return getDateTimeFormatted(dateTimeString, DateFormat.DEFAULT, DateFormat.DEFAULT);
	}
	
	/**
	 * Gets the date time formatted.
	 * Formats passed in date time as a string with local date and time formats based on valid formating values 
	 *
	 * @param dateTimeString a dateTime String in the form "yyyy-MM-dd HH:mm:ss" i.e. 2012-01-01 15:20:30
	 * @param dateStyle one of the DateFormat properties
	 * @param timeStyle one of the DateFormat properties
	 * @return formatted string
	 */
	public static String getDateTimeFormatted(String dateTimeString, int dateStyle, int timeStyle){
		// Returns an empty string when the input does not parse as "yyyy-MM-dd HH:mm:ss".
		String ret = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		try {
			Date date = sdf.parse(dateTimeString);
			DateFormat df = DateFormat.getDateTimeInstance(dateStyle, timeStyle, Locale.getDefault());
			ret = df.format(date);
			
		} catch (ParseException e) {
			Logger.loge(TAG, e.toString());
		}
		
		return ret;
	}
	
	/**
	 * Gets the date time formatted.
	 *
	 * @param date a date object
	 * @param dateTimeFormat the format for display 
	 * @return formatted string
	 */
	public static String getDateTimeFormatted(Date date, String dateTimeFormat){
		String ret = "";
		SimpleDateFormat sdff = new SimpleDateFormat(dateTimeFormat, Locale.getDefault());
		try {
			ret = sdff.format(date);
			
		} catch (Exception e) {
			Logger.loge(TAG, e.toString());
		}
		
		return ret;
	}
	

	/**
	 * Gets the date time formatted.
	 *
	 * @param dateTimeString the date string, starting in "yyyy-MM-dd" format.
	 * @param dateTimeFormat the format for display 
	 * @return formatted string
	 */
	public static String getDateTimeFormatted(String dateTimeString, String dateTimeFormat){
		String ret = "";
		// Only the leading "yyyy-MM-dd" part is parsed; parse() ignores any text after it, so the
		// time of day becomes midnight.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		SimpleDateFormat sdff = new SimpleDateFormat(dateTimeFormat, Locale.getDefault());
		try {
			Date date = sdf.parse(dateTimeString);
			ret = sdff.format(date);
			
		} catch (ParseException e) {
			Logger.loge(TAG, e.toString());
		}
		
		return ret;
	}


	/**
	 * Convert calendar date from one timezone to another. 
	 * Returns a new Calendar object in the new timezone
	 *
	 * @param inCal an incoming Calendar object
	 * @param targetTzone the target timezone
	 * @return converted Calendar object
	 */
	public static Calendar convertCalendar(Calendar inCal, TimeZone targetTzone){
		Calendar ret = new GregorianCalendar(targetTzone);
		// Shifts the instant by the difference between the target zone's offset and the device
		// zone's offset, both taken at the input instant. For example, with the device at UTC+1
		// and a target at UTC-8, the result is 9 hours earlier.
		ret.setTimeInMillis(inCal.getTimeInMillis()+targetTzone.getOffset(inCal.getTimeInMillis())-TimeZone.getDefault().getOffset(inCal.getTimeInMillis()));
		// Calling getTime() makes the calendar compute its fields from the millisecond value that
		// was just set.
		ret.getTime();
		return ret;
	}

	/**
	 * Convenience method for the last time the app was updated/installed.
	 *
	 * @return last installed or updated date
	 */
	public static String getApplicationLastUpdated(){
		String ret = "";
		try {
			PackageInfo pkgInfo = AppContext.get().getPackageManager().getPackageInfo(AppContext.get().getPackageName(),
					0);
			Long longDate = pkgInfo.lastUpdateTime;
			Date lu = new Date(longDate);
			DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
			ret = df.format(lu);

		}catch(Exception e){
			Logger.loge(TAG, e.toString());
		}

		return ret;

	}
	
	/**
	 * Converts a date time in th form "yyyy-MM-dd HH:mm:ss" to how long its been since compared to now.
	 *
	 * @param dateTimeString a String in the form "yyyy-MM-dd HH:mm:ss"
	 * @return a String of how long it's been compared to now
	 */
	public static String getTimeElapsed(String dateTimeString){
		String ret = "";
		if (Utils.isEmpty(dateTimeString)){
			return ret;
		}

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Date dbDate = sdf.parse(dateTimeString);
			Calendar dbCal = Calendar.getInstance();
			dbCal.setTime(dbDate);
			
			// creating a calendar for the current time
			Calendar nowLocalCal = Calendar.getInstance();
			nowLocalCal.setTime(new Date());
			
			// convert to PST/PDT
			nowLocalCal = convertCalendar(nowLocalCal, TimeZone.getTimeZone("America/Los_Angeles"));
			
			// The current time is shifted to Los Angeles wall-clock time, but dbCal is not
			// shifted, so the stored time is read as if it were Los Angeles local time.
			long diffInSeconds = (nowLocalCal.getTimeInMillis() - dbCal.getTimeInMillis()) / 1000;

			// Each step keeps the remainder for its own unit and carries the quotient to the next
			// one, using 30-day months and 12-month years. For example, 90061 s gives 1 s, 1 min,
			// 1 h, 1 day.
			long sec = (diffInSeconds >= 60 ? diffInSeconds % 60 : diffInSeconds);
			long min = (diffInSeconds = (diffInSeconds / 60)) >= 60 ? diffInSeconds % 60 : diffInSeconds;
			long hrs = (diffInSeconds = (diffInSeconds / 60)) >= 24 ? diffInSeconds % 24 : diffInSeconds;
			long days = (diffInSeconds = (diffInSeconds / 24)) >= 30 ? diffInSeconds % 30 : diffInSeconds;
			long months = (diffInSeconds = (diffInSeconds / 30)) >= 12 ? diffInSeconds % 12 : diffInSeconds;
			long years = (diffInSeconds = (diffInSeconds / 12));
			// Rounds up to the next day once 12 or more hours have passed. For example, 1 day 13 h
			// is shown as 2 days ago.
			if (days > 0 && hrs >= 12) {days +=1;}
			// Anything older than 7 days, or a month or more, is shown as a medium-style date
			// instead of a relative time.
			if (years > 0 || months > 0 || days > 7) { // we don't want to show elapsed time if it's been a long time
				DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
				ret= df.format(dbDate);
			}else{
				StringBuffer sb = new StringBuffer();

				if (days > 0){
					if (days == 1){
						sb.append(String.format(AppContext.get().getString(R.string.n_day_ago), days));
					}else{
						sb.append(String.format(AppContext.get().getString(R.string.n_days_ago), days));
					}
				} else {
					if (hrs > 0){
						if (hrs == 1){
							sb.append(String.format(AppContext.get().getString(R.string.n_hour_ago), hrs));
						}else{
							sb.append(String.format(AppContext.get().getString(R.string.n_hours_ago), hrs));
						}
					} else {
						if (min > 0){
							if (min == 1){
								sb.append(String.format(AppContext.get().getString(R.string.n_minute_ago), min));
							}else{
								sb.append(String.format(AppContext.get().getString(R.string.n_minutes_ago), min));
							}
						} else {
							// Zero and negative differences (future times) are shown as "1 second
							// ago".
							if (sec <= 1){
								sb.append(String.format(AppContext.get().getString(R.string.n_second_ago), 1));
							}else{
								sb.append(String.format(AppContext.get().getString(R.string.n_seconds_ago), sec));
							}
						}
					}
				}
				ret = sb.toString();
			}
		} catch (ParseException e) {
			Logger.loge(TAG, e.toString());
		}

		return ret;
	}
	
	/**
	 * Given a date time in the past returns if it has passed 
	 *
	 * @param timestamp a Long that is a System timestamp
	 * @return returns whether or not the timestamp has passed
	 */
	public static boolean hasExpired(Long timestamp){
		boolean ret = false;
		// A null or zero timestamp is treated as never expiring.
		if (timestamp != null && timestamp != 0){
			Date now = new Date();
			Date then = new Date(timestamp);
			ret = now.after(then);
		}
		return ret;
	}

	/**
	 * Takes a date time string in the form yyyy-MM-dd HH:mm:ss.
	 *
	 * @param dateTimeString the date time string in "yyyy-MM-dd HH:mm:ss" format.
	 * @return Returns the date time timestamp.
	 */
	public static Long getEventTime(String dateTimeString){
		Long ret = null;
		try {		
			// Dates containing "0000-00-00" are skipped and return null, the same result as empty
			// or unparseable input.
			if (!Utils.isEmpty(dateTimeString) && dateTimeString.indexOf("0000-00-00") <= -1){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				sdf.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
				Date date = sdf.parse(dateTimeString);
				// The string is read as Los Angeles time, so the returned millis are the real
				// instant and can be compared with hasExpired.
				ret = date.getTime();
			}
		} catch (ParseException e) {
			Logger.loge(TAG, e.toString());
		}

		return ret;
	}
	

}

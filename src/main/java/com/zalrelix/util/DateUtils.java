/*
 * Formats, compares, shifts and builds java.util.Date values, each method working through its own
 * new Calendar or SimpleDateFormat, so calls share no state.
 */
package com.zalrelix.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
	//format date as "yyyy-MM-dd HH:mm:ss"
	public static String format(Date date) {
		// Uses the default time zone and locale, so the same Date can print differently on another
		// machine.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(date);
	}
	
	//compare if first date is before second date
	public static boolean isBefore(Date date_1, Date date_2) {
		
		Calendar cal_1 = Calendar.getInstance();
		Calendar cal_2 = Calendar.getInstance();
		cal_1.setTime(date_1);
		cal_2.setTime(date_2);
				
		// Strictly earlier: equal instants give false, and isAfter below is likewise strict.
		if (cal_1.before(cal_2)) {
			return true;
		}
			
		return false;
	}
	
	//compare if first date is after second date
	public static boolean isAfter(Date date_1, Date date_2) {
		
		Calendar cal_1 = Calendar.getInstance();
		Calendar cal_2 = Calendar.getInstance();
		cal_1.setTime(date_1);
		cal_2.setTime(date_2);
			
		if (cal_1.after(cal_2)) {
			return true;
		}
	
		return false;
	}	
	
	public static Date addSeconds(Date date, int seconds) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// A negative count moves back in time; overflow carries into minutes, hours and days.
		cal.add(Calendar.SECOND, seconds);	
		return cal.getTime();
	}
	
	public static Date createDate(int year,
								  int month,
								  int day,
								  int hour,
								  int minute) {
		
		Calendar cal = Calendar.getInstance(Locale.US);
		// Month is 1-based here, so 1 becomes Calendar.JANUARY (0); seconds are zeroed but
		// milliseconds keep those of the moment of the call.
		cal.set(year, month-1, day, hour, minute, 0);
		return cal.getTime();
	}
}

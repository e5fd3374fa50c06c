/*
 * Converts between millisecond counts, Calendar/Date values and colon-separated time strings. Some
 * overloads delegate to TimeEssentials for formatting, and the getTimeAsString2 variants zero-pad
 * each field themselves.
 */
package info.meltanix.salahaware.time;

import info.meltanix.core.essentials.TimeEssentials;

import java.util.Calendar;
import java.util.Date;

public class TimeFormatter {

	/**
	 * Keeps only the time of day, because the hours are taken modulo 24. For example, 90061000 ms
	 * is 25 h 1 min 1 s and gives "01:01:01".
	 */
	public static String millisToTime(long milliseconds){
		
        int seconds = (int) (milliseconds / 1000) % 60 ;
        int minutes = (int) ((milliseconds / (1000*60)) % 60);
        int hours   = (int) ((milliseconds / (1000*60*60)) % 24);

        return getTimeAsString2(hours, minutes, seconds);
		
	}
	
	/**
	 * Drops the seconds and the whole days before formatting through TimeEssentials.
	 */
	public static String millisToTime2(long milliseconds){
		
        int minutes = (int) ((milliseconds / (1000*60)) % 60);
        int hours   = (int) ((milliseconds / (1000*60*60)) % 24);

        return getTimeAsString(hours, minutes);
		
	}
	
	
	/**
	 * Accepts one, two or three colon-separated fields, read as hours, then minutes, then seconds.
	 * For example, "1:30" gives 5400000.
	 */
	public static long timeToMillis(String time){
		
		String[] t = time.split(":");
		long millis = 0, seconds = 0, minutes = 0, hours = 0;
		if(t.length > 2)
			seconds = Long.parseLong(t[2]) * 1000;
		if(t.length > 1)
			minutes = Long.parseLong(t[1]) * 1000 * 60;
		hours = Long.parseLong(t[0]) * 1000 * 60 * 60;
		millis = seconds + minutes + hours;
		
		return millis;
	}
	
	public static long timeToMillis(int hour, int min, int sec){
		return sec * 1000 + min * 1000 * 60 + hour * 1000 * 60 * 60;
	}
	
	public static String getTimeAsString(Calendar c){

		return TimeEssentials.roundSeconds(TimeEssentials.formatTime(c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE),
				c.get(Calendar.SECOND)));

	}


	public static String getTimeAsString(Date d){

		Calendar temp = Calendar.getInstance();
		temp.setTime(d);

		return getTimeAsString(temp);

	}
	
	public static String getTimeAsString(int hour, int minute){
		return TimeEssentials.roundSeconds(TimeEssentials.formatTime(hour, minute, 0));
	}
	/**
	 * To convert times like 5:0 to 5:00
	 */
	public static String getTimeAsString2(Date d){
		
		// Uses the default Calendar instance, so the fields are read in the device's default time
		// zone.
		Calendar temp = Calendar.getInstance();
		temp.setTime(d);

		return getTimeAsString2(temp);
	}

	public static String getTimeAsString2(Calendar c){
		String x = null, y = null, z = null;

		int hourOfDay = c.get(Calendar.HOUR_OF_DAY);

		if(hourOfDay < 10)
			x = "0" + hourOfDay;
		else
			x = "" + hourOfDay;

		int minute = c.get(Calendar.MINUTE);
		if(minute < 10)
			y = "0" + minute;
		else
			y = "" + minute;
		
		int second = c.get(Calendar.SECOND);
		if(second < 10)
			z = "0" + second;
		else
			z = "" + second;

		return x + ":" + y + ":" + z;

	}

	/**
	 * Carries excess seconds into minutes and excess minutes into hours, but never wraps the
	 * hours. For example, (1, 59, 75) becomes 15 s, then 60 min becomes 0 with hour 2, giving
	 * "02:00:15".
	 */
	public static String getTimeAsString2(int hour, int minute, int second){

		while(second >= 60){
			second = second - 60;
			minute++;
		}

		while(minute >= 60){
			minute = minute - 60;
			hour++;
		}

		String result = "";

		if(hour < 10)
			result += "0";
		result += hour + ":";

		if(minute < 10)
			result += "0";
		result += minute + ":";
		
		if(second < 10)
			result += "0";
		result += second;

		return result;

	}
	
}

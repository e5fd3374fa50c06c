/*
 * Does plain arithmetic on "H:MM" style strings by parsing the hour and minute fields separately,
 * with no day wraparound.
 */
package info.meltanix.salahaware.time;

public class TimeArithmetics {

	
	/**
	 * Shifts only the hour field and keeps the rest verbatim. For example, "23:30" plus 2 gives
	 * "25:30".
	 */
	public static String addHour(String st, int h){
		String[] tmp = st.split(":");
		
		return String.valueOf((Integer.parseInt(tmp[0]) + h)) + ":" + tmp[1];
		
	}
	
	/**
	 * Subtracts the hours and minutes separately, then combines them. For example, "10:05" minus
	 * "08:50" gives 2*60 - 45 = 75. The result is negative when the first time is earlier.
	 */
	public static int getDifferenceInMinutes(String formattedTime1, String formattedTime2){
		int h = TimeArithmetics.getHour(formattedTime1) - TimeArithmetics.getHour(formattedTime2);
		int m = TimeArithmetics.getMinute(formattedTime1) - TimeArithmetics.getMinute(formattedTime2);
		
		return h * 60 + m;
	}
	
	public static int getDifferenceInSeconds(String formattedTime1, String formattedTime2){
		return TimeArithmetics.getDifferenceInMinutes(formattedTime1, formattedTime2) * 60;
	}
	
	public static long getDifferenceInMillis(String formattedTime1, String formattedTime2){
		return TimeArithmetics.getDifferenceInSeconds(formattedTime1, formattedTime2) * 1000;
	}
	
	/**
	 * Requires digits before the first colon, since otherwise the substring or the parse throws.
	 */
	public static int getHour(String formattedTime){
		int index = formattedTime.indexOf(":");
		return Integer.valueOf(formattedTime.substring(0, index));
	}
	
	public static int getMinute(String formattedTime){

		int index = formattedTime.indexOf(":");
		
		// Reads at most two characters after the colon, so "7:05:30" gives 5. It returns 0 when
		// there is no colon, the colon comes first, or nothing follows the colon.
		if(index > 0 && formattedTime.length() != index+1){
		
			return Integer.valueOf(formattedTime.substring(index + 1, Math.min(index + 1 + 2, formattedTime.length())));

		}else
			return 0;
	}
	
	
	
	
}

package info.meltanix.core.essentials;

import java.util.Locale;

/**
 * Time string helpers.
 */
public class TimeEssentials {

	/**
	 * Formats the time as "HH:mm:ss" with leading zeros (Latin digits in every locale).
	 */
	public static String formatTime(int hour, int minute, int second) {
		return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
	}

	/**
	 * Turns "HH:mm:ss" into "HH:mm"; 30 seconds or more round up into the next minute and hour,
	 * hour 24 wrapping to 00.
	 */
	public static String roundSeconds(String time) {
		String[] parts = time.split(":");
		int hour = Integer.parseInt(parts[0]);
		int minute = Integer.parseInt(parts[1]);
		if (Integer.parseInt(parts[2]) >= 30) {
			minute++;
			if (minute == 60) {
				minute = 0;
				hour = (hour + 1) % 24;
			}
		}
		return String.format(Locale.US, "%02d:%02d", hour, minute);
	}
}

package info.meltanix.salahaware.suntime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * SalatTimesCalculator computes the seven daily times Fajr, sunrise, Dhuhr, Asr, sunset, Maghrib
 * and Isha from the sun's position for one date and place. Settings stand until changed.
 */
public class SalatTimesCalculator {

	/** Time format: 24-hour "HH:mm", the only one produced. */
	final int Time24 = 0;
	/** High-latitude rule: Fajr and Isha stay within their angle's sixtieth part of the night. */
	final int AngleBased = 1;
	/** Asr juristic methods; the value is the shadow factor. */
	final int Shafii = 1;
	final int Hanafi = 2;
	/** Calculation methods, rows of ANGLES. */
	final int meltanix1 = 0;
	final int meltanix2 = 1;
	final int meltanix3 = 2;
	final int meltanix5 = 3;
	final int meltanix6 = 4;

	/** Fajr and Isha depression angles of each method; Maghrib is at sunset in all of them. */
	private static final double[][] ANGLES = {{18, 15}, {12, 10}, {18, 18}, {19, 18}, {18, 15}};

	private int method = meltanix1;
	private int asrFactor = Shafii;
	private int highLats;
	private double sunAngle = 0.833;
	private int[] offsets = new int[7];

	private double lat, lon, timezone, julianDay, dhuhr;

	public void setTimeFormat(int format) {
		// Time24 is the only format.
	}

	public void setAdjustHighLats(int rule) {
		highLats = rule;
	}

	/** Depression of the sun at sunrise and sunset; a negative angle puts the sun above the horizon. */
	public void setSunAngle(double angle) {
		sunAngle = angle;
	}

	public void setCalcMethod(int method) {
		this.method = method;
	}

	public void setAsrJuristic(int juristic) {
		asrFactor = juristic;
	}

	/** Minutes added to each of the seven times. */
	public void tune(int[] offsets) {
		this.offsets = offsets;
	}

	/**
	 * @return the times as "HH:mm": 0 Fajr, 1 sunrise, 2 Dhuhr, 3 Asr, 4 sunset, 5 Maghrib, 6 Isha
	 */
	public ArrayList<String> getPrayerTimes(Calendar date, double lat, double lon, double timezone) {
		this.lat = lat;
		this.lon = lon;
		this.timezone = timezone;
		julianDay = julianDay(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
		dhuhr = noon(sun(12 + timezone - lon / 15));

		double sunrise = timeAt(sunAngle, true);
		double sunset = timeAt(sunAngle, false);
		double fajr = timeAt(ANGLES[method][0], true);
		double isha = timeAt(ANGLES[method][1], false);
		if (highLats == AngleBased) {
			// The next sunrise is taken as today's plus 24 h. The negated tests also catch NaN,
			// an angle the sun never reaches.
			double night = 24 - sunset + sunrise;
			double portion = ANGLES[method][0] / 60 * night;
			if (!(sunrise - fajr <= portion))
				fajr = sunrise - portion;
			portion = ANGLES[method][1] / 60 * night;
			if (!(isha - sunset <= portion))
				isha = sunset + portion;
		}

		double[] times = {fajr, sunrise, dhuhr, asr(), sunset, sunset, isha};
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < times.length; i++)
			result.add(format(times[i] + offsets[i] / 60.0));
		return result;
	}

	/** Julian day at 0 h UT of the date. */
	private static double julianDay(int year, int month, int day) {
		if (month <= 2) {
			year--;
			month += 12;
		}
		int a = year / 100;
		return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + 2 - a + a / 4 - 1524.5;
	}

	/** @return the sun's declination (degrees) and the equation of time (hours) at a clock time */
	private double[] sun(double clockHours) {
		double d = julianDay + (clockHours - timezone) / 24 - 2451545;
		double g = 357.529 + 0.98560028 * d;
		double q = 280.459 + 0.98564736 * d;
		double l = q + 1.915 * sin(g) + 0.020 * sin(2 * g);
		double e = 23.439 - 0.00000036 * d;
		double ra = Math.toDegrees(Math.atan2(cos(e) * sin(l), cos(l))) / 15;
		double eqt = q / 15 - ra;
		eqt -= 24 * Math.floor(eqt / 24 + 0.5);
		return new double[] {Math.toDegrees(Math.asin(sin(e) * sin(l))), eqt};
	}

	/** Clock time of solar noon for a sun position. */
	private double noon(double[] sun) {
		return 12 + timezone - lon / 15 - sun[1];
	}

	/**
	 * Clock time when the sun is the angle below the horizon, before or after noon; NaN when it
	 * never gets there. The sun's position is taken at the time found, once more.
	 */
	private double timeAt(double angle, boolean beforeNoon) {
		double time = dhuhr + (beforeNoon ? -6 : 6);
		for (int i = 0; i < 2; i++) {
			double[] sun = sun(time);
			double hours = Math.toDegrees(Math.acos((-sin(angle) - sin(sun[0]) * sin(lat)) / (cos(sun[0]) * cos(lat)))) / 15;
			time = noon(sun) + (beforeNoon ? -hours : hours);
		}
		return time;
	}

	/** Asr: a shadow of the noon shadow plus the factor times the object's length. */
	private double asr() {
		double dec = sun(dhuhr)[0];
		double altitude = Math.toDegrees(Math.atan(1 / (asrFactor + Math.tan(Math.toRadians(Math.abs(lat - dec))))));
		return timeAt(-altitude, false);
	}

	/** Hours as "HH:mm", minutes rounded, wrapped to 00-23. */
	private static String format(double time) {
		time += 0.5 / 60;
		time -= 24 * Math.floor(time / 24);
		int hour = (int) time;
		return String.format(Locale.US, "%02d:%02d", hour, (int) ((time - hour) * 60));
	}

	private static double sin(double degrees) {
		return Math.sin(Math.toRadians(degrees));
	}

	private static double cos(double degrees) {
		return Math.cos(Math.toRadians(degrees));
	}
}

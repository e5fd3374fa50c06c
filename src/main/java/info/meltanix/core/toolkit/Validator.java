package info.meltanix.core.toolkit;

import java.math.BigDecimal;

/**
 * Checks for user input and the values the app computes or looks up.
 */
public class Validator {

	/** Marker the app stores for an unknown value. */
	private static final double UNKNOWN = 0.111;

	/**
	 * True when the text parses as a decimal number (null or empty: false).
	 */
	public static boolean isNumeric(String text) {
		if (text == null || text.isEmpty()) {
			return false;
		}
		try {
			new BigDecimal(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * True when the value is neither NaN nor infinite.
	 */
	public static boolean isValidDouble(double value) {
		return !Double.isNaN(value) && !Double.isInfinite(value);
	}

	/**
	 * True for valid doubles with |lat| <= 90 and |lon| <= 180.
	 */
	public static boolean isValidLocation(double lat, double lon) {
		return isValidDouble(lat) && isValidDouble(lon) && Math.abs(lat) <= 90 && Math.abs(lon) <= 180;
	}

	/**
	 * As isValidLocation(lat, lon), and unless the flags allow them, neither the null location
	 * (0, 0) nor a coordinate holding the 0.111 unknown marker.
	 */
	public static boolean isValidLocation(double lat, double lon, boolean acceptNull, boolean acceptUnknown) {
		if (!acceptNull && isNullLocation(lat, lon)) {
			return false;
		}
		if (!acceptUnknown && (lat == UNKNOWN || lon == UNKNOWN)) {
			return false;
		}
		return isValidLocation(lat, lon);
	}

	/**
	 * True when both coordinates are exactly 0.
	 */
	public static boolean isNullLocation(double lat, double lon) {
		return lat == 0 && lon == 0;
	}

	/**
	 * True for a valid double from -450 to 9000 metres.
	 */
	public static boolean isValidAltitude(double altitude) {
		return isValidDouble(altitude) && altitude >= -450 && altitude <= 9000;
	}

	/**
	 * True for a valid double from -12 to +14 hours.
	 */
	public static boolean isValidTimeZone(double timezone) {
		return isValidDouble(timezone) && timezone >= -12 && timezone <= 14;
	}
}

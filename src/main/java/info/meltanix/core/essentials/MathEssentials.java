package info.meltanix.core.essentials;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number helpers.
 */
public class MathEssentials {

	/**
	 * Returns the index of the value closest to radix; the first one on a tie.
	 */
	public static int getClosestToRadix(int[] values, int radix) {
		int index = 0;
		for (int i = 1; i < values.length; i++) {
			if (Math.abs((long) values[i] - radix) < Math.abs((long) values[index] - radix)) {
				index = i;
			}
		}
		return index;
	}

	/**
	 * Rounds the value to the given number of decimals.
	 */
	public static double round(double value, int places, RoundingMode mode) {
		return new BigDecimal(Double.toString(value)).setScale(places, mode).doubleValue();
	}
}

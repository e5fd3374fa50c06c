/*
 * JUnit checks of the range limits, markers and rounding rules in Validator, TimeEssentials and
 * MathEssentials.
 */
package info.meltanix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import info.meltanix.core.essentials.MathEssentials;
import info.meltanix.core.essentials.TimeEssentials;
import info.meltanix.core.toolkit.Validator;

import org.junit.Test;

/** Validator, TimeEssentials and MathEssentials rules the location, altitude and schedule code relies on. */
public class CoreRulesTest {

	@Test
	public void validatorRejectsMarkersNaNAndOutOfRangeValues() {
		// -500 lies below the -450 floor.
		assertFalse(Validator.isValidAltitude(-500));
		assertTrue(Validator.isValidAltitude(100));
		// sqrt(-1) is NaN.
		assertFalse(Validator.isValidDouble(Math.sqrt(-1)));
		// 0.111 is within range but is refused as the unknown marker.
		assertFalse(Validator.isValidLocation(0.111, 0.111, false, false));
		assertFalse(Validator.isValidLocation(0, 0, false, false));
		assertTrue(Validator.isValidLocation(41.01, 28.97, false, false));
		assertFalse(Validator.isValidTimeZone(Double.NaN));
		assertTrue(Validator.isValidTimeZone(14));
		// 14 is the inclusive upper limit, so 15 fails.
		assertFalse(Validator.isValidTimeZone(15));
		assertTrue(Validator.isNumeric("-3.5"));
		assertFalse(Validator.isNumeric("abc"));
		// The empty string is refused by the explicit check before any parsing.
		assertFalse(Validator.isNumeric(""));
	}

	@Test
	public void secondsRoundHalfUpAcrossMidnightAndClosestTakesTheFirstTie() {
		assertEquals("10:15", TimeEssentials.roundSeconds("10:15:29"));
		assertEquals("10:16", TimeEssentials.roundSeconds("10:15:30"));
		// Minute 59 becomes 60, so it wraps to 0, and hour (23 + 1) % 24 gives 00.
		assertEquals("00:00", TimeEssentials.roundSeconds("23:59:30"));
		// The distances from 2 are 3, 1 and 1, so the first of the tie, index 1, wins.
		assertEquals(1, MathEssentials.getClosestToRadix(new int[] {5, 1, 3}, 2));
	}
}

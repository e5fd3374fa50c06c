/*
 * Robolectric tests for SunTimesCalculator on the 21st of a given month: the seventeen time slots
 * 0 to TIMES_COUNT run in cycle order, altitude shifts the sunrise and sunset slots, the current
 * period is the last one started, and countdowns wrap past midnight. Helpers turn slot strings
 * into milliseconds and build "HH:mm" strings at minute offsets, both reduced modulo DAY.
 */
package info.meltanix.salahaware.suntime;

import static info.meltanix.salahaware.suntime.SunTimesList.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import info.meltanix.salahaware.time.TimeFormatter;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules the schedule jobs rest on: the order of SunTimesCalculator's seventeen times, the current
 * period read from them and the countdowns over midnight.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {

	private static final long DAY = 86400000;

	private static SunTimesCalculator day(double lat, double lon, double tz, int month, double altitude) {
		SunTimesCalculator s = new SunTimesCalculator(true);
		s.init(new GregorianCalendar(2026, month, 21), lat, lon, tz, altitude, false);
		return s;
	}

	private static long ms(SunTimesCalculator s, int slot) {
		return TimeFormatter.timeToMillis(s.getSunTimeAtIndexAsString(slot));
	}

	/** "HH:mm" of m minutes after the start of period t. */
	private static String at(SunTimesCalculator s, SunTime t, int m) {
		// floorMod keeps the result within one day: 00:05 minus 10 minutes gives -300000, which
		// wraps to 85800000, 23:55.
		return TimeFormatter.millisToTime2(Math.floorMod(ms(s, t.getIndex()) + m * 60000L, DAY));
	}

	@Test
	public void seventeenTimesRunInCycleOrderOverMidnightOnceAndAltitudeWidensTheSunMargins() {
		double[][] cases = {{41.01, 28.97, 3, Calendar.JUNE}, {41.01, 28.97, 3, Calendar.DECEMBER},
				{52.52, 13.40, 2, Calendar.JUNE}, {52.52, 13.40, 1, Calendar.DECEMBER}};
		for (double[] c : cases) {
			SunTimesCalculator s = day(c[0], c[1], c[2], (int) c[3], 0.111);
			int passes = 0;
			// Every slot is later than the one before, except for exactly one drop past midnight,
			// which must come at EARLY_ISHA or after.
			for (int i = 1; i <= TIMES_COUNT; i++) {
				String where = c[0] + "/" + c[3] + " slot " + i;
				if (ms(s, i) < ms(s, i - 1)) {
					passes++;
					assertTrue(where, i >= EARLY_ISHA.getIndex());
				} else
					assertTrue(where, ms(s, i) > ms(s, i - 1));
			}
			assertEquals(1, passes);
			// The last slot falls within five minutes of slot 0, closing the cycle.
			assertTrue(Math.abs(ms(s, TIMES_COUNT) - ms(s, 0)) <= 5 * 60000);
		}
		// At 400 m sunrise comes earlier and early Maghrib later than at ground level, while -100
		// gives exactly the ground-level times.
		SunTimesCalculator flat = day(41.01, 28.97, 3, Calendar.JUNE, 0.111);
		SunTimesCalculator high = day(41.01, 28.97, 3, Calendar.JUNE, 400);
		SunTimesCalculator below = day(41.01, 28.97, 3, Calendar.JUNE, -100);
		assertTrue(ms(high, SUNRISE.getIndex()) < ms(flat, SUNRISE.getIndex()));
		assertTrue(ms(high, EARLY_MAGHRIB.getIndex()) > ms(flat, EARLY_MAGHRIB.getIndex()));
		for (int i = 0; i <= TIMES_COUNT; i++)
			assertEquals(flat.getSunTimeAtIndexAsString(i), below.getSunTimeAtIndexAsString(i));
	}

	@Test
	public void currentPeriodIsTheLastStartedOneAndCountdownsWrapPastMidnight() {
		SunTimesCalculator s = day(52.52, 13.40, 1, Calendar.DECEMBER, 0.111);
		// A period holds from its own start: at Dhuhr's start and one minute before early Asr the
		// answer is still DHUHR.
		assertEquals(DHUHR, s.getCurrentSunTime(at(s, DHUHR, 0)));
		assertEquals(DHUHR, s.getCurrentSunTime(at(s, EARLY_ASR, -1)));
		// Here Late Isha starts after 00:30 (and after midnight), so at 00:30 Isha still runs.
		assertTrue(ms(s, LATE_ISHA.getIndex()) > 30 * 60000 && ms(s, LATE_ISHA.getIndex()) < ms(s, ISHA.getIndex()));
		assertEquals(ISHA, s.getCurrentSunTime("00:30"));
		assertEquals(ISHA_END, s.getCurrentSunTime(at(s, EARLY_FAJR, -1)));

		String isha = at(s, ISHA, 0) + ":00";
		long fromIsha = ms(s, ISHA.getIndex());
		// Both countdowns from Isha's start wrap over midnight through floorMod with DAY: the
		// salat one runs to the last slot, the next-time one to LATE_ISHA.
		assertEquals(Math.floorMod(ms(s, TIMES_COUNT) - fromIsha, DAY), s.getMillisLeftForSalat(isha, ISHA));
		assertEquals(Math.floorMod(ms(s, LATE_ISHA.getIndex()) - fromIsha, DAY), s.getMillisLeftToNextSunTime(isha, ISHA));
	}
}

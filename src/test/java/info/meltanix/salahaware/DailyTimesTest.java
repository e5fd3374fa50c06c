/*
 * Robolectric tests of MainActivity's daily list. Each test fixes the location at Phone.LATITUDE
 * and a longitude from Phone.placeAt for a chosen period, launches the activity, and waits until
 * the 16 rows are computed. The tests check that the rows chain without gaps, that only the
 * current period is bold and that the header ticks. They also check that before early Fajr the
 * previous day's schedule applies and that it moves on to today at early Fajr. Finally they cover
 * picking another date and the info dialog of a tapped period.
 */
package info.meltanix.salahaware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import info.meltanix.salahaware.suntime.DailyTimeInterval;
import info.meltanix.salahaware.suntime.SunTimesCalculator;
import info.meltanix.salahaware.suntime.SunTimesList;
import info.meltanix.salahaware.time.TimeFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1, 2 and 6: the daily list at the phone's location, for another date, and a period's info. */
@RunWith(RobolectricTestRunner.class)
public class DailyTimesTest {

	/**
	 * Stored so tearDown can pause, stop and destroy the activity, which assumes every test calls
	 * start().
	 */
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() {
		Phone.setClock();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	private MainActivity start(double longitude) {
		Phone.fix(Phone.LATITUDE, longitude);
		controller = Phone.launch();
		MainActivity activity = controller.get();
		ListView list = activity.findViewById(R.id.DailyTimesList);
		// An enabled date button and 16 rows are taken as the sign that the list is computed; rows
		// are read only after this.
		Phone.until(() -> list.getAdapter().getCount() == 16 && activity.findViewById(R.id.DateSelectionButton).isEnabled());
		return activity;
	}

	@Test
	public void listsTheSixteenPeriodsAndMarksTheCurrentOne() {
		MainActivity activity = start(Phone.placeAt(SunTimesList.DHUHR, 30));
		ListView list = activity.findViewById(R.id.DailyTimesList);
		String previousEnd = null;
		for (int i = 0; i < 16; i++) {
			DailyTimeInterval row = (DailyTimeInterval) list.getAdapter().getItem(i);
			assertEquals(SunTimesList.getSunTimeAt(i).getName(activity), row.getName());
			String[] interval = row.getInterval().split(" - ");
			assertTrue(row.getInterval(), interval[0].matches("\\d\\d:\\d\\d") && interval[1].matches("\\d\\d:\\d\\d"));
			// Each start must equal the previous row's end, so the 16 periods chain without a gap.
			if (previousEnd != null)
				assertEquals(previousEnd, interval[0]);
			previousEnd = interval[1];
		}
		// A null convertView inflates a fresh row, so the style comes only from the current-period
		// test and not from a recycled row.
		TextView name = list.getAdapter().getView(SunTimesList.DHUHR.getIndex(), null, list).findViewById(R.id.DailyTimeName);
		assertEquals(Typeface.BOLD, name.getTypeface().getStyle());
		name = list.getAdapter().getView(SunTimesList.EARLY_ASR.getIndex(), null, list).findViewById(R.id.DailyTimeName);
		// A fresh TextView may have no typeface, which counts as style 0, not bold.
		assertNotEquals(Typeface.BOLD, name.getTypeface() == null ? 0 : name.getTypeface().getStyle());

		TextView header = activity.findViewById(R.id.CurrentTime);
		assertTrue(header.getText().toString(), header.getText().toString().startsWith("Dhuhr"));
		String countdown = header.getText().toString();
		Phone.run(1500);
		// The header text must change within 1500 ms of Phone.run, so the countdown is updated
		// while the app runs.
		assertNotEquals(countdown, header.getText().toString());
	}

	@Test
	public void beforeEarlyFajrThePreviousDaysScheduleApplies() {
		MainActivity activity = start(Phone.placeAt(SunTimesList.EARLY_FAJR, -30));
		TextView header = activity.findViewById(R.id.CurrentTime);
		assertTrue(header.getText().toString(), header.getText().toString().startsWith("Late Isha"));
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		// Both sides come from Calendar, so this also holds when yesterday falls in the previous
		// year.
		assertEquals(yesterday.get(Calendar.DAY_OF_YEAR), MainActivity.dynamicCalendar.get(Calendar.DAY_OF_YEAR));
	}

	@Test
	public void leftOpenPastEarlyFajrTheListMovesOnToToday() {
		// early Fajr, yesterday's as today's, at the next whole minute that leaves the app time to start
		int ahead = Calendar.getInstance().get(Calendar.SECOND) < 45 ? 1 : 2;
		double longitude = Phone.placeAt(SunTimesList.EARLY_FAJR, -ahead);
		Calendar fajr = Calendar.getInstance();
		fajr.add(Calendar.MINUTE, ahead);
		fajr.set(Calendar.SECOND, 0);
		fajr.set(Calendar.MILLISECOND, 0);
		String minute = TimeFormatter.getTimeAsString(fajr.get(Calendar.HOUR_OF_DAY), fajr.get(Calendar.MINUTE));
		// Zero-padded "HH:mmHH:mm" strings compare like times. When the computed times are later
		// than the target, the longitude moves east by 0.01, which makes them earlier. The search
		// stops when both days give the target minute.
		while (!earlyFajrs(longitude).equals(minute + minute))
			longitude += earlyFajrs(longitude).compareTo(minute + minute) > 0 ? 0.01 : -0.01;

		MainActivity activity = start(longitude);
		// At launch, early Fajr has not begun yet.
		assertNotEquals(SunTimesList.EARLY_FAJR.getIndex(), MainActivity.currentSunTime.getIndex());
		Phone.run(fajr.getTimeInMillis() - System.currentTimeMillis());
		Calendar today = Calendar.getInstance();
		// Both must change: the current period becomes early Fajr and the schedule date becomes
		// today.
		Phone.until(() -> MainActivity.currentSunTime.getIndex() == SunTimesList.EARLY_FAJR.getIndex()
				&& MainActivity.dynamicCalendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR));
		ListView list = activity.findViewById(R.id.DailyTimesList);
		TextView name = list.getAdapter().getView(SunTimesList.EARLY_FAJR.getIndex(), null, list).findViewById(R.id.DailyTimeName);
		assertEquals(Typeface.BOLD, name.getTypeface().getStyle());
		assertEquals(activity.getString(R.string.Today), ((TextView) activity.findViewById(R.id.DateSelectionButton)).getText());
	}

	/** Early Fajr of today and of yesterday at the longitude, as the app computes them. */
	private static String earlyFajrs(double longitude) {
		String times = "";
		// Today's time is appended first, then yesterday's.
		for (int days = 0; days >= -1; days--) {
			Calendar date = Calendar.getInstance();
			date.add(Calendar.DAY_OF_YEAR, days);
			SunTimesCalculator calculator = new SunTimesCalculator(true);
			// The offset of the default zone on that date, in milliseconds over 3600000, gives
			// hours, so each day's daylight saving applies; for example 10800000 gives 3.0.
			calculator.init(date, Phone.LATITUDE, longitude, TimeZone.getDefault().getOffset(date.getTimeInMillis()) / 3600000d, 0.111, false);
			times += calculator.getSunTimeAtIndexAsString(SunTimesList.EARLY_FAJR.getIndex());
		}
		return times;
	}

	@Test
	public void anotherDateRecomputesTheListForTheTwoDatesItSpans() throws Exception {
		MainActivity activity = start(Phone.placeAt(SunTimesList.DHUHR, 30));
		ListView list = activity.findViewById(R.id.DailyTimesList);
		String today = ((DailyTimeInterval) list.getAdapter().getItem(0)).getInterval();
		Calendar date = Calendar.getInstance();
		// Picking a date 180 days away makes the list differ from today's.
		date.add(Calendar.DAY_OF_YEAR, 180);

		activity.findViewById(R.id.DateSelectionButton).performClick();
		Phone.run(100);
		// the period's info dialog may come up over the picker: take the picker from its fragment
		DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A changed first interval is taken as the sign that the list was recomputed.
		Phone.until(() -> !((DailyTimeInterval) list.getAdapter().getItem(0)).getInterval().equals(today));

		SimpleDateFormat format = new SimpleDateFormat("d MMMM yyyy");
		String first = format.format(date.getTime());
		date.add(Calendar.DAY_OF_YEAR, 1);
		// The button shows the chosen date and the next day on two lines, in the default locale's
		// "d MMMM yyyy".
		assertEquals(first + "\n" + format.format(date.getTime()), ((TextView) activity.findViewById(R.id.DateSelectionButton)).getText());
	}

	@Test
	public void aTappedPeriodShowsItsInfoAndTheTimeLeftWhenStillAhead() {
		MainActivity activity = start(Phone.placeAt(SunTimesList.DHUHR, 30));
		ListView list = activity.findViewById(R.id.DailyTimesList);
		// With Dhuhr current, early Asr is still ahead, so its message starts with the time left.
		list.performItemClick(null, SunTimesList.EARLY_ASR.getIndex(), 0);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(activity.getString(R.string.EarlyAsr), dialog.getTitle());
		assertTrue(dialog.getMessage().toString(), dialog.getMessage().toString().matches(activity.getString(R.string.RemainingTime) + ": \\d\\d:\\d\\d\n\n"
				+ activity.getString(R.string.EarlyAsrInfo)));

		list.performItemClick(null, SunTimesList.SUNRISE.getIndex(), 0);
		// Sunrise is already past at Dhuhr, so its message is only the info text.
		assertEquals(activity.getString(R.string.SunriseInfo), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}

/*
 * Robolectric tests of the alarm path: Phone.alarm broadcasts to OnAlarmReceiver and runs the
 * SalahAwareX service it starts, and the tests then check notification 111 (prayer) or 11111
 * (alert), the alarms scheduled by request code, the alert file and the audio state. setUp resets
 * the clock and deletes the alert file, so no test sees alerts written by another. alarmAt() picks
 * the moment within a period through Phone.placeAt, and rings() writes the alert file before
 * sending the alarm.
 */
package info.meltanix.salahaware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import info.meltanix.core.essentials.IOEssentials;
import info.meltanix.salahaware.alert.AlertFunctions;
import info.meltanix.salahaware.suntime.SunTime;
import info.meltanix.salahaware.suntime.SunTimesList;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 9, 12, 15 and 16: the alarms that reach OnAlarmReceiver and the work SalahAwareX does for
 * them; with the rules for the notification's text, the skipped periods and the alert triggers.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	private SharedPreferences pref;

	private NotificationManager notifications;

	@Before
	public void setUp() {
		Phone.setClock();
		pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// Without this, an alert line written by an earlier test could ring or be rewritten here.
		AlertFunctions.file.delete();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Runs an alarm at latitude 30, the given minutes after the period began; returns notification 111's text. */
	private String alarmAt(SunTime period, int minutes, String... extras) {
		Phone.fix(Phone.LATITUDE, Phone.placeAt(period, minutes));
		// Clears old notifications, so a null result means this alarm posted none.
		notifications.cancelAll();
		// Waits until the service stops itself, so its notification and alarms are all in place.
		Phone.alarm(true, extras);
		Notification n = shadowOf(notifications).getNotification(111);
		return n == null ? null : shadowOf(n).getContentText().toString();
	}

	@Test
	public void aPrayerNotificationIsPostedAndTheNextAlarmsAreSet() {
		// Ten minutes into Dhuhr, the text is the Mark string.
		assertEquals(string(R.string.Mark), alarmAt(SunTimesList.DHUHR, 10));
		assertNotNull(Phone.scheduled(3)); // 45 minutes left
		assertNotNull(Phone.scheduled(4)); // next period
	}

	@Test
	public void theTextFollowsTheMinutesLeft() {
		String text = alarmAt(SunTimesList.EARLY_ISHA, -30); // late Maghrib, about 30 minutes left
		// The regex accepts 28 to 32 minutes, which leaves room for rounding of the placed
		// longitude and time spent running.
		assertTrue(text, text.matches(string(R.string.Only) + " (2[89]|3[0-2]) " + string(R.string.Minutes)));
		// Ten minutes before sunrise is the end of the morning prayer's time, which gets the
		// about-to-miss text.
		assertEquals(string(R.string.AboutToMissSalah), alarmAt(SunTimesList.SUNRISE, -10));
		// Asr counts as about to be missed from 47 minutes on
		assertEquals(string(R.string.AboutToMissSalah), alarmAt(SunTimesList.SUNSET, -40));
	}

	@Test
	public void skippedPeriodsGetNoNotification() {
		assertNull(alarmAt(SunTimesList.EARLY_ISHA, 5)); // skipped by default
		// commit() writes at once, so the service reads these flags on the next alarm.
		pref.edit().putBoolean("SkipEarlyAsr", true).putBoolean("SkipJumuahNotification", true).commit();
		assertNull(alarmAt(SunTimesList.EARLY_ASR, 5));
		String dhuhr = alarmAt(SunTimesList.DHUHR, 10);
		// With SkipJumuahNotification set, Dhuhr gets no notification only on Fridays, so the
		// expected null follows the real weekday.
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY, dhuhr == null);
	}

	@Test
	public void duringACallTheAlarmIsPostponedWithItsFlags() {
		// Postponing plus an off-hook call makes the alarm post nothing and reschedule itself.
		pref.edit().putBoolean("PostponeNotifications", true).commit();
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertNull(alarmAt(SunTimesList.DHUHR, 10, "isAlert"));
		// The alarm with request code 4 carries the original isAlert flag and an added
		// isPostponedAlert flag.
		Intent postponed = shadowOf(Phone.scheduled(4).operation).getSavedIntent();
		assertTrue(postponed.getBooleanExtra("isPostponedAlert", false));
		assertTrue(postponed.getBooleanExtra("isAlert", false));
	}

	/** Writes one alert and runs an alert alarm; returns whether notification 11111 rang. */
	private boolean rings(String alert, String... extras) {
		IOEssentials.write(alert, AlertFunctions.file);
		// Turns off prayer notifications, so only the alert can post, and resets LastAlertRing to
		// 0 so every call starts from the same stored state.
		pref.edit().putBoolean("SalahAware_Notifications", false).putLong("LastAlertRing", 0).commit();
		notifications.cancelAll();
		Phone.alarm(true, extras);
		return shadowOf(notifications).getNotification(11111) != null;
	}

	@Test
	public void anAlertRingsAtItsTimeAndAOnceOnlyAlertIsThenRemoved() {
		Phone.fix(Phone.LATITUDE, Phone.placeAt(SunTimesList.DHUHR, 10));
		// The first line rings and is removed from the file, and the second line is kept.
		assertTrue(rings("6;10;0;0\n12;0;0;0", "isAlert"));
		assertEquals("12;0;0;0", IOEssentials.readString(AlertFunctions.file));
		// For the kept line "12;0;0;0", the code is (12+2)*(0+1)*(0+2)+9876 = 14*1*2+9876 = 9904.
		assertNotNull(Phone.scheduled((12 + 2) * (0 + 1) * (0 + 2) + 9876)); // the next alert's alarm
	}

	@Test
	public void alertTriggersAndTolerance() {
		Phone.fix(Phone.LATITUDE, Phone.placeAt(SunTimesList.DHUHR, 10));
		// Built from today's DAY_OF_WEEK. For example, Monday (2) gives 5 + 7 % 7 = 5, and Sunday
		// (1) gives 5 + 6 = 11. Adding 7 gives a value that must not ring.
		int everyToday = 5 + (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
		assertTrue(rings("6;10;" + everyToday + ";0", "isAlert"));
		assertFalse(rings("6;10;" + (everyToday + 7) + ";0", "isAlert"));
		assertFalse(rings("6;5;1;0", "isAlert")); // 5 minutes off
		// The same line that missed by 5 minutes rings once the alarm is marked as postponed.
		assertTrue(rings("6;5;1;0", "isAlert", "isPostponedAlert"));
		assertFalse(rings("6;10;1;0")); // not an alert alarm
	}

	@Test
	public void restoresPutBackTheSavedVolumesAndRingerMode() {
		AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
		// Starts from silent, so switching to the saved vibrate mode shows the restore happened.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		pref.edit().putInt("AutoSilenceRingerMode", AudioManager.RINGER_MODE_VIBRATE).putInt("AutoSilenceMusicVolume", 5).commit();
		Phone.alarm(true, "isAutoSilence");
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// The volume-change restore works the same way, with its own keys and the notification
		// stream in place of music.
		pref.edit().putInt("volumeChangeRingerMode", AudioManager.RINGER_MODE_NORMAL).putInt("volumeChangeVol", 3).commit();
		Phone.alarm(true, "isVolumeChange");
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
	}
}

/*
 * Robolectric tests of the athan and the prayer being marked performed. A ShadowMediaPlayer create
 * listener collects every player made, and the tests follow the first player's state while they
 * change the call state, audio focus and preferences. maghribAthan() sets up an athan file with a
 * fixed duration, places the phone 5 minutes into early Maghrib and sends an alarm without waiting
 * for the service to stop. The last two tests start NotificationActivity directly, as a tap on the
 * notification would.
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
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import info.meltanix.core.essentials.IOEssentials;
import info.meltanix.salahaware.suntime.SunTimesList;
import info.meltanix.salat.recitation.RecitationConstants;
import info.meltanix.salat.recitation.imam.Imam;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 10 and 14: the athan with a prayer's notification, and the prayer marked performed. */
@RunWith(RobolectricTestRunner.class)
public class RecitationTest {

	private SharedPreferences pref;

	/**
	 * Filled in creation order by the listener set in setUp; state() reads index 0, so callers
	 * check that the list is not empty first.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() {
		Phone.setClock();
		pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		// Both streams start at 5, so later checks can tell a restored volume from a changed one.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
	}

	/** An audio file that plays for that long, on the phone's storage. */
	private static void audio(File file, int millis) {
		// Writes content so the file exists on storage, then registers its path with
		// ShadowMediaPlayer so a player built on it reports that duration.
		IOEssentials.write("mp3", file);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
	}

	private ShadowMediaPlayer.State state() {
		return shadowOf(players.get(0)).getState();
	}

	/** Sends the alarm in early Maghrib with the Maghrib athan on, its file playing for that long. */
	private SalahAwareX maghribAthan(int millis) {
		pref.edit().putBoolean("SalahAware_MaghribAthan", true).putString("imamMaghrib", "tok").commit();
		audio(RecitationConstants.getAthanFile("tok", "athanmaghrib"), millis);
		Phone.fix(Phone.LATITUDE, Phone.placeAt(SunTimesList.EARLY_MAGHRIB, 5));
		// Does not wait for the service to stop, because it keeps running while the athan plays.
		return Phone.alarm(false);
	}

	@Test
	public void theMaghribAthanPlaysAndPausesDuringACall() {
		maghribAthan(2000);
		// playing, at the default athan volume of 60 % (45 % for the player)
		Phone.until(() -> !players.isEmpty() && state() == ShadowMediaPlayer.State.STARTED && shadowOf(players.get(0)).getLeftVolume() == 0.45f);
		Notification n = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(111);
		// With the athan playing, notification 111 carries no sound of its own.
		assertNull(n.sound);

		TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		// A ringing call pauses the player, and going back to idle starts it again.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		Phone.until(() -> state() == ShadowMediaPlayer.State.PAUSED);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Phone.until(() -> state() == ShadowMediaPlayer.State.STARTED);

		pref.edit().putBoolean("SalahAware_PrayerPerformed", true).commit();
		// Marking the prayer performed must leave no imam alive.
		Phone.until(() -> Imam.getAliveImams().isEmpty());
	}

	@Test
	public void anotherAppsFocusEndsTheAthanWhenAllowed() {
		pref.edit().putBoolean("AllowAppsToStopAthan", true).commit();
		// A 60 s file keeps the athan playing while the focus loss is delivered.
		maghribAthan(60000);
		Phone.until(() -> !players.isEmpty() && state() == ShadowMediaPlayer.State.STARTED);
		AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
		// Calls the listener from the last focus request directly, as the system would when
		// another app takes focus.
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		// After the loss, no imam is left, the music volume is back at 5 and the player has
		// reached END.
		Phone.until(() -> Imam.getAliveImams().isEmpty() && audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 5);
		assertEquals(ShadowMediaPlayer.State.END, state());
	}

	@Test
	public void withoutTheOverrideTheMusicVolumeIsBackAfterTheAthan() {
		pref.edit().putBoolean("OverrideSystemMediaVolume", false).commit();
		SalahAwareX service = maghribAthan(2000);
		AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
		// While the athan plays, the music stream is raised to its maximum.
		Phone.until(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		pref.edit().putBoolean("SalahAware_PrayerPerformed", true).commit();
		Phone.until(() -> shadowOf(service).isStoppedBySelf());
		// Once the service has stopped after the prayer was marked, music is back at 5.
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void noAthanInTheEarlyMorning() {
		pref.edit().putBoolean("SalahAware_FajrAthan", true).putString("imamFajr", "tok").commit();
		audio(RecitationConstants.getAthanFile("tok", "athanfajr"), 2000);
		// Ten minutes into early morning, the Fajr athan is set up but must not play.
		Phone.fix(Phone.LATITUDE, Phone.placeAt(SunTimesList.EARLY_MORNING, 10));
		Phone.alarm(true);
		Notification n = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(111);
		// The notification keeps its own sound, and no player was ever created.
		assertNotNull(n.sound);
		assertTrue(players.isEmpty());
	}

	@Test
	public void tappingTheNotificationMarksThePrayerAndAutoSilenceMutes() {
		pref.edit().putBoolean("SalahAware_Alert2", true).putBoolean("AutoSilence", true).commit();
		// setup() runs onCreate, so the activity's work is done before the assertions.
		ActivityController<NotificationActivity> controller = Robolectric.buildActivity(NotificationActivity.class).setup();
		assertTrue(pref.getBoolean("SalahAware_PrayerPerformed", false));
		assertFalse(pref.getBoolean("SalahAware_Alert2", true));
		AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		// Auto-silence sets silent mode and schedules request code 19 carrying isAutoSilence, and
		// the activity finishes at once.
		assertTrue(shadowOf(Phone.scheduled(19).operation).getSavedIntent().getBooleanExtra("isAutoSilence", false));
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void theIqamaIsRecitedWhenSet() {
		pref.edit().putBoolean("SalahAware_Iqama", true).commit();
		audio(Imam.IQAMA, 2000);
		ActivityController<NotificationActivity> controller = Robolectric.buildActivity(NotificationActivity.class).setup();
		Phone.until(() -> !players.isEmpty() && state() == ShadowMediaPlayer.State.STARTED);
		// With the iqama on, the activity finishes only once the iqama is playing, and then shows
		// the AfterIqama toast.
		Phone.until(() -> controller.get().isFinishing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.AfterIqama), ShadowToast.getTextOfLatestToast());
	}
}

/*
 * Robolectric tests that launch MainActivity through Phone and check what the settings, toggles,
 * first run, boot, title links, prompts and ads leave behind: default SharedPreferences values,
 * alarms found by request code (11, 22, 1111), notifications, toasts, dialogs and started intents.
 * Most tests call start, which sets the clock, fixes the location at the given latitude and
 * longitude 28.97, launches the activity and waits for the daily list. tearDown closes any
 * controller still held, so a test that closes its own must clear the field.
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
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 7, 8, 13, 16, 18 and 19: the settings, the notification and alert toggles, the first run,
 * the title bar's links, the rating prompt, the high latitude warning and the ads.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private ActivityController<MainActivity> controller;

	private MainActivity activity;

	private SharedPreferences pref;

	@Before
	public void setUp() {
		pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// Null when the test never launched the activity, as in the boot test.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private void start(double latitude) {
		Phone.setClock();
		Phone.fix(latitude, 28.97);
		controller = Phone.launch();
		activity = controller.get();
		// A list of 16 rows is the condition every start waits for before touching the views.
		Phone.until(() -> ((ListView) activity.findViewById(R.id.DailyTimesList)).getAdapter().getCount() == 16);
	}

	@Test
	public void settingsAreStoredEnableTheirViewsAndAreRestored() {
		start(41.01);
		((TabHost) activity.findViewById(R.id.TabHost)).setCurrentTab(2);
		// Tab 2 holds these settings; the click stores AutoSilence and enables the length spinner
		// that depends on it.
		activity.findViewById(R.id.CheckBox_AutoSilence).performClick();
		assertTrue(pref.getBoolean("AutoSilence", false));
		assertTrue(activity.findViewById(R.id.Spinner_AutoSilenceLength).isEnabled());
		activity.findViewById(R.id.CheckBox_OverrideSystemMediaVolume).performClick();
		// getBoolean defaults to true here, so false can only come from the click storing it;
		// turning the override off also disables the volume spinner.
		assertFalse(pref.getBoolean("OverrideSystemMediaVolume", true));
		assertFalse(activity.findViewById(R.id.Spinner_AthanVolume).isEnabled());
		((Spinner) activity.findViewById(R.id.S_FajrAthan)).setSelection(4);
		// Gives the spinner's selection listener time to run before imamFajr is read; position 4
		// is stored as "tok".
		Phone.run(200);
		assertEquals("tok", pref.getString("imamFajr", ""));

		// Relaunching checks that each setting and the enabled state it drives come back from the
		// preferences.
		controller.pause().stop().destroy();
		start(41.01);
		assertTrue(((CheckBox) activity.findViewById(R.id.CheckBox_AutoSilence)).isChecked());
		assertFalse(activity.findViewById(R.id.Spinner_AthanVolume).isEnabled());
		assertEquals(4, ((Spinner) activity.findViewById(R.id.S_FajrAthan)).getSelectedItemPosition());
	}

	@Test
	public void theTogglesSetAndCancelTheirAlarmsAndNotifications() {
		start(41.01);
		NotificationManager notifications = activity.getSystemService(NotificationManager.class);
		Notification n = new Notification();
		// Ids 111 and 11111 are posted first so that the toggles cancelling them can be observed.
		notifications.notify(111, n);
		notifications.notify(11111, n);

		// Off must cancel notification 111 and alarm 11; on re-arms alarm 11 toward
		// OnAlarmReceiver.
		activity.findViewById(R.id.NotificationsToggle).performClick(); // off
		assertNull(shadowOf(notifications).getNotification(111));
		assertNull(Phone.scheduled(11));
		activity.findViewById(R.id.NotificationsToggle).performClick(); // on
		assertEquals(OnAlarmReceiver.class.getName(), shadowOf(Phone.scheduled(11).operation).getSavedIntent().getComponent().getClassName());

		// The alerts toggle does the same for notification 11111 and alarm 22, whose re-armed
		// intent carries isAlert true.
		activity.findViewById(R.id.AlertsToggle).performClick(); // off
		assertNull(shadowOf(notifications).getNotification(11111));
		assertNull(Phone.scheduled(22));
		activity.findViewById(R.id.AlertsToggle).performClick(); // on
		assertTrue(shadowOf(Phone.scheduled(22).operation).getSavedIntent().getBooleanExtra("isAlert", false));
	}

	@Test
	public void theFirstRunSchedulesTheAlarms() {
		start(41.01);
		// Alarm 1111 repeats every 15 min, 900000 ms, and clearing SalahAware_FreshInstall keeps
		// the next launch from counting as a first run.
		Phone.until(() -> Phone.scheduled(1111) != null);
		assertEquals(15 * 60 * 1000, Phone.scheduled(1111).interval);
		assertNotNull(Phone.scheduled(11));
		assertFalse(pref.getBoolean("SalahAware_FreshInstall", true));
	}

	@Test
	public void rightAfterBootTheFirstAlarmWaitsForTwoMinutesOfUptime() {
		// No activity runs: the boot broadcast alone arms alarm 11 at 120000 ms without isAlert,
		// and alarm 1111 one interval later, at 1020000 ms.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(120000, Phone.scheduled(11).triggerAtTime);
		assertFalse(shadowOf(Phone.scheduled(11).operation).getSavedIntent().hasExtra("isAlert"));
		assertEquals(120000 + 15 * 60 * 1000, Phone.scheduled(1111).triggerAtTime);
	}

	@Test
	public void linksTheRatingPromptAndTheHighLatitudeWarning() {
		// Run count 5 plus latitude 65 brings up both the high latitude toast and the rating
		// dialog within four seconds, and each sets its preference.
		pref.edit().putInt("SalahAware_RunCount", 5).commit();
		start(65);
		Phone.run(4000);
		assertEquals(activity.getString(R.string.HighLat), ShadowToast.getTextOfLatestToast());
		assertTrue(pref.getBoolean("HighLatWarning", false));
		assertEquals(activity.getString(R.string.RateApp), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(pref.getBoolean("rated", false));

		activity.findViewById(R.id.title_icon).performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=info.meltanix.salahaware", market.getDataString());
		activity.findViewById(R.id.title_bar_website).performClick();
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://search"));
	}

	@Test
	public void theBannerIsShownAndTheInterstitialOnceADayAfterTheThirdRun() {
		// The run count starts at 1 and each launch adds one, so pass 1 waits for 2. Toasts are
		// reset before closing because the interstitial's "Ad" toast comes as the activity closes.
		// Pass 3 shows it, passes 4 and 5 fall within a day of that, and pass 6 backdates
		// InterstitialLastRun by 25 hours so it shows again.
		for (int run = 1; run <= 6; run++) {
			if (run == 6)
				pref.edit().putLong("InterstitialLastRun", System.currentTimeMillis() - 25 * 3600000L).commit();
			long lastShown = pref.getLong("InterstitialLastRun", 0);
			int count = run + 1;
			start(41.01);
			assertTrue(((ViewGroup) activity.findViewById(R.id.DfpAD)).getChildAt(0) instanceof PublisherAdView);
			Phone.until(() -> pref.getInt("SalahAware_RunCount", 1) == count);
			ShadowToast.reset();
			controller.pause().stop().destroy();
			controller = null;
			boolean shown = run == 3 || run == 6;
			assertEquals(shown, ShadowToast.showedToast("Ad"));
			// InterstitialLastRun moves exactly when the ad is shown.
			assertEquals(shown, pref.getLong("InterstitialLastRun", 0) != lastShown);
		}
	}
}

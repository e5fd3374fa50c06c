/*
 * Main screen of a prayer-time app that shows the day's sun-time intervals, a live countdown to
 * the next sun time and to the end of the current salat, and tabs of settings and alerts stored in
 * SharedPreferences. onCreate restores every control from preferences and attaches listeners that
 * write each change back. Each resume calls restart(), which clears the screen and calls
 * updateAll(). That starts a worker thread that finds a location and altitude, builds the default
 * (device, today) and dynamic (chosen date and location) schedules, then refreshes the labels
 * about once a second until onPause sets activityStopped. Static fields such as context,
 * dateSelectionButton, dynamicCalendar and currentSunTime are shared with the dialogs and other
 * classes, and volatile flags coordinate the UI thread with the workers.
 */
package info.meltanix.salahaware;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.format.Time;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import info.meltanix.core.essentials.IOEssentials;
import info.meltanix.core.essentials.LocaleEssentialsAndroid;
import info.meltanix.core.essentials.SystemEssentialsAndroid;
import info.meltanix.core.essentials.UIEssentialsAndroid;
import info.meltanix.core.toolkit.Validator;
import info.meltanix.salahaware.alert.AddAlertDialog;
import info.meltanix.salahaware.alert.AlertFunctions;
import info.meltanix.salahaware.alert.AlertListAdapter;
import info.meltanix.salahaware.alert.SalahAwareAlert;
import info.meltanix.salahaware.suntime.DailyTimeInterval;
import info.meltanix.salahaware.suntime.SunTime;
import info.meltanix.salahaware.suntime.SunTimesCalculator;
import info.meltanix.salahaware.suntime.SunTimesList;
import info.meltanix.salahaware.time.TimeArithmetics;
import info.meltanix.salahaware.time.TimeFormatter;
import info.meltanix.salat.recitation.imam.Imam;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends FragmentActivity implements DynamicLocationSelectionDialog.DynamicLocationSelectionListener, LocationInputDialog.LocationInputDialogListener, AddAlertDialog.AddAlertListener
{
	/**
	 * Polled by the worker loops in updateAll, every 10 ms while ticking and every 500 ms while
	 * waiting. Setting it true ends them. onPause and Force Refresh set it, restart clears it, and
	 * rateApp checks it before showing its dialog.
	 */
	private volatile boolean activityStopped = false;
	/**
	 * One shared editor from pref used by most listeners. apply() writes in the background and
	 * commit() writes at once. Several methods create a local editor that hides this one.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * Its label doubles as the "schedule is today" flag. It reads R.string.Today after restart and
	 * a formatted two-line date after a pick. isScheduleForToday and several Today checks compare
	 * against that text.
	 */
	private static Button dateSelectionButton;
	private ListView dailyTimesList;
	/**
	 * Built for the stored device location and the current day, and drives the countdown labels.
	 */
	private SunTimesCalculator defaultTimesCalculator;
	/**
	 * Built for whatever dynamicCalendar and the selected location say, and feeds the daily list
	 * and the remaining-time text in showSunTimeInfo.
	 */
	private SunTimesCalculator dynamicTimesCalculator;
	private TextView currentTime, currentSalatTime;
	/**
	 * Application context set in onCreate and handed out by getAppContext. It stays null until the
	 * first onCreate has run.
	 */
	private static Context context;
	private Handler handler;
	private SharedPreferences pref;
	private Time now;
	/**
	 * Day shown in the daily list. restart resets it to now and the date picker sets it.
	 * setDynamicTimes_ moves it back one day when today's early Fajr has not arrived yet.
	 */
	protected static Calendar dynamicCalendar;
	/**
	 * Sun time the clock is currently in according to defaultTimesCalculator. The ticking loop
	 * replaces it every second, and showSunTimeInfo compares list positions against its index.
	 */
	protected static SunTime currentSunTime;
	private Calendar defaultCalendar;
	/**
	 * Device coordinates used for the default schedule, written by the worker and by
	 * onLocationSelected. 0.111 in both means no location is known. altitude holds getAltitude's
	 * result, which is also 0.111 when unknown.
	 */
	private double lat = 0, lon = 0, altitude;
	/**
	 * altitudeUpdate true means the stored altitude is fresh; its negation is passed as the rough
	 * flag to the calculators. locationSelected releases the worker's wait loop. locationUpdate,
	 * set after a new device fix is stored, makes getAltitude fetch at once. forceRefresh makes
	 * getLastLocation ask for a new fix and the worker re-arm the notification alarm.
	 */
	private volatile boolean notifications = true, calendarShown = false, altitudeUpdate = true, locationSelected = false, locationUpdate = false, forceRefresh = false;
	protected static boolean useCurrentLocation = true; // false when a custom location is used
	/**
	 * Stays null on ad-free installs, and onDestroy checks for that before showing it.
	 */
	private InterstitialAd interstitial = null;

	private PublisherAdView adView;

	/**
	 * Runs on every return to the activity, so each resume rebuilds the screen and starts a fresh
	 * worker through restart().
	 */
	@Override
	public void onResumeFragments()
	{
		super.onResumeFragments();
		restart();
	}

	/**
	 * Works only after onCreate has filled the static button and context. It is true while the
	 * label still reads Today, that is, until a date is picked.
	 */
	protected static boolean isScheduleForToday()
	{
		return dateSelectionButton.getText().equals(context.getResources().getString(R.string.Today));
	}

	/**
	 * Order matters here. The UI is blanked and both selection buttons are disabled until the
	 * worker enables them again once the times exist. The label and dynamicCalendar are reset
	 * before updateAll so the new worker treats the schedule as today.
	 */
	private void restart()
	{
		activityStopped = false;
		altitudeUpdate = true;
		currentSalatTime.setText("");
		currentTime.setText(getResources().getString(R.string.LOADING));

		dailyTimesList.setAdapter(new DailyTimesListAdapter(this, R.layout.daily_times, new ArrayList<DailyTimeInterval>()));
		dateSelectionButton.setEnabled(false);
		((Button) findViewById(R.id.DynamicLocationSelectionButton)).setEnabled(false);

		refreshAlerts(); // does nothing if AlertFunctions.getAlerts() returns null

		// Any date picked before pausing is dropped here, and each resume starts again from today.
		dateSelectionButton.setText(getResources().getString(R.string.Today));
		dynamicCalendar = Calendar.getInstance();
		if (adView != null)
		{
			adView.resume();
		}

		// Starts a new worker thread on each call. The previous one has to have seen
		// activityStopped first, which onPause provides.
		updateAll();
	}

	@Override
	protected void onPause()
	{
		// Set before super.onPause so the ticking loop exits within one 10 ms sleep step.
		activityStopped = true;
		if (adView != null)
		{
			adView.pause();
		}
		super.onPause();
	}

	/**
	 * Frees the banner first. The interstitial is shown only when the run count is above 3, an ad
	 * has loaded, and at least 24 * 3600000 = 86,400,000 ms have passed since the last showing.
	 * The new timestamp is committed before show() so it counts even if showing fails.
	 */
	@Override
	public void onDestroy()
	{
		destroyAd();
		if (pref.getInt("SalahAware_RunCount", 0) > 3 && interstitial != null && interstitial.isLoaded() && System.currentTimeMillis() - pref.getLong("InterstitialLastRun", 0) >= 24 * 3600000)
		{
			editor.putLong("InterstitialLastRun", System.currentTimeMillis());
			editor.commit();
			interstitial.show();
		}

		super.onDestroy();
	}

	/**
	 * Detaches the banner from its parent layout before destroying it.
	 */
	private void destroyAd()
	{
		if (adView != null)
		{
			ViewGroup viewGroup = (ViewGroup) adView.getParent();
			if (viewGroup != null)
			{
				viewGroup.removeView(adView);
			}
			adView.destroy();
		}
	}

	/**
	 * Sets up the custom title bar, restores every control from preferences, attaches the
	 * listeners that persist changes, builds the four tabs, and loads ads for installs that are
	 * not ad-free. Loading the schedule is left to onResumeFragments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// requestWindowFeature has to come before setContentView, which is why it is placed ahead
		// of super.onCreate and the layout.
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		if (customTitleSupported)
		{
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);

			// -1000 marks "id not found" in case the reflective lookup of the platform's internal
			// title container fails. The padding tweak is then skipped.
			int titleContainerId = -1000;
			try
			{
				titleContainerId = (Integer) Class.forName("com.android.internal.R$id").getField("title_container").get(null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (titleContainerId != -1000)
			{
				ViewGroup vg = (ViewGroup) getWindow().findViewById(titleContainerId);
				if (vg != null)
				{
					vg.setPadding(0, 0, 0, 0);
				}
			}
		}

		// Static fields are filled here so that static helpers and other classes can use them
		// afterwards.
		context = getApplicationContext();
		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = pref.edit();

		dynamicCalendar = Calendar.getInstance();

		dateSelectionButton = (Button) findViewById(R.id.DateSelectionButton);

		dailyTimesList = (ListView) findViewById(R.id.DailyTimesList);

		currentTime = (TextView) findViewById(R.id.CurrentTime);
		currentSalatTime = (TextView) findViewById(R.id.CurrentSalatTime);

		// Controls are restored with setChecked before any change listener is attached further
		// down, so restoring them writes nothing back. Toggle text is green (#339933) when on and
		// red (#C80000) when off.
		notifications = pref.getBoolean("SalahAware_Notifications", true);
		ToggleButton toggle = (ToggleButton) findViewById(R.id.NotificationsToggle);
		toggle.setChecked(notifications);
		if (notifications)
		{
			toggle.setTextColor(Color.parseColor("#339933"));
		}
		else
		{
			toggle.setTextColor(Color.parseColor("#C80000"));
		}

		// The same local variable is reused for the alerts toggle, whose key defaults to enabled.
		toggle = (ToggleButton) findViewById(R.id.AlertsToggle);
		toggle.setChecked(pref.getBoolean("AlertsEnabled", true));
		if (toggle.isChecked())
		{
			toggle.setTextColor(Color.parseColor("#339933"));
		}
		else
		{
			toggle.setTextColor(Color.parseColor("#C80000"));
		}

		((CheckBox) findViewById(R.id.CheckBox_FajrAthan)).setChecked(pref.getBoolean("SalahAware_FajrAthan", false));
		((CheckBox) findViewById(R.id.CheckBox_DhuhrAthan)).setChecked(pref.getBoolean("SalahAware_DhuhrAthan", false));
		((CheckBox) findViewById(R.id.CheckBox_AsrAthan)).setChecked(pref.getBoolean("SalahAware_AsrAthan", false));
		((CheckBox) findViewById(R.id.CheckBox_MaghribAthan)).setChecked(pref.getBoolean("SalahAware_MaghribAthan", false));
		((CheckBox) findViewById(R.id.CheckBox_IshaAthan)).setChecked(pref.getBoolean("SalahAware_IshaAthan", false));
		((CheckBox) findViewById(R.id.CheckBox_Iqama)).setChecked(pref.getBoolean("SalahAware_Iqama", false));
		((CheckBox) findViewById(R.id.CheckBox_PostponeNotifications)).setChecked(pref.getBoolean("PostponeNotifications", false));
		((CheckBox) findViewById(R.id.CheckBox_OverrideSystemMediaVolume)).setChecked(pref.getBoolean("OverrideSystemMediaVolume", true));
		((CheckBox) findViewById(R.id.CheckBox_PostponeAsr)).setChecked(pref.getBoolean("SkipEarlyAsr", false));
		((CheckBox) findViewById(R.id.CheckBox_PostponeIsha)).setChecked(pref.getBoolean("SkipEarlyIsha", true));
		((CheckBox) findViewById(R.id.CheckBox_IgnoreSilenceMode)).setChecked(pref.getBoolean("IgnoreSilenceMode", false));
		((CheckBox) findViewById(R.id.CheckBox_MaximizeVolumeOnLastNotification)).setChecked(pref.getBoolean("MaximizeVolumeOnLastNotification", true));
		((CheckBox) findViewById(R.id.CheckBox_RequestInteractionOnLastNotification)).setChecked(pref.getBoolean("RequestInteractionOnLastNotification", true));
		((CheckBox) findViewById(R.id.CheckBox_OverrideSystemMediaVolumeAlerts)).setChecked(pref.getBoolean("OverrideSystemMediaVolumeAlerts", true));
		((CheckBox) findViewById(R.id.CheckBox_IgnoreSilenceModeAlerts)).setChecked(pref.getBoolean("IgnoreSilenceModeAlerts", false));

		((Spinner) findViewById(R.id.S_FajrAthan)).setSelection(pref.getInt("imamFajr_", 0));
		((Spinner) findViewById(R.id.S_DhuhrAthan)).setSelection(pref.getInt("imamDhuhr_", 0));
		((Spinner) findViewById(R.id.S_AsrAthan)).setSelection(pref.getInt("imamAsr_", 0));
		((Spinner) findViewById(R.id.S_MaghribAthan)).setSelection(pref.getInt("imamMaghrib_", 0));
		((Spinner) findViewById(R.id.S_IshaAthan)).setSelection(pref.getInt("imamIsha_", 0));
		((Spinner) findViewById(R.id.Spinner_AthanVolume)).setSelection(pref.getInt("AthanVolume", 2));
		((Spinner) findViewById(R.id.Spinner_FajrAthanVolume)).setSelection(pref.getInt("FajrAthanVolume", 3));
		((Spinner) findViewById(R.id.Spinner_AlertVolume)).setSelection(pref.getInt("AlertVolume", 1));

		((CheckBox) findViewById(R.id.CheckBox_AlertVibration)).setChecked(pref.getBoolean("AlertVibration", true));
		((CheckBox) findViewById(R.id.CheckBox_NotificationVibration)).setChecked(pref.getBoolean("NotificationVibration", true));
		((CheckBox) findViewById(R.id.CheckBox_PauseAthanDuringPhoneCalls)).setChecked(pref.getBoolean("PauseAthanDuringPhoneCalls", true));

		((CheckBox) findViewById(R.id.CheckBox_AutoSilence)).setChecked(pref.getBoolean("AutoSilence", false));
		((CheckBox) findViewById(R.id.CheckBox_AllowAppsToStopAthan)).setChecked(pref.getBoolean("AllowAppsToStopAthan", false));
		((Spinner) findViewById(R.id.Spinner_AutoSilenceLength)).setSelection(pref.getInt("AutoSilenceLength", 2));

		((CheckBox) findViewById(R.id.CheckBox_RequestFocusAthan)).setChecked(pref.getBoolean("RequestFocusAthan", true));

		((CheckBox) findViewById(R.id.CheckBox_SkipJumuahNotification)).setChecked(pref.getBoolean("SkipJumuahNotification", false));

		// The auto-silence length spinner is usable only while AutoSilence is on. The AutoSilence
		// listener keeps it in step later.
		if (!pref.getBoolean("AutoSilence", false))
		{
			((Spinner) findViewById(R.id.Spinner_AutoSilenceLength)).setEnabled(false);
		}

		// With system media volume not overridden, the volume spinners and the checkboxes that
		// depend on them are greyed out. The OverrideSystemMediaVolume listener applies the same
		// set of controls both ways.
		if (!pref.getBoolean("OverrideSystemMediaVolume", true))
		{
			((Spinner) findViewById(R.id.Spinner_AthanVolume)).setEnabled(false);
			((Spinner) findViewById(R.id.Spinner_FajrAthanVolume)).setEnabled(false);

			((TextView) findViewById(R.id.TextView_AthanVolume)).setEnabled(false);
			((TextView) findViewById(R.id.TextView_FajrAthanVolume)).setEnabled(false);

			((CheckBox) findViewById(R.id.CheckBox_MaximizeVolumeOnLastNotification)).setEnabled(false);
			((CheckBox) findViewById(R.id.CheckBox_IgnoreSilenceMode)).setEnabled(false);
			((CheckBox) findViewById(R.id.CheckBox_NotificationVibration)).setEnabled(false);
		}

		// Same dependency for the alert controls, kept in step by the
		// OverrideSystemMediaVolumeAlerts listener.
		if (!pref.getBoolean("OverrideSystemMediaVolumeAlerts", true))
		{
			((Spinner) findViewById(R.id.Spinner_AlertVolume)).setEnabled(false);
			((TextView) findViewById(R.id.TextView_AlertVolume)).setEnabled(false);
			((CheckBox) findViewById(R.id.CheckBox_IgnoreSilenceModeAlerts)).setEnabled(false);
			((CheckBox) findViewById(R.id.CheckBox_AlertVibration)).setEnabled(false);
		}

		// setup() is needed before addTab because this TabHost is not hosted by a TabActivity.
		TabHost tabs = (TabHost) findViewById(R.id.TabHost);
		tabs.setup();

		TabHost.TabSpec spec = tabs.newTabSpec("tab1");
		spec.setContent(R.id.Tab_Settings);
		spec.setIndicator(getResources().getString(R.string.SETTINGS));
		tabs.addTab(spec);

		spec = tabs.newTabSpec("tab2");
		spec.setContent(R.id.Tab_DailyTimes);
		spec.setIndicator(getResources().getString(R.string.DailyTimes));
		tabs.addTab(spec);

		spec = tabs.newTabSpec("tab3");
		spec.setContent(R.id.Tab_NotificationsAndAthan);
		spec.setIndicator(getResources().getString(R.string.NotificationsAndAthan));
		tabs.addTab(spec);

		spec = tabs.newTabSpec("tab4");
		spec.setContent(R.id.Tab_Alerts);
		spec.setIndicator(getResources().getString(R.string.Alerts));
		tabs.addTab(spec);

		// Height of 36 dp converted to pixels and rounded, then applied to each of the four tab
		// headers.
		int tabHeight = Math.round(UIEssentialsAndroid.dpToPx(MainActivity.context, 36));
		tabs.getTabWidget().getChildAt(0).getLayoutParams().height = tabHeight; // make tab header lower
		tabs.getTabWidget().getChildAt(1).getLayoutParams().height = tabHeight;
		tabs.getTabWidget().getChildAt(2).getLayoutParams().height = tabHeight;
		tabs.getTabWidget().getChildAt(3).getLayoutParams().height = tabHeight;
		// Index 1 is the daily times tab, so the schedule is what opens first.
		tabs.setCurrentTab(1);

		// Created on the UI thread, so every postDelayed below runs there.
		handler = new Handler();

		((Button) findViewById(R.id.title_bar_website)).setOnClickListener(new View.OnClickListener()
		{
			// Opens the store search for the publisher's apps through a market: URI.
			public void onClick(View v)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://search?q=pub:examplepublisher"));
				startActivity(intent);
			}
		});

		((ImageButton) findViewById(R.id.title_icon)).setOnClickListener(new View.OnClickListener()
		{
			// Opens this package's own page in the store.
			public void onClick(View v)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + getPackageName()));
				startActivity(intent);
			}
		});

		((CheckBox) findViewById(R.id.CheckBox_RequestFocusAthan)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Each checkbox listener from here on mirrors its box into the same key that
				// onCreate restores from.
				editor.putBoolean("RequestFocusAthan", isChecked);
				editor.apply();
			}
		});

		((CheckBox) findViewById(R.id.CheckBox_SkipJumuahNotification)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				editor.putBoolean("SkipJumuahNotification", isChecked);
				editor.apply();
			}
		});

		((CheckBox) findViewById(R.id.CheckBox_RequestInteractionOnLastNotification)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				editor.putBoolean("RequestInteractionOnLastNotification", isChecked);
				editor.apply();
			}
		});

		((CheckBox) findViewById(R.id.CheckBox_PostponeAsr)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				editor.putBoolean("SkipEarlyAsr", isChecked);
				editor.apply();
			}
		});

		((CheckBox) findViewById(R.id.CheckBox_PostponeIsha)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				editor.putBoolean("SkipEarlyIsha", isChecked);
				editor.apply();
			}
		});

		((CheckBox) findViewById(R.id.CheckBox_AllowAppsToStopAthan)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				editor.putBoolean("AllowAppsToStopAthan", isChecked);
				editor.apply();
			}
		});

		((CheckBox) findViewById(R.id.CheckBox_AutoSilence)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				((Spinner) findViewById(R.id.Spinner_AutoSilenceLength)).setEnabled(isChecked);
				// Written after the spinner is enabled or disabled, so the screen and the stored
				// flag change together.
				editor.putBoolean("AutoSilence", isChecked);
				editor.apply();
			}
		});

		((CheckBox) findViewById(R.id.CheckBox_NotificationVibration)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				editor.putBoolean("NotificationVibration", isChecked);
				editor.apply();
			}
		});

		((CheckBox) findViewById(R.id.CheckBox_AlertVibration)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				editor.putBoolean("AlertVibration", isChecked);
				editor.apply();
			}
		});

		((CheckBox) findViewById(R.id.CheckBox_PauseAthanDuringPhoneCalls)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				editor.putBoolean("PauseAthanDuringPhoneCalls", isChecked);
				editor.apply();
			}
		});

		((CheckBox) findViewById(R.id.CheckBox_FajrAthan)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				editor.putBoolean("SalahAware_FajrAthan", isChecked);
				editor.apply();
			}
		});

		((CheckBox) findViewById(R.id.CheckBox_DhuhrAthan)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				editor.putBoolean("SalahAware_DhuhrAthan", isChecked);
				editor.apply();
			}
		});

		((CheckBox) findViewById(R.id.CheckBox_AsrAthan)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				editor.putBoolean("SalahAware_AsrAthan", isChecked);
				editor.apply();
			}
		});

		((CheckBox) findViewById(R.id.CheckBox_MaghribAthan)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				editor.putBoolean("SalahAware_MaghribAthan", isChecked);
				editor.apply();
			}
		});

		((CheckBox) findViewById(R.id.CheckBox_IshaAthan)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				editor.putBoolean("SalahAware_IshaAthan", isChecked);
				editor.apply();
			}
		});

		((CheckBox) findViewById(R.id.CheckBox_Iqama)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Turning Iqama on while Imam.IQAMA reports no existing file also sets
				// SalahAware_IqamaDownload once. Turning it off leaves that flag as it was. Both
				// keys go out in the same apply().
				if (isChecked && !Imam.IQAMA.exists() && !pref.getBoolean("SalahAware_IqamaDownload", false))
				{
					editor.putBoolean("SalahAware_IqamaDownload", true);
				}

				editor.putBoolean("SalahAware_Iqama", isChecked);
				editor.apply();
			}
		});

		((CheckBox) findViewById(R.id.CheckBox_PostponeNotifications)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				editor.putBoolean("PostponeNotifications", isChecked);
				editor.apply();
			}
		});

		((CheckBox) findViewById(R.id.CheckBox_OverrideSystemMediaVolume)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				((Spinner) findViewById(R.id.Spinner_AthanVolume)).setEnabled(isChecked);
				((Spinner) findViewById(R.id.Spinner_FajrAthanVolume)).setEnabled(isChecked);

				((TextView) findViewById(R.id.TextView_AthanVolume)).setEnabled(isChecked);
				((TextView) findViewById(R.id.TextView_FajrAthanVolume)).setEnabled(isChecked);

				((CheckBox) findViewById(R.id.CheckBox_MaximizeVolumeOnLastNotification)).setEnabled(isChecked);
				((CheckBox) findViewById(R.id.CheckBox_IgnoreSilenceMode)).setEnabled(isChecked);
				((CheckBox) findViewById(R.id.CheckBox_NotificationVibration)).setEnabled(isChecked);

				// Applies the same enable rule that onCreate uses at startup, so the greyed
				// controls match the stored choice.
				editor.putBoolean("OverrideSystemMediaVolume", isChecked);
				editor.apply();
			}
		});

		((CheckBox) findViewById(R.id.CheckBox_IgnoreSilenceMode)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				editor.putBoolean("IgnoreSilenceMode", isChecked);
				editor.apply();
			}
		});

		((CheckBox) findViewById(R.id.CheckBox_OverrideSystemMediaVolumeAlerts)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				((Spinner) findViewById(R.id.Spinner_AlertVolume)).setEnabled(isChecked);
				((TextView) findViewById(R.id.TextView_AlertVolume)).setEnabled(isChecked);
				((CheckBox) findViewById(R.id.CheckBox_IgnoreSilenceModeAlerts)).setEnabled(isChecked);
				((CheckBox) findViewById(R.id.CheckBox_AlertVibration)).setEnabled(isChecked);

				// Alert counterpart of the media-volume rule, stored after the dependent controls
				// are updated.
				editor.putBoolean("OverrideSystemMediaVolumeAlerts", isChecked);
				editor.apply();
			}
		});

		((CheckBox) findViewById(R.id.CheckBox_IgnoreSilenceModeAlerts)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				editor.putBoolean("IgnoreSilenceModeAlerts", isChecked);
				editor.apply();
			}
		});

		((CheckBox) findViewById(R.id.CheckBox_MaximizeVolumeOnLastNotification)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				editor.putBoolean("MaximizeVolumeOnLastNotification", isChecked);
				editor.apply();
			}
		});

		((Spinner) findViewById(R.id.S_FajrAthan)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Stores two values: the reciter path from getReciterPath under "imamFajr", and
				// the raw position under "imamFajr_", which onCreate restores. Position 2 gives
				// "sahin", and position 0 gives "?".
				editor.putString("imamFajr", getReciterPath(((Spinner) findViewById(R.id.S_FajrAthan)).getSelectedItemPosition()));
				editor.putInt("imamFajr_", ((Spinner) findViewById(R.id.S_FajrAthan)).getSelectedItemPosition());
				editor.apply();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		((Spinner) findViewById(R.id.S_DhuhrAthan)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Same pair of keys for Dhuhr. The other prayer spinners follow the same pattern.
				editor.putString("imamDhuhr", getReciterPath(((Spinner) findViewById(R.id.S_DhuhrAthan)).getSelectedItemPosition()));
				editor.putInt("imamDhuhr_", ((Spinner) findViewById(R.id.S_DhuhrAthan)).getSelectedItemPosition());
				editor.apply();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		((Spinner) findViewById(R.id.S_AsrAthan)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				editor.putString("imamAsr", getReciterPath(((Spinner) findViewById(R.id.S_AsrAthan)).getSelectedItemPosition()));
				editor.putInt("imamAsr_", ((Spinner) findViewById(R.id.S_AsrAthan)).getSelectedItemPosition());
				editor.apply();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		((Spinner) findViewById(R.id.S_MaghribAthan)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				editor.putString("imamMaghrib", getReciterPath(((Spinner) findViewById(R.id.S_MaghribAthan)).getSelectedItemPosition()));
				editor.putInt("imamMaghrib_", ((Spinner) findViewById(R.id.S_MaghribAthan)).getSelectedItemPosition());
				editor.apply();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		((Spinner) findViewById(R.id.S_IshaAthan)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				editor.putString("imamIsha", getReciterPath(((Spinner) findViewById(R.id.S_IshaAthan)).getSelectedItemPosition()));
				editor.putInt("imamIsha_", ((Spinner) findViewById(R.id.S_IshaAthan)).getSelectedItemPosition());
				editor.apply();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		((Spinner) findViewById(R.id.Spinner_AthanVolume)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The spinner position itself is stored, not a volume level, and onCreate restores
				// it as a position. The alert volume and auto-silence length spinners do the same.
				editor.putInt("AthanVolume", position);
				editor.apply();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		((Spinner) findViewById(R.id.Spinner_FajrAthanVolume)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				editor.putInt("FajrAthanVolume", position);
				editor.apply();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		((Spinner) findViewById(R.id.Spinner_AlertVolume)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				editor.putInt("AlertVolume", position);
				editor.apply();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		((Spinner) findViewById(R.id.Spinner_AutoSilenceLength)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				editor.putInt("AutoSilenceLength", position);
				editor.apply();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// List positions are used as SunTimesList indices, so row order has to match that list.
		dailyTimesList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				showSunTimeInfo(position);
			}
		});

		// Focus goes to the list so the daily times tab starts focused.
		dailyTimesList.requestFocus();

		// Only installs that are not ad-free get ads. The banner is added to the DfpAD layout and
		// loaded at once. The interstitial is preloaded here so it can be shown in onDestroy.
		if (!SystemEssentialsAndroid.isAdFree(MainActivity.context))
		{
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.DfpAD);
			adView = new PublisherAdView(this);
			adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
			adView.setAdSizes(AdSize.SMART_BANNER);
			layout.addView(adView);
			adView.loadAd(new PublisherAdRequest.Builder().build());

			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitial.loadAd(adRequest);
		}
	}

	/**
	 * Maps spinner positions 1 to 5 to reciter folder names. Position 0 and any other value give
	 * "?".
	 */
	private String getReciterPath(int position)
	{
		return position == 1 ? "sehitoglu" : position == 2 ? "sahin" : position == 3 ? "koca" : position == 4 ? "tok" : position == 5 ? "cosar" : "?";
	}

	/**
	 * Bound from the layout. It persists the notifications switch. When it is turned on and the
	 * current prayer is not marked performed, the alert-stage flags are reset so reminders start
	 * over. It then fires OnAlarmReceiver at once. When it is turned off, it removes the shown
	 * notification and the pending alarm.
	 */
	public void onNotificationToggleClicked(View view)
	{
		final ToggleButton tb = (ToggleButton) view;

		final boolean on = tb.isChecked();
		editor.putBoolean("SalahAware_Notifications", on);
		if (on)
		{
			if (!pref.getBoolean("SalahAware_PrayerPerformed", false))
			{
				editor.putBoolean("SalahAware_FirstAlert", false);
				editor.putBoolean("SalahAware_Alert0", false);
				editor.putBoolean("SalahAware_Alert1", false);
				editor.putBoolean("SalahAware_Alert2", false);
			}

			notifications = true;
			tb.setTextColor(Color.parseColor("#339933"));

			// trigger the alarm receiver right away

			Intent intent = new Intent(context, OnAlarmReceiver.class);
			// Request code 11 with no extras. The off branch and the force-refresh path build the
			// identical intent, so all three refer to the same alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 11, intent, 0);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// The trigger time is the current elapsed realtime, so the receiver runs almost
			// immediately and can plan the next notification itself.
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pendingIntent);
		}
		else
		{
			notifications = false;
			tb.setTextColor(Color.parseColor("#C80000"));

			// clear any pending notification

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// 111 is the id of the prayer notification, separate from the alert notification id
			// used in onAlertToggleClicked.
			notificationManager.cancel(111);

			// remove old alarm too
			Intent intent = new Intent(context, OnAlarmReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 11, intent, 0);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			pendingIntent.cancel();
		}

		editor.apply();

		// The toggle is locked for 3000 ms so rapid taps cannot stack alarm changes. The null
		// check inside the runnable can never fail, because tb is a final local.
		tb.setEnabled(false);
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (tb != null)
				{
					tb.setEnabled(true);
				}
			}
		}, 3000);
	}

	/**
	 * Alert alarms use request code 22 and an isAlert extra, so they never collide with the
	 * notification alarm on code 11. The preference is applied before the alarm work in both
	 * branches.
	 */
	public void onAlertToggleClicked(View view)
	{
		final ToggleButton tb = (ToggleButton) view;

		final boolean on = tb.isChecked();
		editor.putBoolean("AlertsEnabled", on);
		editor.apply();

		if (on)
		{
			tb.setTextColor(Color.parseColor("#339933"));

			// set up the alarm

			Intent intent = new Intent(getAppContext(), OnAlarmReceiver.class);
			intent.putExtra("isAlert", true);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(getAppContext(), 22, intent, 0);
			AlarmManager alarmManager = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pendingIntent);
		}
		else
		{
			tb.setTextColor(Color.parseColor("#C80000"));

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// 11111 is the alert notification id.
			notificationManager.cancel(11111);

			Intent intent = new Intent(getAppContext(), OnAlarmReceiver.class);
			intent.putExtra("isAlert", true);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(getAppContext(), 22, intent, 0);
			AlarmManager alarmManager = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pendingIntent);

			// cancel finds any alarm registered with a matching PendingIntent, meaning the same
			// receiver, request code 22 and an equal intent. The PendingIntent itself is then
			// cancelled as well.
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pendingIntent);
			pendingIntent.cancel();
		}

		tb.setEnabled(false);
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (tb != null)
				{
					tb.setEnabled(true);
				}
			}
		}, 3000);
	}

	/**
	 * Builds the countdown schedule for the stored device location. If the clock is still before
	 * today's early Fajr, the day in this schedule has not begun, so it is rebuilt for yesterday.
	 * With early Fajr at 04:30, both 03:15 and 04:10 roll back, while 04:45 keeps today. It is
	 * synchronized because the worker and the ticking loop both call it.
	 */
	private synchronized void setDefaultTimes()
	{
		defaultCalendar = Calendar.getInstance();
		defaultTimesCalculator = new SunTimesCalculator(true);
		// The offset is taken at this instant, so daylight saving is included. Dividing
		// milliseconds by 3600000d gives hours, so 19,800,000 becomes 5.5.
		defaultTimesCalculator.init(defaultCalendar, lat, lon, TimeZone.getDefault().getOffset(defaultCalendar.getTimeInMillis()) / 3600000d, altitude, !altitudeUpdate);

		String[] sunTimes = defaultTimesCalculator.getSunTimeAtIndexAsString(SunTimesList.EARLY_FAJR.getIndex()).split(":");
		if (Integer.valueOf(sunTimes[0]) > defaultCalendar.get(Calendar.HOUR_OF_DAY) || Integer.valueOf(sunTimes[0]) == defaultCalendar.get(Calendar.HOUR_OF_DAY) && Integer.valueOf(sunTimes[1]) > defaultCalendar.get(Calendar.MINUTE))
		{
			defaultCalendar.add(Calendar.DAY_OF_YEAR, -1);
			defaultTimesCalculator.init(defaultCalendar, lat, lon, TimeZone.getDefault().getOffset(defaultCalendar.getTimeInMillis()) / 3600000d, altitude, !altitudeUpdate);
		}
	}

	/**
	 * Builds the list schedule. It starts from the device values and swaps in the stored custom
	 * latitude, longitude, altitude and time zone when a custom location is chosen. A custom
	 * altitude of 0.111 is fetched over the network, and if that also fails the rough mode is
	 * used. For the current location, rough simply follows altitudeUpdate.
	 */
	private void setDynamicTimes_()
	{
		double alt = altitude;
		double latX = lat;
		double lonX = lon;
		// The device time zone is used for the current location. A custom location replaces it
		// with its stored zone.
		double tz = TimeZone.getDefault().getOffset(dynamicCalendar.getTimeInMillis()) / 3600000d;

		dynamicTimesCalculator = new SunTimesCalculator();
		boolean rough = false;

		useCurrentLocation = pref.getBoolean("SalahAware_UseCurrentLocation", true);

		if (!useCurrentLocation)
		{
			// 0.111 is the stored default when no custom location has been saved, the same marker
			// used for unknown device coordinates.
			latX = Double.parseDouble(pref.getString("SalahAware_CustomLocationLatitude", "0.111"));
			lonX = Double.parseDouble(pref.getString("SalahAware_CustomLocationLongitude", "0.111"));
			alt = Double.parseDouble(pref.getString("SalahAware_CustomLocationAltitude", "0.111"));
			tz = Double.parseDouble(pref.getString("SalahAware_CustomLocationTimeZone", "0.0"));

			if (alt == 0.111)
			{
				alt = getAltitude_(latX, lonX);
				if (alt == 0.111)
				{
					rough = true;
				}
			}
			else
			{
				// This local editor hides the field one. A known custom altitude is written back
				// under the same key.
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("SalahAware_CustomLocationAltitude", "" + alt);
				editor.commit();
			}
		}
		else
		{
			if (altitudeUpdate)
			{
				rough = false; // we trust altitude
			}
			else
			{
				rough = true;
			}
		}

		// Whatever rough ends up as decides how much the calculator relies on the altitude.
		dynamicTimesCalculator.init(dynamicCalendar, latX, lonX, tz, alt, rough);

		// The early-Fajr rollback applies only to today's schedule. A picked date keeps the exact
		// day, which is why onDateSet changes the label before recomputing.
		if (dateSelectionButton.getText().equals(getResources().getString(R.string.Today)))
		{
			String[] sunTimes = dynamicTimesCalculator.getSunTimeAtIndexAsString(SunTimesList.EARLY_FAJR.getIndex()).split(":");
			if (Integer.valueOf(sunTimes[0]) > dynamicCalendar.get(Calendar.HOUR_OF_DAY) || Integer.valueOf(sunTimes[0]) == dynamicCalendar.get(Calendar.HOUR_OF_DAY) && Integer.valueOf(sunTimes[1]) > dynamicCalendar.get(Calendar.MINUTE))
			{
				dynamicCalendar.add(Calendar.DAY_OF_YEAR, -1);
				dynamicTimesCalculator.init(dynamicCalendar, latX, lonX, tz, alt, rough);
			}
		}

		// This may run on a worker thread, so the button label and the new adapter are handed to
		// the UI thread.
		MainActivity.this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (useCurrentLocation)
				{
					((Button) findViewById(R.id.DynamicLocationSelectionButton)).setText(R.string.CurrentLocation);
				}
				else
				{
					((Button) findViewById(R.id.DynamicLocationSelectionButton)).setText(R.string.CustomLocation);
				}

				dailyTimesList.setAdapter(new DailyTimesListAdapter(MainActivity.this, R.layout.daily_times, dynamicTimesCalculator.getDailyTimes()));
				dailyTimesList.requestLayout();
			}
		});
	}

	/**
	 * Called on the UI thread, it moves the work to a new thread because getAltitude_ may block on
	 * the network. Called from a worker, it runs inline. The lock covers only this dispatch, not
	 * the work done on the spawned thread.
	 */
	private synchronized void setDynamicTimes()
	{
		if (UIEssentialsAndroid.isOnUIThread())
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					setDynamicTimes_();
				}
			}).start();
		}
		else
		{
			setDynamicTimes_();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * Returning false keeps the options menu from being displayed, even though onCreateOptionsMenu
	 * inflates one.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return false;
	}

	/**
	 * Returns null if no MainActivity has been created yet in this process.
	 */
	public static Context getAppContext()
	{
		return MainActivity.context;
	}

	/**
	 * Created on first use and reused by every later showDatePickerDialog call.
	 */
	private DialogFragment datePickerFragment;

	/**
	 * An inner class, so it reaches the activity's calendar, flags and button directly. It opens
	 * on the day held by dynamicCalendar and marks calendarShown while it exists.
	 */
	@SuppressLint("ValidFragment")
	public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
	{
		@Override
		public void onStop()
		{
			super.onStop();
			// Cleared when the dialog stops, so a dismissed picker can be opened again.
			calendarShown = false;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			calendarShown = true;

			int year = dynamicCalendar.get(Calendar.YEAR);
			int month = dynamicCalendar.get(Calendar.MONTH);
			int day = dynamicCalendar.get(Calendar.DAY_OF_MONTH);
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		/**
		 * The picker's month is zero-based, just like Calendar.MONTH, so the values go straight
		 * into dynamicCalendar.
		 */
		public void onDateSet(DatePicker view, int year, int month, int day)
		{
			dynamicCalendar.set(year, month, day);

			// The picker callback runs on the UI thread, so runOnUiThread executes this block
			// immediately rather than queueing it.
			MainActivity.this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Calendar nextDay = (Calendar) dynamicCalendar.clone();
					nextDay.add(Calendar.DAY_OF_YEAR, 1);
					// The label shows the picked day and the day after it on two lines. Once it no
					// longer equals Today, the Today checks elsewhere skip the rollback and the
					// scroll-to-now step.
					dateSelectionButton.setText(dynamicCalendar.get(Calendar.DAY_OF_MONTH) + " " + new DateFormatSymbols().getMonths()[dynamicCalendar.get(Calendar.MONTH)] + " " + dynamicCalendar.get(Calendar.YEAR) + "\n" + nextDay.get(Calendar.DAY_OF_MONTH) + " " + new DateFormatSymbols().getMonths()[nextDay.get(Calendar.MONTH)] + " " + nextDay.get(Calendar.YEAR));

					calendarShown = false; // just in case...
				}
			});
			// After the label, so the worker no longer reads Today and rolls the picked date back.
			setDynamicTimes();
		}
	}

	/**
	 * calendarShown stops a second picker from stacking on an open one. Retaining the instance
	 * keeps the same fragment across configuration changes.
	 */
	public synchronized void showDatePickerDialog(View v)
	{
		if (!calendarShown)
		{
			if (datePickerFragment == null)
			{
				datePickerFragment = new DatePickerFragment();
			}
			datePickerFragment.setRetainInstance(true);
			datePickerFragment.show(getSupportFragmentManager(), "datePicker");
		}
	}

	/**
	 * The dialog is seeded with the stored choice and custom location, with 0.0 and an empty city
	 * when nothing is stored. The result comes back through onDynamicLocationSelected.
	 */
	public synchronized void showDynamicLocationSelectionDialog(View v)
	{
		DynamicLocationSelectionDialog newFragment = new DynamicLocationSelectionDialog();
		newFragment.current = pref.getBoolean("SalahAware_UseCurrentLocation", true);
		newFragment.lat = Double.parseDouble(pref.getString("SalahAware_CustomLocationLatitude", "0.0"));
		newFragment.lon = Double.parseDouble(pref.getString("SalahAware_CustomLocationLongitude", "0.0"));
		newFragment.timezone = Double.parseDouble(pref.getString("SalahAware_CustomLocationTimeZone", "0.0"));
		newFragment.city = pref.getString("SalahAware_CustomLocationCity", "");
		newFragment.show(getSupportFragmentManager(), "dynamicLocationSelection");
	}

	/**
	 * A confirmed alert comes back through onAlertAdded.
	 */
	public synchronized void showAddAlertDialog(View v)
	{
		AddAlertDialog newFragment = new AddAlertDialog();
		newFragment.show(getSupportFragmentManager(), "addAlert");
	}

	public synchronized void showLocationInfoDialog(View v)
	{
		// Shows the LocationInfo text written by the worker's address thread, or " ? " before any
		// has been stored.
		new AlertDialog.Builder(UIEssentialsAndroid.getDialogContext(this)).setTitle(getResources().getString(R.string.LocationInfo)).setMessage(pref.getString("LocationInfo", " ? ")).setCancelable(true).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		}).setNegativeButton(getString(R.string.ForceRefresh), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Force Refresh stops the current worker and resets the stored location, altitude
				// and altitude timestamp to their unknown markers. The next worker then finds no
				// location and asks getLastLocation for a new fix, with forceRefresh set. commit()
				// is used so the new worker reads the reset values.
				activityStopped = true;
				locationSelected = false;
				forceRefresh = true;
				editor.putString("SalahAware_Latitude", "0.111");
				editor.putString("SalahAware_Longitude", "0.111");
				editor.putString("SalahAware_LastAltitudeUpdate", "0");
				editor.putString("SalahAware_Altitude", "0.111");
				editor.commit();

				currentSalatTime.setText("");
				currentTime.setText(getResources().getString(R.string.LOADING));

				// The 750 ms wait gives the old loop, which checks the flag every 10 ms, time to
				// exit before restart() starts a new worker.
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						restart();
					}
				}, 750l);
			}
		}).show();
	}

	/**
	 * Returns {latitude, longitude}. Stored values are used when both are known. Otherwise it asks
	 * LocaleEssentialsAndroid for a fix, passing 900000 ms (15 minutes) normally and 0 when
	 * forcing. Only a fix that Validator accepts as valid and not null is stored, and that also
	 * sets locationUpdate. Otherwise the 0.111 markers come back unchanged.
	 */
	private double[] getLastLocation()
	{
		double lat = Double.parseDouble(pref.getString("SalahAware_Latitude", "0.111")); // 0.111 marks an unknown latitude
		double lon = Double.parseDouble(pref.getString("SalahAware_Longitude", "0.111"));

		if (lat == 0.111 || lon == 0.111) // latitude / longitude is unknown
		{
			Location location = LocaleEssentialsAndroid.getLocation(MainActivity.context, forceRefresh ? 0 : (15 * 60 * 1000), true, forceRefresh, forceRefresh);

			if (location != null && Validator.isValidLocation(location.getLatitude(), location.getLongitude()) && !Validator.isNullLocation(location.getLatitude(), location.getLongitude())) // not null and valid?
			{
				SharedPreferences.Editor edit = pref.edit();
				editor.putString("SalahAware_Latitude", String.valueOf(location.getLatitude()));
				edit.putString("SalahAware_Longitude", String.valueOf(location.getLongitude()));
				editor.commit();
				edit.commit();

				locationUpdate = true;

				return new double[] { location.getLatitude(), location.getLongitude() };
			}
			else // no valid location found
			{
				return new double[] { lat, lon };
			}
		}
		else // we have the latitude / longitude !
		{
			return new double[] { lat, lon };
		}
	}

	/**
	 * Returns the stored altitude unless it is 0.111. A network fetch happens only when online and
	 * either a new location was just stored or 900000 ms have passed since the last fetch. With a
	 * fetch 10 minutes ago (600,000 ms) and no new location, 0.111 is returned. The caller stores
	 * the result under SalahAware_Altitude.
	 */
	private double getAltitude(double latitude, double longitude)
	{
		double alt = Double.parseDouble(pref.getString("SalahAware_Altitude", "0.111")); // 0.111 marks an unknown altitude

		if (alt == 0.111)
		{
			long currentMillis = System.currentTimeMillis();
			if (IOEssentials.gotInternetConnection() && (locationUpdate || (currentMillis - Long.parseLong(pref.getString("SalahAware_LastAltitudeUpdate", "0")) >= 15 * 60 * 1000))) // location was just updated or 15 minutes have passed since the last update
			{
				// -500 means "nothing parsed". It stays in place when the response has no
				// elevation tag, and whether it counts as an altitude is left to
				// Validator.isValidAltitude.
				double result = -500;

				HttpClient httpClient = new DefaultHttpClient();
				HttpContext localContext = new BasicHttpContext();

				// Asks the elevation web service for XML at the "lat,lon" point.
				String url = "http://maps.googleapis.com/maps/api/elevation/xml?locations=" + String.valueOf(latitude) + "," + String.valueOf(longitude) + "&sensor=true";
				HttpGet httpGet = new HttpGet(url);

				try
				{
					HttpResponse response = httpClient.execute(httpGet, localContext);
					HttpEntity entity = response.getEntity();
					if (entity != null)
					{
						StringBuilder respStr = new StringBuilder();
						InputStream instream = entity.getContent();
						int ch;
						while ((ch = instream.read()) != -1)
						{
							respStr.append((char) ch);
						}

						String tagOpen = "<elevation>";
						String tagClose = "</elevation>";
						// Takes the text between the first opening and the first closing elevation
						// tag, so "<elevation>123.4</elevation>" gives 123.4.
						if (respStr.indexOf(tagOpen) != -1)
						{
							int startIndex = respStr.indexOf(tagOpen) + tagOpen.length();
							int endIndex = respStr.indexOf(tagClose);
							String value = respStr.substring(startIndex, endIndex);
							result = Double.parseDouble(value);
						}
						instream.close();
					}
				}
				catch (ClientProtocolException e)
				{
					return alt; // 0.111
				}
				catch (IOException e)
				{
					return alt; // 0.111
				}
				finally
				{
					// Runs on every path, including the early returns from the catch blocks, so
					// the connection manager is released each time.
					httpClient.getConnectionManager().shutdown();
				}

				if (Validator.isValidAltitude(result))
				{
					// The timestamp is saved only for an accepted altitude, so failed fetches are
					// retried on the next call instead of waiting 15 minutes.
					editor.putString("SalahAware_LastAltitudeUpdate", String.valueOf(currentMillis));
					editor.commit();
					return result;
				}
				else
				{
					return alt; // 0.111
				}
			}
			else
			{
				return alt; // was 0.111
			}
		}
		else
		{
			return alt;
		}
	}

	/**
	 * Fetches the altitude for a custom location on every call, with no stored value or timestamp.
	 * Network errors give 0.111. When offline, -500 is kept and turned into 0.111 unless Validator
	 * accepts it.
	 */
	private double getAltitude_(double latitude, double longitude)
	{
		double result = -500;

		if (IOEssentials.gotInternetConnection())
		{
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();

			String url = "http://maps.googleapis.com/maps/api/elevation/xml?locations=" + String.valueOf(latitude) + "," + String.valueOf(longitude) + "&sensor=true";
			HttpGet httpGet = new HttpGet(url);

			try
			{
				HttpResponse response = httpClient.execute(httpGet, localContext);
				HttpEntity entity = response.getEntity();
				if (entity != null)
				{
					StringBuilder respStr = new StringBuilder();
					InputStream instream = entity.getContent();
					int ch;
					while ((ch = instream.read()) != -1)
					{
						respStr.append((char) ch);
					}

					String tagOpen = "<elevation>";
					String tagClose = "</elevation>";
					if (respStr.indexOf(tagOpen) != -1)
					{
						int startIndex = respStr.indexOf(tagOpen) + tagOpen.length();
						int endIndex = respStr.indexOf(tagClose);
						String value = respStr.substring(startIndex, endIndex);
						result = Double.parseDouble(value);
					}
					instream.close();
				}
			}
			catch (ClientProtocolException e)
			{
				return 0.111;
			}
			catch (IOException e)
			{
				return 0.111;
			}
			finally
			{
				httpClient.getConnectionManager().shutdown();
			}
		}

		return !Validator.isValidAltitude(result) ? 0.111 : result;
	}

	/**
	 * Copies the alerts into an ArrayList before building the adapter, and leaves the current list
	 * untouched when AlertFunctions has none.
	 */
	private void refreshAlerts()
	{
		SalahAwareAlert[] alerts = AlertFunctions.getAlerts();
		if (alerts != null)
		{
			((ListView) findViewById(R.id.AlertList)).setAdapter(new AlertListAdapter(MainActivity.this, R.layout.alert_entry, new ArrayList<SalahAwareAlert>(Arrays.asList(alerts))));
			((ListView) findViewById(R.id.AlertList)).requestLayout();
		}
	}

	/**
	 * super is not called, so no view or fragment state is saved; restart() rebuilds everything on
	 * resume.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	}

	/**
	 * Runs the whole load on one worker thread. It resolves the location, prompting or finishing
	 * when none can be found, then waits for locationSelected. After that it fetches the altitude
	 * and builds both schedules in order. It then ticks once a second until activityStopped is
	 * set.
	 */
	private void updateAll()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// This step may block while a device fix is requested.
				double[] loc = getLastLocation();

				lat = loc[0];
				lon = loc[1];

				// Shown only once, because the HighLatWarning flag is committed after the first
				// toast. For example, a latitude of 64.1 triggers it.
				if (lat >= 60 && !pref.getBoolean("HighLatWarning", false)) // high latitude warning
				{
					MainActivity.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(MainActivity.context, getString(R.string.HighLat), Toast.LENGTH_LONG).show();
							editor.putBoolean("HighLatWarning", true);
							editor.commit();
						}
					});
				}

				// Both coordinates still hold the unknown marker. When online, the user is sent to
				// location settings or asked to enter a location. When offline, the activity
				// closes.
				if (lat == 0.111 && lon == 0.111) // location still unknown
				{
					if (IOEssentials.gotInternetConnection())
					{
						MainActivity.this.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								String locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

								// An empty or null provider list means no location provider is
								// enabled, so the settings screen opens instead of the input
								// dialog.
								if (locationProviders == null || locationProviders.equals("")) // location providers disabled
								{
									Toast.makeText(MainActivity.this, getResources().getString(R.string.LocationNotEnabled), Toast.LENGTH_LONG).show();
									startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								}
								else
								// ask the user for a location
								{
									// The wait loop below keeps polling until this dialog's
									// onLocationSelected sets locationSelected.
									new LocationInputDialog().show(getSupportFragmentManager(), "locationSelection");
								}
							}
						});
					}
					else
					{
						MainActivity.this.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(MainActivity.this, getResources().getString(R.string.NoLocation), Toast.LENGTH_LONG).show();
							}
						});
						finish();
					}
				}
				else
				{
					// A known location lets the wait loop continue on its first pass.
					locationSelected = true;
				}

				// Polls every 500 ms until onLocationSelected() sets locationSelected, or until a
				// pause stops it; after the ticking loop ends, the break lets the thread exit.
				while (!activityStopped)
				{
					if (locationSelected) // a location is available
					{
						// The altitude comes first because both schedules built below take it as
						// input.
						altitude = getAltitude(lat, lon); // first: update altitude

						// 30 * 60 * 1000 = 1,800,000 ms. Past that, the altitude counts as stale
						// and later schedules are built in rough mode. restart sets it back to
						// trusted on the next resume.
						if (System.currentTimeMillis() - Long.parseLong(pref.getString("SalahAware_LastAltitudeUpdate", "0")) >= 30 * 60 * 1000) // last altitude update is older than half an hour
						{
							altitudeUpdate = false; // update is old
						}

						// Counts runs that reach this point. The default is 1 and it is stored one
						// higher each time. When the count read is at least 5 and the app has not
						// been rated, the rated flag is committed and the prompt is scheduled, so
						// a stored value of 5 prompts and then saves 6.
						int runCount = pref.getInt("SalahAware_RunCount", 1);
						// This local editor hides the field and is also used by the address thread
						// below.
						final SharedPreferences.Editor editor = pref.edit();
						editor.putString("SalahAware_Altitude", String.valueOf(altitude));

						// Only the first successful run on an install sends MainReceiver its
						// broadcast, and the flag is then cleared.
						if (pref.getBoolean("SalahAware_FreshInstall", true))
						{
							editor.putBoolean("SalahAware_FreshInstall", false);
							Intent intent = new Intent(MainActivity.this, MainReceiver.class);
							sendBroadcast(intent);
						}

						editor.putInt("SalahAware_RunCount", runCount + 1);

						if (runCount >= 5 && !pref.getBoolean("rated", false))
						{
							editor.putBoolean("rated", true);
							editor.commit();
							rateApp();
						}
						else
						{
							editor.commit();
						}

						// It also sets defaultCalendar, which the address thread reads for the
						// time zone text.
						setDefaultTimes(); // second: set default times

						// Get the Address
						new Thread(new Runnable()
						{
							// Address lookup runs on its own thread so geocoding does not hold
							// back the schedule and the clock. It writes the LocationInfo text
							// shown by showLocationInfoDialog.
							public void run()
							{
								Address address;

								if (lat == 0.111 && lon == 0.111 || !IOEssentials.gotInternetConnection())
								{
									address = null;
								}
								else
								{
									address = LocaleEssentialsAndroid.getAddress(MainActivity.context, lat, lon);
								}

								if (address != null)
								{
									// The full text includes the first three address lines, the
									// time zone offset in hours, the coordinates, and the altitude
									// in metres, or the NA string while it is still 0.111.
									editor.putString("LocationInfo", (getResources().getString(R.string.Area) + ": " + address.getAddressLine(0) + " " + address.getAddressLine(1) + " " + address.getAddressLine(2)) + "\n\n" + (getResources().getString(R.string.TimeZone) + ": " + TimeZone.getDefault().getOffset(defaultCalendar.getTimeInMillis()) / 3600000d) + "\n\n" + (getResources().getString(R.string.Latitude) + ": " + lat) + "\n\n" + (getResources().getString(R.string.Longitude) + ": " + lon) + "\n\n" + (getResources().getString(R.string.ALTITUDE) + ": " + (altitude != 0.111 ? (altitude + " " + "m") : getResources().getString(R.string.NA))));
									editor.apply();
								}
								else
								{
									// Reached when the location never became known, for example
									// after invalid input in LocationInputDialog, so the activity
									// shows a toast and closes.
									if (lat == 0.111 && lon == 0.111)
									{
										MainActivity.this.runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												Toast.makeText(MainActivity.context, getResources().getString(R.string.NoLocation), Toast.LENGTH_LONG).show();
												finish();
											}
										});
									}
									else
									{
										// Without an address, a shorter text is written only when
										// the stored one does not already start with the Area
										// label. A richer earlier entry is kept that way.
										if (!pref.getString("LocationInfo", "").startsWith(getResources().getString(R.string.Area)))
										{
											editor.putString("LocationInfo", (getResources().getString(R.string.TimeZone) + ": " + TimeZone.getDefault().getOffset(defaultCalendar.getTimeInMillis()) / 3600000d) + "\n\n" + (getResources().getString(R.string.Latitude) + ": " + lat) + "\n\n" + (getResources().getString(R.string.Longitude) + ": " + lon) + "\n\n" + (getResources().getString(R.string.ALTITUDE) + ": " + (altitude != 0.111 ? (altitude + " " + "m") : getResources().getString(R.string.NA))));
											editor.apply();
										}
									}
								}
							}
						}).start();

						// After a forced refresh, the notification alarm (request code 11) is
						// fired again right away so it uses the new location. A toast then reports
						// the stored location info.
						if (forceRefresh)
						{
							Intent intent = new Intent(MainActivity.context, OnAlarmReceiver.class);
							PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.context, 11, intent, 0);
							AlarmManager am = (AlarmManager) MainActivity.context.getSystemService(Context.ALARM_SERVICE);
							am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pendingIntent);

							MainActivity.this.runOnUiThread(new Runnable()
							{
								public void run()
								{
									Toast.makeText(MainActivity.context, getString(R.string.LocationRefreshSucceeded) + "\n\n" + pref.getString("LocationInfo", " ? "), Toast.LENGTH_LONG).show();
								}
							});
						}

						// Cleared after one pass, so later resumes use the normal cached location.
						forceRefresh = false;

						now = new Time();
						now.setToNow();
						// Third step: the current sun time is found from an "HH:MM" string of the
						// current clock.
						currentSunTime = defaultTimesCalculator.getCurrentSunTime(TimeFormatter.getTimeAsString(now.hour, now.minute)); // third: a default sun time initialization

						// Runs inline on this thread, because setDynamicTimes only spawns a thread
						// when called on the UI thread.
						setDynamicTimes(); // fourth: dynamic location/schedule initialization

						// These are the buttons that restart disabled, enabled again now that both
						// schedules exist.
						MainActivity.this.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								dateSelectionButton.setEnabled(true);
								((Button) findViewById(R.id.DynamicLocationSelectionButton)).setEnabled(true);
							}
						});

						// scroll to the current sun time
						if (dateSelectionButton.getText().equals(getResources().getString(R.string.Today)) && pref.getBoolean("SalahAware_UseCurrentLocation", true))
						{
							// The 750 ms delay lets the adapter posted by setDynamicTimes_ attach
							// before the selection jumps to the current row. The info dialog for
							// that row appears only the first time its SunTimeInfoShown_ key is
							// unset.
							dailyTimesList.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									dailyTimesList.setSelection(currentSunTime.getIndex());
									if (!pref.getBoolean("SunTimeInfoShown_" + currentSunTime.getIndex(), false))
									{
										showSunTimeInfo(currentSunTime.getIndex());
									}
								}
							}, 750);
						}

						// Each pass computes the time left to the next sun time and the time left
						// for the current salat, sends both labels to the UI thread, sleeps about
						// a second, and then moves the clock forward.
						while (!activityStopped)
						{
							final long toNextTime = defaultTimesCalculator.getMillisLeftToNextSunTime(TimeFormatter.getTimeAsString2(now.hour, now.minute, now.second), currentSunTime);
							final long toNextSalatTime = defaultTimesCalculator.getMillisLeftForSalat(TimeFormatter.getTimeAsString2(now.hour, now.minute, now.second), currentSunTime);
							final String name = currentSunTime.getCorrespondingSalatName();

							MainActivity.this.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									// Bold name followed by a small subscript countdown, rendered
									// from HTML.
									currentSalatTime.setText(Html.fromHtml("<b>" + name + "</b><sub><small> " + TimeFormatter.millisToTime(toNextSalatTime) + "</small></sub>"));
									// The Maqruh period is shown in red (#C70000) and anything
									// else in dark grey.
									if (name.equals(getResources().getString(R.string.Maqruh)))
									{
										currentSalatTime.setTextColor(Color.parseColor("#C70000"));
									}
									else
									{
										currentSalatTime.setTextColor(Color.parseColor("#3B3B3B"));
									}
									currentTime.setText(Html.fromHtml("<b>" + currentSunTime.getName(MainActivity.context) + "</b><sub><small> " + TimeFormatter.millisToTime(toNextTime) + "</small></sub>"));
								}
							});

							// 1000 ms is slept in 10 ms steps, 100 of them, so a pause ends the
							// wait within one step.
							for (int t = 1000; t > 0 && !activityStopped; t -= 10)
							{
								SystemClock.sleep(10);
							}

							now.setToNow();

							SunTime temp = defaultTimesCalculator.getCurrentSunTime(TimeFormatter.getTimeAsString(now.hour, now.minute));
							// On crossing into a new sun time, the default schedule is rebuilt,
							// which may also move it to the next day after early Fajr. The list
							// follows only while it shows today at the current location.
							if (temp.getIndex() != currentSunTime.getIndex()) // sun time has changed
							{
								setDefaultTimes();

								if (dateSelectionButton.getText().equals(getResources().getString(R.string.Today)) && pref.getBoolean("SalahAware_UseCurrentLocation", true))
								{
									dynamicCalendar = Calendar.getInstance();
									setDynamicTimes();
								}
							}

							// Looked up again after a possible rebuild, so the index comes from
							// the current calculator.
							currentSunTime = defaultTimesCalculator.getCurrentSunTime(TimeFormatter.getTimeAsString(now.hour, now.minute));
						}

						// Leaves the outer wait loop once ticking stops, ending the thread.
						break;
					}

					// Wait interval while the location is still being entered.
					SystemClock.sleep(500);
				}
			}
		}).start();
	}

	/**
	 * Stores the dialog's choice and custom location, and resets the custom altitude so
	 * setDynamicTimes_ fetches it again. While the list shows today, the calendar is reset so the
	 * rollback rule is applied afresh. This callback is on the UI thread, so the recompute runs on
	 * a new thread.
	 */
	@Override
	public void onDynamicLocationSelected(DialogFragment dialog)
	{
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("SalahAware_UseCurrentLocation", ((DynamicLocationSelectionDialog) dialog).current);
		editor.putString("SalahAware_CustomLocationLatitude", "" + ((DynamicLocationSelectionDialog) dialog).lat);
		editor.putString("SalahAware_CustomLocationLongitude", "" + ((DynamicLocationSelectionDialog) dialog).lon);
		editor.putString("SalahAware_CustomLocationAltitude", "0.111"); // altitude is looked up again
		editor.putString("SalahAware_CustomLocationTimeZone", "" + ((DynamicLocationSelectionDialog) dialog).timezone);
		editor.putString("SalahAware_CustomLocationCity", "" + ((DynamicLocationSelectionDialog) dialog).city);
		editor.commit();

		// reset calendar, too
		if (dateSelectionButton.getText().equals(getResources().getString(R.string.Today)))
		{
			dynamicCalendar = Calendar.getInstance();
		}

		setDynamicTimes(); // set times for new location
	}

	/**
	 * Stores the entered coordinates and location text only when Validator accepts them. The
	 * worker is released either way. On invalid input lat and lon keep 0.111, and the address
	 * thread then closes the activity.
	 */
	@Override
	public void onLocationSelected(DialogFragment dialog)
	{
		double latC = ((LocationInputDialog) dialog).lat;
		double lonC = ((LocationInputDialog) dialog).lon;

		if (!Validator.isNullLocation(latC, lonC) && Validator.isValidLocation(latC, lonC))
		{
			lat = latC;
			lon = lonC;

			editor.putString("SalahAware_Latitude", String.valueOf(lat));
			editor.putString("SalahAware_Longitude", String.valueOf(lon));

			editor.putString("LocationInfo", ((LocationInputDialog) dialog).locationInfo);
			editor.commit();
		}

		locationSelected = true; // continue even if the entered location was invalid
	}

	/**
	 * Rebuilds the alert list from AlertFunctions and fires the alert alarm (request code 22 with
	 * isAlert) at once, the same PendingIntent that onAlertToggleClicked uses.
	 */
	@Override
	public void onAlertAdded(DialogFragment dialog)
	{
		// do the refresh by hand
		refreshAlerts();

		// set up the alarm
		Intent intent = new Intent(MainActivity.context, OnAlarmReceiver.class);
		intent.putExtra("isAlert", true);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.context, 22, intent, 0);
		AlarmManager alarmManager = (AlarmManager) MainActivity.context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pendingIntent);
	}

	/**
	 * Waits 3500 ms and skips the prompt if the activity has paused in the meantime. The dialog
	 * cannot be cancelled, so one of its buttons must be chosen, and "yes" opens the store page.
	 */
	private void rateApp()
	{
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (!activityStopped)
				{
					AlertDialog dialog = new AlertDialog.Builder(UIEssentialsAndroid.getDialogContext(MainActivity.this)).setMessage(getResources().getString(R.string.RateApp)).setCancelable(false).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id=" + getPackageName()));
							startActivity(intent);
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					}).create();

					if (dialog != null && !dialog.isShowing())
					{
						dialog.show();
					}
				}
			}
		}, 3500);
	}

	/**
	 * Marks the row's info as seen, then shows its name and description. Remaining time is added
	 * only for a sun time later than the current one, and only while the list shows today at the
	 * current location with a built dynamic schedule.
	 */
	private void showSunTimeInfo(int position)
	{
		editor.putBoolean("SunTimeInfoShown_" + position, true);
		editor.apply();

		SunTime sunTime = SunTimesList.getSunTimeAt(position);

		String time = "";

		if (sunTime.getIndex() > currentSunTime.getIndex() && dynamicTimesCalculator != null && dynamicTimesCalculator.getDailyTimes() != null && dateSelectionButton.getText().equals(getResources().getString(R.string.Today)) && pref.getBoolean("SalahAware_UseCurrentLocation", true))
		{
			// Takes the start of an "HH:MM - HH:MM" interval string, and its hour decides the
			// next-day shift below.
			String interval = dynamicTimesCalculator.getDailyTimes().get(position).getInterval().split(" - ")[0];
			int hour = Integer.parseInt(interval.split(":")[0]);

			String nowText = now.hour + ":" + now.minute;

			long millis;

			if (interval.equals(nowText))
			{
				// A start equal to the current minute is shown as one minute, 60000 ms, rather
				// than zero.
				millis = 60000l;
			}
			else
			{
				millis = TimeArithmetics.getDifferenceInMillis(interval, nowText);
			}

			// From EARLY_ISHA onward, a start hour before noon falls after midnight, so a full day
			// (86,400,000 ms) is added.
			if (position >= SunTimesList.EARLY_ISHA.getIndex() && hour < 12) // shift to next day
			{
				millis += 24l * 3600000l;
			}

			while (millis < 0)
			{
				millis += 12l * 3600000l;
			}

			// Brings the value under one day, so 90,000,000 ms becomes 3,600,000 ms, which shows
			// as one hour.
			while (millis >= 24l * 3600000l)
			{
				millis -= 24l * 3600000l;
			}

			time = getString(R.string.RemainingTime) + ": " + TimeFormatter.millisToTime2(millis) + "\n\n";
		}

		new AlertDialog.Builder(UIEssentialsAndroid.getDialogContext(this)).setTitle(sunTime.getName(MainActivity.this)).setMessage(time + sunTime.getInfo()).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		}).show();
	}
}

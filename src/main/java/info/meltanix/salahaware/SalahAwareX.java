/*
 * Runs as a wakeful background service each time the alarm receiver fires, and decides which
 * prayer reminder, custom alert or audio restoration to carry out. Depending on flags read from
 * OnAlarmReceiver, it either restores saved audio settings, or it locates the device, looks up
 * altitude, computes the day's sun times and the current salat index, then posts or cancels
 * notifications, may play an athan, and schedules its own next run through AlarmManager.
 * Per-prayer progress is loaded from default SharedPreferences at the start of a run and saved
 * back at the end, so successive runs continue one state machine. The helpers read instance fields
 * filled earlier in doWakefulWork, so they depend on the order in which it calls them.
 */
package info.meltanix.salahaware;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import info.meltanix.core.essentials.IOEssentials;
import info.meltanix.core.essentials.LocaleEssentialsAndroid;
import info.meltanix.core.essentials.SystemEssentialsAndroid;
import info.meltanix.core.toolkit.Validator;
import info.meltanix.salahaware.alert.AlertFunctions;
import info.meltanix.salahaware.alert.SalahAwareAlert;
import info.meltanix.salahaware.suntime.SunTime;
import info.meltanix.salahaware.suntime.SunTimesCalculator;
import info.meltanix.salahaware.suntime.SunTimesList;
import info.meltanix.salahaware.time.TimeFormatter;
import info.meltanix.salat.recitation.RecitationConstants;
import info.meltanix.salat.recitation.RecitationManager;
import info.meltanix.salat.recitation.imam.Imam;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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

public class SalahAwareX extends WakefulIntentService {
	/**
	 * Read from the "AlertsEnabled" preference by loadState; custom alerts can ring only while it
	 * is true.
	 */
	private boolean alertsEnabled;
	/**
	 * Wall-clock milliseconds of the last custom alert ring, persisted across runs; 0 means none
	 * yet, otherwise rings are kept at least 120000 ms (two minutes) apart.
	 */
	private long lastAlertRing;

	/**
	 * When the saved version code differs from the installed one, a prayer notification is sent
	 * regardless of the minute windows; loadState defaults lastVersion to version so a first run
	 * does not count as a change.
	 */
	private int lastVersion = 0;
	private int version = 0;

	/**
	 * Set to null at the end of every path through the main branch; the watchdog thread polls it
	 * to learn that the run has finished.
	 */
	private Context context;
	private SharedPreferences pref;
	/**
	 * One editor shared by all helpers, so values put by getAltitude or postponeVolumeChange are
	 * committed only by a later apply call on it, such as the one in saveState.
	 */
	private SharedPreferences.Editor editor;
	private AudioManager audioManager;
	private NotificationManager notificationManager;
	private SunTimesCalculator timesCalculator;
	private Calendar currentCalendar;
	private double latitude, longitude, altitude;
	private boolean reciteAthan = false;
	/**
	 * The athan file, player and preference key are all chosen in getNotification for the current
	 * prayer and then read by the volume helpers and the athan watch loop.
	 */
	private File athan = null;
	private Imam imam;
	private String athanKey;
	/**
	 * Set when a fresh location fix is saved, which makes getAltitude query the web service
	 * instead of reusing the cached altitude.
	 */
	private boolean locationUpdate = false;
	/**
	 * Whether this run may switch the ringer to normal and raise notification volume, for prayer
	 * notifications and custom alerts respectively.
	 */
	private boolean changeVol = false, changeVolAlert = false;
	/**
	 * Salat index handled by the previous run, with -1 meaning none; a change in it resets the
	 * per-prayer reminder flags.
	 */
	private int lastSalahIndex;
	private boolean firstAlert;
	private boolean prayerPerformed;
	/**
	 * Slot 0 covers the 42–47 minutes-left window, slot 1 covers 27–32, and slot 2 covers 1–20,
	 * which is the last call.
	 */
	private final boolean[] alerts = new boolean[3]; // first, second & third
														// alerts for salat
	private int timeIndex = 0;

	/**
	 * Local time of day taken from currentCalendar by setTimes.
	 */
	private int hours, minutes, seconds;

	public SalahAwareX() {
		super("SalahAwareService");
	}

	@Override
	public void onCreate() {
		// Loading the AsyncTask class here runs its static initialiser on the thread that calls
		// onCreate, before any worker thread of this service touches it.
		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		super.onCreate();
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		// Every run re-reads the context, preferences and audio service, because the previous run
		// set context and pref to null.
		context = getApplicationContext();
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		editor = pref.edit();
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// Auto-silence run: this applies only while the phone is still silent, and it writes back
		// each stream volume and the ringer mode saved under the AutoSilence keys, ignoring any
		// refusal.
		if (OnAlarmReceiver.isAutoSilence() && audioManager != null) {
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
				try {
					audioManager.setStreamVolume(
							AudioManager.STREAM_MUSIC,
							pref.getInt("AutoSilenceMusicVolume",
									0), 0);
					audioManager.setStreamVolume(
							AudioManager.STREAM_ALARM,
							pref.getInt("AutoSilenceAlarmVolume",
									0), 0);
					audioManager.setStreamVolume(
							AudioManager.STREAM_DTMF,
							pref.getInt("AutoSilenceDTMFVolume",
									0), 0);
					audioManager.setStreamVolume(
							AudioManager.STREAM_NOTIFICATION,
							pref.getInt(
									"AutoSilenceNotificationVolume",
									0), 0);
					audioManager.setStreamVolume(
							AudioManager.STREAM_RING,
							pref.getInt("AutoSilenceRingVolume",
									0), 0);
					audioManager.setStreamVolume(
							AudioManager.STREAM_SYSTEM,
							pref.getInt("AutoSilenceSystemVolume",
									0), 0);
					audioManager
							.setStreamVolume(
									AudioManager.STREAM_VOICE_CALL,
									pref.getInt(
											"AutoSilenceVoiceCallVolume",
											0), 0);
					audioManager
							.setRingerMode(pref.getInt(
									"AutoSilenceRingerMode",
									AudioManager.RINGER_MODE_NORMAL));
				} catch (Exception ignore) {
				}
			}
		} else if (OnAlarmReceiver.isVolumeChange() && audioManager != null) {
			// Volume-change run: this restores the notification volume and ringer mode stored by
			// an earlier run, falling back to half the maximum volume and the normal ringer.
			setStreamVolume(
					AudioManager.STREAM_NOTIFICATION,
					pref.getInt("volumeChangeVol",
							audioManager
									.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) / 2));
			setRingerMode(pref.getInt("volumeChangeRingerMode",
					AudioManager.RINGER_MODE_NORMAL));
		} else if (!OnAlarmReceiver.isBusy() || OnAlarmReceiver.isAlert) {
			// An alert run that arrives while another run is busy waits in 10 ms steps until it is
			// idle or the receiver's count reaches 2; if it is still busy afterwards, nothing is
			// done.
			while (OnAlarmReceiver.isBusy()
					&& (OnAlarmReceiver.isAlert && OnAlarmReceiver.getCount() < 2))
				SystemClock.sleep(10);
			if (!OnAlarmReceiver.isBusy()) {
				lastSalahIndex = -1;
				prayerPerformed = false;
				firstAlert = false;
				notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				int code, tmpcode;
				PendingIntent pi;
				AlarmManager mgr = (AlarmManager) context
						.getSystemService(ALARM_SERVICE);
				long offsetMillis;
				Intent i;
				long millisLeftForSalat, millisLeftToNextSunTime, millisLeftToAlert;
				int mins;
				Notification n;
				// Alarms are rescheduled only when at least 3000 ms have passed since the last
				// saved run, so that bursts of triggers do not replace the alarms repeatedly.
				boolean refresh = System.currentTimeMillis()
						- pref.getLong(
								"SalahAware_LastServiceRun", 0) >= 3000;

				// During an active call with postponing enabled, the same broadcast is re-sent 15
				// s later, marked as postponed, and nothing else happens in this run.
				if (pref.getBoolean(
						"PostponeNotifications", false)
						&& SystemEssentialsAndroid.isCallActive(context)) {
					i = new Intent(context, OnAlarmReceiver.class);
					i.putExtra("isAlert",
							OnAlarmReceiver.isAlert);
					i.putExtra(
							"isScheduledAlert",
							OnAlarmReceiver.isScheduledAlert);
					i.putExtra("isPostponedAlert", true);
					pi = PendingIntent
							.getBroadcast(
									context,
									OnAlarmReceiver.requestCode, i,
									PendingIntent.FLAG_CANCEL_CURRENT);
					mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
							SystemClock.elapsedRealtime() + (15000), pi);
				} else {
					// worker thread stopping this service if it is still
					// running after about 50 seconds
					Thread worker = new Thread(new Runnable() {
						@Override
						public void run() {
							// The counter starts at 50000 and drops by 10 for every 10 ms sleep,
							// so after about 50 s the service is stopped unless context has
							// already been cleared, which marks a finished run.
							int counter = 50000;
							while (context != null && counter > 0) {
								SystemClock.sleep(10);
								counter -= 10;
							}
							if (context != null)
								stopSelf();
						}
					});
					worker.start();
					// Marks the receiver busy so that overlapping triggers wait or skip; every
					// exit path below clears the flag again.
					OnAlarmReceiver.setBusy(true);

					double[] loc = getLastLocation();
					latitude = loc[0];
					longitude = loc[1];

					// Both coordinates equal the "0.111" default only when no fix was found and
					// none was ever saved, so the run ends without computing times.
					if (latitude == 0.111 && longitude == 0.111) {
						context = null;
						OnAlarmReceiver.setBusy(false);
					} else {
						altitude = getAltitude(latitude, longitude);
						// The call check is repeated because the location and altitude lookups can
						// take a while.
						if (pref.getBoolean(
								"PostponeNotifications",
								false)
								&& SystemEssentialsAndroid
										.isCallActive(context)) {
							i = new Intent(context, OnAlarmReceiver.class);
							i.putExtra(
									"isAlert",
									OnAlarmReceiver.isAlert);
							i.putExtra(
									"isScheduledAlert",
									OnAlarmReceiver.isScheduledAlert);
							i.putExtra("isPostponedAlert", true);
							pi = PendingIntent
									.getBroadcast(
											context,
											OnAlarmReceiver.requestCode, i,
											PendingIntent.FLAG_CANCEL_CURRENT);
							mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
									SystemClock.elapsedRealtime()
											+ (15000), pi);
							context = null;
							OnAlarmReceiver.setBusy(false);
						} else {

							try {
								version = getPackageManager().getPackageInfo(
										getPackageName(), 0).versionCode;
							} catch (PackageManager.NameNotFoundException e) {
							}
							// save current ringer mode & volume in case it's
							// changed by user
							final int vol = audioManager
									.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
							final int volS = audioManager
									.getStreamVolume(AudioManager.STREAM_MUSIC);
							final int ringerMode = audioManager.getRingerMode();
							// The current notification volume and ringer mode are stored so that a
							// later volume-change run can put them back.
							editor.putInt("volumeChangeVol", vol);
							editor.putInt("volumeChangeRingerMode",
									ringerMode);
							// This apply also commits any altitude timestamp that getAltitude
							// staged on the same editor, so the rough flag in setTimes already
							// sees it.
							editor.apply();
							// Volume may be raised if silence is to be ignored, or, with override
							// on (the default), only when the user's notification volume is
							// non-zero and the ringer is normal; for example, a phone on vibrate
							// is left alone unless IgnoreSilenceMode is set.
							changeVol = pref.getBoolean(
									"IgnoreSilenceMode",
									false)
									|| (pref.getBoolean(
											"OverrideSystemMediaVolume",
											true) && vol != 0 && ringerMode == AudioManager.RINGER_MODE_NORMAL);
							changeVolAlert = pref
									.getBoolean(
											"IgnoreSilenceModeAlerts",
											false)
									|| (pref.getBoolean(
											"OverrideSystemMediaVolumeAlerts",
											true) && vol != 0 && ringerMode == AudioManager.RINGER_MODE_NORMAL);

							// init needed variables ..
							setTimes();
							// setTimes must run first because the calculations below use
							// timesCalculator and the clock fields; loadState comes after version
							// is read so that lastVersion can default to it.
							loadState();

							// The exact time with seconds drives the millisecond countdowns, while
							// the current sun time is looked up by hour and minute only.
							final String forT = TimeFormatter
									.getTimeAsString2(hours, minutes, seconds);
							final SunTime t = timesCalculator
									.getCurrentSunTime(TimeFormatter
											.getTimeAsString(hours, minutes));
							final int index = SunTimesList.getSalatIndex(t);
							timeIndex = t.getIndex();
							millisLeftForSalat = timesCalculator
									.getMillisLeftForSalat(forT, t);
							// Truncating division gives whole minutes, so 2,999,999 ms left counts
							// as 49 minutes.
							mins = (int) (millisLeftForSalat / 60000.0);
							millisLeftToNextSunTime = timesCalculator
									.getMillisLeftToNextSunTime(forT, t);

							SalahAwareAlert[] salahAlerts = AlertFunctions
									.getAlerts();
							if (salahAlerts != null && salahAlerts.length >= 1) {
								// do SalahAware custom alerts
								for (int j = 0; j < salahAlerts.length; j++) {
									millisLeftToAlert = timesCalculator
											.getMillisLeftToAlert(
													forT,
													SunTimesList
															.getSunTimeAt(salahAlerts[j].index),
													t);
									// A custom alert rings only when alerts are enabled, no athan
									// player is alive, its day trigger matches, this run was
									// started as an alert, the current time is within tolerance of
									// the alert time, and two minutes have passed since the last
									// ring.
									if (alertsEnabled
											&& Imam.getAliveImams().size() == 0
											&& rightAlertTrigger(salahAlerts[j])
											&& OnAlarmReceiver.isAlert
											&& isAlertTime(
													salahAlerts[j].offset,
													millisLeftToAlert,
													OnAlarmReceiver
															.isPostponedAlert())
											&& (lastAlertRing == 0 || System
													.currentTimeMillis()
													- lastAlertRing >= 120000)) {
										// ring alarm
										lastAlertRing = System
												.currentTimeMillis();
										// Alerts with trigger 0 are removed once they have rung,
										// while every other trigger keeps the alert.
										if (salahAlerts[j].trigger == 0) {
											AlertFunctions
													.removeAlert(
															context,
															salahAlerts[j].index,
															salahAlerts[j].offset,
															salahAlerts[j].trigger);
										}
										if (notificationManager == null)
											notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
										PendingIntent pIntent = PendingIntent
												.getActivity(this, 11111,
														new Intent(),
														PendingIntent.FLAG_CANCEL_CURRENT);
										NotificationCompat.Builder noti = new NotificationCompat.Builder(
												this)
												.setContentTitle(
														getResources()
																.getString(
																		R.string.SalahAwareAlert))
												.setSmallIcon(R.drawable.alert)
												.setContentIntent(pIntent);
										noti.setTicker(getResources()
												.getString(
														R.string.SalahAwareAlert));
										noti.setContentText(salahAlerts[j]
												.toString(context));
										// Mode 0 passes 20 minutes to getVibratePattern, which
										// gives the short two-pulse pattern, while any other mode
										// passes 30, which gives the 14-element pattern.
										if (salahAlerts[j].mode == 0) {
											noti.setVibrate(getVibratePattern(
													20, true));
										} else {
											noti.setVibrate(getVibratePattern(
													30, true));
										}
										n = noti.build();
										n.defaults |= Notification.DEFAULT_SOUND
												| Notification.DEFAULT_LIGHTS;
										n.flags |= Notification.FLAG_AUTO_CANCEL
												| Notification.FLAG_SHOW_LIGHTS;
										// Mode 0 alerts are insistent and ongoing, so their sound
										// repeats until dismissed; this is why their volume is
										// restored through a two-minute alarm instead of after
										// 1750 ms.
										if (salahAlerts[j].mode == 0)
											n.flags |= Notification.FLAG_ONGOING_EVENT
													| Notification.FLAG_INSISTENT;

										if (changeVolAlert) {
											if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
												setRingerMode(AudioManager.RINGER_MODE_NORMAL);
											}
											// The alert volume is a percentage of the stream
											// maximum; for example, a maximum of 7 at 80% gives
											// 560 / 100 = 5.
											setStreamVolume(
													AudioManager.STREAM_NOTIFICATION,
													(audioManager
															.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) * getAlertVolume()) / 100);
											if (salahAlerts[j].mode != 0) {
												// not regular mode
												new Thread(new Runnable() {
													@Override
													public void run() {
														SystemClock
																.sleep(1500 + 250);
														setStreamVolume(
																AudioManager.STREAM_NOTIFICATION,
																vol);
														setRingerMode(ringerMode);
													}
												}).start();
											} else {
												postponeVolumeChange(vol,
														ringerMode);
											}
										}
										notificationManager
												.notify(11111, n);
									} else if (millisLeftToAlert > 0) {
										// Alarms for alerts still ahead are set on a refresh or on
										// an alert run that was not itself a scheduled one.
										if (refresh
												|| (OnAlarmReceiver.isAlert && !OnAlarmReceiver.isScheduledAlert)) {
											// alarm
											offsetMillis = salahAlerts[j].offset * 60000L;
											// The request code is derived from the alert's fields
											// so that different alerts get different alarms; for
											// example, index 1, offset 5 and trigger 0 give 3 × 6
											// × 2 + 9876 = 9912.
											tmpcode = ((salahAlerts[j].index + 2)
													* (salahAlerts[j].offset + 1)
													* (salahAlerts[j].trigger + 2) + 9876);
											i = new Intent(context,
													OnAlarmReceiver.class);
											i.putExtra("isAlert",
													true);
											i.putExtra(
													"isScheduledAlert",
													true);
											i.putExtra(
													"requestCode",
													tmpcode);
											pi = PendingIntent
													.getBroadcast(
															context,
															tmpcode,
															i,
															PendingIntent.FLAG_CANCEL_CURRENT);
											// The alarm fires at the alert time shifted by its
											// offset in minutes, plus 10 s so that the run lands
											// inside the tolerance window.
											mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
													SystemClock.elapsedRealtime()
															+ (millisLeftToAlert + offsetMillis)
															+ 10000, pi);
										}
									}
								}
							}

							// Reminder alarms use request codes 3, 2 and 1, and only the next
							// reminder not yet shown is scheduled, unless the salat index is 5 or
							// the prayer is marked performed.
							if (refresh
									&& index != 5
									&& !prayerPerformed) {
								if (mins >= 50 && !alerts[0]) {
									// set 45 mins left alert alarm
									code = 3;
									i = new Intent(context,
											OnAlarmReceiver.class);
									pi = PendingIntent
											.getBroadcast(
													context,
													code,
													i,
													PendingIntent.FLAG_CANCEL_CURRENT);
									try {
										// This fires when 2710000 ms (45 min 10 s) remain, so the
										// next run reads 45 minutes and falls inside the 42–47
										// window.
										mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
												SystemClock.elapsedRealtime()
														+ (millisLeftForSalat - 2710000),
												pi);
									} catch (Exception e) {
									}
								} else if (!alerts[1]) {
									// set 30 mins left alert alarm
									code = 2;
									i = new Intent(context,
											OnAlarmReceiver.class);
									pi = PendingIntent
											.getBroadcast(
													context,
													code,
													i,
													PendingIntent.FLAG_CANCEL_CURRENT);
									try {
										// This fires when 1840000 ms (30 min 40 s) remain, which
										// is inside the 27–32 window.
										mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
												SystemClock.elapsedRealtime()
														+ (millisLeftForSalat - 1840000),
												pi);
									} catch (Exception e) {
									}
								} else if (!alerts[2]) {
									// set 20 mins left alert alarm
									code = 1;
									i = new Intent(context,
											OnAlarmReceiver.class);
									pi = PendingIntent
											.getBroadcast(
													context,
													code,
													i,
													PendingIntent.FLAG_CANCEL_CURRENT);
									try {
										// This fires when 1170000 ms (19 min 30 s) remain, which
										// makes the next run count 19 minutes, the last-call
										// window.
										mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
												SystemClock.elapsedRealtime()
														+ (millisLeftForSalat - 1170000),
												pi);
									} catch (Exception e) {
									}
								}
							}
							// When the salat index changes, index 5 clears the prayer notification
							// and its reminder alarms, and any other index starts a fresh cycle of
							// reminders.
							if (lastSalahIndex != index) {
								if (index == 5) {
									// clear notification
									if (notificationManager == null)
										notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
									notificationManager
											.cancel(111);
									// cancel any scheduled alerts
									for (int j = 1; j < 4; j++) {
										// The same broadcast is rebuilt with request codes 1 to 3,
										// matching the reminder alarms scheduled above, so both
										// the alarm and the PendingIntent can be cancelled.
										i = new Intent(context,
												OnAlarmReceiver.class);
										pi = PendingIntent
												.getBroadcast(
														context,
														j,
														i,
														PendingIntent.FLAG_CANCEL_CURRENT);
										try {
											mgr.cancel(pi);
											pi.cancel();
										} catch (Exception ignore) {
										}
									}
								} else {
									// Index 6 keeps the performed flag from before, while every
									// other new prayer clears it.
									firstAlert = false;
									alerts[0] = false;
									alerts[1] = false;
									alerts[2] = false;
									if (index != 6)
										prayerPerformed = false;
									// A stale notification is cleared when the new time is early
									// Isha, early Asr or Friday Dhuhr and the matching skip
									// preference is on; by default only early Isha is skipped.
									if ((t.equals(SunTimesList.EARLY_ISHA) && pref
											.getBoolean(
													"SkipEarlyIsha",
													true))
											|| (t.equals(SunTimesList.EARLY_ASR) && pref
													.getBoolean(
															"SkipEarlyAsr",
															false))
											|| (t.equals(SunTimesList.DHUHR)
													&& currentCalendar
															.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY && pref
														.getBoolean(
																"SkipJumuahNotification",
																false))) {
										if (notificationManager == null)
											notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
										notificationManager
												.cancel(111);
									}
								}
							}
							lastSalahIndex = index;
							// push/update notification
							n = null;

							// The same skip rules are applied in reverse here, so a prayer
							// notification is built only for times that are not skipped.
							if (index != 5
									&& !prayerPerformed
									&& (!t.equals(SunTimesList.EARLY_ISHA) || !pref
											.getBoolean(
													"SkipEarlyIsha",
													true))
									&& (!t.equals(SunTimesList.EARLY_ASR) || !pref
											.getBoolean(
													"SkipEarlyAsr",
													false))
									&& (!t.equals(SunTimesList.DHUHR) || currentCalendar
											.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY || !pref
											.getBoolean(
													"SkipJumuahNotification",
													false))) {
								if (!pref.getBoolean(
										"SalahAware_Notifications",
										true)) {
									if (notificationManager == null)
										notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
									notificationManager
											.cancel(111);
								} else {
									final boolean callActive = SystemEssentialsAndroid
											.isCallActive(context);
									// A notification is due inside an unshown window, while the
									// last call is pending, while Late Asr follows the first
									// reminder, on the first alert of a prayer, within 180 s of
									// boot, or after a version change; for example, 45 minutes
									// left with slot 0 unset qualifies.
									boolean sendNotification = (mins > 42 && mins <= 47 && !alerts[0])
											|| (mins > 27 && mins <= 32 && !alerts[1])
											|| (mins >= 1 && mins <= 20 && !alerts[2])
											|| (alerts[2] && !prayerPerformed)
											|| (alerts[0] && !prayerPerformed && t
													.equals(SunTimesList.LATE_ASR))
											|| (!firstAlert && (mins > 47
													|| (mins > 42 && !alerts[0])
													|| (mins > 27 && !alerts[1]) || !alerts[2]))
											|| SystemClock.elapsedRealtime() < 180000
											|| version != lastVersion;
									if (sendNotification) {
										n = getNotification(mins, index);
										if (n != null) {
											if (changeVol && !reciteAthan) {
												// Treated as the last call when the 30-minute
												// reminder was already shown, or when the index is 2
												// (Asr) with at most 47 minutes left; this uses full
												// volume unless MaximizeVolumeOnLastNotification is
												// off.
												if ((alerts[1] || (mins <= 47 && index == 2))) {
													// last call
													editor.putInt(
															"volumeChangeVol",
															vol);
													editor.putInt(
															"volumeChangeRingerMode",
															ringerMode);
													if (ringerMode != AudioManager.RINGER_MODE_NORMAL)
														setRingerMode(AudioManager.RINGER_MODE_NORMAL);
													setStreamVolume(
															AudioManager.STREAM_NOTIFICATION,
															(pref.getBoolean(
																	"MaximizeVolumeOnLastNotification",
																	true) ? audioManager
																	.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)
																	: ((audioManager
																			.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) * getNotificationVolume()) / 100)));
												} else {
													if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
														setRingerMode(AudioManager.RINGER_MODE_NORMAL);
													}
													setStreamVolume(
															AudioManager.STREAM_NOTIFICATION,
															(audioManager
																	.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) * getNotificationVolume()) / 100);
													// For the earlier reminders, the saved volume and
													// ringer mode come back after 1750 ms, or after 2750
													// ms during a call, so that the raised level lasts
													// only about as long as the notification sound.
													new Thread(
															new Runnable() {
																@Override
																public void run() {
																	SystemClock
																			.sleep(callActive ? 2750
																					: 1750);
																	setStreamVolume(
																			AudioManager.STREAM_NOTIFICATION,
																			vol);
																	setRingerMode(ringerMode);
																}
															}).start();
												}
											}
											// The default notification tone is played directly,
											// with a one-second pause, because the notification
											// itself may be quiet during a call.
											if (callActive) {
												// ring manually before sending
												// the notification while a
												// call is active
												try {
													Ringtone r = RingtoneManager
															.getRingtone(
																	context,
																	RingtoneManager
																			.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
													r.play();
													SystemClock
															.sleep(1000);
												} catch (Exception e) {
												}
											}

											// The reminder slot matching the current minute window
											// is recorded so that the same window does not fire
											// again on the next run.
											firstAlert = true;
											// mark the alert matching the
											// minutes left as sent
											if (mins > 42 && mins <= 47
													&& !alerts[0])
												alerts[0] = true;
											else if (mins > 27 && mins <= 32
													&& !alerts[1])
												alerts[1] = true;
											else if (mins >= 1 && mins <= 20
													&& !alerts[2])
												alerts[2] = true;
											else if (!firstAlert
													&& (mins > 47
															|| (mins > 42 && !alerts[0])
															|| (mins > 27 && !alerts[1]) || !alerts[2])
													&& mins <= 47) {
												if (mins > 42) {
													alerts[0] = true;
												}
												if (mins > 27) {
													alerts[1] = true;
												} else if (mins <= 20) {
													alerts[2] = true;
												}
											}
										}
									}
								}
							}
							if (refresh) {
								// Next run: if there is no pending last call, or the prayer is
								// performed, or interaction is not requested, the service wakes
								// again at the next sun time; otherwise it polls every 60 s while
								// the insistent last call awaits the user.
								if (((!alerts[2]) && (!alerts[0] || timeIndex != SunTimesList.LATE_ASR.getIndex()))
										|| prayerPerformed
										|| !pref.getBoolean(
												"RequestInteractionOnLastNotification",
												true)) {
									// set alarm for next sun time
									code = 4;
									i = new Intent(context,
											OnAlarmReceiver.class);
									pi = PendingIntent
											.getBroadcast(
													context,
													code,
													i,
													PendingIntent.FLAG_CANCEL_CURRENT);
									// The extra 7000 ms makes the run land after the boundary, so
									// getCurrentSunTime already returns the new time.
									mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
											SystemClock.elapsedRealtime()
													+ (millisLeftToNextSunTime + 7000),
											pi);
								} else {
									// set refresh alarm after 60 seconds
									code = 4;
									i = new Intent(context,
											OnAlarmReceiver.class);
									pi = PendingIntent
											.getBroadcast(
													context,
													code,
													i,
													PendingIntent.FLAG_CANCEL_CURRENT);
									mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
											SystemClock.elapsedRealtime()
													+ ((1000 * 60)), pi);
								}
							}
							// The notification is posted before the athan starts, because
							// getNotification has already muted its sound when the athan will
							// play.
							if (n != null) {
								notificationManager
										.notify(111,
												n);
								if (reciteAthan) {
									reciteAthan(index);
								}
							}

							// saveState reads currentCalendar, so it has to run before the
							// calendar is cleared.
							saveState();
							currentCalendar = null;
							timesCalculator = null;
							// Busy is cleared before the athan watch loop so that other triggers
							// can run while the athan plays.
							OnAlarmReceiver.setBusy(false);
							boolean init = true;
							// keep watching the athan while it plays
							while (imam != null
									&& imam.isAlive()
									&& pref.getBoolean(athanKey, false)
									&& !pref.getBoolean(
											"SalahAware_PrayerPerformed",
											false)
									&& pref.getBoolean(
											"SalahAware_Notifications",
											true)) {
								// Playback is not adjusted until the player has left the preparing
								// state.
								while (imam.getStatus() == Imam.PREPARING)
									SystemClock.sleep(100);
								// On the first pass, the ringer is forced to normal and the music
								// stream to maximum, and the player's own volume then sets the
								// level.
								if (init) {
									if (ringerMode != AudioManager.RINGER_MODE_NORMAL)
										setRingerMode(AudioManager.RINGER_MODE_NORMAL);
									setStreamVolume(
											AudioManager.STREAM_MUSIC,
											audioManager
													.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
									setImamVolume();
									init = false;
								}
								if (SystemEssentialsAndroid
										.isCallActive(context)) {
									// During a call, the athan is stopped when
									// PauseAthanDuringPhoneCalls is on; otherwise it keeps playing
									// at full music volume, and it is revived once the call ends.
									if (pref.getBoolean(
											"PauseAthanDuringPhoneCalls",
											true)) {
										if (!imam.isPaused())
											imam.terminate();
									} else {
										if (imam.isPaused())
											imam.revive();
										if (audioManager
												.getStreamVolume(AudioManager.STREAM_MUSIC) != audioManager
												.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
											setStreamVolume(
													AudioManager.STREAM_MUSIC,
													audioManager
															.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
									}
								} else if (imam.isPaused())
									imam.revive();
								// The loop polls once a second and re-applies the player volume
								// each time.
								SystemClock.sleep(1000);
								setImamVolume();
							}
							if (imam != null) {
								imam.terminate();
								imam.terminate();
								imam = null;
							}
							// The music volume and ringer mode saved at the start of the run are
							// restored only when an athan was started.
							if (reciteAthan) {
								setStreamVolume(
										AudioManager.STREAM_MUSIC,
										volS);
								setRingerMode(ringerMode);
							}

							pref = null;
							context = null;
						}
					}
				}
			}
		}
	}

	/**
	 * Triggers below 3 apply on any day, and 3 to 18 restrict the alert by weekday; any other
	 * value never matches.
	 */
	private boolean rightAlertTrigger(SalahAwareAlert alert) {
		if (alert.trigger < 3) {
			// no day-of-week restriction
			return true;
		} else {
			// day-of-week triggers
			int dayOfWeek;
			// currentCalendar may have been moved back a day by setTimes before Fajr, so an alert
			// set before Fajr uses the real current date.
			if (alert.index == 0 && alert.offset < 0) {
				// alert before fajr: use the current day
				dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			} else {
				dayOfWeek = currentCalendar.get(Calendar.DAY_OF_WEEK);
			}
			switch (alert.trigger) {
			case 3:
				// every weekday
				return (dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY);
			case 4:
				// every weekend
				return (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY);
			case 5:
				// every Monday
				return dayOfWeek == Calendar.MONDAY;
			case 6:
				// every Tuesday
				return dayOfWeek == Calendar.TUESDAY;
			case 7:
				// every Wednesday
				return dayOfWeek == Calendar.WEDNESDAY;
			case 8:
				// every Thursday
				return dayOfWeek == Calendar.THURSDAY;
			case 9:
				// every Friday
				return dayOfWeek == Calendar.FRIDAY;
			case 10:
				// every Saturday
				return dayOfWeek == Calendar.SATURDAY;
			case 11:
				// every Sunday
				return dayOfWeek == Calendar.SUNDAY;
			case 12:
				// not Monday
				return dayOfWeek != Calendar.MONDAY;
			case 13:
				// not Tuesday
				return dayOfWeek != Calendar.TUESDAY;
			case 14:
				// not Wednesday
				return dayOfWeek != Calendar.WEDNESDAY;
			case 15:
				// not Thursday
				return dayOfWeek != Calendar.THURSDAY;
			case 16:
				// not Friday
				return dayOfWeek != Calendar.FRIDAY;
			case 17:
				// not Saturday
				return dayOfWeek != Calendar.SATURDAY;
			case 18:
				// not Sunday
				return dayOfWeek != Calendar.SUNDAY;
			default:
				return false;
			}
		}
	}

	/**
	 * Checks whether the current time is within 2 minutes of the alert time, or within 10 minutes
	 * for postponed runs; for example, offset -10 and 540000 ms left give |-600000 + 540000| =
	 * 60000, which is under 120000, so the result is true.
	 */
	private boolean isAlertTime(int offset, long millisLeft,
			boolean postponedAlert) {
		long offsetMillis = offset * 60000L;
		// a tolerance of 2 to 10 minutes in alert duration
		int toleranceMinutes = postponedAlert ? 10 : 2;

		if (millisLeft >= 0) {
			return Math.abs(offsetMillis + millisLeft) < toleranceMinutes * 60 * 1000;
		} else {
			return Math.abs((Math.abs(millisLeft) - offsetMillis)) < toleranceMinutes * 60 * 1000;
		}
	}

	/**
	 * Builds the sun-time calculator for the current day, or for the previous day when that day's
	 * Fajr has not yet arrived, and records the clock fields used by doWakefulWork.
	 */
	private void setTimes() {
		timesCalculator = new SunTimesCalculator(true);
		currentCalendar = Calendar.getInstance();
		final double alt = altitude;
		// The calculation is marked rough when the altitude was last updated more than 900000 ms
		// (15 minutes) ago.
		final boolean rough = (System.currentTimeMillis()
				- Long.parseLong(pref.getString(
						"SalahAware_LastAltitudeUpdate", "0")) >= 900000L);

		// The zone offset in milliseconds divided by 3.6E06 gives hours; for example, 19800000 ms
		// becomes 5.5.
		timesCalculator.init(currentCalendar, latitude, longitude,
				TimeZone.getDefault().getOffset(currentCalendar
						.getTimeInMillis()) / 3.6E06, alt, rough);
		// The Fajr time string is split into hour and minute and compared with the clock; if Fajr
		// is still ahead, the times of the previous day still apply.
		String[] st = timesCalculator.getSunTimeAtIndexAsString(
				SunTimesList.EARLY_FAJR.getIndex()).split(":");
		// fajr still ahead: use the previous day's times
		if (Integer.valueOf(st[0]).intValue() > currentCalendar
				.get(Calendar.HOUR_OF_DAY)
				|| (Integer.valueOf(st[0]).intValue() == currentCalendar
						.get(Calendar.HOUR_OF_DAY) && Integer
						.valueOf(st[1]).intValue() > currentCalendar
						.get(Calendar.MINUTE))) {
			currentCalendar.add(Calendar.DATE, -1);
			timesCalculator.init(currentCalendar, latitude, longitude,
					TimeZone.getDefault().getOffset(currentCalendar
							.getTimeInMillis()) / 3.6E06, alt, rough);
		}

		// Moving the calendar back a day leaves the time of day unchanged, so these fields hold
		// the real current clock time either way.
		hours = currentCalendar.get(Calendar.HOUR_OF_DAY);
		minutes = currentCalendar.get(Calendar.MINUTE);
		seconds = currentCalendar.get(Calendar.SECOND);
	}

	/**
	 * Builds the prayer notification for the given minutes left and salat index, chooses the athan
	 * file and key for that prayer, and decides whether the athan will play.
	 */
	private Notification getNotification(int minutesLeft, int salahIndex) {
		final Intent intent = new Intent(this, NotificationActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		PendingIntent pIntent = PendingIntent.getActivity(this,
				111, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		
		// The old notification and its PendingIntent are removed, followed by a 3 s pause, before
		// the replacement is built.
		notificationManager
				.cancel(111);
		((AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE)).cancel(pIntent);
		pIntent.cancel();
		SystemClock.sleep(3000);
		
		final Intent intent2 = new Intent(this, NotificationActivity.class);
		intent2.setAction(Intent.ACTION_MAIN);
		pIntent = PendingIntent.getActivity(this,
				111, intent2,
				PendingIntent.FLAG_CANCEL_CURRENT);

		String salahName;
		// Index 6 uses the Fajr athan like index 0, and any other unlisted index falls back to
		// Isha.
		switch (salahIndex) {
		case 0:
			salahName = getResources().getString(R.string.FajrSalat);
			athanKey = "SalahAware_FajrAthan";
			athan = RecitationConstants
					.getAthanFile(
							pref.getString("imamFajr",
									"tok"), "athanfajr");
			break;
		case 1:
			salahName = getResources().getString(R.string.DhuhrSalat);
			athanKey = "SalahAware_DhuhrAthan";
			athan = RecitationConstants
					.getAthanFile(
							pref.getString("imamDhuhr",
									"tok"), "athandhuhr");
			break;
		case 2:
			salahName = getResources().getString(R.string.AsrSalat);
			athanKey = "SalahAware_AsrAthan";
			athan = RecitationConstants
					.getAthanFile(
							pref.getString("imamAsr",
									"tok"), "athanasr");
			break;
		case 3:
			salahName = getResources().getString(R.string.MaghribSalat);
			athanKey = "SalahAware_MaghribAthan";
			athan = RecitationConstants
					.getAthanFile(
							pref.getString("imamMaghrib",
									"tok"), "athanmaghrib");
			break;
		case 4:
			salahName = getResources().getString(R.string.IshaSalat);
			athanKey = "SalahAware_IshaAthan";
			athan = RecitationConstants
					.getAthanFile(
							pref.getString("imamIsha",
									"tok"), "athanisha");
			break;
		case 6:
			salahName = getResources().getString(R.string.FajrSalat);
			athanKey = "SalahAware_FajrAthan";
			athan = RecitationConstants
					.getAthanFile(
							pref.getString("imamFajr",
									"tok"), "athanfajr");
			break;
		default:
			salahName = getResources().getString(R.string.IshaSalat);
			athanKey = "SalahAware_IshaAthan";
			athan = RecitationConstants
					.getAthanFile(
							pref.getString("imamIsha",
									"tok"), "athanisha");
			break;
		}
		// The athan plays only on the first alert of a prayer, with more than 32 minutes left (or
		// more than 20 outside Asr), with the prayer's athan preference on, outside the morning
		// sun times, and when the volume may be changed or the phone is already audible.
		reciteAthan = (!firstAlert && (minutesLeft > 32 || (minutesLeft > 20 && salahIndex != 2))
				&& pref.getBoolean(athanKey, false)
				&& timeIndex != SunTimesList.EARLY_MORNING.getIndex() && timeIndex != SunTimesList.LATE_MORNING.getIndex() && (changeVol || (audioManager
					.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC) > 0)));
		NotificationCompat.Builder noti = new NotificationCompat.Builder(this)
				.setContentTitle(salahName).setSmallIcon(R.drawable.ic_stat_name)
				.setOngoing(true).setContentIntent(pIntent);
		// The text reads "Mark" above 47 minutes, the about-to-miss message at 20 minutes or fewer
		// (or 47 or fewer for Asr), and otherwise "Only N Minutes"; for example, 30 minutes for
		// index 1 shows "Only 30 Minutes".
		if (minutesLeft <= 47) {
			if (minutesLeft <= 20 || (minutesLeft <= 47 && salahIndex == 2)) {
				noti.setContentText(getResources()
						.getString(R.string.AboutToMissSalah));
				noti.setTicker(getResources().getString(
						R.string.AboutToMissSalah));
			} else {
				noti.setContentText(getResources().getString(R.string.Only)
						+ " " + minutesLeft + " "
						+ getResources().getString(R.string.Minutes));
				noti.setTicker(salahName
						+ " - "
						+ getResources().getString(R.string.Only) + " "
						+ minutesLeft + " "
						+ getResources().getString(R.string.Minutes));
			}
		} else {
			noti.setContentText(getResources().getString(R.string.Mark));
			noti.setTicker(salahName);
		}
		if (reciteAthan) {
			noti.setSound(null);
		} else {
			noti.setSound(Uri.parse("android.resource://"
					+ getPackageName() + "/raw/notification_sound"));
		}
		// Asr within 47 minutes is treated as 20 minutes here, which selects the last-call
		// vibration pattern.
		noti.setVibrate(getVibratePattern((minutesLeft <= 47 && salahIndex == 2) ? 20
				: minutesLeft, false));
		Notification n = noti.build();
		// Clearing the defaults removes the default sound so that only the athan is heard, while
		// the lights are still added below.
		if (reciteAthan)
			// the athan replaces the default sound
			n.defaults = 0;
		n.defaults |= Notification.DEFAULT_LIGHTS;
		n.flags |= Notification.FLAG_NO_CLEAR
				| Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_SHOW_LIGHTS;
		// The last call repeats its sound until the user acts on it, unless
		// RequestInteractionOnLastNotification is off.
		if ((minutesLeft <= 20 || (minutesLeft <= 47 && salahIndex == 2))
				&& pref.getBoolean(
						"RequestInteractionOnLastNotification",
						true))
			n.flags |= Notification.FLAG_INSISTENT;
		return n;
	}

	/**
	 * Patterns alternate wait and vibrate durations in milliseconds, starting with a zero wait,
	 * and get longer as fewer minutes remain; the last-call case is a double 500 ms pulse.
	 */
	private long[] getVibratePattern(int minutesLeft, boolean alert) {
		long[] pattern;
		// A single zero entry means no vibration; it is used when the matching vibration
		// preference is off and the phone is silent.
		if ((alert && !pref.getBoolean("AlertVibration",
				true) && audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
				|| (!alert && !pref.getBoolean(
						"NotificationVibration", true) && audioManager
						.getRingerMode() == AudioManager.RINGER_MODE_SILENT)) {
			pattern = new long[1];
		} else if (minutesLeft > 48) {
			pattern = new long[2];
			pattern[1] = 500;
		} else if (minutesLeft > 33) {
			pattern = new long[8];
			pattern[1] = 250;
			pattern[2] = 125;
			pattern[3] = 250;
			pattern[4] = 125;
			pattern[5] = 250;
			pattern[6] = 500;
			pattern[7] = 1000;
		} else if (minutesLeft > 20) {
			pattern = new long[14];
			pattern[1] = 250;
			pattern[2] = 125;
			pattern[3] = 250;
			pattern[4] = 125;
			pattern[5] = 250;
			pattern[6] = 125;
			pattern[7] = 250;
			pattern[8] = 125;
			pattern[9] = 250;
			pattern[10] = 125;
			pattern[11] = 250;
			pattern[12] = 500;
			pattern[13] = 1000;
		} else {
			pattern = new long[3];
			pattern[1] = 500;
			pattern[2] = 500;
		}
		return pattern;
	}

	/**
	 * Returns a fresh valid fix and saves it, or else falls back to the last saved coordinates,
	 * which default to 0.111 when none were ever stored.
	 */
	private double[] getLastLocation() {
		Location location = LocaleEssentialsAndroid.getLocation(context,
				900000, true);
		
		double coordinates[];
		if (location == null
				|| !Validator.isValidLocation(location.getLatitude(),
						location.getLongitude())
				|| Validator.isNullLocation(location.getLatitude(),
						location.getLongitude())) {

			// fall back to the last saved location
			coordinates = new double[] {
					Double.parseDouble(pref.getString(
							"SalahAware_Latitude", "0.111")),
					Double.parseDouble(pref.getString(
							"SalahAware_Longitude", "0.111")) };
		} else {
			final SharedPreferences.Editor ed = pref.edit();

			ed.putString("SalahAware_Latitude",
					String.valueOf(location.getLatitude()));
			ed.putString("SalahAware_Longitude",
					String.valueOf(location.getLongitude()));
			ed.apply();
			locationUpdate = true;
			coordinates = new double[] { location.getLatitude(),
					location.getLongitude() };
		}

		return coordinates;
	}

	/**
	 * Restores the per-prayer flags only when a salat index and a day were both saved, since -1
	 * and 500 are the defaults for missing values; otherwise the values reset at the top of the
	 * run remain.
	 */
	private void loadState() {
		alertsEnabled = pref
				.getBoolean("AlertsEnabled", true);
		lastAlertRing = pref.getLong("LastAlertRing", 0);

		lastVersion = pref.getInt("VersionCode", version);

		lastSalahIndex = pref.getInt(
				"SalahAware_SalahIndex", -1);
		int day = pref
				.getInt("SalahAware_DayOfYear", 500);
		if (lastSalahIndex != -1 && day != 500) {
			firstAlert = pref.getBoolean(
					"SalahAware_FirstAlert", false);
			prayerPerformed = pref.getBoolean(
					"SalahAware_PrayerPerformed", false);
			alerts[0] = pref.getBoolean(
					"SalahAware_Alert0", false);
			alerts[1] = pref.getBoolean(
					"SalahAware_Alert1", false);
			alerts[2] = pref.getBoolean(
					"SalahAware_Alert2", false);
		}
	}

	/**
	 * Returns a percentage of the maximum notification volume, except when silence is ignored
	 * without override, where it returns half the stream maximum as an absolute level.
	 */
	private int getNotificationVolume() {
		int volume;
		if (pref.getBoolean("IgnoreSilenceMode", false)
				&& !pref.getBoolean(
						"OverrideSystemMediaVolume", true))
			return audioManager
					.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) / 2;
		else {
			// This relies on athan having been set by getNotification; the level is 100 − 20 ×
			// val, so the Fajr default of 3 gives 40 and the other prayers' default of 2 gives 60.
			final boolean fajrAthan = athan.getPath().contains(
					"athanfajr");
			final int val = pref
					.getInt(fajrAthan ? "FajrAthanVolume"
							: "AthanVolume",
							(fajrAthan ? 3 : 2));
			volume = Math.min(100 - (val * 20), 100);
		}
		return volume;
	}

	private int getAlertVolume() {
		int volume;
		if (pref.getBoolean(
				"IgnoreSilenceModeAlerts", false)
				&& !pref.getBoolean(
						"OverrideSystemMediaVolumeAlerts",
						true))
			return audioManager
					.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) / 2;
		else {
			// The default level of 1 gives 100 − 20 = 80 percent.
			final int val = pref.getInt("AlertVolume", 1);
			volume = Math.min(100 - (val * 20), 100);
		}
		return volume;
	}

	/**
	 * Steps the percentage down for the athan player, so 60 becomes 45 and 40 becomes 30, while
	 * other values pass through unchanged.
	 */
	private void setImamVolume() {
		int val = getNotificationVolume();
		if (val == 80)
			val = 70;
		else if (val == 60)
			val = 45;
		else if (val == 40)
			val = 30;
		else if (val == 20)
			val = 15;
		imam.setVolume(val);
	}

	/**
	 * Starts the chosen athan; unless apps are allowed to stop it, the player keeps claiming audio
	 * focus, and focus is requested by default.
	 */
	private void reciteAthan(final int salahIndex) {
		RecitationManager.setContext(context);
		imam = new Imam(athan);

		imam.setForceUpdates(true);
		if (!pref
				.getBoolean(
						"AllowAppsToStopAthan",
						false)) {
			imam.setRelentlessAudioFocus(true);
		}

		if (pref.getBoolean(
				"RequestFocusAthan", true)) {
			imam.setGainFocus(true);
		}

		imam.begin();
	}

	/**
	 * Writes the per-prayer state and run metadata for the next run, and also commits everything
	 * staged on the shared editor earlier in the run.
	 */
	private void saveState() {
		editor.putInt("SalahAware_SalahIndex", lastSalahIndex);
		editor.putBoolean("SalahAware_FirstAlert", firstAlert);
		editor.putBoolean("SalahAware_PrayerPerformed",
				prayerPerformed);
		editor.putBoolean("SalahAware_Alert0", alerts[0]);
		editor.putBoolean("SalahAware_Alert1", alerts[1]);
		editor.putBoolean("SalahAware_Alert2", alerts[2]);
		editor.putBoolean("SalahAware_AlarmServiceSet", false);
		// The day saved is that of currentCalendar, which may be the previous day before Fajr.
		editor.putInt("SalahAware_DayOfYear",
				currentCalendar.get(Calendar.DAY_OF_YEAR));
		editor.putString("SalahAware_Altitude",
				String.valueOf(altitude));
		editor.putLong("SalahAware_LastServiceRun",
				System.currentTimeMillis());
		editor.putInt("VersionCode", version);
		editor.putLong("LastAlertRing", lastAlertRing);
		editor.apply();

	}

	/**
	 * Returns the cached altitude when offline, or when the location has not changed and the last
	 * successful lookup is under 15 minutes old; otherwise it asks an HTTP elevation service.
	 */
	private double getAltitude(double latitude, double longitude) {
		final long cur = System.currentTimeMillis();
		double result = 0;
		if (!IOEssentials.gotInternetConnection()
				|| (!locationUpdate && (cur - Long.parseLong(pref.getString(
						"SalahAware_LastAltitudeUpdate", "0")) < 900000L))) {
			result = Double.parseDouble(pref.getString(
					"SalahAware_Altitude", "0.111"));
		} else {
			double altitude;
			// The value starts at -500, and it keeps that value if the response has no elevation
			// tag, so it then goes through the validity check below.
			altitude = -500;

			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();

			String url = "http://maps.googleapis.com/maps/api/elevation/xml?locations="
					+ String.valueOf(latitude)
					+ ","
					+ String.valueOf(longitude) + "&sensor=true";
			HttpGet httpGet = new HttpGet(url);

			HttpResponse response;
			try {
				response = httpClient.execute(httpGet, localContext);
				HttpEntity entity = response.getEntity();
				if (entity != null) {

					InputStream instream = entity.getContent();

					// A Simple XML Response Read
					StringBuilder respStr = new StringBuilder();
					int r;
					// The response is read byte by byte as characters, and the text between the
					// first elevation tags is parsed as a double.
					while ((r = instream.read()) != -1)
						respStr.append((char) r);
					String tagOpen = "<elevation>";
					String tagClose = "</elevation>";
					if (respStr.indexOf(tagOpen) != -1) {

						int start = respStr.indexOf(tagOpen) + tagOpen.length();
						int end = respStr.indexOf(tagClose);

						String value = respStr.substring(start, end);
						altitude = Double.parseDouble(value);
					}
					instream.close();
				}

			} catch (ClientProtocolException e) {
				// On a protocol or I/O error, the cached altitude is returned without updating the
				// timestamp.
				altitude = Double.parseDouble(pref.getString(
						"SalahAware_Altitude", "0.111"));
				return altitude;
			} catch (IOException e) {

				altitude = Double.parseDouble(pref.getString(
						"SalahAware_Altitude", "0.111"));
				return altitude;
			} finally {
				// The connection manager is shut down on every path, including the early returns.
				httpClient.getConnectionManager().shutdown();
			}
			// The update timestamp is staged only for a valid altitude; it becomes visible once
			// the shared editor is next applied.
			if (!Validator.isValidAltitude(altitude)) {
				altitude = Double.parseDouble(pref.getString(
						"SalahAware_Altitude", "0.111"));
			} else {
				editor.putString(
						"SalahAware_LastAltitudeUpdate",
						String.valueOf(cur));
			}
			result = altitude;
		}
		return result;
	}

	/**
	 * Any exception thrown while changing a volume or ringer mode is swallowed, so a refused audio
	 * change does not abort the run.
	 */
	private void setStreamVolume(int stream, int index) {
		try {
			audioManager.setStreamVolume(stream, index, 0);
		} catch (Exception ignore) {
		}
	}

	private void setRingerMode(int ringerMode) {
		try {
			audioManager.setRingerMode(ringerMode);
		} catch (Exception ignore) {
		}
	}

	/**
	 * Stores the volume and ringer mode that the volume-change branch of doWakefulWork reads, and
	 * sends an isVolumeChange broadcast with request code 29 after 120000 ms (two minutes).
	 */
	private void postponeVolumeChange(int vol, int ringerMode) {
		editor.putInt("volumeChangeVol", vol);
		editor.putInt("volumeChangeRingerMode", ringerMode);
		final Intent volumeIntent = new Intent(context,
				OnAlarmReceiver.class);
		volumeIntent.putExtra("isVolumeChange", true);
		final PendingIntent volumePi = PendingIntent.getBroadcast(
				context, 29, volumeIntent, 0);
		final AlarmManager mgr = (AlarmManager) context
				.getSystemService(ALARM_SERVICE);
		mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + 120000, volumePi);
	}
}

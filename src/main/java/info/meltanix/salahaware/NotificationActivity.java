/*
 * Marks the prayer as performed and clears the alert flags in shared preferences, keeping the old
 * Alert2 value first. If Iqama recitation is enabled, an Imam plays it behind a progress dialog
 * while a worker thread polls until it ends. handleFinish then runs. If Alert2 was set, it can
 * restore the notification volume and ringer mode. If AutoSilence is on, it saves each stream
 * volume and the ringer mode, mutes everything, and schedules an OnAlarmReceiver broadcast for
 * later. onPause stops the recitation through the shared stop flag and finishes the activity.
 */
package info.meltanix.salahaware;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.Toast;

import info.meltanix.salat.recitation.RecitationManager;
import info.meltanix.salat.recitation.imam.Imam;

public class NotificationActivity extends Activity {

	private Context context;

	private SharedPreferences pref;

	private SharedPreferences.Editor editor;

	/**
	 * onPause writes this flag on the UI thread and the worker thread polls it, so volatile makes
	 * the change visible to the thread.
	 */
	private volatile boolean stop = false;

	private Imam imam;

	private boolean isAlert2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getApplicationContext();
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		final boolean reciteIqama = pref.getBoolean("SalahAware_Iqama", false);
		// This must be read before the editor below resets SalahAware_Alert2 to false.
		isAlert2 = pref.getBoolean("SalahAware_Alert2", false);

		editor = pref.edit();
		editor.putBoolean("SalahAware_PrayerPerformed", true);
		editor.putBoolean("SalahAware_FirstAlert", false);
		editor.putBoolean("SalahAware_Alert0", false);
		editor.putBoolean("SalahAware_Alert1", false);
		editor.putBoolean("SalahAware_Alert2", false);
		editor.commit();

		if (reciteIqama) {
			setContentView(R.layout.activity_notification);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			RecitationManager.setContext(context);

			final ProgressDialog mDialog = new ProgressDialog(NotificationActivity.this);
			mDialog.setMessage(getString(R.string.RecitingIqama));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.show();

			imam = new Imam(Imam.IQAMA);
			imam.setForceUpdates(true);
			imam.begin();
			// The thread keeps its own reference, since onPause sets imam to null.
			final Imam iqama = imam;
			new Thread(new Runnable() {
				@Override
				public void run() {

					// Make sure that the Iqama is finished
					while (!stop && iqama.isAlive()) {
						SystemClock.sleep(1000);
					}

					// The toast appears only when the Iqama ended by itself, not when it was
					// stopped by a pause.
					if (!stop) {
						NotificationActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(NotificationActivity.this,
										getResources().getString(R.string.AfterIqama), Toast.LENGTH_SHORT).show();
							}
						});
					}

					// Any exception from dismiss is swallowed so that handleFinish still runs.
					try {
						if (mDialog != null) {
							mDialog.dismiss();
						}
					} catch (Exception e) {
						// ignore
					}

					// Here handleFinish runs on the worker thread; in the else branch it runs on
					// the UI thread.
					handleFinish();

				}
			}).start();

		} else {
			handleFinish();
		}

	}

	/**
	 * Get auto silence duration based on users preference
	 * 
	 * @param selection index into the auto silence length entries
	 * @return duration in milliseconds
	 */
	private int getAutoSilenceLengthInMillis(int selection) {

		String[] durations = context.getResources().getStringArray(R.array.AutoSilenceLength);

		// Uses the number before the first space of the entry: "5 minutes" gives 5 * 60 * 1000 =
		// 300000 ms. An entry that does not start with an integer throws NumberFormatException.
		return Integer.parseInt((durations[selection]).split(" ")[0]) * 60 * 1000;

	}

	/**
	 * Logic to run prior to finishing up
	 */
	private void handleFinish() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null) {

			// Both preferences default to true. The volume defaults to half of the notification
			// stream maximum, and the ringer mode defaults to normal.
			if (isAlert2 && pref.getBoolean("OverrideSystemMediaVolume", true)
					&& pref.getBoolean("MaximizeVolumeOnLastNotification", true)) {
				try {
					audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
							pref.getInt("volumeChangeVol", audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) / 2), 0);
					audioManager.setRingerMode(pref.getInt("volumeChangeRingerMode", AudioManager.RINGER_MODE_NORMAL));
				} catch (Exception e) {
					// ignore
				}
			}

			// Skipped when the phone is already silent, so a saved snapshot is not overwritten
			// with muted values.
			if (pref.getBoolean("AutoSilence", false) && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
				// save current ringer mode
				editor.putInt("AutoSilenceRingerMode", audioManager.getRingerMode());
				editor.putInt("AutoSilenceAlarmVolume", audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
				editor.putInt("AutoSilenceDTMFVolume", audioManager.getStreamVolume(AudioManager.STREAM_DTMF));
				editor.putInt("AutoSilenceMusicVolume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				editor.putInt("AutoSilenceNotificationVolume", audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
				editor.putInt("AutoSilenceRingVolume", audioManager.getStreamVolume(AudioManager.STREAM_RING));
				editor.putInt("AutoSilenceSystemVolume", audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM));
				editor.putInt("AutoSilenceVoiceCallVolume", audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
				// set all audio to 0;
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_DTMF, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
				// set ringer mode to silent
				audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				// The isAutoSilence extra is copied into OnAlarmReceiver's static flag, and
				// request code 19 keeps this pending intent apart from the others. The stored
				// length index defaults to 2.
				Intent autoSilenceIntent = new Intent(context, OnAlarmReceiver.class);
				autoSilenceIntent.putExtra("isAutoSilence", true);
				PendingIntent autoSilencePendingIntent = PendingIntent.getBroadcast(context, 19, autoSilenceIntent, 0);
				((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() + getAutoSilenceLengthInMillis(pref.getInt("AutoSilenceLength", 2)),
						autoSilencePendingIntent);
			}

			// Applies the saved volumes and ringer mode asynchronously.
			editor.apply();

			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Setting stop lets the worker thread leave its loop without showing the toast.
		stop = true;
		if (imam != null) {
			imam.terminate();
			imam.terminate();
			imam = null;
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onPause();
		// Finishing on every pause means the activity never resumes.
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// no options menu
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// no options menu
		return false;
	}

}

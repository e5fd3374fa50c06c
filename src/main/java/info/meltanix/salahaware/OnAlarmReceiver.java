/*
 * Turns each alarm broadcast into wakeful work for SalahAwareX. onReceive copies the intent's
 * extras into static fields, defaulting the flags to false and the request code to 4, and exposes
 * them through public fields and getters. Each broadcast overwrites all six values, so a second
 * broadcast arriving before they are read replaces the first one's values.
 */
package info.meltanix.salahaware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.commonsware.cwac.wakeful.WakefulIntentService;

public class OnAlarmReceiver extends BroadcastReceiver {

	static public boolean isAlert = false;

	static public boolean isScheduledAlert = false;

	static public int requestCode = 4;

	private static boolean isBusy = false;

	private static boolean isAutoSilence = false;

	private static boolean isVolumeChange = false;

	private static boolean isPostponedAlert = false;

	private static int count = 0;

	@Override
	public void onReceive(Context context, Intent intent) {

		isAlert = intent.getBooleanExtra("isAlert", false);
		isScheduledAlert = intent.getBooleanExtra("isScheduledAlert", false);
		isAutoSilence = intent.getBooleanExtra("isAutoSilence", false);
		isVolumeChange = intent.getBooleanExtra("isVolumeChange", false);
		isPostponedAlert = intent.getBooleanExtra("isPostponedAlert", false);
		requestCode = intent.getIntExtra("requestCode", 4);

		WakefulIntentService.sendWakefulWork(context, SalahAwareX.class);

	}

	public static boolean isBusy() {
		return isBusy;
	}

	public static boolean isAutoSilence() {
		return isAutoSilence;
	}

	public static boolean isPostponedAlert() {
		return isPostponedAlert;
	}

	public static boolean isVolumeChange() {
		return isVolumeChange;
	}

	/**
	 * count goes up on each setBusy(true) and down on each setBusy(false), while isBusy keeps only
	 * the last call: true, true, false leaves count 1 but isBusy false.
	 */
	public static void setBusy(boolean val) {
		isBusy = val;

		if (isBusy) {
			count++;
		} else {
			count--;
		}
	}

	public static int getCount() {
		return count;
	}

}

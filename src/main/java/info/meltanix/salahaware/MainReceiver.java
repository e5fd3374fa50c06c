package info.meltanix.salahaware;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class MainReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context, OnAlarmReceiver.class);

		long start = SystemClock.elapsedRealtime();

		// Within the first 2 minutes of uptime, for example right after boot, the first alarm
		// waits until 120000 ms of uptime. Otherwise it fires in 3 s and is flagged as an alert.
		if (start < 120000) {
			start = 120000;// trigger at 2 mins of uptime
		} else {
			start += 3000;// trigger 3 sec from now
			alarmIntent.putExtra("isAlert", true);
		}

		// created after the extras are set so that they are carried along, also into a pending
		// intent with code 11 that is still there
		PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 11, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, start, alarmPendingIntent);

		// repeat every 15 minutes
		Intent repeatIntent = new Intent(context, OnAlarmReceiver.class);
		// Request codes 11 and 1111 differ so the one-shot and repeating intents do not replace
		// each other.
		PendingIntent repeatPendingIntent = PendingIntent.getBroadcast(context, 1111, repeatIntent, 0);
		// First repeat is 15 min after start, e.g. 120000 + 900000 = 1020000 ms.
		mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, start + 15 * 60 * 1000, 15 * 60 * 1000,
				repeatPendingIntent);
	}

}

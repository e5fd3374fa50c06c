// Stand-in for CommonsWare's WakefulIntentService (cwac-wakeful), which is not served by the
// registries here. Written from the app's callers (OnAlarmReceiver, SalahAwareX): only the members
// they use.
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work runs under a partial wake lock, taken when the work is sent and
 * released when doWakefulWork returns.
 */
public abstract class WakefulIntentService extends IntentService {

	private static PowerManager.WakeLock lock;

	public WakefulIntentService(String name) {
		super(name);
	}

	private static synchronized PowerManager.WakeLock getLock(Context ctx) {
		if (lock == null) {
			PowerManager pm = (PowerManager) ctx.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakefulIntentService.class.getName());
			lock.setReferenceCounted(true);
		}
		return lock;
	}

	/**
	 * Takes the wake lock and starts the service, which releases it when its work is done.
	 */
	public static void sendWakefulWork(Context ctx, Class<?> clsService) {
		getLock(ctx).acquire();
		ctx.startService(new Intent(ctx, clsService));
	}

	/** Runs on the service's worker thread. */
	protected abstract void doWakefulWork(Intent intent);

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			PowerManager.WakeLock l = getLock(this);
			if (l.isHeld())
				l.release();
		}
	}
}

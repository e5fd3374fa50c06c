package info.meltanix.core.essentials;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/**
 * Phone and package state.
 */
public class SystemEssentialsAndroid {

	/**
	 * True when the phone is ringing or in a call; false when the state can't be read.
	 */
	public static boolean isCallActive(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * True only when the ad-free key app (this package + ".adfree") is installed and signed with
	 * this app's certificate.
	 */
	public static boolean isAdFree(Context context) {
		PackageManager pm = context.getPackageManager();
		String key = context.getPackageName() + ".adfree";
		try {
			pm.getPackageInfo(key, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return pm.checkSignatures(context.getPackageName(), key) == PackageManager.SIGNATURE_MATCH;
	}
}

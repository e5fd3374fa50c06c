package info.meltanix.core.essentials;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

/**
 * UI helpers.
 */
public class UIEssentialsAndroid {

	/**
	 * Converts dp to pixels with the display density.
	 */
	public static float dpToPx(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * True when called on the main looper's thread.
	 */
	public static boolean isOnUIThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * The context AlertDialogs are built on: the activity itself.
	 */
	public static Context getDialogContext(Activity activity) {
		return activity;
	}
}

package info.meltanix.salat.recitation;

import android.content.Context;

/**
 * Holds the application context that every recitation plays with.
 */
public class RecitationManager {

	private static volatile Context context;

	public static void setContext(Context c) {
		context = c.getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}

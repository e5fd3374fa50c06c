package info.meltanix.core.essentials;

import android.os.Environment;

/**
 * Android storage paths.
 */
public class IOEssentialsAndroid {

	/** Root of the external storage. */
	public static final String PATH_EXTERNAL_STORAGE = Environment.getExternalStorageDirectory().getAbsolutePath();
}

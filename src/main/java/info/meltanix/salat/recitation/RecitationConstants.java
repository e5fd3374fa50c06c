package info.meltanix.salat.recitation;

import info.meltanix.core.essentials.IOEssentialsAndroid;

import java.io.File;

/**
 * Where the recitations' audio files are kept on external storage.
 */
public class RecitationConstants {

	/**
	 * @param reciter the reciter's folder name
	 * @param athan the athan's name, e.g. athanfajr
	 * @return the athan's file, <external storage>/meltanix/salat/recitation/<reciter>/<athan>.mp3
	 */
	public static File getAthanFile(String reciter, String athan) {
		return new File(IOEssentialsAndroid.PATH_EXTERNAL_STORAGE + "/meltanix/salat/recitation/" + reciter + "/" + athan + ".mp3");
	}
}

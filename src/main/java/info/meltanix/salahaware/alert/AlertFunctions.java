package info.meltanix.salahaware.alert;

import android.content.Context;

import info.meltanix.core.essentials.IOEssentials;
import info.meltanix.core.essentials.IOEssentialsAndroid;
import info.meltanix.core.essentials.StringEssentials;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Alerts are stored one per line as "timeIndex;offset;trigger;mode" in a file on external storage.
 */
public class AlertFunctions {

	public static File file = new File(IOEssentialsAndroid.PATH_EXTERNAL_STORAGE + "/meltanix/salahaware/Alerts.txt");

	/**
	 * Check if alert exists
	 * 
	 * @param context
	 * @param timeIndex
	 * @param offset
	 * @param trigger
	 * @return true if the alert file contains the alert
	 */
	public static boolean containsAlert(Context context, int timeIndex, int offset, int trigger) {

		if (!file.exists()) {
			return false;
		}

		// A line that starts with the alert's index, offset and trigger; mode is not compared.
		return ("\n" + IOEssentials.readString(file)).contains("\n" + timeIndex + ";" + offset + ";" + trigger + ";");
	}

	/**
	 * Add an alert if it doesn't already exist
	 * 
	 * @param context
	 * @param timeIndex
	 * @param offset
	 */
	public static void addAlert(Context context, int timeIndex, int offset) {
		addAlert(context, timeIndex, offset, 0, 0);
	}

	public static void addAlert(Context context, int timeIndex, int offset, int trigger, int mode) {
		// add an entry to the alert file
		if (file.exists()) {
			String[] lines = IOEssentials.readStrings(file);
			for (int i = 0; i < lines.length; i++) {
				// The duplicate check ignores mode, so an existing entry with any mode blocks the
				// add.
				if (lines[i].startsWith(timeIndex + ";" + offset + ";" + trigger + ";")) {
					// alert already exists
					return;
				}
			}
			// The new line is appended and the whole list is re-sorted before writing.
			IOEssentials.write(sort(StringEssentials.glue(lines, "\n") + "\n" + timeIndex + ";" + offset + ";" + trigger + ";" + mode), file);
		} else {
			// no alert file yet
			IOEssentials.write(timeIndex + ";" + offset + ";" + trigger + ";" + mode, file);
		}
	}

	/**
	 * Remove alert if it exists
	 * 
	 * @param context
	 * @param timeIndex
	 * @param offset
	 * @param trigger
	 */
	public static void removeAlert(Context context, int timeIndex, int offset, int trigger) {
		// remove an entry from the alert file
		if (file.exists()) {
			String[] lines = IOEssentials.readStrings(file);
			// Removes the entry with mode 0 or mode 1; entries with any other mode stay.
			lines = StringEssentials.removeEntriesFromArray(lines, new String[] { timeIndex + ";" + offset + ";" + trigger + ";" + 0,
					timeIndex + ";" + offset + ";" + trigger + ";" + 1 });

			// The file is deleted when empty, so getAlerts returns null rather than an empty
			// array.
			if (lines == null || lines.length < 1) {
				// delete file if there are no alerts left
				file.delete();
			} else {
				IOEssentials.write(StringEssentials.glue(lines, "\n"), file);
			}
		}
	}

	/**
	 * Sort an alert list
	 * 
	 * @param string
	 * @return sorted alert list
	 */
	private static String sort(String string) {

		String[] lines = string.split("\n");

		Arrays.sort(lines, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				// Orders by timeIndex, then offset, then trigger, numerically; mode is ignored and
				// full ties give 0. E.g. "0;-5;0;0" sorts before "0;10;0;0", which sorts before
				// "1;0;0;0".
				int res = -1;

				String[] first = lhs.split(";");
				String[] second = rhs.split(";");

				int f1 = Integer.parseInt(first[0]), s1 = Integer.parseInt(second[0]);

				if (f1 >= s1) {
					if (f1 > s1) {
						res = 1;
					} else {
						if (Integer.parseInt(first[1]) >= Integer.parseInt(second[1])) {
							if (Integer.parseInt(first[1]) > Integer.parseInt(second[1])) {
								res = 1;
							} else {
								if (Integer.parseInt(first[2]) >= Integer.parseInt(second[2])) {
									res = Integer.parseInt(first[2]) > Integer.parseInt(second[2]) ? 1 : 0;
								}
							}
						}
					}
				}

				return res;
			}
		});

		return StringEssentials.glue(lines, "\n");
	}

	/**
	 * Get the alerts
	 * 
	 * @return alerts
	 */
	public static SalahAwareAlert[] getAlerts() {
		// null when no alert file exists.
		return file.exists() ? SalahAwareAlert.getAlerts(IOEssentials.readStrings(file)) : null;
	}
}

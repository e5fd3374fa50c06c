package info.meltanix.core.essentials;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * String and string array helpers.
 */
public class StringEssentials {

	/**
	 * Joins the strings with the separator between them.
	 */
	public static String glue(String[] strings, String separator) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < strings.length; i++) {
			if (i > 0) {
				text.append(separator);
			}
			text.append(strings[i]);
		}
		return text.toString();
	}

	/**
	 * Returns the array without the items equal to one of the entries, order kept.
	 */
	public static String[] removeEntriesFromArray(String[] array, String[] entries) {
		List<String> remove = Arrays.asList(entries);
		List<String> kept = new ArrayList<String>();
		for (String item : array) {
			if (!remove.contains(item)) {
				kept.add(item);
			}
		}
		return kept.toArray(new String[kept.size()]);
	}
}

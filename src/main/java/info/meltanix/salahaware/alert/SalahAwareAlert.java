package info.meltanix.salahaware.alert;

import android.content.Context;

import info.meltanix.salahaware.R;
import info.meltanix.salahaware.suntime.SunTimesList;

/** A SalahAwareAlert object is used to store and bind data to AlertListAdapter. */
public class SalahAwareAlert {
	public int index;
	public int offset;
	public int trigger;
	public int mode;
	
	/**
	 * Parses "index;offset;trigger[;mode]". For example, "3;-10;1" gives mode 0. Too few fields
	 * throws ArrayIndexOutOfBoundsException, and a non-numeric field throws NumberFormatException.
	 */
	public SalahAwareAlert(String alertLine) {
		String[] vals = alertLine.split(";");
		
		index = Integer.parseInt(vals[0]);
		offset = Integer.parseInt(vals[1]);
		trigger = Integer.parseInt(vals[2]);
		if(vals.length > 3)
			mode = Integer.parseInt(vals[3]);
		else
			mode = 0;
	}
	
	/** Return alert as string.
	 * 
	 * @param context
	 * @return String with alert data
	 * */
	public String toString(Context context) {
		// Offset 15 shows as "+15", and offset -10 keeps its own minus sign. A zero offset shows
		// only the name.
		return offset == 0 ? SunTimesList.getSunTimeName(context, index) : SunTimesList.getSunTimeName(context, index) + " " + (offset > 0 ? "+" : "") + offset + " " + context.getString(R.string.MINUTES);
	}
	
	/** Return alert objects as array.
	 * 
	 * @param alerts array of data
	 * @return SalahAwareAlert[] array of objects
	 * */
	public static SalahAwareAlert[] getAlerts(String[] alerts) {
		SalahAwareAlert[] res = new SalahAwareAlert[alerts.length];
		
		for(int i = 0; i < alerts.length; i++)
			res[i] = new SalahAwareAlert(alerts[i]);
		
		return res;
	}
}

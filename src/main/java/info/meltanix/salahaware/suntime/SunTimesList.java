/*
 * Names, describes and orders the sixteen daily sun-time markers and groups them into prayers. The
 * static block fixes their order in one list, and next/previous lookups wrap around that order.
 * getSalatIndex maps each marker to a group number: 0 to 4 for the five prayers, 5 for makruh
 * markers and 6 for duha. getNextSalatIndex, getSalatStartTime and getSalahEndTime work from that
 * number. Display strings come from Android resources, through the passed Context or through
 * MainActivity.getAppContext().
 */
package info.meltanix.salahaware.suntime;

import android.content.Context;

import info.meltanix.salahaware.MainActivity;
import info.meltanix.salahaware.R;

import java.util.ArrayList;

public class SunTimesList {
	
	public static final SunTime EARLY_FAJR = new SunTime(0);
	public static final SunTime LATE_FAJR = new SunTime(1);
	public static final SunTime SUNRISE = new SunTime(2);
	public static final SunTime EARLY_MORNING = new SunTime(3);
	public static final SunTime LATE_MORNING = new SunTime(4);
	public static final SunTime SUNHIGH = new SunTime(5);
	public static final SunTime DHUHR = new SunTime(6);
	public static final SunTime EARLY_ASR = new SunTime(7);
	public static final SunTime LATE_ASR = new SunTime(8);

	public static final SunTime SUNSET = new SunTime(9);
	public static final SunTime EARLY_MAGHRIB = new SunTime(10);
	public static final SunTime LATE_MAGHRIB = new SunTime(11);
	public static final SunTime EARLY_ISHA = new SunTime(12);

	public static final SunTime ISHA = new SunTime(13);
	public static final SunTime LATE_ISHA = new SunTime(14);
	public static final SunTime ISHA_END = new SunTime(15);
	
	/**
	 * Holds the markers in daily order. Every index-based lookup here depends on this order, so
	 * inserting a marker shifts the numbering of all later entries.
	 */
	private static final ArrayList<SunTime> times = new ArrayList<SunTime>();
	public static final int TIMES_COUNT;
	
	static {
		times.add(EARLY_FAJR);
		times.add(LATE_FAJR);
		times.add(SUNRISE);
		times.add(EARLY_MORNING);
		times.add(LATE_MORNING);
		times.add(SUNHIGH);
		times.add(DHUHR);
		times.add(EARLY_ASR);
		times.add(LATE_ASR);		
		times.add(SUNSET);
		times.add(EARLY_MAGHRIB);
		times.add(LATE_MAGHRIB);
		times.add(EARLY_ISHA);
		times.add(ISHA);
		times.add(LATE_ISHA);
		times.add(ISHA_END);
		
		TIMES_COUNT = times.size();
	}
	
	/**
	 * Wraps around the day, so after ISHA_END the name shown is that of EARLY_FAJR.
	 */
	public static String getNextSunTimeName(Context context, SunTime time){		
		return getSunTimeName(context, getSunTimeAt(getNextSunTimeIndex(time)));
	}

	public static String getPreviousSunTimeName(Context context, SunTime time){		
		return getSunTimeName(context, getSunTimeAt(getPreviousSunTimeIndex(time)));
	}

	/**
	 * The cases 0 to 15 follow the list order set in the static block, and any other index gives
	 * the NA string. Unlike getSunTimeName, this reads resources through
	 * MainActivity.getAppContext() rather than a passed Context.
	 */
	public static String getSunTimeInfo(SunTime time){
		switch(time.getIndex()){
		
		case 0:
			return MainActivity.getAppContext().getResources().getString(R.string.EarlyFajrInfo);
		case 1:
			return MainActivity.getAppContext().getResources().getString(R.string.LateFajrInfo);
		case 2:
			return MainActivity.getAppContext().getResources().getString(R.string.SunriseInfo);
		case 3:
			return MainActivity.getAppContext().getResources().getString(R.string.EarlyMorningInfo);
		case 4:
			return MainActivity.getAppContext().getResources().getString(R.string.LateMorningInfo);
		case 5:
			return MainActivity.getAppContext().getResources().getString(R.string.SunHighInfo);
		case 6:
			return MainActivity.getAppContext().getResources().getString(R.string.DhuhrInfo);
		case 7:
			return MainActivity.getAppContext().getResources().getString(R.string.EarlyAsrInfo);
		case 8:
			return MainActivity.getAppContext().getResources().getString(R.string.LateAsrInfo);
		case 9:
			return MainActivity.getAppContext().getResources().getString(R.string.SunsetInfo);
		case 10:
			return MainActivity.getAppContext().getResources().getString(R.string.EarlyMaghribInfo);
		case 11:
			return MainActivity.getAppContext().getResources().getString(R.string.LateMaghribInfo);
		case 12:
			return MainActivity.getAppContext().getResources().getString(R.string.EarlyIshaInfo);
		case 13:
			return MainActivity.getAppContext().getResources().getString(R.string.IshaInfo);
		case 14:
			return MainActivity.getAppContext().getResources().getString(R.string.LateIshaInfo);
		case 15:
			return MainActivity.getAppContext().getResources().getString(R.string.IshaEndInfo);
		default:
			return MainActivity.getAppContext().getResources().getString(R.string.NA);
		}
	}
	
	public static String getSunTimeName(Context c, int index){
		switch(index){
		
		case 0:
			return c.getResources().getString(R.string.EarlyFajr);
		case 1:
			return c.getResources().getString(R.string.LateFajr);
		case 2:
			return c.getResources().getString(R.string.Sunrise);
		case 3:
			return c.getResources().getString(R.string.EarlyMorning);
		case 4:
			return c.getResources().getString(R.string.LateMorning);
		case 5:
			return c.getResources().getString(R.string.SunHigh);
		case 6:
			return c.getResources().getString(R.string.Dhuhr);
		case 7:
			return c.getResources().getString(R.string.EarlyAsr);
		case 8:
			return c.getResources().getString(R.string.LateAsr);
		case 9:
			return c.getResources().getString(R.string.Sunset);
		case 10:
			return c.getResources().getString(R.string.EarlyMaghrib);
		case 11:
			return c.getResources().getString(R.string.LateMaghrib);
		case 12:
			return c.getResources().getString(R.string.EarlyIsha);
		case 13:
			return c.getResources().getString(R.string.Isha);
		case 14:
			return c.getResources().getString(R.string.LateIsha);
		case 15:
			return c.getResources().getString(R.string.IshaEnd);
		default:
			return c.getResources().getString(R.string.NA);
		}
	}
	
	public static String getSunTimeName(Context c, SunTime time){			
		return getSunTimeName(c, time.getIndex());
	}
	
	/**
	 * Returns the first marker in list order whose group is salatIndex. For Isha (4), the first
	 * match is EARLY_ISHA, so the next marker, ISHA, is returned instead. Group 5 yields SUNRISE
	 * and group 6 yields EARLY_MORNING. A group with no marker, such as -1 or 7, falls through to
	 * null.
	 */
	public static SunTime getSalatStartTime(int salatIndex){
		for(int i = 0; i < TIMES_COUNT; i++){
			SunTime time = SunTimesList.getSunTimeAt(i);
			if(getSalatIndex(time) == salatIndex){
				if(time.equals(SunTimesList.EARLY_ISHA))
					time = SunTimesList.getSunTimeAt(i + 1);
				else
					time = SunTimesList.getSunTimeAt(i);
				return time;
			}
		}
		return null;
	}
	
	/**
	 * Maps the current group to the next prayer. For example, LATE_ASR is group 2, so the result
	 * is 3 (Maghrib). After Isha (4) the result wraps to 0. An unknown marker (-1) also gives 0,
	 * because -1 is below 4 and is incremented.
	 */
	public static int getNextSalatIndex(SunTime currentTime){

		int salatIndex = getSalatIndex(currentTime);
		// Among the group-5 markers, SUNRISE and SUNHIGH lead to Dhuhr, and SUNSET leads to
		// Maghrib.
		if(salatIndex == 5){ // makruh times
			if(currentTime.equals(SunTimesList.SUNRISE) || currentTime.equals(SunTimesList.SUNHIGH))
				return 1; // dhuhr
			else
				return 3; // maghrib
		}else if(salatIndex < 4)
			return ++salatIndex;
		else if(salatIndex == 6) // duha
			return 1;
		else
			return 0;
	}
	

	/**
	 * Returns null when getSalatStartTime finds no marker for the computed group.
	 */
	public static SunTime getNextSalatTime(SunTime currentTime){
		return getSalatStartTime(getNextSalatIndex(currentTime));
	}
	
	/**
	 * Returns -1 for a marker outside every group, and callers treat that value as "none".
	 */
	public static int getSalatIndex(SunTime time){
		
		int salatIndex = -1;

		if(time.equals(SunTimesList.EARLY_FAJR) || time.equals(SunTimesList.LATE_FAJR))
			return 0;
		if(time.equals(SunTimesList.DHUHR))
			return 1;
		if(time.equals(SunTimesList.EARLY_ASR) || time.equals(SunTimesList.LATE_ASR))
			return 2;
		if(time.equals(SunTimesList.EARLY_MAGHRIB) || time.equals(SunTimesList.LATE_MAGHRIB))
			return 3;
		if(time.equals(SunTimesList.EARLY_ISHA) || time.equals(SunTimesList.ISHA) || time.equals(SunTimesList.LATE_ISHA)
				|| time.equals(SunTimesList.ISHA_END))
			return 4;
		if(time.equals(SunTimesList.SUNRISE) || time.equals(SunTimesList.SUNSET) || time.equals(SunTimesList.SUNHIGH))
			return 5;
		if(time.equals(SunTimesList.EARLY_MORNING) || time.equals(SunTimesList.LATE_MORNING))
			return 6; //duha

		return salatIndex;
	}

	/**
	 * Gives the marker that ends the time's group. For example, DHUHR returns EARLY_ASR, and Isha
	 * ends at the next EARLY_FAJR. Makruh markers defer to the marker's own getNext(). An
	 * unmatched marker returns EARLY_FAJR.
	 */
	public static SunTime getSalahEndTime(SunTime time){
		int salahIndex = getSalatIndex(time);

		if(salahIndex == 0)
			return SUNRISE;
		else if(salahIndex == 1)
			return EARLY_ASR;
		else if(salahIndex == 2)
			return SUNSET;
		else if(salahIndex == 3)
			return EARLY_ISHA;
		else if(salahIndex == 4)
			return EARLY_FAJR;
		else if(salahIndex == 5)
			return time.getNext();
		else if(salahIndex == 6)
			return SUNHIGH;

		return EARLY_FAJR;

	}
	
	public static String getSalatName(SunTime time){
		int salatIndex = getSalatIndex(time);
		// Duha markers (6) share the Fajr prayer name.
		if(salatIndex == 0 || salatIndex == 6)
			return MainActivity.getAppContext().getResources().getString(R.string.FajrSalat);
		if(salatIndex == 1)
			return MainActivity.getAppContext().getResources().getString(R.string.DhuhrSalat);
		if(salatIndex == 2)
			return MainActivity.getAppContext().getResources().getString(R.string.AsrSalat);
		if(salatIndex == 3)
			return MainActivity.getAppContext().getString(R.string.MaghribSalat);
		if(salatIndex == 4)
			return MainActivity.getAppContext().getString(R.string.IshaSalat);
		if(salatIndex == 5)
			return MainActivity.getAppContext().getString(R.string.Maqruh);
		else
			return MainActivity.getAppContext().getString(R.string.NA);
	}
	
	/**
	 * indexOf returns -1 for a marker not in the list, which this method turns into 0. The last
	 * index wraps to 0 as well.
	 */
	public static int getNextSunTimeIndex(SunTime time){

		int timeIndex = times.indexOf(time);

		if(timeIndex + 1 < times.size())
			timeIndex ++;
		else
			timeIndex = 0;

		return timeIndex;
	}
	
	/**
	 * Wraps from 0 to the last index, so EARLY_FAJR gives 15 (ISHA_END). A marker not in the list
	 * gives -1, which also falls to the last index.
	 */
	public static int getPreviousSunTimeIndex(SunTime time){

		int timeIndex = times.indexOf(time);

		if(timeIndex - 1 >= 0)
			timeIndex --;
		else
			timeIndex = times.size() - 1;
		
		return timeIndex;
	}
	
	/**
	 * Subtracts the list size at most once, so valid inputs run from 0 to twice the count minus
	 * one. For example, 16 returns EARLY_FAJR. A negative index, or one at twice the count or
	 * above, makes ArrayList.get throw.
	 */
	public static SunTime getSunTimeAt(int index){
		
		if(index >= times.size())
			index -= times.size();
		
		return times.get(index);
	}

	public static int indexOf(SunTime time) {
		return times.indexOf(time);
	}
}

package info.meltanix.salahaware.suntime;

import android.os.SystemClock;

import info.meltanix.core.essentials.MathEssentials;
import info.meltanix.core.toolkit.Validator;
import info.meltanix.salahaware.MainActivity;
import info.meltanix.salahaware.time.TimeFormatter;

import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/** The SunTimesCalculator class calculates sun times based on location and time. */
public class SunTimesCalculator {
	
	private double lat;
	private double lon;
	private double timezone;
	
	/**
	 * Slots 0 to TIMES_COUNT-1 hold today's times as "HH:mm". The extra slot TIMES_COUNT holds the
	 * next day's Fajr.
	 */
	private final String times[] = new String[SunTimesList.TIMES_COUNT + 1];
	private int initID;
	
	private ArrayList<DailyTimeInterval> timeIntervals;

    public SunTimesCalculator() {
    	initID = -1;
    	timeIntervals = new ArrayList<DailyTimeInterval> ();
    }
    
    /**
     * With noSchedule, timeIntervals stays null, so initialize builds no interval list and
     * getDailyTimes returns null.
     */
    public SunTimesCalculator(boolean noSchedule) {
    	initID = -1;
    	if(noSchedule)
    		timeIntervals = null;
    	else
    		timeIntervals = new ArrayList<DailyTimeInterval> ();
    }
    
    /** Return latitude.
     * 
     * @return double with latitude
     *  */
    public double getLat() {
    	return lat;
    }
    
    /** Return longitude.
     * 
     * @return double with longitude
     *  */
    public double getLon() {
    	return lon;
    }
    
    /** Return sun time as string.
     * 
     * @param index
     * @return String with sun time
     * */
    public String getSunTimeAtIndexAsString(int index) {
    	return times[index];
    }
    
    /** Return time left until alert in millis.
     * 
     * @param formattedTime current time
     * @param time target sun time
     * @param currentTime current sun time
     * @return long with time left until alert in millis
     * */
    public long getMillisLeftToAlert(String formattedTime, SunTime time, SunTime currentTime) {
    	
    	// From Isha onward, the coming EARLY_FAJR is tomorrow's, so it is read from the extra
    	// slot. There is no day wrap here, so a target already passed gives a negative result.
    	if(time.equals(SunTimesList.EARLY_FAJR) && currentTime.getIndex() >= SunTimesList.EARLY_ISHA.getIndex())
    		return TimeFormatter.timeToMillis(times[SunTimesList.TIMES_COUNT]) - TimeFormatter.timeToMillis(formattedTime);
    	else
    		return TimeFormatter.timeToMillis(times[time.getIndex()]) - TimeFormatter.timeToMillis(formattedTime);
    }
    
    /** Return time left until sun time in millis.
     * 
     * @param current time
     * @param target sun time
     * @return long with time left
     * */
    public long getMillisLeftToSunTime(String formattedTime, SunTime time) {
    	// A negative difference is wrapped by one day. For example, a target of 05:00 at 23:00
    	// gives -18 h + 24 h = 6 h.
    	String timeX;
    	if(time.equals(SunTimesList.EARLY_FAJR))
    		timeX = times[SunTimesList.TIMES_COUNT];
    	else
    		timeX = times[time.getIndex()];
    	
    	long tmp = TimeFormatter.timeToMillis(timeX) - TimeFormatter.timeToMillis(formattedTime);
    	if(tmp < 0)
    		tmp += 86400000;
    	return tmp;
    }
    
    /** Return time left until next sun time in millis.
     * 
     * @param current time
     * @param current sun time
     * @return long with time left to next sun time
     * */
    public long getMillisLeftToNextSunTime(String formattedTime, SunTime currentTime) {
    	return getMillisLeftToSunTime(formattedTime, currentTime.getNext());
    }
    
    /** Return time left for end of salat.
     * 
     * @param current time
     * @param current sun time
     * @return long with time left
     * */
    public long getMillisLeftForSalat(String formattedTime, SunTime currentTime) {
    	SunTime time = SunTimesList.getSalahEndTime(currentTime);
    	
    	String timeX;
    	if(time.equals(SunTimesList.EARLY_FAJR))
    		timeX = times[SunTimesList.TIMES_COUNT];
    	else
    		timeX = times[time.getIndex()];
    	
    	long tmp = TimeFormatter.timeToMillis(timeX) - TimeFormatter.timeToMillis(formattedTime);
    	if(tmp < 0)
    		tmp += 86400000;
    	return tmp;
    }
    
    /** Return current sun time from time.
     * 
     * @param time
     * @return SunTime
     * */
    public SunTime getCurrentSunTime(String timeAsString) {
    	// Times are compared as HHmm integers, so "13:05" becomes 1305. Every slot must already be
    	// filled by init.
    	int[] indices = new int[times.length];
    	
    	for(int i = 0; i < indices.length; ++i)
    		indices[i] = Integer.parseInt(times[i].replace(":", ""));
    	
    	int time = Integer.parseInt(timeAsString.replace(":", ""));
    	int val = MathEssentials.getClosestToRadix(indices, time);
    	
    	// If the closest time is still ahead, the previous time is current. Before the first time
    	// of the day, the current time wraps to TIMES_COUNT-1.
    	return indices[val] > time ? (val-1) >= 0 ? SunTimesList.getSunTimeAt(val-1) : SunTimesList.getSunTimeAt(SunTimesList.TIMES_COUNT-1) :
    		SunTimesList.getSunTimeAt(val);
	}
    
    /** Calculate SunTimes.
     * 
     *  @param time
     *  @param latitude
     *  @param longitude
     *  @param timezone
     *  @param altitude
     *  */
    private void initialize(Calendar calendar, double lat, double lon, double timezone, double altitude) {
    	initialize(calendar, lat, lon, timezone, altitude, false);
    }
    
    /** Calculate SunTimes.
     * 
     *  @param time
     *  @param latitude
     *  @param longitude
     *  @param timezone
     *  @param altitude
     *  @param rough
     *  */
    private void initialize(Calendar calendar, double lat, double lon, double timezone, double altitude, boolean rough) {

	    // The angle grows with the square root of the altitude. Altitude 100 gives 0.833 + 10 ×
	    // 0.0347 ≈ 1.180. A negative altitude gives NaN from Math.sqrt.
	    double angle;
	    if(altitude != 0.111) 
	    	angle = 0.833 + Math.sqrt(altitude) * 0.0347;
	    else
	    	angle = 0.833;
	    
	    // An angle that isValidDouble rejects falls back to 0.833. Coordinates are rounded to 7
	    // decimals before use.
	    angle = Validator.isValidDouble(angle) ? MathEssentials.round(angle, 7, RoundingMode.HALF_EVEN) : 0.833;
	    lat = MathEssentials.round(lat, 7, RoundingMode.HALF_EVEN);
	    lon = MathEssentials.round(lon, 7, RoundingMode.HALF_EVEN);

	    SalatTimesCalculator prayers = new SalatTimesCalculator();
	    
	    prayers.setTimeFormat(prayers.Time24);
	    prayers.setAdjustHighLats(prayers.AngleBased);
	    
	    prayers.setSunAngle(angle);
	    prayers.setCalcMethod(prayers.meltanix1);
	    
	    prayers.setAsrJuristic(prayers.Shafii);
	    // This pass fills the early variants and the fixed points. The list positions used here
	    // are 0 Fajr, 1 sunrise, 2 Dhuhr, 3 Asr, 4 sunset, 5 Maghrib and 6 Isha.
	    ArrayList<String> prayerTimes = prayers.getPrayerTimes(calendar, lat, lon, timezone);
	    
	    times[SunTimesList.EARLY_FAJR.getIndex()] = prayerTimes.get(0);
	    times[SunTimesList.EARLY_ASR.getIndex()] = prayerTimes.get(3);

	    times[SunTimesList.EARLY_ISHA.getIndex()] = prayerTimes.get(6);
	    times[SunTimesList.DHUHR.getIndex()] = prayerTimes.get(2);
	    times[SunTimesList.EARLY_MAGHRIB.getIndex()] = prayerTimes.get(5);
	    times[SunTimesList.SUNRISE.getIndex()] = prayerTimes.get(1);

	    // The negated angle and Hanafi Asr produce the late variants. These settings must be made
	    // before the next getPrayerTimes call.
	    prayers.setCalcMethod(prayers.meltanix2);
	    prayers.setSunAngle(-1.0 * angle);
	    prayers.setAsrJuristic(prayers.Hanafi);
	    prayerTimes = prayers.getPrayerTimes(calendar, lat, lon, timezone);

	    times[SunTimesList.LATE_FAJR.getIndex()] = prayerTimes.get(0);
	    times[SunTimesList.LATE_ASR.getIndex()] = prayerTimes.get(3);
	    times[SunTimesList.EARLY_MORNING.getIndex()] = prayerTimes.get(1);
	    times[SunTimesList.SUNSET.getIndex()] = prayerTimes.get(4);
	    times[SunTimesList.LATE_MAGHRIB.getIndex()] = prayerTimes.get(6);
	    
	    // next is a clone, so the caller's calendar is not shifted. It supplies the following day
	    // for the Isha end and tomorrow's Fajr.
	    Calendar next = (Calendar) calendar.clone();
	    next.add(Calendar.DAY_OF_YEAR, 1);
	    
	    prayers.setSunAngle(angle);
	    prayers.setCalcMethod(prayers.meltanix3);
	    prayers.tune(new int[7]); // Reset tuning.
	    prayerTimes = prayers.getPrayerTimes(calendar, lat, lon, timezone);
	    times[SunTimesList.ISHA.getIndex()] = prayerTimes.get(6);
	    
	    prayers.setCalcMethod(prayers.meltanix5);
	    prayers.tune(new int[7]); // Reset tuning.
	    prayerTimes = prayers.getPrayerTimes(next, lat, lon, timezone);
	    times[SunTimesList.ISHA_END.getIndex()] = prayerTimes.get(0);
	    
	    prayers.setCalcMethod(prayers.meltanix6);
	    prayerTimes = prayers.getPrayerTimes(next, lat, lon, timezone);	    
	    String nextFAJR = prayerTimes.get(0);
	    
	    // Tomorrow's Fajr fills the extra slot that EARLY_FAJR lookups use after Isha.
	    times[SunTimesList.TIMES_COUNT] = nextFAJR;
	    
	    prayers.setCalcMethod(prayers.meltanix1);
	    prayerTimes = prayers.getPrayerTimes(next, lat, lon, timezone);
	    String nextSunrise = prayerTimes.get(1);
	    
	    next.add(Calendar.DAY_OF_YEAR, -1);
	    
	    // This is the night length from early Maghrib to tomorrow's sunrise, wrapped past
	    // midnight. Maghrib at 19:00 and sunrise at 06:00 give -13 h + 24 h = 11 h.
	    long dif = TimeFormatter.timeToMillis(nextSunrise) - TimeFormatter.timeToMillis(times[SunTimesList.EARLY_MAGHRIB.getIndex()]);
	    
	    dif = dif > 0 ? dif : TimeFormatter.timeToMillis("24:00") + dif;
	    
	    try {
			// Parsing only "HH:mm" puts the time on the formatter's base date; only the time of
			// day is kept below. On a ParseException the trace is printed and next keeps its
			// previous value.
			next.setTime(new SimpleDateFormat("HH:mm").parse(times[SunTimesList.EARLY_MAGHRIB.getIndex()]));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    // LATE_ISHA falls two thirds of the night after early Maghrib. An 11 h night from 19:00
	    // gives 19:00 + 7 h 20 min = 02:20.
	    dif = (dif/3)*2 + next.getTimeInMillis();
	    Calendar d = (Calendar) next.clone();
	    d.setTime(new Date(dif));
	    times[SunTimesList.LATE_ISHA.getIndex()] = TimeFormatter.getTimeAsString(d);
	    
	    // LATE MORNING
	    Calendar dhuhrTime = (Calendar) next.clone();
	    try {
			dhuhrTime.setTime(new SimpleDateFormat("HH:mm").parse(times[SunTimesList.DHUHR.getIndex()]));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    try {
			next.setTime(new SimpleDateFormat("HH:mm").parse(times[SunTimesList.SUNRISE.getIndex()]));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    // LATE_MORNING is the midpoint of sunrise and Dhuhr, so 06:00 and 12:10 give 09:05.
	    dif = (dhuhrTime.getTimeInMillis() - next.getTimeInMillis())/2 + next.getTimeInMillis();
	    Calendar c = (Calendar) dhuhrTime.clone();
	    c.setTime(new Date(dif));
	    times[SunTimesList.LATE_MORNING.getIndex()] = TimeFormatter.getTimeAsString(c);
	    
	    // SUNHIGH
	    dhuhrTime.add(Calendar.MINUTE, -15);
	    // SUNHIGH is 15 minutes before Dhuhr, so 12:10 gives 11:55.
	    times[SunTimesList.SUNHIGH.getIndex()] = TimeFormatter.getTimeAsString(dhuhrTime);
	    
	    if(timeIntervals != null)
	    	timeIntervals.clear();
	    
	    // Each interval runs from one time to the next, such as "04:30 - 06:00". The last interval
	    // ends at tomorrow's Fajr, and the extra slot itself gets no interval.
	    for(int i = 0; i < times.length-1; ++i) {
	    	String temp = times[i] + " - ";
	    	if(i + 1 < times.length-1) temp += times[i+1];
	    	else temp += nextFAJR;
	    	if(timeIntervals != null)
	    		timeIntervals.add(new DailyTimeInterval(SunTimesList.getSunTimeAt(i).getName(MainActivity.getAppContext()), temp));
	    }
    }
    
    /** Calculate SunTimes.
     * 
     *  @param time
     *  @param latitude
     *  @param longitude
     *  @param timezone
     *  @param altitude
     *  */
    public void init(Calendar calendar, double lat, double lon, double timezone, double altitude) {
    	// The location is stored before computing. initID starts at -1 and is raised only after
    	// the times are filled, so the first result is 0 and callers can spot a new result by
    	// comparing IDs.
    	this.lat = lat;
    	this.lon = lon;
    	this.timezone = timezone;
    	
    	initialize(calendar, lat, lon, timezone, altitude);
    	initID++;
    }
    
    /** Calculate SunTimes.
     * 
     *  @param time
     *  @param latitude
     *  @param longitude
     *  @param timezone
     *  @param altitude
     *  @param rough
     *  */
    public void init(Calendar calendar, double lat, double lon, double timezone, double altitude, boolean rough) {
    	this.lat = lat;
    	this.lon = lon;
    	this.timezone = timezone;
    	
    	initialize(calendar, lat, lon, timezone, altitude, rough);
    	initID++;
    }
    
    /** Return ID for current invocation.
     * 
     * @return int with ID
     *  */
    public int getInitID() {
    	return initID;
    }
    
    /** Return ArrayList of daily time intervals.
     * 
     * @return ArrayList<DailyTimeInterval>
     * */
    public ArrayList<DailyTimeInterval> getDailyTimes() {
    	// Blocks the calling thread, sleeping in 100 ms steps, until TIMES_COUNT intervals exist.
    	// That is the number the loop in initialize adds.
    	if(timeIntervals != null) {
	    	while (timeIntervals.size() < SunTimesList.TIMES_COUNT)
	    		SystemClock.sleep(100);
    	}
    	return timeIntervals;
    }
}

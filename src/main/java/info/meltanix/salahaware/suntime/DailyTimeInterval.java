package info.meltanix.salahaware.suntime;

/** One row of the daily list: a period's name and its interval, such as "04:12 - 05:55". */
public class DailyTimeInterval {

	private final String name;
	private final String interval;

	public DailyTimeInterval(String name, String interval) {
		this.name = name;
		this.interval = interval;
	}

	public String getName() {
		return name;
	}

	public String getInterval() {
		return interval;
	}
}

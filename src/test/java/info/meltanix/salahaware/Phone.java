package info.meltanix.salahaware;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TabHost;

import info.meltanix.salahaware.suntime.SunTime;
import info.meltanix.salahaware.suntime.SunTimesCalculator;
import info.meltanix.salahaware.time.TimeFormatter;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The phone's side of every run and test: the shadows named in robolectric.properties (the real
 * TabHost builds its tabs; the app's clock sleeps for real, so its worker loops tick in real time),
 * a GPS fix, the launcher and a clock that moves on with the main looper.
 */
public class Phone {

	/** Latitude of the places that placeAt() picks. */
	public static final double LATITUDE = 30;

	/** Sets the phone's clock, which starts near 1970 under Robolectric, to the real time. */
	public static void setClock() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	/** Gives the phone a GPS fix taken now. */
	public static void fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** Launches MainActivity as the launcher does. */
	public static ActivityController<MainActivity> launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		return Robolectric.buildActivity(MainActivity.class, launcher).setup();
	}

	/** Lets the phone run for that long in real time, its main looper and clock in step. */
	public static void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			sleep(20);
			setClock();
			shadowOf(Looper.getMainLooper()).idle();
		} while (System.currentTimeMillis() < end);
	}

	/** Lets the phone run until the condition holds, at most 30 s. */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the phone did not get there in 30 s");
			run(20);
		}
	}

	/**
	 * Puts the phone at latitude 30 where it is now the given minutes after the start of the
	 * period: sets its time zone (whole hours) and returns the longitude that shifts the sun to match.
	 */
	public static double placeAt(SunTime period, int minutes) {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Calendar now = Calendar.getInstance();
		SunTimesCalculator times = new SunTimesCalculator(true);
		times.init(now, LATITUDE, 0, 0, 0.111, false);
		double hours = (TimeFormatter.timeToMillis(times.getSunTimeAtIndexAsString(period.getIndex())) + minutes * 60000L
				- TimeFormatter.timeToMillis(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND))) / 3600000.0;
		hours -= 24 * Math.floor(hours / 24 + 0.5);
		long zone = Math.round(hours);
		TimeZone.setDefault(TimeZone.getTimeZone(zone == 0 ? "UTC" : "Etc/GMT" + (zone > 0 ? "-" : "+") + Math.abs(zone)));
		return 15 * hours;
	}

	/** The alarm set with that request code, or null. */
	public static ShadowAlarmManager.ScheduledAlarm scheduled(int requestCode) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getRequestCode() == requestCode)
				return alarm;
		}
		return null;
	}

	/**
	 * Sends OnAlarmReceiver an alarm with the extras set, runs the SalahAwareX it hands the work
	 * to, and returns it once its work is done (or, with wait false, once it runs).
	 */
	public static SalahAwareX alarm(boolean wait, String... extras) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, OnAlarmReceiver.class);
		for (String extra : extras)
			intent.putExtra(extra, true);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		SalahAwareX service = Robolectric.buildService(SalahAwareX.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		if (wait)
			until(() -> shadowOf(service).isStoppedBySelf());
		return service;
	}

	/**
	 * Starts a server on port 80 that stands for the maps web services (the hosts file in surefire's
	 * argLine points their host here): elevation 250 m, "Mecca" at 21.4225, 39.8262 in UTC+3.
	 */
	public static HttpServer maps() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().toString();
			String answer = query.contains("/elevation/") ? "<elevation>250.0</elevation>"
					: query.contains("/timezone/") ? "<raw_offset>10800.0</raw_offset><dst_offset>0.0</dst_offset>"
					: query.contains("address=Mecca") ? "<lat>21.4225</lat><lng>39.8262</lng>" : "";
			byte[] body = ("<Response><status>" + (answer.isEmpty() ? "ZERO_RESULTS" : "OK") + "</status>" + answer + "</Response>").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(SystemClock.class)
	public static class Clock extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long millis) {
			Phone.sleep(millis);
		}
	}
}

/*
 * Robolectric tests that launch MainActivity with a local HTTP server answering in place of the
 * maps services, then drive the custom location dialog, the place prompt shown without a fix, the
 * location info dialog and the stored preferences. setUp sets the phone clock and starts the
 * server, and each test then reaches start(), directly or through custom() or placeAsked(). Tests
 * wait with Phone.until, because lookups and list updates finish on other threads. tearDown shuts
 * down both the activity and the server. Expected values come from the server's fixed answers:
 * elevation 250, and Mecca at 21.4225, 39.8262 in UTC+3.
 */
package info.meltanix.salahaware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import info.meltanix.salahaware.suntime.DailyTimeInterval;
import info.meltanix.salahaware.suntime.SunTimesCalculator;
import info.meltanix.salahaware.suntime.SunTimesList;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 3, 4, 5 and 17: a custom location, a location typed in when the phone has none, the
 * location info with its forced refresh, and the altitude from the elevation service.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	/**
	 * Bound in setUp and stopped with no delay in tearDown, so each test gets a fresh server on
	 * the same port.
	 */
	private HttpServer maps;

	/**
	 * Set only by start(); tearDown uses it unchecked, so every test must call start() before it
	 * ends.
	 */
	private ActivityController<MainActivity> controller;

	private MainActivity activity;

	private SharedPreferences pref;

	@Before
	public void setUp() throws Exception {
		Phone.setClock();
		maps = Phone.maps();
		pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// Takes the activity through pause, stop and destroy in lifecycle order.
		controller.pause().stop().destroy();
		maps.stop(0);
	}

	private void start() {
		controller = Phone.launch();
		activity = controller.get();
	}

	/**
	 * Tests treat a 16-row daily list together with an enabled location button as the sign that
	 * the first computation has finished.
	 */
	private boolean computed() {
		return ((ListView) activity.findViewById(R.id.DailyTimesList)).getAdapter().getCount() == 16
				&& activity.findViewById(R.id.DynamicLocationSelectionButton).isEnabled();
	}

	private String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Opens the custom location dialog and chooses a custom location. */
	private Dialog custom() {
		// A last known fix lets the activity compute before the dialog is opened, so computed()
		// can become true.
		Phone.fix(41.01, 28.97);
		start();
		Phone.until(this::computed);
		activity.findViewById(R.id.DynamicLocationSelectionButton).performClick();
		// Gives the fragment transaction time to run, so the dialog fragment exists when it is
		// looked up by tag.
		Phone.run(100);
		Dialog dialog = ((DynamicLocationSelectionDialog) activity.getSupportFragmentManager().findFragmentByTag("dynamicLocationSelection")).getDialog();
		dialog.findViewById(R.id.Radio_CustomLocation).performClick();
		return dialog;
	}

	@Test
	public void aCityTypedInGivesItsPlaceAndTimeZoneAndTheListFollows() {
		Dialog dialog = custom();
		EditText city = dialog.findViewById(R.id.CustomLocationCityEntry);
		city.setText("Mecca");
		// A key-up is sent after setText. The lookup result then arrives asynchronously, so the
		// latitude field is polled until it shows the server's value.
		city.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		Phone.until(() -> text(dialog, R.id.CustomLocationLatitudeEntry).equals("21.4225"));
		assertEquals("39.8262", text(dialog, R.id.CustomLocationLongitudeEntry));
		// The server answers a raw offset of 10800 s with a DST offset of 0, which is 10800 / 3600
		// = 3 hours.
		assertEquals("3.0", text(dialog, R.id.CustomLocationTimeZoneEntry));

		dialog.dismiss();
		Button location = activity.findViewById(R.id.DynamicLocationSelectionButton);
		Phone.until(() -> location.getText().equals(activity.getString(R.string.CustomLocation)));
		// The default of true means a false result can only come from a stored value.
		assertFalse(pref.getBoolean("SalahAware_UseCurrentLocation", true));
		assertEquals("21.4225", pref.getString("SalahAware_CustomLocationLatitude", ""));
		assertEquals("Mecca", pref.getString("SalahAware_CustomLocationCity", ""));
		// Builds the expected times independently from the same calendar, Mecca's coordinates,
		// zone 3 and altitude 250. Row 6 of the list is then polled, because the list is refreshed
		// asynchronously after the dialog closes.
		SunTimesCalculator mecca = new SunTimesCalculator(true);
		mecca.init(MainActivity.dynamicCalendar, 21.4225, 39.8262, 3, 250, false);
		ListView list = activity.findViewById(R.id.DailyTimesList);
		Phone.until(() -> ((DailyTimeInterval) list.getAdapter().getItem(6)).getInterval().startsWith(mecca.getSunTimeAtIndexAsString(6)));
	}

	@Test
	public void customLocationFallbacks() {
		Dialog dialog = custom();
		EditText city = dialog.findViewById(R.id.CustomLocationCityEntry);
		city.setText("Atlantis"); // the service finds nothing: the fields stay
		city.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		// The server answers ZERO_RESULTS for this name and nothing changes that could be polled,
		// so a fixed 2.5 s wait is used.
		Phone.run(2500);
		assertEquals("0.0", text(dialog, R.id.CustomLocationLatitudeEntry));

		((EditText) dialog.findViewById(R.id.CustomLocationLatitudeEntry)).setText("north");
		dialog.dismiss();
		Phone.run(200);
		assertTrue(pref.getBoolean("SalahAware_UseCurrentLocation", false));
	}

	/** Starts without a fix, location on, and returns the dialog that asks for a place. */
	private Dialog placeAsked() {
		// Location is on with "gps" allowed, but no fix was given, so the activity asks for a
		// place.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps");
		start();
		Phone.until(() -> activity.getSupportFragmentManager().findFragmentByTag("locationSelection") != null);
		return ((LocationInputDialog) activity.getSupportFragmentManager().findFragmentByTag("locationSelection")).getDialog();
	}

	@Test
	public void withoutAFixANamedPlaceGivesTheLocation() {
		EditText place = placeAsked().findViewById(R.id.LocationInput);
		place.setText("Mecca");
		// Submitting with DONE looks up the server's Mecca answer, which ends up as
		// SalahAware_Latitude.
		place.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Phone.until(this::computed);
		assertEquals("21.4225", pref.getString("SalahAware_Latitude", ""));
	}

	@Test
	public void anotherKeyboardActionClosesThePlaceDialogAndTakesNoPlace() {
		Dialog dialog = placeAsked();
		EditText place = dialog.findViewById(R.id.LocationInput);
		place.setText("Mecca");
		place.onEditorAction(EditorInfo.IME_ACTION_GO); // comes with no key event
		Phone.until(() -> !dialog.isShowing());
		// The empty default means an empty result proves no latitude was stored.
		assertEquals("", pref.getString("SalahAware_Latitude", ""));
	}

	/** How many of updateAll()'s workers are running. */
	private static long workers() {
		// Counts live threads whose second-to-last frame belongs to a class declared inside a
		// method named updateAll. Stacks shorter than two frames raise an exception, which counts
		// as false. forName is called with initialize false, so looking a class up runs no static
		// initializer.
		return Thread.getAllStackTraces().values().stream().filter(stack -> {
			try {
				Method method = Class.forName(stack[stack.length - 2].getClassName(), false, MainActivity.class.getClassLoader()).getEnclosingMethod();
				return method != null && method.getName().equals("updateAll");
			} catch (Exception e) {
				return false;
			}
		}).count();
	}

	@Test
	public void withLocationOffTheSettingsOpen() {
		// An empty provider list means location is off, so the activity opens the location source
		// settings and shows a toast.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "");
		start();
		Phone.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(activity.getString(R.string.LocationNotEnabled), ShadowToast.getTextOfLatestToast());
		// while the settings are open, the worker waiting for a location ends; a resume starts a new one
		controller.pause();
		// The worker count must reach 0 after pause.
		Phone.until(() -> workers() == 0);
	}

	@Test
	public void locationInfoShowsTheAltitudeAndForceRefreshTakesANewFix() {
		Phone.fix(41.01, 28.97);
		start();
		Phone.until(this::computed);
		// Lets background work go on for another 200 ms before the info dialog is read.
		Phone.run(200);
		activity.findViewById(R.id.LocationInfoButton).performClick();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		// Passes the full message as the failure text, so a mismatch shows what the dialog said.
		assertTrue(shadowOf(info).getMessage().toString(), shadowOf(info).getMessage().toString()
				.endsWith(activity.getString(R.string.Latitude) + ": 41.01\n\n" + activity.getString(R.string.Longitude) + ": 28.97\n\n"
						+ activity.getString(R.string.ALTITUDE) + ": 250.0 m"));

		// The negative button starts the forced refresh. The new fix is resent on each poll,
		// because the listener may register after the first send, until the success toast appears.
		info.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.93);
		fix.setLongitude(32.86);
		fix.setTime(System.currentTimeMillis());
		LocationManager locationManager = activity.getSystemService(LocationManager.class);
		Phone.until(() -> {
			shadowOf(locationManager).simulateLocation(fix);
			return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(activity.getString(R.string.LocationRefreshSucceeded));
		});
		assertEquals("39.93", pref.getString("SalahAware_Latitude", ""));
	}

	@Test
	public void theAltitudeLookedUpIsStoredAndUsed() {
		// Places the phone 30 minutes into Dhuhr at latitude 30, and sets the default time zone to
		// match.
		Phone.fix(Phone.LATITUDE, Phone.placeAt(SunTimesList.DHUHR, 30));
		start();
		Phone.until(this::computed);
		assertEquals("250.0", pref.getString("SalahAware_Altitude", ""));
		// Reads the longitude back from the fix, then turns the zone offset from milliseconds into
		// hours by dividing by 3600000, as the calculator takes it.
		double longitude = activity.getSystemService(LocationManager.class).getLastKnownLocation(LocationManager.GPS_PROVIDER).getLongitude();
		SunTimesCalculator times = new SunTimesCalculator(true);
		times.init(MainActivity.dynamicCalendar, Phone.LATITUDE, longitude, TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000d, 250, false);
		String sunrise = ((DailyTimeInterval) ((ListView) activity.findViewById(R.id.DailyTimesList)).getAdapter().getItem(2)).getInterval();
		// Each interval reads "start - end", so the part before " - " is row 2's start time.
		assertEquals(times.getSunTimeAtIndexAsString(2), sunrise.split(" - ")[0]);
	}
}

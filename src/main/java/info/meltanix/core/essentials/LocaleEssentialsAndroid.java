package info.meltanix.core.essentials;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Location, address and time zone lookups.
 */
public class LocaleEssentialsAndroid {

	/**
	 * The newest last known fix of the enabled providers (GPS, with anyProvider also network and
	 * passive) that is at most maxAgeMillis old, else null.
	 */
	public static Location getLocation(Context context, long maxAgeMillis, boolean anyProvider) {
		return getLocation(context, maxAgeMillis, anyProvider, false, false);
	}

	/**
	 * As getLocation(context, maxAgeMillis, anyProvider); with requestFix GPS and network are first
	 * asked for a fresh fix, and with waitForFix that fix is awaited (up to 20 s) and returned.
	 * Must not be called on the main thread when waiting, as the fix is delivered there.
	 */
	public static Location getLocation(Context context, long maxAgeMillis, boolean anyProvider, boolean requestFix, boolean waitForFix) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (requestFix) {
			FixListener[] listeners = { new FixListener(), new FixListener() };
			String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
			for (int i = 0; i < providers.length; i++) {
				try {
					if (lm.isProviderEnabled(providers[i])) {
						lm.requestSingleUpdate(providers[i], listeners[i], Looper.getMainLooper());
					}
				} catch (SecurityException e) {
					// no permission: no fresh fix from this provider
				}
			}
			if (waitForFix) {
				for (int i = 0; i < 200 && listeners[0].fix == null && listeners[1].fix == null; i++) {
					SystemClock.sleep(100);
				}
				for (FixListener listener : listeners) {
					lm.removeUpdates(listener);
				}
				Location fix = listeners[0].fix != null ? listeners[0].fix : listeners[1].fix;
				if (fix != null) {
					return fix;
				}
			}
		}

		Location newest = lastKnown(lm, LocationManager.GPS_PROVIDER, true);
		if (anyProvider) {
			newest = newer(newest, lastKnown(lm, LocationManager.NETWORK_PROVIDER, true));
			newest = newer(newest, lastKnown(lm, LocationManager.PASSIVE_PROVIDER, false));
		}
		if (newest == null || System.currentTimeMillis() - newest.getTime() > maxAgeMillis) {
			return null;
		}
		return newest;
	}

	/**
	 * The provider's last known fix, or null when it has none, is off (if checked) or not permitted.
	 */
	private static Location lastKnown(LocationManager lm, String provider, boolean checkEnabled) {
		try {
			if (checkEnabled && !lm.isProviderEnabled(provider)) {
				return null;
			}
			return lm.getLastKnownLocation(provider);
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * The newer of two fixes, either may be null.
	 */
	private static Location newer(Location a, Location b) {
		if (a == null) {
			return b;
		}
		return b != null && b.getTime() > a.getTime() ? b : a;
	}

	/**
	 * Keeps the first fix it is given.
	 */
	private static class FixListener implements LocationListener {

		volatile Location fix;

		@Override
		public void onLocationChanged(Location location) {
			if (fix == null) {
				fix = location;
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}

	/**
	 * {latitude, longitude} of the place name from the geocoding service; {0.0, 0.0} when it finds
	 * nothing or can't be reached.
	 */
	public static double[] getLocation(String place) {
		try {
			String xml = get("http://maps.googleapis.com/maps/api/geocode/xml?address=" + URLEncoder.encode(place, "UTF-8") + "&sensor=false");
			return new double[] { Double.parseDouble(tagText(xml, "lat")), Double.parseDouble(tagText(xml, "lng")) };
		} catch (Exception e) {
			return new double[] { 0.0, 0.0 };
		}
	}

	/**
	 * Offset from UTC in hours at the instant (seconds), daylight saving included, from the time
	 * zone service; NaN on failure.
	 */
	public static double getTimeZone(double lat, double lon, double timestampSeconds) {
		try {
			String xml = get("http://maps.googleapis.com/maps/api/timezone/xml?location=" + String.valueOf(lat) + "," + String.valueOf(lon) + "&timestamp=" + (long) timestampSeconds + "&sensor=false");
			return (Double.parseDouble(tagText(xml, "raw_offset")) + Double.parseDouble(tagText(xml, "dst_offset"))) / 3600;
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	/**
	 * The first address Android's Geocoder gives for the point, or null when none or on error.
	 */
	public static Address getAddress(Context context, double lat, double lon) {
		try {
			List<Address> addresses = new Geocoder(context).getFromLocation(lat, lon, 1);
			return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The response body of a GET as UTF-8 text.
	 */
	private static String get(String url) throws IOException {
		HttpEntity entity = new DefaultHttpClient().execute(new HttpGet(url)).getEntity();
		if (entity == null) {
			throw new IOException("empty response");
		}
		return EntityUtils.toString(entity, "UTF-8");
	}

	/**
	 * The text between the first <tag> and the </tag> after it.
	 */
	private static String tagText(String xml, String tag) throws IOException {
		int start = xml.indexOf("<" + tag + ">");
		int end = start == -1 ? -1 : xml.indexOf("</" + tag + ">", start);
		if (end == -1) {
			throw new IOException("no " + tag + " in response");
		}
		return xml.substring(start + tag.length() + 2, end).trim();
	}
}

package info.meltanix.salahaware;

import android.os.SystemClock;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The phone's setup for every run and test (robolectric.properties): the real TabHost builds its
 * tabs, and the app's clock sleeps for real, so its worker loops tick in real time.
 */
public class Phone {

	/** Sets the phone's clock, which starts near 1970 under Robolectric, to the real time. */
	public static void setClock() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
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
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}

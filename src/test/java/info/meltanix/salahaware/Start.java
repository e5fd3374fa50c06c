/*
 * Command-line runner that hands its arguments to a Robolectric test through a system property,
 * runs it with JUnit and exits 0 on success or 1 after printing each failure's trace. The test
 * fixes the location, launches MainActivity, lets it run for the given seconds, prints the header,
 * date, each daily row with the current one marked and the location dialog's text, then draws the
 * window into a PNG.
 */
package info.meltanix.salahaware;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.meltanix.salahaware.suntime.DailyTimeInterval;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The phone's part of the README's start command: gives the phone a GPS fix, launches MainActivity
 * from its launcher, lets it run in real time, then prints what the screen shows and saves a
 * picture of the window. Usage: Start latitude longitude [seconds] [picture.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class Start {

	public static void main(String[] args) {
		// Robolectric loads this class again in its own class loader: the arguments go through a property.
		System.setProperty("start.args", String.join(" ", args));
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// Order is latitude, longitude, then optional seconds (default 8, so 8000 ms) and optional
		// picture path (default target/screen.png).
		String[] args = System.getProperty("start.args").split(" ");
		Phone.setClock();
		Phone.fix(Double.parseDouble(args[0]), Double.parseDouble(args[1]));
		ActivityController<MainActivity> controller = Phone.launch();
		MainActivity activity = controller.get();
		Phone.run(1000L * (args.length > 2 ? Integer.parseInt(args[2]) : 8));

		System.out.println("Header:   " + text(activity, R.id.CurrentTime) + "   " + text(activity, R.id.CurrentSalatTime));
		System.out.println("Date:     " + text(activity, R.id.DateSelectionButton).replace("\n", " / "));
		ListAdapter rows = ((ListView) activity.findViewById(R.id.DailyTimesList)).getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			DailyTimeInterval row = (DailyTimeInterval) rows.getItem(i);
			// The static currentSunTime's index matches a row position; that row gets ">", and
			// names are padded to 16 characters so intervals line up.
			boolean current = MainActivity.currentSunTime != null && MainActivity.currentSunTime.getIndex() == i;
			System.out.printf("%s %-16s %s%n", current ? ">" : " ", row.getName(), row.getInterval());
		}

		activity.findViewById(R.id.LocationInfoButton).performClick();
		// Blank lines in the dialog's message become commas, and the dialog is dismissed so it
		// stays out of the picture.
		System.out.println("Location: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().replace("\n\n", ", "));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size, set by the w360dp-h720dp qualifiers; PNG ignores
		// the quality value of 100.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		String file = args.length > 3 ? args[3] : "target/screen.png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture:  " + file);

		controller.pause().stop().destroy();
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}

/*
 * Robolectric tests for custom alerts, through the Alerts tab and through AlertFunctions directly,
 * checked against the alert file's lines of the form index;offset;third;fourth. setUp sets the
 * clock and deletes the file so every test starts with no alerts. alerts counts scheduled alarms
 * with request code 22 aimed at OnAlarmReceiver, and select sets a spinner then runs 200 ms so its
 * listener fires before the file is read.
 */
package info.meltanix.salahaware.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import info.meltanix.salahaware.MainActivity;
import info.meltanix.salahaware.OnAlarmReceiver;
import info.meltanix.salahaware.Phone;
import info.meltanix.salahaware.R;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 11 (custom alerts from the Alerts tab) and the alert file's rules in AlertFunctions. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() {
		Phone.setClock();
		AlertFunctions.file.delete();
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private static List<String> lines() throws Exception {
		return Files.readAllLines(AlertFunctions.file.toPath());
	}

	/**
	 * Only request code 22 to OnAlarmReceiver counts, so other alarms the launch schedules are
	 * left out.
	 */
	private static long alerts(MainActivity activity) {
		AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		return shadowOf(manager).getScheduledAlarms().stream().filter(a -> a.operation != null && shadowOf(a.operation).getRequestCode() == 22
				&& shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(OnAlarmReceiver.class.getName())).count();
	}

	private static void select(View parent, int id, int position) {
		((Spinner) parent.findViewById(id)).setSelection(position);
		Phone.run(200);
	}

	@Test
	public void addedAlertIsStoredListedScheduledAndItsRowRewritesOrDeletesIt() throws Exception {
		Phone.fix(41.01, 28.97);
		controller = Phone.launch();
		MainActivity activity = controller.get();
		// An enabled date button is taken as the activity having finished loading; tab 3 is
		// Alerts.
		Phone.until(() -> activity.findViewById(R.id.DateSelectionButton).isEnabled());
		((TabHost) activity.findViewById(R.id.TabHost)).getTabWidget().getChildAt(3).performClick();
		assertEquals(0, alerts(activity));

		activity.findViewById(R.id.AddAlertDialogButton).performClick();
		Phone.run(200);
		Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("addAlert")).getDialog();
		View form = dialog.getWindow().getDecorView();
		// Index 6, offset position 2 and polarity 1 give the line "6;-10;0;0": a 10 minute offset
		// made negative, shown as "Dhuhr -10".
		select(form, R.id.AddAlertIndexSpinner, 6);
		select(form, R.id.AddAlertOffsetSpinner, 2);
		select(form, R.id.AddAlertPolaritySpinner, 1);
		dialog.findViewById(R.id.AddAlertButton).performClick();
		Phone.run(200);
		assertEquals(Arrays.asList("6;-10;0;0"), lines());
		assertEquals(1, alerts(activity));
		ListView list = activity.findViewById(R.id.AlertList);
		Phone.until(() -> list.getChildCount() == 1);
		View row = list.getChildAt(0);
		assertEquals("Dhuhr -10 " + activity.getString(R.string.MINUTES), ((TextView) row.findViewById(R.id.AlertEntryText)).getText().toString());

		// Row spinner position 1 rewrites the third field to 1; position 2 deletes the alert, and
		// with none left the file is removed and the list empties.
		select(row, R.id.AlertEntrySpinner, 1);
		assertEquals(Arrays.asList("6;-10;1;0"), lines());
		select(row, R.id.AlertEntrySpinner, 2);
		assertFalse(AlertFunctions.file.exists());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void aRowsChangesCompareWholeFieldsWithTheOtherAlerts() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Sorted, the rows are 1;-5;0;1, 6;10;0;0, 6;10;10;0, 11;-5;1;0, the third field ordered
		// as a number.
		AlertFunctions.addAlert(context, 1, -5, 0, 1);
		AlertFunctions.addAlert(context, 11, -5, 1, 0);
		AlertFunctions.addAlert(context, 6, 10, 10, 0);
		AlertFunctions.addAlert(context, 6, 10, 0, 0);
		Phone.fix(41.01, 28.97);
		controller = Phone.launch();
		MainActivity activity = controller.get();
		Phone.until(() -> activity.findViewById(R.id.DateSelectionButton).isEnabled());
		((TabHost) activity.findViewById(R.id.TabHost)).getTabWidget().getChildAt(3).performClick();
		ListView list = activity.findViewById(R.id.AlertList);
		Phone.until(() -> list.getChildCount() == 4);

		// Row 1 turns 6;10;0 into 6;10;1 while 6;10;10 exists; this is accepted because whole
		// fields are compared, not the text prefix "1" of "10".
		select(list.getChildAt(0), R.id.AlertEntrySpinner, 1);
		select(list.getChildAt(1), R.id.AlertEntrySpinner, 1);
		select(list.getChildAt(1), R.id.AlertEntryModeSpinner, 1);
		assertEquals(Arrays.asList("1;-5;1;1", "6;10;1;1", "6;10;10;0", "11;-5;1;0"), lines());
		// Row 2 would become 6;10;1, which row 1 now holds, so the change is refused and the file
		// stays as it was.
		select(list.getChildAt(2), R.id.AlertEntrySpinner, 1);
		assertEquals(Arrays.asList("1;-5;1;1", "6;10;1;1", "6;10;10;0", "11;-5;1;0"), lines());
	}

	@Test
	public void fileStaysSortedRefusesDuplicatesAndGoesWhenEmpty() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Added out of order, the lines are kept sorted by index and then by offset, so 6;-10
		// lands before 6;10.
		AlertFunctions.addAlert(context, 6, 10);
		AlertFunctions.addAlert(context, 12, 0);
		AlertFunctions.addAlert(context, 0, -5);
		AlertFunctions.addAlert(context, 6, -10);
		List<String> sorted = Arrays.asList("0;-5;0;0", "6;-10;0;0", "6;10;0;0", "12;0;0;0");
		assertEquals(sorted, lines());
		// Same index, offset and third field as 6;10;0;0 but a different fourth: refused as a
		// duplicate.
		AlertFunctions.addAlert(context, 6, 10, 0, 1);
		assertEquals(sorted, lines());

		for (String line : sorted) {
			String[] f = line.split(";");
			AlertFunctions.removeAlert(context, Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]));
		}
		// Removing the last alert deletes the file, after which getAlerts returns null.
		assertFalse(AlertFunctions.file.exists());
		assertNull(AlertFunctions.getAlerts());
	}
}

/*
 * Shows a dialog with a text field for a place name and, when the keyboard action fires, looks up
 * that place's coordinates on a background task. The task stores the result in the volatile fields
 * lat, lon and locationInfo and then dismisses the dialog. The host activity must implement
 * LocationInputDialogListener, which onAttach checks. The host is called on every pause and can
 * read those fields from the fragment it is given; they stay 0.0, 0.0 and "" if no lookup has
 * finished.
 */
package info.meltanix.salahaware;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import info.meltanix.core.essentials.LocaleEssentialsAndroid;

public class LocationInputDialog extends DialogFragment {

	LocationInputDialogListener listener;

	private View view;

	/**
	 * The background task writes lat, lon and locationInfo and the host reads them on the main
	 * thread, so volatile makes each write visible to the reader.
	 */
	protected volatile double lat = 0.0;

	protected volatile double lon = 0.0;

	protected volatile String locationInfo = "";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here with a ClassCastException
			// that names the activity.
			listener = (LocationInputDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement LocationInputDialogListener");
		}
	}

	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();
		// For a retained instance, clearing the dismiss message means no dismiss message is sent
		// when the view is torn down.
		if (dialog != null && getRetainInstance()) {
			dialog.setDismissMessage(null);
		}

		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// The host hears of every pause, not only the one after a lookup, so it may read the
		// defaults or an older result.
		listener.onLocationSelected(LocationInputDialog.this);
		super.onPause();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		view = getActivity().getLayoutInflater().inflate(R.layout.locationinputdialog, null);

		((EditText) view.findViewById(R.id.LocationInput)).setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// A new task starts for every editor action; doInBackground decides which actions
				// count. Returning false leaves the event unconsumed.
				new GetCityData(actionId, event, v.getText().toString()).execute();

				return false;
			}
		});

		builder.setView(view);

		AlertDialog res = builder.create();
		res.setCanceledOnTouchOutside(false);
		res.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		return res;
	}

	/**
	 * Async task - referenced as a private class inside this class so it can
	 * access the field variables directly
	 */
	private class GetCityData extends AsyncTask<Void, Void, Void> {
		private final int actionId;

		private final String place;

		private final KeyEvent event;

		public GetCityData(int actionId, KeyEvent event, String place) {
			this.actionId = actionId;
			this.place = place;
			this.event = event;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... v) {

			// Only Done, an unspecified action or an Enter key-down triggers a lookup; any other
			// action leaves the fields as they are, but onPostExecute still dismisses the dialog.
			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
					|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

				double[] latlon = LocaleEssentialsAndroid.getLocation(place);
				lat = latlon[0];
				lon = latlon[1];
				// Set last, so the host never reads the new name with the old coordinates.
				locationInfo = place;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);

			// The task can finish after the fragment has left its activity, so dismiss is called
			// only while it is still added.
			if (isAdded()) {
				dismiss();
			}
		}
	}

	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it.
	 */
	public interface LocationInputDialogListener {
		/**
		 * Hosts in this package can read the protected lat, lon and locationInfo after casting the
		 * fragment back.
		 */
		public void onLocationSelected(DialogFragment locationInputDialog);
	}

}

/*
 * Shows a dialog for adding an alert. When its button is pressed, it builds a signed offset from
 * two spinners, passes it with the selected time index to AlertFunctions.addAlert, tells the host
 * through AddAlertListener and closes. onAttach requires the host activity to implement that
 * interface.
 */
package info.meltanix.salahaware.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Spinner;

import info.meltanix.salahaware.R;

public class AddAlertDialog extends DialogFragment {

	AddAlertListener listener;

	private View view;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (AddAlertListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString());
		}
	}

	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();
		if (dialog != null && getRetainInstance()) {
			dialog.setDismissMessage(null);
		}

		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		view = getActivity().getLayoutInflater().inflate(R.layout.add_alert, null);

		view.findViewById(R.id.AddAlertButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The offset is the number before the first space of the selected item, so "10
				// min" gives 10; selecting polarity position 1 turns it into -10.
				int offset = Integer
						.parseInt(((String) ((Spinner) view.findViewById(R.id.AddAlertOffsetSpinner)).getSelectedItem()).split(" ")[0]);
				if (((Spinner) view.findViewById(R.id.AddAlertPolaritySpinner)).getSelectedItemPosition() == 1) {
					offset *= -1;
				}
				// addAlert uses trigger 0 and mode 0 and does nothing if a line with the same
				// index, offset and trigger already exists. The listener is still notified in that
				// case.
				AlertFunctions.addAlert(getActivity().getApplicationContext(), ((Spinner) view.findViewById(R.id.AddAlertIndexSpinner))
						.getSelectedItemPosition(), offset);
				listener.onAlertAdded(AddAlertDialog.this);
				dismiss();
			}
		});

		builder.setView(view);

		AlertDialog res = builder.create();
		// A touch outside the dialog cancels it without adding an alert.
		res.setCanceledOnTouchOutside(true);

		return res;
	}

	public interface AddAlertListener {
		public void onAlertAdded(DialogFragment dialog);
	}
}

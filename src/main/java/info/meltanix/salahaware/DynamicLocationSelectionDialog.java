/*
 * Lets the user choose between the device's current location and a custom latitude, longitude and
 * time zone, which can be filled in by looking up a typed city name. onCreateDialog inflates the
 * layout, seeds the boxes from the public fields and wires listeners that enable or disable the
 * custom boxes and start city lookups. Lookups go through postPoneLookup, which spaces them at
 * least a second apart and runs GetCityData; its background step writes lat, lon and timezone, and
 * its post step copies them back into the boxes. On pause, the custom entries are parsed into the
 * fields, or the dialog falls back to the current location, and the host activity is notified.
 */
package info.meltanix.salahaware;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import info.meltanix.core.essentials.LocaleEssentialsAndroid;
import info.meltanix.core.toolkit.Validator;

public class DynamicLocationSelectionDialog extends DialogFragment {
	
	// Location entry
	public boolean current = true;
	/**
	 * Volatile because GetCityData's background step writes these while the UI thread reads them.
	 */
	public volatile double lat = 0.0;
	public volatile double lon =  0.0;
	public volatile double timezone = 0.0;
	/**
	 * Set to the requested name just before each lookup; cleared whenever latitude or longitude is
	 * typed, so a name never stays beside hand-entered coordinates.
	 */
	public String city = "";
	private View view;
	private GetCityData getCityData;
	/**
	 * Set by key and editor actions on the city box and cleared when a lookup runs; the focus
	 * listener only looks up when it is set.
	 */
	private volatile boolean cityChanged = false;
	/**
	 * Time in milliseconds when the last lookup started; postPoneLookup waits until one second has
	 * passed since then.
	 */
	private volatile long lastRequest = 0;
	/**
	 * Trimmed city text of the last lookup, compared against the box so the same query is not sent
	 * twice.
	 */
	private String lastRequestString = "";
	
	/* Begin: Host Activity Event Listener */
	DynamicLocationSelectionListener listener;
	/**
	 * Called from every onPause, so the host reads current, lat, lon, timezone and city from the
	 * dialog it receives.
	 */
	public interface DynamicLocationSelectionListener {
		public void onDynamicLocationSelected(DialogFragment dialog);
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement the listener; otherwise attaching fails at once with a
		// ClassCastException naming the activity.
		try { listener = (DynamicLocationSelectionListener) activity; }
			catch (ClassCastException e) { throw new ClassCastException(activity.toString() + " must implement DynamicLocationSelectionDialog"); }
	}
	/* End: Host Activity Event Listener */
	
	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();
		// With a retained instance, clearing the dismiss message keeps the dialog's dismissal
		// during view teardown from being reported back.
		if (dialog != null && getRetainInstance()) 
	        dialog.setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		RadioButton current = (RadioButton) view.findViewById(R.id.Radio_CurrentLocation);
		// Custom mode is kept only if all three boxes are numeric; e.g. latitude "21.4", longitude
		// "39.8", time zone "abc" fails, so the radios flip back to current location and city is
		// cleared.
		if (this.current==false) {
			EditText lat = (EditText) view.findViewById(R.id.CustomLocationLatitudeEntry);
			EditText lon = (EditText) view.findViewById(R.id.CustomLocationLongitudeEntry);
			EditText tz = (EditText) view.findViewById(R.id.CustomLocationTimeZoneEntry);
			String latS = lat.getText().toString();
			String lonS = lon.getText().toString();
			String tZ = tz.getText().toString();
			if (Validator.isNumeric(latS)==true
					&& Validator.isNumeric(lonS)==true
					&& Validator.isNumeric(tZ)==true) {
				this.lat = Double.parseDouble(latS);
				this.lon = Double.parseDouble(lonS);
				this.timezone = Double.parseDouble(tZ);
				this.current = false;
			}
			else {
				this.current = true;
				RadioButton custom = (RadioButton) view.findViewById(R.id.Radio_CustomLocation);
				custom.setChecked(false);
				current.setChecked(true);
				this.city = "";
			}
		}
		listener.onDynamicLocationSelected(this);	
		super.onPause();
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		this.view = inflater.inflate(R.layout.dynamic_location_options, null);
		// In current-location mode every custom box and its label starts disabled, matching what
		// the radio listener does on check.
		if (this.current==true) {
			RadioButton r = (RadioButton) view.findViewById(R.id.Radio_CurrentLocation);
			r.setChecked(true);
			EditText edittext = (EditText) view.findViewById(R.id.CustomLocationCityEntry);
			edittext.setEnabled(false);
			TextView label = (TextView) view.findViewById(R.id.CustomLocationCityLabel);
			label.setEnabled(false);
			edittext = (EditText) view.findViewById(R.id.CustomLocationLatitudeEntry);
			edittext.setEnabled(false);
			label = (TextView) view.findViewById(R.id.CustomLocationLatitudeLabel);
			label.setEnabled(false);
			edittext = (EditText) view.findViewById(R.id.CustomLocationLongitudeEntry);
			edittext.setEnabled(false);
			label = (TextView) view.findViewById(R.id.CustomLocationLongitudeLabel);
			label.setEnabled(false);
			edittext = (EditText) view.findViewById(R.id.CustomLocationTimeZoneEntry);
			edittext.setEnabled(false);
			label = (TextView) view.findViewById(R.id.CustomLocationTimeZoneLabel);
			label.setEnabled(false);
			r.requestFocus();
		}
		else {
			RadioButton r = (RadioButton) view.findViewById(R.id.Radio_CustomLocation);
			r.setChecked(true);
			r.requestFocus();
		}
		RadioButton r = (RadioButton) view.findViewById(R.id.Radio_CurrentLocation);
		// Checking the current-location radio disables the custom boxes; unchecking it enables
		// them, sets custom mode and shows a hint toast.
		r.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					EditText edittext = (EditText) view.findViewById(R.id.CustomLocationLatitudeEntry); edittext.setEnabled(false);
					TextView label = (TextView) view.findViewById(R.id.CustomLocationLatitudeLabel); label.setEnabled(false);
					edittext = (EditText) view.findViewById(R.id.CustomLocationLongitudeEntry); edittext.setEnabled(false);
					label = (TextView) view.findViewById(R.id.CustomLocationLongitudeLabel); label.setEnabled(false);
					edittext = (EditText) view.findViewById(R.id.CustomLocationTimeZoneEntry); edittext.setEnabled(false);
					label = (TextView) view.findViewById(R.id.CustomLocationTimeZoneLabel); label.setEnabled(false);
					edittext = (EditText) view.findViewById(R.id.CustomLocationCityEntry); edittext.setEnabled(false);
					label = (TextView) view.findViewById(R.id.CustomLocationCityLabel); label.setEnabled(false);
					current = true;
				}
				else {
					EditText edittext = (EditText) view.findViewById(R.id.CustomLocationLatitudeEntry); edittext.setEnabled(true);
					TextView label = (TextView) view.findViewById(R.id.CustomLocationLatitudeLabel); label.setEnabled(true);
					edittext = (EditText) view.findViewById(R.id.CustomLocationLongitudeEntry); edittext.setEnabled(true);
					label = (TextView) view.findViewById(R.id.CustomLocationLongitudeLabel); label.setEnabled(true);
					edittext = (EditText) view.findViewById(R.id.CustomLocationTimeZoneEntry); edittext.setEnabled(true);
					label = (TextView) view.findViewById(R.id.CustomLocationTimeZoneLabel); label.setEnabled(true);
					current = false;
					edittext = (EditText) view.findViewById(R.id.CustomLocationCityEntry);	edittext.setEnabled(true);
					label = (TextView) view.findViewById(R.id.CustomLocationCityLabel); label.setEnabled(true);
					Toast.makeText(MainActivity.getAppContext(),getResources().getString(R.string.AutoOrManual), Toast.LENGTH_LONG).show();
				}
			}
		});

		EditText latEditText = (EditText) view.findViewById(R.id.CustomLocationLatitudeEntry);
		latEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Any key in the latitude box drops the city name; returning false lets the key
				// still reach the box.
				city = "";
				EditText cityEditText = (EditText) view.findViewById(R.id.CustomLocationCityEntry);
				cityEditText.setText(city + "");
				return false;
			}
		});
		EditText lonEditText = (EditText) view.findViewById(R.id.CustomLocationLongitudeEntry);
		lonEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Same as for latitude: editing longitude by hand clears the city name.
				city = "";
				EditText cityEditText = (EditText) view.findViewById(R.id.CustomLocationCityEntry);
				cityEditText.setText(city + "");
				return false;
			}
		});
		EditText cityEditText = (EditText) view.findViewById(R.id.CustomLocationCityEntry);
		cityEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				cityChanged = true;
				return false;
			}
		});

		// initialize essentials
		EditText latBox = (EditText) view.findViewById(R.id.CustomLocationLatitudeEntry);
		EditText lonBox = (EditText) view.findViewById(R.id.CustomLocationLongitudeEntry);
		EditText timeZoneBox = (EditText) view.findViewById(R.id.CustomLocationTimeZoneEntry);
		EditText cityBox = (EditText) view.findViewById(R.id.CustomLocationCityEntry);
		// The fields are shown as text, so the default 0.0 appears as "0.0".
		latBox.setText(lat + "");
		lonBox.setText(lon + "");
		timeZoneBox.setText(timezone + "");
		cityBox.setText(city + "");

		cityBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				cityChanged = true;
				return false;
			}
		});

		cityBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs on focus loss and gain alike, but only for an edited city, in custom mode,
				// while the fragment is attached.
				if (cityChanged==true && current==false && isAdded()==true) {
					// Names shorter than four trimmed characters reset coordinates instead of
					// being looked up; e.g. "Rom" gives zeros, "Rome" starts a lookup.
					if (((EditText)view.findViewById(R.id.CustomLocationCityEntry)).getText().toString().trim().length()<4) {
						((EditText)view.findViewById(R.id.CustomLocationLatitudeEntry)).setText("0.0");
						((EditText)view.findViewById(R.id.CustomLocationLongitudeEntry)).setText("0.0");
						((EditText)view.findViewById(R.id.CustomLocationTimeZoneEntry)).setText("0.0");
					}
					else {
						if (getCityData==null) {			  						
							getCityData = new GetCityData();
						}
						else {			  						
							// Any lookup still running is cancelled before a new one is prepared.
							getCityData.cancel(true);
							getCityData = new GetCityData();		  					
						}
						postPoneLookup();
					}
				}
			}
		});
		cityBox.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Runs on every key event, whatever the mode or cityChanged, with the same
				// four-character rule as the focus listener.
				if (((EditText)view.findViewById(R.id.CustomLocationCityEntry)).getText().toString().trim().length()<4) {
					((EditText)view.findViewById(R.id.CustomLocationLatitudeEntry)).setText("0.0");
					((EditText)view.findViewById(R.id.CustomLocationLongitudeEntry)).setText("0.0");
					((EditText)view.findViewById(R.id.CustomLocationTimeZoneEntry)).setText("0.0");
				}
				else {
					if (getCityData==null) {			  						
						getCityData = new GetCityData();
					}
					else {			  						
						getCityData.cancel(true);
					}
					postPoneLookup();
				}
				// Returning false leaves the key for the box to handle normally.
				return false;
			}
		});

		builder.setView(view);
		AlertDialog res = builder.create();
		// Touching outside the dialog cancels it.
		res.setCanceledOnTouchOutside(true);
		return res;
	}

	// Waits until at least a second has passed since the last lookup, then looks up the entered city if it changed
	private void postPoneLookup() {
		// No wait thread starts when the box already holds the last requested text.
		if (lastRequestString.equals(((EditText)view.findViewById(R.id.CustomLocationCityEntry)).getText().toString().trim())==false) {
			Thread postPoneThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Polls every 100 ms until a second has passed since lastRequest; e.g. if the
					// last lookup began 400 ms ago, it sleeps about six times. With lastRequest at
					// 0 the loop ends at once.
					while (System.currentTimeMillis() - lastRequest < 1000) {
						SystemClock.sleep(100);			    		
					}
					// The text is checked again after the wait, on the UI thread that owns the box
					// and starts the task, so only the latest entry is sent and typing during the
					// wait doesn't cause extra requests.
					view.post(new Runnable() {
						@Override
						public void run() {
							if (lastRequestString.equals(((EditText)view.findViewById(R.id.CustomLocationCityEntry)).getText().toString().trim())==false) {
								// The start time is stored before executing, so the next wait
								// counts from this request.
								lastRequest = System.currentTimeMillis();
								lastRequestString = ((EditText)view.findViewById(R.id.CustomLocationCityEntry)).getText().toString().trim();
								getCityData = new GetCityData();
								getCityData.execute();
							}
						}
					});
				}
			});
			postPoneThread.start();
		}
	}

	/**
	 * Resolves the city name to coordinates and a time zone off the UI thread, then shows the
	 * result.
	 */
	private class GetCityData extends AsyncTask<Void,Void,Void> {
		private boolean success = false;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread, fixing city to the text just checked so the background step
			// reads a stable name.
			city = lastRequestString;
		}
		@Override
		protected Void doInBackground(Void... v) {
			// Cleared so focus changes do not trigger another lookup of the same text.
			cityChanged=false;
			// The returned array holds latitude at index 0 and longitude at index 1.
			double[] latlon = LocaleEssentialsAndroid.getLocation(city);
			if (Validator.isValidLocation(latlon[0], latlon[1], false, false)==true) {
				// The time zone is asked for the point at the dynamic calendar's moment, converted
				// from milliseconds to seconds; e.g. 1,000,000 ms becomes 1000.0.
				double t = LocaleEssentialsAndroid.getTimeZone(latlon[0], latlon[1], MainActivity.dynamicCalendar.getTimeInMillis() * 0.001);
			    lat = latlon[0];
			    lon = latlon[1];
			    // An invalid time zone keeps the previous value, while the coordinates are still
			    // taken and the lookup counts as successful.
			    if (Validator.isValidTimeZone(t)==true) {
			    	timezone = t;
			    }
			    success=true;
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// Results are shown only on success and while attached, as the dialog may be gone when
			// the task ends; a failed lookup leaves the boxes as typed.
			if (success==true && isAdded()==true) {
				EditText lat_ = (EditText) view.findViewById(R.id.CustomLocationLatitudeEntry);
				EditText lon_ = (EditText) view.findViewById(R.id.CustomLocationLongitudeEntry);
				EditText tz_ = (EditText) view.findViewById(R.id.CustomLocationTimeZoneEntry);		
				lat_.setText(lat + "");
				lon_.setText(lon + "");
				tz_.setText(timezone + "");
			}
		}
	}
}

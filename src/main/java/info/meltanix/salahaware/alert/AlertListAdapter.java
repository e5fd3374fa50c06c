/*
 * Shows each stored alert as a row with a label and two spinners, one for trigger and one for
 * mode, and writes spinner changes back through AlertFunctions. Row views are recycled through a
 * ViewHolder kept in the view's tag. A touch release or D-pad center press on either spinner first
 * checks that the row's alert is still stored, and drops the row from the list if it is not. A
 * trigger or mode change removes the stored alert and adds it again with the new value, except
 * that trigger selection 2 only drops the row. After a re-add, a broadcast to OnAlarmReceiver is
 * scheduled for the current elapsed time.
 */
package info.meltanix.salahaware.alert;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import info.meltanix.salahaware.MainActivity;
import info.meltanix.salahaware.OnAlarmReceiver;
import info.meltanix.salahaware.R;

import java.util.ArrayList;

/** AlertListAdapter lists all alerts that has been added by the user. */
public class AlertListAdapter extends ArrayAdapter<SalahAwareAlert> {
	
	public AlertListAdapter(Context context, int textViewResourceId, ArrayList<SalahAwareAlert> objects) {
		super(context, textViewResourceId, objects);
	}
	
	/**
	 * Caches the three child views so a recycled row skips findViewById.
	 */
	static class ViewHolder {
		TextView alertText;
		Spinner alertTrigger;
		Spinner alertMode;
    }
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			LayoutInflater vi=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.alert_entry, null);
			
			holder = new ViewHolder();
			holder.alertText = (TextView)convertView.findViewById(R.id.AlertEntryText);
			holder.alertTrigger = (Spinner)convertView.findViewById(R.id.AlertEntrySpinner);
			holder.alertMode = (Spinner)convertView.findViewById(R.id.AlertEntryModeSpinner);
			
			// The tag lets the else branch get the same holder back when this view is recycled.
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// After a listener removes items, position can be past the end; the row's views then keep
		// whatever they showed before.
		if(getCount() > position) {
			holder.alertText.setText(getItem(position).toString(getContext()));
			// Stored trigger and mode values are used directly as spinner positions.
			holder.alertTrigger.setSelection(getItem(position).trigger);
			holder.alertMode.setSelection(getItem(position).mode);
		}
		
		// Listeners are set again on every call, so a recycled view acts on the position it now
		// shows.
		holder.alertTrigger.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP && 
						getCount() > position) {
					if(!AlertFunctions.containsAlert(getContext(), getItem(position).index, getItem(position).offset, getItem(position).trigger))
						remove(getItem(position));
				}
				// Returning false leaves the event to the spinner, so it still opens its dropdown.
				return false;
			}
		});
		
		holder.alertTrigger.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER && 
						getCount() > position) {
					if(!AlertFunctions.containsAlert(getContext(), getItem(position).index, getItem(position).offset, getItem(position).trigger))
						remove(getItem(position));
					// The center key is consumed only when the position is valid.
					return true;
				}
				else return false;
			}
		});
		
		holder.alertMode.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP && 
						getCount() > position) {
					if(!AlertFunctions.containsAlert(getContext(), getItem(position).index, getItem(position).offset, getItem(position).trigger))
						remove(getItem(position));
				}
				return false;
			}
		});
		
		holder.alertMode.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER && 
						getCount() > position) {
					if(!AlertFunctions.containsAlert(getContext(), getItem(position).index, getItem(position).offset, getItem(position).trigger))
						remove(getItem(position));
					return true;
				}
				else return false;
			}
		});
		
		holder.alertTrigger .setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				if(getCount() > position) {
					
					// Nothing changes when the selection equals the stored trigger, as with the
					// selection set above; the same holds if an alert with the new trigger is
					// already stored.
					if(getItem(position).trigger != pos &&
							!AlertFunctions.containsAlert(getContext(), getItem(position).index, getItem(position).offset, pos)) {
						// The old entry is removed before the choice between dropping the row and
						// re-adding it, so both paths start without it.
						AlertFunctions.removeAlert(getContext(), getItem(position).index, getItem(position).offset, getItem(position).trigger);
						if(pos == 2)
							remove(getItem(position));
						else {
							AlertFunctions.addAlert(getContext(), getItem(position).index, getItem(position).offset, pos, getItem(position).mode);
							
							getItem(position).trigger = pos;
							
							// Request code 22 with flags 0 fires OnAlarmReceiver at the current
							// elapsed time with "isAlert" set.
							Intent i = new Intent(MainActivity.getAppContext(), OnAlarmReceiver.class);
							i.putExtra("isAlert", true);
							PendingIntent pi = PendingIntent.getBroadcast(MainActivity.getAppContext(), 22, i, 0);
							AlarmManager manager = (AlarmManager) MainActivity.getAppContext().getSystemService(Context.ALARM_SERVICE);
							manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pi);
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
holder.alertMode .setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Unlike the trigger listener, this has no count check; a different mode re-adds
				// the alert with the same index, offset and trigger.
				if(getItem(position).mode != pos) {
					
					AlertFunctions.removeAlert(getContext(), getItem(position).index, getItem(position).offset, getItem(position).trigger);
					AlertFunctions.addAlert(getContext(), getItem(position).index, getItem(position).offset, getItem(position).trigger, pos);
					
					getItem(position).mode = pos;
					
					Intent i = new Intent(MainActivity.getAppContext(), OnAlarmReceiver.class);
					i.putExtra("isAlert", true);
					PendingIntent pi = PendingIntent.getBroadcast(MainActivity.getAppContext(), 22, i, 0);
					AlarmManager manager = (AlarmManager) MainActivity.getAppContext().getSystemService(Context.ALARM_SERVICE);
					manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pi);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) { return false; } // Deactivate AdapterView.
	
	/** Return alert with index.
	 * 
	 * @param index
	 * @return SalahAwareAlert
	 * */
	public SalahAwareAlert getItemAt(int index) {
		return getItem(index);
	}
}

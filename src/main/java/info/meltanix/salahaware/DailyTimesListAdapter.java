package info.meltanix.salahaware;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import info.meltanix.salahaware.suntime.DailyTimeInterval;

import java.util.ArrayList;

/** DailyTimesListAdapter lists the day's periods, marking the current one on today's list. */
public class DailyTimesListAdapter extends ArrayAdapter<DailyTimeInterval> {

	public DailyTimesListAdapter(Context context, int textViewResourceId, ArrayList<DailyTimeInterval> objects) {
		super(context, textViewResourceId, objects);
	}

	/** Holds a row's child views in the row's tag, so a recycled row skips the lookups. */
	static class ViewHolder {
		View row;
		TextView name;
		TextView interval;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.daily_times, null);

			holder = new ViewHolder();
			holder.row = convertView.findViewById(R.id.DailyTimeRow);
			holder.name = (TextView) convertView.findViewById(R.id.DailyTimeName);
			holder.interval = (TextView) convertView.findViewById(R.id.DailyTimeInterval);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		DailyTimeInterval item = getItem(position);
		holder.name.setText(item.getName());
		holder.interval.setText(item.getInterval());

		// Only today's list at the current location has a current period. Recycled rows are
		// reset to the plain look.
		boolean current = MainActivity.currentSunTime != null && position == MainActivity.currentSunTime.getIndex()
				&& MainActivity.isScheduleForToday() && MainActivity.useCurrentLocation;
		int style = current ? Typeface.BOLD : Typeface.NORMAL;
		holder.name.setTypeface(null, style);
		holder.interval.setTypeface(null, style);
		holder.row.setBackgroundColor(current ? Color.parseColor("#CCE5CC") : Color.TRANSPARENT);

		return convertView;
	}
}

/*
 * Shows each dose row of a cursor as one line of text. newView inflates dose_list_item, and
 * bindView rebuilds a DoseData from named columns and displays its getMedicineDoseText result.
 */
package com.brimerio.ice.data;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brimerio.ice.R;

public class KDoseAdapter extends CursorAdapter {
	
	private LayoutInflater mInflater;
	
	public KDoseAdapter(Context context, Cursor c) {
		// Passes false for auto-requery, so the adapter does not requery the cursor when its data
		// changes.
		super(context, c, false);
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Every column is looked up by name on each bind, so the cursor must include all seven dose
	 * columns.
	 */
	@Override
	public void bindView(View view, Context ctx, Cursor c) {
		TextView textName = (TextView) view.findViewById(R.id.textName);
		
		DoseData data = new DoseData();
		
		data.data_id = c.getLong(c.getColumnIndex("data_id"));
	    data.dose = c.getString(c.getColumnIndex("dose"));
	    data.type = c.getInt(c.getColumnIndex("type"));
	    data.day_part = c.getInt(c.getColumnIndex("day_part"));
	    data.time = c.getString(c.getColumnIndex("time"));
	    data.daysInWeek = c.getInt(c.getColumnIndex("daysInWeek"));
	    data.position = c.getInt(c.getColumnIndex("position"));
		
	    textName.setText(data.getMedicineDoseText());
	}

	/**
	 * Binding is left to bindView; this only inflates the row layout, which must contain textName.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = mInflater.inflate(R.layout.dose_list_item, parent, false);
		
		return v;
	}
	
}

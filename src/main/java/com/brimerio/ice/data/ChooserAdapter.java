package com.brimerio.ice.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of the share chooser: each app's name with its icon on the left.
 */
public class ChooserAdapter extends ArrayAdapter<ListItem> {

	int mTextViewResourceId;
	
	public ChooserAdapter(Context context, int resource, int textViewResourceId, ListItem[] items) {
		super(context, resource, textViewResourceId, items);
		
		mTextViewResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row text is the item's name, through ListItem.toString.
		View v = super.getView(position, convertView, parent);
		TextView tv = (TextView) v.findViewById(mTextViewResourceId);
		
		ListItem item = getItem(position);
		
		// With no icon the row shows its text alone.
		if (item.icon != null) {
			// Icons come in many sizes; each is drawn at 32dp.
			int size = (int) (32 * getContext().getResources().getDisplayMetrics().density);
			// setCompoundDrawables draws nothing without bounds. At density 2 this gives 64 px.
			item.icon.setBounds(0, 0, size, size);
		}
		// Set on every call, so a recycled row never keeps another app's icon.
		tv.setCompoundDrawables(item.icon, null, null, null);
		tv.setCompoundDrawablePadding((int) (8 * getContext().getResources().getDisplayMetrics().density));
		
		return v;
	}
}

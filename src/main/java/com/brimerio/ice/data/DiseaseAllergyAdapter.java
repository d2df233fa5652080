/*
 * Binds rows of a disease or allergy cursor to list rows that show a name, an optional note and
 * optional doctor details with a phone button. The row layout comes from the caller and must
 * contain textName, textNote, textDoctorData and buttonPhone. getView reads columns fieldA to
 * fieldD by name and recycles rows through a tag-held view holder. It hides views whose data is
 * empty.
 */
package com.brimerio.ice.data;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brimerio.ice.R;

public class DiseaseAllergyAdapter extends CursorAdapter {
	
	LayoutInflater mInflater = null;
	Context mContext = null;
	
	/**
	 * Layout resource inflated for every new row; passing 0 would make inflation fail.
	 */
	int mLayoutID = 0;
	
	/**
	 * Holds the child views of one row in its tag, so rebinding a recycled row needs no new
	 * lookups.
	 */
	private class ViewHolder {
		ImageButton button;
		TextView textName;
	    TextView textNote;
	    TextView textDocData;
    }
	
	public DiseaseAllergyAdapter(Context context, Cursor c, int layoutId, boolean autoRequery) {
		super(context, c, autoRequery);
		
		mLayoutID = layoutId;
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Empty because the overridden getView performs all binding.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	}

	/**
	 * Returns null; rows are inflated in getView from mLayoutID instead.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	/**
	 * Returns convertView unchanged when the cursor is missing or cannot move to position.
	 * Otherwise it fills and returns a ready row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View v = convertView;
		Cursor c = getCursor();
		
		if(c != null && c.moveToPosition(position)) {
			if(v == null) {
				holder = new ViewHolder();
				v = mInflater.inflate(mLayoutID, parent, false);
				holder.textName = (TextView) v.findViewById(R.id.textName);
				holder.textNote = (TextView) v.findViewById(R.id.textNote);
				holder.textDocData = (TextView) v.findViewById(R.id.textDoctorData);
				holder.button = (ImageButton) v.findViewById(R.id.buttonPhone);
				v.setTag(holder);
			}
			else {
				// A recycled view with no holder tag is replaced by a newly inflated row rather
				// than reused, because its child views are unknown.
				holder = (ViewHolder)v.getTag();
				if(holder == null) {
					holder = new ViewHolder();
					v = mInflater.inflate(mLayoutID, parent, false);
					holder.textName = (TextView) v.findViewById(R.id.textName);
					holder.textNote = (TextView) v.findViewById(R.id.textNote);
					holder.textDocData = (TextView) v.findViewById(R.id.textDoctorData);
					holder.button = (ImageButton) v.findViewById(R.id.buttonPhone);
					v.setTag(holder);
				}
			}
			
			//Take the data from cursor to see what we need to populate
	        final int mAllergyName = c.getColumnIndex("fieldA");
	        final int mAllergyNote = c.getColumnIndex("fieldB");
	        final int mDoctorData_name = c.getColumnIndex("fieldC");
	        final int mDoctorData_number = c.getColumnIndex("fieldD");
	        
	        final String name = c.getString(mAllergyName);
	        final String docName = c.getString(mDoctorData_name);
	        final String note = c.getString(mAllergyNote);
	        final String docPhone = c.getString(mDoctorData_number);
	        
			//Populate data into proper views
			holder.textName.setText(name);		//allergy name
			
			//assign the note - note MIGHT be empty
			if(TextUtils.isEmpty(note)) {
				holder.textNote.setVisibility(View.GONE);
			}
			else {
				holder.textNote.setVisibility(View.VISIBLE);
				holder.textNote.setText(note);
			}
			
			// Example: doctor name D with phone 123 gives the doctor label plus " D (123)". An
			// empty phone gives the label plus " D " and an invisible call button.
			String ph = "";
			
			//assign the doctor data - doctor data MIGHT be empty
			if(TextUtils.isEmpty(docName)) {
				holder.textDocData.setVisibility(View.GONE);
				// The button keeps its space when hidden, so rows with and without a doctor line
				// up.
				holder.button.setVisibility(View.INVISIBLE);
			}
			else {
				holder.textDocData.setVisibility(View.VISIBLE);
				
				if(TextUtils.isEmpty(docPhone)) {
					holder.button.setVisibility(View.INVISIBLE);
					ph = "";
				}
				else {
					holder.button.setVisibility(View.VISIBLE);
					ph = "(" + docPhone + ")";
				}
				
				holder.textDocData.setText( mContext.getString(R.string.labelDoctorShortcut) 
											+ " " + docName + " " + ph);
			}
		}
		
		return v;
	}
	
}

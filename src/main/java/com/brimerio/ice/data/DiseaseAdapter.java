/*
 * Binds rows of a disease cursor to list rows that show the disease name, an optional note and
 * optional doctor details with a phone button. The class builds each row in getView, takes columns
 * fieldA to fieldD by name, and reuses inflated rows through a tag-held view holder. Empty fields
 * hide their views, so a recycled row never keeps text from an earlier position.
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

public class DiseaseAdapter extends CursorAdapter {
	
	/**
	 * Created once in the constructor and reused to inflate each new row.
	 */
	LayoutInflater mInflater = null;
	Context mContext = null;
	
	/**
	 * Caches the row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	private class ViewHolder {
		ImageButton button;
		TextView textName;
	    TextView textNote;
	    TextView textDocData;
    }
	
	public DiseaseAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Left empty because getView is overridden and does all binding itself; it does not rely on
	 * this method.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	}

	/**
	 * Returns null because the overridden getView inflates its own rows and does not call this.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	/**
	 * Moves the shared cursor to the requested position before reading. If the cursor is null or
	 * the move fails, convertView is returned unchanged.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View v = convertView;
		Cursor c = getCursor();
		
		if(c != null && c.moveToPosition(position)) {
			if(v == null) {
				holder = new ViewHolder();
				v = mInflater.inflate(R.layout.disease_list_item, parent, false);
				holder.textName = (TextView) v.findViewById(R.id.textName);
				holder.textNote = (TextView) v.findViewById(R.id.textNote);
				holder.textDocData = (TextView) v.findViewById(R.id.textDoctorData);
				holder.button = (ImageButton) v.findViewById(R.id.buttonPhone);
				v.setTag(holder);
			}
			else {
				// A recycled view without a holder tag is not used. A fresh row is inflated in its
				// place so that the holder fields are never null.
				holder = (ViewHolder)v.getTag();
				if(holder == null) {
					holder = new ViewHolder();
					v = mInflater.inflate(R.layout.disease_list_item, parent, false);
					holder.textName = (TextView) v.findViewById(R.id.textName);
					holder.textNote = (TextView) v.findViewById(R.id.textNote);
					holder.textDocData = (TextView) v.findViewById(R.id.textDoctorData);
					holder.button = (ImageButton) v.findViewById(R.id.buttonPhone);
					v.setTag(holder);
				}
			}
			
			//Take the data from cursor to see what we need to populate
	        final int mDiseaseName = c.getColumnIndex("fieldA");
	        final int mDiseaseNote = c.getColumnIndex("fieldB");
	        final int mDoctorData_name = c.getColumnIndex("fieldC");
	        final int mDoctorData_number = c.getColumnIndex("fieldD");
	        
	        final String name = c.getString(mDiseaseName);
	        final String docName = c.getString(mDoctorData_name);
	        final String note = c.getString(mDiseaseNote);
	        final String docPhone = c.getString(mDoctorData_number);
	        
			//Populate data into proper views
			holder.textName.setText(name);		//disease name
			
			//assign the note - note MIGHT be empty
			if(TextUtils.isEmpty(note)) {
				holder.textNote.setVisibility(View.GONE);
			}
			else {
				holder.textNote.setVisibility(View.VISIBLE);
				holder.textNote.setText(note);
			}
			
			// Example: doctor name D with phone 123 shows the doctor label, then " D (123)". An
			// empty phone leaves ph empty, so the text ends in a trailing space.
			String ph = "";
			
			//assign the doctor data - doctor data MIGHT be empty
			if(TextUtils.isEmpty(docName)) {
				holder.textDocData.setVisibility(View.GONE);
				// INVISIBLE keeps the button's space in the row, unlike GONE on the text views, so
				// row widths stay aligned.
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

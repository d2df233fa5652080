/*
 * Fills two text views per row from the first two from columns. For rows whose layout contains the
 * edit/delete button bar, it also fixes both buttons at 25 dp high. The constructor keeps the
 * layout id, the column and view mappings, and the screen density that bindView needs.
 */
package com.brimerio.ice;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class KCursorAdapter extends SimpleCursorAdapter {

	
	private final LayoutInflater mInflater;
	int mLayoutID;
	String[] mFrom;
	int[] mTo;
	 
	/**
	 * Pixels per dp, read once in the constructor; for example, 2.0 turns 25 into 50 pixels.
	 */
	float density;
	
	public KCursorAdapter(Context context, int layout, Cursor c, String[] from,
		 	int[] to) {
		super(context, layout, c, from, to);
        mInflater = LayoutInflater.from(context);
        mLayoutID = layout;
        mFrom = from;
        mTo = to;
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        density = metrics.density; 
	}
	
	@Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list attaches the row itself; parent only supplies
        // layout parameters.
        final View view = mInflater.inflate(mLayoutID, parent, false);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
                    
		
        // Only indexes 0 and 1 are read, so from and to must each hold at least two entries.
        final TextView text1 = (TextView) view.findViewById(mTo[0]);
        final TextView text2 = (TextView) view.findViewById(mTo[1]);
        text1.setText(cursor.getString(cursor.getColumnIndex(mFrom[0])));
		text2.setText(cursor.getString(cursor.getColumnIndex(mFrom[1])));
		
		//dopasuj rozmiary guzików jeśli istnieją...
		View llay=view.findViewById(R.id.linear_CAI);
		if(llay!=null)
		{
				Button edit;
				ImageButton del;
				
				edit=(Button)llay.findViewById(R.id.buttonEditCAI);
				del = (ImageButton) llay.findViewById(R.id.buttonDelCAI);
			              
		        // Button heights change only when both buttons are found inside linear_CAI.
		        if(edit!=null && del!=null)
		        { //tutaj dopasuj rozmiary przycisków...
		        	del.getLayoutParams().height=(int)(density*25); 
		        	edit.getLayoutParams().height=(int)(density*25);
		        }
			
		}
	}
}

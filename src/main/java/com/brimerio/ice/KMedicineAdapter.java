/*
 * Builds medicine list rows from a cursor with columns _id, and fieldA to fieldD holding name,
 * note, active substance and ailment id. bindView appends the ailment name to the medicine name
 * and hides the substance line when it is empty. It also merges the note with the dosage text that
 * KData returns for the medicine id.
 */
package com.brimerio.ice;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class KMedicineAdapter extends CursorAdapter {

	private final LayoutInflater mInflater;
	
	public KMedicineAdapter(Context context, Cursor c) {
		super(context, c);
		 mInflater = LayoutInflater.from(context);
	}

	@Override
        public void bindView(View view, Context context, Cursor cursor) {
          final TextView textName = (TextView) view.findViewById(R.id.textView1_MLI);
          final TextView textActSubs = (TextView) view.findViewById(R.id.textView2_MLI);
          final TextView textNote = (TextView) view.findViewById(R.id.textView3_MLI);
        
          long med_id = cursor.getLong(cursor.getColumnIndex("_id"));
          String name = cursor.getString(cursor.getColumnIndex("fieldA"));
          String subs = cursor.getString(cursor.getColumnIndex("fieldC"));
          String note = cursor.getString(cursor.getColumnIndex("fieldB"));
          String ailmentID= cursor.getString(cursor.getColumnIndex("fieldD"));
          
          // fieldD holds the ailment id as text, and any parse or lookup exception is swallowed so
          // the plain name stays. For example, name Aspirin with fieldD "3" becomes Aspirin, then
          // the labelFor_Ailment text, then the name KData returns for 3.
          try {
        	Long chorobaID = Long.parseLong(ailmentID); 
        	if(chorobaID > 0)
        	{
        		String ailmentName=KData.getDatasetName(chorobaID);
        		if(ailmentName.length()>0){
        			String forString = context.getResources().getString(R.string.labelFor_Ailment);
        			name = name+" "+forString+" "+ailmentName;
        		}
        	}
          } catch ( Exception ex ) { }
        
          
          textName.setText(name);
          //kosmetyka
		  if(subs.length()<1)
			  textActSubs.setVisibility(View.GONE);
		  else{
		      textActSubs.setText(subs);
		      textActSubs.setVisibility(View.VISIBLE);
		    }
		  
	     //uzupe³nij pola NOTE w³asnymi notatkami oraz jeœli istnieje przypisope dawkowanie - doklej je.
	     String notatka = "";
	     if(note.length() > 0)
	    	 notatka=notatka+ note;
	     String dosage = KData.getDoseStringForMed(med_id);
	     // A newline separates note and dosage only when both are non-empty.
	     if(dosage.length() > 0){
	    	 if(note.length()>0)
	    		 notatka=notatka+"\n";
	    	 notatka=notatka+ dosage;
	     }
	     // INVISIBLE, unlike the GONE used for the substance line, keeps the note's space in the
	     // row.
	     if(notatka.length()<1)
	    	 textNote.setVisibility(View.INVISIBLE);
	     else {
			 textNote.setText(notatka);
			 textNote.setVisibility(View.VISIBLE);	 
		 }      
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
          // Inflates through the layout's XML parser, with attachToRoot false so the list adds the
          // row itself.
          final View view = mInflater.inflate(context.getResources().getLayout(R.layout.medicine_list_item), parent, false);
          return view;
        }
}

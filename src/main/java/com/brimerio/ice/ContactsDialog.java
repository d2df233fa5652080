/*
 * Lists the contacts of the current profile in a dialog and reports the one tapped to the host
 * activity. onCreateView casts the activity to OnContactSelectedListener, so a host that does not
 * implement it fails with ClassCastException, then builds the list through fillList. A tap passes
 * the row id to onContactSelected and dismisses the dialog.
 */
package com.brimerio.ice;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Dialog with contact list from user's profile for user to select
 * single contact
 */
public class ContactsDialog extends DialogFragment {

	public interface OnContactSelectedListener {
		public void onContactSelected(long contactID);
	}
	
	ListView listContacts;
	Cursor c;
	
	OnContactSelectedListener listener = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		listener = (OnContactSelectedListener)getActivity();
		
		View v = inflater.inflate(R.layout.contacts_dialog, container, false);
		listContacts = (ListView)v.findViewById(R.id.listContacts);
		
		listContacts.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(listener != null) {
					// id is the adapter's row id, taken from the cursor's _id column.
					listener.onContactSelected(id);
					dismiss();
				}
			}
		});
		fillList();
		return v;
	}

	@Override
	public void onDestroy() {
		if(c != null && !c.isClosed()) {
			c.close();
		}
		super.onDestroy();
	}
	
	private void fillList() {
		// The cursor's fieldA and fieldB columns fill the name and number views; it is kept in c
		// so onDestroy can close it.
		c = KData.fetchAllContacts(KData.fetchCurrentProfile());
	    String[] from = new String[] {"fieldA", "fieldB"};
	    int[] to = new int[] {R.id.textName, R.id.textNumber};
	    SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), 
	      R.layout.contact_dialog_list_item, c, from, to, 0);
	    listContacts.setAdapter(adapter);
	}  
}

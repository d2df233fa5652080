/*
 * Shows one category of profile data (contacts, diseases, medicines or allergies, picked by the
 * "selected_mode" extra) in a drag-sortable list, and lets the user add, edit, reorder and delete
 * entries. Adding and editing go through DatafieldFillActivity: mState and editId record whether
 * the returned fields create a row or update the row that was clicked, and both are kept across
 * recreation through the saved instance state. Deleting takes two steps: a bar button turns
 * inDeletionMode on, so the fill methods rebuild the list with checkable rows, and the deletion
 * bar's buttons then read the checked positions, delete through KData and turn the mode off.
 * Changes end by refetching the current mode's cursor and swapping in a new adapter.
 */
package com.brimerio.ice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brimerio.library.kdraglist.KDragList;

import java.util.ArrayList;
import java.util.List;

public class DatafieldModifyActivity extends Activity {	
	KDragList listView;
	/**
	 * Runs after a row is dragged from position from to position to. The order is changed in KData
	 * for the current profile, and the list is then rebuilt from a fresh cursor so the positions
	 * on screen match the stored order.
	 */
	KDragList.DropListener dropListener = new KDragList.DropListener()
	{
		@Override
		public void drop(int from, int to)
		{
			System.out.println("Datafield drop: " + from + " to: " + to);
			if ((mWorkmode == IDS.MODE_DISEASES || mWorkmode == IDS.MODE_ALLERGIES
					|| mWorkmode == IDS.MODE_MEDICINES || mWorkmode == IDS.MODE_CONTACTS) && profile != null)
			{
				// Nothing is moved when profile is null; any other mode is ignored as well.
				KData.moveItemDataset(from, to, mWorkmode, profile);
				if (mWorkmode == IDS.MODE_DISEASES)
					fillWithDiseases();
				else if (mWorkmode == IDS.MODE_CONTACTS)
					fillWithContacts();
				else if (mWorkmode == IDS.MODE_MEDICINES)
					fillWithMedicines();
				else if (mWorkmode == IDS.MODE_ALLERGIES)
					fillWithAllergies();
			}
		}
	};
	Button buttonOK;
	TextView labelTitle;
	LinearLayout linearView;
	/**
	 * Their labels depend on the mode and are set in setMenu. For contacts they are add manually,
	 * pick and delete. For other modes they are add and delete, and the third button is hidden.
	 */
	Button button1, button2, button3;
	LinearLayout menu_layout;
	
	/**
	 * Loaded once in onCreate. While it is null, the fill, add and drop paths do nothing.
	 */
	KProfile profile = null;
	
	/**
	 * mAnim plays when the deletion bar appears. mAnimDiss plays when the bar leaves, and its
	 * listener hides the bar only after the animation ends.
	 */
	Animation mAnim = null;
	Animation mAnimDiss = null;
	
	// IDS.MODE_CONTACTS, MODE_ALLERGIES, MODE_DISEASES or MODE_MEDICINES
	int mWorkmode = IDS.MODE_CONTACTS;
	/**
	 * Either STATE_ADD or STATE_EDIT. onActivityResult uses it to decide whether the returned
	 * fields create a new row or update the row in editId.
	 */
	int mState = STATE_ADD;
	/**
	 * Row id of the item opened for editing. -1 means no row, and the edit methods skip any rowID
	 * that is not above -1.
	 */
	long editId = -1;
	
	private static final int STATE_ADD = 0;
	private static final int STATE_EDIT = 1;
	
	/**
	 * Item ids that onMenuItemSelected matches against.
	 */
	private static final int MENU_C_ADD_MANUAL = 0;
	private static final int MENU_C_PICK = 1;
	private static final int MENU_ADD_NEW = 2;
	private static final int MENU_DELETE = 3;
	
	/**
	 * The fill methods read this to choose the checkable layout and multiple-choice mode.
	 */
	boolean inDeletionMode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		
		KData.updateLocalization(this);
		
		setContentView(R.layout.datafield_list_layout);
		
		listView = (KDragList) findViewById(R.id.listViewDLL);
		listView.setDropListener(dropListener);
		listView.setElementBackgroundColor(getResources().getColor(R.color.list_dragged_item_color));
		buttonOK = (Button) findViewById(R.id.buttonOK_DLL);
		labelTitle = (TextView) findViewById(R.id.viewLabel_DLL);
		button1 = (Button) findViewById(R.id.button1);
		button2 = (Button) findViewById(R.id.button2);
		button3 = (Button) findViewById(R.id.button3);
		menu_layout = (LinearLayout) findViewById(R.id.menu_buttons_bar);
		
		// finish() does not end onCreate, so the rest of this method still runs with a null
		// profile; the fill methods guard against that.
		profile = KData.fetchCurrentProfile();
		if (profile == null)
		{
			Toast.makeText(this, R.string.msgNoProfiles, Toast.LENGTH_SHORT).show();
			finish();
		}
		
		linearView = (LinearLayout) findViewById(R.id.linearView_DLL);
		// The deletion bar starts hidden and is shown only while in deletion mode.
		linearView.setVisibility(View.GONE);
		
		mAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_anim);
		mAnim.reset();
		mAnimDiss = AnimationUtils.loadAnimation(this, R.anim.aplha2_anim);
		mAnimDiss.reset();
		mAnimDiss.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				linearView.setVisibility(View.GONE);
			}
		});
		
		// The click listener opens a row for editing. Deletion mode removes it, so that taps only
		// toggle row checks.
		listView.setOnItemClickListener(itemListener);
		
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// Without extras mWorkmode stays MODE_CONTACTS but no list or title is filled, while
			// the menu below is still set up for contacts.
			mWorkmode = extras.getInt("selected_mode", IDS.MODE_CONTACTS);
			if (mWorkmode == IDS.MODE_CONTACTS)
			{
				labelTitle.setText(getResources().getString(R.string.labelContacts));
				fillWithContacts();
			}
			else if (mWorkmode == IDS.MODE_DISEASES)
			{
				labelTitle.setText(getResources().getString(R.string.labelDiseases));
				fillWithDiseases();
			}
			else if (mWorkmode == IDS.MODE_MEDICINES)
			{
				labelTitle.setText(getResources().getString(R.string.labelMedicines));
				fillWithMedicines();
			}
			else if (mWorkmode == IDS.MODE_ALLERGIES)
			{
				labelTitle.setText(getResources().getString(R.string.labelAllergies));
				fillWithAllergies();
			}
		}
		
		// Restoring these means a DatafieldFillActivity result that arrives after recreation still
		// adds or updates the intended row.
		if (savedInstanceState != null)
		{
			mState = savedInstanceState.getInt("state");
			editId = savedInstanceState.getLong("editID");
		}
		
		setMenu(true);
	}
	
	/**
	 * With visible true, the button bar is shown and labelled for the mode. With false it becomes
	 * INVISIBLE, which keeps its layout space while the deletion bar is up.
	 */
	private void setMenu(boolean visible)
	{
		if (visible)
		{
			menu_layout.setVisibility(View.VISIBLE);
			switch (mWorkmode) {
			case IDS.MODE_CONTACTS:
				button1.setText(R.string.menuAddManually);
				button2.setText(R.string.menuPickContacts);
				button3.setText(R.string.menuDelete);
				break;
			
			default:
				button1.setText(R.string.menuAdd);
				button2.setText(R.string.menuDelete);
				button3.setVisibility(View.GONE);
				break;
			}
		}
		else menu_layout.setVisibility(View.INVISIBLE);
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("state", mState);
		outState.putLong("editID", editId);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The options menu is emptied each time it is prepared, and true is still returned.
		menu.clear();
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case MENU_C_ADD_MANUAL:
				mState = STATE_ADD;
				Intent i1 = new Intent(this, DatafieldFillActivity.class);
				i1.putExtra("selected_mode", mWorkmode);
				startActivityForResult(i1, IDS.REQUEST_DATAFILL);
			break;

		case MENU_C_PICK:
				pickContacts();
			break;
		case MENU_ADD_NEW:
				mState = STATE_ADD;
				Intent i2 = new Intent(this, DatafieldFillActivity.class);
				i2.putExtra("selected_mode", mWorkmode);
				startActivityForResult(i2, IDS.REQUEST_DATAFILL);
			break;
		case MENU_DELETE:
				inDeletionMode = true;
				linearView.clearAnimation();
				linearView.startAnimation(mAnim);
				linearView.setVisibility(View.VISIBLE);
				listView.setOnItemClickListener(null);
				
				// In this path MODE_ALLERGIES refills with contacts rather than allergies.
				if (mWorkmode == IDS.MODE_DISEASES)
					fillWithDiseases();
				else if (mWorkmode == IDS.MODE_MEDICINES)
					fillWithMedicines();
				else if (mWorkmode == IDS.MODE_CONTACTS)
					fillWithContacts();
				else if (mWorkmode == IDS.MODE_ALLERGIES)
					fillWithContacts();
			break;

		default:
			break;
		}
		
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Deletes the checked rows and leaves deletion mode. The SparseBooleanArray may hold false
	 * entries for rows that were unchecked, so each entry's value is tested. Each checked position
	 * is mapped to a row id through the current adapter before the list is refilled. Example: if
	 * positions 0 and 2 are checked and 1 was checked and then unchecked, size() is 3, the value
	 * at position 1 is false, and only the rows at 0 and 2 are deleted.
	 */
	public void onBarDeleteClick(View v)
	{
		SparseBooleanArray items = listView.getCheckedItemPositions();
		int count = items.size();
		
		// inDeletionMode is cleared before any refill, so the list comes back with the plain
		// layout and CHOICE_MODE_NONE.
		setMenu(true);
		
		inDeletionMode = false;
		linearView.startAnimation(mAnimDiss);
		
		listView.setOnItemClickListener(itemListener);
		
		if (mWorkmode == IDS.MODE_DISEASES)
		{
			for (int i = 0; i < count; i++)
			{
				if (items.valueAt(i))
				{
					long id = listView.getItemIdAtPosition(items.keyAt(i));
					KData.deleteDisease(id);
				}
			}
			fillWithDiseases();
		}
		else if (mWorkmode == IDS.MODE_MEDICINES)
		{
			for (int i = 0; i < count; i++)
			{
				if (items.valueAt(i))
				{
					long id = listView.getItemIdAtPosition(items.keyAt(i));
					KData.deleteMedicine(id);
				}
			}
			fillWithMedicines();
		}
		else if (mWorkmode == IDS.MODE_ALLERGIES)
		{
			for (int i = 0; i < count; i++)
			{
				if (items.valueAt(i))
				{
					long id = listView.getItemIdAtPosition(items.keyAt(i));
					KData.deleteAllergy(id);
				}
			}
			fillWithAllergies();
		}
		else if (mWorkmode == IDS.MODE_CONTACTS)
		{
			for (int i = 0; i < count; i++)
			{
				if (items.valueAt(i))
				{
					long id = listView.getItemIdAtPosition(items.keyAt(i));
					KData.deleteContact(id);
				}
			}
			fillWithContacts();
		}
	}
	
	/**
	 * Leaves deletion mode without deleting anything, and rebuilds the list for the current mode
	 * with the non-checkable layout.
	 */
	public void onBarCancelClick(View v)
	{
		inDeletionMode = false;
		linearView.startAnimation(mAnimDiss);
		
		listView.setOnItemClickListener(itemListener);
		
		setMenu(true);
		
		if (mWorkmode == IDS.MODE_DISEASES)
			fillWithDiseases();
		else if (mWorkmode == IDS.MODE_MEDICINES)
			fillWithMedicines();
		else if (mWorkmode == IDS.MODE_ALLERGIES)
			fillWithAllergies();
		
		if (mWorkmode == IDS.MODE_CONTACTS)
			fillWithContacts();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// For REQUEST_DATAFILL the row is added or updated according to mState; for contacts only
		// fieldA and fieldB are used.
		if (requestCode == IDS.REQUEST_DATAFILL && resultCode == RESULT_OK)
		{
			Bundle extras = data.getExtras();
			if (extras != null)
			{
				String fieldA = extras.getString("fieldA");
				String fieldB = extras.getString("fieldB");
				String fieldC = extras.getString("fieldC");
				String fieldD = extras.getString("fieldD");
				
				if (mWorkmode == IDS.MODE_CONTACTS)
				{
					if (mState == STATE_ADD)
						addContact(fieldA, fieldB);
					else if (mState == STATE_EDIT)
						editContact(editId, fieldA, fieldB);
				}
				else if (mWorkmode == IDS.MODE_DISEASES)
				{
					if (mState == STATE_ADD)
						addDisease(fieldA, fieldB, fieldC, fieldD);
					else
						editDisease(editId, fieldA, fieldB, fieldC, fieldD);
				}
				else if (mWorkmode == IDS.MODE_MEDICINES)
				{
					if (mState == STATE_ADD)
						addMedicine(fieldA, fieldB, fieldC, fieldD);
					else
						editMedicine(editId, fieldA, fieldB, fieldC, fieldD);
				}
				else if (mWorkmode == IDS.MODE_ALLERGIES)
				{
					if (mState == STATE_ADD)
						addAllergy(fieldA, fieldB, fieldC, fieldD);
					else
						editAllergy(editId, fieldA, fieldB, fieldC, fieldD);
				}
				
			}
		}
		
		// Handles a contact picked from the system contacts. Its display name, id and has-phone
		// flag are read from the first row of the picked URI, and a flag of "1" means phone rows
		// exist.
		if (requestCode == IDS.REQUEST_CONTACT_PICK && resultCode == RESULT_OK)
		{
			Uri contactData = data.getData();
			// Query the picked contact
	        Cursor c = managedQuery(contactData, null, null, null, null);
	        
	        startManagingCursor(c);
	        if(c.moveToFirst()) {
	            final String name = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
	            String contactID = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
	            String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
	           
	            // All of the contact's phone rows are gathered by CONTACT_ID. Each row adds its
	            // bare number to allNumbers and a "label newline number" string to labels, so both
	            // lists share the same index.
	            if (hasPhone.equalsIgnoreCase("1")) {

	                // Fetch all phone numbers of this contact
	            	final List<String> allNumbers = new ArrayList<String>();
	            	List<String> labels = new ArrayList<String>();
	            	
	            	
	                Cursor phones = getContentResolver().query(
	                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	                        null, 
	                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", 
	                        new String[] { contactID },
	                        null
	                );           
	                startManagingCursor(phones);
	                if(phones.moveToFirst()){
	                	while (!phones.isAfterLast())
	                	{
	                		String phoneNum = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	                		String phoneType = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
	                		String phoneLabel = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
	                		// The numeric phone type is turned into a readable label, with the
	                		// custom label passed along for custom types. If parsing fails, the
	                		// raw LABEL column is kept.
	                		try {
								int typeInt = Integer.parseInt(phoneType);
								phoneLabel = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), typeInt, phoneLabel);
							} catch (Exception e) { }
	                		
	                		System.out.println("PHONE NUMBER: " + phoneNum + " LABEL: " + phoneLabel);
	                		
	                		allNumbers.add(phoneNum);
	                		labels.add(phoneLabel + "\n" + phoneNum);
	                		phones.moveToNext();
	                		System.out.println(phoneNum);
	                	}
	                }
	                
	                // With several numbers, the dialog shows the labelled strings, and the chosen
	                // index selects the bare number from the parallel array. With exactly one
	                // number, it is added at once; with none, nothing is added.
	                if (allNumbers.size() > 1)
	                {
	                	final CharSequence[] items = allNumbers.toArray(new String[allNumbers.size()]);
	                	CharSequence[] visibleItems = labels.toArray(new String[labels.size()]);
	                	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                	builder.setTitle(R.string.messageChooseNumber).setItems(visibleItems, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String selectedNum = items[which].toString();
								addContact(name, selectedNum);
							}
						});
	                	builder.create().show();
	                	
	                }
	                else if (allNumbers.size() == 1)
	                {
	                	addContact(name, allNumbers.get(0));
	                }
	            } else {
	                // no phone number
	                Toast.makeText(this, R.string.messageNoPhone, Toast.LENGTH_SHORT).show();
	            }

	        }
		}
	}
	
	/**
	 * Opens the clicked row for editing. Before launching, it sets STATE_EDIT and editId to the
	 * row id, so the result updates that row. The row's fields are read from the cursor that
	 * KData.fetchContact returns for the id. fieldC, fieldD and data_id are read and passed only
	 * for the non-contact modes.
	 */
	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			if (mWorkmode == IDS.MODE_DISEASES || mWorkmode == IDS.MODE_ALLERGIES
					|| mWorkmode == IDS.MODE_MEDICINES || mWorkmode == IDS.MODE_CONTACTS)
			{
				mState = STATE_EDIT;
				editId = arg3;
				
				Cursor c = KData.fetchContact(arg3);
				String fieldA = c.getString(c.getColumnIndex("fieldA"));
				String fieldB = c.getString(c.getColumnIndex("fieldB"));
				String fieldC = "";
				String fieldD = "";
				if (mWorkmode == IDS.MODE_MEDICINES || mWorkmode == IDS.MODE_DISEASES
						|| mWorkmode == IDS.MODE_ALLERGIES)
				{
					fieldC = c.getString(c.getColumnIndex("fieldC"));
					fieldD = c.getString(c.getColumnIndex("fieldD"));
				}
				c.close();
				
				Intent i1 = new Intent(DatafieldModifyActivity.this, DatafieldFillActivity.class);
				i1.putExtra("selected_mode", mWorkmode);
				i1.putExtra("fieldA", fieldA);
				i1.putExtra("fieldB", fieldB);
				if (mWorkmode == IDS.MODE_MEDICINES || mWorkmode == IDS.MODE_DISEASES
						|| mWorkmode == IDS.MODE_ALLERGIES)
				{
					i1.putExtra("fieldC", fieldC);
					i1.putExtra("fieldD", fieldD);
					i1.putExtra("data_id", arg3);
				}
				startActivityForResult(i1, IDS.REQUEST_DATAFILL);
			}
		}
	};
	
	private void pickContacts()
	{
		// The result comes back to onActivityResult under REQUEST_CONTACT_PICK.
		Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(i, IDS.REQUEST_CONTACT_PICK);
	}
	
	/**
	 * Builds a new adapter on each call, mapping fieldA to the title view and fieldB to the note
	 * view. The layout and the choice mode follow inDeletionMode. startManagingCursor ties the
	 * cursor to the activity lifecycle.
	 */
	private void fillWithContacts()
	{
		if (profile != null)
		{
			Cursor c = KData.fetchAllContacts(profile);
			startManagingCursor(c);
		
			String[] from = { "fieldA", "fieldB"};
			int[] to = {R.id.viewTitleCAI, R.id.viewNoteCAI};
			
			KCursorAdapter adapter;
			
			if (inDeletionMode)
			{
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				adapter = new KCursorAdapter(this, R.layout.checkable_list_item_deletion, c, from, to);
			}
			else {
				listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
				adapter = new KCursorAdapter(this, R.layout.checkable_list_item, c, from, to);
			}
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Same as fillWithContacts, but uses the profile's allergies cursor.
	 */
	private void fillWithAllergies()
	{
		if (profile != null)
		{
			Cursor c = KData.fetchAllAllergies(profile);
			startManagingCursor(c);
			String[] from = {"fieldA", "fieldB"};
			int[] to = {R.id.viewTitleCAI, R.id.viewNoteCAI};
			KCursorAdapter adapter;
			if (inDeletionMode)
			{
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				adapter = new KCursorAdapter(this, R.layout.checkable_list_item_deletion, c, from, to);
			} else {
				listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
				adapter = new KCursorAdapter(this, R.layout.checkable_list_item, c, from, to);
			}
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Same as fillWithContacts, but uses the profile's diseases cursor.
	 */
	private void fillWithDiseases()
	{
		if (profile != null)
		{
			Cursor c = KData.fetchAllDiseases(profile);
			startManagingCursor(c);
			String[] from = {"fieldA", "fieldB"};
			int[] to = {R.id.viewTitleCAI, R.id.viewNoteCAI};
			KCursorAdapter adapter;
			if (inDeletionMode)
			{
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				adapter = new KCursorAdapter(this, R.layout.checkable_list_item_deletion, c, from, to);
			} else {
				listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
				adapter = new KCursorAdapter(this, R.layout.checkable_list_item, c, from, to);
			}
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Same as fillWithContacts, but uses the profile's medicines cursor.
	 */
	private void fillWithMedicines()
	{
		if (profile != null)
		{
			Cursor c = KData.fetchAllMedicines(profile);
			startManagingCursor(c);
			String[] from = {"fieldA", "fieldB"};
			int[] to = {R.id.viewTitleCAI, R.id.viewNoteCAI};
			KCursorAdapter adapter;
			if (inDeletionMode)
			{
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				adapter = new KCursorAdapter(this, R.layout.checkable_list_item_deletion, c, from, to);
			} else {
				listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
				adapter = new KCursorAdapter(this, R.layout.checkable_list_item, c, from, to);
			}
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The add methods need a profile, and each refreshes its own list after writing.
	 */
	private void addContact(String name, String number)
	{
		if (profile != null)
		{
			KData.createContact(profile, name, number);
			fillWithContacts();
		}
	}
	
	/**
	 * The edit methods need a rowID above -1, so a result with no clicked row changes nothing.
	 */
	private void editContact(long rowID, String name, String number)
	{
		if (rowID > -1)
		{
			KData.updateContact(rowID, name, number);
			fillWithContacts();
		}
	}
	
	private void addAllergy(String name, String note, String docName, String docPhone)
	{
		if (profile != null)
		{
			KData.createAllergy(profile, name, note, docName, docPhone);
			fillWithAllergies();
		}
	}
	
	private void editAllergy(long rowID, String name, String note, String docName, String docPhone)
	{
		if (rowID > -1)
		{
			KData.updateAllergy(rowID, name, note, docName, docPhone);
			fillWithAllergies();
		}
	}
	
	private void addDisease(String name, String note, String docName, String docPhone)
	{
		if (profile != null)
		{
			KData.createDisease(profile, name, note, docName, docPhone);
			fillWithDiseases();
		}
	}
	
	private void editDisease(long rowID, String name, String note, String docName, String docPhone)
	{
		if (rowID > -1)
		{
			KData.updateDisease(rowID, name, note, docName, docPhone);
			fillWithDiseases();
		}
	}
	
	private void addMedicine(String name, String note, String act_subs, String dose)
	{
		if (profile != null)
		{
			KData.createMedicine(profile, name, note, act_subs, dose);
			fillWithMedicines();
		}
	}
	
	private void editMedicine(long rowID, String name, String note, String act_subs, String dose)
	{
		if (rowID > -1)
		{
			KData.updateMedicine(rowID, name, note, act_subs, dose);
			fillWithMedicines();
		}
	}

	/**
	 * Both branches do the same thing: start DatafieldFillActivity in add state for the current
	 * mode.
	 */
	public void onClickButton1(View v)
	{
		if (mWorkmode == IDS.MODE_CONTACTS)
		{
			mState = STATE_ADD;
			Intent i1 = new Intent(this, DatafieldFillActivity.class);
			i1.putExtra("selected_mode", mWorkmode);
			startActivityForResult(i1, IDS.REQUEST_DATAFILL);
		}
		else {
			mState = STATE_ADD;
			Intent i2 = new Intent(this, DatafieldFillActivity.class);
			i2.putExtra("selected_mode", mWorkmode);
			startActivityForResult(i2, IDS.REQUEST_DATAFILL);
		}
	}

	/**
	 * For contacts this picks from the system contacts. For other modes it enters deletion mode:
	 * it stops any animation still on the bar, shows the bar, hides the button bar, detaches the
	 * edit listener and refills the list with checkable rows.
	 */
	public void onClickButton2(View v)
	{
		if (mWorkmode == IDS.MODE_CONTACTS)
		{
			pickContacts();
		}
		else {
			inDeletionMode = true;
			linearView.clearAnimation();
			linearView.startAnimation(mAnim);
			linearView.setVisibility(View.VISIBLE);
			setMenu(false);
			listView.setOnItemClickListener(null);
			
			if (mWorkmode == IDS.MODE_DISEASES)
				fillWithDiseases();
			else if (mWorkmode == IDS.MODE_MEDICINES)
				fillWithMedicines();
			else if (mWorkmode == IDS.MODE_CONTACTS)
				fillWithContacts();
			else if (mWorkmode == IDS.MODE_ALLERGIES)
				fillWithAllergies();
		}
	}
	
	/**
	 * Only contacts have a third button. It enters deletion mode the same way button 2 does for
	 * other modes.
	 */
	public void onClickButton3(View v)
	{
		if (mWorkmode == IDS.MODE_CONTACTS)
		{
			inDeletionMode = true;
			linearView.clearAnimation();
			linearView.startAnimation(mAnim);
			linearView.setVisibility(View.VISIBLE);
			setMenu(false);
			listView.setOnItemClickListener(null);
			fillWithContacts();
		}
	}
}

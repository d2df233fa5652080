/*
 * Shows one form for entering a contact, a disease or allergy, or a medicine, chosen by the
 * "selected_mode" extra, and hands the entered values back to the caller as a result intent.
 * onCreate relabels and shows fields per mode and pre-fills them from the fieldA to fieldD extras;
 * for medicines it also loads a draggable dose list and an ailment spinner backed by KData. Doses
 * are written to storage through KData as soon as they are added, moved or removed, while the
 * other fields are returned only when back is pressed and create() accepts them. A second back
 * press within three seconds of a rejected save leaves without saving.
 */
package com.brimerio.ice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brimerio.ice.data.KDoseAdapter;
import com.brimerio.library.kdraglist.KDragList;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity responding to contacts, diseases, medicals and hospitals
 * data fill action
 */
public class DatafieldFillActivity extends Activity {

	KDoseAdapter mDoseAdapter;
	
	TextView labelFieldA, labelFieldB, labelFieldC, labelFieldD;
	EditText editFieldA, editFieldB, editFieldC, editFieldD;
	View layoutDosage, doseLayout;
	Button buttonDose, buttonOK;
	TextView labelDosage;
	TextView labelAilment;
	Spinner spinnerAilment;
	View layoutAilment;
	KDragList listView;
	
	/**
	 * Id of the medicine whose doses are listed and created; read from "data_id" only in
	 * MODE_MEDICINES, otherwise it stays 0.
	 */
	long mDataID = 0;
	
	/**
	 * After a drag the dose order is changed in storage for this medicine and the list is reloaded
	 * from it, so the adapter shows the stored order.
	 */
	KDragList.DropListener dropListener = new KDragList.DropListener() {
		
		@Override
		public void drop(int from, int to) {
			System.out.println("DROP FROM: " + from + " TO: " + to);
			KData.moveItemDoses(from, to, mDataID);
			fillList();
		}
	};
	
	/** Special member for storing dosage text while updating data. */
	String mDoseText = "";
	/** special member for storing id of ailment while updating data. */
	long mAilmentID = 0;
	
	/**
	 * Selects the form: MODE_CONTACTS a contact, MODE_ALLERGIES and MODE_DISEASES get doctor or
	 * hospital fields, MODE_MEDICINES is a medical with doses and an ailment.
	 */
	int mWorkmode;
	/**
	 * Time of the last back press that failed validation; starting at 0 means the first press
	 * always tries to save.
	 */
	long lastBackPress = 0;
    /**
     * Window in milliseconds during which a second back press exits without saving.
     */
    int exitToastTime = 3000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,  
			      WindowManager.LayoutParams.FLAG_BLUR_BEHIND); 
		KData.updateLocalization(this);
		setContentView(R.layout.fill_layout);
		
		labelFieldA = (TextView) findViewById(R.id.labelFieldA);
		labelFieldB = (TextView) findViewById(R.id.labelFieldB);
		labelFieldC = (TextView) findViewById(R.id.labelFieldC);
		labelFieldD = (TextView) findViewById(R.id.labelFieldD);
		layoutDosage = findViewById(R.id.layoutDosage);
		labelDosage = (TextView) findViewById(R.id.labelDosage);
		labelAilment = (TextView) findViewById(R.id.labelAilment);
		spinnerAilment = (Spinner) findViewById(R.id.spinnerAilment);
		layoutAilment = findViewById(R.id.layoutAilment);
		listView = (KDragList)findViewById(R.id.listView);
		editFieldA = (EditText) findViewById(R.id.editFieldA);
		editFieldB = (EditText) findViewById(R.id.editFieldB);
		editFieldC = (EditText) findViewById(R.id.editFieldC);
		editFieldD = (EditText) findViewById(R.id.editFieldD);
		buttonDose = (Button) findViewById(R.id.buttonDose);
		doseLayout = findViewById(R.id.layout);

		// The dose button and its layout start hidden; only the medicine, disease and allergy
		// setups below make them visible.
		buttonDose.setVisibility(View.INVISIBLE);
		doseLayout.setVisibility(View.GONE);
		buttonDose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A non-empty mDoseText makes this click a clear request instead of opening
				// another screen.
				if(mDoseText.length() > 0) {
					mDoseText = "";
				} else {
					// MODE_MEDICINES asks for a new dose; other modes pick a phone contact.
					if(mWorkmode == IDS.MODE_MEDICINES) {
						Intent intent = new Intent(DatafieldFillActivity.this, DoseActivity.class);
						// The result comes back in onActivityResult, which stores the new dose for
						// mDataID.
						startActivityForResult(intent, IDS.REQUEST_DOSE_TEXT);
					} else {
						Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
						// The picked contact's phones are read in onActivityResult and copied into
						// fields C and D.
						startActivityForResult(intent, IDS.REQUEST_CONTACT_PICK);
					}
				}
			}
		});

		Bundle data = getIntent().getExtras();
		if(data != null) {
			// A missing mode falls back to the contact form.
			mWorkmode = data.getInt("selected_mode", IDS.MODE_CONTACTS);
			
			switch(mWorkmode) {
			// create new contacts
			case IDS.MODE_CONTACTS:
				// contact name
				labelFieldA.setText(R.string.labelContactName);
				// contact number
				labelFieldB.setText(R.string.labelContactNumber);
				editFieldA.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME | 
						InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				editFieldB.setInputType(InputType.TYPE_CLASS_PHONE);
				break;
				
			// assign diseases to medicals
			case IDS.MODE_MEDICINES:
				mDataID = data.getLong("data_id", 0);
				// active substance
				labelFieldC.setVisibility(View.VISIBLE);
				editFieldC.setVisibility(View.VISIBLE);
				labelFieldC.setText(R.string.labelActSubs);
				// drug dosage
				buttonDose.setVisibility(View.VISIBLE);
				doseLayout.setVisibility(View.VISIBLE);
				layoutDosage.setVisibility(View.VISIBLE);
				labelDosage.setVisibility(View.VISIBLE);
				listView.setVisibility(View.VISIBLE);
				layoutAilment.setVisibility(View.VISIBLE);
				labelAilment.setVisibility(View.VISIBLE);
				spinnerAilment.setVisibility(View.VISIBLE);
				// setup the list view
				listView.setElementBackgroundColor(
						getResources().getColor(R.color.list_dragged_item_color));			
				listView.setDropListener(dropListener);
				listView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View arg0, MotionEvent ev) {
						// request disallow, rather than allow, to prevent
						// the scroll container from ever intercepting touch
						// events.
						arg0.getParent().requestDisallowInterceptTouchEvent(true);
						return false;
					}
				});
				// No break: MODE_MEDICINES falls through to default so it also gets the generic
				// name and note labels.
				fillList();
			// drugs, doctors and hospitals -- same as general, just continue
			default:
				// drug/doctor name, hospital
				labelFieldA.setText(R.string.labelDataName);
				// doctor's name, hospital's address and medical comment
				labelFieldB.setText(R.string.labelDataNote);
				break;
			}
			
			// Runs after the switch, so these modes first get the generic name and note labels
			// from default, then the doctor fields; the shared button is relabelled for picking a
			// phone contact.
			if(mWorkmode == IDS.MODE_DISEASES || mWorkmode == IDS.MODE_ALLERGIES) {
				// doctor name, hospital's city
				labelFieldC.setVisibility(View.VISIBLE);
				labelFieldC.setText(getString(R.string.labelDoctor));
				editFieldC.setVisibility(View.VISIBLE);
				// doctos phone, hospital's phone
				labelFieldD.setVisibility(View.VISIBLE);
				labelFieldD.setText(getString(R.string.labelDoctorPhone));
				editFieldD.setVisibility(View.VISIBLE);
				editFieldD.setInputType(InputType.TYPE_CLASS_PHONE);
				// button for selecting doctor's phone number // hospital
				buttonDose.setVisibility(View.VISIBLE);
				buttonDose.setText(R.string.labelSelectDocPhone);
				doseLayout.setVisibility(View.VISIBLE);
			}
			
			
    		// Each extra that is present pre-fills its edit; absent keys leave the field empty.
    		if(data.containsKey("fieldA")) {
    			editFieldA.setText(data.getString("fieldA"));
    		}
    		if(data.containsKey("fieldB")) {
    			editFieldB.setText(data.getString("fieldB"));
    		}
    		if(data.containsKey("fieldC")) {
    			editFieldC.setText(data.getString("fieldC"));
    		}
    		if(data.containsKey("fieldD")) {
    			// fieldD is a phone number for allergies and diseases but an ailment id for
    			// medicines.
    			if(mWorkmode == IDS.MODE_DISEASES || mWorkmode == IDS.MODE_ALLERGIES) {    				
    				editFieldD.setText(data.getString("fieldD"));
    			}
    			if(mWorkmode == IDS.MODE_MEDICINES) {
    			    String fieldD = data.getString("fieldD");
    				
    				try {
    					// A fieldD that is null or not a number throws here and leaves mAilmentID
    					// at 0.
    					mAilmentID = Long.parseLong(fieldD);
    				} catch (Exception e) {
    				}
    				
    				// After recreation the id saved by onSaveInstanceState replaces the one from
    				// the extra, keeping the user's spinner choice.
    				if(savedInstanceState != null) {
    					mAilmentID = savedInstanceState.getLong("id");
    				}
    			}
    		}
    		
    		
		} else {
			// invalid data
			finish();
		}
		
		// Runs after mAilmentID is set so the matching ailment row can be preselected.
		fillSpinner();
	}

	private void fillList() {
		// startManagingCursor ties the cursor to the activity lifecycle; each call builds a fresh
		// adapter over the currently stored doses.
		Cursor c = KData.fetchAllDosesForMed(mDataID);
		startManagingCursor(c);
		KDoseAdapter adapter = new KDoseAdapter(this, c);
		listView.setAdapter(adapter);	
	}
	
	private void fillSpinner() {
		// Rows are the current profile's diseases; fieldA supplies each row's text, and the row id
		// is compared with mAilmentID.
		Cursor c =  KData.getDiseasesForMeds(KData.fetchCurrentProfile().mID);
	
		String[] c_name = new String[] { "fieldA" };

		int[] to = new int[] { android.R.id.text1 };
		startManagingCursor(c);
		
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_spinner_item, c, c_name, to, 0);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerAilment.setAdapter(adapter);
		
		int count = adapter.getCount();
		// Linear scan for the row whose id equals mAilmentID; e.g. ids 3, 7, 9 with mAilmentID 7
		// select position 1. With no match the spinner keeps its default position.
		for(int i=0; i<count; i++) {
			long id = spinnerAilment.getItemIdAtPosition(i);
			if(id == mAilmentID) {
				spinnerAilment.setSelection(i);
				break;
			}
		}
		
		spinnerAilment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// arg3 is the selected row id, which create() later returns as fieldD for
				// medicines.
				mAilmentID = arg3;
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			});
	}

	/** Puts the entered values into the result; returns false if required fields are empty */
	private boolean create() {
		// Contacts need both name and number, while every other mode needs only fieldA; e.g. a
		// medicine with an empty note is accepted, but a contact with an empty number is not.
		boolean result = true;
		String fieldA = editFieldA.getText().toString();
		String fieldB = editFieldB.getText().toString();
		String fieldC =  editFieldC.getText().toString();
		String fieldD =  editFieldD.getText().toString();

		if(mWorkmode == IDS.MODE_CONTACTS) {
			// creating new contact ->
			if(fieldA.length() > 0 && fieldB.length() > 0) {
				// create new contacts
				Intent intent = new Intent();
				intent.putExtra("fieldA", fieldA);
				intent.putExtra("fieldB", fieldB);
				setResult(Activity.RESULT_OK, intent);
			} else {
				Toast.makeText(this, R.string.errorDataIncorrect, Toast.LENGTH_SHORT).show();
				result = false;
			}
		} else {
			// creating ailment, drug or ...
			if(fieldA.length() > 0) {
				Intent intent = new Intent();
				intent.putExtra("fieldA", fieldA);
				intent.putExtra("fieldB", fieldB);
				if(mWorkmode == IDS.MODE_MEDICINES) {
					intent.putExtra("fieldC", fieldC);
					// For medicines fieldD carries the selected ailment id as text, not the edited
					// field.
					intent.putExtra("fieldD", String.valueOf(mAilmentID));
				}
				// Diseases and allergies return the typed doctor name and phone from fields C and
				// D.
				if(mWorkmode == IDS.MODE_DISEASES || mWorkmode == IDS.MODE_ALLERGIES) {
					intent.putExtra("fieldC", fieldC);
					intent.putExtra("fieldD", fieldD);
				}
				// setResult only stages the values; onBackPressed then finishes the activity so
				// the caller receives them.
				setResult(Activity.RESULT_OK, intent);
			} else {
				Toast.makeText(this, R.string.errorDataIncorrect, Toast.LENGTH_SHORT).show();
				result = false;
			}
		}
		return result;
	}

	@Override
    public void onBackPressed() {
		// Example: a failed save at 10000 ms, then a press at 12000 ms, gives 10000 < 9000 false,
		// so the activity exits; a press at 14000 ms instead retries the save.
		if (this.lastBackPress < System.currentTimeMillis() - exitToastTime) {
			if(create()) {
				Toast.makeText(this, R.string.messageSaveOK, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				this.lastBackPress = System.currentTimeMillis();
			}
                  
        } else {
                super.onBackPressed();    
        }       
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mode", mWorkmode);
		outState.putString("fieldD", mDoseText);
		outState.putLong("id", mAilmentID);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.clear();
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		// start DoseActivity to get dosage text from the user
		Intent intent = new Intent(DatafieldFillActivity.this, DoseActivity.class);
		startActivityForResult(intent, IDS.REQUEST_DOSE_TEXT);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Dose fields come from DoseActivity's result extras and are stored at once for mDataID,
		// apart from the back-press save.
		if(requestCode == IDS.REQUEST_DOSE_TEXT && resultCode == RESULT_OK && data != null) {
			if(data.getExtras() != null) {
				Bundle b = data.getExtras();
				String dose = b.getString("dose");
				int type = b.getInt("type");
				int day_part = b.getInt("day_part");
				String time = b.getString("time");
				int daysInWeek = b.getInt("daysInWeek");
				
				KData.createDose(mDataID, dose, type, day_part, time, daysInWeek);
				fillList();
			}
		}
		
		if (requestCode == IDS.REQUEST_CONTACT_PICK && resultCode == RESULT_OK) {
			// managedQuery returns a cursor over the picked contact; only its first row is read.
			Uri contactData = data.getData();
			Cursor c = managedQuery(contactData, null, null, null, null);
			startManagingCursor(c);

			if (c.moveToFirst()) {
				String name = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
				String contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
				String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

				if (hasPhone.equalsIgnoreCase("1")) {

					List<String> phones = new ArrayList<String>();
					List<String> list = new ArrayList<String>();
					// Fetches every phone row of the contact, matched by CONTACT_ID.
					Cursor phoneCursor = getContentResolver()
							.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID
											+ "=" + contactId, null, null);
					startManagingCursor(phoneCursor);
					if (phoneCursor.moveToFirst()) {
						while (!phoneCursor.isAfterLast()) {

							String phoneNumber = phoneCursor
									.getString(phoneCursor
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							
							String phoneType = phoneCursor
									.getString(phoneCursor
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
							
							String phoneLable = phoneCursor
									.getString(phoneCursor
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
							
							// Turns the numeric TYPE into a readable label, using LABEL for custom
							// types; if the type is not a number the raw LABEL stays.
							try {
								int type = Integer.parseInt(phoneType);	
								phoneLable = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(
										getResources(), type, phoneLable);
							} catch (Exception e) {
								
							}
							
							
							phones.add(phoneNumber);
							// phones and list grow in step, so one dialog position indexes both.
							list.add(phoneLable + "\n" +  phoneNumber);
							phoneCursor.moveToNext();
						}
					}

					// With several numbers the user picks from label-and-number entries, and the
					// chosen index maps back to the bare number in items.
					if(phones.size() > 1) {
						final CharSequence[] items = phones.toArray(new String[phones.size()]);
						final CharSequence[] items2 = list.toArray(new String[list.size()]);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.messageChooseNumber).setItems(items2, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int pos) {
						    	String selectedPhone = items[pos].toString();
						    	editFieldC.setText(name);
								editFieldD.setText(selectedPhone);
						    }
						});
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					} else if(phones.size() == 1) {
						editFieldC.setText(name);
						editFieldD.setText(phones.get(0));
					}

				} else {
					// no phone number associated with that contact
					Toast.makeText(this, R.string.messageNoPhone, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * v sits inside a dose row; the row's list position gives the dose id, which is deleted in
	 * storage before the list is reloaded.
	 */
	public void onRemoveClick(View v) {
		View parentRow = (View) v.getParent();
		if (parentRow != null) {
			final int position = listView.getPositionForView(parentRow);
			long id = listView.getItemIdAtPosition(position);
			KData.deleteDose(id);
			fillList();
		}
	}
	
	/**
	 * The button reads clear only when mDoseText is non-empty and KData.getDoseString renders it
	 * to a non-empty string; otherwise it shows the dose-text label.
	 */
	private void setDoseText() {
		if (mDoseText.length() >= 1
				&& KData.getDoseString(mDoseText,
						DatafieldFillActivity.this).length() >= 1) {
			buttonDose.setText(R.string.buttonClear);
		} else {
			buttonDose.setText(R.string.menuDoseText);
		}
	}
}

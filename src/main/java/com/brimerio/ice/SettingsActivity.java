/*
 * Settings screen that loads stored preferences into checkboxes and two text fields, writes each
 * checkbox change straight to KData, and starts or stops the matching services. The phone number
 * and alarm text are written back only on back press or before the connection screen opens. Across
 * recreation they travel in the saved-state bundle. Saving and loading the whole database go
 * through XmlDatabase files ending in .ice in the external storage root. Loading matches each
 * profile and its contacts, allergies, diseases and medicines by name, updates or creates them,
 * then applies the stored settings to both KData and the on-screen controls.
 */
package com.brimerio.ice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.brimerio.ice.connection.ICEConnectionActivity;
import com.brimerio.ice.data.DoseData;
import com.brimerio.ice.data.FullProfile;
import com.brimerio.ice.data.XmlDatabase;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;

/**
 * Ekran ustawieñ
 */

public class SettingsActivity extends Activity {

	/**
	 * Static and false by default. It is read only in onCreate, so changing it affects screens
	 * created afterwards.
	 */
	public static boolean ACTIVE_BLUETOOTH = false; //W³¹cza opcjê œczenia z karet¹ Bluetooth
										//Jest to eksperymentalna funkcja
	
	
	
	EditText editPhone;
	EditText editTextAlarm;
	CheckBox checkPassword;
	Button buttonPassword;
	CheckBox checkShow;
	CheckBox checkLockScreen;
	CheckBox checkUSunits;
	CheckBox checkAllowSMS;
	
	/**
	 * Row holding the connection button. It is removed from the layout when ACTIVE_BLUETOOTH is
	 * false.
	 */
	View layoutConnect;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Asks for a 32-bit window surface with dithering before any view is inflated.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        // Called before setContentView so whatever it changes applies to the views inflated next.
        KData.updateLocalization(this);
		setContentView(R.layout.settings);
		
		checkPassword = (CheckBox)findViewById(R.id.checkPassword_S);
		buttonPassword = (Button)findViewById(R.id.buttonChange_S);
		checkShow = (CheckBox)findViewById(R.id.checkIcon_S);
		checkLockScreen = (CheckBox)findViewById(R.id.checkLockScreen);
		editPhone = (EditText) findViewById(R.id.editPhone);
		editTextAlarm = (EditText)findViewById(R.id.editTextAlarm);
		checkUSunits = (CheckBox)findViewById(R.id.checkUnits);
		checkAllowSMS = (CheckBox)findViewById(R.id.checkSMS);
		
		layoutConnect = findViewById(R.id.layoutConnect);
		if(!ACTIVE_BLUETOOTH) layoutConnect.setVisibility(View.GONE);
		
		// Stored values are read once here. The listeners are attached only after the boxes are
		// set, so restoring the initial state does not open the password screen or start or stop
		// services.
		boolean isChecked = KData.isPassword();
		boolean isShow = KData.isNotificationRequired();
		boolean isUSunits = KData.isUseUSunits(this);
		boolean isLockScreen = KData.isLockScreen(this);
		boolean isAllowSMS = KData.isAllowSMS(this);
		// On first creation the text fields come from stored settings. After recreation they come
		// from the bundle written in onSaveInstanceState, so unsaved edits survive rotation.
		if(savedInstanceState==null) {
			editPhone.setText(KData.getPhoneNumber(this));
			editTextAlarm.setText(KData.getTextAlarm(this));
		} else {
			editPhone.setText(savedInstanceState.getString("phone"));
			editTextAlarm.setText(savedInstanceState.getString("text"));
		}
		
		// The change-password button is visible only while a password is enabled.
		if(isChecked==true) {
			checkPassword.setChecked(true);
		} else {
			buttonPassword.setVisibility(View.GONE);
		}
		checkShow.setChecked(isShow);
		checkUSunits.setChecked(isUSunits);
		checkAllowSMS.setChecked(isAllowSMS);
		checkLockScreen.setChecked(isLockScreen);
		
		checkPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking only opens PasswordActivity; the flag is set there, and onActivityResult
				// with REQUEST_SET_PASSWORD reverts the box if no password was stored.
				if(isChecked) {
					Intent intent = new Intent(SettingsActivity.this, PasswordActivity.class);
					startActivityForResult(intent, IDS.REQUEST_SET_PASSWORD);
				} else {
					// Unticking disables the password at once and hides the change button.
					KData.setIsPassword(false);
					buttonPassword.setVisibility(View.GONE);
				}
			}
		});
		
		checkShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				KData.setShowNotificationIcon(isChecked);
				// This is an implicit action intent, and setPackage limits resolution to this
				// app's own package.
				Intent i = new Intent();
		    	i.setAction("com.brimerio.ice.ICEService");
		    	i.setPackage(getPackageName());

		    	if(isChecked) {
		    		startService(i); // service starts when we enable the checkbox, not earlier
		    	} else {
		    		stopService(i);
		    	}
			}
		});
		
		checkLockScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				KData.setLockScreen(isChecked);
				Intent i = new Intent(SettingsActivity.this, LockService.class);
				if(isChecked) {
					startService(i);
				} else {
					stopService(i);
				}
			}
		});
		
		buttonPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this, PasswordActivity.class);
				// Opens the same password screen as ticking the box, but in change mode and
				// without waiting for a result.
				intent.putExtra("mode", IDS.PASS_MODE_CHANGE);
				startActivity(intent);
				
			}
		});
		
		checkUSunits.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				KData.setIsUseUSunits(isChecked);
				System.out.println("us changed");
			}
		});
		
		checkAllowSMS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				KData.setIsAllowSMS(isChecked);
				System.out.println("position changed");
			}
		});
	}
	
	
	
	/**
	 * Handles the bar buttons by view id. Any other id is ignored.
	 */
	public  void onBarClick(View v) {
		switch(v.getId()) {
		case R.id.buttonSaveDatabase:
			saveDialogDatabase();
			break;
		case R.id.buttonLoadDatabase:
			loadDialogDatabase();
			break;
		case R.id.buttonCreateWall:
			Intent i  = new Intent(this, WallpaperActivity.class);
			startActivity(i);
			break;
		case R.id.buttonConnect:
			// Saves the typed phone and message first, because on return from that screen the fields
			// are reloaded from stored settings and unsaved edits would be overwritten.
			KData.setPhoneNumber(editPhone.getText().toString());
			KData.setTextAlarm(editTextAlarm.getText().toString());
			Intent iConnection = new Intent(this, ICEConnectionActivity.class);
			startActivityForResult(iConnection, IDS.REQUEST_BLUETOOTH_CONNECTION);
			break;
		}
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the two text fields are kept. Checkbox states are rebuilt from KData in onCreate.
		outState.putString("phone", editPhone.getText().toString());
		outState.putString("text", editTextAlarm.getText().toString());
		super.onSaveInstanceState(outState);
		
		
	}
	
	@Override
	public void onBackPressed() {
		// Besides opening the connection screen, this is the only place the typed phone and text
		// are stored. Leaving the screen any other way keeps them only in the saved-state bundle.
		KData.setPhoneNumber(editPhone.getText().toString());
		KData.setTextAlarm(editTextAlarm.getText().toString());
		super.onBackPressed();
	}
	
	// Obs³uga wyniku hase³ - wybór has³a, gdy okno wychodzi z menu ustawieñ
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK from the password screen means a password was set, so the change button is
		// shown. The box is already ticked.
		if(requestCode==IDS.REQUEST_SET_PASSWORD && resultCode==RESULT_OK) {
			buttonPassword.setVisibility(View.VISIBLE);
		} else if(requestCode==IDS.REQUEST_SET_PASSWORD && resultCode!=RESULT_OK) {
			// On any other result, the box is unticked only if KData still reports no password.
			if(KData.isPassword()==false) { // Has³a nie mo¿na by³o ustwiæ
				buttonPassword.setVisibility(View.GONE);
				checkPassword.setChecked(false);
			}
		}
		
		if(requestCode==IDS.REQUEST_BLUETOOTH_CONNECTION) { // Powrót z aktywnoœci po³¹czenia
			// Everything the connection screen may have changed is reloaded. The setChecked calls
			// below fire their listeners when the state changes, so those listeners write the same
			// values back to KData.
			boolean isPass = KData.isPassword();
			checkPassword.setChecked(isPass);
			if(isPass) {
				buttonPassword.setVisibility(View.VISIBLE);
			} else {
				buttonPassword.setVisibility(View.GONE);
			}
			editPhone.setText(KData.getPhoneNumber(this));
			editTextAlarm.setText(KData.getTextAlarm(this));
			checkUSunits.setChecked(KData.isUseUSunits(this));
			checkAllowSMS.setChecked(KData.isAllowSMS(this));
		}
	}
	
	// Menu zastêpowane przez przyciski u góry
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every open. Item id 0 saves and id 1 loads, matching
		// onMenuItemSelected.
		menu.clear();
		menu.add(0,0,0,R.string.menuSaveDatabe);
		menu.add(0, 1, 0, R.string.menuLoadDatabase);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		// Any id other than 0 loads, and every selection is reported as handled.
		if(item.getItemId()==0) {
			saveDialogDatabase();
		} else {
			loadDialogDatabase();
		}
		return true;
	}
	
	/**
	 * Asks for a file name. OK passes the raw text to saveDatabase, which adds the folder and the
	 * .ice extension. Cancelling writes nothing.
	 */
	private void saveDialogDatabase() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dbSaveTitle);
		builder.setMessage(R.string.dbSaveMessage);
		builder.setIcon(R.drawable.ice_5);
		builder.setCancelable(true);
		// The dialog body is a plain EditText. It is final so the OK listener can read it.
		final EditText editText = new EditText(this);
		builder.setView(editText);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				
			}
		});
		builder.setPositiveButton(R.string.stringOK, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String file = editText.getText().toString();
				saveDatabase(file);
				
				
				
			}
		});
		
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void loadDialogDatabase() {
		// Mounted external storage is required because files are listed from its root directory.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, R.string.dbInfoNoStorage, Toast.LENGTH_SHORT).show();
			return;
		}
		
		File dir = Environment.getExternalStorageDirectory();
		if(!dir.exists()) {
			Toast.makeText(this, R.string.dbInfoNoFiles, Toast.LENGTH_SHORT).show();
			return;
		}
		// Only direct children of the storage root whose names end in .ice are offered, which is
		// where saveDatabase writes.
		final File[] list = dir.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				return pathname.getName().endsWith(".ice");
			}
		});
		// listFiles returns null when the directory cannot be read
		if(list==null) {
			Toast.makeText(this, R.string.dbInfoNoFiles, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The names share indices with list, so the tapped position "which" picks the file
		// directly.
		CharSequence[] names = new CharSequence[list.length];
		for(int i=0;i<list.length;i++) {
			names[i] = list[i].getName();
		}
		// An empty result, meaning no matching files, shows the same toast as an unreadable
		// directory.
		if(list.length>0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dbLoadTitle);
			builder.setIcon(R.drawable.ice_5);
			builder.setCancelable(true);
			builder.setItems(names, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					loadDatabase(list[which].getAbsolutePath());
					
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			Toast.makeText(this, R.string.dbInfoNoFiles, Toast.LENGTH_SHORT).show();
		}
		
	}

	private void saveDatabase(String filename) {
		// Example: the name "backup" becomes the storage root path followed by "/backup.ice".
		String filepath = Environment.getExternalStorageDirectory()+"/"+filename+".ice";
		
		// error is a bitmask; each set bit gets its own message
		int error = KData.serializeDatabase(filepath, this);
		// Zero means success.
		if(error==0){
			Toast.makeText(this, R.string.xmlSaveOK, Toast.LENGTH_SHORT).show();
		} else {
			// ERROR_UNKNOWN_EXCEPTION is checked first but does not stop the later checks, so it
			// can appear alongside other messages.
			if((error&XmlDatabase.ERROR_UNKNOWN_EXCEPTION)>0) Toast.makeText(this, R.string.xmlErrorUnknown, Toast.LENGTH_SHORT).show();
			// Empty and null profile lists show the same message, so if both bits are set it
			// appears twice.
			if((error&XmlDatabase.ERROR_PROFILES_EMPTY)>0) Toast.makeText(this, R.string.xmlErrorNoProfiles, Toast.LENGTH_SHORT).show();
			if((error&XmlDatabase.ERROR_PROFILES_NULL)>0) Toast.makeText(this, R.string.xmlErrorNoProfiles, Toast.LENGTH_SHORT).show();
			if((error&XmlDatabase.ERROR_FILE_CREATION_ERROR)>0) Toast.makeText(this, R.string.xmlErrorFileCreation, Toast.LENGTH_SHORT).show();
			if((error&XmlDatabase.ERROR_IO_EXCEPTION)>0) Toast.makeText(this, R.string.xmlErrorIO, Toast.LENGTH_SHORT).show();
		}
				
		
			
	}

	private void loadDatabase(String filepath) {
		
		
		// The file is parsed first. Nothing is written to KData unless parseXml returns 0.
		XmlDatabase xmlDatabase = new XmlDatabase(this);
		int error = xmlDatabase.parseXml(filepath);
		
		
		// PROFILES
		if(error==0) {
			ArrayList<FullProfile> profiles = xmlDatabase.getProfiles();
			if(profiles!=null) {
				for(FullProfile fullProfile:profiles) {
					// Extra user data is flattened to a string once and used for both the update
					// and the create path.
					String userData = KData.formAdditionalDataString(fullProfile.getUserData());
					// Profiles are matched by name and surname. A positive id means an existing
					// profile whose fields are overwritten. Otherwise a new one is created, with
					// empty strings for the three other text arguments.
					long profile_id = KData.findProfileByName((fullProfile.mName), fullProfile.mSurname);
					if(profile_id>0) {
						KProfile p = new KProfile(profile_id);
						p.mName = fullProfile.mName;
						p.mSurname = fullProfile.mSurname;
						p.mBirthDate = fullProfile.mBirthDate;
						p.mWeight = fullProfile.mWeight;
						p.mHeight = fullProfile.mHeight;
						p.mBloodType = fullProfile.mBloodType;
						p.mUserData = userData;
						KData.updateProfile(p);
					} else {
						profile_id = KData.createProfile(fullProfile.mName, fullProfile.mSurname, fullProfile.mBirthDate, 
							fullProfile.mWeight, fullProfile.mHeight,
							fullProfile.mBloodType, "", userData, "");
					}
					// If creation also gives no positive id, the photo and all lists of this
					// profile are skipped.
					if(profile_id>0) {
						try {
							// Any exception while decoding or storing the photo is printed and
							// skipped, so the lists below are still imported.
							byte[] imageData = Base64.decodeBase64(fullProfile.mPhotoBase64.getBytes());
							if(imageData!=null) KData.updateProfilePicturesData(imageData, profile_id);
						} catch(Exception e) {
							e.printStackTrace();
						}
						// A KProfile built from the id alone is handed to each process method for
						// lookups by mID and for creation.
						KProfile profile = new KProfile(profile_id);
						// Each list is merged item by item. Items already stored under the same
						// name are updated, others are added, and stored items missing from the
						// file are left as they are.
						for(FullProfile.Dataset contact:fullProfile.contacts) { 
							processContact(contact, profile);
						}
						for(FullProfile.Dataset allergy:fullProfile.allergies) {
							processAllergy(allergy, profile);
						}
						for(FullProfile.Dataset disease:fullProfile.diseases) {
							processDisease(disease, profile);
						}
						for(FullProfile.Dataset medicine:fullProfile.medicines) {
							processMedicine(medicine, profile);
						}
					}
					
				}
			}
			
			// Settings
			XmlDatabase.SettingsData settings = xmlDatabase.getSettingsData();
			boolean isPass;
			// An empty password string in the file means no password. A non-empty one is stored
			// and shows the change button.
			if(settings.password.length()>0)  isPass = true;
			else isPass = false;
			
			// If this changes the box, its listener runs as well: ticking opens the password
			// screen, and unticking clears the flag.
			checkPassword.setChecked(isPass);
			KData.setIsPassword(isPass);
			
			if(isPass) {
				KData.setPassword(settings.password);
				buttonPassword.setVisibility(View.VISIBLE);
			} else {
				buttonPassword.setVisibility(View.GONE);
			}
			
			// The notification setting is stored and the service is started or stopped right here.
			// If setChecked changes checkShow, its listener repeats both steps.
			KData.setShowNotificationIcon(settings.showIcon);
			
			checkShow.setChecked(settings.showIcon);
			Intent i = new Intent();
			i.setAction("com.brimerio.ice.ICEService");
			i.setPackage(getPackageName());
			
		
			if(settings.showIcon) {
				startService(i);
			} else {
				stopService(i);
			}
			
			// The text fields are only filled in here and reach KData on back press. The units and
			// SMS boxes store their values through their listeners when their state changes.
			editPhone.setText(settings.alarmNumber);
			editTextAlarm.setText(settings.personalMessage);
			checkUSunits.setChecked(settings.useUsUnits);
			checkAllowSMS.setChecked(settings.sendPositionByRequest);
			
			Toast.makeText(this, R.string.parseOK, Toast.LENGTH_SHORT).show();
			// After a successful import the current profile is reset to the first one.
			KData.setCurrentProfileToFirst();
		} else {
			// Example: with ERROR_FILE_NOT_EXIST and ERROR_PARSER_ERROR set, one toast shows the
			// parse error line followed by two reason lines.
			String errorString = new String();
			errorString += getString(R.string.parseError); 
			// ERROR_UNKNOWN_EXCEPTION shows only the general parse error and skips every specific
			// reason.
			if((error&XmlDatabase.ERROR_UNKNOWN_EXCEPTION)>0) {
				Toast.makeText(this, errorString, Toast.LENGTH_SHORT).show();
				return;
			}
			if((error&XmlDatabase.ERROR_FILE_NOT_EXIST)>0) errorString+="\n"+getString(R.string.parseErrorFileNotExist);
			if((error&XmlDatabase.ERROR_NOT_ICE_FILE)>0)errorString+="\n"+getString(R.string.parseErrorNotICEFile);
			if((error&XmlDatabase.ERROR_NUMBER_FORMAT)>0)errorString+="\n"+getString(R.string.parseErrorNumberFormat);
			if((error&XmlDatabase.ERROR_PARSER_ERROR)>0) errorString+="\n"+getString(R.string.parseErrorParserError);
			Toast.makeText(this, errorString, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Contacts, allergies, medicines and diseases all use find-by-name within the profile, then
	 * update on a positive id or create otherwise.
	 */
	private void processContact(FullProfile.Dataset contact, KProfile profile) {
		// Looked up by name among this profile's contacts and updated with the raw fields.
		long id = KData.findContactByName(contact.fieldA, profile.mID);
		if(id>0) {
			KData.updateContact(id, contact.fieldA, contact.fieldB);
		} else { 
			KData.createContact(profile, contact.fieldA, contact.fieldB);
		}
	}
	/**
	 * Keyed by fieldA within the profile. All four fields are written on both paths.
	 */
	private void processAllergy(FullProfile.Dataset allergy, KProfile profile) {
		long id = KData.findAllergyByName(allergy.fieldA, profile.mID);
		if(id>0) {
			KData.updateAllergy(id, allergy.fieldA, allergy.fieldB, allergy.fieldC, allergy.fieldD);
		} else {
			KData.createAllergy(profile, allergy.fieldA, allergy.fieldB, allergy.fieldC, allergy.fieldD);
		}
	}
	/**
	 * The medicine's fieldD name is resolved with findAilmentByName and stored as the id's decimal
	 * string, so the medicine refers to the ailment by id.
	 */
	private void processMedicine(FullProfile.Dataset medicine, KProfile profile) {
		long id = KData.findMedicineByName(medicine.fieldA, profile.mID);
		long data_id = KData.findAilmentByName(medicine.fieldD, profile.mID);
		System.out.println("Ailment id: "+data_id+" name: "+medicine.fieldD);
		if(id>0) {
			KData.updateMedicine(id, medicine.fieldA, medicine.fieldB, medicine.fieldC, String.valueOf(data_id));
		} else {
			 id = KData.createMedicine(profile, medicine.fieldA, medicine.fieldB, medicine.fieldC, String.valueOf(data_id));
		}
		// Doses are replaced rather than merged. Every stored dose of the medicine is deleted and
		// the doses from the file are created, so importing the same file twice leaves one copy.
		if(id>0) {
			KData.deleteAllDosesForMed(id);
			for(DoseData dose:medicine.mDoses) {
				KData.createDose(id, dose.dose, dose.type, dose.day_part, dose.time, dose.daysInWeek);
			}
		}
	}
	/**
	 * Keyed by fieldA within the profile, with the same four-field update or create as allergies.
	 */
	private void processDisease(FullProfile.Dataset disease, KProfile profile) {
		long id = KData.findDiseaseByName(disease.fieldA, profile.mID);
		if(id>0) {
			KData.updateDisease(id, disease.fieldA, disease.fieldB, disease.fieldC, disease.fieldD);
		} else {
			KData.createDisease(profile, disease.fieldA, disease.fieldB, disease.fieldC, disease.fieldD);
		}
	}
}

/*
 * Imports an exported XML database file opened through an intent. After the user confirms,
 * XmlDatabase parses the file and every profile in it is merged into the local store through
 * KData, then the file's settings are applied. Profiles are matched by name and surname, and
 * contacts, allergies, diseases and medicines are matched by name within the matched profile. A
 * match is updated and anything else is created; medicine doses are replaced rather than merged.
 * Parse failures are decoded from bit flags into one toast, and every dialog outcome ends with
 * finish.
 */
package com.brimerio.ice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.brimerio.ice.data.DoseData;
import com.brimerio.ice.data.FullProfile;
import com.brimerio.ice.data.XmlDatabase;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.codec.binary.Base64;

public class FileLoaderActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// KData must be ready before loadDatabase calls its lookup and update methods.
		KData.init(this);

		Intent i = getIntent();
		// The data URI's path serves both as the text shown to the user and as the file path given
		// to parseXml.
		String s = i.getData().getPath();
		
		String start_message = getString(R.string.dbImportMessage);
		start_message += " ";
		start_message += s;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dbImportTitle);
		builder.setMessage(start_message);
		builder.setIcon(R.drawable.ice_5);
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		builder.setPositiveButton(R.string.stringYES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The import runs synchronously on the UI thread before the activity finishes.
				loadDatabase(s);
				finish();
			}
		});
		builder.setNegativeButton(R.string.stringNO, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.create().show();
	}

	private void loadDatabase(String filepath) {
		XmlDatabase db = new XmlDatabase(this);
		// 0 means success; any other value is an OR of XmlDatabase.ERROR_* flags.
		int no = db.parseXml( filepath );
		if (no == 0) {
			ArrayList<FullProfile> datas = db.getProfiles();
			
			long profile_id = 0;
			// A null profile list skips merging, but the settings below are still applied.
			if (datas != null) {

				Iterator it = datas.iterator();
				while (it.hasNext()) {
					FullProfile data = (FullProfile)it.next();

					// The extra user data is flattened into one string and stored the same way on
					// both the update and the create path.
					String additionals = KData.formAdditionalDataString(data.getUserData());
					
					profile_id = KData.findProfileByName(data.mName, data.mSurname);
					// A positive id means a profile with the same name and surname already exists.
					if (profile_id > 0) {
						
						KProfile profile = new KProfile(profile_id);
						// Updating overwrites every listed field with the file's values.
						profile.mName = data.mName;
						profile.mSurname = data.mSurname;
						profile.mBirthDate = data.mBirthDate;
						profile.mWeight = data.mWeight;
						profile.mHeight = data.mHeight;
						profile.mBloodType = data.mBloodType;
						profile.mUserData = additionals;
						
						KData.updateProfile(profile);
						
					} else {
						profile_id = KData.createProfile(data.mName, data.mSurname, data.mBirthDate, 
								data.mWeight, data.mHeight, data.mBloodType, 
								"", additionals, "");
					}

					// A non-positive id, for example a failed create, skips the photo and all
					// child records.
					if (profile_id > 0) {
						try {
							// A bad photo is caught here so it cannot abort the rest of the
							// import; a null decode result is skipped.
							byte[] bImage = Base64.decodeBase64( data.mPhotoBase64.getBytes() );
							if (bImage != null) {
								KData.updateProfilePicturesData(bImage, profile_id);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// A profile object built from just the id serves as the owner for the
						// child records.
						KProfile profile = new KProfile(profile_id);
						Iterator it_data = data.contacts.iterator();
						while(it_data.hasNext()) {
							FullProfile.Dataset s = (FullProfile.Dataset)it_data.next();
							processContact(s, profile);
						}
						it_data = data.allergies.iterator();
						while(it_data.hasNext()) {
							FullProfile.Dataset s = (FullProfile.Dataset)it_data.next();
							processAllergy(s, profile);
						}
						it_data = data.diseases.iterator();
						while(it_data.hasNext()) {
							FullProfile.Dataset s = (FullProfile.Dataset)it_data.next();
							processDisease(s, profile);
						}
						
						it_data = data.medicines.iterator();
						while(it_data.hasNext()) {
							FullProfile.Dataset s = (FullProfile.Dataset)it_data.next();
							processMedicine(s, profile);
						}
						
					 } 
				}
			}
			
			XmlDatabase.SettingsData settings = db.getSettingsData();
			// An empty password turns protection off; the stored password is replaced only when
			// the file has one.
			boolean is_pass = (settings.password.length() > 0) ? true : false;
			KData.setIsPassword(is_pass);
			if(is_pass) {
				KData.setPassword(settings.password);
			}
			KData.setShowNotificationIcon(settings.showIcon);
			// The service intent is matched by action and limited to this package, then started or
			// stopped to match showIcon.
			Intent i = new Intent();
			i.setAction("com.brimerio.ice.ICEService");
			i.setPackage(getPackageName());
			if(settings.showIcon) startService(i);
			else stopService(i);
			KData.setPhoneNumber(settings.alarmNumber);
			KData.setTextAlarm(settings.personalMessage);
			KData.setIsUseUSunits(settings.useUsUnits);
			KData.setIsAllowSMS(settings.sendPositionByRequest);
			
			Toast.makeText(this, R.string.parseOK, Toast.LENGTH_SHORT).show();
			
			// After the import, the first profile becomes the current one.
			KData.setCurrentProfileToFirst();

		} else {
			String msg = "";
			msg += getString(R.string.parseError);

			// error bit flags returned by XmlDatabase.parseXml
			if( (no & XmlDatabase.ERROR_UNKNOWN_EXCEPTION ) > 0 ) {
				// An unknown exception shows only the generic message, even if other flags are
				// also set.
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			} else {
				
				// Each set flag adds a line: if the file-not-exist and parser-error flags are both
				// set, the toast has three lines.
				if ( (no & XmlDatabase.ERROR_FILE_NOT_EXIST) > 0 ) {
					msg += "\n";
					msg += getString(R.string.parseErrorFileNotExist);
				}
				if ( (no & XmlDatabase.ERROR_NOT_ICE_FILE) > 0 ) {
					msg += "\n";
					msg += getString(R.string.parseErrorNotICEFile);
				}
				if ( (no & XmlDatabase.ERROR_NUMBER_FORMAT) > 0 ) {
					msg += "\n";
					msg += getString(R.string.parseErrorNumberFormat);
				}
				if ( (no & XmlDatabase.ERROR_PARSER_ERROR) > 0 ) {
					msg += "\n";
					msg += getString(R.string.parseErrorParserError);
				}
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void processContact(FullProfile.Dataset d, KProfile p) {
		// Contacts are matched by fieldA within this profile only.
		long id = KData.findContactByName( d.fieldA, p.mID );
		if (id > 0) {
			KData.updateContact(id, d.fieldA, d.fieldB);
		} else {
			KData.createContact(p, d.fieldA, d.fieldB);
		}
	}
	
	private void processAllergy(FullProfile.Dataset d, KProfile p) {
		long id = KData.findAllergyByName( d.fieldA, p.mID );
		if (id > 0) {
			KData.updateAllergy(id, d.fieldA, d.fieldB, d.fieldC, d.fieldD);
		} else {
			KData.createAllergy(p, d.fieldA, d.fieldB, d.fieldC, d.fieldD);
		}
	}
	
	private void processMedicine(FullProfile.Dataset d, KProfile p) {
		long id = KData.findMedicineByName( d.fieldA, p.mID );
		// The ailment is resolved by the name in fieldD, and its id is stored as a string; a
		// non-positive lookup result is stored in the same form.
		long aid = KData.findAilmentByName( d.fieldD, p.mID );
		System.out.println("Ailment id: " + aid + " name: " + d.fieldD);
		if (id > 0) {
			KData.updateMedicine(id, d.fieldA, d.fieldB, d.fieldC, String.valueOf(aid));
		} else {
			id = KData.createMedicine(p, d.fieldA, d.fieldB, d.fieldC, String.valueOf(aid));
		}
		
		if (id > 0) {

			// Existing doses are deleted before the file's doses are recreated, so importing the
			// same file again does not duplicate them.
			KData.deleteAllDosesForMed(id);
			Iterator it_doses = d.mDoses.iterator();
			while(it_doses.hasNext()) {
				DoseData dd = (DoseData)it_doses.next();
				KData.createDose(id, dd.dose, dd.type, dd.day_part, dd.time, dd.daysInWeek);
			}
		}
	}
	
	private void processDisease(FullProfile.Dataset d, KProfile p) {
		// Diseases follow the same find-then-update-or-create rule as allergies.
		long id = KData.findDiseaseByName( d.fieldA, p.mID );
		if (id > 0) {
			KData.updateDisease(id, d.fieldA, d.fieldB, d.fieldC, d.fieldD);
		} else {
			KData.createDisease(p, d.fieldA, d.fieldB, d.fieldC, d.fieldD);
		}		
	}
}

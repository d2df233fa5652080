/*
 * Shows a form of check boxes and two text fields, fills it from the current profile's stored
 * user-data string, and writes it back when Back is pressed. onCreate parses mProfile.mUserData
 * with KData.getUserDataFromString and copies the values into the widgets. The shared listener
 * enables each text field only while its check box is ticked. onBackPressed calls tryToFormString,
 * which builds a new KUserData from the widgets, turns it into a string with
 * KData.formAdditionalDataString and stores it with KData.updateProfile. A failed save keeps the
 * screen open, and a second Back within exitToastTime leaves without saving.
 */
package com.brimerio.ice;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

public class AdditionalDataActivity extends Activity {
	CheckBox checkSmoking ;
	CheckBox checkAlcohol ;
	CheckBox checkImplants ;
	CheckBox checkLeczenie ;
	CheckBox checkDonor ;
	CheckBox checkUserInfo ;
	
	EditText editImplants ;
	EditText editUserInfo ;
	
	Button buttonOK ;
	
	/**
	 * Time in milliseconds of the last Back press whose save failed; starting at 0 makes the first
	 * press always try to save, since 0 is below any current time minus 3000.
	 */
	long 	lastBackPress	= 0 ;
	/**
	 * Window in milliseconds after a failed save. With a failure at 10000, a press at 12000 fails
	 * the test 10000 < 9000 and exits unsaved, while a press at 14000 passes 10000 < 11000 and
	 * tries to save again.
	 */
	int		exitToastTime	= 3000 ;
	
	/**
	 * Fetched once in onCreate; while it is null every save attempt fails with errorNoProfile.
	 */
	KProfile mProfile	= null ;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
    	getWindow().setFormat(PixelFormat.RGBA_8888);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
    	KData.updateLocalization(this);
        setContentView(R.layout.additional_layout);
                
        checkSmoking 	= (CheckBox) findViewById(R.id.checkSmoking_AL);
        checkAlcohol 	= (CheckBox) findViewById(R.id.checkAlcohol_AL);
        
        checkImplants	= (CheckBox) findViewById(R.id.checkImplants_AL);
        checkLeczenie 	= (CheckBox) findViewById(R.id.checkLeczenie_AL);
        checkDonor 	= (CheckBox) findViewById(R.id.checkPermission_AL);
        checkUserInfo 	= (CheckBox) findViewById(R.id.checkUser_AL);

        editImplants	= (EditText) findViewById(R.id.editImplants_AL);
        editUserInfo	= (EditText) findViewById(R.id.editUserInfo_AL);

        buttonOK		= (Button) findViewById(R.id.buttonOK_AL);

        
        // Both text fields start disabled and unfocusable and are opened below or by the listener
        // only while their check box is ticked.
        editImplants.setEnabled(false);
        editImplants.setFocusable(false);
        editImplants.setFocusableInTouchMode(false);

        editUserInfo.setEnabled(false);
        editUserInfo.setFocusable(false);
        editUserInfo.setFocusableInTouchMode(false);

        buttonOK.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				
			}
		});
        // Saving is driven by onBackPressed, not by this button.
        buttonOK.setVisibility(View.INVISIBLE);
        
        checkImplants.setOnCheckedChangeListener(listener);
        checkUserInfo.setOnCheckedChangeListener(listener);
        
        // fill the form from the current profile
        mProfile = KData.fetchCurrentProfile();
        if(mProfile != null)
        {
        	// The widgets below take their values from this parsed object, not from the raw
        	// string.
        	KUserData userData = KData.getUserDataFromString(mProfile.mUserData) ;
        	
        	checkSmoking.setChecked(userData.isSmoking);
        	checkAlcohol.setChecked(userData.isAlcohol);
        	
        	checkImplants.setChecked(userData.isImplant);
        	if(userData.isImplant)
        	{
        		editImplants.setEnabled(true);
        		editImplants.setFocusable(true);
        		editImplants.setFocusableInTouchMode(true);

        		// The stored text is shown only when the implant flag is set; otherwise the field
        		// stays empty and locked.
        		editImplants.setText(userData.implantString);
        	}
        	checkLeczenie.setChecked(userData.isTherapy);
        	checkDonor.setChecked(userData.isDonor);
        	checkUserInfo.setChecked(userData.isUserData);
        	if(userData.isUserData)
        	{
				editUserInfo.setEnabled(userData.isUserData);
				editUserInfo.setFocusable(userData.isUserData);
				editUserInfo.setFocusableInTouchMode(userData.isUserData);
				editUserInfo.setText(userData.userDataString);
        	}
        }
	}
	
	/**
	 * One listener serves both boxes and tells them apart by view id; any other id falls through
	 * and changes nothing. Enabled and focusable states follow isChecked, so an unticked box's
	 * field cannot be edited.
	 */
	CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			switch(buttonView.getId())
			{
				case R.id.checkImplants_AL:
				{
					editImplants.setEnabled(isChecked);
					editImplants.setFocusable(isChecked);
					editImplants.setFocusableInTouchMode(isChecked);
					break ;
				}
				case R.id.checkUser_AL:
				{
					editUserInfo.setEnabled(isChecked);
					editUserInfo.setFocusable(isChecked);
					editUserInfo.setFocusableInTouchMode(isChecked);
					break ;
					
				}
			}
		}
	};
	
	
	@Override
	public void onBackPressed() 
	{
		if(lastBackPress < System.currentTimeMillis() - exitToastTime)
		{
			// On success the message is shown and the activity finishes; on failure the time is
			// kept so that the next Back within exitToastTime exits.
			if(tryToFormString())
			{
				Toast.makeText(this, R.string.messageSaveOK, Toast.LENGTH_SHORT).show();
				finish();
			}
			else
				lastBackPress = System.currentTimeMillis() ;
		}
		else
			super.onBackPressed();
	}
	
	/**
	 * Returns true only after the profile has been updated; each false path has already shown a
	 * toast explaining why.
	 */
	private boolean tryToFormString()
	{
		boolean ret = true ;
		if(mProfile == null)
		{
			Toast.makeText(this, R.string.errorNoProfile, Toast.LENGTH_SHORT).show();
			ret = false ;
		}
		else
		{
			// A new object is filled, so a text value is copied only while its field is enabled.
			KUserData userData = new KUserData() ;
			userData.isSmoking	= checkSmoking.isChecked(); 
			userData.isAlcohol	= checkAlcohol.isChecked();
			
			userData.isImplant	= checkImplants.isChecked();
			// isEnabled tracks the check box through the listener, so an enabled but empty field
			// stops the save.
			if(editImplants.isEnabled())
			{
				if(editImplants.getText().toString().length() < 1)
				{
					Toast.makeText(this, R.string.msgInsertImplants, Toast.LENGTH_SHORT).show();
					// Returning here skips updateProfile, so the stored profile stays unchanged.
					return false ;
				}
				
				userData.implantString = editImplants.getText().toString();
			}
			
			
			userData.isTherapy	= checkLeczenie.isChecked();
			userData.isDonor	= checkDonor.isChecked();
			userData.isUserData	= checkUserInfo.isChecked();

			if(editUserInfo.isEnabled())
			{
				if(editUserInfo.getText().toString().length() < 1)
				{
					Toast.makeText(this, R.string.msgInsertUserData, Toast.LENGTH_SHORT).show();
					return false ;
				}
				
				userData.userDataString = editUserInfo.getText().toString();
			}
			
			String str = KData.formAdditionalDataString(userData) ;
			// The whole string is replaced, then the modified profile is handed to KData for
			// storage.
			mProfile.mUserData = str ;
			KData.updateProfile(mProfile);
		}
		return ret ;
	}
}

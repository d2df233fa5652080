/*
 * Shows the first profile's name, surname and address as plain text, without a map.
 */
package com.brimerio.ice;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AddressViewNoMapActivity extends Activity
{
	TextView		textProfile ;
	TextView		textAddress ;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.address_view_no_map);
        
        textProfile = (TextView) findViewById(R.id.textProfile);
        textAddress = (TextView) findViewById(R.id.textAddress);
        
        KProfile mProfile = KData.fetchFirstProfile() ;
        // Without a profile nothing is filled in, and finish() closes the screen once onCreate
        // returns.
        if(mProfile != null)
        {
        	textProfile.setText(mProfile.mName+" "+mProfile.mSurname);
        	textAddress.setText(mProfile.mAddress);
        }
        else
        	finish() ;
        
        
	}
}

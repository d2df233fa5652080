/*
 * Lets the user edit an address received in the "address" extra and returns it under the same key
 * when Back is pressed. The map button first checks with Class.forName that the maps library class
 * loads; if it does, it opens AddressMapActivity with the typed address, otherwise it shows
 * errorMapsUnavailable.
 */
package com.brimerio.ice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class AddressActivity extends Activity {
	EditText editAddress	;
	Button 	buttonMap		;
	
	String 	mLongitude 		= "" ;
	String	mLatitude 		= "" ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.address_layout);
        
        editAddress = (EditText) findViewById(R.id.editAddressStreet);
        buttonMap	= (Button) findViewById(R.id.buttonMap);
        
        buttonMap.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
		    	try
		    	{
					// Class.forName throws when the class cannot be loaded, which sends control to
					// the catch block before any intent is built.
					Class.forName("com.google.android.maps.MapActivity");
			        Intent intent = new Intent(AddressActivity.this, AddressMapActivity.class);
			        // pass the typed address to the map
			        String addr = editAddress.getText().toString();
			        
			        intent.putExtra("address", addr);
			        
			        // onActivityResult ignores the reply, so a position picked on the map is not
			        // returned here.
			        startActivityForResult(intent, IDS.REQUEST_GET_MAPS);
		    	}
		    	catch(Exception e)
		    	{
		    		System.out.println("com.google.android.maps library not available!");
		    		Toast.makeText(AddressActivity.this, R.string.errorMapsUnavailable, Toast.LENGTH_SHORT).show();
		    	}
			}
		});
        
    	Bundle extras 			= getIntent().getExtras();
    	if(extras != null)
    	{
    		editAddress.setText(extras.getString("address"));
    	}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) 
	{
	}
	
	@Override
	public void onBackPressed() {
		String addr = editAddress.getText().toString();
		
	    Intent i = new Intent();
		i.putExtra("address", addr);
		// The result must be set before super.onBackPressed finishes the activity. Every Back
		// returns RESULT_OK, even when the text was not changed.
		setResult(RESULT_OK, i);
		
		super.onBackPressed();
	}
	
	
}

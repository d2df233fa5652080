package com.brimerio.ice;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * About screen: the application name with its version, the version date, the company and the
 * about text.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs before setContentView, so any locale it sets is in force when the layout and the
		// strings below are loaded.
		KData.updateLocalization(this);
		
		setContentView(R.layout.about_layout);
		
		((TextView) findViewById(R.id.textView1)).setText(getString(R.string.app_name) + " " + KData.VERSION);
		((TextView) findViewById(R.id.textView2)).setText(R.string.versionDate);
		((TextView) findViewById(R.id.textView3)).setText(R.string.companyName);
		((TextView) findViewById(R.id.aboutView)).setText(R.string.aboutText);
	}
}

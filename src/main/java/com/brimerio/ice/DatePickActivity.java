/*
 * Shows a date picker preset from a "birthday" extra in year-month-day form, and returns the
 * chosen date under the same key with RESULT_OK, or RESULT_CANCELED on cancel.
 */
package com.brimerio.ice;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePickActivity extends Activity {
	
	DatePicker picker;
	Button buttonOK, buttonCancel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		KData.updateLocalization(this);
		
		setContentView(R.layout.date_pick);
		
		picker = (DatePicker) findViewById(R.id.datePickerDP);
		buttonOK = (Button) findViewById(R.id.buttonOK_DP);
		buttonOK.setOnClickListener(listener);
		buttonCancel = (Button) findViewById(R.id.buttonCancel_DP);
		buttonCancel.setOnClickListener(listener);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			try {
				// Example: "1985-03-07" gives year 1985, month 2 (DatePicker months are
				// zero-based) and day 7. A missing extra or a non-numeric part throws, and the
				// exception is only logged.
				String[] data = extras.getString("birthday").split("-");
				if (data.length == 3) {
					int day = Integer.valueOf(data[2]);
					int month = Integer.valueOf(data[1]) - 1;
					int year = Integer.valueOf(data[0]);
					
					picker.updateDate(year, month, day);
					// GregorianCalendar months are zero-based and lenient, so month 12 rolls over
					// to 31 January 1923, and (2022, 1, 1) is 1 February 2022. These limits are
					// set only on Honeycomb and later, and only after a successful parse.
					Calendar cal1 = new GregorianCalendar(1922, 12, 31);
					Calendar cal2 = new GregorianCalendar(2022, 1, 1);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						picker.setMinDate(cal1.getTimeInMillis());
						picker.setMaxDate(cal2.getTimeInMillis());
					}
				}
			} catch (Exception e) {
				Log.e("ICECard", "DatePicker", e);
			}
			
		}
	}
	
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.buttonOK_DP:
				// Clearing focus commits a value still being typed before the fields are read.
				picker.clearFocus();
				// The month is turned back to one-based. For example, 1985, month 2, day 7 becomes
				// "1985-03-07", which matches the format parsed in onCreate.
				String birth = String.format("%02d-%02d-%02d", picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
				Intent i = new Intent();
				i.putExtra("birthday", birth);
				setResult(RESULT_OK, i);
				finish();
				break;
			case R.id.buttonCancel_DP:
				setResult(RESULT_CANCELED);
				finish();
				break;
			}
		}
	};
}

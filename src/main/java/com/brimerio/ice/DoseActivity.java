/*
 * Collects one medication dose from the user (amount, unit type, a clock time or named day part,
 * and optional weekdays) and hands it back to the calling activity as intent extras through
 * setResult. The weekday buttons work as toggles through their selected state, and the everyday
 * checkbox disables them. The OK handler then ignores their selection. Tapping the time field
 * opens TimeForDoseDialog, which calls onTimeReceive to set mDayPart. mDayPart controls both the
 * label text and the "time" extra that is returned. mDayPart is kept across recreation through
 * onSaveInstanceState.
 */
package com.brimerio.ice;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.brimerio.ice.data.DoseData;

/**
 * Implements the dialog's callback so that the picked time or day part comes back here through
 * onTimeReceive.
 */
public class DoseActivity extends FragmentActivity implements TimeForDoseDialog.OnTimeReceiveListener {

	EditText editDose;
	EditText editTime;
	Spinner spinner;
	Button buttonOK;
	
	Button buttonMon;
	Button buttonTue;
	Button buttonWed;
	Button buttonThu;
	Button buttonFri;
	Button buttonSat;
	Button buttonSun;
	
	CheckBox checkEveryday;
	
	/**
	 * The spinner is filled from this array, so the "type" extra is an index into it.
	 */
	String[] mQtyTypes;
	/**
	 * Day-part names are looked up as mParts[mDayPart-1], because mDayPart 0 is reserved for an
	 * explicit clock time.
	 */
	String[] mParts;

	/**
	 * Zero means the user picked a clock time; a positive value selects a named day part.
	 */
	int mDayPart = DoseData.DAY_MORNING;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND); 
		KData.updateLocalization(this);
		setContentView(R.layout.dose_layout);
		
		mParts = getResources().getStringArray(R.array.day_parts);
		mQtyTypes = getResources().getStringArray(R.array.qtyTypes);
		
		editTime = (EditText)findViewById(R.id.editTime);
		checkEveryday = (CheckBox)findViewById(R.id.checkEveryDay);
		
		editDose = (EditText)findViewById(R.id.editDose);
		spinner = (Spinner)findViewById(R.id.spinnerDose);
		buttonOK = (Button)findViewById(R.id.buttonOK);
		// Builds the result only from valid input; any rejected input leaves the activity open
		// without any message.
		buttonOK.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String dose = "";
				double dose_value = 0.0;

				dose = editDose.getText().toString();
				try {
					// A comma decimal separator is accepted: "2,5" becomes "2.5" and parses to
					// 2.5.
					dose_value = Double.parseDouble(dose.replace(',', '.'));
				} catch (Exception e) {
					e.printStackTrace();
					// Empty or non-numeric text makes parseDouble throw, so the handler returns
					// before any result is set.
					return;
				}
				
				// A dose of zero or a negative dose passes parsing but is still rejected here.
				if(dose.length() > 0 && dose_value > 0) {

					int daysInWeek = 0;
					// daysInWeek stays 0 when everyday is checked or when no day is selected;
					// otherwise it is the sum of the KData constants for the selected days.
					if (!checkEveryday.isChecked()) {
						if(buttonMon.isSelected())
							daysInWeek += KData.DAY_MON;
						if(buttonTue.isSelected())
							daysInWeek += KData.DAY_TUE;
						if(buttonWed.isSelected())
							daysInWeek += KData.DAY_WED;
						if(buttonThu.isSelected())
							daysInWeek += KData.DAY_THU;
						if(buttonFri.isSelected())
							daysInWeek += KData.DAY_FRI;
						if(buttonSat.isSelected())
							daysInWeek += KData.DAY_SAT;
						if(buttonSun.isSelected())
							daysInWeek += KData.DAY_SUN;
					}
					
					Intent i = new Intent();
					i.putExtra("dose_text", "");
					i.putExtra("dose", dose);
					i.putExtra("type", spinner.getSelectedItemPosition());
					i.putExtra("day_part", mDayPart);
					// A named day part is sent with the placeholder time "00:00"; otherwise the
					// label holds the time chosen in the dialog.
					if(mDayPart > 0) {
						i.putExtra("time", "00:00");
					} else {
						i.putExtra("time", editTime.getText().toString());
					}
					i.putExtra("daysInWeek", daysInWeek);
					setResult(RESULT_OK, i);
					finish();
				}
			}
		});
		
		// These fields are assigned after the OK listener is created, but that listener reads them
		// only on a click, after onCreate has finished.
		buttonMon = (Button)findViewById(R.id.ButtonMon);
		buttonMon.setOnClickListener(listener);
		buttonTue = (Button)findViewById(R.id.ButtonTue);
		buttonTue.setOnClickListener(listener);
		buttonWed = (Button)findViewById(R.id.ButtonWed);
		buttonWed.setOnClickListener(listener);
		buttonThu = (Button)findViewById(R.id.ButtonThu);
		buttonThu.setOnClickListener(listener);
		buttonFri = (Button)findViewById(R.id.ButtonFri);
		buttonFri.setOnClickListener(listener);
		buttonSat = (Button)findViewById(R.id.ButtonSat);
		buttonSat.setOnClickListener(listener);
		buttonSun = (Button)findViewById(R.id.buttonSun);
		buttonSun.setOnClickListener(listener);
		
		checkEveryday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				checkEveryday.setChecked(isChecked);
				// Checking everyday disables the weekday buttons without clearing their selected
				// state; the OK handler skips reading them while it is checked.
				enableButtons(!isChecked);
			}
		});
		
		int w = getWindowManager().getDefaultDisplay().getWidth();
		int h = getWindowManager().getDefaultDisplay().getHeight();
		
		// Widths come from the display size: on a 720×1280 screen the dose field and spinner get
		// 144 px and each day button is 80 px high.
		editDose.setWidth(w/5);
		spinner.getLayoutParams().width = w/5;
		
		buttonMon.setHeight(h/16);
		buttonTue.setHeight(h/16);
		buttonWed.setHeight(h/16);
		buttonThu.setHeight(h/16);
		buttonFri.setHeight(h/16);
		buttonSat.setHeight(h/16);
		buttonSun.setHeight(h/16);

		// The weekday buttons start disabled, and only the checkbox listener turns them back on,
		// when the box becomes unchecked.
		enableButtons(false);
		fillSpinner();
		
		// Not focusable, so a tap opens the picker instead of the keyboard.
		editTime.setFocusable(false);
		editTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimeForDoseDialog d = new TimeForDoseDialog();
				d.show(getSupportFragmentManager(), "dose_time");
			}
		});
		
		if (savedInstanceState != null) {
			// A restored value of 0 leaves the label text as the view restored it; a positive
			// value rebuilds the name from mParts.
			mDayPart = savedInstanceState.getInt("day_part", 0);
			if(mDayPart > 0) {
				editTime.setText(mParts[mDayPart-1]);
			}
		} else {
			// A fresh start shows the first day-part name.
			editTime.setText(mParts[0]);
		}
	}
	
	@Override
	protected void onSaveInstanceState (Bundle outState)  {
		// Saved so that a day-part choice survives rotation; onCreate reads it back under the same
		// key.
		outState.putInt("day_part", mDayPart);
		
		super.onSaveInstanceState(outState);
	}

	private void fillSpinner() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mQtyTypes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}
	
	private void enableButtons(boolean enable) {
		buttonMon.setEnabled(enable);
		buttonTue.setEnabled(enable);
		buttonWed.setEnabled(enable);
		buttonThu.setEnabled(enable);
		buttonFri.setEnabled(enable);
		buttonSat.setEnabled(enable);
		buttonSun.setEnabled(enable);
	}
	
	private void unpressButtons() {
	}

	/**
	 * Shared by all seven day buttons; it branches on the view id and flips that button's selected
	 * state, and does nothing while everyday is checked.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(!checkEveryday.isChecked()) {
				switch(v.getId()) {
				case R.id.ButtonMon:
					buttonMon.setSelected(!buttonMon.isSelected());
					break;
				case R.id.ButtonTue:
					buttonTue.setSelected(!buttonTue.isSelected());
					break;
				case R.id.ButtonWed:
					buttonWed.setSelected(!buttonWed.isSelected());
					break;
				case R.id.ButtonThu:
					buttonThu.setSelected(!buttonThu.isSelected());
					break;
				case R.id.ButtonFri:
					buttonFri.setSelected(!buttonFri.isSelected());
					break;
				case R.id.ButtonSat:
					buttonSat.setSelected(!buttonSat.isSelected());
					break;
				case R.id.buttonSun:
					buttonSun.setSelected(!buttonSun.isSelected());
					break;
				}
			}
		}
	};

	@Override
	public void onTimeReceive(String time, int day_part) {
		mDayPart = day_part;
		if(mDayPart > 0) {
			editTime.setText(mParts[mDayPart-1]);
		} else {
			editTime.setText(time);
		}
	}
}

/*
 * Dialog that lets the user pick either a clock time or, with the checkbox ticked, a part of the
 * day for a dose. It reports the choice to the hosting activity through OnTimeReceiveListener and
 * then closes. The host activity must implement that interface, since it is cast in onCreateView.
 * Ticking the box swaps which control is enabled. Choosing a spinner item while ticked sends at
 * once; otherwise the OK button sends.
 */
package com.brimerio.ice;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.brimerio.ice.data.DoseData;

/**
 * Okno dialogowe z wyborem pory dnia przyjêcia dawki
 */

public class TimeForDoseDialog extends DialogFragment {

	TimePicker timePicker;
	CheckBox checkBox;
	Spinner spinner;
	
	Button buttonOK;
	String[] mPartsArray;
	
	public interface OnTimeReceiveListener {
		public void onTimeReceive(String time, int daypart);
	}
	
	OnTimeReceiveListener listener = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast throws ClassCastException if the activity does not implement the interface.
		listener = (OnTimeReceiveListener)getActivity();
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		// Day part names come from resources. Spinner position 0 maps to day part 1 in
		// sendDataAndClose.
		mPartsArray = getActivity().getResources().getStringArray(R.array.day_parts);
		
		View v = inflater.inflate(R.layout.time_dose_layout, container, false);
		timePicker = (TimePicker)v.findViewById(R.id.timePicker);
		checkBox = (CheckBox)v.findViewById(R.id.checkBox);
		spinner = (Spinner)v.findViewById(R.id.spinnerPartsOfDay);
		buttonOK = (Button)v.findViewById(R.id.buttonOK);
		timePicker.setIs24HourView(true);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				sendDataAndClose();
			}
		});
		
		fillSpinner();
		// The spinner starts disabled, matching the unticked checkbox.
		spinner.setEnabled(false);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				spinner.setEnabled(isChecked);
				timePicker.setEnabled(!isChecked);
				
			}
		});
		
		return v;
	}
	
	public void fillSpinner() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), 
				android.R.layout.simple_spinner_item, android.R.id.text1, mPartsArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Selected before the listener is set, so the first layout reports no selection, even
		// when the checkbox comes back ticked after a rotation.
		spinner.setSelection(0, false);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				if(checkBox.isChecked()) {
					  sendDataAndClose();
				  }
				  
			}

			

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
			
		});
		
	}
	
	public void sendDataAndClose() {
		if(listener!=null) {
			  // With a part of the day chosen the time stays "00:00"; with a clock time the part
			  // stays DAY_NONE.
			  String time = "00:00";
			  int day_part = DoseData.DAY_NONE;
			  if(checkBox.isChecked()) {
				  
				  // Positions are shifted by one, so the first entry sends 1.
				  day_part = spinner.getSelectedItemPosition()+1;
			  } else {
				  // clearFocus commits a value typed into the picker's fields before the hour and
				  // minute are read.
				  timePicker.clearFocus();
				  // Zero-padded 24-hour text. For example, 7 and 5 give "07:05".
				  time = String.format("%02d:%02d", timePicker.getCurrentHour(), timePicker.getCurrentMinute());
			  }
			  listener.onTimeReceive(time, day_part);
			  
		  }
		  // Dismisses even when there is no listener.
		  dismiss();
	}
}

/*
 * Shows a small dialog-style screen for the location alarm, picking one of five layouts from the
 * int extra under DIALOG_OPTIONS. onCreate binds the views and hands off to a prepare method,
 * which fills title, message and icon through setData and wires the three buttons, hiding any it
 * does not use. Some choices are sent as a "command" extra in an intent for this package's
 * AlarmService action, and the screen then finishes. setData also sets mNotCancelable, which
 * onBackPressed reads to ignore the back key.
 */
package com.brimerio.ice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Custom dialogs activity
 * 
 */
public class AlarmServiceActivity extends Activity {

	/**
	 * Extra key whose int value, one of the five constants below, selects the dialog; any other
	 * value closes the screen at once.
	 */
	public static final String DIALOG_OPTIONS = "dialog_options";
	public static final int DIALOG_ENABLE_GPS = 1;
	public static final int DIALOG_BAD_ACCURACY = 2;
	public static final int DIALOG_SMS_SENDING_ERROR = 3;
	public static final int DIALOG_SMS_SENDED_OK = 4;
	public static final int DIALOG_NO_LOCATION = 5;

	TextView textTitle;
	TextView textMessage;
	Button button1, button2, button3;
	ImageView imageView;
	
	/**
	 * True while the shown dialog must be answered with a button; only setData changes it.
	 */
	boolean mNotCancelable = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_service_activity);

		// find UI components
		textTitle = (TextView)findViewById(R.id.textTitle);
		textMessage = (TextView)findViewById(R.id.textMessage);
		button1 = (Button)findViewById(R.id.button1);
		button2 = (Button)findViewById(R.id.button2);
		button3 = (Button)findViewById(R.id.button3);
		imageView = (ImageView)findViewById(R.id.imageView);

		// Every option path calls setData, which replaces this title, so it stays only in the
		// layout shown without extras.
		textTitle.setText("ICEcard" + getString(R.string.labelLocService));

		// handle received data
		Bundle b = getIntent().getExtras();
		if (b != null && b.containsKey(DIALOG_OPTIONS)) {
			int ops = b.getInt(DIALOG_OPTIONS, 0);
			switch (ops) {
			case DIALOG_ENABLE_GPS:
				prepareDialogEnableGPS();
				break;
			case DIALOG_BAD_ACCURACY:
				prepareDialogBadAccuracy();
				break;
			case DIALOG_SMS_SENDING_ERROR:
				prepareDialogSMSSendingError();
				break;
			case DIALOG_SMS_SENDED_OK:
				prepareDialogSMSSendedOK();
				break;
			case DIALOG_NO_LOCATION:
				prepareDialogNoLocation();
				break;
			// Unknown option values, such as 0, end the activity without showing anything.
			default:
				finish();
				break;
			}
		} else {
			// no dialog options received, just set basic state
			button1.setOnClickListener(listener);
			button2.setOnClickListener(listener);
			button3.setOnClickListener(listener);
			button1.setText(R.string.labelAbort);
			button2.setText(R.string.labelCloseWindow);
		}
	}

	private void prepareDialogEnableGPS() {
		setData(R.string.labelGPSdisabled, R.string.msgEnableGPS, 
				R.drawable.ice_5, false);
		
		button1.setText("OK");
		// Opens the system location-source settings so the user can turn GPS on, then closes this
		// dialog.
		button1.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
				finish();
			}
		});
		button2.setVisibility(View.GONE);
		button3.setVisibility(View.GONE);
	}

	private void prepareDialogBadAccuracy() {	
		// Not cancelable: the user must pick send, abort or wait, and the choice goes to the
		// service.
		setData(R.string.labelBadLocData, R.string.msgBadLocData, 
				R.drawable.ice_5, true);
		
		View.OnClickListener l = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.brimerio.ice.AlarmService");
				// Limiting the intent to this app's package makes it an explicit service intent,
				// which the platform requires for startService.
				intent.setPackage(getPackageName());
				// The clicked button's id picks the command string.
				switch(v.getId()) {
				case R.id.button1:
					intent.putExtra("command", "send");
					break;
				case R.id.button2:
					intent.putExtra("command", "abort");
					break;
				case R.id.button3:
					intent.putExtra("command", "wait");
					break;
				}		
				startService(intent);
				finish();
			}
		};
		
		button1.setText(R.string.labelSend);
		button2.setText(R.string.labelAbort);
		button3.setText(R.string.labelWait);
		button1.setOnClickListener(l);
		button2.setOnClickListener(l);
		button3.setOnClickListener(l);		
	}

	private void prepareDialogSMSSendingError() {		
		setData(R.string.errorTitleSendLoc, R.string.errorSendLoc, 
				R.drawable.warning, false);
		
		button2.setVisibility(View.GONE);
		button3.setVisibility(View.GONE);
		button1.setText("OK");
		button1.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private void prepareDialogSMSSendedOK() {		
		setData(R.string.labelLocService, R.string.msgSendLocOK, 
						R.drawable.ice_5, false);
		
		button2.setVisibility(View.GONE);
		button3.setVisibility(View.GONE);
		button1.setText("OK");
		button1.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	private void prepareDialogNoLocation() {
		// Not cancelable; only wait and abort are offered, because button3 is hidden below.
		setData(R.string.labelAlarmNoLocData, R.string.msgWaitLonger, 
				R.drawable.warning, true);
		
		button3.setVisibility(View.GONE);
		View.OnClickListener l = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.brimerio.ice.AlarmService");
				intent.setPackage(getPackageName());
				// Here button1 means wait rather than send, unlike the bad-accuracy dialog.
				switch(v.getId()) {
				case R.id.button1:
					intent.putExtra("command", "wait");
					break;
				case R.id.button2:
					intent.putExtra("command", "abort");
					break;
				}		
				startService(intent);
				finish();
			}
		};
		button1.setText(R.string.labelWait);
		button2.setText(R.string.labelAbort);
		button1.setOnClickListener(l);
		button2.setOnClickListener(l);		
	}
	
	View.OnClickListener listener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.button1:
				// stopService with the same package-scoped action halts the alarm service before
				// the screen closes.
				Intent intent = new Intent("com.brimerio.ice.AlarmService");
				intent.setPackage(getPackageName());
				stopService(intent);
				finish();
				break;
			case R.id.button2:
				finish();
				break;
			case R.id.button3:
				Intent intent2 = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent2);
				finish();
				break;
			}
		}
	};
	
	/**
	 * Shared by every prepare method: takes string and drawable resource ids plus the flag that
	 * onBackPressed checks.
	 */
	private void setData(int resTitle, int resMessage, 
			int resDrawable, boolean isNotCancelable) {
		textTitle.setText(resTitle);
		textMessage.setText(resMessage);
		imageView.setImageResource(resDrawable);
		mNotCancelable = isNotCancelable;
	}
	
	@Override
	public void onBackPressed() {
		// When the dialog is not cancelable the back key is swallowed, so a button is the only way
		// out.
		if(!mNotCancelable) {
			super.onBackPressed();
		}
	}
}

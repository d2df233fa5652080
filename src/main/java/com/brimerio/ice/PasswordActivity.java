/*
 * Asks for a password in one of three modes taken from the intent: setting a new one (new plus
 * confirmation), changing it (old, new and confirmation), or checking it (a single field).
 * onCreate hides the fields that a mode does not use. The OK button's listener checks the input
 * against KData.getPassword, stores it with KData.setPassword, and finishes with a result for the
 * caller.
 */
package com.brimerio.ice;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class PasswordActivity extends Activity {

	/**
	 * Defaults to setting a new password; it is replaced first by the intent's mode and then by
	 * the saved state.
	 */
	int mMode = IDS.PASS_MODE_NEW;
	
	EditText editOldPass;
	EditText editNewPass;
	EditText editPass;
	
	TextView viewOldPass;
	TextView viewNewPass;
	TextView viewPass;
	
	Button buttonOK;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		
		KData.updateLocalization(this);
		
		setContentView(R.layout.password_layout);
		
		viewOldPass = (TextView)findViewById(R.id.textOldPass_PL);
		viewNewPass = (TextView)findViewById(R.id.textNewPass_PL);
		viewPass    = (TextView)findViewById(R.id.textGetPass_PL);
		
		editOldPass = (EditText)findViewById(R.id.editPassOld_PL);
		editNewPass = (EditText)findViewById(R.id.editNewPass_PL);
		editPass    = (EditText)findViewById(R.id.editPassword_PL);
		
		buttonOK = (Button)findViewById(R.id.buttonOK_PL);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mMode = bundle.getInt("mode");
		}
		
		// Saved state is read after the intent extra, so the mode survives recreation.
		if (savedInstanceState != null) {
			mMode = savedInstanceState.getInt("mode", IDS.PASS_MODE_NEW);
		}
		
		// PASS_MODE_CHANGE keeps all three fields visible.
		if (mMode == IDS.PASS_MODE_NEW) {
			viewOldPass.setVisibility(View.GONE);
			editOldPass.setVisibility(View.GONE);
		} else if (mMode == IDS.PASS_MODE_PUT) {
			viewOldPass.setVisibility(View.GONE);
			editOldPass.setVisibility(View.GONE);
			
			viewNewPass.setVisibility(View.GONE);
			editNewPass.setVisibility(View.GONE);
			
			viewPass.setText(R.string.labelPassword);
		}
		
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMode == IDS.PASS_MODE_NEW) {
					String pass1 = editNewPass.getText().toString();
					// When a password is made or changed, editPass holds the confirmation. In
					// PASS_MODE_PUT it is the only input and is relabelled.
					String pass2 = editPass.getText().toString();
					
					// An empty password is refused before the match check.
					if (pass1.length() < 1) {//Empty...
						Toast.makeText(PasswordActivity.this, R.string.errorEmptyPass, Toast.LENGTH_SHORT).show();
					} else if (!pass1.equals(pass2)) {//Not match...
						Toast.makeText(PasswordActivity.this, R.string.errorPassNotMatch, Toast.LENGTH_SHORT).show();
					} else {//OK
						KData.setPassword(pass1);
						
						setResult(RESULT_OK);
						finish();
					}
					
				} else if (mMode == IDS.PASS_MODE_CHANGE) {
					String passCorrect = KData.getPassword();
					String passOld = editOldPass.getText().toString();
					String pass1   = editNewPass.getText().toString();
					String pass2   = editPass.getText().toString();
					
					// The old password is checked first, so a wrong one is reported even when the
					// new entries are also invalid.
					if (!passOld.equals(passCorrect)) {//Incorrect...
						Toast.makeText(PasswordActivity.this, R.string.errorPassIncorect, Toast.LENGTH_SHORT).show();
					} else if (pass1.length() < 1) {//Empty...
						Toast.makeText(PasswordActivity.this, R.string.errorEmptyPass, Toast.LENGTH_SHORT).show();
					} else if (!pass1.equals(pass2)) {//Not match...
						Toast.makeText(PasswordActivity.this, R.string.errorPassNotMatch, Toast.LENGTH_SHORT).show();
					} else {//We close activity...
						KData.setPassword(pass1);
						
						setResult(RESULT_OK);
						finish();
					}
				} else if (mMode == IDS.PASS_MODE_PUT) {
					String passCorrect = KData.getPassword();
					String pass = editPass.getText().toString();
					
					// A wrong password finishes at once with RESULT_CANCELED, so the caller gets
					// one attempt per launch; a correct one returns RESULT_OK.
					if (!pass.equals(passCorrect)) {//Incorrect...
						Toast.makeText(PasswordActivity.this, R.string.errorPassIncorect, Toast.LENGTH_SHORT).show();
						
						setResult(RESULT_CANCELED);
						finish();
						return;
					}
					
					setResult(RESULT_OK);
					finish();
				}
			}
		});
	}
	
	/**
	 * Stores the mode under the key that onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt("mode", mMode);
	}
}

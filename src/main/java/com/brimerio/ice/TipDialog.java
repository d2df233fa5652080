/*
 * Dialog showing a tip page loaded from a URL resource in a WebView, with OK to close and a
 * checkbox that turns further tips off through KData. The checkbox is hidden while no profile
 * exists.
 */
package com.brimerio.ice;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Okno dialogowe z porad¹
 */

public class TipDialog extends DialogFragment {
	
	Button buttonOK;
	CheckBox checkDontShow;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.tip_dialog_layout2, container, false);
		checkDontShow = (CheckBox)view.findViewById(R.id.checkBox);
		buttonOK = (Button)view.findViewById(R.id.buttonOK);
		checkDontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stored inverted: ticking the box saves false for showing tips, and unticking
				// saves true.
				KData.setShowTip(!isChecked);
				
			}
		});
		
		
		buttonOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				
			}
		});
		
		WebView webView = (WebView)view.findViewById(R.id.webView);
		// Used as the encoding for pages that do not declare their own.
		webView.getSettings().setDefaultTextEncodingName("iso-8859-2");
		webView.loadUrl(getString(R.string.tipUrl));
		KProfile p = KData.fetchFirstProfile();
		// INVISIBLE rather than GONE keeps the checkbox's space in the layout.
		if(p==null) checkDontShow.setVisibility(View.INVISIBLE);
		
		return view;
	}

}

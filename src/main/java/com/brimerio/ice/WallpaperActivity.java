package com.brimerio.ice;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Wallpaper creator (opened from Settings).
 */
public class WallpaperActivity extends FragmentActivity implements ContactsDialog.OnContactSelectedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onContactSelected(long contactID) {
	}
}

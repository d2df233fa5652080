package com.brimerio.ice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by LockService for screen-off broadcasts; asks LockService to open the card, so it is
 * the first thing shown over the lock screen.
 */
public class LockReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other broadcasts are ignored, even if the registration lets them through.
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			Intent i = new Intent(context, LockService.class);
			// Marks this start as a screen-off request, not a plain start of LockService.
			i.putExtra("lock", true);
			context.startService(i);
		}
	}
}

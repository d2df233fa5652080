package com.brimerio.ice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Checks if lock screen should be loaded during system boot
 * after device restart and then starts service accordingly.
 */
public class BootReceiver extends BroadcastReceiver {

	/**
	 * Starts the lock service with the lock flag only when the lock screen setting is on;
	 * otherwise boot does nothing.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean lockScreen = KData.isLockScreen(context);
		System.out.println("ICE BOOT - is lock screen: " + lockScreen);
		if(lockScreen) {
			Intent i = new Intent(context, LockService.class);
			i.putExtra("lock", true);
			context.startService(i);
		}	
	}
}

/*
 * Runs in the background, listening for screen-off broadcasts through a LockReceiver that is
 * registered for the service's lifetime. When started with a true lock extra, it opens the ICE
 * card activity.
 */
package com.brimerio.ice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class LockService extends Service {

	BroadcastReceiver mReceiver;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Screen-off broadcasts reach only receivers registered at runtime, so the receiver is
		// registered here and unregistered in onDestroy.
		IntentFilter inf= new IntentFilter(Intent.ACTION_SCREEN_OFF);
		mReceiver= new LockReceiver();
		
		registerReceiver(mReceiver, inf);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean lock=false;
		if(intent!=null) // nic nie przyszlo 
			lock=intent.getBooleanExtra("lock", false);
		if(lock){
			Intent i = new Intent(getApplicationContext(), ICECardActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(i);
		}
		// START_STICKY makes the system recreate the service after it is killed, passing a null
		// intent, which the check above treats as no lock.
		return START_STICKY;
	}

	
	
}

/*
 * On boot completion, starts the notification service when the is_notification preference in
 * ICECard_Preferences is true; it ignores every other broadcast.
 */
package com.brimerio.ice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ICEReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) 
	{
		String strAction = intent.getAction();
		
		if (strAction.equals(Intent.ACTION_BOOT_COMPLETED))
		{
			boolean is_notification=false;
			SharedPreferences prefs;
			prefs = ctx.getSharedPreferences("ICECard_Preferences", Context.MODE_PRIVATE); 
			if(prefs!=null) 
				is_notification=prefs.getBoolean("is_notification", false);
			
			if(is_notification)
			{
				Intent i= new Intent ();
				i.setAction("com.brimerio.ice.ICEService");
				// The service is named by action string, and setPackage limits the match to this
				// app.
				i.setPackage(ctx.getPackageName());
				ctx.startService(i);
			}
		}
	}
}

/*
 * Provides the home-screen widget whose buttons open the ICE card screen or the SMS screen.
 * onUpdate gives every widget the same two pending intents. The three start buttons send an
 * ACTION_START_ICE broadcast, which onReceive turns into a launch of ICECardActivity. The alarm
 * button opens SMSActivity directly, or is shown switched off on devices without telephony.
 */
package com.brimerio.ice;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

//Jest to klasa obsługująca widget
public class ICELockProvider extends AppWidgetProvider {
  
  private static boolean DEBUG = false;
  public final static String ACTION_START_ICE = "com.brimerio.ice.action.LAUNCH_ICE";
  // metoda wywoływana dla aktualizacji widgetu
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager,
      int[] appWidgetIds) {
	
	//mamy telefon?
	boolean no_phone=false;
	if(!context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY))
		no_phone=true;
    
    //widgety w pętli...
    for (int widgetID : appWidgetIds) {
    	Intent intentICE;
    	Intent intentSMS;
    	PendingIntent piICE;
    	PendingIntent piSMS;
    	intentICE = new Intent(ACTION_START_ICE);
        intentICE.addCategory(Intent.CATEGORY_DEFAULT);
        intentSMS = new Intent (context, SMSActivity.class);
        // The fixed request code 10 with FLAG_UPDATE_CURRENT makes all widgets share one pending
        // broadcast, which is refreshed on each update rather than duplicated.
        piICE = PendingIntent.getBroadcast(context, 10, intentICE, PendingIntent.FLAG_UPDATE_CURRENT);
    	piSMS = PendingIntent.getActivity(context, 11, intentSMS, 0);
    
      // tworzymy obiekt RemoteViews
      RemoteViews updateViews = new RemoteViews(context.getPackageName(),
      R.layout.widget_on);
      
     // All three start buttons share piICE, so any of them triggers the same launch.
     updateViews.setOnClickPendingIntent(R.id.buttonStartWL, piICE);
     updateViews.setOnClickPendingIntent(R.id.buttonStartWL1, piICE);  
	 updateViews.setOnClickPendingIntent(R.id.buttonStartWL2, piICE);
	  
	 if(DEBUG)
 		updateViews.setOnClickPendingIntent(R.id.buttonAlarmWL, piSMS);
	 else {
		 // Without telephony the alarm button gets no click action, and only its image changes.
		 if(no_phone==false)
			 updateViews.setOnClickPendingIntent(R.id.buttonAlarmWL, piSMS);
		 if(no_phone)
	 		updateViews.setImageViewResource(R.id.buttonAlarmWL, R.drawable.widget_karetka_off);
	 }
     
      //aktualizacja konstelacji Widgetów
      appWidgetManager.updateAppWidget(widgetID, updateViews);
    }
  }
  @Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ACTION_START_ICE))
		{
			Intent i;
			//odpalamy aktywność ICE
			i= new Intent (context, ICECardActivity.class);
			// NEW_TASK is required because a receiver's context is not an activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} 
		// super.onReceive still dispatches the standard widget broadcasts, such as updates, to
		// onUpdate.
		super.onReceive(context, intent);
	}
}

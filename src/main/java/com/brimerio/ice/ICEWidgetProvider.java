/*
 * Provides the widget_nice layout, which has a single start button and an alarm button. Each
 * update wires the start button to an ACTION_START_ICE broadcast, which onReceive catches to open
 * ICECardActivity. It wires the alarm button straight to SMSActivity, or shows that button
 * switched off when the device has no telephony.
 */
package com.brimerio.ice;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

//Jest to klasa obs³uguj¹ca widget
public class ICEWidgetProvider extends AppWidgetProvider {
  
  private static boolean DEBUG = false;
  public final static String ACTION_START_ICE = "com.brimerio.ice.action.LAUNCH_ICE";
  // metoda wywo³ywana dla aktualizacji widgetu
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager,
      int[] appWidgetIds) {
	
	//mamy telefon?
	boolean no_phone=false;
	// Telephony is checked once, before the loop, because the answer holds for every widget.
	if(!context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY))
		no_phone=true;
   //widgety w pêtli...
    for (int widgetID : appWidgetIds) {
    	Intent intentICE;
    	Intent intentSMS;
    	PendingIntent piICE;
    	PendingIntent piSMS;
    	intentICE = new Intent(ACTION_START_ICE);
        intentICE.addCategory(Intent.CATEGORY_DEFAULT);
        intentSMS = new Intent (context, SMSActivity.class);
        	
        // Fixed request codes 10 and 11 with identical intents make every widget reuse the same
        // pending intents instead of getting one each.
        piICE = PendingIntent.getBroadcast(context, 10, intentICE, PendingIntent.FLAG_UPDATE_CURRENT);
    	piSMS = PendingIntent.getActivity(context, 11, intentSMS, 0);
    
      // tworzymy obiekt RemoteViews
      RemoteViews updateViews = new RemoteViews(context.getPackageName(),
      R.layout.widget_nice);
      
     updateViews.setOnClickPendingIntent(R.id.buttonStartWL, piICE);
	  
	 // DEBUG is false, so only the else branch runs; in debug mode the alarm button is wired even
	 // without telephony.
	 if(DEBUG)
 		updateViews.setOnClickPendingIntent(R.id.buttonAlarmWL, piSMS);
	 else {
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
			// NEW_TASK lets a receiver start an activity, and super.onReceive keeps the normal
			// widget update handling.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} 
		super.onReceive(context, intent);
	}
  
}

/*
 * Decides, from run counts kept in the "ICECard_Preferences" shared preferences, whether to ask
 * the user to rate the app, and shows that request as a three-button dialog. Each update call adds
 * one to both run counters. show reads those counters and the crash flag, and opens the dialog
 * once the matching KData threshold is reached. The yes and no buttons write "app_show_rater" as
 * false, so later show calls stop offering the dialog. The later button only dismisses it, so the
 * dialog can return on the next show call.
 */
package com.brimerio.ice.data;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.brimerio.ice.KData;
import com.brimerio.ice.R;

public class AppRater {
    
	/**
	 * Only reads the counters and never changes them, so the counts grow only through update. The
	 * crash branch ignores "app_runs" entirely: with the crash flag set, a large run count alone
	 * does not open the dialog until "runs_after_crush" also reaches its own minimum.
	 */
	public static void show(final Context context) {
		SharedPreferences prefs = context.getSharedPreferences("ICECard_Preferences", Context.MODE_PRIVATE);
		if (prefs != null) {
			boolean showing = prefs.getBoolean("app_show_rater", true);
			int run = prefs.getInt("app_runs", 0);
			boolean crash = prefs.getBoolean("app_crashed", false);
			int runAfter = prefs.getInt("runs_after_crush", 0);
			
			// Shown after enough recorded runs, counted from "app_runs" normally or from
			// "runs_after_crush" once a crash was flagged; "app_show_rater" false suppresses it
			// for good.
			if((showing && crash == false && run >= KData.APP_MIN_RUNS) || (showing && crash && runAfter >= KData.AFTER_CRASH_MIN_RUNS))
				showDialog(context);
		}
	}
    
	/**
	 * Reads and increments both counters in one editor and commits them together, so stored values
	 * 4 and 1 become 5 and 2 after one call. The crash flag is neither read nor changed here.
	 */
	public static void update(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("ICECard_Preferences", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();        
	    
			int run = prefs.getInt("app_runs", 0);
			edit.putInt("app_runs", run+1);
			
			run = prefs.getInt("runs_after_crush", 0);
			edit.putInt("runs_after_crush", run+1);
			
			// commit writes synchronously and returns whether the write succeeded; that result is
			// ignored here.
			edit.commit();
		}
	}
    
    /**
     * Builds the dialog on the caller's context, so the context must be able to host a window,
     * such as an activity.
     */
    private static void showDialog(final Context context) {
    	final Dialog dialog = new Dialog(context, R.style.customDialog);
		
		// let the dialog wrap its content
		dialog.getWindow().getAttributes().width = LayoutParams.WRAP_CONTENT;
		dialog.getWindow().getAttributes().height = LayoutParams.WRAP_CONTENT;
		
        dialog.setContentView(R.layout.dialog_layout);
        ((TextView) dialog.findViewById(R.id.text)).setText(R.string.raterMessage);
        ((TextView) dialog.findViewById(R.id.textTitle)).setText(R.string.app_name);
		
		Button buttonA = (Button) dialog.findViewById(R.id.buttonA);	//yes
		Button buttonB = (Button) dialog.findViewById(R.id.buttonB);	//No
		Button buttonC = (Button) dialog.findViewById(R.id.buttonC);	//Later
		
		buttonA.setText(R.string.stringYES);
		buttonB.setText(R.string.stringNO);
		buttonC.setText(R.string.raterLater);
		
        dialog.show();

        buttonA.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                final String appName = "com.brimerio.ice";
                // Opens the store page through a market: URI; with no app able to handle it,
                // nothing opens and showing is still disabled.
                try {
                	context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                } catch (ActivityNotFoundException e) {
                }
                
                disableShowing(context);
                dialog.dismiss();
            }
        });
        
        buttonB.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                disableShowing(context);
                dialog.dismiss();
            }
        });
        
        // Leaves "app_show_rater" untouched, so the next show call with the counters still past
        // their threshold opens the dialog again.
        buttonC.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        }); 
    }
    
    /**
     * Writes only the suppression flag; the run counters keep their values, but show tests this
     * flag in both of its branches before anything else.
     */
    private static void disableShowing(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences("ICECard_Preferences", Context.MODE_PRIVATE);
    	SharedPreferences.Editor edit = prefs.edit();
    	edit.putBoolean("app_show_rater", false);
    	edit.commit();
    }
}

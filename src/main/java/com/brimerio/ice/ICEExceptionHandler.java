/*
 * Sets a crash flag and resets the runs_after_crush counter to 0 in ICECard_Preferences, then
 * passes the exception to the handler given at construction.
 */
package com.brimerio.ice;

import android.content.Context;
import android.content.SharedPreferences;

public class ICEExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final boolean DEBUG = false; // Debug flag
	private Thread.UncaughtExceptionHandler mHandler;
	SharedPreferences mPrefs;

	public ICEExceptionHandler(Context context, Thread.UncaughtExceptionHandler handler) {
	     mHandler = handler;
	     mPrefs = context.getSharedPreferences("ICECard_Preferences", Context.MODE_PRIVATE);
	} 

    @Override
    public void uncaughtException(Thread t, Throwable e) {
      // commit() writes synchronously, so both values are stored before the delegated handler
      // runs, which may end the process.
      mPrefs.edit().putBoolean("app_crashed", true).commit();
      mPrefs.edit().putInt("runs_after_crush", 0).commit();
      mHandler.uncaughtException(t, e);
    } 	
}

/*
 * Runs the emergency alarm flow. It reads the first user's contact numbers and, when there are
 * any, offers a choice to dial the alarm phone, send the alarm text or cancel. A Handler finishes
 * the activity after TIMER_END unless dial or send is picked. Sending runs in AsyncSMS: the text
 * goes to each contact in the background, then on the UI thread the screen reports the count and,
 * if a GPS or network provider is on, starts the alarm service; otherwise the user is sent to
 * location settings, and onActivityResult checks again. With no contacts, a dialog that finishes
 * the activity is shown instead.
 */
package com.brimerio.ice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class SMSActivity extends Activity {
	
	Button buttonYes, buttonHelp, buttonNo;
	TextView textMessage,textTitle;
	
	LocationManager lm;
	
	boolean mOK = true;
	boolean mCount = true;
	boolean mGotLocation = false;
	
	
	/**
	 * Last results stored by checkProviders.
	 */
	boolean mGPSEnabled = false;
	boolean mNetworkEnabled = false;

	boolean mSendWithoutLocation = false;
	
	String[] mContacts;
	
	/**
	 * Delay in milliseconds: 10000 is 10 seconds, after which endActivity closes the screen if no
	 * choice was made.
	 */
	private final static int  TIMER_END = 10000;
	
	
	/**
	 * Set by SendSMS to the contact array length and shown by onPostExecute in the sent message.
	 */
	int mContactsNum = 0;
	
	/**
	 * Posted with the timeout and removed when dial or send is picked, and again in onDestroy, so
	 * it cannot fire after the screen is gone.
	 */
	Runnable endActivity = new Runnable() {
	    public void run() {
	      finish();
	    }
	  };
	  
	  Handler handler = new Handler();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KData.updateLocalization(this);
		
		setContentView(R.layout.sms_layout);
		buttonYes = (Button)findViewById(R.id.buttonYes);
		buttonHelp = (Button)findViewById(R.id.buttonHelp);
		buttonNo = (Button)findViewById(R.id.buttonNo);
		textTitle = (TextView)findViewById(R.id.textTitle_SMS);
		textMessage = (TextView)findViewById(R.id.textMessage);
		
		
		buttonYes.setOnClickListener(clickListener);
		buttonNo.setOnClickListener(clickListener);
		buttonHelp.setOnClickListener(clickListener);
		
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		
		mContacts = KData.getContactNumbersFromFirstUser(this);
		
		// A null or empty contact list stops the flow here; the dialog's OK finishes the activity.
		if(mContacts == null || mContacts.length < 1)
		{
			showNoContactsDialog();
		}
		else
		{
			// A non-empty alarm phone enables the dial entry; with none, KArrayAdapter greys out
			// position 0.
			final String alarmPhone = KData.getPhoneNumber(this);
			 boolean isAlarmCall = false;
			 
			 if( alarmPhone != null  && alarmPhone.length()>0 )
			 {
				 isAlarmCall = true;
			 }
			
			 // Item order matters: the click listener treats which 0 as dial, 1 as send and 2 as
			 // cancel.
			 KArrayAdapter arr = new KArrayAdapter(this, R.layout.adapter_text_view, R.id.label,!isAlarmCall);
			 arr.add(getString(R.string.textMakeCall));
			 arr.add(getString(R.string.textSendAlarm));
			 arr.add(getString(R.string.buttonCancel));
			 

			 AlertDialog.Builder builer = new AlertDialog.Builder(this); 
			 
			builer.setTitle(R.string.labelAlarmSelect)
			 .setCancelable(true)
			 .setAdapter(arr, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				if(which == 0)
				{
					handler.removeCallbacks(endActivity);
					
					  // ACTION_DIAL opens the dialer with the number filled in, and the user still
					  // places the call.
					  Intent callIntent = new Intent(Intent.ACTION_DIAL);
					  callIntent.setData(Uri.parse("tel:"+alarmPhone));
			          startActivity(callIntent);
			          finish();
				}
				else if(which == 1)
				{
					// The activity stays open while sending, so the timeout must be removed here
					// or it would close the screen in the middle of sending.
					handler.removeCallbacks(endActivity);
					startSendingSMS();
				}
				else if( which == 2)
				{
					dialog.dismiss();
					finish();
				}
				}
				})
			 .setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});

			AlertDialog dialog = builer.create();
			// Touching outside cancels the dialog, and the cancel listener turns that into
			// finish().
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			
			
			// Close the activity if no option is chosen in time
			handler.postDelayed(endActivity, TIMER_END);
		}
	}
	
	  /**
	   * Shows the sending text, then hands the work to AsyncSMS so the SMS calls run off the UI
	   * thread.
	   */
	  private void startSendingSMS()
	  {
		
		textMessage.setText(R.string.textSending);
		new AsyncSMS().execute();
	  }
	
	
	
    /**
     * Stores both provider states in fields and returns true when at least one of them is enabled.
     */
    private boolean checkProviders()
    {
    	mGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	mNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    	
    	// Check for any provider(GPS or Network/Wifi)
    	if(!mGPSEnabled && !mNetworkEnabled )
    	{
    		return false;
    	}
    	else
    	{
    		return true;
    	}
    }
    
    
    
    /**
     * Starts the service by action name; setPackage limits the match to this app's own package.
     */
    private void startService()
    {
    	Intent i = new Intent("com.brimerio.ice.AlarmService");
    	i.setPackage(getPackageName());
    	i.putExtra("command", "alarm");
    	startService(i);
    }
	
    /**
     * Handles only the return from location settings. If a provider is now on, the alarm service
     * starts; otherwise the user is asked again, and that dialog can reopen settings, which loops
     * back here until a provider is on or the user aborts.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	if(requestCode == IDS.REQUEST_START_SETTINGS)
    	{
    		if(checkProviders())
    		{
    			startService();
    		}
    		else
    			showAskNoLocationDialog();
    	}
    	
    	
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	protected void onDestroy() {
		handler.removeCallbacks(endActivity);
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the AsyncTask worker thread. An empty stored text is replaced by the default alarm
	 * string, and the sent-soon label is appended on a new line.
	 */
	private void SendSMS()
    {
        String textString = KData.getTextAlarm(this);
        
        if(textString.equals(""))
    	{
    	textString = getString(R.string.textDeafultAlarm);
    	}
    	
        
        textString = textString + "\n" +getString(R.string.labelSentSoon);
    	
        System.out.println("SMS: " + textString+" /E");
        ArrayList<String> messages = null;
        
        SmsManager sms = SmsManager.getDefault();
        // divideMessage splits the text into SMS-sized parts, and sendMultipartTextMessage sends
        // them as one message with no sent or delivery callbacks.
        messages = sms.divideMessage(textString);
        int i = 0;
        
        // Counts every array entry, including null entries that the loop skips.
        mContactsNum = mContacts.length;
        
        
        if(mContactsNum > 0)
        {
	        for(i=0;i<mContactsNum;i++)
	        {
	        	if(mContacts[i] != null)
	        	sms.sendMultipartTextMessage(mContacts[i], null, messages, null, null);
	        }
        }
        else
        {
        	showNoContactsDialog();
        }

        
    }
	
	 /**
	  * Cannot be cancelled; OK opens location settings for a result, which onActivityResult
	  * handles.
	  */
	 private void showEnableLocationDialog()
	    {
	    	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setTitle(R.string.labelAlarmLocNotEnabled)
			    .setIcon(R.drawable.warning)
			           .setMessage(R.string.textEnableLocation)
			           .setCancelable(false)
			           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			            	   Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
			            	   startActivityForResult(intent, IDS.REQUEST_START_SETTINGS);
			               }
			           });
			    
			    AlertDialog alert = builder.create();
			    alert.show(); 
	    }
	    
	   
	   /**
	    * Shown after returning from settings with no provider on. Abort only dismisses the dialog,
	    * leaving the activity open on the sent message.
	    */
	   private void showAskNoLocationDialog()
	   {
		   AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(R.string.labelAlarmLocNotEnabled)
		    .setIcon(R.drawable.warning)
		           .setMessage(R.string.textAskNoLocation)
		           .setCancelable(false)
		           .setPositiveButton(R.string.labelShowSettings, new DialogInterface.OnClickListener() {
		        	   public void onClick(DialogInterface dialog, int id) {
		        		   Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
		        		   startActivityForResult(intent, IDS.REQUEST_START_SETTINGS);
		        	   }
		           })
		           .setNegativeButton(R.string.labelAbort, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) 
		               {
		            	   dialog.dismiss();
		               }
		           });
		    
		    AlertDialog alert = builder.create();
		    alert.show(); 
	   }
	   
	/**
	 * buttonYes finishes the activity; buttonHelp opens HelpActivity on the alarm topic and then
	 * finishes. Other ids reach no case and do nothing.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() { 
		 
 public void onClick(View v) { 
	 Intent i;
  switch (v.getId()) { 
  
  case R.id.buttonYes: 
	  finish();
      break; 
  case R.id.buttonHelp:
	   i = new Intent(SMSActivity.this, HelpActivity.class);
	   i.putExtra("help", "alarm");
	   startActivity(i);
	   finish();
	  break;
  } 
 } 
}; 
	
	/**
	 * Greys out and disables the first row when disableOne is true; it is used for the dial entry
	 * when no alarm phone is set.
	 */
	private class KArrayAdapter extends ArrayAdapter<String>
	{
		boolean disableCall = false;
		
		public KArrayAdapter(Context context, int resource,
				int textViewResourceId, boolean disableOne) {
			super(context, resource, textViewResourceId);
			disableCall = disableOne;
		}
		
		 public View getView(int position, View convertView, ViewGroup parent)
		    {
		    	  View view =super.getView(position, convertView, parent);
                  
		    	  if(position == 0 && disableCall)
		    	  {
		    		  view.setBackgroundColor(Color.GRAY);
	                  view.setEnabled(false);
	                  view.setClickable(false);
		    	  }
		    	  
		    	  return view;
		    }
		
		 /**
		  * Returning false when a row is disabled makes the list consult isEnabled for each row,
		  * which blocks clicks on position 0.
		  */
		 @Override
		    public boolean areAllItemsEnabled() {
		        return !disableCall;
		    }

		    @Override
		    public boolean isEnabled(int position) {
		        if(position == 0 && disableCall)
		        {
		            return false;
		        }
		        else {
		            return true;
		        }
		    }
	}
	
	
	/**
	 * Cannot be cancelled, so the only way out is OK, which finishes the activity.
	 */
	private void showNoContactsDialog()
	{
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(R.string.messageNoContacts)
		    .setIcon(R.drawable.warning)
		           .setMessage(R.string.textAlarmNoNumbers)
		           .setCancelable(false)
		           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		        
		            	   finish();
		               }
		           });
		    
		    AlertDialog alert = builder.create();
		    alert.show(); 
	}
	
	/**
	 * doInBackground sends the messages off the UI thread; onPostExecute runs on the UI thread and
	 * updates the views.
	 */
	private class AsyncSMS extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected Void doInBackground(Void... params) {
			SendSMS();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// textAlarmSent is a format string filled with the contact count; for example, three
			// contacts put 3 into the message.
			String text = String.format(getString(R.string.textAlarmSent),mContactsNum);
	        textMessage.setText(text);
	        buttonYes.setText("OK");
	        buttonYes.setVisibility(View.VISIBLE);
	        
	        
	        // The alarm service starts only after sending has finished and a location provider is
	        // on.
	        if(checkProviders())
	        		startService();
	  	        
	        else
	        {
	        	showEnableLocationDialog();
	        }
		}
	}
}

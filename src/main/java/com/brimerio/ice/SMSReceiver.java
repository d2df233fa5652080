/*
 * Handles incoming SMS when KData allows it. If a sender matches one of the first user's contact
 * numbers and the body is "ice" in any case or empty, the sender is collected. All collected
 * senders are then handed to the alarm service with the "request" command. Contact numbers are
 * normalized before matching, and any exception is caught and printed so it does not escape
 * onReceive.
 */
package com.brimerio.ice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.List;

public class SMSReceiver extends BroadcastReceiver {

	private final static String ICE_TEXT = "ice";
	
	public void onReceive(Context context, Intent intent) {
		
		try
		{
		if(KData.isAllowSMS(context))
		{
			final Bundle bundle = intent.getExtras();
			String str = ""; 
			String[] contacts = KData.getContactNumbersFromFirstUser(context);
			
			List<String> mContacts = new ArrayList<String>();
			if(contacts != null && contacts.length > 0)
			{
				
				// Strip dashes and spaces, keep only numbers longer than 5 digits
				for(int i=0;i<contacts.length;i++)
				{
					String temp = contacts[i];
					temp = temp.replace("-", "");
					temp = temp.replace(" ", "");
					// Example: "555-12 34" becomes "5551234", seven characters, and is kept, while
					// "12-3" becomes "123" and is dropped.
					if(temp.length() > 5)
					mContacts.add(temp);
				}
				
			
				if(mContacts.size() < 1)
				{
					System.out.println("No contacts passed :<");
				}
				else if (bundle != null)
				{
					ArrayList<String> numbers = new ArrayList<String>();
					
					//---retrieve the SMS message received---
					Object[] pdus = (Object[]) bundle.get("pdus");
					// Each pdus element holds the raw bytes of one message part; a long message
					// arrives as several parts.
					final SmsMessage[] msgs = new SmsMessage[pdus.length];
				  
					boolean show = false;
					
					 for (int i=0; i<msgs.length; i++){
			                msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);                
			                String address = msgs[i].getOriginatingAddress();
			              
			               
			                System.out.println(address);
			                for(int c = 0; c<mContacts.size();c++)
			                {
			                	
			                	 // A suffix match lets a stored local number match a sender that
			                	 // carries a country prefix: contact "5551234567" matches
			                	 // "+15551234567". A sender that matches several contacts is added
			                	 // once for each match.
			                	 if(address != null && address.endsWith(mContacts.get(c)))
				                {
			                		 show = true;
					                str = str + "SMS from: "+address+"\n";	 
					                
					                if(msgs[i].getMessageBody().equalsIgnoreCase(ICE_TEXT) || msgs[i].getMessageBody().length() == 0)
					                {
					                	
					                	// Sender is a known contact asking for the alarm
					                	str += "W\u0142a\u015bciwa wiadomo\u015b\u0107 :D";
					                	numbers.add(address);
					                	
					                }
					                else
					                {
					                	str+="Niew\u0142a\u015bciwa wiadomo\u015b\u0107 :<";
					                }
				                }
		                	}
		                
					 }
					 // The alarm service starts only when at least one matching request arrived,
					 // and it receives the list of asking numbers as an extra.
					 if(numbers.size() > 0)
					 {
						 Intent i = new Intent("com.brimerio.ice.AlarmService");
						 i.setPackage(context.getPackageName());
				    	 i.putExtra("command", "request");
				    	 i.putExtra("asking_numbers", numbers);
				    	 context.startService(i);
					 }
				}
				
				
			}
			else
			{
				System.out.println("No contacts :<");
			}
			
			 
		}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		 
	}
}

/*
 * Foreground service that finds the device's position and texts it, either to a user's contacts
 * after an alarm or to phone numbers that asked for it. onCreate seeds mBestLocation from the last
 * known network and GPS fixes, registers location listeners and starts a countdown. Each new fix
 * is merged into mBestLocation by getBetterLocation, and a fix that is accurate enough restarts
 * the countdown with a shorter window. When the countdown ends, or a send command arrives,
 * startSendingSMS stops the timer and listeners and runs SendSMS on a background task. The outcome
 * is shown through AlarmServiceActivity dialogs, and the service stops itself. The callbacks share
 * mBestLocation, mRequested, mAlarm and mAskingNumbers.
 */
package com.brimerio.ice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class AlarmService extends Service {
	
	private static final boolean DEBUG = false;
	/**
	 * 120000 ms window that getBetterLocation uses to treat a fix as significantly newer or older.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	LocationManager mLocationManager;
	NotificationManager mNm;
	
	/**
	 * Best fix so far. It stays null until some provider reports, and both the countdown's finish
	 * and SendSMS read it.
	 */
	Location mBestLocation = null;
	/**
	 * Threshold compared with Location.getAccuracy() (metres); it is recomputed by
	 * setDesiredAccuracy whenever GPS availability changes.
	 */
	float mDesiredAccuracy = 100f;
	static private final int DESIRED_ACCURACY = 100;
	static private final int DESIRED_ACCURACY_NO_GPS = 100;
	/**
	 * Long wait of 300000 ms (5 minutes) used when no fresh, accurate fix is at hand; the short
	 * wait of 15000 ms gives a good fix a brief chance to improve.
	 */
	static private final int MAX_WAIT_TIME = 1000 * 60 * 5;
	static private final int SHORT_WAIT_TIME = 1000 * 15;
	/**
	 * A last known fix younger than 60000 ms may trigger the short wait, and one of 600000 ms (10
	 * minutes) or more is discarded in onCreate.
	 */
	static private final int MAX_TIME_OF_LAST_KNOWN = 1000 * 60;
	static private final int MAX_TIME_OF_DISCARDING = 1000 * 60 * 10;
	
	/**
	 * Only one timer is meant to run; startCounter cancels this one before replacing it.
	 */
	CountDownTimer countDown = null;
	/**
	 * Starts at 1000 so that the first fix within mDesiredAccuracy and under 750 m restarts the
	 * short wait.
	 */
	float mLastBestAccuracy = 1000f;
	/**
	 * True when the service works for numbers that asked. It switches recipients to
	 * mAskingNumbers, suppresses most dialogs and makes the service stop quietly.
	 */
	boolean mRequested = false;
	long mTime;
	/**
	 * Numbers asking for the location, kept without duplicates by onStartCommand.
	 */
	ArrayList<String> mAskingNumbers = new ArrayList<String>(); 
	
	/**
	 * Komunikat żądania usługi - rodzaj komendy
	 */
	static public final String COMMAND = "command";
	/**
	 * Nazwa usługi - alarm po wykryciu potrzebny jest konkretny rodzaj działania
	 */
	static public final String SERVICE_ALARM = "alarm";
	/**
	 * Nazwa usługi - zatrzymaj działanie usługi
	 */
	static public final String SERVICE_ABORT = "abort";
	/**
	 * Nazwa usługi - wyślij SMS natychmiast
	 */
	static public final String SERVICE_SEND = "send";
	/**
	 * Nazwa usługi - czekaj x czasu na lokalizację i potem wyślij SMS
	 */
	static public final String SERVICE_WAIT = "wait";
	
	/**
	 * Nazwa usługi - na żądanie
	 */
	static public final String SERVICE_BY_REQUEST = "request";
	
	/**
	 * Parametr liczb aktualnie żądających lokalizacji
	 */
	static public final String ASKING_NUMBERS = "asking_numbers";
	
	
	/**
	 * Started-only service; binding is not supported.
	 */
	@Override
	public IBinder onBind(Intent intent){
		return null;
	}

	/*
	 * Location listener
	 */
	LocationListener locListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			System.out.println("Status: " + status + " " + provider);
			DebugLog.append("Zmiana status: " + provider + " " + status);
		}

		// Tracks provider availability and recomputes the accuracy threshold; onProviderDisabled
		// below mirrors it.
		@Override
		public void onProviderEnabled(String provider) {
			System.out.println("Enabled: " + provider);
			if (provider.equals(LocationManager.GPS_PROVIDER))	mGPSenabled = true;
			if (provider.equals(LocationManager.NETWORK_PROVIDER))	mNETenabled = true;
			DebugLog.append("Włączony provider: " + provider);
			setDesiredAccuracy();
		}

		@Override
		public void onProviderDisabled(String provider) {
			System.out.println("Disabled: " + provider);
			if (provider.equals(LocationManager.GPS_PROVIDER))	mGPSenabled = false;
			if (provider.equals(LocationManager.NETWORK_PROVIDER))	mNETenabled = false;
			DebugLog.append("Wyłączony provider: " + provider);
			setDesiredAccuracy();
		}

		@Override
		public void onLocationChanged(Location location) {
			if(location != null) DebugLog.append("Nowa lokacja; Typ: " + location.getProvider() + " Dokładność: " + location.getAccuracy() + 
					" Pozycja: " + location.getLatitude() + " " + location.getLongitude());
			// A null location leaves the current best unchanged, because getBetterLocation returns
			// currentBestLocation when location is null.
			mBestLocation = getBetterLocation(location, mBestLocation);
			if(mBestLocation != null) {
				Toast.makeText(AlarmService.this,mBestLocation.getProvider() + " acc: " + mBestLocation.getAccuracy(), Toast.LENGTH_SHORT).show();
				// Each fix must beat 75% of the last accepted accuracy to restart the 15 s window.
				// Example: 40 m is within 100 and under 750, so mLastBestAccuracy becomes 40 and
				// the timer restarts; the next fix must then be under 30 m to restart it again.
				if (mBestLocation.getAccuracy() <= mDesiredAccuracy && mBestLocation.getAccuracy() < 0.75 * mLastBestAccuracy){
					mLastBestAccuracy = mBestLocation.getAccuracy();
					startCounter(SHORT_WAIT_TIME);
				}
			}
		}
	};
	
	/**
	 * Only logs GPS events, including a satellite count.
	 */
	GpsStatus.Listener gpsListener = new GpsStatus.Listener() {
		
		@Override
		public void onGpsStatusChanged(int event) {
			switch(event)
	    	{
	    	case GpsStatus.GPS_EVENT_FIRST_FIX:
	    		DebugLog.append("GPS_EVENT_FIRST_FIX");
	    	  break;
	    	case GpsStatus.GPS_EVENT_STOPPED:
	    	  break;
	    	case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
	    		GpsStatus status = mLocationManager.getGpsStatus(null);
	    		int satsInView = 0;
	    		// Counting stops after the eleventh satellite, so the logged count is at most 11.
	    		Iterator<GpsSatellite> iter = status.getSatellites().iterator();
	    		while(iter.hasNext()){
	    			iter.next();
	    			satsInView++;
	    			if(satsInView > 10)
	    			{
	    				System.out.println("Sattelites Problem!");
	    				break;
	    			}
	    		}
	    		DebugLog.append("Liczba satelitów: " + satsInView);
	    	  break;
	    	case GpsStatus.GPS_EVENT_STARTED:
	    	  break;
	    	default:
	    	  break;
	    	}
		}
	};
	
	/**
	 * The command checks are separate ifs, not an else chain. An alarm sets mAlarm, and after that
	 * any later request command is ignored, because mAlarm is never cleared.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("ICE AlarmService", "Start command: " + intent);
		if(intent != null && intent.getExtras() != null){
			Bundle bundle = intent.getExtras();
			if(bundle.containsKey(COMMAND)){
				String data = bundle.getString(COMMAND);
				// An alarm switches the service to the contacts path even if requests were
				// pending, and asks the user to enable GPS if it is off.
				if(data.equals(SERVICE_ALARM)) {
					mRequested = false;
					mAlarm = true;
					if(!mGPSenabled) showDialogEnableGPS();
				}
			if(data.equals(SERVICE_ABORT)) stopSelf();
			if(data.equals(SERVICE_SEND)) startSendingSMS();
			// Re-registers the listeners and restarts the full 5 minute wait, replacing any
			// running countdown.
			if(data.equals(SERVICE_WAIT)){
				setListeners();
				startCounter(MAX_WAIT_TIME);
				}
			// Expects the ASKING_NUMBERS string list extra to be present. Numbers are merged into
			// mAskingNumbers, skipping ones already listed.
			if(!mAlarm && data.equals(SERVICE_BY_REQUEST)){
				mRequested = true;
				
				ArrayList<String> nums = bundle.getStringArrayList(ASKING_NUMBERS);
				for(String string : nums)
					if(!mAskingNumbers.contains(string)) mAskingNumbers.add(string);
				}
			}
		}
		
		// START_STICKY lets the system restart the service with a null intent, which the null
		// check above tolerates.
		return Service.START_STICKY;
    }

	/**
	 * Runs once before the first onStartCommand, so the search has already started before any
	 * command is handled.
	 */
	@Override
	public void onCreate() {	    
		mNm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Runs first to put the service in the foreground with its notification.
		showNotification();
		DebugLog.instaniate();
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		mGPSenabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		mNETenabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		setDesiredAccuracy();
		
		DebugLog.append("GPSenabled: " + mGPSenabled);
		DebugLog.append("NETenabled: " + mNETenabled);
		
		DebugLog.append("Sprawdzanie ostatniej znanej lokalizacji");
		
		Location lastLocation;
		
		/*
		 * Sprawdz, czy jest ostatnia dostępna lokalizacja
		 */
		
		//on NETWORK_PROVIDER
		DebugLog.append("Ostatnia lokalizacja na podstawie sieci");

		lastLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// Network is merged before GPS. A GPS fix within two minutes of the network one replaces
		// it only if it is more accurate, newer and not less accurate, or newer from the same
		// provider.
		mBestLocation = getBetterLocation(lastLocation, mBestLocation);
		
		//on GPS_PROVIDER
		DebugLog.append("OStatnie lokalizacja na podstawie GPS");
		
		lastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		mBestLocation = getBetterLocation(lastLocation, mBestLocation);
		
		if(mBestLocation != null){
			DebugLog.append("Ostatnia znana lokacja, typ: " + mBestLocation.getProvider());
			//Odrzucenie lokalizacji zbyt starej
			long timeDiff = System.currentTimeMillis() - mBestLocation.getTime(); 
			System.out.println("Best last known " + mBestLocation.getProvider() + "; time diff in ms: " + timeDiff);
			
			DebugLog.append("Różnica czasu: " + timeDiff);
			
			// Example: a fix 30 s old with 50 m accuracy takes the short wait and returns. One 5
			// minutes old is kept but falls through to the long wait. One 12 minutes old is
			// dropped.
			if(timeDiff < MAX_TIME_OF_DISCARDING) {
				Toast.makeText(AlarmService.this,"Last known: " + mBestLocation.getProvider() + " acc: " + mBestLocation.getAccuracy(), Toast.LENGTH_SHORT).show();
				DebugLog.append("Ostatnia znana lokacja zaakceptowana");
				DebugLog.append("Dokładność: " + mBestLocation.getAccuracy());
				
				if (timeDiff < MAX_TIME_OF_LAST_KNOWN && mBestLocation.getAccuracy() <= mDesiredAccuracy) {
					setListeners();
					startCounter(SHORT_WAIT_TIME); //Poczekaj w razie lepszych wyników
					DebugLog.append("Krótkie oczekiwanie na ewentualne lepsze wyniki");
					return;
				}
			}
			else {
				mBestLocation = null;
				DebugLog.append("Ostatnia znana lokacja odrzucona z powodu zbyt długiego czasu" +
						"jaki upłynął od jej ustalenia");
				System.out.println("Last known location discarded, because too old");
	        			}	
		}
		// Reached when there is no usable last fix or it is too old or too coarse: listen for up
		// to 5 minutes.
		setListeners();
		startCounter(MAX_WAIT_TIME);
		DebugLog.append("Długie oczekiwanie na wyniki");
		System.out.println("Service created");

		}
	
	/**
	 * Called from onCreate and on every provider enable or disable.
	 */
	private void setDesiredAccuracy(){
		if(mGPSenabled) mDesiredAccuracy = DESIRED_ACCURACY;
		else mDesiredAccuracy = DESIRED_ACCURACY_NO_GPS; 
	}
	
	/**
	 * Cancels any earlier timer first so only one onFinish can fire. Ticks every 10 s only print
	 * the current fix.
	 */
	private void startCounter(long time){
		stopCounter();
		countDown = new CountDownTimer(time,10000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				if(mBestLocation != null) System.out.println("Current location from: " + mBestLocation.getProvider() + "acc: " + mBestLocation.getAccuracy());
			}
			
			@Override
			public void onFinish() {
				// Listeners are removed before deciding, so no late fix restarts a counter once it
				// has finished.
				removeListeners();
				System.out.println("counter finish");
				if(mBestLocation == null) {
					// On the alarm path the user sees a no-location dialog and the service keeps
					// running. On the request path it just stops.
					if(!mRequested) showDialogNoLocation();
					else stopSelf();
					DebugLog.append("Nie udało się uzyskać żadnej lokalizacji");
				}
				else {
					DebugLog.append("Zakończono oczekiwanie na lokalizację, wysyłanie SMS-a");
					// A fix worse than the threshold is still sent on either path; the shortfall
					// is only logged.
					if(mBestLocation.getAccuracy() > mDesiredAccuracy){
						DebugLog.append("Uwaga - najlepsza uzyskana lokalizacja nie spełnia warunków dokładności");
						if(!mRequested) startSendingSMS();
						else startSendingSMS();
						}
					else startSendingSMS();
				}
			}
		};
		countDown.start();
	}
	/**
	 * Cancelling keeps the reference. A second call, or a call before any start, has no effect.
	 */
	private void stopCounter(){
		if(countDown != null) countDown.cancel();
	}
	
	/**
	 * Both providers share one listener with a 1000 ms and 1 m minimum, so a single removeUpdates
	 * detaches both.
	 */
	private void setListeners(){
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locListener);
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, locListener);
			mLocationManager.addGpsStatusListener(gpsListener);
	}
	private void removeListeners(){
		if(mLocationManager != null) {
			mLocationManager.removeUpdates(locListener);
			mLocationManager.removeGpsStatusListener(gpsListener);
		}
	}
	
	/**
	 * The timer and listeners are stopped first so no later finish or fix triggers a second send,
	 * then the SMS work moves off the main thread.
	 */
	private void startSendingSMS(){
		stopCounter();
		removeListeners();
		// Wysyłaj asynchronicznie
		new AsyncSMS().execute();
		
	}
	
	private class AsyncSMS extends AsyncTask<Void,Void,Void>{
		boolean resultSending = false;	
		@Override
		protected Void doInBackground(Void... params) {
			// SendSMS runs on a worker thread; onPostExecute then runs on the main thread.
			resultSending = SendSMS();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result){
			// Success is shown only on the alarm path, and that dialog helper also stops the
			// service. The request path stops here whatever the result.
			if(resultSending && !mRequested) showSMSSededOK();
			if(mRequested) stopSelf();
		}
		
	}
	/**
	 * Wysyła SMS-y.
	 * @return true kiedy wysłanie SMS-ów podejrzane do powodzenia
	 */
	private boolean SendSMS(){
		
		String smsBody = "";
		String[] contacts;
		boolean resultSending = false;
		
		// Without a fix nothing is sent and the result stays false; on the alarm path an error
		// dialog is shown.
		if(mBestLocation != null){
			String longi = String.valueOf(mBestLocation.getLongitude());
			String lati = String.valueOf(mBestLocation.getLatitude());

			// Labels come from string resources. Longitude is written before latitude, while the
			// map query takes latitude,longitude.
			smsBody = getString(R.string.labelLongitude) + ": " + longi + " " + getString(R.string.labelLatitude)  + ": " + lati + "\n";
			smsBody += "https://maps.google.com/maps?sensor=false&t=m&z=17&q=" + lati + "," + longi;
					
			System.out.println("SMS: " + smsBody + " /E");
			SmsManager sm = SmsManager.getDefault();
			
			DebugLog.append("Treść SMS-a: " + smsBody);
			
			// Requests reply only to the numbers that asked; alarms go to the numbers returned by
			// KData.getContactNumbersFromFirstUser.
			if(mRequested){
				//Gdy userzy prosili o lokalizację
				contacts = new String[mAskingNumbers.size()];
				contacts = mAskingNumbers.toArray(contacts);
				}
			else {
				contacts = KData.getContactNumbersFromFirstUser(this);
			}
			
			if(contacts == null) {
				System.out.println("SMS sending: contacts == null");
				if(!mRequested) showSMSSendingError();
			}
			else {
			
				// divideMessage splits the body into parts that each fit one SMS, and the same
				// parts go to every non-null number.
				ArrayList<String> sms_format = sm.divideMessage(smsBody);
				int length = contacts.length;
				if(length > 0){
					for(int i = 0; i< length; i++)
						if(contacts[i] != null) sm.sendMultipartTextMessage(contacts[i],null, sms_format, null, null);
					// No sent or delivery intents are passed, so true means the send calls were
					// issued, not that messages arrived.
					resultSending = true;
				}			
				else{
					System.out.println("SMS sending: no contacts...");
					if(!mRequested) showSMSSendingError();
				}
			}
		}
		else{
			System.out.println("SMS sending: location == null");
			if(!mRequested) showSMSSendingError();
			}
		
		return resultSending;
	}
	
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context. The
	 * dialog_options extra tells AlarmServiceActivity which dialog to show.
	 */
	private void showDialogEnableGPS(){
		Intent i = new Intent(this, AlarmServiceActivity.class);
		i.putExtra("dialog_options", AlarmServiceActivity.DIALOG_ENABLE_GPS);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
	
	private void showDialogBadAccuracy()
	{
		Intent i = new Intent(this, AlarmServiceActivity.class);
		i.putExtra("dialog_options", AlarmServiceActivity.DIALOG_BAD_ACCURACY);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
	
	/**
	 * Unlike the GPS and no-location dialogs, this one and the success dialog also stop the
	 * service.
	 */
	private void showSMSSendingError(){
		Intent i = new Intent(this, AlarmServiceActivity.class);
		i.putExtra("dialog_options", AlarmServiceActivity.DIALOG_SMS_SENDING_ERROR);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		stopSelf();
	}
	
	private void showSMSSededOK(){
		Intent i = new Intent(this, AlarmServiceActivity.class);
		i.putExtra("dialog_options", AlarmServiceActivity.DIALOG_SMS_SENDED_OK);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		stopSelf();
	}
	
	private void showDialogNoLocation(){
		Intent i = new Intent(this, AlarmServiceActivity.class);
		i.putExtra("dialog_options", AlarmServiceActivity.DIALOG_NO_LOCATION);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
	
	/**
	 * Initialised from LocationManager in onCreate and kept current by locListener.
	 */
	boolean mGPSenabled = false, mNETenabled = false;
	boolean mAlarm = false;
	
	private void showNotification() {
		// Use the same text for the ticker and the expanded notification
		CharSequence title_text = getText(R.string.labelLocService);

        // Set the icon, scrolling text and timestamp
        Notification notification = new Notification(R.drawable.ice_loc_test, title_text,
                System.currentTimeMillis());

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, AlarmServiceActivity.class), 0);

        notification.setLatestEventInfo(this, "ICEcard",
                       title_text, contentIntent);

        // startForeground ties the notification to the service under IDS.NOTIFICATION_ID.
        startForeground(IDS.NOTIFICATION_ID, notification);
    }
	
	 @Override
	    public void onDestroy() {
		 // Detaches listeners and cancels the timer so no callback runs after the service is
		 // destroyed.
		 removeListeners();
		 stopCounter();
		 super.onDestroy();
	 }
	 
	 /**
	  * Zapisuje log błędów do pliku
	  */
	 private void saveDebugLogToFile(){
		 
		 String data = DebugLog.getText();
		 
		 if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ){
			 SimpleDateFormat format = new SimpleDateFormat("ddMMyyyyhhmmss");
			 String timestamp = format.format(new Date());
			 File f = new File(Environment.getExternalStorageDirectory() + "/alarm_debug_log_" + timestamp + ".txt");
			 
				try {
					if(f.createNewFile()){
					    FileOutputStream out = new FileOutputStream(f);
					    out.write(data.getBytes("UTF-8"));
					    out.flush();
					    out.close();
					    }
					else
					{
						Toast.makeText(this, "Nie można utworzyć pliku", Toast.LENGTH_SHORT).show();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
		 }
		 else {
			 Toast.makeText(this, "Nie można uzyskać dostępu do pamięci zewnętrznej!" , Toast.LENGTH_SHORT).show();
		 }
	 }
	 
	private static class DebugLog{
		static String log = "";
		
		public static void instaniate(){
		}
		
		public static void append(String message){
		}
		
		public static String getText() {
			return "";
		}
		
	}
	
	
	
	/** Determines whether one Location reading is better than the current Location fix.
	  * @param location  The new Location that you want to evaluate
	  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	  * @return the better of the two locations
	  */
	protected Location getBetterLocation(Location location, Location currentBestLocation) {
	    // With no current best, the new location is returned as is, even when it is null.
	    if (currentBestLocation == null) {
	        // A new location is always better than no location
	    	DebugLog.append("Lokalizacja zaakceptowana");
	        return location;
	    }
	    if (location == null) {
	    	DebugLog.append("Lokalizacja null");
	    	return currentBestLocation;
	    }
	    
        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
        
	    // Check whether the new location fix is newer or older
	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    // Example: a new fix 3 minutes newer is taken outright, and one 3 minutes older is
	    // dropped. Within that window, accuracy decides.
	    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
	    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
	    boolean isNewer = timeDelta > 0;

	    // If it's been more than two minutes since the current location, use the new location
	    // because the user has likely moved
	    if (isSignificantlyNewer) {
	    	DebugLog.append("Lokalizacja zaakceptowana");
	        return location;
	    // If the new location is more than two minutes older, it must be worse
	    } else if (isSignificantlyOlder) {
	    	DebugLog.append("Lokalizacja odrzucona");
	        return currentBestLocation;
	    }

	    // Check whether the new location fix is more or less accurate (0 is best)
	    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    boolean isLessAccurate = accuracyDelta > 0;
	    boolean isMoreAccurate = accuracyDelta < 0;
	    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

	    //Lepsza zawsze, gdy bardziej dokładna
	    if(isMoreAccurate)
		{
	    	DebugLog.append("Lokalizacja zaakceptowana");
	    	return location;
		}
	    //Lepsza, gdy nowsza i nie mniej dokładna
	    else if	(isNewer && !isLessAccurate) {
        	DebugLog.append("Lokalizacja zaakceptowana");
        	return location;
	    }
	    else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
	    	DebugLog.append("Lokalizacja zaakceptowana");
	    	return location;
	    }
	    else
	    {
	    	DebugLog.append("Lokalizacja odrzucona");
	    	return currentBestLocation;
	    }
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
	    // Two null providers count as equal, and a null against a non-null provider does not.
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}

}

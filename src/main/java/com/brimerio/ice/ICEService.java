package com.brimerio.ice;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the card's icon in the notification bar while the service runs; the icon opens the card.
 */
public class ICEService extends Service {

	/**
	 * Only started, never bound: a null binder refuses every bind request.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// Done in onCreate, so the notification is posted once per service instance, not once per
		// start request.
		showNotification();
	}

	private void showNotification() {
		CharSequence text = getText(R.string.notificationRun);

		// Set the icon, scrolling text and timestamp
		Notification notification = new Notification(R.drawable.ic_launcher, text,
				System.currentTimeMillis());

		// The PendingIntent to launch the card if the user selects this notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, ICECardActivity.class), 0);

		// The app name is the title and the running text the body; tapping it fires contentIntent.
		notification.setLatestEventInfo(this, getText(R.string.app_name), text, contentIntent);

		// A foreground notification is ongoing and goes away when the service stops
		startForeground(IDS.SERVICE_ID, notification);
	}
}

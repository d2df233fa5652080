/*
 * Robolectric tests of the alarm path started by the card's ambulance button. They cover the
 * choice dialog of SMSActivity, the alarm SMS to every contact and to the alarm phone, and
 * AlarmService, which waits for a location, sends it by SMS and reports through
 * AlarmServiceActivity. The Sms shadow records every text sent, Gps lets the service register its
 * GPS status listener, and setUp runs each AsyncTask inline. Time moves on through the paused main
 * looper, and the last test checks the service's rule for picking the better of two locations.
 */
package com.brimerio.ice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;

/** The card's alarm: choice screen, alarm SMS, and the location SMS that AlarmService sends after it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AlarmTest.Sms.class, AlarmTest.Gps.class})
public class AlarmTest {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The platform's SmsManager, keeping every text sent as "number: text", not only the last one. */
	@Implements(SmsManager.class)
	public static class Sms extends ShadowSmsManager {
		/**
		 * The list is static, so texts from every manager land in one list; setUp empties it.
		 */
		static final List<String> sent = new ArrayList<>();

		/** The host has no SMS service to name the default subscription; the phone's is 1. A manager
		 * made in this test also gets this shadow (the platform's default one is made once per JVM). */
		@Implementation
		protected static SmsManager getDefault() {
			return SmsManager.getSmsManagerForSubscriptionId(1);
		}

		@Implementation
		protected void sendMultipartTextMessage(String to, String sc, ArrayList<String> parts,
				ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> delivery) {
			// The parts are joined again, so a long text split into parts compares as the whole
			// message.
			sent.add(to + ": " + String.join("", parts));
		}
	}

	/** The platform takes GpsStatus listeners from apps that target R or below (this one targets 15);
	 * Robolectric's shadow refuses them on every API above 30. */
	@Implements(LocationManager.class)
	public static class Gps extends ShadowLocationManager {
		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			return true;
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		}
	}

	@Before
	public void setUp() {
		Sms.sent.clear();
		// AsyncTask bodies run at once on the calling thread, so a send has finished when execute
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The package manager reports telephony as present on the host.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
	}

	// One profile gets one contact per number, all named Jan, added in the order given; the
	// expected SMS order in the tests follows it.
	static void contacts(String... numbers) {
		long id = KData.createProfile("Anna", "Nowak", "1980-03-15", 70, 170, "A+", "", "", "");
		for (String n : numbers)
			KData.createContact(KData.fetchProfile(id), "Jan", n);
	}

	static ShadowLocationManager location(Context c, boolean on) {
		// Both providers are switched together, and the shadow is returned so a test can add
		// fixes.
		ShadowLocationManager l = shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE));
		l.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		l.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
		return l;
	}

	static Location fix(double lat, double lon, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	static String where(double lat, double lon) {
		// This is the expected location SMS: longitude first, then a map link with latitude and
		// longitude, so 52.25, 21.0 gives a link ending in q=52.25,21.0.
		return "Longitude: " + lon + " Latitude: " + lat + "\nhttps://maps.google.com/maps?sensor=false&t=m&z=17&q=" + lat + "," + lon;
	}

	/** The card's ambulance button, followed to the alarm screen. */
	static SMSActivity alarmScreen() throws Exception {
		ICECardActivity card = AppStart.accepted();
		card.findViewById(R.id.buttonAlarmMain).performClick();
		// The button must start SMSActivity; that intent is then run as a real activity, and the
		// looper is idled so its dialog is showing.
		Intent i = shadowOf(card).getNextStartedActivity();
		assertEquals(SMSActivity.class.getName(), i.getComponent().getClassName());
		SMSActivity sms = Robolectric.buildActivity(SMSActivity.class, i).setup().get();
		AppStart.idle();
		return sms;
	}

	static ListView choices() {
		return ShadowAlertDialog.getLatestAlertDialog().getListView();
	}

	static void choose(int which) {
		shadowOf(choices()).performItemClick(which);
		AppStart.idle();
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void noContactsSaysSoAndClosesScreen() throws Exception {
		SMSActivity sms = alarmScreen();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(sms.getString(R.string.messageNoContacts), shadowOf(d).getTitle());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.idle();
		// Confirming the no-contacts dialog closes the alarm screen.
		assertTrue(sms.isFinishing());
	}

	@Test
	public void callOptionDialsAlarmPhoneAndIsGreyedWithoutOne() throws Exception {
		contacts("600100200");
		SMSActivity sms = alarmScreen();
		ListAdapter items = choices().getAdapter();
		// With a contact but no alarm phone, the call entry is listed but disabled and drawn grey,
		// while the send entry at 1 stays enabled.
		assertEquals(sms.getString(R.string.textMakeCall), items.getItem(0));
		assertFalse(items.isEnabled(0));
		View call = items.getView(0, null, choices());
		assertFalse(call.isEnabled());
		assertEquals(Color.GRAY, ((ColorDrawable) call.getBackground()).getColor());
		assertTrue(items.isEnabled(1));

		KData.setPhoneNumber("112");
		sms = alarmScreen();
		// A fresh screen reads the phone number set just before.
		assertTrue(choices().getAdapter().isEnabled(0));
		choose(0);
		Intent dial = shadowOf(sms).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The entry opens the dialer with the number rather than placing the call, and the screen
		// closes.
		assertEquals("tel:112", dial.getDataString());
		assertTrue(sms.isFinishing());
	}

	@Test
	public void cancelOrTenSecondsUntouchedCloseScreen() throws Exception {
		contacts("600100200");
		SMSActivity sms = alarmScreen();
		// Entry 2 cancels and closes the screen at once.
		choose(2);
		assertTrue(sms.isFinishing());

		sms = alarmScreen();
		// An untouched screen closes itself 10 seconds after opening: it is still open at 9 s and
		// closed at 10 s.
		idleFor(9000);
		assertFalse(sms.isFinishing());
		idleFor(1000);
		assertTrue(sms.isFinishing());
	}

	@Test
	public void alarmAndLocationSmsGoToContactsAndAlarmPhone() throws Exception {
		contacts("600100200", "600100300");
		KData.setPhoneNumber("112");
		KData.setTextAlarm("Help me");
		SMSActivity sms = alarmScreen();
		location(sms, true);
		choose(1);

		String alarm = "Help me\n" + sms.getString(R.string.labelSentSoon);
		// The contacts get the alarm first, in order, and the alarm phone gets it last. Each text
		// is the alarm text plus the sent-soon label, and the screen counts 3 recipients.
		assertEquals(Arrays.asList("600100200: " + alarm, "600100300: " + alarm, "112: " + alarm), Sms.sent);
		assertEquals(sms.getString(R.string.textAlarmSent, 3), text(sms, R.id.textMessage));
		Intent start = shadowOf(sms).getNextStartedService();
		assertEquals("alarm", start.getStringExtra("command"));
		sms.findViewById(R.id.buttonYes).performClick();
		assertTrue(sms.isFinishing());

		Sms.sent.clear();
		location(app(), true).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(52.25, 21.0, 10));
		// The service is started with the same intent the screen sent, and a last known GPS fix is
		// already in place.
		ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		// After 15 s of looper time, the location SMS must have gone to the same three numbers;
		// the service stops itself and opens AlarmServiceActivity with the success text.
		idleFor(15000);

		String loc = where(52.25, 21.0);
		assertEquals(Arrays.asList("600100200: " + loc, "600100300: " + loc, "112: " + loc), Sms.sent);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		Intent shown = shadowOf(service.get()).getNextStartedActivity();
		AlarmServiceActivity done = Robolectric.buildActivity(AlarmServiceActivity.class, shown).setup().get();
		assertEquals(done.getString(R.string.msgSendLocOK), text(done, R.id.textMessage));
	}

	@Test
	public void alarmWithLocationOffAsksToEnableItAndUsesDefaultText() throws Exception {
		contacts("600100200");
		SMSActivity sms = alarmScreen();
		location(sms, false);
		choose(1);

		// No alarm text was set, so the default text is sent; with location off, no service
		// starts.
		assertEquals(Arrays.asList("600100200: " + sms.getString(R.string.textDeafultAlarm) + "\n" + sms.getString(R.string.labelSentSoon)), Sms.sent);
		assertNull(shadowOf(sms).getNextStartedService());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(sms.getString(R.string.textEnableLocation), shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.idle();
		Intent settings = shadowOf(sms).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

		// Coming back from settings with location still off asks again, with a different message,
		// and still starts nothing.
		shadowOf(sms).receiveResult(settings, 0, null);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(sms.getString(R.string.textAskNoLocation), shadowOf(ask).getMessage());
		assertNull(shadowOf(sms).getNextStartedService());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.idle();
		settings = shadowOf(sms).getNextStartedActivityForResult().intent;
		location(sms, true);
		shadowOf(sms).receiveResult(settings, 0, null);
		// Once location is on when settings returns, the location service starts.
		assertEquals("alarm", shadowOf(sms).getNextStartedService().getStringExtra("command"));
	}

	static Intent command(String command) {
		return new Intent(app(), AlarmService.class).putExtra("command", command);
	}

	static AlarmServiceActivity shown(ServiceController<AlarmService> service) {
		Intent i = shadowOf(service.get()).getNextStartedActivity();
		return Robolectric.buildActivity(AlarmServiceActivity.class, i).setup().get();
	}

	@Test
	public void noLocationOffersAbortOrWaitForAFix() throws Exception {
		contacts("600100200");
		ShadowLocationManager gps = location(app(), true);
		// The same flow runs twice. Both services use the same looper and location manager, and
		// only the service from the wait pass is still running at the end.
		for (String choice : new String[] { "abort", "wait" }) {
			ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class, command("alarm")).create().startCommand(0, 1);
			// After five minutes without a fix, the service asks whether to keep waiting; the
			// third button is hidden, and back does not close the question.
			idleFor(5 * 60 * 1000);
			AlarmServiceActivity ask = shown(service);
			assertEquals(ask.getString(R.string.msgWaitLonger), text(ask, R.id.textMessage));
			assertEquals(View.GONE, ask.findViewById(R.id.button3).getVisibility());
			ask.onBackPressed();
			assertFalse(ask.isFinishing());
			ask.findViewById(choice.equals("abort") ? R.id.button2 : R.id.button1).performClick();
			Intent command = shadowOf(ask).getNextStartedService();
			assertEquals(choice, command.getStringExtra("command"));
			service.withIntent(command).startCommand(0, 2);
			// Only abort stops the service.
			assertEquals(choice.equals("abort"), shadowOf(service.get()).isStoppedBySelf());
		}
		assertTrue(Sms.sent.isEmpty());
		// A fix reaching the waiting service is sent once, 15 s later, to the single contact.
		gps.simulateLocation(fix(52.25, 21.0, 10));
		idleFor(15000);
		assertEquals(Arrays.asList("600100200: " + where(52.25, 21.0)), Sms.sent);
	}

	@Test
	public void gpsOffIsPromptedAndNoNumbersIsASendError() throws Exception {
		ShadowLocationManager net = location(app(), true);
		// GPS is off while the network provider has a coarser fix, so the service first asks for
		// GPS to be turned on.
		net.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Location cell = fix(52.25, 21.0, 50);
		cell.setProvider(LocationManager.NETWORK_PROVIDER);
		net.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, cell);
		ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class, command("alarm")).create().startCommand(0, 1);
		AlarmServiceActivity gps = shown(service);
		assertEquals(gps.getString(R.string.msgEnableGPS), text(gps, R.id.textMessage));
		gps.findViewById(R.id.button1).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(gps).getNextStartedActivity().getAction());

		// No profile exists, so there are no numbers: after 15 s nothing has been sent, and the
		// service shows the send error and stops itself.
		idleFor(15000);
		assertTrue(Sms.sent.isEmpty());
		AlarmServiceActivity error = shown(service);
		assertEquals(error.getString(R.string.errorSendLoc), text(error, R.id.textMessage));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void notificationOpensScreenThatStopsService() throws Exception {
		ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class, command("alarm")).create();
		// create alone already puts the service in the foreground.
		Notification n = shadowOf(service.get()).getLastForegroundNotification();
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		AlarmServiceActivity screen = Robolectric.buildActivity(AlarmServiceActivity.class, open).setup().get();
		// When opened from the notification, the screen's first button is the abort button.
		assertEquals(screen.getString(R.string.labelAbort), text(screen, R.id.button1));
		screen.findViewById(R.id.button1).performClick();
		Intent stop = shadowOf(screen).getNextStoppedService();
		// The stop intent is resolved through the package manager to check that it names
		// AlarmService.
		assertEquals(AlarmService.class.getName(), app().getPackageManager().resolveService(stop, 0).serviceInfo.name);
		assertTrue(screen.isFinishing());
	}

	static Location at(String provider, long minutes, float accuracy) {
		Location l = new Location(provider);
		// Times are minutes around a fixed base of 10,000,000 ms, so at("gps", 3, 900) is 180,000
		// ms newer than at("gps", 0, 50).
		l.setTime(10_000_000 + minutes * 60_000);
		l.setAccuracy(accuracy);
		return l;
	}

	@Test
	public void betterLocationIsMuchNewerOrMoreAccurateOrNewerFromSameProvider() {
		AlarmService s = Robolectric.buildService(AlarmService.class).get();
		Location best = at("gps", 0, 50);
		// A null on either side gives back the other location.
		assertSame(best, s.getBetterLocation(best, null));
		assertSame(best, s.getBetterLocation(null, best));
		// Each of these is taken over best (gps, minute 0, accuracy 50): three minutes newer even
		// at 900; a minute older but at 20; a minute newer from network at equal accuracy; a
		// minute newer from the same provider at 150.
		Location[] taken = { at("gps", 3, 900), at("network", -1, 20), at("network", 1, 50), at("gps", 1, 150) };
		for (Location l : taken)
			assertSame(l, s.getBetterLocation(l, best));
		// Each of these loses to best: three minutes older even at 5; newer but at 150 from
		// another provider; newer from gps but at 251; a minute older at equal accuracy.
		Location[] kept = { at("gps", -3, 5), at("network", 1, 150), at("gps", 1, 251), at("gps", -1, 50) };
		for (Location l : kept)
			assertSame(best, s.getBetterLocation(l, best));
	}
}

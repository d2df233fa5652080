/*
 * Checks SettingsActivity opened from the card for a result. Each box or field is driven by clicks
 * or typing, and each test then reads what KData stores and which activities and services were
 * started. Robolectric starts nothing by itself, so password screens and the two services are
 * built by hand from the intents Settings queued. Their results, start commands and broadcasts are
 * then fed back to them. nextService and startedServices pop the started-service queue, so each
 * check sees only the starts made since the previous one.
 */
package com.brimerio.ice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Settings as the card's menu opens them: SettingsActivity for result, request code 110. */
	static ActivityController<SettingsActivity> open() throws Exception {
		// Returns a controller rather than the activity so a test can recreate it; the request
		// code is pinned at 110.
		ICECardActivity card = AppStart.accepted();
		card.startActivityForResult(new Intent(card, SettingsActivity.class), ICECardActivity.SETTINGS);
		IntentForResult r = shadowOf(card).getNextStartedActivityForResult();
		assertEquals(110, r.requestCode);
		return Robolectric.buildActivity(SettingsActivity.class, r.intent).setup();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks OK on the password screen and returns the toast it showed, or null. */
	static String ok(PasswordActivity p) {
		// Cleared first so that a toast from an earlier click is not taken for this one's; null
		// means OK showed no toast.
		ShadowToast.reset();
		p.findViewById(R.id.buttonOK_PL).performClick();
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static Intent nextService() {
		// Pops one intent from the queue of started services, or gives null when the queue is
		// empty.
		return shadowOf(app()).getNextStartedService();
	}

	@Test
	public void passwordIsSetChangedAndTurnedOff() throws Exception {
		SettingsActivity s = open().get();
		CheckBox box = (CheckBox) s.findViewById(R.id.checkPassword_S);
		View change = s.findViewById(R.id.buttonChange_S);
		assertEquals(View.GONE, change.getVisibility());

		// Ticking starts PasswordActivity for result 601, with the old password field hidden
		// because no password is set yet.
		box.performClick();
		IntentForResult r = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(601, r.requestCode);
		PasswordActivity p = Robolectric.buildActivity(PasswordActivity.class, r.intent).setup().get();
		assertEquals(View.GONE, p.findViewById(R.id.editPassOld_PL).getVisibility());
		assertEquals(s.getString(R.string.errorEmptyPass), ok(p));
		type(p, R.id.editNewPass_PL, "1234");
		type(p, R.id.editPassword_PL, "1243");
		assertEquals(s.getString(R.string.errorPassNotMatch), ok(p));
		// A failed attempt stores nothing.
		assertFalse(KData.isPassword());
		type(p, R.id.editPassword_PL, "1234");
		assertNull(ok(p));
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		// Only the OK code reaches Settings, with no data; after that a password is reported and
		// the change button shows.
		shadowOf(s).receiveResult(r.intent, Activity.RESULT_OK, null);
		assertTrue(KData.isPassword());
		assertEquals("1234", KData.getPassword());
		assertEquals(View.VISIBLE, change.getVisibility());

		// mode 1: the old password first
		change.performClick();
		// Change starts the password screen without asking for a result, with mode 1, which shows
		// the old password field.
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(1, i.getIntExtra("mode", 0));
		p = Robolectric.buildActivity(PasswordActivity.class, i).setup().get();
		assertEquals(View.VISIBLE, p.findViewById(R.id.editPassOld_PL).getVisibility());
		type(p, R.id.editPassOld_PL, "0000");
		type(p, R.id.editNewPass_PL, "5678");
		type(p, R.id.editPassword_PL, "5678");
		// A wrong old password is reported even though the two new ones match.
		assertEquals(s.getString(R.string.errorPassIncorect), ok(p));
		type(p, R.id.editPassOld_PL, "1234");
		type(p, R.id.editPassword_PL, "");
		// Once the old password is right, an empty confirmation is reported as a mismatch.
		assertEquals(s.getString(R.string.errorPassNotMatch), ok(p));
		type(p, R.id.editPassword_PL, "5678");
		assertNull(ok(p));
		// In mode 1 the new password is stored with no result going back to Settings.
		assertEquals("5678", KData.getPassword());

		// Unticking turns the password off at once and hides the change button again.
		box.performClick();
		assertFalse(KData.isPassword());
		assertEquals(View.GONE, change.getVisibility());
	}

	@Test
	public void cancelledFirstPasswordUnticksBox() throws Exception {
		SettingsActivity s = open().get();
		CheckBox box = (CheckBox) s.findViewById(R.id.checkPassword_S);
		box.performClick();
		IntentForResult r = shadowOf(s).getNextStartedActivityForResult();
		// A cancelled first password unticks the box, stores no password and keeps the change
		// button hidden.
		shadowOf(s).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
		assertFalse(box.isChecked());
		assertFalse(KData.isPassword());
		assertEquals(View.GONE, s.findViewById(R.id.buttonChange_S).getVisibility());
	}

	@Test
	public void alarmPhoneAndTextSurviveRotationAndAreStoredOnBack() throws Exception {
		ActivityController<SettingsActivity> c = open();
		type(c.get(), R.id.editPhone, "112");
		type(c.get(), R.id.editTextAlarm, "I need help");
		// recreate rebuilds the activity as a rotation does. The typed texts come back, yet the
		// stored phone is still empty, so the rebuild saved nothing.
		c.recreate();
		SettingsActivity s = c.get();
		assertEquals("112", text(s, R.id.editPhone));
		assertEquals("I need help", text(s, R.id.editTextAlarm));
		assertEquals("", KData.getPhoneNumber(s));

		// Back stores both texts before the screen finishes.
		s.onBackPressed();
		assertEquals("112", KData.getPhoneNumber(s));
		assertEquals("I need help", KData.getTextAlarm(s));
		assertTrue(s.isFinishing());
	}

	@Test
	public void unitsAndSmsRequestsAreStoredAtOnce() throws Exception {
		SettingsActivity s = open().get();
		// These two boxes write to KData on each click, not on back; a second SMS click clears its
		// flag.
		s.findViewById(R.id.checkUnits).performClick();
		s.findViewById(R.id.checkSMS).performClick();
		assertTrue(KData.isUseUSunits(s));
		assertTrue(KData.isAllowSMS(s));
		s.findViewById(R.id.checkSMS).performClick();
		assertFalse(KData.isAllowSMS(s));
	}

	@Test
	public void notificationIconRunsWhileTicked() throws Exception {
		SettingsActivity s = open().get();
		// Ticking stores the flag and starts the service by its action name, which the manifest
		// resolves to ICEService.
		s.findViewById(R.id.checkIcon_S).performClick();
		assertTrue(KData.isNotificationRequired());
		Intent i = nextService();
		assertEquals("com.brimerio.ice.ICEService", i.getAction());
		assertEquals(ICEService.class.getName(),
				s.getPackageManager().resolveService(i, 0).serviceInfo.name);

		// Built from that same intent, with start flags 0 and start id 1.
		ServiceController<ICEService> service = Robolectric.buildService(ICEService.class, i).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
		// The started service posts one notification under IDS.SERVICE_ID. It is the service's
		// foreground notification, and its tap opens the card.
		assertEquals(1, shadowOf(nm).size());
		Notification n = shadowOf(nm).getNotification(IDS.SERVICE_ID);
		assertEquals(R.drawable.ic_launcher, n.icon);
		assertEquals(s.getString(R.string.app_name), shadowOf(n).getContentTitle().toString());
		assertEquals(s.getString(R.string.notificationRun), shadowOf(n).getContentText().toString());
		assertEquals(IDS.SERVICE_ID, shadowOf(service.get()).getLastForegroundNotificationId());
		assertEquals(ICECardActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// Unticking clears the flag and stops the service by the same action; once the service is
		// destroyed the manager holds no notification.
		s.findViewById(R.id.checkIcon_S).performClick();
		assertFalse(KData.isNotificationRequired());
		assertEquals("com.brimerio.ice.ICEService", shadowOf(app()).getNextStoppedService().getAction());
		service.destroy();
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void lockScreenOpensCardOnScreenOff() throws Exception {
		SettingsActivity s = open().get();
		// LockService is started through an explicit component, unlike ICEService.
		s.findViewById(R.id.checkLockScreen).performClick();
		assertTrue(KData.isLockScreen(s));
		Intent i = nextService();
		assertEquals(LockService.class.getName(), i.getComponent().getClassName());
		ServiceController<LockService> service = Robolectric.buildService(LockService.class, i).create().startCommand(0, 1);
		// Earlier activity starts are cleared so that the next one read is the one the lock
		// command makes.
		shadowOf(app()).clearNextStartedActivities();

		// Screen off leads to a second start of the service with lock set; the test feeds that
		// intent to the same service by hand.
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		AppStart.idle();
		Intent lock = nextService();
		assertTrue(lock.getBooleanExtra("lock", false));
		service.withIntent(lock).startCommand(0, 2);
		Intent card = shadowOf(app()).getNextStartedActivity();
		assertEquals(ICECardActivity.class.getName(), card.getComponent().getClassName());
		// NEW_TASK is set, as Android requires when an activity is started from a context that is
		// not an activity.
		assertTrue((card.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// Unticking stops LockService; after destroy, a screen off starts no service.
		s.findViewById(R.id.checkLockScreen).performClick();
		assertFalse(KData.isLockScreen(s));
		assertEquals(LockService.class.getName(),
				shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		AppStart.idle();
		assertNull(nextService());
	}

	@Test
	public void cardRestartsTheServicesItsSettingsAskFor() throws Exception {
		// Both flags are set before the card opens, so opening it starts both services.
		KData.setShowNotificationIcon(true);
		KData.setLockScreen(true);
		AppStart.accepted();
		Map<String, Intent> started = startedServices();
		assertTrue(started.containsKey(ICEService.class.getName()));
		assertTrue(started.containsKey(LockService.class.getName()));
	}

	@Test
	public void bootRestartsServicesOnlyWhenSet() throws Exception {
		// With neither flag set, boot starts no service.
		boot();
		assertTrue(startedServices().isEmpty());

		KData.setShowNotificationIcon(true);
		KData.setLockScreen(true);
		boot();
		Map<String, Intent> started = startedServices();
		assertEquals(2, started.size());
		assertTrue(started.containsKey(ICEService.class.getName()));
		// The LockService start from boot carries lock set.
		assertTrue(started.get(LockService.class.getName()).getBooleanExtra("lock", false));
	}

	static void boot() {
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppStart.idle();
	}

	/** Every service started so far, by the class its intent reaches through the manifest. */
	static Map<String, Intent> startedServices() {
		// Drains the started-service queue. Keys are resolved class names, so a class started
		// twice keeps only its last intent, and a size of 2 means two distinct services.
		Map<String, Intent> m = new HashMap<String, Intent>();
		for (Intent i; (i = nextService()) != null;) {
			m.put(app().getPackageManager().resolveService(i, 0).serviceInfo.name, i);
		}
		return m;
	}
}

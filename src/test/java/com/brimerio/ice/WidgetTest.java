/*
 * Builds each home-screen widget through Robolectric's AppWidgetManager shadow, which runs the
 * provider's onUpdate and inflates its views, then clicks buttons and reads the class of the next
 * started activity. Tests cover both providers' start buttons opening the card and the alarm
 * button opening the SMS screen, and the greyed, inert alarm button when the device lacks
 * telephony.
 */
package com.brimerio.ice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Both home-screen widgets, built by their providers' onUpdate and tapped. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static View widget(Class<? extends AppWidgetProvider> provider, int layout, boolean telephony) {
		// Set before the widget is created, so the provider's update sees the intended telephony
		// state.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, telephony);
		AppWidgetManager manager = AppWidgetManager.getInstance(app());
		return shadowOf(manager).getViewFor(shadowOf(manager).createWidget(provider, layout));
	}

	static String tap(View widget, int id) {
		widget.findViewById(id).performClick();
		AppStart.idle();
		Intent started = shadowOf(app()).getNextStartedActivity();
		// Null when the tap started nothing, as for the alarm button without telephony.
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test
	public void startButtonsOpenCardAndAlarmButtonAlarmScreen() {
		View nice = widget(ICEWidgetProvider.class, R.layout.widget_nice, true);
		View on = widget(ICELockProvider.class, R.layout.widget_on, true);
		for (View w : new View[] { nice, on })
			assertEquals(SMSActivity.class.getName(), tap(w, R.id.buttonAlarmWL));
		for (int start : new int[] { R.id.buttonStartWL, R.id.buttonStartWL1, R.id.buttonStartWL2 }) {
			assertEquals(ICECardActivity.class.getName(), tap(on, start));
			// Emptying the queue keeps an extra start from this tap from being read as the result
			// of the next one.
			shadowOf(app()).clearNextStartedActivities(); // both providers take LAUNCH_ICE
		}
		assertEquals(ICECardActivity.class.getName(), tap(nice, R.id.buttonStartWL));
	}

	@Test
	public void withoutTelephonyAlarmButtonIsGreyAndDoesNothing() {
		View nice = widget(ICEWidgetProvider.class, R.layout.widget_nice, false);
		View on = widget(ICELockProvider.class, R.layout.widget_on, false);
		for (View w : new View[] { nice, on }) {
			ImageButton alarm = w.findViewById(R.id.buttonAlarmWL);
			assertEquals(R.drawable.widget_karetka_off, shadowOf(alarm.getDrawable()).getCreatedFromResId());
			assertNull(tap(w, R.id.buttonAlarmWL));
		}
	}
}

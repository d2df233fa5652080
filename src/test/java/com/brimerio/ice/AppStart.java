package com.brimerio.ice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts ICE Card as the launcher does: the manifest's launcher intent, on the application
 * Robolectric created from the manifest. Static state of KData is set back to a new process's.
 */
final class AppStart {

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ActivityController<ICECardActivity> controller() throws Exception {
		// Cleared before every build, so a second launch in the same test starts as a new process
		// would.
		KData.mStarted = false;
		KData.mCurrentID = -1;
		// The activity class is taken from the manifest's launcher entry; the cast fails if that
		// entry is not an ICECardActivity.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		@SuppressWarnings("unchecked")
		Class<ICECardActivity> card = (Class<ICECardActivity>) Class.forName(launch.getComponent().getClassName());
		ActivityController<ICECardActivity> c = Robolectric.buildActivity(card, launch).setup();
		idle();
		return c;
	}

	/** The card behind the licence dialog, on a fresh install. */
	static ICECardActivity launch() throws Exception {
		return controller().get();
	}

	/** The card after the user accepted the licence and closed the tip. */
	static ICECardActivity accepted() throws Exception {
		ICECardActivity card = launch();
		// The licence dialog is answered only when no licence has been accepted yet.
		if (!KData.checkLicense()) {
			ShadowDialog.getLatestDialog().findViewById(R.id.buttonA).performClick();
			idle();
		}
		DialogFragment tip = (DialogFragment) card.getSupportFragmentManager().findFragmentByTag("tip_dialog");
		// No tip dialog means there is nothing to close.
		if (tip != null) {
			tip.getDialog().findViewById(R.id.buttonOK).performClick();
			idle();
		}
		return card;
	}

	static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}
}

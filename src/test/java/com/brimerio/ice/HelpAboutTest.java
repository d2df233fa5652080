/*
 * Robolectric tests of the help and about screens. help builds HelpActivity with an optional help
 * extra, and page checks which asset its WebView loaded. The tests cover the page choice, the rate
 * button's store link and its hiding after a crash, and the share chooser built from the package
 * manager's text senders. They also cover the Facebook entry's sign-in failure and the about
 * screen's four texts.
 */
package com.brimerio.ice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpAboutTest {

	private static HelpActivity help(ICECardActivity card, String extra) {
		Intent i = new Intent(card, HelpActivity.class);
		if (extra != null) {
			i.putExtra("help", extra);
		}
		// setup takes the activity through create, start and resume, so its views are ready to
		// read.
		return Robolectric.buildActivity(HelpActivity.class, i).setup().get();
	}

	private static String page(HelpActivity h) throws Exception {
		String url = shadowOf((WebView) h.findViewById(R.id.webView)).getLastLoadedUrl();
		// Opening the asset proves the loaded page exists; a missing file throws and fails the
		// test.
		h.getAssets().open(url.substring("file:///android_asset/".length())).close();
		return url;
	}

	@Test
	public void helpShowsMainPageOrAlarmPage() throws Exception {
		ICECardActivity card = AppStart.accepted();
		assertEquals(card.getString(R.string.helpMain), page(help(card, null)));
		assertEquals(card.getString(R.string.helpAlarm), page(help(card, "alarm")));
	}

	@Test
	public void rateOpensStorePage() throws Exception {
		HelpActivity h = help(AppStart.accepted(), null);
		h.findViewById(R.id.buttonRate).performClick();

		Intent market = shadowOf(h).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.brimerio.ice", market.getDataString());
	}

	@Test
	public void rateHiddenAfterCrashUntilFourRunsEnded() throws Exception {
		// The delegate does nothing, so handling the crash does not end the test process.
		new ICEExceptionHandler(AppStart.app(), (t, e) -> { }).uncaughtException(Thread.currentThread(), new Error());
		// Runs 1 to 4 after the crash hide the rate button and run 5 shows it; the two back
		// presses exit the card, which counts each run.
		for (int run = 1; run <= 5; run++) {
			ICECardActivity card = AppStart.accepted();
			assertEquals(run <= 4 ? View.INVISIBLE : View.VISIBLE, help(card, null).findViewById(R.id.buttonRate).getVisibility());
			card.onBackPressed();
			card.onBackPressed();
		}
	}

	/**
	 * Registers an activity that answers text/plain ACTION_SEND, named with the package plus .Send
	 * so that the sent intent's component can be checked.
	 */
	private static void sender(String pkg, String label) {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = pkg;
		ri.activityInfo.name = pkg + ".Send";
		ri.nonLocalizedLabel = label;
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		shadowOf(AppStart.app().getPackageManager()).addResolveInfoForIntent(send, ri);
	}

	@Test
	public void shareListsTextSendersAndSendsToChosenOne() throws Exception {
		sender("org.example.mail", "Mail");
		sender("com.facebook.katana", "Facebook");
		sender("com.skype.raider", "Skype");
		HelpActivity h = help(AppStart.accepted(), null);
		h.findViewById(R.id.buttonShare).performClick();

		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter rows = chooser.getListView().getAdapter();
		assertEquals(2, rows.getCount()); // Skype is left out of the list
		// Mail, registered first, is row 0 and shows an icon at its left.
		TextView row = (TextView) rows.getView(0, null, chooser.getListView());
		assertEquals("Mail", row.getText().toString());
		assertNotNull(row.getCompoundDrawables()[0]);

		shadowOf(chooser).clickOnItem(0);
		// Choosing a row sends the share subject and text straight to that sender's activity.
		Intent sent = shadowOf(h).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("org.example.mail.Send", sent.getComponent().getClassName());
		assertEquals(h.getString(R.string.textShareSubject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(h.getString(R.string.textShareText), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void facebookWithoutSignInPostsNothing() throws Exception {
		sender("com.facebook.katana", "Facebook");
		HelpActivity h = help(AppStart.accepted(), null);
		h.findViewById(R.id.buttonShare).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		// Without a sign-in the Facebook entry only shows an error toast and starts nothing.
		assertEquals(h.getString(R.string.fbAuthError), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(h).getNextStartedActivity());
	}

	@Test
	public void aboutShowsNameVersionDateCompanyAndText() throws Exception {
		ICECardActivity card = AppStart.accepted();
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class, new Intent(card, AboutActivity.class)).setup().get();

		// The title joins the app name with KData.VERSION.
		assertEquals("ICE Card " + KData.VERSION, text(a, R.id.textView1));
		assertEquals(a.getString(R.string.versionDate), text(a, R.id.textView2));
		assertEquals(a.getString(R.string.companyName), text(a, R.id.textView3));
		assertEquals(a.getString(R.string.aboutText), text(a, R.id.aboutView));
	}

	private static String text(AboutActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}

/*
 * Robolectric tests of the main card screen: the menu popup and options menu for each tab and the
 * screens they open, password checks, and refreshing after an editor or profile change. They also
 * cover the stored language, the double back press that counts runs, and the rating prompt timed
 * by runs and crashes. The last tests cover the doctor phone buttons and the alarm button without
 * telephony. Parallel arrays tie each tab to its menu label, editor and mode, and the helpers
 * below open menus, answer password checks and count rating dialogs.
 */
package com.brimerio.ice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brimerio.ice.data.PersonalView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainCardTest {

	/**
	 * Entry t of TABS, FIRST, EDITORS and MODES belong together: the tab, its first menu label,
	 * the editor it opens and that editor's selected_mode, where -1 means the extra is absent.
	 */
	static final int[] TABS = {R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5};
	static final int[] FIRST = {R.string.menuModifyData, R.string.menuModifyDiseases, R.string.menuModifyAllergies,
			R.string.menuModifyMedicines, R.string.menuModifyAdditionalData};
	static final Class<?>[] EDITORS = {ModifyDataActivity.class, DatafieldModifyActivity.class, DatafieldModifyActivity.class,
			DatafieldModifyActivity.class, AdditionalDataActivity.class};
	static final int[] MODES = {-1, 2, 1, 3, -1};
	/**
	 * OTHERS[k] opens OTHER_SCREENS[k], and of these only the contacts entry passes a mode, 0.
	 */
	static final int[] OTHERS = {R.id.textContacts, R.id.textProfiles, R.id.textSettings, R.id.textHelp, R.id.textAbout};
	static final Class<?>[] OTHER_SCREENS = {DatafieldModifyActivity.class, ProfilesActivity.class, SettingsActivity.class,
			HelpActivity.class, AboutActivity.class};

	@After
	public void resetLocale() {
		KData.setLocale("en");
	}

	@Test
	public void menuButtonOffersTabEditorAndScreens() throws Exception {
		KData.createProfile("Anna", "Nowak", "1980-03-15", 154, 170, "A+", "", "", "");
		ICECardActivity card = AppStart.accepted();
		for (int t = 0; t < TABS.length; t++) {
			card.findViewById(TABS[t]).performClick();
			View popup = popup(card);
			TextView first = (TextView) popup.findViewById(R.id.textPersonalData);
			assertEquals(card.getString(FIRST[t]), first.getText().toString());
			// The contacts entry is shown only on the first tab.
			assertEquals(t == 0 ? View.VISIBLE : View.GONE, popup.findViewById(R.id.textContacts).getVisibility());
			first.performClick();
			assertOpens(next(card), EDITORS[t], MODES[t]);
		}
		card.findViewById(R.id.button1).performClick();
		for (int k = 0; k < OTHERS.length; k++) {
			popup(card).findViewById(OTHERS[k]).performClick();
			assertOpens(next(card), OTHER_SCREENS[k], k == 0 ? 0 : -1);
		}
		// While the keyguard reports restricted input, the menu button shows no popup.
		shadowOf(card.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
		assertNull(popup(card));
	}

	@Test
	public void optionsMenuOffersTheSameEntries() throws Exception {
		ICECardActivity card = AppStart.accepted();
		Menu menu = new RoboMenu(card);
		// Tabs run from last to first so the menu ends on tab 0, whose six items the second loop
		// needs: item 0 is the editor and items 1 to 5 are the other screens.
		for (int t = TABS.length - 1; t >= 0; t--) {
			card.findViewById(TABS[t]).performClick();
			card.onPrepareOptionsMenu(menu);
			// The first tab has one more item, the contacts entry.
			assertEquals(t == 0 ? 6 : 5, menu.size());
			assertEquals(card.getString(FIRST[t]), menu.getItem(0).getTitle().toString());
			card.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
			assertOpens(next(card), EDITORS[t], MODES[t]);
		}
		for (int k = 0; k < OTHERS.length; k++) {
			card.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(k + 1));
			assertOpens(next(card), OTHER_SCREENS[k], k == 0 ? 0 : -1);
		}
	}

	@Test
	public void passwordGatesEveryEditorProfilesAndSettings() throws Exception {
		KData.setPassword("1234");
		ICECardActivity card = AppStart.accepted();
		for (int t = 0; t < TABS.length; t++) {
			card.findViewById(TABS[t]).performClick();
			popup(card).findViewById(R.id.textPersonalData).performClick();
			// Each editor opens only once the right password comes back.
			assertOpens(password(card, "1234"), EDITORS[t], MODES[t]);
		}
		card.findViewById(R.id.button1).performClick();
		// Of the other screens, contacts, profiles and settings are checked here behind the
		// password.
		for (int k = 0; k < 3; k++) {
			popup(card).findViewById(OTHERS[k]).performClick();
			assertOpens(password(card, "1234"), OTHER_SCREENS[k], k == 0 ? 0 : -1);
		}
		popup(card).findViewById(R.id.textSettings).performClick();
		// A wrong password opens nothing and shows the error toast.
		assertNull(password(card, "4321"));
		assertEquals(card.getString(R.string.errorPassIncorect), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editorReturnRefreshesItsSectionAndProfileSwitchAll() throws Exception {
		long anna = KData.createProfile("Anna", "Nowak", "1980-03-15", 154, 170, "A+", "", "", "");
		ICECardActivity card = AppStart.accepted();
		card.findViewById(R.id.button2).performClick();
		popup(card).findViewById(R.id.textPersonalData).performClick();
		Intent editor = next(card);
		KData.createDisease(KData.fetchProfile(anna), "Asthma", "", "", "");
		// An OK result from the diseases editor reloads that list, which now holds the disease
		// added meanwhile.
		shadowOf(card).receiveResult(editor, Activity.RESULT_OK, null);
		assertEquals(1, ((ListView) card.findViewById(R.id.listDiseases)).getAdapter().getCount());

		card.findViewById(R.id.button1).performClick();
		popup(card).findViewById(R.id.textProfiles).performClick();
		Intent profiles = next(card);
		KData.mCurrentID = KData.createProfile("Jan", "Kowalski", "1970-01-01", 180, 180, "0", "", "", "");
		KData.createContact(KData.fetchCurrentProfile(), "Ewa", "555123");
		// Switching mCurrentID to a new profile and returning from profiles redraws the personal
		// view, the contacts, and on tab 2 an empty disease list.
		shadowOf(card).receiveResult(profiles, Activity.RESULT_OK, null);
		assertTrue(StartTest.drawnTexts((PersonalView) card.findViewById(R.id.personalView)).contains("Jan"));
		assertEquals("Ewa", StartTest.rowText(card, R.id.listViewContacts, R.id.viewTitleCSI));
		card.findViewById(R.id.button2).performClick();
		assertEquals(0, ((ListView) card.findViewById(R.id.listDiseases)).getAdapter().getCount());
	}

	@Test
	public void languageIsAppliedStoredAndRestoredOnRestart() throws Exception {
		KData.createProfile("Anna", "Nowak", "1980-03-15", 154, 170, "A+", "", "", "");
		ICECardActivity card = AppStart.accepted();
		card.findViewById(R.id.button4).performClick();
		ListAdapter medicines = ((ListView) card.findViewById(R.id.listMedicines)).getAdapter();
		card.findViewById(R.id.buttonLang).performClick();
		// Item 6 of the language dialog is Polish, and the list then gets a new adapter, so its
		// views are rebuilt.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
		assertEquals("pl", card.getResources().getConfiguration().locale.getLanguage());
		assertNotSame(medicines, ((ListView) card.findViewById(R.id.listMedicines)).getAdapter());

		// A new process: nothing but the stored choice is left.
		Field loc = KData.class.getDeclaredField("mLocaliztion");
		loc.setAccessible(true);
		loc.set(null, "");
		Configuration en = new Configuration(card.getResources().getConfiguration());
		en.locale = Locale.ENGLISH;
		card.getResources().updateConfiguration(en, null);
		assertEquals("pl", AppStart.launch().getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void backOnceWarnsTwiceWithinTwoSecondsExitsAndCountsRun() throws Exception {
		ICECardActivity card = AppStart.accepted();
		card.onBackPressed();
		assertEquals(card.getString(R.string.msgBackAgain), ShadowToast.getTextOfLatestToast());
		// The card reads System.currentTimeMillis(), which runs in real time here.
		Thread.sleep(2100);
		// After more than two seconds the press counts as a first one again: a second warning and
		// no exit.
		card.onBackPressed();
		assertFalse(card.isFinishing());
		assertEquals(2, ShadowToast.shownToastCount());
		// A press within two seconds finishes the card and stores one counted run.
		card.onBackPressed();
		assertTrue(card.isFinishing());
		assertEquals(1, card.getSharedPreferences(KData.PREFS_NAME, 0).getInt(KData.PREFS_APP_RUNS, 0));
	}

	@Test
	public void raterAfterFourRunsLaterKeepsItNoStopsIt() throws Exception {
		// After four runs without a prompt the fifth shows it; buttonC keeps it for the next run,
		// buttonB stops it, so the last run shows no third dialog.
		runs(4);
		ICECardActivity card = AppStart.accepted();
		rater(1).findViewById(R.id.buttonC).performClick();
		exit(card);
		card = AppStart.accepted();
		rater(2).findViewById(R.id.buttonB).performClick();
		exit(card);
		AppStart.accepted();
		rater(2);
	}

	@Test
	public void raterYesWithoutStoreAppStopsIt() throws Exception {
		runs(4);
		// With checkActivities on, starting an intent that no app resolves fails, so yes finds no
		// store app and the prompt is not shown again.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ICECardActivity card = AppStart.accepted();
		rater(1).findViewById(R.id.buttonA).performClick();
		exit(card);
		AppStart.accepted();
		rater(1);
	}

	@Test
	public void raterWaitsFourRunsAfterCrashYesOpensStore() throws Exception {
		runs(4);
		// The card installs the handler over the previous one (KData.init); a crash is handed to
		// one made the same way for this application, with a delegate that keeps the JVM alive.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ICEExceptionHandler);
		final Throwable[] passedOn = new Throwable[1];
		RuntimeException crash = new RuntimeException();
		new ICEExceptionHandler(AppStart.app(), (t, e) -> passedOn[0] = e).uncaughtException(Thread.currentThread(), crash);
		assertSame(crash, passedOn[0]);
		// The crash restarts the count, so four more runs pass without a prompt before it shows.
		runs(4);
		ICECardActivity card = AppStart.accepted();
		rater(1).findViewById(R.id.buttonA).performClick();
		// Yes opens the store page, and later runs show no further prompt.
		Intent store = next(card);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.brimerio.ice", store.getDataString());
		exit(card);
		AppStart.accepted();
		rater(1);
	}

	@Test
	public void phoneButtonDialsItsRowsDoctor() throws Exception {
		KProfile anna = KData.fetchProfile(KData.createProfile("Anna", "Nowak", "1980-03-15", 154, 170, "A+", "", "", ""));
		KData.createDisease(anna, "Asthma", "", "Smith", "555777");
		KData.createDisease(anna, "Diabetes", "", "Brown", "555888");
		KData.createAllergy(anna, "Penicillin", "", "Smith", "555777");
		KData.createAllergy(anna, "Pollen", "", "", "");
		ICECardActivity card = AppStart.accepted();
		card.findViewById(R.id.button2).performClick();
		AppStart.idle();
		// Row 1 of the diseases dials the Diabetes doctor's number, 555888.
		phone(card, R.id.listDiseases, 1).performClick();
		Intent dial = next(card);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:555888", dial.getDataString());
		card.findViewById(R.id.button3).performClick();
		AppStart.idle();
		phone(card, R.id.listAllergies, 0).performClick();
		assertEquals("tel:555777", next(card).getDataString());
		phone(card, R.id.listAllergies, 1).performClick();
		// Pollen has no doctor phone, so its button starts nothing.
		assertNull(next(card));
	}

	@Test
	public void alarmButtonGreyAndDisabledWithoutTelephony() throws Exception {
		ImageButton alarm = (ImageButton) AppStart.accepted().findViewById(R.id.buttonAlarmMain);
		// Without the telephony feature the button is disabled and drawn from karetka_off.
		assertFalse(alarm.isEnabled());
		assertEquals(R.drawable.karetka_off, shadowOf(((BitmapDrawable) alarm.getDrawable()).getBitmap()).getCreatedFromResId());
		shadowOf(AppStart.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		// A card started after the feature is reported enables the button.
		assertTrue(AppStart.accepted().findViewById(R.id.buttonAlarmMain).isEnabled());
	}

	static View popup(ICECardActivity card) {
		card.findViewById(R.id.buttonMenu).performClick();
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Returns null when no popup is showing, as under restricted input.
		return window != null && window.isShowing() ? window.getContentView() : null;
	}

	static Intent next(ICECardActivity card) {
		return shadowOf(card).getNextStartedActivity();
	}

	static void assertOpens(Intent i, Class<?> screen, int mode) {
		assertEquals(screen.getName(), i.getComponent().getClassName());
		assertEquals(mode, i.getIntExtra("selected_mode", -1));
	}

	/** Answers the password check the card asked for and returns what the card opens then. */
	static Intent password(ICECardActivity card, String typed) {
		Intent ask = next(card);
		assertEquals(PasswordActivity.class.getName(), ask.getComponent().getClassName());
		assertEquals(2, ask.getIntExtra("mode", 0));
		// setup shows the check screen so that its field can be filled.
		PasswordActivity check = Robolectric.buildActivity(PasswordActivity.class, ask).setup().get();
		((EditText) check.findViewById(R.id.editPassword_PL)).setText(typed);
		check.findViewById(R.id.buttonOK_PL).performClick();
		assertTrue(check.isFinishing());
		// The check's result is handed back to the card by hand; the card then opens the screen or
		// nothing, so next may return null.
		shadowOf(card).receiveResult(ask, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
		return next(card);
	}

	static View phone(ICECardActivity card, int list, int row) {
		// Child views are indexed from the first visible row.
		return ((ListView) card.findViewById(list)).getChildAt(row).findViewById(R.id.buttonPhone);
	}

	static void exit(ICECardActivity card) {
		// Two presses in quick succession end the card and count a run.
		card.onBackPressed();
		card.onBackPressed();
		assertTrue(card.isFinishing());
	}

	/** Counted runs, each without the rating prompt. */
	static void runs(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			int shown = raters().size();
			exit(AppStart.accepted());
			assertEquals(shown, raters().size());
		}
	}

	/** The rating dialog, checking that it is the n-th shown in this test. */
	static Dialog rater(int n) {
		// ShadowDialog keeps every dialog shown during the test, so n counts rating dialogs across
		// all runs so far.
		List<Dialog> shown = raters();
		assertEquals(n, shown.size());
		return shown.get(n - 1);
	}

	static List<Dialog> raters() {
		List<Dialog> found = new ArrayList<Dialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView text = (TextView) d.findViewById(R.id.text);
			// A rating dialog is recognised by its R.id.text view showing raterMessage.
			if (text != null && text.getText().toString().equals(d.getContext().getString(R.string.raterMessage))) {
				found.add(d);
			}
		}
		return found;
	}
}

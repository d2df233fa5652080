/*
 * Covers the card's first start and how it shows data already in the database. AppStart.launch
 * shows the licence dialog of a fresh install, and AppStart.accepted opens the card past it. The
 * tests then read the dialog's views, the texts PersonalView draws, and the first row each tab's
 * list adapter builds. oldDatabase swaps in a hand-built database of an older version before KData
 * opens it again. drawnTexts and draw are also used by PersonalDataTest.
 */
package com.brimerio.ice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brimerio.ice.data.PersonalView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void freshInstallShowsLicenceOverCard() throws Exception {
		ICECardActivity card = AppStart.launch();
		Dialog licence = AppStart.latestDialog();

		assertTrue(licence.isShowing());
		assertEquals(card.getString(R.string.licenseTitle), text(licence, R.id.textTitle));
		// Buttons A and B accept and decline; the third button is hidden on this dialog.
		assertTrue(text(licence, R.id.text).startsWith("ICE Card - licence agreement"));
		assertEquals(View.GONE, licence.findViewById(R.id.buttonC).getVisibility());
		// Nothing is stored until the user accepts.
		assertFalse(KData.checkLicense());
	}

	@Test
	public void acceptStoresLicenceAndShowsTip() throws Exception {
		ICECardActivity card = AppStart.launch();
		AppStart.latestDialog().findViewById(R.id.buttonA).performClick();
		// A committed fragment transaction runs later on the main thread, so the tip is looked up
		// only after AppStart.idle().
		AppStart.idle();

		assertTrue(KData.checkLicense());
		assertNotNull(card.getSupportFragmentManager().findFragmentByTag("tip_dialog"));
		assertFalse(card.isFinishing());
	}

	@Test
	public void declineClosesCard() throws Exception {
		ICECardActivity card = AppStart.launch();
		AppStart.latestDialog().findViewById(R.id.buttonB).performClick();

		assertTrue(card.isFinishing());
		assertFalse(KData.checkLicense());
	}

	@Test
	public void cardShowsDatabaseOnItsTabs() throws Exception {
		// Weight 154 is stored in pounds; the card shows it as 70 kg, since 154 lb is about 69.9
		// kg.
		long id = KData.createProfile("Anna", "Nowak", "1980-03-15", 154, 170, "A+", "", "", "");
		KProfile prof = KData.fetchProfile(id);
		KData.createContact(prof, "Jan", "555123");
		KData.createDisease(prof, "Asthma", "mild", "Smith", "555777");
		KData.createAllergy(prof, "Penicillin", "", "", "");
		long med = KData.createMedicine(prof, "Ventolin", "", "salbutamol", "0");
		KData.createDose(med, "2", 5, 1, "00:00", 0);

		ICECardActivity card = AppStart.accepted();

		List<String> drawn = drawnTexts((PersonalView) card.findViewById(R.id.personalView));
		assertTrue(drawn.contains("Anna"));
		assertTrue(drawn.contains("Nowak"));
		assertTrue(drawn.contains("Mar 15, 1980"));
		assertTrue(drawn.contains("70 " + card.getString(R.string.labelKG)));
		assertTrue(drawn.contains("170 " + card.getString(R.string.labelCM)));
		// The contacts list is on the first tab, next to PersonalView.
		assertEquals("Jan", rowText(card, R.id.listViewContacts, R.id.viewTitleCSI));

		FrameLayout tabs = (FrameLayout) card.findViewById(R.id.scrollMain);
		// Each tab button replaces the single child of scrollMain with its own layout. With no
		// smoking data stored, button5's tab reads NO, and its button turns selected.
		card.findViewById(R.id.button2).performClick();
		assertNotNull(tabs.getChildAt(0).findViewById(R.id.listDiseases));
		assertEquals("Asthma", rowText(card, R.id.listDiseases, R.id.textName));
		card.findViewById(R.id.button3).performClick();
		assertNotNull(tabs.getChildAt(0).findViewById(R.id.listAllergies));
		assertEquals("Penicillin", rowText(card, R.id.listAllergies, R.id.textName));
		card.findViewById(R.id.button4).performClick();
		assertNotNull(tabs.getChildAt(0).findViewById(R.id.listMedicines));
		assertTrue(rowText(card, R.id.listMedicines, R.id.textView3_MLI).contains("2 puffs"));
		card.findViewById(R.id.button5).performClick();
		assertNotNull(tabs.getChildAt(0).findViewById(R.id.textSmoking_MA));
		assertEquals(card.getString(R.string.stringNO), ((TextView) card.findViewById(R.id.textSmoking_MA)).getText().toString());
		assertTrue(card.findViewById(R.id.button5).isSelected());
		card.findViewById(R.id.button1).performClick();
		assertNotNull(tabs.getChildAt(0).findViewById(R.id.personalView));
		// Going back to button1 brings PersonalView back and leaves one child, so tabs replace
		// each other rather than stack.
		assertEquals(1, tabs.getChildCount());
	}

	@Test
	public void cardShowsUsUnits() throws Exception {
		KData.createProfile("Anna", "Nowak", "1980-03-15", 154, 182, "A+", "", "", "");
		KData.setIsUseUSunits(true);
		ICECardActivity card = AppStart.accepted();

		List<String> drawn = drawnTexts((PersonalView) card.findViewById(R.id.personalView));
		assertTrue(drawn.contains("154 " + card.getString(R.string.labelPD)));
		// 182 cm is 71.65 in, and the card shows 6'0'', that is 72 in.
		assertTrue(drawn.contains("6'0''"));
	}

	/** Puts in place of the app's database one of an old `version`, filled by `fill`. */
	static void oldDatabase(int version, Consumer<SQLiteDatabase> fill) throws Throwable {
		// KData lets go of its current database before the file is deleted; init then opens the
		// hand-built one.
		KData.cleanup();
		File file = AppStart.app().getDatabasePath("ice_database");
		SQLiteDatabase.deleteDatabase(file);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		fill.accept(db);
		// setVersion writes SQLite's user_version, the number an SQLiteOpenHelper compares with
		// its own to decide on an upgrade.
		db.setVersion(version);
		db.close();
		KData.init();
	}

	@Test
	public void oldDatabaseWithoutPhotoStarts() throws Throwable {
		oldDatabase(9, db -> {
			// A version 9 profiles table: photopath is left null and the birthday is day-first,
			// yet the card still draws Mar 15, 1980.
			db.execSQL("create table table_profiles (_id integer primary key autoincrement, name text, surname text, birthday text,"
					+ " weight integer, height integer, bloodtype text, photopath text, user_string text)");
			db.execSQL("insert into table_profiles (name, surname, birthday, weight, height, bloodtype, user_string)"
					+ " values ('Anna', 'Nowak', '15-03-1980', 70, 170, 'A+', '')");
		});

		ICECardActivity card = AppStart.accepted();
		List<String> drawn = drawnTexts((PersonalView) card.findViewById(R.id.personalView));
		assertTrue(drawn.contains("Anna"));
		assertTrue(drawn.contains("Mar 15, 1980"));
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static String rowText(ICECardActivity card, int listId, int textId) {
		ListView list = (ListView) card.findViewById(listId);
		// Builds row 0 straight from the adapter with no view to reuse, so the result does not
		// depend on the list having laid out its rows.
		View row = list.getAdapter().getView(0, null, list);
		return ((TextView) row.findViewById(textId)).getText().toString();
	}

	/** The texts that PersonalView draws, as its canvas receives them. */
	static List<String> drawnTexts(PersonalView view) {
		final List<String> texts = new ArrayList<String>();
		// A Canvas with no bitmap behind it that records each drawText and drops the Matrix
		// drawBitmap, so photos are not drawn.
		draw(view, new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}

			@Override
			public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
			}
		});
		return texts;
	}

	/** Lays the view out at 600x400 and draws it on the canvas. */
	static void draw(View view, Canvas canvas) {
		// Exact 600x400 specs give the same layout in every test, whatever size the view had in
		// its window.
		view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 600, 400);
		view.draw(canvas);
	}
}

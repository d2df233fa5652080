/*
 * Drives the personal data editor from the card under Robolectric. Each test opens
 * ModifyDataActivity the way the card does, types into its fields, presses back to save and hands
 * the editor's result back to the card. It then checks the texts the card's PersonalView draws and
 * the profile that KData holds. The helpers start and open pop the next activity started for a
 * result and build it from that same intent, and handBack answers it; ProfilesTest reuses them.
 * The date picker and photo tests follow the same order: start, answer, hand back.
 */
package com.brimerio.ice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brimerio.ice.data.PersonalView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonalDataTest {

	/** Starts a screen for a result from the activity a, and builds it from the intent a sent. */
	static <T extends Activity> T start(Activity a, Intent i, int requestCode, Class<T> cls) {
		a.startActivityForResult(i, requestCode);
		// open pops the intent that startActivityForResult just queued, so nothing else may be
		// started on a in between.
		return open(a, cls);
	}

	static <T extends Activity> T open(Activity a, Class<T> cls) {
		// Pops the oldest activity that a started for a result, checks that it targets cls, and
		// runs it through create, start and resume with that very intent, so a later handBack can
		// match it.
		Intent sent = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), sent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, sent).setup().get();
	}

	/** The personal data editor, opened as the card's "modify data" menu entry opens it. */
	static ModifyDataActivity edit(ICECardActivity card) {
		// The request code is ICECardActivity.MODIFY_DATA; handBack later makes the card receive
		// the result under it.
		return start(card, new Intent(card, ModifyDataActivity.class), ICECardActivity.MODIFY_DATA, ModifyDataActivity.class);
	}

	/** Hands the finished screen's result back to the activity that started it. */
	static void handBack(Activity from, Activity to) {
		// A result is handed back only from a screen that has finished. Robolectric finds the
		// request code by matching from's intent among those that to started for a result, so from
		// must have been built from that same intent.
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Surname is always Nowak. Name, surname, weight and height are the fields the editor refuses
	 * to save while empty.
	 */
	static void fill(ModifyDataActivity m, String name, String weight, String height) {
		type(m, R.id.editNameMPD, name);
		type(m, R.id.editSurnameMPD, "Nowak");
		type(m, R.id.editWeightMPD, weight);
		type(m, R.id.editHeightMPD, height);
	}

	static List<String> card(ICECardActivity card) {
		// PersonalView draws its texts on its canvas, so they are read from the calls it makes
		// rather than from child views.
		return StartTest.drawnTexts((PersonalView) card.findViewById(R.id.personalView));
	}

	@Test
	public void editSavesOnBackAndCardShowsIt() throws Exception {
		ICECardActivity card = AppStart.accepted();
		ModifyDataActivity m = edit(card);
		fill(m, "Ewa", "70", "165");
		((Spinner) m.findViewById(R.id.spinnerBloodMPD)).setSelection(4);
		// Back saves because every required field is filled, and the toast reports the save.
		m.onBackPressed();

		assertEquals(m.getString(R.string.messageSaveOK), ShadowToast.getTextOfLatestToast());
		handBack(m, card);
		// The birthday was never picked, and the card shows Jan 1, 2001 for it.
		assertTrue(card(card).containsAll(Arrays.asList("Ewa", "Nowak", "Jan 1, 2001", "70 kg", "165 cm", "AB+")));
		KProfile p = KData.fetchCurrentProfile();
		// 70 typed in kilograms is stored as 154, the value in pounds (70 kg is about 154.3 lb),
		// while height stays in centimetres.
		assertEquals(154, p.mWeight);
		assertEquals(165, p.mHeight);
	}

	@Test
	public void emptyFieldShowsItsMessageAndSecondBackLeavesUnsaved() throws Exception {
		ICECardActivity card = AppStart.accepted();
		ModifyDataActivity m = edit(card);
		int[] fields = {R.id.editNameMPD, R.id.editSurnameMPD, R.id.editWeightMPD, R.id.editHeightMPD};
		int[] messages = {R.string.msgInsertName, R.string.msgInsertSurname, R.string.msgInsertWeight, R.string.msgInsertHeight};
		// Each pass presses back with the next required field still empty, expects that field's
		// message and no finish, then fills it. The order is name, surname, weight, height.
		for (int i = 0; i < fields.length; i++) {
			m.onBackPressed();
			assertEquals(m.getString(messages[i]), ShadowToast.getTextOfLatestToast());
			assertFalse(m.isFinishing());
			type(m, fields[i], "1");
			m.lastBackPress = 0; // the next press comes later than three seconds
		}
		// With only the name empty again, the first press shows its message, and the second,
		// coming within three seconds, closes the editor without saving.
		type(m, R.id.editNameMPD, "");
		m.onBackPressed();
		m.onBackPressed();

		assertTrue(m.isFinishing());
		// Nothing was saved: the result is not RESULT_OK and KData still has no profile.
		assertNotEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
		assertEquals(0, KData.fetchAllProfiles().getCount());
	}

	@Test
	public void usUnitsEditFeetAndInchesAndStoreCentimetres() throws Exception {
		// Set before the card opens, so the editor starts in pounds and in feet plus inches.
		KData.setIsUseUSunits(true);
		ICECardActivity card = AppStart.accepted();
		ModifyDataActivity m = edit(card);
		fill(m, "Ewa", "150", "5");
		// editHeight2 holds the inches. 5 ft 10 in is 70 in, or 177.8 cm, and the test expects 177
		// to be stored.
		type(m, R.id.editHeight2, "10");
		m.onBackPressed();
		handBack(m, card);

		assertTrue(card(card).containsAll(Arrays.asList("150 lbs", "5'10''")));
		assertEquals(150, KData.fetchCurrentProfile().mWeight);
		assertEquals(177, KData.fetchCurrentProfile().mHeight);
		// Reopening the editor converts back: 177 cm shows again as 5 and 10, and the weight of
		// 150 is unchanged.
		m = edit(card);
		assertEquals("150", text(m, R.id.editWeightMPD));
		assertEquals("5", text(m, R.id.editHeightMPD));
		assertEquals("10", text(m, R.id.editHeight2));
	}

	@Test
	public void birthdayIsPickedOnDatePick() throws Exception {
		// Stored birthdays use the yyyy-MM-dd form, and the editor passes the current one to the
		// picker as its birthday extra.
		KData.createProfile("Anna", "Nowak", "1980-03-15", 154, 170, "A+", "", "", "");
		ICECardActivity card = AppStart.accepted();
		ModifyDataActivity m = edit(card);
		m.findViewById(R.id.buttonPickMPD).performClick();
		DatePickActivity d = open(m, DatePickActivity.class);
		assertEquals("1980-03-15", d.getIntent().getStringExtra("birthday"));
		DatePicker picker = (DatePicker) d.findViewById(R.id.datePickerDP);
		// DatePicker months count from 0, so March is 2 and the updateDate below sets January 5.
		assertEquals(2, picker.getMonth());
		picker.updateDate(1975, 0, 5);
		// a day typed into its field is taken on OK without leaving the field
		EditText day = (EditText) picker.findViewById(android.content.res.Resources.getSystem().getIdentifier("day", "id", "android"))
				.findViewById(android.content.res.Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"));
		// Focus stays on the day field while the 9 replaces the 5, so the picker has not yet taken
		// it when OK is clicked.
		day.requestFocus();
		day.setText("9");
		d.findViewById(R.id.buttonOK_DP).performClick();

		// The result carries the date in the same yyyy-MM-dd form as the extra the picker was
		// given.
		assertEquals("1975-01-09", shadowOf(d).getResultIntent().getStringExtra("birthday"));
		handBack(d, m);
		assertEquals("Jan 9, 1975", text(m, R.id.viewBirthMPD));
		// A second picker built from the same intent and cancelled returns RESULT_CANCELED with no
		// data intent.
		d = Robolectric.buildActivity(DatePickActivity.class, d.getIntent()).setup().get();
		d.findViewById(R.id.buttonCancel_DP).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(d).getResultCode());
		assertNull(shadowOf(d).getResultIntent());
		// Back saves the picked birthday, which then reaches the card.
		m.onBackPressed();
		handBack(m, card);
		assertTrue(card(card).contains("Jan 9, 1975"));
	}

	@Test
	public void pickedPhotoIsScaledStoredAndDrawnOnCard() throws Exception {
		// AsyncTask work now runs on the calling thread, so the photo is decoded and scaled in
		// place, and AppStart.idle below flushes what it posts back.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ICECardActivity card = AppStart.accepted();
		ModifyDataActivity m = edit(card);
		m.findViewById(R.id.imageViewMPD).performClick();
		Intent pick = shadowOf(m).getNextStartedActivityForResult().intent;
		// Tapping the photo asks for any image through ACTION_PICK.
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());

		// A 1600x800 red PNG. Halving gives 800x400, then 400x200; one more step would give
		// 200x100, whose longer side falls below 320.
		Bitmap photo = Bitmap.createBitmap(1600, 800, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// a provider's stream may tell less than its length as available
		byte[] bytes = png.toByteArray();
		shadowOf(m.getContentResolver()).registerInputStream(uri, new SequenceInputStream(
				new ByteArrayInputStream(bytes, 0, 100), new ByteArrayInputStream(bytes, 100, bytes.length - 100)));
		// The pick result carries only the content URI, so the editor must read the image through
		// the content resolver registered above.
		shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		AppStart.idle();
		// Once an image is set, the textPhoto hint is hidden.
		assertEquals(View.GONE, m.findViewById(R.id.textPhoto).getVisibility());
		fill(m, "Ewa", "70", "165");
		m.onBackPressed();
		handBack(m, card);

		// Halved while a side stays at least the screen's shorter side (320 px here): 400x200.
		Bitmap stored = BitmapFactory.decodeStream(KData.getProfilePictureStream(KData.mCurrentID));
		assertEquals(400, stored.getWidth());
		assertEquals(200, stored.getHeight());
		// The centre pixel is still red after scaling and storing.
		assertTrue(Color.red(stored.getPixel(200, 100)) > 200);
		// The card draws the stored photo at its stored size, not rescaled again.
		Bitmap drawn = drawnBitmaps(card.findViewById(R.id.personalView)).get(0);
		assertEquals(400, drawn.getWidth());
		assertEquals(200, drawn.getHeight());
	}

	/** The bitmaps a view draws, laid out at 600x400. */
	static List<Bitmap> drawnBitmaps(View view) {
		// Only the Matrix overload of drawBitmap is recorded, and drawText is dropped. The card's
		// photo is expected as the first bitmap this overload receives.
		final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
		StartTest.draw(view, new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
			}

			@Override
			public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
				bitmaps.add(bitmap);
			}
		});
		return bitmaps;
	}
}

/*
 * Drives the wallpaper maker end to end under Robolectric. open walks from the ICE card through
 * Settings to WallpaperActivity, and pickContact and pickImage then make the two choices a band
 * button needs. Tests check the button labels, the progress dialog and toast for each band, the
 * wallpaper bitmap's size and darkened rows, and the messages shown when a choice is missing or
 * the picture cannot be read.
 */
package com.brimerio.ice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {

	/** Card, its Settings menu entry, Settings' buttonCreateWall. */
	static WallpaperActivity open() throws Exception {
		// Seeds one profile whose contact is Jan at 555123, which contactChosenFromProfileList
		// expects as the text of the contact button.
		KData.createContact(KData.fetchProfile(KData.createProfile("Anna", "Nowak", "", 0, 0, "", "", "", "")), "Jan", "555123");
		ICECardActivity card = AppStart.accepted();
		// Robolectric records activity starts but does not launch them, so Settings is built from
		// the intent the card's menu item started for result, and WallpaperActivity likewise from
		// the intent Settings' button started.
		shadowOf(card).clickMenuItem(ICECardActivity.MENU_SETTINGS_ID);
		Activity settings = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(card).getNextStartedActivityForResult().intent).setup().get();
		settings.findViewById(R.id.buttonCreateWall).performClick();
		// AsyncTask background work now runs inline on the calling thread, so bandGoesWhereAsked
		// can see the progress dialog still showing until it idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return Robolectric.buildActivity(WallpaperActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
	}

	static void pickContact(WallpaperActivity wall) {
		wall.findViewById(R.id.buttonContact).performClick();
		AppStart.idle();
		DialogFragment d = (DialogFragment) wall.getSupportFragmentManager().findFragmentByTag("contacts_dialog");
		ListView list = (ListView) d.getDialog().findViewById(R.id.listContacts);
		list.performItemClick(null, 0, list.getItemIdAtPosition(0));
		AppStart.idle();
	}

	static void pickImage(WallpaperActivity wall, Uri uri) {
		wall.findViewById(R.id.buttonImage).performClick();
		IntentForResult pick = shadowOf(wall).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		// Returns the picked URI through onActivityResult as if a gallery had chosen it.
		shadowOf(wall).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	static Bitmap wallpaper() {
		// Null when no system wallpaper has been set, which
		// missingChoicesOrUnreadablePictureMakeNothing relies on.
		return shadowOf(WallpaperManager.getInstance(AppStart.app())).getBitmap(WallpaperManager.FLAG_SYSTEM);
	}

	static String click(WallpaperActivity wall, int id) {
		wall.findViewById(id).performClick();
		AppStart.idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void contactChosenFromProfileList() throws Exception {
		WallpaperActivity wall = open();
		pickContact(wall);

		assertEquals("Jan\n555123", ((Button) wall.findViewById(R.id.buttonContact)).getText().toString());
		assertNull(wall.getSupportFragmentManager().findFragmentByTag("contacts_dialog"));
	}

	@Test
	public void imagePickedFromGallery() throws Exception {
		WallpaperActivity wall = open();
		pickImage(wall, Uri.parse("content://media/external/images/media/7"));

		assertEquals(wall.getString(R.string.labelImgSelected), ((Button) wall.findViewById(R.id.buttonImage)).getText().toString());
	}

	@Test
	public void bandGoesWhereAsked() throws Exception {
		Bitmap white = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		white.eraseColor(Color.WHITE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		white.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/8");
		// a provider's stream may tell less than its length as available
		byte[] bytes = png.toByteArray();
		// Each open of media 8 gets a fresh stream of the PNG split into a 50-byte head and the
		// rest, so available() reports only the head's 50 bytes rather than the full length.
		shadowOf(AppStart.app().getContentResolver()).registerInputStreamSupplier(uri, () -> new SequenceInputStream(
				new ByteArrayInputStream(bytes, 0, 50), new ByteArrayInputStream(bytes, 50, bytes.length - 50)));

		WallpaperActivity wall = open();
		pickContact(wall);
		pickImage(wall, uri);
		int[] buttons = {R.id.buttonTop, R.id.buttonCenter, R.id.buttonBottom};
		// Pass p clicks top, centre, then bottom, each pass overwriting the previous wallpaper.
		for (int p = 0; p < 3; p++) {
			wall.findViewById(buttons[p]).performClick();
			Dialog progress = AppStart.latestDialog();
			assertTrue(progress.isShowing());
			assertTrue(progress.findViewById(R.id.progressBar) != null);
			AppStart.idle();
			assertFalse(progress.isShowing());
			assertEquals(wall.getString(R.string.msgWallCreatedOK), ShadowToast.getTextOfLatestToast());

			Bitmap b = wallpaper();
			int w = wall.getWindowManager().getDefaultDisplay().getWidth();
			int h = wall.getWindowManager().getDefaultDisplay().getHeight();
			assertEquals(w, b.getWidth());
			assertEquals(h, b.getHeight());
			// Rows near the top, middle and bottom; for a display 470 pixels high they are 1, 235
			// and 468, and only row p should be dark.
			int[] rows = {1, h / 2, h - 2};
			for (int k = 0; k < 3; k++) {
				// the picture is white; the semi-dark band darkens its rows
				assertEquals("band " + p + " row " + rows[k], k == p, Color.red(b.getPixel(1, rows[k])) < 128);
			}
		}
	}

	@Test
	public void missingChoicesOrUnreadablePictureMakeNothing() throws Exception {
		WallpaperActivity wall = open();
		// With no contact chosen the activity asks for one; once a contact is chosen but no image,
		// it asks for an image.
		assertEquals(wall.getString(R.string.msgSelectContact), click(wall, R.id.buttonTop));
		pickContact(wall);
		assertEquals(wall.getString(R.string.msgSelectImage), click(wall, R.id.buttonCenter));
		pickImage(wall, Uri.parse("content://media/external/images/media/9"));
		// No stream supplier is registered for media 9, unlike media 8, and the test expects the
		// failure toast and no wallpaper.
		assertEquals(wall.getString(R.string.msgWallCreatedFailed), click(wall, R.id.buttonBottom));
		assertNull(wallpaper());
	}
}

/*
 * Builds a wallpaper from a picked picture and one contact of the current profile. The contact
 * button opens ContactsDialog, whose callback loads that contact's name and number, and the image
 * button starts a picker whose result supplies the picture's Uri. Each position button calls
 * create, which needs both choices before it starts a WallpaperCreator. That task shows a progress
 * dialog, draws the stretched picture and a text band on a worker thread, sets the result as the
 * system wallpaper and reports the outcome in a toast.
 */
package com.brimerio.ice;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Wallpaper creator (opened from Settings): the picked picture with a band holding the ICE text
 * and the name and number of one contact of the current profile.
 */
public class WallpaperActivity extends FragmentActivity implements ContactsDialog.OnContactSelectedListener {

	Button buttonContact;
	Button buttonImage;
	
	/**
	 * These stay null until a contact is picked; create checks mName alone, since
	 * onContactSelected sets both together.
	 */
	String mName = null;
	String mNumber = null;
	Uri mImageUri = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KData.updateLocalization(this);
		setContentView(R.layout.wallpaper_layout);
		
		buttonContact = (Button)findViewById(R.id.buttonContact);
		buttonImage = (Button)findViewById(R.id.buttonImage);
	}
	
	public void onWallClick(View v) {
		switch(v.getId()) {
		case R.id.buttonContact:
			ContactsDialog d = new ContactsDialog();
			d.show(getSupportFragmentManager(), "contacts_dialog");
			break;
		case R.id.buttonImage:
			Intent i = new Intent(Intent.ACTION_PICK);
			i.setType("image/*");
			startActivityForResult(i, IDS.REQUEST_GET_PHOTO);
			break;
		case R.id.buttonTop:
			create(0);
			break;
		case R.id.buttonCenter:
			create(1);
			break;
		case R.id.buttonBottom:
			create(2);
			break;
		}
	}
	
	/**
	 * The contact is checked before the image, so with neither chosen only the contact message
	 * shows. A new task is made for each press, since an AsyncTask can be executed only once.
	 */
	private void create(int position) {
		if(mName == null) {
			Toast.makeText(this, R.string.msgSelectContact, Toast.LENGTH_SHORT).show();
		} else if(mImageUri == null) {
			Toast.makeText(this, R.string.msgSelectImage, Toast.LENGTH_SHORT).show();
		} else {
			new WallpaperCreator(position).execute();
		}
	}
	
	@Override
	public void onContactSelected(long contactID) {
		Cursor c = KData.fetchContact(contactID);
		// An unknown id gives an empty cursor, which leaves the earlier contact and button text in
		// place; the cursor is closed either way.
		if(c.moveToFirst()) {
			mName = c.getString(c.getColumnIndex("fieldA"));
			mNumber = c.getString(c.getColumnIndex("fieldB"));
			buttonContact.setText(mName + "\n" + mNumber);
		}
		c.close();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// RESULT_OK is required, so backing out of the picker keeps the previous image.
		if(requestCode == IDS.REQUEST_GET_PHOTO && resultCode == RESULT_OK) {
			mImageUri = data.getData();
			buttonImage.setText(R.string.labelImgSelected);
		}
	}
	
	private class WallpaperCreator extends AsyncTask<Void, Void, Boolean> {
		Dialog progress = new Dialog(WallpaperActivity.this);
		/** 0 puts the band at the top, 1 in the centre, 2 at the bottom. */
		int mPosition;
		
		public WallpaperCreator(int position) {
			mPosition = position;
		}
		
		@Override
		protected void onPreExecute() {
			progress.setTitle(R.string.msgCreatingWallpaper);
			progress.setContentView(R.layout.wall_dialog);
			// The dialog can't be cancelled, so it stays up until onPostExecute dismisses it.
			progress.setCancelable(false);
			progress.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			int w = getWindowManager().getDefaultDisplay().getWidth();
			int h = getWindowManager().getDefaultDisplay().getHeight();
			try {
				InputStream stream = getContentResolver().openInputStream(mImageUri);
				// Read to the end: a provider's available() may be less than the whole picture.
				ByteArrayOutputStream read = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				for (int n; (n = stream.read(chunk)) > 0; )
					read.write(chunk, 0, n);
				byte[] imageBuffer = read.toByteArray();
				stream.close();
				// Any exception here or below, such as an unreadable Uri, ends the task with false
				// and the failure toast.
				Bitmap picture = KData.getScaledBitmap(new ByteArrayInputStream(imageBuffer), w, h);
				
				Bitmap wall = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(wall);
				// The destination is the whole display, so the picture is stretched to fill it and
				// its aspect ratio is not kept.
				canvas.drawBitmap(picture, null, new Rect(0, 0, w, h), null);
				
				// The band is four lines high and holds three lines of text.
				int line = h / 16;
				// With h = 800, line is 50 and the band is 200 high; top is 0, 300 or 600 for
				// positions 0, 1 and 2, so the band touches the top edge, sits centred, or ends at
				// the bottom edge.
				int top = (h - 4 * line) * mPosition / 2;
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(getResources().getColor(R.color.text_bg_semi_dark));
				canvas.drawRect(0, top, w, top + 4 * line, paint);
				paint.setColor(Color.WHITE);
				paint.setTextSize(line * 3 / 4);
				paint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(getString(R.string.textInCase), w / 2, top + line * 5 / 4, paint);
				canvas.drawText(mName, w / 2, top + line * 9 / 4, paint);
				canvas.drawText(mNumber, w / 2, top + line * 13 / 4, paint);
				
				// This replaces the system wallpaper from the worker thread; onPostExecute then
				// shows the result on the main thread.
				WallpaperManager.getInstance(WallpaperActivity.this).setBitmap(wall);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			progress.dismiss();
			if(result) {
				Toast.makeText(WallpaperActivity.this, R.string.msgWallCreatedOK, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(WallpaperActivity.this, R.string.msgWallCreatedFailed, Toast.LENGTH_SHORT).show();
			}
		}
	}
}

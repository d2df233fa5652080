/*
 * Edits a personal profile (name, surname, height, weight, birth date, blood type, address and
 * photo) and saves it through KData when the user presses back. onCreate picks a metric or US
 * layout, works out which profile to edit from the launching intent, and fills the views through
 * updateLabels. Birth date, address and photo come back from DatePickActivity, AddressActivity and
 * the system image picker through onActivityResult. A picked photo is read, scaled, rotated and
 * recompressed by the ImageLoader task into the shared imageBuffer, which both the display code
 * and accept() read. mBirthDay, mAddress and imageBuffer are carried across recreation in the
 * saved instance state.
 */
package com.brimerio.ice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ModifyDataActivity extends Activity {
	
	EditText editName;
	EditText editSurname;
	EditText editHeight;
	EditText editHeight2;
	EditText editWeight;
	
	TextView viewBirth;
	
	ImageView imageView;
	TextView textPhoto;
	
	Button buttonPick;
	
	Spinner  spinnerBlood;
	
	/**
	 * Profile being edited; when it is null, accept() creates a new profile instead of updating
	 * one.
	 */
	KProfile mProfile;
	KDateFormatter dateFormatter;
	
	int mYear  = 2000;
	int mMonth = 1;
	int mDay   = 1;
	/**
	 * Birth date as a yyyy-MM-dd string, the form KDateFormatter parses and DatePickActivity is
	 * sent and returns; this default is shown until a profile or the picker replaces it.
	 */
	String mBirthDay = "2001-01-01";
	String mAddress  = "";
	
	/**
	 * Encoded photo bytes, empty when there is no photo; written by updateLabels, the saved state
	 * and ImageLoader, and stored with the profile by accept().
	 */
	byte [] imageBuffer = new byte[0];
	
	/**
	 * Spinner entries in order; accept() indexes this array with the selected position, and
	 * updateLabels maps a stored blood type back to its position.
	 */
	String bloodTypes[] = {"A+", "A-", "B+", "B-", "AB+", "AB-", "0+", "0-", "----"};
	
	/**
	 * Time in milliseconds of the last back press whose save failed; starting at 0 means the first
	 * press tries to save.
	 */
	long lastBackPress = 0;
	/**
	 * Window in milliseconds in which a second back press leaves without saving.
	 */
	int  exitToastTime = 3000;
	
	/**
	 * True when KData reports US units; it selects the layout with a second height field (feet and
	 * inches) and the conversion branch in accept().
	 */
	boolean mUS = false;
	
	/**
	 * Kept so onDestroy can cancel a load that is still running; progress is created by
	 * ImageLoader and dismissed either here or by the task.
	 */
	ImageLoader asyncImageLoader = null;
	ProgressDialog progress  = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		
		KData.updateLocalization(this);
		
		dateFormatter = new KDateFormatter();
		
		mUS = KData.isUseUSunits(this);
        
		// Only the US layout has editHeight2, so it is looked up only here; in metric mode it
		// stays null and each use of it is guarded by mUS.
		if (mUS) {
			setContentView(R.layout.modify_personal_data_us);
			editHeight2  = (EditText)findViewById(R.id.editHeight2);
		} else {
			setContentView(R.layout.modify_personal_data);
		}
	
		editName     = (EditText)findViewById(R.id.editNameMPD);
		editSurname  = (EditText)findViewById(R.id.editSurnameMPD);
		editHeight   = (EditText)findViewById(R.id.editHeightMPD);
		editWeight   = (EditText)findViewById(R.id.editWeightMPD);
		
		viewBirth    = (TextView)findViewById(R.id.viewBirthMPD);
		
		imageView    = (ImageView)findViewById(R.id.imageViewMPD);
		textPhoto    = (TextView)findViewById(R.id.textPhoto);
		
		buttonPick   = (Button)findViewById(R.id.buttonPickMPD);
		
		buttonPick.setOnClickListener(btnListener);
		
		spinnerBlood = (Spinner) findViewById(R.id.spinnerBloodMPD);
		fillSpinner();
		
		setBithView();
		
		// The current profile is the default, new_profile clears it, and an id extra wins over
		// both. If no profile has that id, finish() is requested but the rest of onCreate still
		// runs with mProfile null, so updateLabels fills nothing.
		mProfile = KData.fetchCurrentProfile();
		
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	boolean new_profile = extras.getBoolean("new_profile", false);
        	
        	if (new_profile) {
        		mProfile = null;
        	}
        	
            if (extras.containsKey("id")) {
            	mProfile = KData.fetchProfile(extras.getLong("id"));
            	if (mProfile == null) {
            		finish(); //In this case we must quit...
            	}
            }
        }
		
		// The saved birthday read below overrides the one updateLabels takes from the profile, and
		// the photo bytes come from the saved state instead of KData.
		updateLabels((savedInstanceState != null ? false : true)); //We don't want load image or other data on rotation
		
		if (savedInstanceState != null) {
			mAddress    = savedInstanceState.getString("address");
			imageBuffer = savedInstanceState.getByteArray("photo_data");
			
			// Only the hint text is hidden here; the image itself is drawn in
			// onWindowFocusChanged.
			if (imageBuffer != null && imageBuffer.length > 0) {
				textPhoto.setVisibility(View.GONE);
			}
			
			String birth = savedInstanceState.getString("birthday");
			if (birth != null) {
				mBirthDay = birth;
				setBithView();
			}
		}
	}
	
	/**
	 * Shows mBirthDay in the locale's medium date style; a value that does not parse shows an
	 * empty label.
	 */
	private void setBithView() {
		viewBirth.setText(dateFormatter.getFormattedDate(mBirthDay));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These three values live only in fields, not in views, so they must be carried across a
		// configuration change; onCreate reads them back.
		outState.putString("address",    mAddress);
		outState.putByteArray("photo_data", imageBuffer);
		outState.putString("birthday",   mBirthDay);
		
		super.onSaveInstanceState(outState);
	}
	
	//Choose photo...
	public void omImageClick(View view) {
		Intent getPIcture = new Intent(Intent.ACTION_PICK);  
		getPIcture.setType("image/*");
		
		startActivityForResult(getPIcture, IDS.REQUEST_GET_PHOTO);
	}
	
	
	@Override
	public void onBackPressed() {
		
		// The first press, or one made more than exitToastTime after the last failed save, tries
		// accept() and closes on success; on failure it records the time. For example, after a
		// failed save at t=10000, a press at t=12000 finds 10000 < 9000 false and leaves through
		// super.onBackPressed without saving.
		if (lastBackPress < System.currentTimeMillis() - exitToastTime) {
			if (accept())
				finish();
			else
				lastBackPress = System.currentTimeMillis();
		} else {
			super.onBackPressed();
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// DatePickActivity returns the chosen date under the birthday key, in the same string form
		// it was sent.
		if (requestCode == IDS.REQUEST_GET_BIRTHDATE && resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				mBirthDay = extras.getString("birthday");
				setBithView();
			}
			
		} else if (requestCode == IDS.REQUEST_GET_PHOTO && resultCode == RESULT_OK) {
			// REQUEST_GET_PHOTO comes from omImageClick. The image is read and recompressed off the
			// UI thread by ImageLoader.
			Uri imageUri = data.getData();
			
			asyncImageLoader = new ImageLoader(this, imageUri);
			asyncImageLoader.execute();
			
		} else if (requestCode == IDS.REQUEST_GET_ADDRESS && resultCode == RESULT_OK) {
			// The address stays only in the field; it reaches the database when accept() saves the
			// profile.
			mAddress = data.getStringExtra("address");
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Redraws the photo from imageBuffer whenever the window regains focus, for example after
		// returning from a picker or after rotation, because getScaledBitmap needs imageView's
		// laid-out size; without bytes the placeholder drawable is shown.
		if (hasFocus) {
			ByteArrayInputStream stream = new ByteArrayInputStream(imageBuffer);
        	
        	if (stream != null && stream.available() > 1) {
        		imageView.setImageBitmap(getScaledBitmap(stream));
        	} else {
        		imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.null_photo));
        	}
		}
	}
	
	//When page is destroyed
	@Override
	protected void onDestroy() {
		//We need to cancel all image loading work...
		if (progress != null && progress.isShowing())
			progress.dismiss();
		
		// cancel(true) may interrupt doInBackground; ImageLoader.onCancelled then dismisses the
		// dialog if it is still showing.
		if (asyncImageLoader != null && !asyncImageLoader.getStatus().equals(AsyncTask.Status.FINISHED))
			asyncImageLoader.cancel(true);
		
		imageBuffer = null;
		
		super.onDestroy();
	}

	//Menu
	@Override
    public boolean onPrepareOptionsMenu (Menu menu) {
		// The menu holds only the edit address item, which onOptionsItemSelected opens.
		menu.clear();
		menu.add(0, Menu.FIRST, 0, R.string.menuEditAddress);
		
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item opens AddressActivity with the current address; the edited address
		// returns as REQUEST_GET_ADDRESS.
		Intent myIntent = new Intent(this, AddressActivity.class);
		myIntent.putExtra("address", mAddress);
		startActivityForResult(myIntent, IDS.REQUEST_GET_ADDRESS);
		
		return true;
	}

	View.OnClickListener btnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the date button is handled; clicks on other views do nothing.
			switch (v.getId()) {
				case R.id.buttonPickMPD :
					showDatePicker();
					break;
				default:
			}
		}
	};
	
	//Fills spinners...
	private void fillSpinner() {
		ArrayAdapter<String> blood_data = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, bloodTypes);
		
		blood_data.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spinnerBlood.setAdapter(blood_data);
	}
	
	private void showDatePicker() {
		Intent request = new Intent(this, DatePickActivity.class);
		
		request.putExtra("birthday", mBirthDay);
		
		startActivityForResult(request, IDS.REQUEST_GET_BIRTHDATE);
	}
	
	//Updates all...
	private void updateLabels(boolean loadPhoto) {
		// For a new profile nothing is filled, so the layout defaults and the default mBirthDay
		// stay.
		if (mProfile != null) {
			editName.setText(mProfile.mName);
			editSurname.setText(mProfile.mSurname);
			mBirthDay = mProfile.mBirthDate;
			setBithView();
			
			// Weight is shown in the chosen unit system, and in US mode the height is split into
			// feet and inches across two fields.
			if (mUS) {
				editWeight.setText(String.valueOf(mProfile.getWeight(mUS)));
				
				editHeight.setText(String.valueOf(mProfile.getFoots()));
				editHeight2.setText(String.valueOf(mProfile.getInches()));
				
			} else {
				editWeight.setText(String.valueOf(mProfile.getWeight(mUS)));
				editHeight.setText(String.valueOf(mProfile.getHeight()));
			}
			
			mAddress = mProfile.mAddress;
			
			// available() on a ByteArrayInputStream is its remaining byte count, so a single read
			// fills imageBuffer with the whole stored picture.
			if (loadPhoto) {
				ByteArrayInputStream stream = KData.getProfilePictureStream(mProfile.mID);
				
				if (stream != null) {
					try {
						imageBuffer = new byte[stream.available()];
						stream.read(imageBuffer);
						
						textPhoto.setVisibility(View.GONE);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					System.out.println("NO PHOTO");
				}
			}
			
			// Maps the stored blood type to its spinner position; a value that is not in
			// bloodTypes, or is null, leaves position 0 (A+).
			int blood = 0;
			for (int i = 0; i < bloodTypes.length; i++) {
				if (bloodTypes[i].equals(mProfile.mBloodType)) {
					blood = i;
				}
			}
			spinnerBlood.setSelection(blood);
		}
	}
	
	/**
	 * Returns true only when a profile was created or updated. Empty fields are checked in the
	 * order name, surname, weight, height, then the inches field in US mode, each with its own
	 * toast; an entry that is not an integer makes it return false with no message.
	 */
	private boolean accept() {
		boolean correct = true;//Ok... now we must check all edit texts etc...
		
		String name 	= editName.getText().toString();
		String surname 	= editSurname.getText().toString();
		String birth 	= mBirthDay;
		String blood 	= bloodTypes[spinnerBlood.getSelectedItemPosition()];
		String weight 	= editWeight.getText().toString();
		String height 	= editHeight.getText().toString();
		
		Toast information = null;
		if (name.length() < 1) {
			information = Toast.makeText(this, R.string.msgInsertName, Toast.LENGTH_SHORT);
			information.show();
			
			return false;
		} else if (surname.length() < 1) {
			information = Toast.makeText(this, R.string.msgInsertSurname, Toast.LENGTH_SHORT);
			information.show();
			
			return false;
		} else if (weight.length() < 1) {
			information = Toast.makeText(this, R.string.msgInsertWeight, Toast.LENGTH_SHORT);
			information.show();
			
			return false;
		} else if (height.length() < 1) {
			information = Toast.makeText(this, R.string.msgInsertHeight, Toast.LENGTH_SHORT);
			information.show();
			
			return false;
		} else if (mUS) {
			if (editHeight2.getText().toString().length() < 1) {
				information = Toast.makeText(this, R.string.msgInsertHeight, Toast.LENGTH_SHORT);
				information.show();
				
				return false;
			}
		}
		
		int intHeight = 0;
		int intWeight = 0;
		
		try {
			// US example: 5 ft 10 in gives (int)(152.4 + 25.4) = 177, and the weight is kept as
			// typed. Metric example: 70 gives (int)(70 / 0.4535f) = 154, and the height is kept as
			// typed.
			if (mUS) { //We must convert everything to kg/cm...
				intWeight = Integer.parseInt(weight);
				
				int height_1 = Integer.parseInt(height);
				int height_2 = Integer.parseInt(editHeight2.getText().toString());
				
				intHeight = (int)(height_1 * 30.48f + height_2 * 2.54f);
			} else {
				intWeight = (int)(Integer.parseInt(weight) / 0.4535f);
				intHeight = Integer.parseInt(height);				
			}
		} catch(Exception e) {
			correct = false;
		}
		
		if (correct) {
			if (mProfile == null) {//We will create new profile and save to DB...
				// createProfile returns the new row id; the picture is stored under it only when
				// the id is positive, and any value below 1 counts as a failure.
				long ret = KData.createProfile(name, surname, birth, intWeight, intHeight, blood, "", "", mAddress);
				
				if (ret > 0)
					KData.updateProfilePicturesData(imageBuffer, ret);
				
				if (ret < 1) {
					information = Toast.makeText(this, R.string.errorSaveToDatabase, Toast.LENGTH_SHORT);
					information.show();
				
					return false;
				} else {
					information = Toast.makeText(this, R.string.messageSaveOK, Toast.LENGTH_SHORT);
					information.show();
					
					setResult(RESULT_OK);
					
					return true;
				}
			} else {
				mProfile.mName 		= name;
				mProfile.mSurname 	= surname;
				mProfile.mBirthDate = birth;
				mProfile.mWeight 	= intWeight;
				mProfile.mHeight 	= intHeight;
				mProfile.mBloodType = blood;
				// The photo itself is passed separately as imageBuffer below; the path field is
				// cleared.
				mProfile.mPhotoPath = "";
				mProfile.mAddress 	= mAddress;
				
				boolean ret = KData.updateProfile(mProfile);
				// The picture is written whatever updateProfile returns; only the profile result
				// decides the toast and the return value.
				KData.updateProfilePicturesData(imageBuffer, mProfile.mID);
				
				if (ret) {
					information = Toast.makeText(this, R.string.messageSaveOK, Toast.LENGTH_SHORT);
					information.show();
					
					setResult(RESULT_OK);
					
					return true;
				} else {//Something wrong happened... 
					information = Toast.makeText(this, R.string.errorUpdateToDatabase, Toast.LENGTH_SHORT);
					information.show();
					
					return false;
				}
			}
		} else {
			return false;
		}
	}

	/*****		Image loader		*****/
	private class ImageLoader extends AsyncTask<Void, Void, Void> {
		/**
		 * Rotation in degrees from MediaStore, -1 when the provider reports none, or 0 when no uri
		 * was given; it is read in the constructor, which runs on the UI thread.
		 */
		int orientation = 0;
		Uri mainUri;
		Context mContext;
		
		public ImageLoader(Context context, Uri uri) {
			if (uri != null) {
				mainUri = uri;
				
				orientation = getImageOrientation(context, uri);
			}
			
			// Stored in the activity's progress field so that onDestroy can also dismiss it.
			progress = new ProgressDialog(context);
			// Not cancelable, so the edits cannot be saved while the image is still being read.
			progress.setCancelable(false);
			
			mContext = context;
		}
		
		@Override
		protected void onPreExecute() {
			progress.setMessage(mContext.getString(R.string.messageLoadingImage));
			progress.show();	
		}

		/**
		 * Runs off the UI thread and replaces imageBuffer, which onPostExecute then reads on the
		 * UI thread.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try (InputStream stream = getContentResolver().openInputStream(mainUri)) {
				// Read to the end, since available() may report less than the whole stream for
				// content providers. A read failure leaves the buffer as it was.
				ByteArrayOutputStream read = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				for (int n; (n = stream.read(chunk)) > 0; )
					read.write(chunk, 0, n);
				imageBuffer = read.toByteArray();
				
				scaleAndRotateData(orientation);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Shows whatever imageBuffer holds once the task ends: the processed JPEG, the raw
			// bytes if scaling failed, or the earlier photo if reading failed.
			if (imageBuffer != null && imageBuffer.length > 0) {
				ByteArrayInputStream stream = new ByteArrayInputStream(imageBuffer);
				
				if (stream != null && stream.available() > 0) {
					imageView.setImageBitmap(getScaledBitmap(stream));
					textPhoto.setVisibility(View.GONE);
				}
			}

			if (progress != null && progress.isShowing()) //We need to close the dialog...
				progress.dismiss();
			
			
		}
		
		@Override
		protected void onCancelled() {
			if (progress != null && progress.isShowing()) //We need to close the dialog...
				progress.dismiss();
			
			super.onCancelled();
		}
		
		/**
		 * Queries the orientation column for the picked image; a null cursor or a row count other
		 * than one yields -1.
		 */
		private int getImageOrientation(Context context, Uri uri) {
			Cursor cursor = null;
			int ret = -1;
			
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
			
			if (cursor == null) //Provider gave no orientation data
				return ret;
			
			if (cursor.getCount() != 1) {
				cursor.close();
			} else {
				if (cursor.moveToFirst()) ret = cursor.getInt(0);
				
				cursor.close();
			}
			
			return ret;
		}
		
		private void scaleAndRotateData(int rotation) {
			final WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			// The target edge is the display's shorter side, at least 100 pixels, and it is passed
			// to KData.getScaledBitmap as both the width and the height bound.
			int size = Math.min(windowManager.getDefaultDisplay().getWidth(), windowManager.getDefaultDisplay().getHeight());
			
			System.out.println("Readed bytes: "+imageBuffer.length);

			if (size < 100) {
				size = 100;
				System.out.println("ImageLoader: Size problem!");
			}
			
			if (imageBuffer != null && imageBuffer.length > 0) {//Bitmap decoder...
				try {
					ByteArrayInputStream stream = new ByteArrayInputStream(imageBuffer);
					Bitmap bitmap = KData.getScaledBitmap(stream, size, size);
					
					// Uses the field value rather than the rotation parameter; the two are the
					// same value. -1 (unknown) is not a rotation.
					if (orientation > 0) {// rotate..
						Matrix mat = new Matrix();
						mat.postRotate(orientation);
					
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
					}
					
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					// On success imageBuffer ends up as a JPEG at quality 90; any exception leaves
					// the bytes read from the picker in place.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
					
					imageBuffer = os.toByteArray();
					
					stream.close();
					os.close();
				} catch (Exception e) {
					
				}
				System.out.println("Output bytes: "+imageBuffer.length);
			}
		}
	}
	
	/**
	 * Decodes a down-sampled bitmap that fits imageView. A bounds-only pass reads the image size,
	 * then inSampleSize doubles while half the current size still reaches the view on either axis.
	 * For example, 2000x1500 into 300x300 goes to 1000x750 (2) and 500x375 (4); then 250 and 187
	 * are both below 300, so a scale of 4 decodes about 500x375.
	 */
	private Bitmap getScaledBitmap(ByteArrayInputStream stream) {
		if (stream != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds   = true;
			
			// mark and reset bring the stream back to its start for the second decode;
			// ByteArrayInputStream ignores the mark limit.
			stream.mark(0);
			
			BitmapFactory.decodeStream(stream, null, options);//Here we just read bounds...
			
			int r_width  = imageView.getWidth();
			int r_height = imageView.getHeight();
			
			// Before layout the view reports 0, and with 0 the loop condition would stay true even
			// once the size reached 0, so a floor of 10 keeps the loop finite.
			if (r_width < 10)
				r_width = 10;
			if (r_height < 10)
				r_height = 10;
				
			int scale = 1;
			int tmp_width  = options.outWidth;
			int tmp_height = options.outHeight;
			
			while (tmp_height / 2 >= r_height || tmp_width / 2 >= r_width) {
				tmp_width  /= 2;
				tmp_height /= 2;
				
				scale *= 2;
			}
			
			BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
			scaledOptions.inSampleSize = scale;
			
			stream.reset();
			
			return BitmapFactory.decodeStream(stream, null, scaledOptions);
		}
		
		return BitmapFactory.decodeResource(getResources(), R.drawable.null_photo); 
	}
	
	/*****		Date formatter		*****/
	private class KDateFormatter {
		/**
		 * Parses the stored yyyy-MM-dd form; dateFormatter renders it in the device locale's
		 * medium style.
		 */
		SimpleDateFormat parseFormatter;
		DateFormat  	 dateFormatter;
		
		public KDateFormatter() {
			parseFormatter = new SimpleDateFormat("yyyy-MM-dd");
			dateFormatter  = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
		}
		
		/**
		 * Returns an empty string when the input does not parse; for example, 2001-01-01 becomes
		 * Jan 1, 2001 in a US English locale.
		 */
		public String getFormattedDate(String date) {
			Date parsedDate;
			String ret = "";
			try {
				parsedDate = parseFormatter.parse(date);
				ret = dateFormatter.format(parsedDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			return ret;
		}
	}
}

/*
 * Draws a personal profile card with a photo, name, surname, birth date, weight, height and blood
 * type. setProfile fills the display strings from a KProfile, or resets them to placeholders, and
 * then requests layout. onLayout loads and scales the profile picture for the current size. onDraw
 * places the picture and the text by screen orientation, shrinking the detail font until the rows
 * fit. loadStrings re-reads the localized labels and reformats weight and height in US or metric
 * units; init runs it, so the unit suffixes exist before setProfile uses them.
 */
package com.brimerio.ice.data;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.brimerio.ice.KData;
import com.brimerio.ice.KProfile;
import com.brimerio.ice.R;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PersonalView extends View {
	
	/**
	 * Decoded in onLayout; until the first layout it is null, and drawPersonBitmap then decodes
	 * the default picture itself.
	 */
	Bitmap mBitmapPerson = null;
	
	String labelBirth = "";
	String labelWeight = "";
	String labelHeight = "";
	String labelBloodType = "";
	String labelNoPhoto = "";
	String labelCM = "";
	String labelKG = "";
	String labelPD = "";
	/**
	 * -1 means no profile is set; onLayout passes this ID to KData.getProfilePictureStream.
	 */
	long mProfileID = -1;
	String personName = "<Name>";
	String personSurname = "<Surname>";
	/**
	 * "---" is shown while no profile is set or when the birth date cannot be parsed.
	 */
	String personBirth = "---";
	String personWeight = "---";
	String personHeight = "---";
	String personBloodType = "---";
	KProfile mProfile = null;
	
	public PersonalView(Context context, AttributeSet attrs, int defStyle) 
	{
	    super(context, attrs, defStyle);
	    init(context);
	}

	public PersonalView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	    init(context);
	}

	public PersonalView(Context context) 
	{
	    super(context);
	    init(context);
	}
	
	Context mContext;
	Paint mTextBoldPaint;
	Paint mTextPaint;
	Paint mPaintBitmap;
	Paint testBluePaint;
	int mWidth,mHeight;
	
	/**
	 * The two text paints differ only in the bold typeface; their text sizes are set on every draw
	 * rather than here.
	 */
	public void init(Context context)
	{
		mContext = context;
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setStyle(Style.FILL);
		mTextPaint.setStrokeWidth(1);
		mTextPaint.setTextAlign(Align.LEFT);
		
		mTextBoldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextBoldPaint.setColor(Color.BLACK);
		mTextBoldPaint.setStyle(Style.FILL);
		mTextBoldPaint.setStrokeWidth(1);
		mTextBoldPaint.setTextAlign(Align.LEFT);
		mTextBoldPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		mPaintBitmap = new Paint();
		mPaintBitmap.setAntiAlias(true);
		mPaintBitmap.setDither(true);
		mPaintBitmap.setFilterBitmap(true);
		
		testBluePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		testBluePaint.setColor(Color.BLUE);
		
		personName = mContext.getString(R.string.labelName);
		personSurname = mContext.getString(R.string.labelSurname);
		
		loadStrings();
	}
	
	/**
	 * Rebuilds weight and height from the current KData.isUseUSunits setting; birth date and blood
	 * type are left unchanged. postInvalidate lets this be called off the UI thread.
	 */
	public void loadStrings()
	{
		labelBirth = mContext.getString(R.string.labelBirth);
		labelWeight = mContext.getString(R.string.labelWaga_);
		labelHeight = mContext.getString(R.string.labelWzrost_);
		labelBloodType = mContext.getString(R.string.labelBloodType);
		labelNoPhoto = mContext.getString(R.string.labelNoPhoto);
		labelCM = mContext.getString(R.string.labelCM);
		labelKG = mContext.getString(R.string.labelKG);
		labelPD = mContext.getString(R.string.labelPD);

		// Without a profile, only name and surname are reset; the other person fields keep
		// whatever they held.
		if (mProfile == null) {
			personName = mContext.getString(R.string.labelName);
			personSurname = mContext.getString(R.string.labelSurname);
		} else {
			if (KData.isUseUSunits(mContext)) {
				personWeight = String.valueOf(mProfile.getWeight(true))  + " " + labelPD;
				// Feet and inches are joined with ' and '', so getFoots 5 and getInches 11 give
				// "5'11''".
				personHeight = String.valueOf(mProfile.getFoots()) + 
						"\'" + String.valueOf(mProfile.getInches()) + "\'\'"; 
			} else {
				personWeight = String.valueOf(mProfile.getWeight(false)) + " " + labelKG;
				personHeight = String.valueOf(mProfile.getHeight()) + " " + labelCM;
			}
		}

		this.postInvalidate();
	}
	
	public void setProfile(KProfile profile)
	{
		mProfile = profile;
		if (profile != null) {
			personName = profile.mName;
			personSurname = profile.mSurname;
			try {
				 String date = profile.mBirthDate;
				 // The stored date must match yyyy-MM-dd and is re-rendered in the default
				 // locale's medium style, e.g. "1990-03-07" becomes "Mar 7, 1990" under US
				 // English; any exception falls back to "---".
				 SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
				 Date dateObj = dateFormat1.parse(date);
				 DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
				 personBirth = df.format(dateObj);
			} catch (Exception e) {
				e.printStackTrace();
				personBirth = "---";
			}
			personBloodType = profile.mBloodType;
			// onLayout reads this ID to fetch the picture, which is why requestLayout follows.
			mProfileID = profile.mID;
			
			if (KData.isUseUSunits(mContext)) {
				personWeight = String.valueOf(profile.getWeight(true))  + " " + labelPD;
				personHeight = String.valueOf(profile.getFoots()) + 
						"\'" + String.valueOf(profile.getInches()) + "\'\'"; 
			} else {
				personWeight = String.valueOf(profile.getWeight(false)) + " " + labelKG;
				personHeight = String.valueOf(profile.getHeight()) + " " + labelCM;
			}

		} else {
			personName = mContext.getString(R.string.labelName);
			personSurname = mContext.getString(R.string.labelSurname);
			personBirth = "---";
			personWeight = "---";
			personHeight = "---";
			personBloodType = "---";
			mProfileID = -1;
		}
		// Forces a layout pass, so onLayout reloads the picture for the new mProfileID before the
		// redraw.
		requestLayout();
		this.postInvalidate();
	}
	
	private void rebuildProfileStrings()
	{

	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		mWidth = right - left;
		mHeight = bottom - top;
		
		int size = 0;
		// Picture side is 70% of the shorter side in portrait and all of it in landscape, matching
		// onDraw; a 400x600 portrait view gives 280.
		if (this.mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) 
			size = (int) (0.7f * Math.min(mWidth, mHeight));
		else
			size = (int) (1.0f * Math.min(mWidth, mHeight));
		// A size of 0 or 1, as before the view is measured, skips scaling and uses the default
		// drawable.
		if (size > 1) {
			ByteArrayInputStream stream = KData.getProfilePictureStream(mProfileID);
			if (stream != null) {
				mBitmapPerson = KData.getScaledBitmap(stream, size, size);
			} else {
				// load from resources
				mBitmapPerson = BitmapFactory.decodeResource(getResources(), R.drawable.default_user);
			}
		} else {
			System.out.println("size < 1! " + size);
			mBitmapPerson = BitmapFactory.decodeResource(getResources(), R.drawable.default_user);
		}
		
		super.onLayout(changed, left, top, right, bottom);
	}

	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		
		int size = 0;
		// In portrait, name and surname fill the top 30% of the height, and the picture and
		// details share the rest side by side.
		if (this.mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			size = (int) (0.7f * Math.min(mWidth, mHeight));
		
			// tS1 is 15% and tS2 about 9.3% of the height; for a height of 600 that is 90 and 56,
			// with name and surname baselines at 67.5 and 157.5.
			int tS1 = (int)(0.3 * mHeight * 0.5);
			int tS2 = (int)(0.7 * mHeight * 0.133333);
			// The picture box runs from (0, 0.3h) to (size, h), e.g. (0,180)-(280,600), and the
			// detail column starts at x = size.
			drawPersonBitmap(canvas, 0,(int) (0.3f * mHeight), size, mHeight);
			// draw name surname text
			mTextBoldPaint.setTextSize(tS1);
			canvas.drawText(personName, 0, tS1 * 0.75f, mTextBoldPaint);
			canvas.drawText(personSurname, 0, tS1 * 1.75f, mTextBoldPaint);
			
			// drawTexts draws nothing and returns false when the rows are too wide, so the detail
			// size drops by one per try; the loop gives up once either size falls below 2.
			while (!drawTexts(canvas, mWidth, mWidth - size,size, (int) (0.3f * mHeight), tS2, (int) (0.7f * mHeight)))
			{
				tS1--;
				tS2--;
				if (tS1 < 2 || tS2 < 2)
				{
					System.out.println("ICE: Error drawing PersonalView");
					break;
				}
			}
			
		} else {
			
			// In landscape, the picture is a square of the shorter side at the top left, and all
			// text goes to its right.
			size = (int) (1.0f * Math.min(mWidth, mHeight));
			int tS1 = (int)(0.3 * mHeight * 0.5);
			int tS2 = (int)(0.7 * mHeight * 0.133333);
			drawPersonBitmap(canvas, 0, 0, size, size);
			mTextBoldPaint.setTextSize(tS1);
			mTextPaint.setTextSize(tS2);
			
			// measure labels birth weight,height...
			float sizeLbirth = mTextPaint.measureText(labelBirth);
			float sizeLweight = mTextPaint.measureText(labelWeight);
			float sizeLheigth = mTextPaint.measureText(labelHeight);
			float sizeLblood = mTextPaint.measureText(labelBloodType);
			
			float maxLabelsSize = Math.max(sizeLbirth, Math.max(Math.max(sizeLweight, sizeLheigth),sizeLblood));
			// Name and surname are indented by a tenth of this margin, which is 0.8 times the
			// widest label at the detail size.
			float margin = 0.8f * maxLabelsSize;
			
			// draw name surname text
			canvas.drawText(personName, size + 0.1f * margin, tS1 * 0.75f, mTextBoldPaint);
			canvas.drawText(personSurname, size + 0.1f * margin, tS1 * 1.75f, mTextBoldPaint);		
			// first draw the texts
			// if they don't fit, shrink them until they fit
			while (!drawTexts(canvas, mWidth, mWidth - size,size, (int) (0.3f * mHeight), tS2, (int) (0.7f * mHeight)))
			{
				tS1--;
				tS2--;
				if (tS1 < 2 || tS2 < 2)
				{
					System.out.println("ICE: Error drawing PersonalView");
					break;
				}
			}
			
		}
	}

	
	/**
	 * Needs the widest label plus the widest value plus a gap of 35% of the widest label to fit
	 * avWidth. For example, widths of 100 and 120 need 255 px. The birth value is left out of that
	 * width because it sits on its own row under its label. Row baselines are 1.25, 2.75, 4.25,
	 * 5.75 and 7.25 text sizes below startY.
	 */
	private boolean drawTexts(Canvas canvas,int maxWidth,int avWidth, int startX, int startY, int textSize, int avHeight)
	{
		mTextPaint.setTextSize(textSize);
		mTextBoldPaint.setTextSize(textSize);
		
		// measure labels birth weight,height...
		float sizeLbirth = mTextPaint.measureText(labelBirth);
		float sizeTbirth = mTextPaint.measureText(personBirth);
		float sizeLweight = mTextPaint.measureText(labelWeight);
		float sizeTweight = mTextPaint.measureText(personWeight);
		float sizeLheigth = mTextPaint.measureText(labelHeight);
		float sizeTheigth = mTextPaint.measureText(personHeight);
		float sizeLblood = mTextPaint.measureText(labelBloodType);
		float sizeTblood = mTextPaint.measureText(personBloodType);
		
		float maxLabelsSize = Math.max(sizeLbirth, Math.max(Math.max(sizeLweight, sizeLheigth),sizeLblood));
		float maxDateSize = Math.max(Math.max(sizeTweight, sizeTheigth),sizeTblood);
		float margin = 0.35f * maxLabelsSize;
		
		if ((maxLabelsSize + maxDateSize + margin > avWidth))
			return false;
		
		// The value column starts after the widest label plus the gap.
		float realMargin = margin + maxLabelsSize;
		
		canvas.drawText(labelBirth, startX + 0.1f * margin, startY + 1.25f * textSize, mTextPaint);
		canvas.drawText(labelWeight, startX + 0.1f * margin, startY + 4.25f * textSize, mTextPaint);
		canvas.drawText(labelHeight, startX + 0.1f * margin, startY + 5.75f * textSize, mTextPaint);
		canvas.drawText(labelBloodType, startX + 0.1f * margin, startY + 7.25f * textSize, mTextPaint);
		
		// With realMargin 135, widest value 120 and birth width 150, the birth date starts at
		// startX + 52.5.
		canvas.drawText(personBirth, startX + (realMargin + maxDateSize - sizeTbirth) / 2, startY + 2.75f * textSize, mTextBoldPaint);
		canvas.drawText(personWeight, startX + realMargin, startY + 4.25f * textSize, mTextBoldPaint);
		canvas.drawText(personHeight, startX + realMargin, startY + 5.75f * textSize, mTextBoldPaint);
		canvas.drawText(personBloodType, startX + realMargin, startY + 7.25f * textSize, mTextBoldPaint);
		
		
		return true;
	}
	
	
	
	
	/**
	 * The arguments are corner coordinates, not a width and height. ScaleToFit.CENTER keeps the
	 * aspect ratio and centres the picture, so a 200x100 bitmap in a 280x420 box is scaled by 1.4
	 * to 280x140 and sits 140 px below the top.
	 */
	public void drawPersonBitmap(Canvas c, int x0, int y0, int x1, int y1)
	{
		Bitmap bitmap;
		if (mBitmapPerson != null)
			bitmap = mBitmapPerson;
		else
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_user);
			
		RectF bitmapRectf = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF screenRectF = new RectF(x0, y0, x1, y1);
		Matrix matrix = new Matrix();
		matrix.setRectToRect(bitmapRectf, screenRectF, Matrix.ScaleToFit.CENTER);
		
		c.drawBitmap(bitmap, matrix, mPaintBitmap);
	}
}

/*
 * Stores the ice app's data in one SQLite database with three tables: profiles, datasets and
 * doses. Each dataset row belongs to a profile through profile_id. Its tag says whether it is a
 * contact, allergy, disease or medicine, and all four kinds share the generic columns fieldA to
 * fieldD under different key aliases. Each dose row belongs to a medicine row through data_id. A
 * caller builds the adapter with a Context and must call open() before any other instance method,
 * because open() sets the shared mDb handle through the nested helper that creates or upgrades the
 * schema. Create methods give new rows a position derived from the current largest id, list
 * methods sort by that position, and update and delete methods address rows by _id.
 */
package com.brimerio.ice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import com.brimerio.ice.data.DoseData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Simple database access helper class. Defines the basic CRUD operations for
 * the profiles, datasets (contacts, allergies, diseases, medicines) and doses
 * of the ice application.
 */
public class KDbAdapter {

	public static final String KEY_NAME = "name";
	public static final String KEY_BIRTHDAY = "birthday";
	public static final String KEY_WEIGHT = "weight";
	public static final String KEY_HEIGHT = "height";
	public static final String KEY_BLOODTYPE = "bloodtype";
	public static final String KEY_PHOTOPATH = "photopath";
	public static final String KEY_USER_STRING = "user_string";
	/**
	 * One physical column carries several meanings. fieldA holds a contact's name or a dataset's
	 * name, and fieldB holds a phone number or a note. fieldC holds a doctor's name or a
	 * medicine's active substance. fieldD holds a doctor's phone or, for medicines, the _id of a
	 * linked disease or allergy. Only the tag column tells which meaning applies to a given row.
	 */
	public static final String KEY_CONTACTS_NAME = "fieldA";
	public static final String KEY_CONTACTS_NUMBER = "fieldB";
	public static final String KEY_DATA_NAME = "fieldA";
	public static final String KEY_DATA_NOTE = "fieldB";
	public static final String KEY_DOCTOR_NAME = "fieldC";
	public static final String KEY_ACT_SUBS = "fieldC";
	public static final String KEY_DOSE = "dose";
	public static final String KEY_DOCTOR_PHONE = "fieldD";
	public static final String KEY_FIELD_A = "fieldA";
	public static final String KEY_FIELD_B = "fieldB";
	public static final String KEY_FIELD_C = "fieldC";
	/**
	 * For medicine rows in databases older than version 13, fieldD held the dose text; the upgrade
	 * moves that text into table_doses and then sets fieldD to 0.
	 */
	public static final String KEY_FIELD_D = "fieldD";
	/**
	 * Every fetchAll, lookup and upgrade query that reads datasets filters on this column, so a
	 * row's tag decides which lists it appears in.
	 */
	public static final String KEY_TAG = "tag";
	public static final String KEY_SURNAME = "surname";
	public static final String KEY_DATA_ID = "data_id"; // id of the medicine
														// dataset a dose
														// belongs to
	public static final String KEY_PROFILE_ID = "profile_id"; // id of the
																// profile a
																// dataset
																// belongs to
	public static final String KEY_ROW_ID = "_id";
	public static final String KEY_HOME_LONGITUDE = "longitude";
	public static final String KEY_HOME_LATITUDE = "latitude";
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_POSITION = "position";
	public static final String KEY_PIC_DATA = "picture_data";
	public static final String KEY_TIME = "time";
	public static final String KEY_DAY_PART = "day_part";
	public static final String KEY_TYPE = "type";
	public static final String KEY_DAYS_IN_WEEK = "daysInWeek";
	/**
	 * Values written into the tag column to separate the kinds of rows that share table_datasets.
	 */
	public static final String TAG_CONTACT = "contact";
	public static final String TAG_ALLERGY = "allergy";
	public static final String TAG_DISEASE = "disease";
	public static final String TAG_MEDICINE = "medicine";
	public static final String TAG_INSTRUCTION = "instruction";

	private static final String TABLE_DATASETS = "table_datasets";
	private static final String TABLE_PROFILES = "table_profiles";
	private static final String TABLE_DOSES = "table_doses";

	
	/**
	 * Both handles are set by open(). Every instance method other than the constructor reads
	 * mHelper or mDb, so calling one before open() throws a NullPointerException.
	 */
	private DatabaseHelper mHelper;
	private SQLiteDatabase mDb;
	

	private static final String DATABASE_NAME = "ice_database";
	/**
	 * When this number is higher than the one stored in the file, the helper calls onUpgrade with
	 * the stored number, and that number selects which conversion steps run.
	 */
	public static final int DATABASE_VERSION = 13;

	/**
	 * Every create statement uses "if not exists", so createTable can run on a database that
	 * already has the table; upgradeTable relies on this for its first call.
	 */
	private static final String DATABASE_CREATE_DATASETS_IF_NOT_EXISTS =
			"create table if not exists " + TABLE_DATASETS + " ("
        + KEY_ROW_ID + " integer primary key autoincrement, "
        + KEY_PROFILE_ID + " integer not null, " // references to a specific profile by value from KEY_ROW_ID in a profile, the profile holds this dataset
        + KEY_FIELD_A + " text, "
        + KEY_FIELD_B + " text, "
        + KEY_FIELD_C + " text, "
        + KEY_FIELD_D + " text, "
        + KEY_TAG + " text, "
        + KEY_POSITION + " integer" //sort order
        + ")";
	
	/**
	 * picture_data holds JPEG bytes written by copyImagesData or updateProfilesPictureData.
	 * fetchProfile and fetchAllProfiles leave it out, and getProfilePictureData reads it on its
	 * own.
	 */
	private static final String DATABASE_CREATE_PROFILES_IF_NOT_EXISTS =
			"create table if not exists " + TABLE_PROFILES + " ("
        + KEY_ROW_ID + " integer primary key autoincrement, "
        + KEY_NAME + " text, "
        + KEY_SURNAME + " text, "
        + KEY_BIRTHDAY + " text, "        
        + KEY_WEIGHT + " integer, "
        + KEY_HEIGHT + " integer,"
        + KEY_BLOODTYPE + " text, "
        + KEY_PHOTOPATH + " text, "
        + KEY_USER_STRING + " text, "
        + KEY_ADDRESS + " text, "
        + KEY_HOME_LONGITUDE + " text, "
        + KEY_HOME_LATITUDE + " text, "
        + KEY_PIC_DATA + " blob, "
        + KEY_POSITION + " integer"
        + ")";
	
	/**
	 * Each row is one scheduled intake of a medicine. day_part and time say when it is taken, type
	 * is a quantity type index, and position orders the rows returned by fetchAllDosesForMed.
	 */
	private static final String DATABASE_CREATE_DOSES_IF_NOT_EXISTS =
			"create table if not exists " + TABLE_DOSES + " ("
		        + KEY_ROW_ID + " integer primary key autoincrement, "
		        + KEY_DATA_ID + " integer not null, " // references to a medicine table_datasets
		        + KEY_DOSE + " text, "
		        + KEY_TYPE + " integer, "
		        + KEY_DAY_PART + " integer, "
		        + KEY_TIME + " text, "
		        + KEY_DAYS_IN_WEEK + " integer, "
		        + KEY_POSITION + " integer" //sort order
		        + ")";


	/**
	 * Kept so open() can build the helper and getDiseasesForMeds can load its label string.
	 */
	private final Context mCtx;

	/**
	 * Opens ice_database at DATABASE_VERSION. The getWritableDatabase call in open() runs onCreate
	 * for a new file or onUpgrade when the stored version is lower.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Builds all three tables with their current columns; a fresh database needs no data
		 * conversion.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE_PROFILES_IF_NOT_EXISTS);
			db.execSQL(DATABASE_CREATE_DATASETS_IF_NOT_EXISTS);
			db.execSQL(DATABASE_CREATE_DOSES_IF_NOT_EXISTS);
		}

		/**
		 * The tables are rebuilt first so that the columns and the table the conversions write to
		 * already exist: picture_data, position and table_doses. Each conversion is gated on the
		 * old version, so an upgrade from version 9 runs all four blocks in order, while one from
		 * 12 runs only the dose block.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			upgradeTable(db, TABLE_PROFILES);
			upgradeTable(db, TABLE_DATASETS);
			upgradeTable(db, TABLE_DOSES);
			
			if(oldVersion < 10) copyImagesData(db);
			
			if(oldVersion < 11) convertToPounds(db);
			
			if(oldVersion < 12) convertDateAddPosition(db);
			
			// Keep these two steps in this order. convertDoseTextToTable reads the dose text from
			// fieldD, and convertOldDoseToAilmentID then overwrites fieldD with 0 on every
			// medicine, which would destroy the text if it ran first.
			if(oldVersion < 13) {
				System.out.println("Converting doses text to table rows");
				convertDoseTextToTable(db);
				
				System.out.println("Inserting ailment id to medicines");
				convertOldDoseToAilmentID(db);
				
			}
			
		}
		
		/**
		 * Brings one table to the current schema while keeping its data. Example: an old profiles
		 * table without position and picture_data gives a column list of only its old columns. The
		 * table is renamed to temptable_profiles and recreated with the new columns. Rows are then
		 * copied over the shared columns, leaving the new ones null. Columns that only the old
		 * table had are lost when the temp table is dropped. A table that did not exist is created
		 * by the first createTable call, and the copy then moves zero rows.
		 */
		public void upgradeTable(SQLiteDatabase db, String tableName)
		{
			String tempName = "temp" + tableName;
			
	        // create the new table and get available fields
	        createTable(db, tableName);
	        // This is read before the rename. The first createTable only acts when the table is
	        // missing, so for an existing table this list holds the old columns.
	        List<String> colums = getColumns(db, tableName);
	
	        // backup table (SQLite style!)
	        db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + tempName);
	
	        // create new table and get available fields
	        createTable(db, tableName);
	
	        // get intersecting columns
	        colums.retainAll(getColumns(db, tableName));
	
	        // restore the data
	        String cols = join(colums);
	        // The same list names both the target and the source columns, so each value lands in
	        // the column of the same name. Because _id is among them, the ids that datasets and
	        // doses refer to are preserved.
	        db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from %s", tableName, cols, cols, tempName));
	   
	        // remove the temp table
	        db.execSQL("DROP TABLE " + tempName);
		}
		
		
		/**
		 * Runs the create statement that matches the table name; any other name runs nothing.
		 */
		public void createTable(SQLiteDatabase db, String tableName)
		{
			if(tableName.equals(TABLE_PROFILES)) db.execSQL(DATABASE_CREATE_PROFILES_IF_NOT_EXISTS);
			else if(tableName.equals(TABLE_DATASETS)) db.execSQL(DATABASE_CREATE_DATASETS_IF_NOT_EXISTS);
			else if(tableName.equals(TABLE_DOSES)) db.execSQL(DATABASE_CREATE_DOSES_IF_NOT_EXISTS);
		}
		
		
		/**
		 * Column names come from the cursor's metadata, so they are available even when the table
		 * has no rows, and limit 1 keeps the query short. The names are wrapped in a new ArrayList
		 * because the fixed-size list from Arrays.asList cannot be shrunk by retainAll in
		 * upgradeTable.
		 */
		public List<String> getColumns(SQLiteDatabase db, String tableName) {
		    List<String> list = null;

		    Cursor c = db.rawQuery("select * from " + tableName + " limit 1", null);
		    if (c != null) {
		        list = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
		        c.close();
		    }

		    return list;
		}
		
		/**
		 * Joins the names with commas and no spaces: [_id, name, surname] gives
		 * "_id,name,surname", and an empty list gives an empty string.
		 */
		public String join(List<String> list) {
		    StringBuffer buf = new StringBuffer();
		    int count = list.size();

		    for (int i = 0; i < count; i++) {
		        if (i != 0) {
		            buf.append(",");
		        }
		        buf.append(list.get(i));
		    }

		    return buf.toString();
		}
		
		/**
		 * Moves each profile's photo from the file named in photopath into picture_data as a
		 * scaled JPEG, then sets photopath to an empty string. The path is kept and no blob is
		 * written when the file is missing or scaling returns null. An exception for one profile
		 * is printed and the loop moves on to the next profile.
		 */
		private void copyImagesData(SQLiteDatabase db)
		{
			Cursor c = db.query(TABLE_PROFILES, new String[] {
	                KEY_ROW_ID, KEY_PHOTOPATH }, null, null, null, null,
	                null);
			
			if(c != null)
			{			
				while(c.moveToNext())
				{
					String filepath = c.getString(c.getColumnIndex(KEY_PHOTOPATH));
					long id = c.getLong(c.getColumnIndex(KEY_ROW_ID));
					
					System.out.println("Upgrading images data for user with id: " + id);
					
					// A profile with no photo has a null photopath and nothing to move.
					if(filepath == null) continue;
					File file = new File(filepath);
					if(file.exists() == false) {
						System.out.println("Profile picture file not found!");
						continue;
					}
					
					try {
						byte[] byteImage = getScaledImageData(filepath);
						
						if(byteImage != null)
						{
							ContentValues values = new ContentValues();					
							values.put(KEY_PIC_DATA, byteImage);
							values.put(KEY_PHOTOPATH, "");					
							db.update(TABLE_PROFILES, values, KEY_ROW_ID + "=" + id, null);
						}
						else
						{
							System.out.println("Scaling picture error!");
						}
					}
					catch (Exception e1) {
						e1.printStackTrace();
					}					
				}				
				c.close();
			}
		}
		
		private byte[] getScaledImageData(String filepath)
		{
			try {								
				FileInputStream stream = new FileInputStream(filepath);				

				// The whole file goes into one buffer sized by available(). That buffer is then
				// wrapped in a stream for KData.getScaledBitmap, with 500 and 500 as the size
				// arguments.
				byte[] buffer = new byte[stream.available()];
				stream.read(buffer);
				stream.close();
				ByteArrayInputStream bais = new ByteArrayInputStream(buffer);													

				Bitmap bitmap = KData.getScaledBitmap(bais, 500, 500);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The bitmap is re-encoded as JPEG at quality 90. Any exception while reading,
				// scaling or compressing falls into the empty catch, so the method returns null,
				// which copyImagesData prints as a scaling error.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
				byte[] bytes = bos.toByteArray();
								
				bais.close();
				bos.close();
				
				return bytes;
			}
			catch(Exception e) {
				
			}
			return null;
		}
		
		/**
		 * Rewrites every profile's weight in place by dividing by 0.4535 and truncating. For
		 * example, a stored 70 becomes (int)(70 / 0.4535) = (int)154.35 = 154.
		 */
		private void convertToPounds(SQLiteDatabase db)
		{
			Cursor c = db.query(TABLE_PROFILES, new String[] {
	                KEY_ROW_ID, KEY_WEIGHT }, null, null, null, null,
	                null);
			
			if(c != null)
			{				
				while(c.moveToNext())
				{
					int weight = c.getInt(c.getColumnIndex(KEY_WEIGHT));
					int weight_new = (int) (weight / 0.4535);
					long id = c.getLong(c.getColumnIndex(KEY_ROW_ID));
					
					ContentValues values = new ContentValues();
					values.put(KEY_WEIGHT, weight_new);
					db.update(TABLE_PROFILES, values, KEY_ROW_ID + "=" + id, null);
				}				
				c.close();
			}
		}
		
		/**
		 * Passes every profile's birthday through convertToNewDate. It also sets each profile's
		 * and each dataset's position equal to its own _id, so the position-ordered lists keep the
		 * earlier id order; for example, profile 5 gets position 5.
		 */
		private void convertDateAddPosition(SQLiteDatabase db)
		{
			Cursor c = db.query(TABLE_PROFILES, new String[] {
	                KEY_ROW_ID, KEY_BIRTHDAY }, null, null, null, null,
	                null);
			
			if(c != null)
			{				
				while(c.moveToNext())
				{
					String birth = c.getString(c.getColumnIndex(KEY_BIRTHDAY));
					String new_date = convertToNewDate(birth);
					long id = c.getLong(c.getColumnIndex(KEY_ROW_ID));
					
					ContentValues values = new ContentValues();
					values.put(KEY_BIRTHDAY, new_date);
					values.put(KEY_POSITION, (int)id);
					db.update(TABLE_PROFILES, values, KEY_ROW_ID + "=" + id, null);
				}				
				c.close();
			}
			
			Cursor sets = db.query(TABLE_DATASETS, new String[] {
	                KEY_ROW_ID, KEY_POSITION }, null, null, null, null,
	                null);
			
			if(sets != null)
			{
				while(sets.moveToNext())
				{
					ContentValues values = new ContentValues();
					long id = sets.getLong(sets.getColumnIndex(KEY_ROW_ID));
					
					values.put(KEY_POSITION, (int)id);
					db.update(TABLE_DATASETS, values, KEY_ROW_ID + "=" + id, null);
				}
				sets.close();
			}			
		}
		
		/**
		 * Reverses the three dash-separated parts, so "31-12-1980" becomes "1980-12-31". A string
		 * that does not split into exactly three parts is returned unchanged. A null date makes
		 * split throw, and the catch then lets the method return null.
		 */
		private String convertToNewDate(String date)
		{
			String ret = date;
			try
			{
				String[] array = date.split("-");
				if(array.length == 3)
				{
					ret = array[2] + "-" + array[1] + "-" + array[0];
				}
			}
			catch(Exception e)
			{
				System.out.println("Error converting data! " + date);
			}
			
			return ret;
		}
		
		/**
		 * Expands the dose text that each medicine row holds in fieldD into table_doses rows keyed
		 * by that medicine's _id. Columns are read by index, which matches the projection order
		 * _id, tag, fieldD.
		 */
		private void convertDoseTextToTable(SQLiteDatabase db)
		{
			Cursor c = db.query(TABLE_DATASETS, new String[] {
	                KEY_ROW_ID, KEY_TAG, KEY_FIELD_D }, KEY_TAG + "='" + TAG_MEDICINE + "'", null, null, null,
	                null);
			
			while(c.moveToNext())
			{				
				String doseText = c.getString(2);
				long data_id = c.getLong(0);
				addDoseToDb(db, doseText, data_id);
			}
			c.close();
		}
		
		
		/**
		 * Sets fieldD to 0 on every medicine row. This links each medicine to id 0, the same id
		 * that getDiseasesForMeds gives its leading "none" row. The updated row count is only
		 * printed.
		 */
		private void convertOldDoseToAilmentID(SQLiteDatabase db)
		{
			ContentValues values = new ContentValues();
			values.put(KEY_FIELD_D, 0);
			int count = db.update(TABLE_DATASETS, values, KEY_TAG + " ='" + TAG_MEDICINE+"'", null);
			System.out.print("convertOldDoseToAilmentID - converted rows count: "+count);
		}
		
		
		/**
		 * Parses text of the form count#daysInWeek or count#daysInWeek#dose#typeName. Only exactly
		 * four parts supply a dose and a type; otherwise the dose is "0" and the type 0. For
		 * example, "3#7" inserts three rows with daysInWeek 7: morning, afternoon and evening. No
		 * rows are inserted for fewer than two parts, a count of zero or less, or a non-numeric
		 * count or daysInWeek, because parse exceptions are swallowed.
		 */
		private void addDoseToDb(SQLiteDatabase db, String doseText, long data_id)
		{
			String[] array = doseText.split("#");
			if(array.length >= 2)
			{
				try {
					int razy_dziennie = Integer.parseInt(array[0]);
					int daysInWeek = Integer.parseInt(array[1]);
					
					String dose = "0";
					int type = 0;
					if(array.length == 4)
					{
						dose = array[2];					
						// The fourth part is a type name, which KData.getQtyTypeIndexByName turns
						// into the integer stored in the type column.
						type = KData.getQtyTypeIndexByName(array[3]);
					}
					
					// Counts of one to three are stored as parts of the day, all with time "00:00".
					// Larger counts get explicit clock times with DAY_NONE.
					if(razy_dziennie > 0)
					{
						if(razy_dziennie == 1)
						{
							insertDose(db, data_id, dose, type, DoseData.DAY_MORNING, "00:00", daysInWeek);
						}
						else if(razy_dziennie == 2)
						{
							insertDose(db, data_id, dose, type, DoseData.DAY_MORNING, "00:00", daysInWeek);
							insertDose(db, data_id, dose, type, DoseData.DAY_EVENING, "00:00", daysInWeek);
						}
						else if(razy_dziennie == 3)
						{
							insertDose(db, data_id, dose, type, DoseData.DAY_MORNING, "00:00", daysInWeek);
							insertDose(db, data_id, dose, type, DoseData.DAY_AFTERNOON, "00:00", daysInWeek);
							insertDose(db, data_id, dose, type, DoseData.DAY_EVENING, "00:00", daysInWeek);
						}
						else // more then three times
						{
							addManyDoses(db, razy_dziennie, data_id, dose, type, daysInWeek);
						}
					}
				} catch (Exception e) {
				}
			}
		}	
		
		/**
		 * Spreads count doses over the day. The first dose is fixed at 06:00 and the last at
		 * 22:00, and the count-2 doses between them are placed by stepping a calendar forward by
		 * the rounded interval 16/(count-1) hours. Example with count 4: ileF = 5.33 and ile = 5,
		 * so the rows fall at 06:00, 11:00, 16:00 and 22:00. Count 5 gives an exact step of 4, so
		 * the rows fall at 06:00, 10:00, 14:00, 18:00 and 22:00.
		 */
		private void addManyDoses(SQLiteDatabase db, int razy_dziennie, long data_id, String dose, int type, int daysInWeek)
		{
			
			// first
			insertDose(db, data_id, dose, type, DoseData.DAY_NONE, "06:00", daysInWeek);
			
			float ileF = (22-6)/(float)(razy_dziennie-1);
			int ile = Math.round(ileF);
			float mod = 0; // modifier
			System.out.println("Odstępy - ileF: " + ileF + " ile: "+ile);
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			try {
				Calendar cal = Calendar.getInstance();
				// Only the hour and minute of this calendar matter, because each time is formatted
				// as HH:mm.
				cal.set(2000, 1, 1, 6, 0);					
				for(int i=0; i<razy_dziennie-2; i++)
				{														
					mod += (ileF-ile);
					int dod = ile;
					// mod collects the fraction lost to rounding on each step. Once it passes one
					// hour in either direction, that step is made one hour longer or shorter and
					// mod moves back toward zero, so the steps stay close to the exact interval.
					if(mod > 1) { mod -= 1.0f; dod += 1; }
					if(mod < -1) { dod -= 1; mod += 1.0f; }					
					
					cal.add(Calendar.HOUR_OF_DAY, dod); // add h
					Date date = cal.getTime();
					String time = sdf.format(date);
					System.out.println("TIME: " + time);
					
					insertDose(db, data_id, dose, type, DoseData.DAY_NONE, time, daysInWeek);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			// last
			insertDose(db, data_id, dose, type, DoseData.DAY_NONE, "22:00", daysInWeek);
		}
		
		
		/**
		 * Inserts one dose row with position 0, then rewrites position to the new row id plus one;
		 * for example, a row given id 8 gets position 9. insert returns -1 on failure, so no
		 * update is attempted then.
		 */
		private void insertDose(SQLiteDatabase db, long data_id, String dose, int type, int day_part, String time, int daysInWeek)
		{
			ContentValues vals = new ContentValues();
			vals.put(KDbAdapter.KEY_DATA_ID, data_id);
			vals.put(KDbAdapter.KEY_DOSE, dose);
			vals.put(KDbAdapter.KEY_TYPE, type);
			vals.put(KDbAdapter.KEY_DAY_PART, day_part);
			vals.put(KDbAdapter.KEY_TIME, time);
			vals.put(KDbAdapter.KEY_DAYS_IN_WEEK, daysInWeek);
			vals.put(KDbAdapter.KEY_POSITION, 0);
			long id =  db.insert(KDbAdapter.TABLE_DOSES, null, vals);
			if(id > 0)
			{
				long pos = id+1;
				ContentValues values = new ContentValues();			
				values.put(KDbAdapter.KEY_POSITION, pos);			
				db.update(KDbAdapter.TABLE_DOSES, values, KDbAdapter.KEY_ROW_ID + "=" + id, null);
			}
		}
		
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public KDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Open the ice database, creating or upgrading it if needed.
	 * 
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public void open() throws SQLException {
		// mDb is replaced on every call, and all later queries and writes go through this handle.
		mHelper = new DatabaseHelper(mCtx);
		mDb = mHelper.getWritableDatabase();		
	}

	/**
	 * Closing the helper also closes the database behind mDb. mDb still holds its reference
	 * afterward, so no other method should run until open() is called again.
	 */
	public void close() {
		mHelper.close();
	}

	/**
	 * Create a new profile using the details provided. If the profile is
	 * successfully created return the new rowId for that person, otherwise
	 * return a -1 to indicate failure.
	 * 
	 * @return rowId or -1 if failed
	 */
	public long createProfile(String name, String surname, String birthday,
			int weight, int height, String bloodtype, String photopath, String user_string, String address) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, name);
		values.put(KEY_SURNAME, surname);
		values.put(KEY_BIRTHDAY, birthday);
		values.put(KEY_WEIGHT, weight);
		values.put(KEY_HEIGHT, height);
		values.put(KEY_BLOODTYPE, bloodtype);
		values.put(KEY_PHOTOPATH, photopath);
		values.put(KEY_USER_STRING, user_string);
		values.put(KEY_ADDRESS, address);
		// Position is the largest profile id present before this insert, or 0 for the first
		// profile. For example, with profiles 1 and 2 present, the new row gets position 2.
		values.put(KEY_POSITION, getMaxProfilesID());

		return mDb.insert(TABLE_PROFILES, null, values);
	}
	
	/**
	 * Overloads that take a KProfile only pass its mID on to the matching id-based method.
	 */
	public long createContact(KProfile prof, String name, String number)
	{
		return createContact(prof.mID, name, number);
	}
	
	/**
	 * The name goes into fieldA and the number into fieldB; fieldC is set to an empty string and
	 * fieldD is left null. Position comes from getMaxDatasetsID, as for every dataset kind, so
	 * contacts, allergies, diseases and medicines draw from one shared sequence.
	 */
	public long createContact(long profile_id, String name, String number)
	{ 
		ContentValues values = new ContentValues();
		values.put(KEY_PROFILE_ID, profile_id);
		values.put(KEY_CONTACTS_NAME, name);
		values.put(KEY_CONTACTS_NUMBER, number);
		values.put(KEY_TAG, TAG_CONTACT);
		values.put(KEY_FIELD_C, "");
		values.put(KEY_POSITION, getMaxDatasetsID());

		return mDb.insert(TABLE_DATASETS, null, values);
	}
	
	public long createAllergy(KProfile prof, String name, String note, String doc_name, String doc_phone)
	{
		return createAllergy(prof.mID, name, note, doc_name, doc_phone);
	}
	
	/**
	 * Allergies and diseases store the same four fields and differ only in their tag. Here fieldD
	 * is the doctor's phone.
	 */
	public long createAllergy(long profile_id, String name, String note, String doc_name, String doc_phone)
	{ 
		ContentValues values = new ContentValues();
		values.put(KEY_PROFILE_ID, profile_id);
		values.put(KEY_DATA_NAME, name);
		values.put(KEY_DATA_NOTE, note);
		values.put(KEY_TAG, TAG_ALLERGY);
		values.put(KEY_DOCTOR_NAME, doc_name);
		values.put(KEY_DOCTOR_PHONE, doc_phone);
		values.put(KEY_POSITION, getMaxDatasetsID());

		return mDb.insert(TABLE_DATASETS, null, values);
	}
	
	public long createDisease(KProfile prof, String name, String note, String doc_name, String doc_phone)
	{
		return createDisease(prof.mID, name, note, doc_name, doc_phone);
	}
	
	public long createDisease(long profile_id, String name, String note, String doc_name, String doc_phone)
	{ 
		ContentValues values = new ContentValues();
		values.put(KEY_PROFILE_ID, profile_id);
		values.put(KEY_DATA_NAME, name);
		values.put(KEY_DATA_NOTE, note);
		values.put(KEY_TAG, TAG_DISEASE);
		values.put(KEY_DOCTOR_NAME, doc_name);
		values.put(KEY_DOCTOR_PHONE, doc_phone);
		values.put(KEY_POSITION, getMaxDatasetsID());

		return mDb.insert(TABLE_DATASETS, null, values);
	}
	
	public long createMedicine(KProfile prof, String name, String note)
	{
		return createMedicine(prof.mID, name, note);
	}
	
	/**
	 * This overload stores empty strings for the active substance and the ailment link; the
	 * five-argument version below sets both.
	 */
	public long createMedicine(long profile_id, String name, String note)
	{ 
		ContentValues values = new ContentValues();
		values.put(KEY_PROFILE_ID, profile_id);
		values.put(KEY_DATA_NAME, name);
		values.put(KEY_DATA_NOTE, note);
		values.put(KEY_TAG, TAG_MEDICINE);
		values.put(KEY_ACT_SUBS, "");
		values.put(KEY_FIELD_D, "");
		values.put(KEY_POSITION, getMaxDatasetsID());

		return mDb.insert(TABLE_DATASETS, null, values);
	}

	/**
	 * ailment_id goes into fieldD. It is the _id of one of the profile's diseases or allergies,
	 * such as the value returned by getAilmentWithName, or 0, the id of the "none" row in
	 * getDiseasesForMeds.
	 */
	public long createMedicine(long profile_id, String name, String note, String active_subs, String ailment_id)
	{ 
		ContentValues values = new ContentValues();
		values.put(KEY_PROFILE_ID, profile_id);
		values.put(KEY_DATA_NAME, name);
		values.put(KEY_DATA_NOTE, note);
		values.put(KEY_TAG, TAG_MEDICINE);
		values.put(KEY_ACT_SUBS, active_subs);
		values.put(KEY_FIELD_D, ailment_id);
		values.put(KEY_POSITION, getMaxDatasetsID());

		return mDb.insert(TABLE_DATASETS, null, values);
	}
	
	/**
	 * Position is one past the current largest dose id. The return value is the new row id, or -1
	 * if the insert fails.
	 */
	public long createDose(long med_id, String dosage, int dosage_type, int day_part, String time, int daysInWeek)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_DATA_ID, med_id);
		values.put(KEY_DOSE, dosage);
		values.put(KEY_TYPE, dosage_type);
		values.put(KEY_DAY_PART, day_part);
		values.put(KEY_TIME, time);
		values.put(KEY_DAYS_IN_WEEK, daysInWeek);
		values.put(KEY_POSITION, getMaxDosesID()+1);

		return mDb.insert(TABLE_DOSES, null, values);
	}

	/**
	 * Delete the given profile together with its datasets
	 * 
	 * @param prof
	 *            profile to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteProfile(KProfile prof) {
		return deleteProfile(prof.mID);
	}
	
	/**
	 * Removes every dataset row of the profile before removing the profile row. The returned value
	 * only reports whether the profile row itself existed.
	 */
	public boolean deleteProfile(long profile_id) {
		mDb.delete(TABLE_DATASETS, KEY_PROFILE_ID + "=" + profile_id, null);
		return mDb.delete(TABLE_PROFILES, KEY_ROW_ID + "=" + profile_id, null) > 0;
	}
	
	/**
	 * Returns true when at least one dose of the medicine was removed, and false when the medicine
	 * had none.
	 */
	public boolean deleteAllDosesForMed(long med_id) {
		return mDb.delete(TABLE_DOSES, KEY_DATA_ID + "=" + med_id, null) > 0;
	}	

	public boolean deleteContact(long contact_id) {		
		return mDb.delete(TABLE_DATASETS, KEY_ROW_ID + "=" + contact_id, null) > 0;
	}
	
	/**
	 * Delete the allergy with the given id
	 * 
	 * @param allergy_id
	 *            id of allergy to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteAllergy(long allergy_id) {
		// fieldD is both the doctor-phone column and the medicine ailment link. This step sets
		// fieldD to 0 on every dataset row whose fieldD equals the id being deleted, which points
		// linked medicines back at the "none" entry before the allergy row is removed.
		ContentValues values = new ContentValues();
		values.put(KEY_DOCTOR_PHONE, 0);
		mDb.update(TABLE_DATASETS, values, KEY_DOCTOR_PHONE +"=" + allergy_id, null);

		return mDb.delete(TABLE_DATASETS, KEY_ROW_ID + "=" + allergy_id, null) > 0;
	}

	/**
	 * Delete the disease with the given id
	 * 
	 * @param disease_id
	 *            id of disease to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteDisease(long disease_id) {
		// Does the same unlinking as deleteAllergy, because a medicine's ailment link can point to
		// either a disease or an allergy.
		ContentValues values = new ContentValues();
		values.put(KEY_DOCTOR_PHONE, 0);
		mDb.update(TABLE_DATASETS, values, KEY_DOCTOR_PHONE +"=" + disease_id, null);
		
		return mDb.delete(TABLE_DATASETS, KEY_ROW_ID + "=" + disease_id, null) > 0;
	}
	
	/**
	 * Deletes only the dataset row. Dose rows carrying this id in data_id are removed through
	 * deleteAllDosesForMed.
	 */
	public boolean deleteMedicine(long medicine_id) {
		return mDb.delete(TABLE_DATASETS, KEY_ROW_ID + "=" + medicine_id, null) > 0;
	}
	
	public boolean deleteDose(long dose_id) {
		return mDb.delete(TABLE_DOSES, KEY_ROW_ID + "=" + dose_id, null) > 0;
	}

	/**
	 * Return a Cursor positioned at the profile that matches the given id
	 * 
	 * @param profile_id
	 *            id of profile to retrieve
	 * @return Cursor positioned to matching profile, if found
	 */
	public Cursor fetchProfile(long profile_id) {

		// The picture_data blob is left out of this projection. The cursor is moved to its first
		// row, so for an unknown id it is empty and the caller must check it before reading. The
		// caller owns the returned cursor and must close it.
		Cursor mCursor =

		mDb.query(TABLE_PROFILES, new String[] { KEY_ROW_ID, KEY_NAME,
				KEY_SURNAME, KEY_BIRTHDAY, KEY_WEIGHT, KEY_HEIGHT, KEY_BLOODTYPE, KEY_PHOTOPATH, KEY_USER_STRING, KEY_ADDRESS, KEY_HOME_LONGITUDE, KEY_HOME_LATITUDE, KEY_POSITION }, 
				KEY_ROW_ID + "=" + profile_id, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * The single-row dataset fetches filter on _id alone, not on the tag, so the projection
	 * decides which meaning of fieldA to fieldD the caller reads.
	 */
	public Cursor fetchContact(long contact_id) {

		Cursor mCursor =

		mDb.query(TABLE_DATASETS, new String[] { KEY_ROW_ID, KEY_PROFILE_ID, KEY_CONTACTS_NAME,
				KEY_CONTACTS_NUMBER, KEY_FIELD_C, KEY_FIELD_D, KEY_POSITION }, KEY_ROW_ID + "=" + contact_id, null, null,
				null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public Cursor fetchAllergy(long allergy_id) {

		Cursor mCursor =

		mDb.query(TABLE_DATASETS, new String[] { KEY_ROW_ID, KEY_PROFILE_ID, KEY_DATA_NAME,
				KEY_DATA_NOTE, KEY_DOCTOR_NAME, KEY_DOCTOR_PHONE, KEY_POSITION }, KEY_ROW_ID + "=" + allergy_id, null, null,
				null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public Cursor fetchDisease(long disease_id) {

		Cursor mCursor =

		mDb.query(TABLE_DATASETS, new String[] { KEY_ROW_ID, KEY_PROFILE_ID, KEY_DATA_NAME,
				KEY_DATA_NOTE, KEY_DOCTOR_NAME, KEY_DOCTOR_PHONE, KEY_POSITION }, KEY_ROW_ID + "=" + disease_id, null, null,
				null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Returns every dose column for one row, positioned on the first row when the id exists.
	 */
	public Cursor fetchDose(long dose_id) {

		Cursor c =

		mDb.query(TABLE_DOSES, new String[] { KEY_ROW_ID, KEY_DATA_ID, KEY_DOSE,
				KEY_TYPE, KEY_DAY_PART, KEY_TIME, KEY_DAYS_IN_WEEK, KEY_POSITION }, KEY_ROW_ID + "=" + dose_id, null, null,
				null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}
	
	public Cursor fetchMedicine(long medicine_id) {

		Cursor mCursor =

		mDb.query(TABLE_DATASETS, new String[] { KEY_ROW_ID, KEY_PROFILE_ID, KEY_DATA_NAME,
				KEY_DATA_NOTE, KEY_ACT_SUBS, KEY_FIELD_D, KEY_POSITION }, KEY_ROW_ID + "=" + medicine_id, null, null,
				null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Returns all profiles without the picture blob. There is no ORDER BY here, unlike the dataset
	 * and dose lists, which sort by position.
	 */
	public Cursor fetchAllProfiles() {
		return mDb.query(TABLE_PROFILES, new String[] { KEY_ROW_ID,
				KEY_NAME, KEY_SURNAME, KEY_BIRTHDAY, KEY_WEIGHT, KEY_HEIGHT, KEY_BLOODTYPE, KEY_PHOTOPATH, KEY_USER_STRING, KEY_ADDRESS, KEY_HOME_LONGITUDE, KEY_HOME_LATITUDE, KEY_POSITION }, null, null, null, null, null);
	}
	
	/**
	 * Lists one profile's contacts in ascending position. This KProfile variant includes fieldD in
	 * its projection; the id-based variant below leaves it out.
	 */
	public Cursor fetchAllContacts(KProfile p) {
		String where = KEY_PROFILE_ID + "="+p.mID + " AND " + KEY_TAG + "=\"" + TAG_CONTACT + "\"";
		return mDb.query(TABLE_DATASETS, new String[] { KEY_ROW_ID, KEY_PROFILE_ID, KEY_CONTACTS_NAME, KEY_CONTACTS_NUMBER,
				KEY_FIELD_C, KEY_FIELD_D, KEY_POSITION }, where, null, null,
				null, KEY_POSITION+" ASC");
	}
	
	public Cursor fetchAllContacts(long profile_id) {
		String where = KEY_PROFILE_ID + "="+profile_id + " AND " + KEY_TAG + "=\"" + TAG_CONTACT + "\"";
		return mDb.query(TABLE_DATASETS, new String[] { KEY_ROW_ID, KEY_PROFILE_ID, KEY_CONTACTS_NAME, KEY_CONTACTS_NUMBER,
				KEY_FIELD_C, KEY_POSITION }, where, null, null,
				null, KEY_POSITION+" ASC");
	}
	
	/**
	 * The allergy, disease and medicine lists use the same profile-and-tag filter and ascending
	 * position order, and differ only in the tag and the fieldC/fieldD aliases they project.
	 */
	public Cursor fetchAllAllergies(KProfile p) {
		String where = KEY_PROFILE_ID + "="+p.mID + " AND " + KEY_TAG + "=\"" + TAG_ALLERGY + "\"";
		return mDb.query(TABLE_DATASETS, new String[] { KEY_ROW_ID, KEY_PROFILE_ID, KEY_DATA_NAME, KEY_DATA_NOTE,
				KEY_DOCTOR_NAME, KEY_DOCTOR_PHONE, KEY_POSITION }, where, null, null,
				null, KEY_POSITION+" ASC");
	}
	
	public Cursor fetchAllDiseases(KProfile p) {		
		String where = KEY_PROFILE_ID + "="+p.mID + " AND " + KEY_TAG + "=\"" + TAG_DISEASE + "\"";
		return mDb.query(TABLE_DATASETS, new String[] { KEY_ROW_ID, KEY_PROFILE_ID, KEY_DATA_NAME, KEY_DATA_NOTE,
				KEY_DOCTOR_NAME, KEY_DOCTOR_PHONE, KEY_POSITION }, where, null, null,
				null, KEY_POSITION+" ASC");
	}
	
	public Cursor fetchAllMedicines(KProfile p) {		
		String where = KEY_PROFILE_ID + "="+p.mID + " AND " + KEY_TAG + "=\"" + TAG_MEDICINE + "\"";
		return mDb.query(TABLE_DATASETS, new String[] { KEY_ROW_ID, KEY_PROFILE_ID, KEY_DATA_NAME, KEY_DATA_NOTE,
				KEY_ACT_SUBS, KEY_FIELD_D, KEY_POSITION }, where, null, null,
				null, KEY_POSITION+" ASC");
	}
	
	/**
	 * Lists the doses of one medicine in ascending position; insertDose and createDose derive that
	 * position from row ids.
	 */
	public Cursor fetchAllDosesForMed(long med_id) {		
		String where = KEY_DATA_ID + "=" + med_id;
		return mDb.query(TABLE_DOSES, new String[] { KEY_ROW_ID, KEY_DATA_ID, KEY_DOSE, KEY_TYPE, KEY_DAY_PART,
				KEY_TIME, KEY_DAYS_IN_WEEK, KEY_POSITION }, where, null, null,
				null, KEY_POSITION+" ASC");
	}

	/**
	 * Update the profile using the details provided. 
	 * 
	 * @param p
	 *            profile to update
	 * 
	 * @return true if the profile was successfully updated, false otherwise
	 */
	public boolean updateProfile(KProfile p) {
		// Writes the editable profile fields to the row with that _id. position and picture_data
		// are not changed here; each has its own update method.
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, p.mName);
		values.put(KEY_SURNAME, p.mSurname);
		values.put(KEY_BIRTHDAY, p.mBirthDate);
		values.put(KEY_WEIGHT, p.mWeight);
		values.put(KEY_HEIGHT, p.mHeight);
		values.put(KEY_BLOODTYPE, p.mBloodType);
		values.put(KEY_PHOTOPATH, p.mPhotoPath);
		values.put(KEY_USER_STRING, p.mUserData);
		values.put(KEY_ADDRESS, p.mAddress);
		values.put(KEY_HOME_LONGITUDE, p.mHomeLongitude);
		values.put(KEY_HOME_LATITUDE, p.mHomeLatitude);
		return mDb.update(TABLE_PROFILES, values, KEY_ROW_ID + "=" + p.mID, null) > 0;
	}
	
	/**
	 * Replaces the stored photo bytes of one profile and returns true when that row exists.
	 */
	public boolean updateProfilesPictureData(byte[] data, long profile_id)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_PIC_DATA, data);
		return mDb.update(TABLE_PROFILES, values, KEY_ROW_ID + "=" + profile_id,
				null) > 0;
	}
	
	/**
	 * Every contact update resets fieldC to an empty string, as createContact does.
	 */
	public boolean updateContact(long rowId, String name,
			String number) {
		ContentValues values = new ContentValues();
		values.put(KEY_CONTACTS_NAME, name);
		values.put(KEY_CONTACTS_NUMBER, number);
		values.put(KEY_FIELD_C, "");
		return mDb.update(TABLE_DATASETS, values, KEY_ROW_ID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Update the allergy using the details provided. The allergy to be updated is
	 * specified using the rowId, and it is altered to use the name, note,
	 * doctor's name and doctor's phone.
	 * 
	 * @param rowId
	 *            id of allergy to update
	 * 
	 * @return true if the allergy was successfully updated, false otherwise
	 */
	public boolean updateAllergy(long rowId, String name,
			String note, String doc_name, String doc_phone) {
		ContentValues values = new ContentValues();
		values.put(KEY_DATA_NAME, name);
		values.put(KEY_DATA_NOTE, note);
		values.put(KEY_DOCTOR_NAME, doc_name);
		values.put(KEY_DOCTOR_PHONE, doc_phone);
		return mDb.update(TABLE_DATASETS, values, KEY_ROW_ID + "=" + rowId, null) > 0;
	}
	
	public boolean updateDisease(long rowId, String name,
			String note, String doc_name, String doc_phone) {
		ContentValues values = new ContentValues();
		values.put(KEY_DATA_NAME, name);
		values.put(KEY_DATA_NOTE, note);
		values.put(KEY_DOCTOR_NAME, doc_name);
		values.put(KEY_DOCTOR_PHONE, doc_phone);
		return mDb.update(TABLE_DATASETS, values, KEY_ROW_ID + "=" + rowId, null) > 0;
	}
	
	public boolean updateMedicine(long rowId, String name,
			String note) {
		ContentValues values = new ContentValues();
		values.put(KEY_DATA_NAME, name);
		values.put(KEY_DATA_NOTE, note);
		// This overload empties fieldC, the active substance, and leaves fieldD, the ailment link,
		// unchanged.
		values.put(KEY_FIELD_C, "");
		return mDb.update(TABLE_DATASETS, values, KEY_ROW_ID + "=" + rowId, null) > 0;
	}

	/**
	 * Replaces the active substance and the ailment link in fieldD with the values given.
	 */
	public boolean updateMedicine(long rowId, String name,
			String note, String active_subs, String ailement_id) {
		ContentValues values = new ContentValues();
		values.put(KEY_DATA_NAME, name);
		values.put(KEY_DATA_NOTE, note);
		values.put(KEY_ACT_SUBS, active_subs);
		values.put(KEY_FIELD_D, ailement_id);
		return mDb.update(TABLE_DATASETS, values, KEY_ROW_ID + "=" + rowId, null) > 0;
	}
	
	/**
	 * The position setters write a new sort key to a single row and do not shift any other rows,
	 * so a caller that reorders a list must update every row whose position changes.
	 */
	public boolean updateDatasetPosition(long dataset_id, long new_pos) {
		ContentValues values = new ContentValues();
		values.put(KEY_POSITION, new_pos);		
		return mDb.update(TABLE_DATASETS, values, KEY_ROW_ID + "=" + dataset_id, null) > 0;
	}
	
	public boolean updateProfilePosition(long profile_id, long new_pos) {
		ContentValues values = new ContentValues();
		values.put(KEY_POSITION, new_pos);		
		return mDb.update(TABLE_PROFILES, values, KEY_ROW_ID + "=" + profile_id, null) > 0;
	}
	
	public boolean updateDosePosition(long dose_id, long new_pos) {
		ContentValues values = new ContentValues();
		values.put(KEY_POSITION, new_pos);		
		return mDb.update(TABLE_DOSES, values, KEY_ROW_ID + "=" + dose_id, null) > 0;
	}
	
	/**
	 * Builds the list used to choose a medicine's ailment: one "none" row with _id 0, followed by
	 * the profile's diseases and allergies together in ascending position. MergeCursor reads the
	 * MatrixCursor first, so the "none" row is always at index 0. Both cursors have the columns
	 * _id, fieldA and position in that order, so merged rows are read the same way.
	 */
	public Cursor getDiseasesForMeds(long profile_id)
	{
		String where = KEY_PROFILE_ID + "="+profile_id + " AND ("+ KEY_TAG + "='" + TAG_DISEASE +
				"' OR "+ KEY_TAG + "= '" + TAG_ALLERGY + "')";
		
		Cursor c = mDb.query(TABLE_DATASETS,
				new String[] {KEY_ROW_ID, KEY_FIELD_A, KEY_POSITION},
				where, null, null, null, KEY_POSITION + " ASC");
		
		// a leading "none" row with id 0
		MatrixCursor matrixC = new MatrixCursor(new String[] { KEY_ROW_ID, KEY_FIELD_A, KEY_POSITION });
		String none = mCtx.getString(R.string.labelNone);
		matrixC.addRow(new Object[] { 0, none, 0 });
		
		MergeCursor mergeC = new MergeCursor(new Cursor[]{matrixC, c});
					
		return mergeC;
	}	
	
	
	/**
	 * Returns the largest row id, or 0 when the table is empty.
	 */
	public long getMaxDatasetsID()
	{
		Cursor c = mDb.rawQuery("SELECT MAX(" + KEY_ROW_ID + ") FROM " + TABLE_DATASETS, null);
		long id = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		
		return id;
	}
	
	
	/**
	 * Runs the same MAX(_id) query as getMaxDatasetsID; createProfile uses the result as a new
	 * profile's position.
	 */
	public long getMaxProfilesID()
	{
		Cursor c = mDb.rawQuery("SELECT MAX(" + KEY_ROW_ID + ") FROM " + TABLE_PROFILES, null);
		long id = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		
		return id;
	}
	
	/**
	 * Runs the same MAX(_id) query on the doses table; createDose adds one to the result to get a
	 * new dose's position.
	 */
	public long getMaxDosesID()
	{
		Cursor c = mDb.rawQuery("SELECT MAX(" + KEY_ROW_ID + ") FROM " + TABLE_DOSES, null);
		long id = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		
		return id;
	}
	
	/**
	 * Returns a cursor holding only the picture_data column, moved to its first row. It is empty
	 * for an unknown id, and the blob is null for a profile that never had one stored.
	 */
	public Cursor getProfilePictureData(long profile_id)
	{
		Cursor c = mDb.query(TABLE_PROFILES,
				new String[] {KEY_PIC_DATA},
				KEY_ROW_ID + "=" + profile_id, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}
	
	/**
	 * Quotes are doubled so that each name can sit inside an SQL string literal, so it's becomes
	 * it''s. The method returns the first matching profile id, or 0 when none matches. Both names
	 * must be non-null, because replace is called on them.
	 */
	public long getProfileWithName(String name, String surname)
	{
		name= name.replace("'", "''");
		surname = surname.replace("'", "''");
		
		String where = KEY_NAME+" = '" + name + "' AND " + KEY_SURNAME +" = '" + surname + "'";
		Cursor c = mDb.query(TABLE_PROFILES, new String[] { KEY_ROW_ID },
				where, null, null, null, null);
		long id = (c != null && c.moveToFirst()) ? c.getLong(0) : 0;
		if(c != null) c.close();
		return id;
	}
	
	/**
	 * The match covers the contacts of the given profile, and the first match wins. A result of 0
	 * means not found.
	 */
	public long getContactWithName(String name, long profile_id)
	{
		// The name and profile id are passed as bound arguments, so a quote inside a name needs no
		// escaping here, unlike in getProfileWithName.
		String where = KEY_CONTACTS_NAME +" = ? AND " + KEY_TAG +" = '" + TAG_CONTACT + "' AND " + KEY_PROFILE_ID + " = ?";
		Cursor c = mDb.query(TABLE_DATASETS, new String[] { KEY_ROW_ID },
				where, new String[] { String.valueOf(name), String.valueOf(profile_id) }, null, null, null);
		long id = (c != null && c.moveToFirst()) ? c.getLong(0) : 0;
		if(c != null) c.close();
		return id;
	}
	
	/**
	 * Works like getContactWithName, but matches fieldA on allergy rows.
	 */
	public long getAllergyWithName(String name, long profile_id)
	{
		String where = KEY_DATA_NAME +" = ? AND " + KEY_TAG +" = '" + TAG_ALLERGY + "' AND " + KEY_PROFILE_ID + " = ?";
		Cursor c = mDb.query(TABLE_DATASETS, new String[] { KEY_ROW_ID },
				where, new String[] { String.valueOf(name), String.valueOf(profile_id) }, null, null, null);
		long id = (c != null && c.moveToFirst()) ? c.getLong(0) : 0;
		if(c != null) c.close();
		return id;
	}
	
	/**
	 * Works like getContactWithName, but matches fieldA on disease rows.
	 */
	public long getDiseaseWithName(String name, long profile_id)
	{
		String where = KEY_DATA_NAME +" = ? AND " + KEY_TAG +" = '" + TAG_DISEASE + "' AND " + KEY_PROFILE_ID + " = ?";
		Cursor c = mDb.query(TABLE_DATASETS, new String[] { KEY_ROW_ID },
				where, new String[] { String.valueOf(name), String.valueOf(profile_id) }, null, null, null);
		long id = (c != null && c.moveToFirst()) ? c.getLong(0) : 0;
		if(c != null) c.close();
		return id;
	}
	
	/**
	 * Works like getContactWithName, but matches fieldA on medicine rows.
	 */
	public long getMedicineWithName(String name, long profile_id)
	{
		String where = KEY_DATA_NAME +" = ? AND " + KEY_TAG +" = '" + TAG_MEDICINE + "' AND " + KEY_PROFILE_ID + " = ?";
		Cursor c = mDb.query(TABLE_DATASETS, new String[] { KEY_ROW_ID },
				where, new String[] { String.valueOf(name), String.valueOf(profile_id) }, null, null, null);
		long id = (c != null && c.moveToFirst()) ? c.getLong(0) : 0;
		if(c != null) c.close();
		return id;
	}
	
	/**
	 * Finds a disease or allergy of the given profile by name, giving an id that can be stored in a
	 * medicine's fieldD.
	 */
	public long getAilmentWithName(String name, long profile_id)
	{
		// Searches diseases and allergies together, so when both kinds share a name, whichever row
		// the query returns first decides the id.
		String where = KEY_DATA_NAME +" = ? AND (" + KEY_TAG +" = '" + TAG_DISEASE + "'" +
				" OR " + KEY_TAG +" = '" + TAG_ALLERGY + "') AND " + KEY_PROFILE_ID + " = ?";
		
		Cursor c = mDb.query(TABLE_DATASETS, new String[] { KEY_ROW_ID },
				where, new String[] { String.valueOf(name), String.valueOf(profile_id) }, null, null, null);
		long id = (c != null && c.moveToFirst()) ? c.getLong(0) : 0;
		if(c != null) c.close();
		return id;
	}
	
	
	/**
	 * Exposes the schema version that DatabaseHelper passes when it opens the database.
	 */
	public static int getVersionDatabase(){
		// version database 
		
		return DATABASE_VERSION;
	}
	
	
}

/*
 * Serves as the application object and as a static facade over the app's storage. onCreate stores
 * the instance in mInstance and opens a shared KDbAdapter, and most static methods then hand
 * profile, contact, allergy, disease, medicine and dose work to that adapter, so they need
 * onCreate or init to have run first. Settings live in one private SharedPreferences file named by
 * PREFS_NAME, and a chosen language is held in memory for updateLocalization. The remaining
 * helpers turn stored dose and user-data strings into display text, reorder list rows by their
 * position column, scale profile pictures, and gather every profile into FullProfile objects for
 * XmlDatabase export.
 */
package com.brimerio.ice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brimerio.ice.data.DoseData;
import com.brimerio.ice.data.FullProfile;
import com.brimerio.ice.data.XmlDatabase;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;

public class KData extends Application {

	   public static final String VERSION = "0.0.99";
	
	   /**
	    * Set in onCreate, or from a context by init(Context). The preference, resource and
	    * broadcast helpers read it, and several of them silently do nothing while it is null.
	    */
	   private static KData mInstance;
	
	   private static String mText;
	      
	   /**
	    * Shared adapter opened in onCreate and reused by the static data methods. cleanup closes
	    * it and sets it to null, and init builds a new one whenever it is null.
	    */
	   private static KDbAdapter  mDbAdapter = null;
 
	   private static ICEExceptionHandler mExceptionHandler = null;
	   
	   /**
	    * Row id of the profile in use, with -1 meaning none is selected. createProfile and
	    * setCurrentProfileToFirst assign it, and fetchCurrentProfile and isCurrentProfileFirst
	    * read it.
	    */
	   public static long mCurrentID = -1;
		   
	   public static final int APP_MIN_RUNS = 4;
	   public static final int AFTER_CRASH_MIN_RUNS = 4;
	   

	   /**
	    * Consts for preferences
	    */
	   public static final String PREFS_NAME = "ICECard_Preferences";

	   /**
	    * Keys inside the PREFS_NAME preferences file. Changing a key string leaves values saved
	    * under the old key unread.
	    */
	   public static final String PREFS_US_UNITS = "us_units";
	   public static final String PREFS_SHOW_TIP = "show_tip";
	   public static final String PREFS_APP_CRASHED = "app_crashed";
	   public static final String PREFS_LOCK_SCREEN = "show_on_lock_screen";
	   public static final String PREFS_APP_RUNS = "app_runs";
	   public static final String PREFS_APP_SHOW_RATER = "app_show_rater";
	   public static final String PREFS_ALLOW_SMS = "allow_sms";
	   public static final String PREFS_RUNS_AFTER_CRASH = "runs_after_crush";
	   public static final String PREFS_LOCALE = "ice_locale";
	   public static final String PREFS_PHONENUMBER = "phonenumber";
	   public static final String PREFS_ALARMTEXT = "alarmtext";
		   	   
	   /**
	    * Consts for license
	    */
	   public static final String ACCEPTED_VERSION = "accepted_version";
	   /**
	    * These keys are stored in the same PREFS_NAME file as the settings keys above.
	    */
	   public static final String IS_PASSWORD = "is_password";
	   public static final String PASSWORD = "password";
	   public static final String IS_NOTIFICATION = "is_notification";
	  

	   /**
	    * Consts for dosages service
	    */
	   public static final int DAY_MON = 1;
	   /**
	    * Each weekday is one bit, so a week mask is a sum of these: Monday, Wednesday and Friday
	    * give 1+4+16 = 21, and all seven give 127, the 0x7f that the day helpers test against.
	    */
	   public static final int DAY_TUE = 2;
	   public static final int DAY_WED = 4;
	   public static final int DAY_THU = 8;
	   public static final int DAY_FRI = 16;
	   public static final int DAY_SAT = 32;
	   public static final int DAY_SUN = 64;
	   
	   /**
	    * Field separator for the older dosage text read by getDoseString and
	    * getDoseArrayFromOldDoseText, laid out as count#days or count#days#amount#unit.
	    */
	   public static final String DOSE_SPLIT = "#";
	   
	   public static boolean mStarted = false;
	   
	   /**
	    * Language code applied by updateLocalization, where an empty string means no override.
	    * loadLocale fills it from preferences and setLocale fills it from callers.
	    */
	   private static String mLocaliztion="";
	   
		@Override
		public void onCreate() {
			super.onCreate();			
		
			// Stored before init runs, because init and the locale and exception-handler steps all
			// read mInstance.
			mInstance = this;
			
	       	mDbAdapter = new KDbAdapter(this);

			// Opening the adapter here means init finds mDbAdapter already set and does not build
			// a second one.
			mDbAdapter.open();

			init();
		}

	    @Override
	    public void onTerminate() {
	    	// Any Throwable from closing the adapter is printed rather than thrown, so
	    	// super.onTerminate still runs.
	    	try {
				cleanup();
			} 
	    	catch (Throwable e) {
				e.printStackTrace();
			}
	        super.onTerminate();
	    }
		 
	   
	   public static void init()
	   {
		   // Runs only when one of the two references is missing, so repeated calls reuse the open
		   // adapter. The new adapter is built on the application context.
		   if(mDbAdapter == null || mInstance == null)
		   {
		       Context ctx = mInstance.getApplicationContext();
		
			
			mDbAdapter = new KDbAdapter(ctx);
			
			mDbAdapter.open();
		   }
		
		   // Reloads the saved language on every call. An empty stored value leaves mLocaliztion
		   // as it was.
		   loadLocale();
			
			/*
		    * Installing default uncaught exception handler
		    */
		   Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		
		   // Don't register many times.
		   if (!(defaultHandler instanceof ICEExceptionHandler)) 
		   {
			   // The previous default handler is passed to the new one, and the instanceof test
			   // above keeps repeated init calls from wrapping the handler again.
			   Thread.setDefaultUncaughtExceptionHandler(new ICEExceptionHandler(mInstance, defaultHandler));
		   }
	   }
	   
	   /**
	    * Lets code that holds only a Context set mInstance from its application context before the
	    * usual init. The cast requires the application object to be this class.
	    */
	   public static void init(Context context){
		   
		   if(mInstance==null)
		   {
			   mInstance = (KData)context.getApplicationContext();
			   
		   }
		
		   init();
		   
	   }
	   
	   /**
	    * Broadcasts through the application object, and does nothing until that object is known.
	    */
	   public static void sendKDataBroadcast(Intent intent)
	   {
		   if(mInstance!=null)
		   {
			   mInstance.sendBroadcast(intent);
		   }
	   }
	   
	   /**
	    * Returns a bit set of missing pieces: 1 when mInstance is null and 2 when the adapter is
	    * null, so 3 means both are missing and 0 means ready.
	    */
	   public static int getProblems()
	   {
		   int problem = 0x00;
		   
		   if(mInstance == null)
		   {
			   problem += 0x01;
		   }
		   
		   if(mDbAdapter == null)
		   {
			   problem+=0x02;
		   }
		   
		   return problem;
	   }
	   
	   public static String getText()
	   {
		   return mText;
	   }
	   
	   
	   /**
	    * Closes and clears the shared adapter, so later data calls need init to run first and
	    * reopen it.
	    */
	   public static void cleanup() throws Throwable
	   {    
		   mDbAdapter.close();
		   mDbAdapter = null;
		   
		   System.out.println("ICE CARD - Application terminated succesfully");
	   }
	   
	   
	   public static void saveState()
	   {
		   
	   }
	   
	   
	   /*
	    * Profile management functions
	    * 
	    */
	   
	   public static Cursor fetchAllProfiles(){
		   return mDbAdapter.fetchAllProfiles();
	   }
	   
	   /**
	    * Returns null unless a current profile id has been set, that is, mCurrentID is above -1.
	    */
	   public static KProfile fetchCurrentProfile(){
		   
		   KProfile prof = null;
		   
		   // The check rejects the -1 marker. The row's columns are copied into a new KProfile and
		   // the cursor is closed once they are read.
		   if(mCurrentID > -1){
			   Cursor c = mDbAdapter.fetchProfile(mCurrentID);
			   if(c != null){
				   prof = new KProfile(c.getLong(c.getColumnIndex("_id")));
				   prof.mName = c.getString(c.getColumnIndex("name"));
				   prof.mSurname = c.getString(c.getColumnIndex("surname"));
				   prof.mBirthDate= c.getString(c.getColumnIndex("birthday"));
				   prof.mWeight = c.getInt(c.getColumnIndex("weight"));
				   prof.mHeight = c.getInt(c.getColumnIndex("height"));
				   prof.mBloodType = c.getString(c.getColumnIndex("bloodtype"));
				   prof.mPhotoPath = c.getString(c.getColumnIndex("photopath"));
				   prof.mUserData = c.getString(c.getColumnIndex("user_string"));
				   prof.mAddress = c.getString(c.getColumnIndex("address"));
				   prof.mHomeLongitude = c.getString(c.getColumnIndex("longitude"));
				   prof.mHomeLatitude = c.getString(c.getColumnIndex("latitude"));
				   c.close();
			   }
		   }
		   
		   return prof;
	   }
	   
	   
	   public static KProfile fetchProfile(long rowID){
		
		   // The adapter is queried even for negative ids. Any cursor returned for one is closed
		   // and null is returned, and fetchFirstProfile relies on this when no row exists.
		   Cursor c = mDbAdapter.fetchProfile(rowID);
		   
		   KProfile prof = null;
		   
		   if(c != null && rowID > -1){
			   prof = new KProfile(c.getLong(c.getColumnIndex("_id")));
			   prof.mName = c.getString(c.getColumnIndex("name"));
			   prof.mSurname = c.getString(c.getColumnIndex("surname"));
			   prof.mBirthDate= c.getString(c.getColumnIndex("birthday"));
			   prof.mWeight = c.getInt(c.getColumnIndex("weight"));
			   prof.mHeight = c.getInt(c.getColumnIndex("height"));
			   prof.mBloodType = c.getString(c.getColumnIndex("bloodtype"));
			   prof.mPhotoPath = c.getString(c.getColumnIndex("photopath"));
			   prof.mUserData = c.getString(c.getColumnIndex("user_string"));
			   prof.mAddress = c.getString(c.getColumnIndex("address"));
			   prof.mHomeLongitude = c.getString(c.getColumnIndex("longitude"));
			   prof.mHomeLatitude = c.getString(c.getColumnIndex("latitude"));
			   
			   c.close();		   			
		   }
		   else if(c != null) c.close();
		   
		   return prof;
	   }
	   
	   public static KProfile fetchFirstProfile(){
		
		   // Stays -1 when the profile list is empty, so the fetchProfile call below then returns
		   // null.
		   long rowID = -1;
		   
           Cursor mcursor = KData.fetchAllProfiles();
           
           if(mcursor != null && mcursor.moveToFirst()){
        	   rowID = mcursor.getLong(mcursor.getColumnIndex("_id"));
           }

           mcursor.close();
		   
           return KData.fetchProfile(rowID);
	   }
	   
	   public static boolean updateProfile(KProfile prof){
		   
		   return mDbAdapter.updateProfile(prof);
	   }
	   
	   public static boolean updateProfilePicturesData(byte[] data, long profileID)
	   {
		   return mDbAdapter.updateProfilesPictureData(data, profileID);
	   }
	   
	   public static boolean updateContact(long rowID, String name, String phone){
		   
		   return mDbAdapter.updateContact(rowID, name, phone);
	   }
	   
	   public static boolean updateAllergy(long rowID, String name, String note, String docName, String docPhone){
		   return mDbAdapter.updateAllergy(rowID, name, note,  docName, docPhone);
	   }
	   
	   public static boolean updateDisease(long rowID, String name, String note, String docName, String docPhone){
		   return mDbAdapter.updateDisease(rowID, name, note,  docName, docPhone);
	   }
	   
	   public static boolean updateMedicine(long rowID, String name, String doze){
		   return mDbAdapter.updateMedicine(rowID, name, doze);
	   }
	   
	   public static boolean updateMedicine(long rowID, String name, String doze, String active_subs, String link){
		   return mDbAdapter.updateMedicine(rowID, name, doze, active_subs, link);
	   }
	   
	   public static long createProfile(String name, String surname, String birthday, int weight, int height, String blood_type, String photo_path, String user_data, String address)
	   {		   
		   try
		   {
			   // On success the new row becomes the current profile. If the adapter throws, the
			   // exception is printed and the previous mCurrentID is returned unchanged.
			   mCurrentID = mDbAdapter.createProfile(name, surname, birthday, weight, height, blood_type, photo_path, user_data, address);
		   }
		   catch(Exception e)
		   {
			   e.printStackTrace();
		   }
		   
		   
		   return mCurrentID;
		   
	   }
	   
	   public static long createContact(KProfile prof, String fieldA, String fieldB){
		   return mDbAdapter.createContact(prof, fieldA, fieldB);
	   }
	   
	   public static long createAllergy(KProfile prof, String fieldA, String fieldB, String fieldC, String fieldD){
		   return mDbAdapter.createAllergy(prof, fieldA, fieldB, fieldC, fieldD);
	   }
	   
	   public static long createDisease(KProfile prof, String fieldA, String fieldB, String fieldC, String fieldD){
		   return mDbAdapter.createDisease( prof,  fieldA,  fieldB, fieldC,  fieldD);
	   }
	   
	   public static long createMedicine(KProfile prof, String fieldA, String fieldB){
		   return mDbAdapter.createMedicine( prof,  fieldA,  fieldB);
	   }
	   
	   public static long createMedicine(KProfile prof, String fieldA, String fieldB, String fieldC, String fieldD){
		   // Unlike the three-argument form, this overload passes only the profile's id to the
		   // adapter, not the KProfile.
		   return mDbAdapter.createMedicine( prof.mID,  fieldA,  fieldB, fieldC, fieldD);
	   }
	   
	   /**
	    * Stores one dose row for the medicine row data_id. daysInWeek is a mask built from the
	    * DAY_ constants, where 0 means every day.
	    */
	   public static long createDose(long data_id, String dose, int type, int day_part, String time, int daysInWeek)
	   {
		   return mDbAdapter.createDose(data_id, dose, type, day_part, time, daysInWeek);
	   }
	   
	   
	   public static Cursor fetchAllContacts(KProfile prof){
		   return mDbAdapter.fetchAllContacts(prof);
	   }
	   
	   public static Cursor fetchAllAllergies(KProfile prof){
		   return mDbAdapter.fetchAllAllergies(prof);
	   }
	   
	   public static Cursor fetchAllDiseases(KProfile prof){
		   return mDbAdapter.fetchAllDiseases(prof);
	   }
	   
	   public static Cursor fetchAllMedicines(KProfile prof){
		   return mDbAdapter.fetchAllMedicines(prof);
	   }
	   
	   public static Cursor fetchAllDosesForMed(long data_ID)
	   {
		   return mDbAdapter.fetchAllDosesForMed(data_ID);
	   }
	   
	   public static Cursor fetchContact(long rowID){
		   return mDbAdapter.fetchContact(rowID);
	   }
	   
	   public static Cursor fetchAllergy(long rowID){
		   return mDbAdapter.fetchAllergy(rowID);
	   }
	   
	   public static Cursor fetchDisease(long rowID){
		   return mDbAdapter.fetchDisease(rowID);
	   }
	   
	   public static Cursor fetchMedicine(long rowID){
		   return mDbAdapter.fetchMedicine(rowID);
	   }
	   
	   
	   public static boolean deleteProfile(long rowID){
		   
		   return mDbAdapter.deleteProfile(rowID);
	   }
	   
	   public static boolean deleteAllDosesForMed(long data_id)
	   {
		   return mDbAdapter.deleteAllDosesForMed(data_id);
	   }
	   
	   public static boolean deleteContact(long rowID){
		   
		   return mDbAdapter.deleteContact(rowID);
	   }
	   
	   public static boolean deleteAllergy(long rowID){
		   
		   return mDbAdapter.deleteAllergy(rowID);
	   }
	   
	   public static boolean deleteDisease(long rowID){
		   
		   return mDbAdapter.deleteDisease(rowID);
	   }
	   
	   public static boolean deleteMedicine(long rowID){
		   
		   return mDbAdapter.deleteMedicine(rowID);
	   }
	   
	   public static boolean deleteDose(long rowID)
	   {
		   return mDbAdapter.deleteDose(rowID);
	   }
	   
	   public static void setCurrentProfileToFirst(){
		  
		   // Leaves mCurrentID unchanged when there are no profiles.
		   Cursor mcursor = mDbAdapter.fetchAllProfiles();
		   
		   if (mcursor.moveToFirst())
		   {
		       long id = mcursor.getLong(mcursor.getColumnIndex("_id"));
		       mCurrentID = id;
		   }
		   
		   mcursor.close();
	   }
	   
	   /**
	    * Retrieves a String array of all contacts of older (first) apps profile.
	    * 
	    * @return array of all contacts numbers of profile 
	    */
	   public static String[] getContactNumbersFromFirstUser(Context c)
	   {
		   String[] ret = null;
		   int len = 0;
		   
		    // Works on its own adapter for the given context, opened and closed here, rather than
		    // on the shared mDbAdapter.
		    KDbAdapter adapter = new KDbAdapter(c);
			    		    			    			    	
		    // open database
		    adapter.open();
		    
		    // Read before the query so the result array can be sized with one extra slot for this
		    // number.
		    String nr = getPhoneNumber(c);
		    
	           Cursor mcursor = adapter.fetchAllProfiles();
        	   
        	   if(mcursor != null){   
        		   
		           if( mcursor.moveToFirst())
		           {
		        	   long id = mcursor.getLong(mcursor.getColumnIndex("_id"));
		        	   
		        	   Cursor contacts = adapter.fetchAllContacts(id);
		        	   int pos = 0;
		        	   if(contacts != null){
		        		   // Example: 3 contacts plus a stored number give an array of 4, with the
		        		   // contacts in slots 0 to 2 and the number in slot 3.
		        		   len = contacts.getCount();
		        		   if(nr!=null && nr.length() > 0){
		        			   len++;
		        		   }
		        		   ret = new String[len]; 
		        		 
		        		   while(contacts.moveToNext()){
		        			   // Column fieldB of each contact row is taken as that contact's
		        			   // number.
		        			   ret[pos] = contacts.getString(contacts.getColumnIndex("fieldB"));
		        			   pos++;
		        		   }
		        		   contacts.close();
		        	   }
		           }
        		   
				   mcursor.close();
        	   }
		   
		   adapter.close();
		   
		   // The len test skips the write when no contacts cursor was read. ret stays null when
		   // there is no profile or no contacts cursor.
		   if(nr!=null && nr.length() > 0 && len > 0){
			   ret[len-1] = nr;
		   }
		   
		   return ret;
	   }
	   
	   
	   public static boolean isCurrentProfileFirst(){
		   
		   boolean ret = true;
		   
		   // Ids below 1, including the -1 marker, count as first. Otherwise the current id is
		   // compared with the first row from fetchAllProfiles, and an empty list gives false.
		   if(mCurrentID < 1){
			   ret = true;
		   }
		   else{

			   Cursor mcursor = KData.fetchAllProfiles();
		           
			   if(mcursor != null && mcursor.moveToFirst()){
				   long rowID = mcursor.getLong(mcursor.getColumnIndex("_id"));
				   if(mCurrentID != rowID)
				   {
					   ret = false;
				   }
			   }
			   else{
				   ret = false;
			   }
			   
			   mcursor.close();
		   }
		   
		   return ret;
	   }
	   
	   
	   public static String formAdditionalDataString(KUserData data)
	   {
		   // Writes eight fields, each followed by #!#, so the text ends with the separator. A
		   // null argument gives an empty string.
		   String ret="";
		   if(data != null)
		   {
			   // Example: a smoker with no other flags, implant text x and empty user text gives
			   // true#!#false#!#false#!#x#!#false#!#false#!#false#!##!#.
			   ret = String.valueOf(data.isSmoking) + "#!#"
			       + String.valueOf(data.isAlcohol) + "#!#"
				   + String.valueOf(data.isImplant) + "#!#" + data.implantString + "#!#"
				   + String.valueOf(data.isTherapy) + "#!#"
				   + String.valueOf(data.isDonor)   + "#!#"
				   + String.valueOf(data.isUserData) + "#!#" + data.userDataString + "#!#";
		   }
		   
		   return ret;
	   }
	   
	   public static KUserData getUserDataFromString(String data)
	   {
		   KUserData ud = new KUserData();
		   
		   // The -1 limit keeps trailing empty fields, so text from formAdditionalDataString
		   // splits into nine parts. Text with fewer than eight parts, an empty string included,
		   // leaves the defaults of a new KUserData.
		   String[] table = data.split("#!#", -1);
		   
		   if(table.length > 7)
		   {
			   ud.isSmoking = Boolean.parseBoolean(table[0]);
			   ud.isAlcohol  = Boolean.parseBoolean(table[1]);
			   ud.isImplant = Boolean.parseBoolean(table[2]);
			   ud.implantString = table[3];
			   ud.isTherapy = Boolean.parseBoolean(table[4]);
			   ud.isDonor   = Boolean.parseBoolean(table[5]);
			   ud.isUserData = Boolean.parseBoolean(table[6]);
			   ud.userDataString = table[7];
		   }  
		   
		   return ud;
	   }
	   
	   public static String getDoseString(String dosageString, Context ctx){
		   
		   String ret = "";
		   int days = 0;
		   
		   // Empty input, or text with no # separator, yields an empty string.
		   if(dosageString.length() < 1){
			   ret = "";
		   }
		   else{
			   String[] dose = dosageString.split(DOSE_SPLIT);
			   
			   if(dose.length < 2){
				   ret = "";
			   }
			   else{			   
				   try{
					   // A non-numeric day field leaves days at 0, which is then printed as every
					   // day.
					   days = Integer.parseInt(dose[1]);
				   }
				   catch(Exception e){
					   
				   }
				   
				   // Example: 2#5#1#pcs gives the times-per-day line, then Mon and Wed because 5 =
				   // 1+4, then a line with 1 and the unit label in the current language.
				   ret+=dose[0] + " " + ctx.getResources().getString(R.string.labelTimesPerDay) + "\n";
				   
				   // Only the seven day bits count. A mask of 0, or one with only higher bits such
				   // as 128, prints the every-day label instead.
				   if((days&0x7f) > 0){
					   if((days&KData.DAY_MON) > 0)
					   {
						   ret += ctx.getResources().getString(R.string.dayMon) + " ";
					   }
					   if((days&KData.DAY_TUE) > 0)
					   {
						   ret += ctx.getResources().getString(R.string.dayTue) + " ";  
					   }
					   if((days&KData.DAY_WED) > 0)
					   {
						   ret += ctx.getResources().getString(R.string.dayWed) + " ";   
					   }
					   if((days&KData.DAY_THU) > 0)
					   {
						   ret += ctx.getResources().getString(R.string.dayThu) + " "; 
					   }
					   if((days&KData.DAY_FRI) > 0)
					   {
						   ret += ctx.getResources().getString(R.string.dayFri) + " ";  
					   }
					   if((days&KData.DAY_SAT) > 0)
					   {
						   ret += ctx.getResources().getString(R.string.daySat) + " ";
					   }
					   if((days&KData.DAY_SUN) > 0)
					   {
						   ret += ctx.getResources().getString(R.string.daySun) + " ";
					   }
				   }
				   else{
					   ret += ctx.getResources().getString(R.string.labelEveryDay);
				   }
				   
				   // The amount and unit line is added only for the four-field layout. Three
				   // fields, or more than four, leave it out.
				   if(dose.length == 4){
					   ret+="\n" + dose[2] + " " + KData.getQtyTypeLocalized(dose[3], ctx);
				   }
			   }
			   
		   }
		   
		   return ret;
	   }
	   
	   public static String getDaysString(int daysInWeek)
	   {
		   String ret = "";
		   
		   // Follows the same mask rules as getDoseString but takes its labels from the
		   // application resources through mInstance rather than from a passed context. For
		   // example, 96 = 32+64 gives Sat and Sun.
		   if((daysInWeek&0x7f) > 0){
			   if((daysInWeek&KData.DAY_MON) > 0)
			   {
				   ret += mInstance.getResources().getString(R.string.dayMon) + " ";
			   }
			   if((daysInWeek&KData.DAY_TUE) > 0)
			   {
				   ret += mInstance.getResources().getString(R.string.dayTue) + " ";  
			   }
			   if((daysInWeek&KData.DAY_WED) > 0)
			   {
				   ret += mInstance.getResources().getString(R.string.dayWed) + " ";   
			   }
			   if((daysInWeek&KData.DAY_THU) > 0)
			   {
				   ret += mInstance.getResources().getString(R.string.dayThu) + " "; 
			   }
			   if((daysInWeek&KData.DAY_FRI) > 0)
			   {
				   ret += mInstance.getResources().getString(R.string.dayFri) + " ";  
			   }
			   if((daysInWeek&KData.DAY_SAT) > 0)
			   {
				   ret += mInstance.getResources().getString(R.string.daySat) + " ";
			   }
			   if((daysInWeek&KData.DAY_SUN) > 0)
			   {
				   ret += mInstance.getResources().getString(R.string.daySun) + " ";
			   }
		   }
		   else{
			   ret += mInstance.getResources().getString(R.string.labelEveryDay);
		   }
		   
		   return ret;
	   }
	   
	   public static String getDoseDayPart(int day_part)
	   {
		   String ret = "";
		   
		   String[] day_parts = mInstance.getResources().getStringArray(R.array.day_parts);
		   
		   // day_part is 1-based against the day_parts array, so 1 maps to element 0.
		   ret = day_parts[day_part-1];
		   
		   return ret;
	   }
	   
	   public static String getDoseTimeString(int day_part, String time)
	   {
		   String ret = "";
		   
		   // DAY_NONE means the dose uses an explicit time string.
		   if(day_part == DoseData.DAY_NONE)
		   {
			   ret = mInstance.getResources().getString(R.string.labelAt_Time);
			   ret+=" ";
			   ret+=time;
		   }
		   else
		   {
			   ret = mInstance.getResources().getString(R.string.labelAt_DayPart);
			   
			   // The space is skipped when the day-part label is empty, so the result never starts
			   // with a space.
			   if(ret.length() > 0)
			   {
				   ret+=" ";
			   }
			   
			   ret += getDoseDayPart(day_part);
		   }
		   
		   return ret;
	   }
	   
	   public static String getQtyTypeString(int type)
	   {
		   String ret = "";
		   
		   String[] types = mInstance.getResources().getStringArray(R.array.qtyTypes);
		   
		   // Unlike getDoseDayPart, type is used directly as a 0-based index into qtyTypes.
		   ret = types[type];
		   
		   return ret;	   
	   }
	   
	   public static String getQtyTypeLocalized(String qType, Context ctx)
	   {
		   // Maps unit labels stored in several languages to one shared index, so a label saved
		   // under one language can be shown in the current one. Index 0, 1 and 2 gather entries
		   // such as pcs, ml and mg, and 3 to 7 gather the dose, unit, puff, spray and application
		   // words.
		   HashMap<String, Integer> table = new HashMap<String, Integer>();
		   
		   table.put("pcs", 0);
		   table.put("ml", 1);
		   table.put("mg", 2);
		   table.put("St.", 0);
		   table.put("ud.", 0);
		   table.put("数量", 0);
		   table.put("ミリリットル", 1);
		   table.put("ミリグラム", 2);
		   table.put("szt", 0);
		   table.put("шт", 0);
		   table.put("мл", 1);
		   table.put("мг", 2);
		   table.put("塊", 0);
		   table.put("毫升", 1);
		   table.put("毫剋", 2);
		   table.put("dose", 3);
		   table.put("Dosis", 3);
		   table.put("dosis", 3);
		   table.put("線量", 3);
		   table.put("dawki", 3);
		   table.put("доза", 3);
		   table.put("unit", 4);
		   table.put("puffs", 5);
		   table.put("sprays", 6);
		   table.put("applications", 7);
		   table.put("Eins", 4);
		   table.put("Atemzüge", 5);
		   table.put("Sprays", 6);
		   table.put("Anwendungen", 7);
		   table.put("uno", 4);
		   table.put("respir.", 5);
		   table.put("aerosol.", 6);
		   table.put("aplicac.", 7);
		   table.put("une", 4);
		   table.put("respirat.", 5);
		   table.put("appl.", 7);
		   table.put("単位", 4);
		   table.put("呼吸", 5);
		   table.put("スプレー", 6);
		   table.put("アプリケーション", 7);
		   table.put("jedn", 4);
		   table.put("spraje", 6);
		   table.put("aplikacje", 7);
		   table.put("um", 4);
		   table.put("respirações", 5);
		   table.put("aplicações", 7);
		   table.put("один", 4);
		   table.put("вдохов", 5);
		   table.put("спреи", 6);
		   table.put("применения", 7);

		   // Unknown labels, and indexes past the end of the current qtyTypes array, return the
		   // input unchanged.
		   Integer index = table.get(qType);
		   
		   if(index != null){
			   String[] types = ctx.getResources().getStringArray(R.array.qtyTypes);
			   if(index < types.length){
				   qType = types[index];
			   }
		   }
		   
		   return qType;
	   }
	   
	   public static int getQtyTypeIndexByName(String qType)
	   { 
		   // Unknown labels, and null, fall back to index 0.
		   int index = 0;
		   
		   HashMap<String, Integer> table = new HashMap<String, Integer>();
		   
		   table.put("pcs", 0);
		   table.put("ml", 1);
		   table.put("mg", 2);
		   table.put("St.", 0);
		   table.put("ud.", 0);
		   table.put("数量", 0);
		   table.put("ミリリットル", 1);
		   table.put("ミリグラム", 2);
		   table.put("szt", 0);
		   table.put("шт", 0);
		   table.put("мл", 1);
		   table.put("мг", 2);
		   table.put("塊", 0);
		   table.put("毫升", 1);
		   table.put("毫剋", 2);
		   table.put("dose", 3);
		   table.put("Dosis", 3);
		   table.put("dosis", 3);
		   table.put("線量", 3);
		   table.put("dawki", 3);
		   table.put("доза", 3);
		   table.put("unit", 4);
		   table.put("puffs", 5);
		   table.put("sprays", 6);
		   table.put("applications", 7);
		   table.put("Eins", 4);
		   table.put("Atemzüge", 5);
		   table.put("Sprays", 6);
		   table.put("Anwendungen", 7);
		   table.put("uno", 4);
		   table.put("respir.", 5);
		   table.put("aerosol.", 6);
		   table.put("aplicac.", 7);
		   table.put("une", 4);
		   table.put("respirat.", 5);
		   table.put("appl.", 7);
		   table.put("単位", 4);
		   table.put("呼吸", 5);
		   table.put("スプレー", 6);
		   table.put("アプリケーション", 7);
		   table.put("jedn", 4);
		   table.put("spraje", 6);
		   table.put("aplikacje", 7);
		   table.put("um", 4);
		   table.put("respirações", 5);
		   table.put("aplicações", 7);
		   table.put("один", 4);
		   table.put("вдохов", 5);
		   table.put("спреи", 6);
		   table.put("применения", 7);
		   
		   // These two entries are the only ones missing from the table in getQtyTypeLocalized.
		   // Both tables otherwise list the same labels, so an edit to one must be made to the
		   // other for the two to agree.
		   table.put("mcg", 8);
		   table.put("мсг", 8);
		   
		   Integer id = table.get(qType);
		   
		   if(id != null){
			   index = id;
		   }
		   
		   return index;
	   }
	   
	   public static String getDoseStringForMed(long data_id)
	   {
		   String ret = "";
		   
		   // Builds one numbered line per dose, such as 1.   text then 2.   text, with newlines
		   // only between lines. Each row is read again through getDoseData using its _id.
		   Cursor c = mDbAdapter.fetchAllDosesForMed(data_id);
		   DoseData dose;
		   
		   int count = c.getCount();
		   int i;
		   long rowID;
		   
		   for(i=0;i<count;i++)
		   {
			   if(c.moveToPosition(i)){
				   rowID = c.getLong(c.getColumnIndex("_id"));
				   
				   dose = getDoseData(rowID);
				   
				   ret+=String.valueOf(i+1)+".   "+dose.getMedicineDoseText();
				   
				   if(i < count-1)
				   {
					   ret+="\n"; 
				   }
				   
				}
		   }
		   
		   c.close();
		   
		   return ret;
	   }
	   
	   public static DoseData getDoseData(long rowID)
	   {
		   // Copies the row returned by fetchDose into a new DoseData. The row's own _id is not
		   // kept in the result.
		   DoseData dose = new DoseData();
		   
		   Cursor c = mDbAdapter.fetchDose(rowID);
		   dose.data_id = c.getLong(c.getColumnIndex("data_id"));
		   dose.dose = c.getString(c.getColumnIndex("dose"));
		   dose.type = c.getInt(c.getColumnIndex("type"));
		   dose.day_part = c.getInt(c.getColumnIndex("day_part"));
		   dose.time = c.getString(c.getColumnIndex("time"));
		   dose.daysInWeek = c.getInt(c.getColumnIndex("daysInWeek"));
		   dose.position = c.getInt(c.getColumnIndex("position"));
		   
		   c.close();
		   
		   return dose;
	   }
	   
	   public static ArrayList<DoseData> getDoseArrayForMed(long data_id)
	   {
		   ArrayList<DoseData> doses = new ArrayList<DoseData>();
		   
		   DoseData dose;
		   
		   Cursor c = mDbAdapter.fetchAllDosesForMed(data_id);
		   
		   // Reads the same columns as getDoseData, but straight from the list cursor, so the list
		   // keeps the adapter's row order.
		   while(c.moveToNext()){
			   dose = new DoseData();
			   dose.data_id = c.getLong(c.getColumnIndex("data_id"));
			   dose.dose = c.getString(c.getColumnIndex("dose"));
			   dose.type = c.getInt(c.getColumnIndex("type"));	   
			   dose.day_part = c.getInt(c.getColumnIndex("day_part"));
			   dose.time = c.getString(c.getColumnIndex("time"));
			   dose.daysInWeek = c.getInt(c.getColumnIndex("daysInWeek"));   
			   dose.position = c.getInt(c.getColumnIndex("position"));

			   doses.add(dose);
		   }
		   
		   c.close();
		   
		   return doses;
	   }
	   
	   public static String getDatasetName(long rowID)
	   {
		   String ret="";
		   // Looks the row up through fetchContact and returns its fieldA, or an empty string when
		   // no row is found.
		   Cursor c = mDbAdapter.fetchContact(rowID);
		   if(c.moveToFirst())
		   {
			   ret = c.getString(c.getColumnIndex("fieldA"));
		   }
		   c.close();
		   
		   return ret;
	   }
	   
	   public static boolean isPassword()
	   {
		   boolean is_pwd = false;
		   
		   if(mInstance != null)
		   {
			   // Returns false while mInstance is null. Otherwise it returns the stored flag,
			   // which defaults to false.
			   SharedPreferences prefs = mInstance.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			   
			   if(prefs != null){
				   is_pwd = prefs.getBoolean(IS_PASSWORD, false);
			   }
		   }
		   
		   return is_pwd;
	   }
	   
	   public static boolean isShowTip()
	   {
		   // Defaults to true, so tips show until setShowTip(false) has been saved.
		   boolean is_show_tip = true;
		   
		   if(mInstance != null)
		   {
			   SharedPreferences prefs = mInstance.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			   
			   if(prefs != null){
				   is_show_tip = prefs.getBoolean(PREFS_SHOW_TIP, true);
			   }
		   }
		   
		   return is_show_tip;
	   }
	   
	   public static void setIsPassword(boolean val)
	   {
		   if(mInstance!=null)
		   {
			   SharedPreferences prefs = mInstance.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			   
			   if(prefs != null){
				   
				   SharedPreferences.Editor edit = prefs.edit();
				   
				   edit.putBoolean(IS_PASSWORD, val);
				   
				   // commit writes synchronously, so the value is stored when the method returns.
				   // Like the other setters, this does nothing while mInstance is null.
				   edit.commit();
			   }
		   }
	   }
	   
	   public static void setShowTip(boolean val)
	   {
		   if(mInstance!=null)
		   {
			   SharedPreferences prefs = mInstance.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			   
			   if(prefs != null){
				   
				   SharedPreferences.Editor edit = prefs.edit();
				   
				   edit.putBoolean(PREFS_SHOW_TIP, val);
				   
				   edit.commit();
			   }
		   }
	   }
	   
	   public static String getPassword()
	   {
		   String ret = "";
		   
		   if(mInstance != null)
		   {
			   SharedPreferences prefs = mInstance.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			   
			   if(prefs != null){
				   // Gives an empty string when nothing is stored, and also when mInstance is
				   // null.
				   ret = prefs.getString(PASSWORD, "");
			   }
		   }
		   
		   return ret;
	   }
	   
	   public static void setPassword(String pass)
	   {
		   if(mInstance!=null)
		   {
			   SharedPreferences prefs = mInstance.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			   
			   if(prefs != null){
				   
				   SharedPreferences.Editor edit = prefs.edit();
				   
				   edit.putString(PASSWORD, pass);
				   // Saving a password also turns the password flag on. Only setIsPassword turns
				   // it off again.
				   edit.putBoolean(IS_PASSWORD, true);
				   
				   edit.commit();
			   }
		   }
	   }
	   
	   public static void setShowNotificationIcon(boolean show)
	   {
		   if(mInstance!=null)
		   {
			   SharedPreferences prefs = mInstance.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			   
			   if(prefs != null){
				   
				   SharedPreferences.Editor edit = prefs.edit();
				   
				   edit.putBoolean(IS_NOTIFICATION, show);
				   
				   edit.commit();
			   }
		   }
	   }

	   public static boolean checkLicense()
	   {
		   boolean isLicense = false;
		   
		   if(mInstance!=null)
		   {
			   SharedPreferences prefs = mInstance.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			   
			   if(prefs != null){
				   String lastVersion = prefs.getString(ACCEPTED_VERSION, "");
				   
				   // Counts as accepted only when the stored text equals VERSION exactly, so
				   // changing VERSION makes every user accept again.
				   if(lastVersion.equals(VERSION)){
					   isLicense = true;
				   }
			   }
		   }
		   
		   return isLicense;
	   }
	   
	   public static void setLicense()
	   {
		   if(mInstance!=null)
		   {
			   SharedPreferences prefs = mInstance.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			   
			   if(prefs != null){
				   
				   SharedPreferences.Editor edit = prefs.edit();
				   
				   // Records the current VERSION as the accepted one, which makes checkLicense
				   // return true from then on.
				   edit.putString(ACCEPTED_VERSION, VERSION);
				   
				   edit.commit();
			   }
		   }
	   }

	   public static String getPhoneNumber(Context c)
	   {
		   String ret = "";

		   // Unlike the getters based on mInstance, this one and the other getters that take a
		   // Context work before the application object is set.
		   SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		   
		   if(prefs != null){
			   ret = prefs.getString(PREFS_PHONENUMBER, "");
		   }
		   
		   return ret;
	   }
	   
	   public static String getTextAlarm(Context c)
	   {
		   String ret = "";

		   SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		   
		   if(prefs != null){
			   ret = prefs.getString(PREFS_ALARMTEXT, "");
		   }
		   
		   return ret;
	   }
	   
	   public static void setPhoneNumber(String nr)
	   {
		   if(mInstance!=null)
		   {
			   SharedPreferences prefs = mInstance.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			   
			   if(prefs != null){
				   
				   SharedPreferences.Editor edit = prefs.edit();
				   
				   edit.putString(PREFS_PHONENUMBER, nr);
				   
				   edit.commit();
			   }
		   } 
	   }
	   
	   public static void setTextAlarm(String text)
	   {
		   if(mInstance!=null)
		   {
			   SharedPreferences prefs = mInstance.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			   
			   if(prefs != null){
				   
				   SharedPreferences.Editor edit = prefs.edit();
				   
				   edit.putString(PREFS_ALARMTEXT, text);
				   
				   edit.commit();
			   }
		   } 
	   }
	   
	   public static boolean isNotificationRequired()
	   {
		   boolean is_notif = false;
		   
		   if(mInstance!=null)
		   {
			   SharedPreferences prefs = mInstance.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			   
			   if(prefs != null){
				   // Defaults to false, so the notification icon stays off until
				   // setShowNotificationIcon(true) is saved.
				   is_notif = prefs.getBoolean(IS_NOTIFICATION, false);
			   }
		   }
		   
		   return is_notif;
	   }
	   
	   public static boolean isUseUSunits(Context c)
	   {
		   boolean ret = false;

		   SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		   
		   if(prefs != null){
			   ret = prefs.getBoolean(PREFS_US_UNITS, false);
		   }
		   
		   return ret;  
	   }
	   
	   public static boolean isLockScreen(Context c)
	   {
		   boolean ret = false;

		   SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		   
		   if(prefs != null){
			   ret = prefs.getBoolean(PREFS_LOCK_SCREEN, false);
		   }
		   
		   return ret;  
	   }
	   
	   public static boolean isAllowSMS(Context c)
	   {
		   boolean ret = false;

		   SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		   
		   if(prefs != null){
			   ret = prefs.getBoolean(PREFS_ALLOW_SMS, false);
		   }
		   
		   return ret;  
	   }
	   
	   public static void setIsUseUSunits(boolean set)
	   {
		   if(mInstance!=null)
		   {
			   SharedPreferences prefs = mInstance.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			   
			   if(prefs != null){
				   
				   SharedPreferences.Editor edit = prefs.edit();
				   
				   edit.putBoolean(PREFS_US_UNITS, set);
				   
				   edit.commit();
			   }
		   }
	   }
	   
	   public static void setLockScreen(boolean set)
	   {
		   if(mInstance!=null)
		   {
			   SharedPreferences prefs = mInstance.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			   
			   if(prefs != null){
				   
				   SharedPreferences.Editor edit = prefs.edit();
				   
				   edit.putBoolean(PREFS_LOCK_SCREEN, set);
				   
				   edit.commit();
			   }
		   }
	   }
	   
	   public static void setIsAllowSMS(boolean set)
	   {
		   if(mInstance!=null)
		   {
			   SharedPreferences prefs = mInstance.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			   
			   if(prefs != null){
				   
				   SharedPreferences.Editor edit = prefs.edit();
				   
				   edit.putBoolean(PREFS_ALLOW_SMS, set);
				   
				   edit.commit();
			   }
		   }
	   }
	   
	   public static boolean hadAppCrashed()
	   {
		   boolean ret = false;
					   
		   if(mInstance != null)
		   {
			   SharedPreferences prefs = mInstance.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			   
			   if(prefs != null){
				   // Defaults to false when the key is unset or mInstance is null.
				   ret = prefs.getBoolean(PREFS_APP_CRASHED, false);
			   }
		   }  
		   
		   return ret;
	   }
	  
	   public static boolean showRaterAfterCrash()
	   {
		   boolean ret = false;
		   
		   if(mInstance != null)
		   {
			   SharedPreferences prefs = mInstance.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			   
			   if(prefs != null){
				   // Example: with AFTER_CRASH_MIN_RUNS at 4, a stored count of 3 gives false and
				   // 4 or more gives true. A missing count reads as 0.
				   int runs = prefs.getInt(PREFS_RUNS_AFTER_CRASH, 0);
				   
				   if(runs >= AFTER_CRASH_MIN_RUNS)
				   {
					   ret = true;
				   }
			   }
		   }
		   
		   return ret;
	   }
	   
	   
	   /**
	    * Persists the language so that loadLocale can restore it on a later init.
	    */
	   private static void saveLocale(String locale)
	   {
		  if(mInstance != null)           
		  {                   
			  SharedPreferences prefs = mInstance.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);                   
			  if(prefs != null)                   
			  {                           
				  SharedPreferences.Editor edit = prefs.edit();                           
				  edit.putString(PREFS_LOCALE, locale);                     
				  edit.commit();                   
			  }            
		  }
	   }
	   
	   private static void loadLocale()
	   {
		   if(mInstance != null)
		   {
			   SharedPreferences prefs = mInstance.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

			   if(prefs != null)
			   {
			          String loc = prefs.getString(PREFS_LOCALE, "");
			          // An empty stored value leaves mLocaliztion as it was instead of clearing
			          // it.
			          if(loc.length() > 0)
			          {
			                  mLocaliztion = loc;
			          }
		   	   }
		   }
	   }

	   
		public static void setLocale(String locale)
		{          
			// Memory is updated first, so updateLocalization sees the new value even when
			// mInstance is null and the save is skipped.
			mLocaliztion = locale;
			
			saveLocale(locale);
		}
		
	    public static void updateLocalization(Activity act)
	    {
        	// With no chosen language, the activity keeps its current configuration.
        	if(mLocaliztion.length()>0)
        	{
        		// Only the locale is set on a fresh Configuration before updateConfiguration
        		// applies it to the activity's base resources.
        		Locale new_loc = new Locale(mLocaliztion);
        		Configuration config = new Configuration();
        		config.locale = new_loc;        
        		act.getBaseContext().getResources().updateConfiguration(config, act.getBaseContext().getResources().getDisplayMetrics());
        	}

	    }   
	    
	    public static ByteArrayInputStream getProfilePictureStream(long profile_id){
	   	   ByteArrayInputStream bais = null;
	   	   
	   	   try
	   	   {
	   		// Returns null when there is no row, when the blob is empty, or when reading fails.
	   		// Failures are printed, not thrown.
	   		Cursor c = mDbAdapter.getProfilePictureData(profile_id);
		   	
			if (c != null && c.moveToFirst()) {
				
		    	byte[] imageByteArray = c.getBlob(c.getColumnIndex("picture_data"));
			
		    	if(imageByteArray != null && imageByteArray.length > 0)
		    	{
		    		bais = new ByteArrayInputStream(imageByteArray);
		    	}
		    	
		    }
		    
		    c.close();
	   	   }
	   	   catch(Exception e)
	   	   {
	   		   e.printStackTrace();
	   	   }
		    
		    return bais;
	   	   
	    }
	    
	    
	    public static long findProfileByName(String name, String surname)
	    {
	    	// These find methods return whatever id the adapter's name lookup yields, with no
	    	// checks added here.
	    	return mDbAdapter.getProfileWithName(name, surname);
	    }
	    
	    public static long findContactByName(String name, long profile_id)
	    {
	    	return mDbAdapter.getContactWithName(name, profile_id);
	    }
	    
	    public static long findAllergyByName(String name, long profile_id)
	    {
	    	return mDbAdapter.getAllergyWithName(name, profile_id);
	    }
	    
	    public static long findMedicineByName(String name, long profile_id)
	    {
	    	return mDbAdapter.getMedicineWithName(name, profile_id);
	    }
	    
	    public static long findAilmentByName(String name, long profile_id)
	    {
	    	return mDbAdapter.getAilmentWithName(name, profile_id);
	    }
	    
	    public static long findDiseaseByName(String name, long profile_id)
	    {
	    	return mDbAdapter.getDiseaseWithName(name, profile_id);
	    }
	    
	    public static String  getDoctorsPhoneNum(long rowID)
	    {
	    	String ret = "";
	    	
	    	Cursor c = fetchContact(rowID);
	    	
	    	if( c.moveToFirst() )
	    	{
	    		// Takes fieldD of the row fetched by fetchContact, or returns an empty string when
	    		// there is no row.
	    		ret = c.getString( c.getColumnIndex("fieldD") );
	    	}
	    	
	    	c.close();
	    	
	    	return ret;
	    }
	    
	    public static Bitmap getScaledBitmap(ByteArrayInputStream stream, int width, int height){
	    	
	    	
	       	if(stream != null){
	       		
	    		int scale = 1;
	    		
	    		BitmapFactory.Options bo = new BitmapFactory.Options();
	    		bo.inJustDecodeBounds = true;
	    		
	    		// ByteArrayInputStream ignores the mark limit, so the reset below rewinds to this
	    		// point and the full image can be decoded a second time.
	    		stream.mark(0);

	    		// This first pass only fills outWidth and outHeight and does not build a bitmap.
	    		BitmapFactory.decodeStream(stream, null, bo);
	    		
	    		int tmp_width = bo.outWidth;
	    		int tmp_height = bo.outHeight;
	    		
	    		// Halves while either halved side still reaches its target. Example: 1000x800 with
	    		// a 200x200 target goes to 500x400 (scale 2), then 250x200 (scale 4), then stops
	    		// because 100 < 200 and 125 < 200, so decoding at scale 4 gives about 250x200.
	    		while(tmp_height/2 >= height || tmp_width/2 >= width)
	    		{
	    			tmp_width/=2;
	    			tmp_height/=2;
	    			scale*=2;
	    		}
	    		
	    		stream.reset();
	    		
	    		
	    		BitmapFactory.Options opts = new BitmapFactory.Options();
	    		opts.inSampleSize = scale;
	    		
	    		Bitmap bmp = BitmapFactory.decodeStream(stream, null, opts);
	    		
	    		return bmp;
	    	}
	    	else
	    	{
	    		// A null stream gets the bundled null_photo drawable at its own size, with no
	    		// scaling.
	    		return BitmapFactory.decodeResource(mInstance.getResources(), R.drawable.null_photo);
	    	}
		}
	    
	    /**
	     * Moves the item at cursor index "from" to index "to" by passing position values along.
	     * Each visited row takes the position held by its neighbour nearer "to", and the moved row
	     * takes the old position of "to". Mode picks the list, one of IDS.MODE_CONTACTS,
	     * MODE_ALLERGIES, MODE_DISEASES and MODE_MEDICINES. Any other mode does nothing.
	     */
	    public static void moveItemDataset(int from, int to, int mode, KProfile prof)
	    {
	    	Cursor c = null;
	    	
	    	switch(mode)
	    	{
	    		case IDS.MODE_CONTACTS:
	    			c = fetchAllContacts(prof);
	    			break;
	    		case IDS.MODE_ALLERGIES:
	    			c = fetchAllAllergies(prof);
	    			break;
	    		case IDS.MODE_DISEASES:
	    			c = fetchAllDiseases(prof);
	    			break;
	    		case IDS.MODE_MEDICINES:
	    			c = fetchAllMedicines(prof);
	    			break;
	    	}
	    	
	    	if(c != null)
	    	{
	    		try
	    		{
	    		int index = c.getColumnIndex("position");
	    		int id_index = c.getColumnIndex("_id");
	    		
	    		// Example: rows A, B, C, D at indexes 0 to 3 hold positions 10, 20, 30, 40, with
	    		// from 3 and to 1. lastEdited starts at 20, D gets 20, C gets D's old 40 and B
	    		// gets C's old 30, so ordering by position gives A, D, B, C.
	    		c.moveToPosition(to);
	    		long lastEdited = c.getLong(index);
	    		
	    		c.moveToPosition(from);
	    		
				long rowID=0;
				long position=0;
				
				// Walks backwards from from to to when the item moves up and forwards when it
				// moves down. When from equals to, nothing is written.
				if(from > to)
				{
					int i;
					
					for(i=from;i>=to;i--)
					{
						rowID = c.getLong(id_index);
						position = c.getLong(index);	
						
						mDbAdapter.updateDatasetPosition(rowID, lastEdited);
						
						lastEdited = position;
						
						c.moveToPrevious();
					}					
				}
				else if(to > from)
				{
					int i;
					
					for(i=from;i<=to;i++)
					{
						rowID = c.getLong(id_index);
						position = c.getLong(index);	
						
						mDbAdapter.updateDatasetPosition(rowID, lastEdited);
						
						lastEdited = position;
						
						c.moveToNext();
					}	
				}
	    		}
	    		catch(Exception e)
	    		{
	    			// A failure part way through leaves the rows already written with their new
	    			// positions. The cursor is still closed below.
	    			e.printStackTrace();
	    		}
	    		
	    		c.close();
	    	}
	    }
	    
	    public static void moveItemDoses(int from, int to, long data_ID)
	    {
	    	Cursor c = fetchAllDosesForMed(data_ID);

	    	// Applies the same position shuffle as moveItemDataset to this medicine's doses
	    	// through updateDosePosition. Exceptions here are swallowed without being printed.
	    	try
	    	{
	    		int index = c.getColumnIndex("position");
	    		int id_index = c.getColumnIndex("_id");
	    		
	    		c.moveToPosition(to);
	    		long lastEdited = c.getLong(index);
	    		
	    		c.moveToPosition(from);
	    		
				long rowID=0;
				long position=0;
				
				if(from > to)
				{
					int i;
					
					for(i=from;i>=to;i--)
					{
						rowID = c.getLong(id_index);
						position = c.getLong(index);	
						
						mDbAdapter.updateDosePosition(rowID, lastEdited);
						
						lastEdited = position;
						
						c.moveToPrevious();
					}					
				}
				else if(to > from)
				{
					int i;
					
					for(i=from;i<=to;i++)
					{
						rowID = c.getLong(id_index);
						position = c.getLong(index);	
						
						mDbAdapter.updateDosePosition(rowID, lastEdited);
						
						lastEdited = position;
						
						c.moveToNext();
					}	
				}
	    		
	    	}
	    	catch(Exception e){
	    		
	    	}
	    	c.close();
	    }
	    
	    
	    public static Cursor getDiseasesForMeds(long prof_id)
	    {
	    	return mDbAdapter.getDiseasesForMeds(prof_id);
	    }
	    
	    public static int serializeDatabase(String filename, Context ctx)
	    {
	    	XmlDatabase xmlDb = new XmlDatabase(ctx);
	    	// Collects every profile with its lists and picture, then hands them to the XML writer
	    	// together with the adapter's database version. The returned code comes from
	    	// saveDatabaseToXml.
	    	xmlDb.setProfiles(getFullProfilesList());
	    	
	    	int ret = xmlDb.saveDatabaseToXml(filename, KDbAdapter.getVersionDatabase());
	    	
	    	return ret;
	    }
	    
	    public static int parseDatabase(String filepath, Context ctx)
	    {
	    	XmlDatabase xml_db = new XmlDatabase(ctx);
	    	
	    	// Only delegates to XmlDatabase, and the result code is whatever parseXml returns.
	    	int ret = xml_db.parseXml(filepath);
	    	
	    	return ret;
	    }
	    
	    
	    /**
		 * 
		 * Serializing Data Base to Full DataBase Object
		 * 
		 */	    
	    private static ArrayList<FullProfile> getFullProfilesList()
	    {
	    	// Stays null only when fetchAllProfiles gives no cursor. Profiles that fetchProfile
	    	// cannot load are skipped.
	    	ArrayList<FullProfile> ret_ar=null;
	    	
	    	Cursor c = fetchAllProfiles();
	    	
	    	long prof_id;
	    	
	    	FullProfile fprof;
	    	
	    	if(c != null)
	    	{
	    		ret_ar= new ArrayList<FullProfile>();
	    		
	    		while(c.moveToNext())
	    		{
	    			prof_id = c.getLong(c.getColumnIndex("_id"));
	    			
	    			fprof = getFullProfile(prof_id);
	    			
	    			if(fprof != null){
	    				ret_ar.add(fprof);
	    			}
	    		}
	    		
	    		c.close();
	    	}
	    	
	    	return ret_ar;
	    }
	    
	    private static FullProfile getFullProfile(long prof_id)
	    {
	    	FullProfile fprof = null;
	    	
	    	// Goes through fetchProfile, so a missing row gives null and getFullProfilesList
	    	// leaves that profile out.
	    	KProfile prof = KData.fetchProfile(prof_id);
	    			
	    	
	    	if(prof != null)
	    	{
	    		fprof = new FullProfile(prof);
	    	
	    		loadFullProfileDataFromCursors(fprof, prof);
	    	}
	    			
	    	return fprof;
	    }
	    
	    private static void loadFullProfileDataFromCursors(FullProfile fprof, KProfile prof)
	    {
	    	if(fprof != null && prof != null)
	    	{
	    		long prof_id = fprof.mID;
	    		
	    		Cursor c = null;
	    		long data_id;
	    		String fieldA;
	    		String fieldB;
	    		String fieldC;
	    		String fieldD;
	    		ArrayList<DoseData> doses=null;
	    		
	    		// Contacts carry two fields, while diseases, medicines and allergies carry four.
	    		c = fetchAllContacts(prof);
	    		if(c!=null)
	    		{
	    			while(c.moveToNext())
	    			{
		   				fieldA = c.getString(c.getColumnIndex("fieldA"));
		   				fieldB = c.getString(c.getColumnIndex("fieldB"));
	    				
		   				fprof.addContact(fieldA, fieldB);
	    				
	    			}
	    			c.close();
	    		}
	    		
	    		c = fetchAllDiseases(prof);
	    		if(c!=null)
	    		{
	    			while(c.moveToNext())
	    			{
		   				fieldA = c.getString(c.getColumnIndex("fieldA"));
		   				fieldB = c.getString(c.getColumnIndex("fieldB"));
		   				fieldC = c.getString(c.getColumnIndex("fieldC"));
		   				fieldD = c.getString(c.getColumnIndex("fieldD"));
	   				
		   				fprof.addDisease(fieldA, fieldB, fieldC, fieldD);
	    				
	    			}
	    			c.close();
	    		}
	    		
	    		c = fetchAllMedicines(prof);
	    		if(c!=null)
	    		{
	    			while(c.moveToNext())
	    			{
		   				fieldA = c.getString(c.getColumnIndex("fieldA"));
		   				fieldB = c.getString(c.getColumnIndex("fieldB"));
		   				fieldC = c.getString(c.getColumnIndex("fieldC"));
		   				fieldD = c.getString(c.getColumnIndex("fieldD"));
		   				data_id = c.getLong(c.getColumnIndex("_id"));
		   					
	    				// Each medicine's doses are looked up by that medicine row's _id.
	    				doses = getDoseArrayForMed(data_id);
	    				
		   				fprof.addMedicine(fieldA, fieldB, fieldC, fieldD, doses);
	    				
	    			}
	    			c.close();
	    		}
	    		
	    		c = fetchAllAllergies(prof);
	    		if(c!=null)
	    		{
	    			while(c.moveToNext())
	    			{
		   				fieldA = c.getString(c.getColumnIndex("fieldA"));
		   				fieldB = c.getString(c.getColumnIndex("fieldB"));
		   				fieldC = c.getString(c.getColumnIndex("fieldC"));
		   				fieldD = c.getString(c.getColumnIndex("fieldD"));
		   				
		   				fprof.addAllergy(fieldA, fieldB, fieldC, fieldD);
	    				
	    			}
	    			c.close();
	    		}
	    		
	    		// Picture
	    		
				ByteArrayInputStream bi = KData.getProfilePictureStream(prof_id);
				
				if(bi != null){
					
					try {
						// available() on a ByteArrayInputStream is the count of unread bytes, so a
						// single read fills the array with the whole picture.
						byte[] bytes = new byte[bi.available()];
						
						bi.read(bytes);
						
						// The picture bytes become Base64 text in FullProfile's mPhotoBase64.
						fprof.mPhotoBase64 = new String(Base64.encodeBase64(bytes));
						
					} catch (Exception e) {
						
						e.printStackTrace();
					}
				}   
	    		
	    	}
	    }

	    public static String getAilmentNameByID(String id_str)
	    {
	    	String ret = "";

	    	try
	    	{
	    		// A non-numeric id, or any failure in the lookup, returns an empty string.
	    		// Otherwise the row is read through fetchContact and its fieldA is returned.
	    		long id = Long.parseLong(id_str);
	    		
	    		Cursor c = KData.fetchContact(id);
	    		
	    		if(c.moveToFirst()){
	    			ret = c.getString(c.getColumnIndex("fieldA"));
	    		}
	    		
	    		c.close();
	    		
	    	}
	    	catch(Exception e)
	    	{
	    		
	    	}
	    	
	    	return ret;
	    }
	    
	    
	    public static String getStringSafeDB(String value)
	    {
	    	// Doubles each single quote for use inside SQL string literals, so it's becomes it''s.
	    	// A null value throws.
	    	String ret = value.replace("'", "''");
	    	
	    	return ret;
	    }
	    
	    public static ArrayList<DoseData> getDoseArrayFromOldDoseText(String med_dosage){
	    	
	    	ArrayList<DoseData> ret = new ArrayList<DoseData>();
	    	
	    	// Turns old count#days or count#days#amount#unit text into DoseData entries.
	    	// Non-numeric count or days, or fewer than two fields, give an empty list.
	    	String[] tab = med_dosage.split(DOSE_SPLIT);
	    	
	    	if(tab.length >= 2){
	    		
	    		try{
	    			int razy_dziennie = Integer.parseInt(tab[0]);
	    			int daysInWeek = Integer.parseInt(tab[1]);
	    			
		    		// Without the amount and unit fields, every dose gets amount 0 and unit index
		    		// 0.
		    		String dose = "0";
		    		int type = 0;
		    		
		    		if(tab.length == 4){
		    			dose = tab[2];
		    			type = KData.getQtyTypeIndexByName(tab[3]);
		    		}
		    		
		    		// One to three doses a day use named day parts, and a count of 0 or below adds
		    		// nothing.
		    		if(razy_dziennie > 0){
		    			
		    			if(razy_dziennie == 1){
		    				ret.add(new DoseData(0, dose, type, DoseData.DAY_MORNING, "00:00", daysInWeek, 0));
		    			}
		    			else if(razy_dziennie == 2){
		    				ret.add(new DoseData(0, dose, type, DoseData.DAY_MORNING, "00:00", daysInWeek, 0));
		    				ret.add(new DoseData(0, dose, type, DoseData.DAY_EVENING, "00:00", daysInWeek, 0));
		    			}
		    			else if(razy_dziennie == 3){
		    				ret.add(new DoseData(0, dose, type, DoseData.DAY_MORNING, "00:00", daysInWeek, 0));
		    				ret.add(new DoseData(0, dose, type, DoseData.DAY_AFTERNOON, "00:00", daysInWeek, 0));
		    				ret.add(new DoseData(0, dose, type, DoseData.DAY_EVENING, "00:00", daysInWeek, 0));
		    			}
		    			else {
		    				// Four or more doses are spread by clock time between the fixed 06:00
		    				// and 22:00 doses.
		    				int hour = 6;
		    				int min = 0;
		    				
		    				// first dose
		    				ret.add(new DoseData(0, dose, type, DoseData.DAY_NONE, "06:00", daysInWeek, 0));
		    				
		    				// Example: 5 doses give 16/4 = 4.0 hours, so 06:00, 10:00, 14:00,
		    				// 18:00, 22:00. 4 doses give 16/3, about 5.33, rounded to 5, so the
		    				// middle doses land at 11:00 and 16:00.
		    				float exact_period = ((float)(22-6))/((float)(razy_dziennie-1));
		    				
		    				int int_period = Math.round(exact_period);
		    				
		    				// err carries the rounding drift. Once it passes one hour either way,
		    				// that step gets one hour more or less and err moves back by one.
		    				float err=0;
		    				String format = "HH:mm";
		    				SimpleDateFormat sdf = new SimpleDateFormat(format);
		    				
		    				try
		    				{
		    					Calendar cal = Calendar.getInstance();
		    					// The calendar date only anchors the hour additions, and only the
		    					// formatted HH:mm text is kept.
		    					cal.set(2000, 1, 1, hour, min);
		    					
			    				// Adds count minus 2 middle doses, since the first and last doses
			    				// are fixed.
			    				for(int i=0;i<razy_dziennie-2;i++){
		    
			    					err+=exact_period - int_period;		    					
			    					int hours = int_period;
			    					
			    					// correction
			    					if(err > 1.0f){
			    						hours++;
			    						err-=1.0f;
			    					}
			    					else if(err < -1.0f){
			    						hours--;
			    						err+=1.0f;
			    					}
			    					
			    					cal.add(Calendar.HOUR_OF_DAY, hours);
			    					
			    					Date date = cal.getTime();
			    					String my_time = sdf.format(date);
			    					
			    					System.out.println("TIME: " + my_time);
			    					
			    					ret.add(new DoseData(0, dose, type, DoseData.DAY_NONE, my_time, daysInWeek, 0));
			    				}
		    				}
		    				catch(Exception e)
		    				{
		    					e.printStackTrace();
		    				}
		    				
		    				// The last dose is always 22:00, whatever time the middle steps
		    				// reached.
		    				ret.add(new DoseData(0, dose, type, DoseData.DAY_NONE, "22:00", daysInWeek, 0));
		    			}
		    		}
	    		}
	    		catch(Exception e){
	    			
	    		}
	    	}
	    	
	    	return ret;
	    }
}

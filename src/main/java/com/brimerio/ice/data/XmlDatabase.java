/*
 * Saves a list of FullProfile records and a settings snapshot to an XML file rooted at ice, and
 * parses such a file back into that list and settings object. Saving builds the whole document in
 * memory through writeProfile, writeDosage, writeSettings and insertTag, then writes it to disk in
 * one step. Loading walks the document with a pull parser, using one parse method per element, and
 * each of these consumes its element up to its end tag. The profiles_ list and the settingsData
 * object are the state both directions share. Both public entry points return an int code built
 * from the ERROR_ constants, where 0 means success.
 */
package com.brimerio.ice.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.brimerio.ice.KData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XmlDatabase {
	/**
	 * The codes are distinct bit flags, but every failure path shown returns exactly one of them,
	 * never a combination.
	 */
	public static final int ERROR_PROFILES_NULL = 0x0001;		// profiles data not initialized
	public static final int ERROR_PROFILES_EMPTY = 0x0002;		// profiles data is empty
	public static final int ERROR_FILE_CREATION_ERROR = 0x0004;	// cannot create file for saving database
	public static final int ERROR_FILE_NOT_EXIST = 0x0008;		// file for parsing is not exist
	public static final int ERROR_PARSER_ERROR = 0x0010;		// parser exception
	public static final int ERROR_NUMBER_FORMAT = 0x0020;		// error in number formatting
	public static final int ERROR_NOT_ICE_FILE = 0x0040;		// file is not belong to ice
	public static final int ERROR_IO_EXCEPTION = 0x0080;		// IO exceptions
	public static final int ERROR_UNKNOWN_EXCEPTION = 0x0400;	// other exceptions
	
	/**
	 * Written by saveDatabaseToXml and filled by parseXml. It is null until setProfiles or a
	 * parse, and every stream parse replaces it with a fresh list.
	 */
	private ArrayList<FullProfile> profiles_ = null;
	
	/**
	 * Captured from KData when this object is built. writeSettings serializes it and parseSettings
	 * overwrites its fields in place.
	 */
	private SettingsData settingsData = null;
	
	public XmlDatabase(Context context){
		settingsData = new SettingsData(context);
	}
	
	/**
	 * Keeps the caller's list reference itself, so changes the caller later makes to that list
	 * show up in the next save.
	 */
	public void setProfiles(ArrayList<FullProfile> profiles){
		profiles_ = profiles;
	}
	
	public ArrayList<FullProfile> getProfiles(){
		return profiles_;
	}
	
	/**
	 * Returns ERROR_PROFILES_NULL or ERROR_PROFILES_EMPTY before touching the file. It returns
	 * ERROR_FILE_CREATION_ERROR when the file is missing and cannot be created, an exception flag
	 * on failure, and 0 on success. The version is written as database_version text, and parseXml
	 * reads it back only to check that it is an integer.
	 */
	public int saveDatabaseToXml(String fullFileName, int version){
		int ret = 0;
		if(profiles_ == null) return ret | ERROR_PROFILES_NULL;
		if(profiles_.size() < 1) return ret | ERROR_PROFILES_EMPTY;
		
		try{
			File file = new File(fullFileName);
			// Thanks to short-circuit evaluation, createNewFile runs only when the file does not
			// yet exist. An existing file is overwritten further down.
			if(file.exists() || file.createNewFile()) {//file exists or was created
				//prepare serializer
	        	XmlSerializer serializer = Xml.newSerializer();
				// The document is built entirely in memory, so the target file is opened for
				// writing only after serialization has finished. An exception before that point
				// leaves an existing file's contents untouched.
				StringWriter writer = new StringWriter();//result string
				serializer.setOutput(writer);
		        serializer.startDocument("UTF-8", true);
		        // Indented output adds whitespace-only text events. The read loops step past them,
		        // because they continue over any event that is not a start tag.
		        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		        
		        // The order is header elements, then one profile element per list entry, then
		        // settings. parseXml dispatches by tag name, so it does not depend on this order.
		        serializer.startTag("", "ice");
		         
		        serializer.startTag("", "system");
		        serializer.text("Android");
		        serializer.endTag("", "system");
		        
		        serializer.startTag("", "database_name");
		        serializer.text("ice_database");
		        serializer.endTag("", "database_name");
		        
		        serializer.startTag("", "database_version");
		        serializer.text(String.valueOf(version));
		        serializer.endTag("", "database_version");
		        
		        for(FullProfile profile : profiles_){
		        	writeProfile(profile, serializer);
		        }
		        
		        //writing settings
		        writeSettings(serializer);
		        
		        //to end
		        serializer.endTag("", "ice");
		        serializer.endDocument();

		        //write to file
		        FileWriter fileWriter = new FileWriter(file);
		        try {
		        	fileWriter.write(writer.toString());
		        	fileWriter.flush();
		        } finally {
		        	fileWriter.close();
		        }
		        ret = 0;
			} else ret = ret | ERROR_FILE_CREATION_ERROR;
		} catch(IOException ioex){
			ioex.printStackTrace();
			ret = ret | ERROR_IO_EXCEPTION;
		} catch (Exception ex) {
			ex.printStackTrace();
			ret = ret | ERROR_UNKNOWN_EXCEPTION;
		}
		
		return ret;
	}
	
	/**
	 * Writes one profile element with personal, diseases, allergies, medicines and additional
	 * sections, in that order. Numbers and booleans go through String.valueOf, which matches the
	 * parseInt and parseBoolean calls on the read side.
	 */
	private void writeProfile(FullProfile pData, XmlSerializer serializer){
		try{
			serializer.startTag("", "profile");
				
				serializer.startTag("", "personal");

					serializer.startTag("", "first");
					serializer.text(pData.mName);
					serializer.endTag("", "first");
					
					serializer.startTag("", "second");
					serializer.text(pData.mSurname);
					serializer.endTag("", "second");
					
					serializer.startTag("", "birth");
					serializer.text(pData.mBirthDate);
					serializer.endTag("", "birth");
					
					serializer.startTag("", "weight");
					serializer.text(String.valueOf(pData.mWeight));
					serializer.endTag("", "weight");
					
					serializer.startTag("", "height");
					serializer.text(String.valueOf(pData.mHeight));
					serializer.endTag("", "height");
					
					serializer.startTag("", "blood");
					serializer.text(pData.mBloodType);
					serializer.endTag("", "blood");					
					
					
					serializer.startTag("", "photo");
						serializer.text(pData.mPhotoBase64);
					serializer.endTag("", "photo");
					
					
					// Contact elements are nested inside personal, because that is where
					// parsePersonal looks for them. fieldA and fieldB become name and phone, and
					// parseContact passes them back to addContact in the same order.
					for (FullProfile.Dataset dataset : pData.contacts) {
						serializer.startTag("", "contact");
							insertTag(serializer, "name", dataset.fieldA);
							insertTag(serializer, "phone", dataset.fieldB);
						serializer.endTag("", "contact");
					}
					
				serializer.endTag("", "personal");
				
				serializer.startTag("", "diseases");
					// Diseases and allergies use the same four-field layout, mapped from fieldA
					// through fieldD in order. Only the entry_d and entry_a tag names tell them
					// apart.
					for (FullProfile.Dataset dataset : pData.diseases) {
						serializer.startTag("", "entry_d");
						insertTag(serializer, "name", dataset.fieldA);
						insertTag(serializer, "note", dataset.fieldB);
						insertTag(serializer, "doctor", dataset.fieldC);
						insertTag(serializer, "doctor_phone", dataset.fieldD);
						serializer.endTag("", "entry_d");
					}
				serializer.endTag("", "diseases");
				
				serializer.startTag("", "allergies");
					for (FullProfile.Dataset dataset : pData.allergies) {
						serializer.startTag("", "entry_a");
						insertTag(serializer, "name", dataset.fieldA);
						insertTag(serializer, "note", dataset.fieldB);
						insertTag(serializer, "doctor", dataset.fieldC);
						insertTag(serializer, "doctor_phone", dataset.fieldD);
						serializer.endTag("", "entry_a");
					}
				serializer.endTag("", "allergies");
				
				serializer.startTag("", "medicines");
					for (FullProfile.Dataset dataset : pData.medicines) {
						serializer.startTag("", "entry_m");
						insertTag(serializer, "name", dataset.fieldA);
						insertTag(serializer, "note", dataset.fieldB);
						insertTag(serializer, "active", dataset.fieldC);
						// fieldD holds an ailment ID and is written as the name KData returns for
						// that ID. parseMedicineEntry reads the name back and passes it to
						// addMedicine as ailmentName.
						insertTag(serializer, "ailment", KData.getAilmentNameByID(dataset.fieldD));
						// Dose entries are nested inside the medicine entry, after its text
						// fields.
						writeDosage(serializer, dataset.mDoses);
						serializer.endTag("", "entry_m");
					}
				serializer.endTag("", "medicines");
			
				serializer.startTag("", "additional");
					serializer.startTag("", "smoking");
						serializer.text(String.valueOf(pData.smoking));
					serializer.endTag("", "smoking");
					
					serializer.startTag("", "alcohol");
						serializer.text(String.valueOf(pData.alcohol));
					serializer.endTag("", "alcohol");
			
					serializer.startTag("", "implants");
						serializer.text(pData.implants);
					serializer.endTag("", "implants");
					
					serializer.startTag("", "anticoagulation");
						serializer.text(String.valueOf(pData.anticoagulation));
					serializer.endTag("", "anticoagulation");
					
					serializer.startTag("", "organ_donor");
						serializer.text(String.valueOf(pData.donor));
					serializer.endTag("", "organ_donor");
					
					serializer.startTag("", "info");
						serializer.text(pData.info);
					serializer.endTag("", "info");
				serializer.endTag("", "additional");
				
			serializer.endTag("", "profile");
		} catch(Exception ex){
		}
	}
	
	/**
	 * Writes one dose_entry per DoseData, in list order. An empty list writes nothing, which
	 * leaves the medicine entry with no dose children. Exceptions propagate to writeProfile.
	 */
	private void writeDosage(XmlSerializer xmlSerialize, ArrayList<DoseData> doses) throws IllegalArgumentException, IllegalStateException, IOException {
		for (DoseData doseData : doses) {
			xmlSerialize.startTag("", "dose_entry");
			insertTag(xmlSerialize, "amount", doseData.dose);
			insertTag(xmlSerialize, "type", String.valueOf(doseData.type));
			insertTag(xmlSerialize, "day_part", String.valueOf(doseData.day_part));
			insertTag(xmlSerialize, "time", String.valueOf(doseData.time));
			insertTag(xmlSerialize, "daysInWeek", String.valueOf(doseData.daysInWeek));					
			xmlSerialize.endTag("", "dose_entry");
		}
	}
	
	/**
	 * Writes the settingsData snapshot taken at construction or updated by parseSettings. It does
	 * not re-read values from KData at save time.
	 */
	private void writeSettings(XmlSerializer serializer){
		try{
			serializer.startTag("", "settings");
			//password
			serializer.startTag("", "password");
				serializer.text(settingsData.password);
			serializer.endTag("", "password");
			
			//notification icon 
			serializer.startTag("", "notification_icon");
				serializer.text(String.valueOf(settingsData.showIcon));
			serializer.endTag("", "notification_icon");
			
			//emergency phone
			serializer.startTag("", "emergency_phone");
				serializer.text(settingsData.alarmNumber);
			serializer.endTag("", "emergency_phone");
			
			//custom emergency message
			serializer.startTag("", "custom_message");
				serializer.text(settingsData.personalMessage);
			serializer.endTag("", "custom_message");
			
			//US units
			serializer.startTag("", "us_units");
				serializer.text(String.valueOf(settingsData.useUsUnits));
			serializer.endTag("", "us_units");
			
			//send position via SMS
			serializer.startTag("", "position_on_request");
				serializer.text(String.valueOf(settingsData.sendPositionByRequest));
			serializer.endTag("", "position_on_request");
			
			serializer.endTag("", "settings");
			
		}catch(Exception ex){
		}
	}
	
	/**
	 * TextUtils.isEmpty is true for both null and the empty string, so a null value is written as
	 * an element with no text. readText returns "" for such an element, and that value round-trips
	 * as an empty string.
	 */
	private void insertTag(XmlSerializer xmlSerialize, String tag, String value) throws IllegalArgumentException, IllegalStateException, IOException {
		if(TextUtils.isEmpty(value)){
			value = "";
			System.out.println("text in null");
		}
		xmlSerialize.startTag("", tag);
		xmlSerialize.text(value); 
		xmlSerialize.endTag("", tag);
	}
	
	/**
	 * When the path does not exist, returns ERROR_FILE_NOT_EXIST without touching profiles_.
	 * Otherwise it returns whatever parseXml(InputStream) returns.
	 */
	public int parseXml(String fullFileName){
		int ret = 0;

		File file = new File(fullFileName);
		
		if(file.exists()) {			
			try {
				// The stream is closed by parseXml(InputStream), whether or not parsing succeeds.
				FileInputStream fis = new FileInputStream(file);
				ret += parseXml(fis);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				ret += ERROR_FILE_NOT_EXIST;
			}	
		} else {
			System.out.println("Xml parsing: file not exist");
			ret += ERROR_FILE_NOT_EXIST;
		}
		
		return ret;
	}
	
	/**
	 * Replaces profiles_ with a new list before reading, so on failure the list keeps only the
	 * profiles fully parsed before the error. For example, if the second profile has weight text
	 * abc, the list ends with one profile and the call returns ERROR_NUMBER_FORMAT. Settings
	 * fields are overwritten as they are read. The finally block closes the stream on every path.
	 */
	public int parseXml(InputStream inputStream){
		int ret = 0;			
		String testName = "";			
		profiles_ = new ArrayList<FullProfile>();
		
		try {
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding tells the parser to work out the encoding from the XML declaration
			// or the content.
			parser.setInput(inputStream, null);
			
			// nextTag moves to the first start tag, skipping the declaration and whitespace. It
			// throws XmlPullParserException if non-whitespace text comes first.
			parser.nextTag();
			testName = parser.getName();
			if(testName.equals("ice")){
				// Runs until the end tag that closes ice. Each handler below leaves the parser on
				// the end tag of the element it handled, so nested end tags never reach this
				// check.
				while(parser.next() != XmlPullParser.END_TAG){
					if(parser.getEventType() != XmlPullParser.START_TAG) continue;
					String tag = parser.getName();
					if(tag.equals("system")){
						readText(parser);
					}else if(tag.equals("database_name")){
						readText(parser);
					}else if(tag.equals("database_version")){
						// The value is discarded. Parsing it makes a non-integer version fail the
						// whole load with ERROR_NUMBER_FORMAT.
						Integer.parseInt(readText(parser));
					} else if(tag.equals("profile")){
						parseProfile(parser);
					} else if(tag.equals("settings")){
						parseSettings(parser);
					} else {				
						// Unrecognized top-level elements are skipped together with their whole
						// subtrees, so they do not stop the load.
						skip(parser);
					}
				}
			}else {
				System.out.println("Incorrect name: " + testName);
				ret += ERROR_NOT_ICE_FILE;
			}

		} catch (XmlPullParserException e) {
			ret += ERROR_PARSER_ERROR;
			e.printStackTrace();
		} catch (NumberFormatException nfe) {
			ret += ERROR_NUMBER_FORMAT;
			nfe.printStackTrace();
		} catch(Exception ex){
			ret += ERROR_UNKNOWN_EXCEPTION;
			ex.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
			}
		}
		return ret;
	}
	
	/**
	 * Must be called with the parser on a start tag. It returns the element's text and leaves the
	 * parser on that element's end tag. For an empty element, next() returns END_TAG at once and
	 * the result is "".
	 */
	private String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
	    String result = "";
	    if (parser.next() == XmlPullParser.TEXT) {
	        result = parser.getText();
	        parser.nextTag();
	    }
	    return result;
	}
	
	/**
	 * The profile is appended only once its end tag is reached. An exception thrown inside any
	 * section leaves this profile out of profiles_.
	 */
	private void parseProfile(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
		FullProfile pData = new FullProfile();

		while(xmlPullParser.next() != XmlPullParser.END_TAG){
			if(xmlPullParser.getEventType() != XmlPullParser.START_TAG) continue;
			String tag = xmlPullParser.getName();

			if(tag.equals("personal")) parsePersonal(xmlPullParser, pData);				
			else if(tag.equals("diseases")) parseDiseases(xmlPullParser, pData);				
			else if(tag.equals("allergies")) parseAllergies(xmlPullParser, pData);				
			else if(tag.equals("medicines")) parseMedicines(xmlPullParser, pData);				
			else if(tag.equals("additional")) parseAdditional(xmlPullParser, pData);				
			else {
				skip(xmlPullParser);
			}
		}
		
		profiles_.add(pData);
	}

	/**
	 * An empty or non-integer weight or height, such as "" or "72.5", makes parseInt throw
	 * NumberFormatException, and that aborts the whole parse.
	 */
	private void parsePersonal(XmlPullParser xmlPullParser, FullProfile pData) throws XmlPullParserException,IOException,NumberFormatException {
		while(xmlPullParser.next() != XmlPullParser.END_TAG){
			if(xmlPullParser.getEventType() != XmlPullParser.START_TAG) continue;
			String tag = xmlPullParser.getName();
			if(tag.equals("first")){
				pData.mName = readText(xmlPullParser);
			} else if(tag.equals("second")){
				pData.mSurname = readText(xmlPullParser);
			} else if(tag.equals("birth")){
				pData.mBirthDate = readText(xmlPullParser);
			} else if(tag.equals("weight")){
				pData.mWeight = Integer.parseInt(readText(xmlPullParser));
			} else if(tag.equals("height")){
				pData.mHeight = Integer.parseInt(readText(xmlPullParser));
			} else if(tag.equals("blood")){
				pData.mBloodType = readText(xmlPullParser);
			} else if(tag.equals("photo")){
				pData.mPhotoBase64 = readText(xmlPullParser);
			} else if(tag.equals("contact")){
				parseContact(xmlPullParser, pData);
			} else {
				skip(xmlPullParser);
			}
		}
	}

	/**
	 * Missing name or phone children stay as "". If a child is repeated, the last value read wins.
	 */
	private void parseContact(XmlPullParser xmlPullParser,FullProfile pData) throws XmlPullParserException, IOException {
		String name = "";
		String phone = "";

		while(xmlPullParser.next() != XmlPullParser.END_TAG){
			if(xmlPullParser.getEventType() != XmlPullParser.START_TAG) continue;
			String tag = xmlPullParser.getName();
			if(tag.equals("name")){
				name = readText(xmlPullParser);
			} else if(tag.equals("phone")){
				phone = readText(xmlPullParser);
			} else {
				skip(xmlPullParser);
			}
		}
		
		pData.addContact(name, phone);
	}

	private void parseMedicines(XmlPullParser xmlPullParser, FullProfile pData) throws XmlPullParserException, IOException {
		while(xmlPullParser.next() != XmlPullParser.END_TAG){
			if(xmlPullParser.getEventType() != XmlPullParser.START_TAG) continue;
			String tag = xmlPullParser.getName();
			if(tag.equals("entry_m")){
				parseMedicineEntry(xmlPullParser, pData);
			} else {				
				skip(xmlPullParser);
			}
		}
	}

	// accepts both the old "dose" text and "dose_entry" elements
	private void parseMedicineEntry(XmlPullParser xmlPullParser, FullProfile pData) throws XmlPullParserException, IOException {
		// Fields default to empty strings and the dose list starts empty, so a bare entry_m still
		// adds a medicine.
		String name = "";
		String note = "";
		String active = "";
		String ailmentName = "";
		ArrayList<DoseData> mDoes = new ArrayList<DoseData>();

		while(xmlPullParser.next() != XmlPullParser.END_TAG){
			if(xmlPullParser.getEventType() != XmlPullParser.START_TAG) continue;
			String tag = xmlPullParser.getName();
			if(tag.equals("name")){
				name = readText(xmlPullParser);
			} else if(tag.equals("note")){
				note = readText(xmlPullParser);
			} else if(tag.equals("active")){
				active = readText(xmlPullParser);
			} else if(tag.equals("dose")){
				String amountOfDose = readText(xmlPullParser);
				// Doses from the legacy text and from dose_entry elements accumulate in the same
				// list, in document order.
				mDoes.addAll(KData.getDoseArrayFromOldDoseText(amountOfDose));
				
			} else if (tag.equals("ailment")) {
				ailmentName = readText(xmlPullParser);
			} 
			else if (tag.equals("dose_entry")) {
				DoseData dosage = new DoseData();
				parseDoseData(xmlPullParser, dosage);
				mDoes.add(dosage);
			}
			else {				
				skip(xmlPullParser);
			}
		}
		
		
		pData.addMedicine(name, note, active, ailmentName, mDoes);
	}

	/**
	 * Fills the caller's DoseData in place. Any child that is absent leaves its field as the
	 * DoseData constructor set it. Non-integer type, day_part or daysInWeek text aborts the whole
	 * parse.
	 */
	private void parseDoseData(XmlPullParser xmlPullParser,	DoseData dosage) throws XmlPullParserException, IOException,	NumberFormatException {
		while(xmlPullParser.next() != XmlPullParser.END_TAG){
			if(xmlPullParser.getEventType() != XmlPullParser.START_TAG) continue;
			String tag = xmlPullParser.getName();
			if(tag.equals("amount")){
				dosage.dose = readText(xmlPullParser);
			} else if(tag.equals("type")){
				dosage.type = Integer.parseInt(readText(xmlPullParser));
			} else if(tag.equals("day_part")){
				dosage.day_part = Integer.parseInt(readText(xmlPullParser));
			} else if(tag.equals("time")){
				dosage.time = readText(xmlPullParser);
			} else if(tag.equals("daysInWeek")){
				dosage.daysInWeek = Integer.parseInt(readText(xmlPullParser));
			} else {				
				skip(xmlPullParser);
			}
		}
	}

	/**
	 * Only entry_d children are read; any other child element is skipped whole.
	 */
	private void parseDiseases(XmlPullParser xmlPullParser, FullProfile pData) throws XmlPullParserException, IOException {
		while(xmlPullParser.next() != XmlPullParser.END_TAG){
			if(xmlPullParser.getEventType() != XmlPullParser.START_TAG) continue;
			String tag = xmlPullParser.getName();
			if(tag.equals("entry_d")){
				parseDiseaseEntry(xmlPullParser, pData);
			} else {				
				skip(xmlPullParser);
			}
		}
	}

	/**
	 * The values are passed to addDisease in the order they are written, with the same defaults
	 * and last-value-wins rule as parseContact.
	 */
	private void parseDiseaseEntry(XmlPullParser xmlPullParser, FullProfile pData) throws XmlPullParserException,IOException {
		String name 		= "";
		String note 		= "";
		String doctor 		= "";
		String doctorPhone 	= "";

		while(xmlPullParser.next() != XmlPullParser.END_TAG){
			if(xmlPullParser.getEventType() != XmlPullParser.START_TAG) continue;
			String tag = xmlPullParser.getName();
			if(tag.equals("name")){
				name = readText(xmlPullParser);
			} else if(tag.equals("note")){
				note = readText(xmlPullParser);
			} else if(tag.equals("doctor")){
				doctor = readText(xmlPullParser);
			} else if(tag.equals("doctor_phone")){
				doctorPhone = readText(xmlPullParser);
			} else {				
				skip(xmlPullParser);
			}
		}
		
		pData.addDisease(name, note, doctor, doctorPhone);
	}

	/**
	 * Only entry_a children are read; any other child element is skipped whole.
	 */
	private void parseAllergies(XmlPullParser xmlPullParser, FullProfile pData) throws XmlPullParserException, IOException {
		while(xmlPullParser.next() != XmlPullParser.END_TAG){
			if(xmlPullParser.getEventType() != XmlPullParser.START_TAG) continue;
			String tag = xmlPullParser.getName();
			if(tag.equals("entry_a")){
				parseAllergyEntry(xmlPullParser, pData);
			} else {				
				skip(xmlPullParser);
			}
		}
	}

	/**
	 * Mirrors parseDiseaseEntry, but the result is passed to addAllergy.
	 */
	private void parseAllergyEntry(XmlPullParser xmlPullParser,	FullProfile pData) throws XmlPullParserException, IOException {
		String name 		= "";
		String note 		= "";
		String doctor 		= "";
		String doctorPhone 	= "";
		
		while(xmlPullParser.next() != XmlPullParser.END_TAG){
			if(xmlPullParser.getEventType() != XmlPullParser.START_TAG) continue;
			String tag = xmlPullParser.getName();
			if(tag.equals("name")){
				name = readText(xmlPullParser);
			} else if(tag.equals("note")){
				note = readText(xmlPullParser);
			} else if(tag.equals("doctor")){
				doctor = readText(xmlPullParser);
			} else if(tag.equals("doctor_phone")){
				doctorPhone = readText(xmlPullParser);
			} else {				
				skip(xmlPullParser);
			}
		}
		
		pData.addAllergy(name, note, doctor, doctorPhone);
	}

	/**
	 * Boolean.parseBoolean returns true only for "true" in any letter case, so "1", "yes" or an
	 * empty element all give false. Unlike the integer fields, these flags never abort the parse.
	 */
	private void parseAdditional(XmlPullParser xmlPullParser, FullProfile pData) throws XmlPullParserException, IOException {
		while(xmlPullParser.next() != XmlPullParser.END_TAG){
			if(xmlPullParser.getEventType() != XmlPullParser.START_TAG) continue;
			String tag = xmlPullParser.getName();
			if(tag.equals("smoking")){
				pData.smoking = Boolean.parseBoolean(readText(xmlPullParser));
			} else if(tag.equals("alcohol")){
				pData.alcohol = Boolean.parseBoolean(readText(xmlPullParser));
			} else if(tag.equals("implants")){
				pData.implants = readText(xmlPullParser);
			} else if(tag.equals("anticoagulation")){
				pData.anticoagulation = Boolean.parseBoolean(readText(xmlPullParser));
			} else if(tag.equals("organ_donor")){
				pData.donor = Boolean.parseBoolean(readText(xmlPullParser));
			} else if(tag.equals("info")){
				pData.info = readText(xmlPullParser);
			} else {				
				skip(xmlPullParser);
			}
		}
	}
	
	/**
	 * Writes the parsed values into the existing settingsData object, not into KData, and callers
	 * read them through getSettingsData. Settings missing from the file keep the values captured
	 * from KData at construction.
	 */
	private void parseSettings(XmlPullParser parser) throws XmlPullParserException, IOException {
		while(parser.next() != XmlPullParser.END_TAG){
			if(parser.getEventType() != XmlPullParser.START_TAG) continue;
			String tag = parser.getName();
			if(tag.equals("password")){
				settingsData.password = readText(parser);
			} else if(tag.equals("notification_icon")){
				settingsData.showIcon = Boolean.parseBoolean(readText(parser));
			} else if(tag.equals("emergency_phone")){
				settingsData.alarmNumber = readText(parser);
			} else if(tag.equals("custom_message")){
				settingsData.personalMessage = readText(parser);
			} else if(tag.equals("us_units")){
				settingsData.useUsUnits = Boolean.parseBoolean(readText(parser));
			} else if(tag.equals("position_on_request")){
				settingsData.sendPositionByRequest = Boolean.parseBoolean(readText(parser));
			} else {				
				skip(parser);
			}
		}
	}
		
	/**
	 * Must be called on a start tag. depth counts open elements. For <a><b/></a>, the events are
	 * START b (2), END b (1), END a (0), so the method returns on a's end tag, which is the
	 * position every read loop expects.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException,IOException{
	    if (parser.getEventType() != XmlPullParser.START_TAG) {
	        throw new IllegalStateException();
	    }
	    int depth = 1;
	    while (depth != 0) {
	        switch (parser.next()) {
	        case XmlPullParser.END_TAG:
	            depth--;
	            break;
	        case XmlPullParser.START_TAG:
	            depth++;
	            break;
	        }
	    }
	}
	
	public static class SettingsData{
		public String password;
		public boolean showIcon;
		public String alarmNumber;
		public String personalMessage;
		public boolean useUsUnits;
		public boolean sendPositionByRequest;
		
		/**
		 * Starts from empty or false defaults, then overwrites each field with the current value
		 * from KData. The password is kept only when KData reports that one is set.
		 */
		public SettingsData(Context context){
			password = "";
			showIcon = false;
			alarmNumber = "";
			personalMessage = "";
			useUsUnits = false;
			sendPositionByRequest = false;
			
			//filling values
			password = KData.isPassword() ? KData.getPassword() : "";
			showIcon = KData.isNotificationRequired();
			alarmNumber = KData.getPhoneNumber(context);
			personalMessage = KData.getTextAlarm(context);
			useUsUnits = KData.isUseUSunits(context);
			sendPositionByRequest = KData.isAllowSMS(context);
		}
	}
	
	/**
	 * Returns the live instance, so values written by a later parseXml are visible through a
	 * reference obtained earlier.
	 */
	public SettingsData getSettingsData(){
		return settingsData;
	}
}

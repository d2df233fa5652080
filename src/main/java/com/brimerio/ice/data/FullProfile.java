/*
 * Gathers one person's emergency profile in memory: personal details, lifestyle and medical flags,
 * and four lists of contacts, diseases, medicines and allergies. It can be filled from a KProfile,
 * whose user-data string KData parses into the flag fields. getUserData rebuilds a KUserData from
 * those fields. The add methods append generic Dataset records whose four text fields mean
 * different things for each list.
 */
package com.brimerio.ice.data;

import com.brimerio.ice.KData;
import com.brimerio.ice.KProfile;
import com.brimerio.ice.KUserData;

import java.util.ArrayList;

public class FullProfile {
	
	public String mName = "";
	public String mSurname = "";
	public String mBirthDate = "";
	public int mWeight = 0;
	public int mHeight = 0;
	public String mBloodType = "";
	/**
	 * Starts empty; neither constructor fills it.
	 */
	public String mPhotoBase64 = "";
	
	//UserData
	public boolean smoking = false;
	public boolean alcohol = false;
	public String implants = "";
	public boolean anticoagulation = false;
	public boolean donor = false;
	public String info = "";
	
	/**
	 * Stays 0 when the no-argument constructor is used; only the KProfile constructor copies an
	 * id.
	 */
	public long mID;
	public ArrayList<Dataset> contacts;
	public ArrayList<Dataset> diseases;
	public ArrayList<Dataset> medicines;
	public ArrayList<Dataset> allergies;
	
	/**
	 * Generic four-field record shared by every list; only medicines also carry doses.
	 */
	public static class Dataset {
		public String fieldA = "";
		public String fieldB = "";
		public String fieldC = "";
		public String fieldD = "";
		public ArrayList<DoseData> mDoses = new ArrayList<DoseData>();
	}

	public FullProfile() {
		init();
	}
	
	/**
	 * Copies the basic fields straight from the profile. If KData cannot parse mUserData and
	 * returns null, the flag and text fields keep their defaults. Implant and info text are copied
	 * only when their flags are set.
	 */
	public FullProfile(KProfile tempProfile) {
		mID = tempProfile.mID;
    	
    	mName = tempProfile.mName;
    	mSurname = tempProfile.mSurname;
    	
    	mBirthDate = tempProfile.mBirthDate;
    	
    	mWeight = tempProfile.mWeight;
    	mHeight = tempProfile.mHeight;
    	
    	mBloodType = tempProfile.mBloodType;
    	
    	KUserData data = KData.getUserDataFromString( tempProfile.mUserData );
    	if(data != null) {
    		smoking = data.isSmoking;
    		alcohol = data.isAlcohol;
    		
    		if(data.isImplant) {
    			implants = data.implantString;
    		}
    		else {
    			implants = "";
    		}
    		
    		anticoagulation = data.isTherapy;
    		donor = data.isDonor;
    		
    		if(data.isUserData) {
    			info = data.userDataString;
    		}
    		else {
    			info = "";
    		}
    	}
		
    	// Creates empty lists after the copy, so a profile built this way starts with no contacts,
    	// diseases, medicines or allergies.
    	init();
	}
	
	/**
	 * Replaces all four lists with new empty ones, so calling it again drops any records already
	 * added.
	 */
	public void init() {
		contacts = new ArrayList<Dataset>();
		diseases = new ArrayList<Dataset>();
		medicines = new ArrayList<Dataset>();
		allergies = new ArrayList<Dataset>();
	}
	
	/**
	 * Sets only fieldA and fieldB; fieldC and fieldD stay empty strings.
	 */
	public void addContact(String fieldA, String fieldB) {
		Dataset data = new Dataset();
		data.fieldA = fieldA;
		data.fieldB = fieldB;
		contacts.add(data);
	}
	
	public void addAllergy(String fieldA, String fieldB, String fieldC, String fieldD) {
		Dataset data = new Dataset();
		data.fieldA = fieldA;
		data.fieldB = fieldB;
		data.fieldC = fieldC;
		data.fieldD = fieldD;
		allergies.add(data);
	}
	
	public void addDisease(String fieldA, String fieldB, String fieldC, String fieldD) {
		Dataset data = new Dataset();
		data.fieldA = fieldA;
		data.fieldB = fieldB;
		data.fieldC = fieldC;
		data.fieldD = fieldD;
		diseases.add(data);
	}

	/**
	 * Stores the given dose list itself rather than a copy, so later changes to that list show up
	 * in the record.
	 */
	public void addMedicine(String fieldA, String fieldB, String fieldC, String fieldD, ArrayList<DoseData> doses) {
		Dataset data = new Dataset();
		data.fieldA = fieldA;
		data.fieldB = fieldB;
		data.fieldC = fieldC;
		data.fieldD = fieldD;
		data.mDoses = doses;
		medicines.add(data);
	}   
    
	/**
	 * Mirrors the KProfile constructor: a non-empty implants or info string turns its flag on.
	 * Example: implants "" and info "x" set only isUserData and userDataString. isImplant and
	 * implantString are left as a new KUserData holds them.
	 */
	public KUserData getUserData() {
	    KUserData data = new KUserData();
	    data.isSmoking = smoking;
	    data.isAlcohol = alcohol;
	    
	    boolean val = (implants.length() > 0);
	    if(val) {
	    	data.isImplant = true;
	    	data.implantString = implants;
	    }
	    
	    data.isTherapy = anticoagulation;
	    data.isDonor = donor;
	    
	    val = (info.length() > 0);
	    if(val) {
	    	data.isUserData = true;
	    	data.userDataString = info;
	    }
    	
	    return data;
	}
}

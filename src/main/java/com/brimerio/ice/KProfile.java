/*
 * Holds one profile's personal and medical data with its id, and converts the stored centimetre
 * height to feet and inches.
 */
package com.brimerio.ice;

public class KProfile {
    public long mID;
    public String mName = "";
    public String mSurname = "";
    public String mBirthDate = "";
    public int mWeight = 0;
    public int mHeight = 0;
    public String mBloodType = "";
    public String mPhotoPath = "";
    public String mAddress  = "";
    public String mHomeLongitude = ""; 
    public String mHomeLatitude = "";
    

    public String mUserData = ""; // dane o użytkowniku
    
    public KProfile(long id){
    	mID=id;
    }
    
    public int getWeight(boolean us){
    	// When us is false, converts pounds to kg and rounds up: 150 × 0.4535 = 68.025 gives 69.
    	return us ? mWeight : (int)Math.ceil(mWeight*0.4535f);
    }
    
    public int getHeight() {
		return mHeight;
	}

	/**
	 * At 180 cm: 5 feet, and the 27.6 cm remainder rounds up to 11 inches. At 182 cm the remainder
	 * gives 12 inches, which rolls over into 6 feet.
	 */
	public int getFoots(){
		  int f = (int)(mHeight/30.48f);
		  int in = (int)Math.ceil((mHeight%30.48f )/2.54f);
		  if(in ==12) ++f;
		  return f;
	  }
	  
	  public int getInches() {
		  // The remainder is rounded to two decimals, divided by 2.54 and rounded up; a result of
		  // 12 becomes 0 to match getFoots.
		  int f_in = (int)Math.ceil(Math.round(((mHeight%30.48d )*100.0))/100.0f/2.54f);
		  if(f_in==12) f_in=0;
		  return f_in;
	  }
}

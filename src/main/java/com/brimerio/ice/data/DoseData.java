/*
 * Holds one medicine dose: amount, quantity type, part of day or clock time, selected week days
 * and list position. getMedicineDoseText turns these into one display line through the KData
 * helpers.
 */
package com.brimerio.ice.data;

import com.brimerio.ice.KData;

public class DoseData {

	/**
	 * Id of the record this dose belongs to, as read from the "data_id" column by KDoseAdapter.
	 */
	public long data_id = 0;
	
	public String dose = "0";
    public int type = 0;		//quantity type
    
    public static final int DAY_NONE = 0;
    public static final int DAY_MORNING = 1;
    public static final int DAY_AFTERNOON = 2;
    public static final int DAY_EVENING = 3;
    public static final int DAY_NIGHT = 4;
    /**
     * Passed to KData.getDoseTimeString together with time, so that helper decides which of the
     * two the text uses.
     */
    public int day_part = DAY_NONE; 	//one of the DAY_ constants

    public String time = "00:00";
    /**
     * Decoded only by KData.getDaysString.
     */
    public int daysInWeek = 0; 			//selected days of the week
    public int position = 0;
    
	public DoseData() {
	}
	
	public DoseData(long data_id, String dose, int type, int day_part, String time, int daysInWeek, int position) {
		this.data_id = data_id;
		this.dose = dose;
	    this.type = type;
	    this.day_part = day_part;
	    this.time = time;
	    this.daysInWeek = daysInWeek;
	    this.position = position;
	}

	/**
	 * Example: dose "2" gives "2 ", then the quantity text, the time text and the day text in
	 * parentheses, joined by single spaces.
	 */
	public String getMedicineDoseText() {
		return dose + " " + KData.getQtyTypeString(type) + " " + KData.getDoseTimeString(day_part, time) + " (" + KData.getDaysString(daysInWeek) + ")";
	}
}

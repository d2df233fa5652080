/*
 * Holds a user's health flags, all false by default; both text fields default to one space.
 */
package com.brimerio.ice;

public class KUserData {

	public boolean isSmoking = false;
	public boolean isAlcohol = false;
	
	public boolean isImplant = false;
	public String implantString = " ";
	
	public boolean isTherapy = false;
		
	public boolean isDonor = false;
	
	public boolean isUserData = false;
	public String userDataString = " ";
}

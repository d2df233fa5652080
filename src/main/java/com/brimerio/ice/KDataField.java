/*
 * Holds a pair of strings, A and B, set by the constructor.
 */
package com.brimerio.ice;

public class KDataField {
   String mFieldA = "";
   String mFieldB = "";
   
   KDataField(String fieldA,String fieldB){
	   mFieldA=fieldA;
	   mFieldB=fieldB;
   }
}

/*
 * Immutable entry pairing a display name and icon with a package and class name, shown by its
 * name.
 */
package com.brimerio.ice.data;

import android.graphics.drawable.Drawable;

public class ListItem {
   public final String name;
   public final Drawable icon;
   public final String packageName;
   public final String packageClassName;

   public ListItem(String name, Drawable icon, String packageName, String packageClassName) {
       this.name = name;
       this.icon = icon;
       this.packageName = packageName;
       this.packageClassName = packageClassName; 
   }
   /**
    * Returns only the name, so a default ArrayAdapter listing these items displays the name text.
    */
   public String toString() {
       return name;
   }
}

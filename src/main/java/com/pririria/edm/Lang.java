/*
 * Picks a resource bundle from the locale, using the Taiwan bundle when the country code is TW and
 * English otherwise, and returns its strings trimmed.
 */
package com.pririria.edm;

import java.util.Locale;
import java.util.ResourceBundle;

public class Lang {
	ResourceBundle mBundle;
	final static String PROPERTIES_FILE_NAME = "property";
	final static String CLOSE = "close";
	
	Lang(Locale locale){
		if(locale.getCountry().equals("TW")){
			mBundle = ResourceBundle.getBundle(PROPERTIES_FILE_NAME, Locale.TAIWAN);
		}else{
			mBundle = ResourceBundle.getBundle(PROPERTIES_FILE_NAME, Locale.ENGLISH);
		}
	}
	
	String getString(String name){
		return mBundle.getString(name).trim();
	}
	
}

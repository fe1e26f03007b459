package com.valmetec.genericcode;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * <B>Function :</B> Class for get_global and set_global<BR>
 */
public class Preferences {
	/**
	 * <B>Function :</B> Define context<BR>
	 */
	private Context context=null;
	
	/**
	 * <B>Function :</B> Constructor <BR>
	 */
	public Preferences(Context context){
		this.context=context;
	}
	/**
	 * <B>Function :</B> Get a preference value<BR>
	 */
	public String getGlobal(String name){
		// A missing key yields an empty string.
		return getGlobal(name,"");
	}
	
	/**
	 * <B>Function :</B> Get a preference value<BR>
	 */
	public String getGlobal(String name,String deflt){
		// Reads and writes go to the application's default shared preferences, so every instance
		// sees the same values.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(name, deflt);
	}
	
	/**
	 * <B>Function :</B> Save a preference value<BR>
	 */
	public void setGlobal(String name,String value){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(name, value);
		// commit writes synchronously on the calling thread; its success flag is ignored.
		editor.commit();
	}
	
}

package com.lorrarel.ppa;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

public class LorraRel extends Application {
	
	public static RepertoireDbHelper rDbHelper;
	public static SQLiteDatabase db;
	
	public static PracticeLogHelper plHelper;
	public static SQLiteDatabase practiceLog;
	
	public static List<RepertoireItem> pieces;
	
	public static SharedPreferences sp;
	public static SharedPreferences actualPrefs;

	@Override
	public void onCreate()
	{
		super.onCreate();
		
        rDbHelper = new RepertoireDbHelper(LorraRel.this);
        db = rDbHelper.getWritableDatabase();
        plHelper = new PracticeLogHelper(LorraRel.this);
        practiceLog = plHelper.getWritableDatabase();
        
		pieces = new ArrayList<RepertoireItem>();
        // sp holds app state such as the last-decayed day and version. actualPrefs is the default
        // settings file.
        sp = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        actualPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	}
	
    // Gets the Julian day number of the current system time (UTC)
	public static int today()
	{
    	// An offset of 0 makes the day change at UTC midnight, not local midnight. Differences
    	// between values count whole days.
    	return Time.getJulianDay(System.currentTimeMillis(),0);
	}

	// The whole number in a field's text, or fallback where the text is blank or holds none
	public static int intOr(CharSequence text, int fallback)
	{
		try {
			return Integer.parseInt(text.toString());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	// The same for a decimal field: blank text or a lone point gives fallback
	public static double doubleOr(CharSequence text, double fallback)
	{
		try {
			return Double.parseDouble(text.toString());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}

/*
 * Creates the repertoire table in Repertoire.db on first open. Its table and column names are
 * written as string literals rather than taken from PracticeLogContract. Many of the names match
 * practice log columns, while composer, learning, checked, sectiontimer, subsectiontimer,
 * listpriority and datelast exist only here.
 */
package com.lorrarel.ppa;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RepertoireDbHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "Repertoire.db";

    public RepertoireDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private static final String TEXT_TYPE = " TEXT";
    private static final String REAL_TYPE = " REAL";
    private static final String INT_TYPE = " INT";
    private static final String COMMA_SEP = ",";
    /**
     * Follows the same layout rules as the practice log statement: each type suffix starts with a
     * space, _id INTEGER PRIMARY KEY aliases the rowid, and datelast, the last column, is the only
     * one without a trailing COMMA_SEP.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + "repertoire" + " (" +
                    "_id" + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    "level" + INT_TYPE + COMMA_SEP +
                    "name" + TEXT_TYPE + COMMA_SEP +
                    "composer" + TEXT_TYPE + COMMA_SEP +
                    "parentid" + INT_TYPE + COMMA_SEP +
                    "grandparentid" + INT_TYPE + COMMA_SEP +
                    "mastery" + REAL_TYPE + COMMA_SEP +
                    "last" + REAL_TYPE + COMMA_SEP +
                    "best" + REAL_TYPE + COMMA_SEP +
                    "target" + REAL_TYPE + COMMA_SEP +
                    "ease" + REAL_TYPE + COMMA_SEP +
                    "timer" + INT_TYPE + COMMA_SEP +
                    "practicecount" + INT_TYPE + COMMA_SEP +
                    "learning" + INT_TYPE + COMMA_SEP +
                    "checked" + INT_TYPE + COMMA_SEP +
                    "decayfactor" + REAL_TYPE + COMMA_SEP +
                    "totaltime" + INT_TYPE + COMMA_SEP +
                    "notes" + TEXT_TYPE + COMMA_SEP +
                    "sectiontimer" + INT_TYPE + COMMA_SEP +
                    "subsectiontimer" + INT_TYPE + COMMA_SEP +
                    "listpriority" + INT_TYPE + COMMA_SEP +
                    "datelast" + INT_TYPE +
                    " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + "repertoire";

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * The default SQLiteOpenHelper onDowngrade throws an SQLiteException. This empty override lets
     * a file with a higher stored version open without that error and keeps its existing table.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}

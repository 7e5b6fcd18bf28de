/*
 * Creates the single practicelog table in PracticeLog.db using the column names from
 * PracticeLogContract. SQLiteOpenHelper opens the file lazily and calls onCreate only when the
 * database has no schema yet. The CREATE statement is built once as a static string from the
 * contract constants and the type suffixes below.
 */
package com.lorrarel.ppa;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PracticeLogHelper extends SQLiteOpenHelper {
    /**
     * Passed to SQLiteOpenHelper, which calls onUpgrade when an existing file has a lower stored
     * version; onUpgrade here has an empty body, so raising this number leaves an existing table's
     * columns unchanged.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "PracticeLog.db";

    public PracticeLogHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Each type suffix starts with a space so that it joins a column name into a valid definition:
     * date + INT_TYPE gives "date INT", which SQLite stores with integer affinity.
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String REAL_TYPE = " REAL";
    private static final String INT_TYPE = " INT";
    private static final String COMMA_SEP = ",";
    /**
     * Builds "CREATE TABLE practicelog (_id INTEGER PRIMARY KEY,date INT,practicetime
     * INT,...,notes TEXT )". Declared as INTEGER PRIMARY KEY, _id aliases the SQLite rowid, so an
     * insert that omits it gets a new id. Only the final notes column lacks COMMA_SEP, because a
     * trailing comma is a syntax error.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + PracticeLogContract.PracticeLogEntry.TABLE_NAME + " (" +
                    PracticeLogContract.PracticeLogEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    PracticeLogContract.PracticeLogEntry.COLUMN_NAME_DATE + INT_TYPE + COMMA_SEP +
                    PracticeLogContract.PracticeLogEntry.COLUMN_NAME_PRACTICE_TIME + INT_TYPE + COMMA_SEP +
                    PracticeLogContract.PracticeLogEntry.COLUMN_NAME_LEVEL + INT_TYPE + COMMA_SEP +
                    PracticeLogContract.PracticeLogEntry.COLUMN_NAME_ITEMID + INT_TYPE + COMMA_SEP +
                    PracticeLogContract.PracticeLogEntry.COLUMN_NAME_PARENT_ID + INT_TYPE + COMMA_SEP +
                    PracticeLogContract.PracticeLogEntry.COLUMN_NAME_GRANDPARENT_ID + INT_TYPE + COMMA_SEP +
                    PracticeLogContract.PracticeLogEntry.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
                    PracticeLogContract.PracticeLogEntry.COLUMN_NAME_PRE_MASTERY + REAL_TYPE + COMMA_SEP +
                    PracticeLogContract.PracticeLogEntry.COLUMN_NAME_MASTERY + REAL_TYPE + COMMA_SEP +
                    PracticeLogContract.PracticeLogEntry.COLUMN_NAME_LAST + REAL_TYPE + COMMA_SEP +
                    PracticeLogContract.PracticeLogEntry.COLUMN_NAME_PRE_BEST + REAL_TYPE + COMMA_SEP +
                    PracticeLogContract.PracticeLogEntry.COLUMN_NAME_PRE_TARGET + REAL_TYPE + COMMA_SEP +
                    PracticeLogContract.PracticeLogEntry.COLUMN_NAME_PRE_EASE + REAL_TYPE + COMMA_SEP +
                    PracticeLogContract.PracticeLogEntry.COLUMN_NAME_PRE_DECAY_FACTOR + REAL_TYPE + COMMA_SEP +
                    PracticeLogContract.PracticeLogEntry.COLUMN_NAME_DECAY_FACTOR + REAL_TYPE + COMMA_SEP +
                    PracticeLogContract.PracticeLogEntry.COLUMN_NAME_TARGET + REAL_TYPE + COMMA_SEP +
                    PracticeLogContract.PracticeLogEntry.COLUMN_NAME_EASE + REAL_TYPE + COMMA_SEP +
                    PracticeLogContract.PracticeLogEntry.COLUMN_NAME_BEST + REAL_TYPE + COMMA_SEP +
                    PracticeLogContract.PracticeLogEntry.COLUMN_NAME_TIMER + INT_TYPE + COMMA_SEP +
                    PracticeLogContract.PracticeLogEntry.COLUMN_NAME_PRACTICE_COUNT + INT_TYPE + COMMA_SEP +
                    PracticeLogContract.PracticeLogEntry.COLUMN_NAME_TOTAL_TIME + INT_TYPE + COMMA_SEP +
                    PracticeLogContract.PracticeLogEntry.COLUMN_NAME_NOTES + TEXT_TYPE +
                    " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + PracticeLogContract.PracticeLogEntry.TABLE_NAME;

    /**
     * SQLiteOpenHelper runs this inside its own transaction together with setting the version, so
     * a failing CREATE leaves neither a partial table nor a recorded version.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}

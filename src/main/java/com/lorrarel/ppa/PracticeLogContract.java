/*
 * Holds the table and column name strings for the practice log table, grouped in a nested class so
 * callers refer to them as PracticeLogEntry constants. PracticeLogHelper builds its CREATE TABLE
 * statement from these names.
 */
package com.lorrarel.ppa;

import android.provider.BaseColumns;

public class PracticeLogContract {

    public PracticeLogContract() {}

    /**
     * Implementing BaseColumns supplies the inherited _ID constant, which PracticeLogHelper uses
     * as the integer primary key column.
     */
    public static abstract class PracticeLogEntry implements BaseColumns {
        public static final String TABLE_NAME = "practicelog";
        public static final String COLUMN_NAME_LEVEL = "level";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_TARGET = "target";
        public static final String COLUMN_NAME_EASE = "ease";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_PRACTICE_TIME= "practicetime";
        public static final String COLUMN_NAME_NOTES= "notes";
        /**
         * RepertoireDbHelper writes several of these same column names as string literals, such as
         * level, name, parentid and mastery, so renaming a constant here does not rename its
         * counterpart in the repertoire table.
         */
        public static final String COLUMN_NAME_ITEMID = "itemid";
        public static final String COLUMN_NAME_PARENT_ID = "parentid";
        public static final String COLUMN_NAME_GRANDPARENT_ID = "grandparentid";
        public static final String COLUMN_NAME_MASTERY = "mastery";
        public static final String COLUMN_NAME_BEST = "best";
        public static final String COLUMN_NAME_PRE_MASTERY = "premastery";
        public static final String COLUMN_NAME_PRE_BEST = "prebest";
        public static final String COLUMN_NAME_LAST = "last";
        public static final String COLUMN_NAME_PRE_DECAY_FACTOR = "predecayfactor";
        public static final String COLUMN_NAME_DECAY_FACTOR = "decayfactor";
        public static final String COLUMN_NAME_PRE_TARGET = "pretarget";
        public static final String COLUMN_NAME_PRE_EASE = "preease";
        public static final String COLUMN_NAME_PRACTICE_COUNT = "practicecount";
        public static final String COLUMN_NAME_TIMER = "timer";
        public static final String COLUMN_NAME_TOTAL_TIME = "totaltime";
    }

}

/*
 * Holds the repertoire table name and its column names as constants, so RepertoireItem's inserts,
 * updates, deletes and cursor reads all use the same strings. Rows are keyed by the _ID column
 * that comes from BaseColumns. The parentid and grandparentid columns hold the _ID values of the
 * rows above a section or subsection.
 */
package com.lorrarel.ppa;

import android.provider.BaseColumns;

/**
 * SQL database table for repertoire entries
 */
public final class RepertoireTableContract {

    /**
     * Nested so that the names read as RepertoireTableEntry.COLUMN_NAME_..., and abstract so that
     * it is never instantiated.
     */
    public static abstract class RepertoireTableEntry implements BaseColumns {
        public static final String TABLE_NAME = "repertoire";
        public static final String COLUMN_NAME_LEVEL = "level";
        public static final String COLUMN_NAME_PARENT_ID = "parentid";
        public static final String COLUMN_NAME_GRANDPARENT_ID = "grandparentid";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_COMPOSER = "composer";
        public static final String COLUMN_NAME_NOTES = "notes";
        public static final String COLUMN_NAME_CHECKED = "checked";
        public static final String COLUMN_NAME_LEARNING = "learning";
        public static final String COLUMN_NAME_MASTERY = "mastery";
        public static final String COLUMN_NAME_LAST = "last";
        public static final String COLUMN_NAME_BEST = "best";
        public static final String COLUMN_NAME_TARGET = "target";
        public static final String COLUMN_NAME_DECAY_FACTOR = "decayfactor";
        public static final String COLUMN_NAME_EASE = "ease";
        public static final String COLUMN_NAME_PRACTICE_COUNT = "practicecount";
        public static final String COLUMN_NAME_DATE_LAST = "datelast";
        public static final String COLUMN_NAME_LIST_PRIORITY = "listpriority";
        public static final String COLUMN_NAME_TIMER = "timer";
        public static final String COLUMN_NAME_SECTION_TIMER = "sectiontimer";
        public static final String COLUMN_NAME_SUBSECTION_TIMER = "subsectiontimer";
        public static final String COLUMN_NAME_TOTAL_TIME = "totaltime";
    }

}

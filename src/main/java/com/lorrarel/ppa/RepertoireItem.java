/*
 * Models one node of a piece, section and subsection tree and writes each change straight to that
 * node's row in the repertoire table, which is keyed by uniqueID. Items come from the constructor,
 * which copies inherited values from the parent and can insert a row, or from createFromSqlRow,
 * which rebuilds an unlinked item from a cursor. A practice is rated by calcQ and then recorded by
 * updateMasteryWithPractice. That method calls getHypEase and getNewDecay before it changes
 * mastery, saves the row and appends a practicelog entry. Between practices doDecayRec lowers
 * mastery day by day, and getHypotheticalDays previews the interval a rating would give. The
 * recursive setters push a value down the children lists, and each item writes its own row.
 */
package com.lorrarel.ppa;

import android.content.ContentValues;
import android.database.Cursor;

import com.lorrarel.ppa.RepertoireTableContract.RepertoireTableEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry in practice repertoire database containing information about level of mastery and practice
 * intervals for a piece, section or subsection. Every change is saved to its row in the repertoire table.
 */
public class RepertoireItem {

    // Levels used in database
    public static final int LEVEL_PIECE = 0;
    public static final int LEVEL_SECTION = 1;
    public static final int LEVEL_SUBSECTION = 2;

    /**
     * Start points accepted by getProgress; any other value makes it return 0.
     */
    public static final int CURRENT = 0;
    public static final int LAST = 1;
    public static final int BEST = 2;

    /**
     * These bounds apply in getNewDecay's general branch and to a decay factor an edit form returns.
     */
    public static final double MIN_DECAY = 0.0;
    public static final double MAX_DECAY = 1.0;

    /**
     * These defaults are plain static fields rather than constants, so changing one at runtime
     * affects every item created or updated afterwards. INIT_DECAY_FACTOR seeds new pieces and is
     * what getNewDecay picks for a q of 1 once bestEver has reached 80% of target;
     * LEARNING_DECAY_FACTOR is picked below that.
     */
    public static double INIT_DECAY_FACTOR = .8;
    public static double LEARNING_DECAY_FACTOR = 0.4;
    public static double DEFAULT_EASE = 1.5;
    public static double MIN_EASE = 1.1;
    public static double MAX_EASE = 2.5;
    /**
     * Starting practiceTimer values; the constructor gives pieces the piece value, while new
     * sections and subsections read their piece's stored section and subsection timers.
     */
    public static int DEFAULT_PRACTICE_TIMER_PIECE = 900;
    public static int DEFAULT_PRACTICE_TIMER_SECTION = 480;
    public static int DEFAULT_PRACTICE_TIMER_SUBSECTION = 180;
    /**
     * Mastery is kept on the same scale as target, so with the default target of 100 a mastery of
     * 75 reads as 75 in getProgress.
     */
    public static double DEFAULT_TARGET = 100;

    /**
     * Null for pieces, and for items from createFromSqlRow until the caller links them; getPiece,
     * getSection and the subsection constructor walk these links.
     */
    public RepertoireItem parent;
    public final int level;
    private String name;
    private String composer;
    private String notes;
    private boolean checked;
    private boolean learning;
    /**
     * Current mastery after decay; masteryLastPractice holds the value set at the latest practice,
     * so their difference is what has decayed since (getMaintenance).
     */
    private double mastery;
    private double masteryLastPractice;
    /**
     * Highest mastery seen; the update methods only ever raise it.
     */
    private double bestEver;
    /**
     * Scale that progress percentages are measured against; a practice result above it raises it.
     */
    private double target;
    /**
     * doDecayRec removes (1 - decayFactor) of masteryLastPractice per day, so a value nearer 1
     * means slower decay.
     */
    private double decayFactor;
    /**
     * In getNewDecay's general branch the gap 1 - decayFactor is divided by ease, so a higher ease
     * moves decayFactor closer to 1; getHypEase keeps it within MIN_EASE and MAX_EASE.
     */
    private double ease;
    private int nPractices;
    /**
     * Day value from LorraRel.today(), set at construction and after each practice and written to
     * the datelast column.
     */
    private int dateLastPracticed;
    public int listPriority; // used within parent's children list
    private int practiceTimer; // timer value for practice timer
    /**
     * Only the piece constructor overwrites these. Sections and subsections keep the section and
     * subsection defaults unless loaded from a row or set.
     */
    private int customPracticeTimerForSection = DEFAULT_PRACTICE_TIMER_SECTION;
    private int customPracticeTimerForSubsection = DEFAULT_PRACTICE_TIMER_SUBSECTION;
    /**
     * Sum of practiceTime for this item only; getTotalTimeString adds the descendants' totals.
     */
    private int totalTime;
    /**
     * Primary key of this item's row, and the value that every update and delete selects by; it
     * stays -1 when the constructor does not insert, until createFromSqlRow fills it.
     */
    public long uniqueID = -1;
    /**
     * Keys of the parent and grandparent rows, -1 when there is none; copied from the parent
     * objects at construction, stored in the row and read back by createFromSqlRow.
     */
    public long parentID = -1;
    public long grandparentID = -1;

    /**
     * Ordered child items; addChild appends each new child with a listPriority equal to its index
     * at that moment.
     */
    public List<RepertoireItem> children = new ArrayList<>();

    /**
     * Level fixes the starting timer: sections take their piece's section timer, and subsections
     * take the subsection timer through parent.parent, so a subsection's parent must already have
     * its own parent set. Any other level gets 2. With no parent, sections and subsections keep a
     * timer of 0. With addToDatabase true a row is inserted and uniqueID takes the returned key.
     */
    public RepertoireItem(String name, int level, double mastery, RepertoireItem parent,
                          int listPriority, boolean addToDatabase) {

        this.level = level;
        this.parent = parent;
        this.name = name;
        composer = "";
        notes = "";
        checked = false;
        learning = false;
        this.mastery = mastery;
        masteryLastPractice = mastery;
        bestEver = mastery;
        target = DEFAULT_TARGET;
        decayFactor = INIT_DECAY_FACTOR;
        ease = DEFAULT_EASE;
        nPractices = 0;
        totalTime = 0;
        dateLastPracticed = LorraRel.today();
        this.listPriority = listPriority;

        switch (level) {
            case LEVEL_PIECE:
                practiceTimer = DEFAULT_PRACTICE_TIMER_PIECE;
                customPracticeTimerForSection = DEFAULT_PRACTICE_TIMER_SECTION;
                customPracticeTimerForSubsection = DEFAULT_PRACTICE_TIMER_SUBSECTION;
                break;
            case LEVEL_SECTION:
                if (parent != null) {
                    practiceTimer = parent.customPracticeTimerForSection;
                }
                break;
            case LEVEL_SUBSECTION:
                if (parent != null) {
                    RepertoireItem piece = parent.parent;
                    practiceTimer = piece.customPracticeTimerForSubsection;
                }
                break;
            default:
                practiceTimer = 2;
        }

        // Inherited values override the ones set above, so a new child starts with its parent's
        // mastery, target, decay factor and ease, whatever mastery argument was passed.
        if (parent != null) {
            composer = parent.composer;
            checked = parent.checked;
            learning = parent.learning;
            this.mastery = parent.mastery;
            masteryLastPractice = parent.masteryLastPractice;
            bestEver = parent.bestEver;
            target = parent.target;
            decayFactor = parent.decayFactor;
            ease = parent.ease;
            parentID = parent.uniqueID;
            // Only subsections have a grandparent; pieces and sections keep grandparentID at -1.
            if (parent.parent != null) {
                grandparentID = parent.parent.uniqueID;
            }
        }

        // Items rebuilt from a stored row pass false, so loading never inserts a second row for
        // the same item.
        if (addToDatabase) {

            // create row in repertoire table to store info about this new item
            ContentValues values = new ContentValues();
            values.put(RepertoireTableEntry.COLUMN_NAME_LEVEL, level);
            values.put(RepertoireTableEntry.COLUMN_NAME_PARENT_ID, parentID);
            values.put(RepertoireTableEntry.COLUMN_NAME_GRANDPARENT_ID, grandparentID);
            values.put(RepertoireTableEntry.COLUMN_NAME_NAME, name);
            values.put(RepertoireTableEntry.COLUMN_NAME_COMPOSER, composer);
            values.put(RepertoireTableEntry.COLUMN_NAME_CHECKED, checked ? 1 : 0);
            values.put(RepertoireTableEntry.COLUMN_NAME_LEARNING, learning ? 1 : 0);
            values.put(RepertoireTableEntry.COLUMN_NAME_MASTERY, mastery);
            values.put(RepertoireTableEntry.COLUMN_NAME_LAST, masteryLastPractice);
            values.put(RepertoireTableEntry.COLUMN_NAME_BEST, bestEver);
            values.put(RepertoireTableEntry.COLUMN_NAME_TARGET, target);
            values.put(RepertoireTableEntry.COLUMN_NAME_DECAY_FACTOR, decayFactor);
            values.put(RepertoireTableEntry.COLUMN_NAME_EASE, ease);
            values.put(RepertoireTableEntry.COLUMN_NAME_PRACTICE_COUNT, nPractices);
            values.put(RepertoireTableEntry.COLUMN_NAME_DATE_LAST, dateLastPracticed);
            values.put(RepertoireTableEntry.COLUMN_NAME_LIST_PRIORITY, listPriority);
            values.put(RepertoireTableEntry.COLUMN_NAME_TIMER, practiceTimer);
            values.put(RepertoireTableEntry.COLUMN_NAME_SECTION_TIMER, customPracticeTimerForSection);
            values.put(RepertoireTableEntry.COLUMN_NAME_SUBSECTION_TIMER, customPracticeTimerForSubsection);

            // Insert the new row, returning the primary key value of the new row
            uniqueID = LorraRel.db.insert(RepertoireTableEntry.TABLE_NAME, null, values);

        }
    }

    public String getComposer() {
        return composer;
    }

    /**
     * Children are updated before this row, and each child call writes its own row, so one call
     * issues one update for each item in the subtree.
     */
    public void setComposer(String newComposer) {
        composer = newComposer;
        for (int i = 0; i < children.size(); i++) {
            children.get(i).setComposer(composer);
        }

        // update persistent database
        ContentValues values = new ContentValues();
        values.put(RepertoireTableEntry.COLUMN_NAME_COMPOSER, composer);

        // Which row to update
        String selection = RepertoireTableEntry._ID + " LIKE ?";
        // Rows are matched by _ID against the decimal text of uniqueID; every writer in this class
        // uses this same selection.
        String[] selectionArgs = { String.valueOf(uniqueID) };

        LorraRel.db.update(RepertoireTableEntry.TABLE_NAME, values, selection, selectionArgs);

    }

    /**
     * Mastery lost to decay since the last practice: with last 80 and current 56 it returns 24,
     * and right after a practice it returns 0.
     */
    public double getMaintenance() {
        return masteryLastPractice - mastery;
    }

    /**
     * Ease that a rating q would produce, without storing it. Each point of q above 4 adds 0.1 and
     * each point below takes 0.1, clamped to 1.1..2.5: from 1.5, q 7 gives 1.8 and q 0 gives 1.1.
     * When mastery is nonzero, equals masteryLastPractice and a practice is already recorded,
     * nothing has decayed, so the current ease is returned unchanged.
     */
    public double getHypEase(double q) {

        // if already practiced with no decay since the last practice, ease doesn't change
        if (mastery == 0 || mastery != masteryLastPractice || nPractices <= 0) {
            double newEase = ease + (q - 4) / 10.0; // q=4 gives zero delta
            newEase = Math.min(newEase, MAX_EASE);
            return Math.max(newEase, MIN_EASE);
        } else {
            return ease;
        }

    }

    public int getTimer() {
        return practiceTimer;
    }

    // Record a practice: update mastery, ease and decay factor, save them and log the practice
    public double updateMasteryWithPractice(int newProgressAchieved, int practiceTime, double q) {

        // The progress percentage is converted to mastery on the target's scale: 90 with a target
        // of 120 gives 108.
        double newMastery = newProgressAchieved * target / 100.0;

        // before updating fields, store old data
        double oldMasteryLastPractice = masteryLastPractice;
        // These pre-practice values fill the practice log's pre* columns, and
        // oldMasteryLastPractice fills its last column.
        double oldEase = ease;
        double oldMastery = mastery;
        double oldDecayFactor = decayFactor;
        double oldTarget = target;
        double oldBest = bestEver;

        // update decay factor and ease
        ease = getHypEase(q);
        // getNewDecay receives the ease just computed. Both calls run before nPractices, mastery
        // and masteryLastPractice change below, because their no-decay test must see the values
        // from before this practice.
        decayFactor = getNewDecay(q, ease);

        // add 1 practice to count and track new mastery
        nPractices++;
        masteryLastPractice = newMastery;

        // update highest mastery level reached
        mastery = newMastery;
        if (mastery > bestEver) {
            bestEver = mastery;
        }
        // Beating the target moves it up to the new mastery, so getProgress(CURRENT) then reads
        // 100.
        if (mastery > target) {
            target = mastery;
        }

        totalTime += practiceTime;

        // Update last practice date
        dateLastPracticed = LorraRel.today();

        // Enter data from this practice in repertoire table
        ContentValues values = new ContentValues();
        // Only the columns a practice can change are written, plus notes; name, flags and timers
        // keep their stored values.
        values.put(RepertoireTableEntry.COLUMN_NAME_MASTERY, mastery);
        values.put(RepertoireTableEntry.COLUMN_NAME_PRACTICE_COUNT, nPractices);
        values.put(RepertoireTableEntry.COLUMN_NAME_LAST, masteryLastPractice);
        values.put(RepertoireTableEntry.COLUMN_NAME_BEST, bestEver);
        values.put(RepertoireTableEntry.COLUMN_NAME_TARGET, target);
        values.put(RepertoireTableEntry.COLUMN_NAME_DECAY_FACTOR, decayFactor);
        values.put(RepertoireTableEntry.COLUMN_NAME_EASE, ease);
        values.put(RepertoireTableEntry.COLUMN_NAME_DATE_LAST, dateLastPracticed);
        values.put(RepertoireTableEntry.COLUMN_NAME_TOTAL_TIME, totalTime);
        values.put(RepertoireTableEntry.COLUMN_NAME_NOTES, notes);

        // Which row to update
        String selection = RepertoireTableEntry._ID + " LIKE ?";
        String[] selectionArgs = { String.valueOf(uniqueID) };

        LorraRel.db.update(RepertoireTableEntry.TABLE_NAME, values, selection, selectionArgs);

        // log practice for data analysis
        ContentValues practiceLogValues = new ContentValues();
        // Log keys match the repertoire column names, plus pre-practice values, practiceTime and a
        // millisecond timestamp; the row goes through LorraRel.practiceLog rather than
        // LorraRel.db.
        practiceLogValues.put("decayfactor", decayFactor);
        practiceLogValues.put("ease", ease);
        practiceLogValues.put("grandparentid", grandparentID);
        practiceLogValues.put("itemid", uniqueID);
        practiceLogValues.put("level", level);
        practiceLogValues.put("name", name);
        practiceLogValues.put("notes", notes);
        practiceLogValues.put("parentid", parentID);
        practiceLogValues.put("practicecount", nPractices);
        practiceLogValues.put("practicetime", practiceTime);
        practiceLogValues.put("prebest", oldBest);
        practiceLogValues.put("predecayfactor", oldDecayFactor);
        practiceLogValues.put("preease", oldEase);
        practiceLogValues.put("premastery", oldMastery);
        practiceLogValues.put("pretarget", oldTarget);
        practiceLogValues.put("target", target);
        practiceLogValues.put("timer", practiceTimer);
        practiceLogValues.put("totaltime", totalTime);
        practiceLogValues.put("best", bestEver);
        practiceLogValues.put("date", System.currentTimeMillis());
        practiceLogValues.put("last", oldMasteryLastPractice);
        practiceLogValues.put("mastery", mastery);

        LorraRel.practiceLog.insert("practicelog", null, practiceLogValues);

        return mastery;

    }

    /**
     * Rates a practice by how much of the decayed gap it recovered, on a 0-4 scale. With mastery
     * 60, last 80 and a result of 70, an improvement of 10 over a gap of 20 gives q 2. Regaining
     * more than the gap gives over 4, and a result below current mastery gives a negative q. The
     * result is compared with mastery directly, so it matches a percentage only when target is
     * 100.
     */
    public double calcQ(double newProgressPercent) {
        double improvement = newProgressPercent - mastery;
        double denominator = masteryLastPractice - mastery;
        double qValue;

        // with no decay since the last practice, use q = 4
        if (denominator == 0) {
            qValue = 4;
        } else {
            qValue = 4 * (improvement / denominator); // rescale 0-1 as 0-4
        }
        return qValue;
    }

    /**
     * The new child is one level down, takes its name from nextChildName, goes at the end of the
     * list and is inserted into the table at once.
     */
    public void addChild() {
        int newChildIndex = children.size();
        children.add(new RepertoireItem(nextChildName(), level + 1, mastery, this, newChildIndex, true));
    }

    /**
     * Children of a piece are lettered from the current count, so the first is A and a third is C;
     * children of a section are numbered from 1, so with two children the next is 3.
     */
    private String nextChildName() {
        if (level == LEVEL_PIECE) {
            // for sections, name is letter corresponding to new array index
            int index = children.size();
            char letter = (char)('A' + index);
            return Character.toString(letter);
        }
        // for subsections, name is number
        int index = children.size() + 1;
        return Integer.toString(index);
    }

    /**
     * Applies the flag to this item and then depth-first to every descendant, with one row update
     * per item.
     */
    public void setCheckedRec(boolean checkIt) {
        setChecked(checkIt);
        for (int i = 0; i < children.size(); i++) {
            children.get(i).setCheckedRec(checkIt);
        }
    }

    /**
     * Set checklist value and save in repository database.
     * @param checkIt set to true if this item should be "checked" in the list
     */
    public void setChecked(boolean checkIt) {
        // Only this item changes; setCheckedRec spreads the flag to descendants.
        checked = checkIt;

        // update checked value in repertoire database
        ContentValues values = new ContentValues();
        values.put(RepertoireTableEntry.COLUMN_NAME_CHECKED, checked ? 1 : 0);

        String selection = RepertoireTableEntry._ID + " LIKE ?";
        String[] selectionArgs = { String.valueOf(uniqueID) };

        LorraRel.db.update(RepertoireTableEntry.TABLE_NAME, values,
                selection, selectionArgs);
    }

    /**
     * Only the mastery column is saved; bestEver is raised in memory when exceeded. With
     * overrideExisting true the same value goes to every descendant, otherwise only this item
     * changes.
     */
    public void setMasteryRec(double newMastery, boolean overrideExisting) {
        mastery = newMastery;

        // update mastery value in repertoire database
        ContentValues values = new ContentValues();
        values.put(RepertoireTableEntry.COLUMN_NAME_MASTERY, mastery);
        String selection = RepertoireTableEntry._ID + " LIKE ?";
        String[] selectionArgs = { String.valueOf(uniqueID) };
        LorraRel.db.update(RepertoireTableEntry.TABLE_NAME, values,
                selection, selectionArgs);

        if (mastery > bestEver) {
            bestEver = mastery;
        }

        if (overrideExisting) {
            for (int i = 0; i < children.size(); i++) {
                children.get(i).setMasteryRec(newMastery, overrideExisting);
            }
        }

    }

    public String getSql() {
        return "";
    }

    /**
     * Name, level, mastery and list priority are read first because the constructor needs them. It
     * runs with no parent and addToDatabase false, so no row is inserted, and its defaults are
     * then overwritten column by column. The parent and children links are left for the caller to
     * set.
     */
    static public RepertoireItem createFromSqlRow(Cursor c) {

        String newItemName = c.getString(c.getColumnIndex(RepertoireTableEntry.COLUMN_NAME_NAME));
        int newItemLevel = c.getInt(c.getColumnIndex(RepertoireTableEntry.COLUMN_NAME_LEVEL));
        double newItemMastery = c.getDouble(c.getColumnIndex(RepertoireTableEntry.COLUMN_NAME_MASTERY));
        long parentID = c.getLong(c.getColumnIndex(RepertoireTableEntry.COLUMN_NAME_PARENT_ID));
        int listPriority = c.getInt(c.getColumnIndex(RepertoireTableEntry.COLUMN_NAME_LIST_PRIORITY));

        RepertoireItem newItem = new RepertoireItem(newItemName, newItemLevel, newItemMastery, null,
                listPriority, false);

        newItem.composer = c.getString(c.getColumnIndex(RepertoireTableEntry.COLUMN_NAME_COMPOSER));

        // handle null or non-string cases
        int iColIndex = c.getColumnIndex(RepertoireTableEntry.COLUMN_NAME_NOTES);
        // A missing notes column (index -1) and a value that is not text, such as SQL NULL, both
        // leave notes empty.
        if (iColIndex == -1) {
            newItem.notes = "";
        } else if (c.getType(iColIndex) == Cursor.FIELD_TYPE_STRING) {
            newItem.notes = c.getString(iColIndex);
        } else { // handles null case
            newItem.notes = "";
        }

        // Flags are stored as 1 or 0; any other number reads as false.
        newItem.checked = 1 == c.getInt(c.getColumnIndex(RepertoireTableEntry.COLUMN_NAME_CHECKED));
        newItem.learning = 1 == c.getInt(c.getColumnIndex(RepertoireTableEntry.COLUMN_NAME_LEARNING));
        newItem.mastery = c.getDouble(c.getColumnIndex(RepertoireTableEntry.COLUMN_NAME_MASTERY));
        newItem.masteryLastPractice = c.getDouble(c.getColumnIndex(RepertoireTableEntry.COLUMN_NAME_LAST));
        newItem.bestEver = c.getDouble(c.getColumnIndex(RepertoireTableEntry.COLUMN_NAME_BEST));
        newItem.target = c.getDouble(c.getColumnIndex(RepertoireTableEntry.COLUMN_NAME_TARGET));
        newItem.decayFactor = c.getDouble(c.getColumnIndex(RepertoireTableEntry.COLUMN_NAME_DECAY_FACTOR));
        newItem.ease = c.getDouble(c.getColumnIndex(RepertoireTableEntry.COLUMN_NAME_EASE));
        newItem.nPractices = c.getInt(c.getColumnIndex(RepertoireTableEntry.COLUMN_NAME_PRACTICE_COUNT));
        newItem.totalTime = c.getInt(c.getColumnIndex(RepertoireTableEntry.COLUMN_NAME_TOTAL_TIME));
        newItem.listPriority = c.getInt(c.getColumnIndex(RepertoireTableEntry.COLUMN_NAME_LIST_PRIORITY));
        newItem.practiceTimer = c.getInt(c.getColumnIndex(RepertoireTableEntry.COLUMN_NAME_TIMER));
        newItem.customPracticeTimerForSection = c.getInt(c.getColumnIndex(RepertoireTableEntry.COLUMN_NAME_SECTION_TIMER));
        newItem.customPracticeTimerForSubsection = c.getInt(c.getColumnIndex(RepertoireTableEntry.COLUMN_NAME_SUBSECTION_TIMER));
        newItem.grandparentID = c.getLong(c.getColumnIndex(RepertoireTableEntry.COLUMN_NAME_GRANDPARENT_ID));
        // Restores the parent key read before construction, since the constructor left parentID at
        // -1 with no parent object.
        newItem.parentID = parentID;
        newItem.uniqueID = c.getLong(c.getColumnIndex(RepertoireTableEntry._ID));

        return newItem;
    }

    // remove this, and all children, from the database
    public void removeFromDb() {
        // Deletes this row and then each descendant's row; the in-memory parent and children lists
        // are not touched, so the caller must detach the item itself.
        String selection = RepertoireTableEntry._ID + " LIKE ?";
        String[] selectionArgs = { String.valueOf(uniqueID) };
        LorraRel.db.delete(RepertoireTableEntry.TABLE_NAME, selection, selectionArgs);
        for (int i = 0; i < children.size(); i++) {
            children.get(i).removeFromDb();
        }
    }

  public double getMastery() {
        return mastery;
    }

    public boolean getLearning() {
        return learning;
    }

    public String getName() {
        return name;
    }

    public boolean getChecked() {
        return checked;
    }

    /**
     * Walks up by level: a subsection goes up two links, a section one, and a piece returns
     * itself. This needs the parent links in place.
     */
    public RepertoireItem getPiece() {
        RepertoireItem item = this;
        if (level == LEVEL_SUBSECTION) {
            item = parent.parent;
        } else if (level == LEVEL_SECTION) {
            item =  parent;
        }
        return item;
    }

    /**
     * Returns null for a piece, since it sits above any section.
     */
    public RepertoireItem getSection() {
        RepertoireItem item = null;
        if (level == LEVEL_SUBSECTION) {
            item =  parent;
        } else if (level == LEVEL_SECTION) {
            item = this;
        }
        return item;
    }

    public void setName(String newName) {
        name = newName;
        ContentValues values = new ContentValues();
        values.put(RepertoireTableEntry.COLUMN_NAME_NAME, name);
        String selection = RepertoireTableEntry._ID + " LIKE ?";
        String[] selectionArgs = { String.valueOf(uniqueID) };
        LorraRel.db.update(RepertoireTableEntry.TABLE_NAME, values, selection,
                selectionArgs);
    }

    /**
     * Set learning flag and save in repository database.
     * @param learningPiece set to true if this item is in the learning phase
     */
    public void setLearning(boolean learningPiece) {
        learning = learningPiece;

        // update learning value in repertoire database
        ContentValues values = new ContentValues();
        values.put(RepertoireTableEntry.COLUMN_NAME_LEARNING, learning ? 1 : 0);

        String selection = RepertoireTableEntry._ID + " LIKE ?";
        String[] selectionArgs = { String.valueOf(uniqueID) };

        LorraRel.db.update(RepertoireTableEntry.TABLE_NAME, values,
                selection, selectionArgs);
    }

    /**
     * Decay factor that a rating q would produce, without storing it. When nothing has decayed
     * since a recorded practice, the current factor is kept. A q of exactly 1 resets it: to 0.4 if
     * bestEver is under 80% of target, otherwise to 0.8. Before the third practice, q 2 keeps it,
     * q 4 halves its gap to 1 and q 7 cuts the gap to a third: from 0.8 that gives 0.9 or about
     * 0.933. In every other case the gap is divided by hypEase and clamped to 0..1, so 0.8 with
     * ease 1.6 gives 0.875.
     */
    public double getNewDecay(double q, double hypEase) {

        double newDecay;

        // if already practiced with no decay since the last practice, decay factor stays the same
        if (mastery != 0 && mastery == masteryLastPractice && nPractices > 0) {
            newDecay = decayFactor;
        } else if (q == 1) {
            // material that never came near its target gets the shorter learning decay factor
            if (bestEver < 0.8 * target) {
                newDecay = LEARNING_DECAY_FACTOR;
            } else {
                newDecay = INIT_DECAY_FACTOR;
            }
        } else if ((nPractices < 2) && (q == 2 || q == 4 || q == 7)) {
            // fixed decay steps for the first practices
            if (q == 2) {
                newDecay = decayFactor;
            } else if (q == 4) {
                newDecay = 1 - (1 - decayFactor) / 2;
            } else {
                newDecay = 1 - (1 - decayFactor) / 3;
            }
        } else {
            newDecay = 1 - (1 - decayFactor) / hypEase;
            // keep decay factor in bounds
            newDecay = Math.min(newDecay, MAX_DECAY);
            newDecay = Math.max(newDecay, MIN_DECAY);
        }

        return newDecay;
    }

    // Estimate how many days until the next practice for the given quality rating
    public int getHypotheticalDays(int p, double q) {

        int nDays;

        // Ratings below 2 give 0 days, meaning practise again at once. Otherwise the interval is
        // 0.2 divided by the gap left by the hypothetical decay, rounded: 0.875 gives 0.2 / 0.125
        // = 1.6, so 2 days, and 0.933 gives 3.
        if (q < 2) {
            nDays = 0;
        } else {
            double hypEase = getHypEase(q);

            double hypDecay = getNewDecay(q, hypEase);
            nDays = (int)(Math.round(0.2 / (1 - hypDecay)));
        }
        return nDays;

    }

    /**
     *
     * @param startPoint - CURRENT, LAST, or BEST
     * @return progress percentage from startPoint
     */
    public int getProgress(int startPoint) {

        int p;

        // Each case divides the chosen mastery by target and rounds to a whole percent, so a
        // mastery of 45 against a target of 90 gives 50.
        switch (startPoint) {
            case LAST:
                p = (int)Math.round(masteryLastPractice / target * 100);
                break;
            case CURRENT:
                p = (int)Math.round(mastery / target * 100);
                break;
            case BEST:
                p = (int) Math.round(bestEver / target * 100);
                break;
            default:
                p = 0;
        }

        return p;
    }

    public int getLevel() {
        return level;
    }

    public double getBest() {
        return bestEver;
    }

    public double getTarget() {
        return target;
    }

    public String getNotes() {
        return notes;
    }

    public void doDecayRec(int nDays) {
        // Removes (1 - decayFactor) of masteryLastPractice for each day and never goes below 0:
        // with last 80, decay 0.8 and 3 days, 48 is removed, so 80 becomes 32. Each descendant
        // applies its own fields and saves through setMastery.
        setMastery(Math.max(0, mastery - masteryLastPractice * (1 - decayFactor) * nDays));
        for (int i = 0; i < children.size(); i++) {
            children.get(i).doDecayRec(nDays);
        }
    }

    public void setMastery(double mastery) {
        // Note: This doesn't change any parent/child objects.
        this.mastery = mastery;

        // Update mastery values in repertoire table
        ContentValues values = new ContentValues();
        values.put(RepertoireTableEntry.COLUMN_NAME_MASTERY, this.mastery);
        String selection = RepertoireTableEntry._ID + " LIKE ?";
        String[] selectionArgs = { String.valueOf(uniqueID) };
        LorraRel.db.update(RepertoireTableEntry.TABLE_NAME, values, selection,
                selectionArgs);
    }

    public void setNotes(String notes) {

        // Saved here, and written again with every practice update.
        this.notes = notes;

        // update notes value in repertoire table
        ContentValues values = new ContentValues();
        values.put(RepertoireTableEntry.COLUMN_NAME_NOTES, notes);
        String selection = RepertoireTableEntry._ID + " LIKE ?";
        String[] selectionArgs = { String.valueOf(uniqueID) };
        LorraRel.db.update(RepertoireTableEntry.TABLE_NAME, values, selection,
                selectionArgs);
    }

    public void setPracticeTimer(int timerValue) {
        // Only this item's own timer changes; its children keep theirs.
        practiceTimer = timerValue;

        // update timer value in repertoire table
        ContentValues values = new ContentValues();
        values.put(RepertoireTableEntry.COLUMN_NAME_TIMER, practiceTimer);
        String selection = RepertoireTableEntry._ID + " LIKE ?";
        String[] selectionArgs = { String.valueOf(uniqueID) };
        LorraRel.db.update(RepertoireTableEntry.TABLE_NAME, values, selection,
                selectionArgs);
    }

    public void setSectionTimer(int timerValue) {
        // Kept on the piece, where the constructor copies it into each new section's
        // practiceTimer; existing sections keep the timers they already have.
        customPracticeTimerForSection = timerValue;

        // update section timer value in repertoire table
        ContentValues values = new ContentValues();
        values.put(RepertoireTableEntry.COLUMN_NAME_SECTION_TIMER, customPracticeTimerForSection);
        String selection = RepertoireTableEntry._ID + " LIKE ?";
        String[] selectionArgs = { String.valueOf(uniqueID) };
        LorraRel.db.update(RepertoireTableEntry.TABLE_NAME, values, selection,
                selectionArgs);
    }

    public void setSubsectionTimer(int timerValue) {
        // Read from the piece through parent.parent, and only when a new subsection is created.
        customPracticeTimerForSubsection = timerValue;

        // update subsection timer value in repertoire table
        ContentValues values = new ContentValues();
        values.put(RepertoireTableEntry.COLUMN_NAME_SUBSECTION_TIMER, customPracticeTimerForSubsection);
        String selection = RepertoireTableEntry._ID + " LIKE ?";
        String[] selectionArgs = { String.valueOf(uniqueID) };
        LorraRel.db.update(RepertoireTableEntry.TABLE_NAME, values, selection,
                selectionArgs);
    }

    public void setDecayFactor(double newDecayFactor) {

        // Changes this item alone; the two-argument overload can spread the value to descendants.
        decayFactor = newDecayFactor;

        // update decay factor value in repertoire table
        ContentValues values = new ContentValues();
        values.put(RepertoireTableEntry.COLUMN_NAME_DECAY_FACTOR, decayFactor);
        String selection = RepertoireTableEntry._ID + " LIKE ?";
        String[] selectionArgs = { String.valueOf(uniqueID) };
        LorraRel.db.update(RepertoireTableEntry.TABLE_NAME, values, selection,
                selectionArgs);
    }

    public void setEase(double newEase) {

        ease = newEase;

        // update ease value in repertoire table
        ContentValues values = new ContentValues();
        values.put(RepertoireTableEntry.COLUMN_NAME_EASE, ease);
        String selection = RepertoireTableEntry._ID + " LIKE ?";
        String[] selectionArgs = { String.valueOf(uniqueID) };
        LorraRel.db.update(RepertoireTableEntry.TABLE_NAME, values, selection,
                selectionArgs);
    }

    public double getDecayFactor() {
        return decayFactor;
    }

    public double getEase() {
        return ease;
    }

    public void setTarget(int newTarget) {
        // getProgress and the mastery a practice records both scale with this value, so changing
        // it changes what a stored mastery means as a percentage.
        target = newTarget;

        // update target value in repertoire table
        ContentValues values = new ContentValues();
        values.put(RepertoireTableEntry.COLUMN_NAME_TARGET, target);
        String selection = RepertoireTableEntry._ID + " LIKE ?";
        String[] selectionArgs = { String.valueOf(uniqueID) };
        LorraRel.db.update(RepertoireTableEntry.TABLE_NAME, values, selection,
                selectionArgs);
    }

    public int getPracticeCount() {
        return nPractices;
    }

    public String getTotalTimeString() {
        // Adds this item's time, its children's and its grandchildren's, which covers a piece's
        // whole tree, then formats the sum with PracticeActivity's minutes-colon-seconds helper.
        int t = totalTime;
        // add time spent on this section, plus on any subsections
        for (int i = 0; i < children.size(); i++) {
            RepertoireItem child = children.get(i);
            t += child.totalTime;
            for (int j = 0; j < child.children.size(); j++) {
                RepertoireItem grandchild = child.children.get(j);
                t += grandchild.totalTime;
            }
        }
        return PracticeActivity.getMinutesColonSecondsString(t);
    }

    public double getLastMastery() {
        return masteryLastPractice;
    }

    public void setDecayFactor(double newDecayFactor, boolean traverseHierarchy) {
        // With traverseHierarchy true the value goes depth-first to every descendant and each
        // saves its own row; false behaves like the one-argument form.
        setDecayFactor(newDecayFactor);
        if (traverseHierarchy) {
            for (int i = 0; i < children.size(); i++) {
                children.get(i).setDecayFactor(newDecayFactor, traverseHierarchy);
            }
        }
    }

    public void setEase(double newEase, boolean traverseHierarchy) {
        // Same traversal as the decay factor overload, applied to ease.
        setEase(newEase);
        if (traverseHierarchy) {
            for (int i = 0; i < children.size(); i++) {
                children.get(i).setEase(newEase, traverseHierarchy);
            }
        }

    }

}

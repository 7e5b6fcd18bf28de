/*
 * Shows the user's repertoire as a two-level nested expandable list and applies the results of the
 * add and edit screens to it. The outer list has one group per piece; its first child row holds a
 * nested ExpandableListView whose groups are the piece's sections and whose children are
 * subsections plus a trailing add button. Items live in the static pieces list, which is the same
 * list object as LorraRel.pieces, and are filled from the repertoire table on first creation. Edit
 * screens are started with a request code and the list positions of the item, and onActivityResult
 * uses those positions to find the item again and change it. After each change the outer adapter
 * is rebuilt, and the nested lists are sized by hand from measured row heights.
 */
package com.lorrarel.ppa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

// NOTE: sections and subsections are stored in the database along with pieces,
// distinguished by the level attribute (0 = piece, 1 = section, 2 = subsection).
// Population of the list is handled by first querying pieces, and then retrieving
// their children and linking them to their parents.

public class RepertoireManagerActivity extends Activity 
{
	/**
	 * Outer list of pieces; every change made in onActivityResult sets a fresh PieceLevelAdapter
	 * on it.
	 */
	public ExpandableListView pieceLevelExpListView;

	/**
	 * Static and assigned from LorraRel.pieces, so adding to or removing from it changes that
	 * shared list too; index 0 is the top row, and indexes are the positions sent to and returned
	 * from the edit screens.
	 */
	public static List<RepertoireItem> pieces;

	/**
	 * Request codes passed to startActivityForResult and switched on in onActivityResult to tell
	 * which screen returned.
	 */
	public static final int ADD_PIECE_CODE = 0;
	public static final int EDIT_PIECE_CODE = 1;
	public static final int EDIT_SECTION_CODE = 2;
	public static final int EDIT_SUBSECTION_CODE = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_repertoire_manager);

		pieceLevelExpListView = (ExpandableListView)findViewById(R.id.pieceExp); 

		// Makes this field and LorraRel.pieces refer to one list, so the database load below
		// appends straight into the shared list.
		this.pieces = LorraRel.pieces;
	
		// Load from database, or if the database is also empty, provide an example
		if (RepertoireManagerActivity.pieces.size() == 0) {
			int nPieces = loadPiecesFromDb();
			// The example is added only when the table holds no rows at the piece level.
			if (nPieces == 0) { addExamplePiece(); }
		}

		// Set the adapters
		PieceLevelAdapter adapter = new PieceLevelAdapter(RepertoireManagerActivity.pieces, pieceLevelExpListView);
		pieceLevelExpListView.setAdapter(adapter);
	}


	/**
	 * Builds one checked example piece with four sections holding 10, 5, 7 and 3 subsections,
	 * named by bar ranges. After each run of addChild calls, the new children are read back by
	 * index 0 upward, so the code relies on addChild appending. Only the piece and its first
	 * section (with all its subsections, via setCheckedRec) are marked checked. The piece is
	 * appended at the end of pieces, not inserted at the top.
	 */
	public static void addExamplePiece()
	{
		RepertoireItem example = new RepertoireItem("[Example] Piano Sonata No. 14 in C minor, K. 457: I. Molto allegro", RepertoireItem.LEVEL_PIECE, 0.0, null, 0, true);
		example.setComposer("Mozart");
		example.addChild();
		example.addChild();
		example.addChild();
		example.addChild();
		example.children.get(0).setName("Exposition");
		example.children.get(0).addChild();
		example.children.get(0).addChild();
		example.children.get(0).addChild();
		example.children.get(0).addChild();
		example.children.get(0).addChild();
		example.children.get(0).addChild();
		example.children.get(0).addChild();
		example.children.get(0).addChild();
		example.children.get(0).addChild();
		example.children.get(0).addChild();
		example.children.get(0).children.get(0).setName("1-8");
		example.children.get(0).children.get(1).setName("9-16");
		example.children.get(0).children.get(2).setName("16-22");
		example.children.get(0).children.get(3).setName("21-35");
		example.children.get(0).children.get(4).setName("34-43");
		example.children.get(0).children.get(5).setName("43-50");
		example.children.get(0).children.get(6).setName("51-58");
		example.children.get(0).children.get(7).setName("59-66");
		example.children.get(0).children.get(8).setName("66-74");
		example.children.get(0).children.get(9).setName("Trills and turns");
		example.children.get(1).setName("Development");
		example.children.get(1).addChild();
		example.children.get(1).addChild();
		example.children.get(1).addChild();
		example.children.get(1).addChild();
		example.children.get(1).addChild();
		example.children.get(1).children.get(0).setName("75-78");
		example.children.get(1).children.get(1).setName("78-85");
		example.children.get(1).children.get(2).setName("84-89");
		example.children.get(1).children.get(3).setName("88-93");
		example.children.get(1).children.get(4).setName("92-99");
		example.children.get(2).setName("Recapitulation");
		example.children.get(2).addChild();
		example.children.get(2).addChild();
		example.children.get(2).addChild();
		example.children.get(2).addChild();
		example.children.get(2).addChild();
		example.children.get(2).addChild();
		example.children.get(2).addChild();
		example.children.get(2).children.get(0).setName("100-118");
		example.children.get(2).children.get(1).setName("117-126");
		example.children.get(2).children.get(2).setName("125-138");
		example.children.get(2).children.get(3).setName("138-149");
		example.children.get(2).children.get(4).setName("148-156");
		example.children.get(2).children.get(5).setName("155-160");
		example.children.get(2).children.get(6).setName("159-167");
		example.children.get(3).setName("Coda");
		example.children.get(3).addChild();
		example.children.get(3).addChild();
		example.children.get(3).addChild();
		example.children.get(3).children.get(0).setName("167-175");
		example.children.get(3).children.get(1).setName("174-176");
		example.children.get(3).children.get(2).setName("175-185");
		example.setChecked(true);
		example.children.get(0).setCheckedRec(true);
		pieces.add(example);
	}
	

	// Load pieces, sections and subsections and link them to their parents
	public static int loadPiecesFromDb()
	{
		// Re-aliases the shared list so this static method also works when called before onCreate
		// has run.
		RepertoireManagerActivity.pieces = LorraRel.pieces;
		SQLiteDatabase db = LorraRel.db;

		// Query parameters for pieces, sections and subsections
		String selectPieces = "level = " + String.valueOf(RepertoireItem.LEVEL_PIECE);
		String selectSections = "level = " + String.valueOf(RepertoireItem.LEVEL_SECTION);
		String selectSubsections = "level = " + String.valueOf(RepertoireItem.LEVEL_SUBSECTION);
		// Pieces load highest listpriority first, matching how new pieces get the top priority
		// plus one and go to index 0. Sections and subsections load lowest first, so they end up
		// in ascending priority order within their parent.
		String orderBy = "listpriority DESC";
		String orderRev = "listpriority ASC";

		// Load pieces
		Cursor pieceCursor = db.query(true, "repertoire", null, selectPieces, 
				null, null, null, orderBy, null);
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop body
		// does not run.
		pieceCursor.moveToFirst();
		while (pieceCursor.isAfterLast() == false) {
			RepertoireItem piece = RepertoireItem.createFromSqlRow(pieceCursor);
			// Appends to whatever the list already holds; onCreate calls this only when the list
			// is empty.
			RepertoireManagerActivity.pieces.add(piece);
			pieceCursor.moveToNext();
		}
		pieceCursor.close();

		// Load sections and link to parent pieces	
		Cursor sectionCursor = db.query(true, "repertoire", null, selectSections, 
				null, null, null, orderRev, null);
		sectionCursor.moveToFirst();
		while (sectionCursor.isAfterLast() == false) {
			RepertoireItem section = RepertoireItem.createFromSqlRow(sectionCursor);
			// Scans every loaded piece for each section row. A section whose parentID matches no
			// piece is never attached and so does not appear in memory.
			for (int i=0; i < RepertoireManagerActivity.pieces.size(); ++i) {
				RepertoireItem parent = RepertoireManagerActivity.pieces.get(i);
				if (parent.uniqueID == section.parentID) {
					// The link goes both ways: the parent's children list and the section's parent
					// field.
					parent.children.add(section);
					section.parent = parent;
				}
			}
			sectionCursor.moveToNext();
		}
		sectionCursor.close();

		// Load subsections and link to parent sections and pieces
		Cursor subsectionCursor = db.query(true, "repertoire", null, selectSubsections, 
				null, null, null, orderRev, null);
		subsectionCursor.moveToFirst();
		while (subsectionCursor.isAfterLast() == false) {
			RepertoireItem subsection = RepertoireItem.createFromSqlRow(subsectionCursor);
			// A subsection is found in two steps: grandparentID picks the piece, then parentID
			// picks the section among that piece's children. For example, a row with grandparentID
			// 7 and parentID 12 is attached only to section 12 under piece 7. Sections must
			// already be linked, which is why this runs after the section loop.
			for (int i=0; i < RepertoireManagerActivity.pieces.size(); ++i) {
				RepertoireItem grandparent = RepertoireManagerActivity.pieces.get(i);
				if (grandparent.uniqueID == subsection.grandparentID) {
					for (int j=0; j < grandparent.children.size(); ++j) {
						RepertoireItem parent = grandparent.children.get(j);
						if (parent.uniqueID == subsection.parentID) {
							parent.children.add(subsection);
							subsection.parent = parent;
						}
					}
				}	
			}
			subsectionCursor.moveToNext();
		}
		subsectionCursor.close();

		// The count includes anything already in the list; onCreate treats 0 as an empty database
		// and adds the example.
		return RepertoireManagerActivity.pieces.size();
	}


	// Add a new section to a given piece
	public void createNewSection(RepertoireItem piece)
	{
		// Also used to add a subsection: the add-subsection button passes a section, and addChild
		// creates a child one level down.
		piece.addChild();
	}


	// Launch AddPieceActivity
	public void launchAddPieceActivity(View v) 
	{
		// Takes a View so it can serve as a click handler; the result comes back to
		// onActivityResult under ADD_PIECE_CODE.
		Intent intent = new Intent(this, AddPieceActivity.class);
		startActivityForResult(intent, ADD_PIECE_CODE);
	}


	// Callback on return from AddPieceActivity, EditPieceActivity, EditSectionActivity or EditSubsectionActivity
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) 
		{ 
		case ADD_PIECE_CODE: { 
			// Any other result code, such as a cancelled dialog, leaves the list unchanged.
			if (resultCode == AddPieceActivity.ADD_FINALIZED) { 
				// Ensure string for piece name is unique
				String name = data.getStringExtra("name");
				// -1 matches no list index, so the new name is compared against every existing
				// piece.
				int position = -1;  // piece not yet created
				name = makeUnique(name, position);
				// Create piece at top of list
				int listPriority = 0;
				// Gives the new piece a priority one above the current top. If the top piece has
				// 5, the new one gets 6; an empty list gives 0. Under the descending order in
				// loadPiecesFromDb, it stays at the top after the next load.
				if (pieces.size() > 0) { listPriority = pieces.get(0).listPriority + 1; }
				// The mastery extra is read as an int and widened to double.
				pieces.add(0, new RepertoireItem(name, RepertoireItem.LEVEL_PIECE, data.getIntExtra("mastery",0), 
						null, listPriority, true));
				// Add composer, learning state and timers
				pieces.get(0).setComposer(data.getStringExtra("composer"));
				boolean learning = data.getBooleanExtra("learning", true);
				pieces.get(0).setLearning(learning);
				// Only learning pieces get the learning decay factor; others keep what the
				// constructor set.
				if (learning) { pieces.get(0).setDecayFactor(RepertoireItem.LEARNING_DECAY_FACTOR); }
				pieces.get(0).setPracticeTimer(data.getIntExtra("suggestedTime", 1200));
				pieces.get(0).setSectionTimer(data.getIntExtra("sectionTime", 600));
				pieces.get(0).setSubsectionTimer(data.getIntExtra("subsectionTime", 180));
				// Add sections and subsections
				for (int i=0; i < data.getIntExtra("nSections", 0); ++i) {
					pieces.get(0).addChild();
					for (int j=0; j<data.getIntExtra("nSubsections", 0); ++j) { 
						// Index i is the section just added, which relies on addChild appending.
						pieces.get(0).children.get(i).addChild(); 
					}
				}
				// Reset the adapter
				PieceLevelAdapter adapter = new PieceLevelAdapter(pieces, pieceLevelExpListView);
				pieceLevelExpListView.setAdapter(adapter);
			} 
			break; }

		case EDIT_PIECE_CODE: { 
			// The copy is inserted at the top and the original stays in the list unchanged.
			if (resultCode == EditPieceActivity.MAKE_COPY) {
				// Keep the original piece and add a duplicate with the edited parameters
				String name = data.getStringExtra("name");
				int position = -1;  // piece not yet created
				name = makeUnique(name, position);
				// Create piece at top of list
				int listPriority = 0;
				if (pieces.size() > 0) { listPriority = pieces.get(0).listPriority + 1; }
				// The dialog returns mastery as an int; it is widened here for setMasteryRec.
				double mastery = data.getIntExtra("mastery",0);
				String composer = data.getStringExtra("composer");
				RepertoireItem piece = new RepertoireItem(name, RepertoireItem.LEVEL_PIECE, mastery, null, listPriority, true);
				pieces.add(0, piece);
				// Validate values
				double decayFactor = 1.0 - data.getIntExtra("decayRate",20)/100.0;
				decayFactor = Math.max(RepertoireItem.MIN_DECAY, decayFactor);
				decayFactor = Math.min(RepertoireItem.MAX_DECAY, decayFactor);
				// Ease comes back as a double (default 2.0) and is clamped into MIN_EASE..MAX_EASE
				// in the same way.
				double ease = data.getDoubleExtra("ease",2.0);
				ease = Math.max(RepertoireItem.MIN_EASE, ease);
				ease = Math.min(RepertoireItem.MAX_EASE, ease);
				// Set edited parameters on new piece
				boolean masteryOverride = true;
				piece.setPracticeTimer(data.getIntExtra("suggestedTime", 1200));
				piece.setDecayFactor(decayFactor, masteryOverride);
				piece.setEase(ease, masteryOverride);
				piece.setNotes(data.getStringExtra("notes"));
				piece.setTarget(data.getIntExtra("target",100));
				piece.setComposer(composer);
				piece.setName(name);
				piece.setMasteryRec(mastery, masteryOverride);
				// Copy section and subsection names and timers from the original
				int position_orig = data.getIntExtra("piecePosition",0) + 1;  // original moved down by one
				RepertoireItem original = pieces.get(position_orig);
				// Only names and practice timers of sections and subsections are copied; the new
				// children keep whatever other values addChild gives them.
				for (int i=0; i < original.children.size(); ++i) {
					RepertoireItem sectionOriginal = original.children.get(i);
					piece.addChild();
					RepertoireItem section = piece.children.get(i);
					section.setName(sectionOriginal.getName());
					section.setPracticeTimer(sectionOriginal.getTimer());
				    for (int j=0; j < sectionOriginal.children.size(); ++j) {
				    	RepertoireItem subsectionOriginal = sectionOriginal.children.get(j);
				    	section.addChild();
					    RepertoireItem subsection = section.children.get(j);
					    subsection.setName(subsectionOriginal.getName());
					    subsection.setPracticeTimer(subsectionOriginal.getTimer());
				    }
				}
				// Reset the adapter
				PieceLevelAdapter adapter = new PieceLevelAdapter(pieces, pieceLevelExpListView);
				pieceLevelExpListView.setAdapter(adapter);
			}
			// Edits the piece in place. This is a separate if from the copy branch, so only the
			// branch whose code matches runs.
			if (resultCode == EditPieceActivity.EDIT_FINALIZED) { 
				// Validate string name (ensure unique)
				String name = data.getStringExtra("name");
				// Passing the piece's own position skips it in makeUnique, so saving without
				// renaming keeps the name as it is.
				int position = data.getIntExtra("piecePosition",0);
				name = makeUnique(name, position);
				double mastery = data.getIntExtra("mastery",0);
				String composer = data.getStringExtra("composer");
				boolean masteryOverride = data.getBooleanExtra("masteryOverride", false);
				RepertoireItem piece = pieces.get(position);
				// Validate values
				double decayFactor = 1.0 - data.getIntExtra("decayRate",20)/100.0;
				decayFactor = Math.max(RepertoireItem.MIN_DECAY, decayFactor);
				decayFactor = Math.min(RepertoireItem.MAX_DECAY, decayFactor);
				double ease = data.getDoubleExtra("ease",2.0);
				ease = Math.max(RepertoireItem.MIN_EASE, ease);
				ease = Math.min(RepertoireItem.MAX_EASE, ease);
				// Set parameters retrieved from dialog
				piece.setPracticeTimer(data.getIntExtra("suggestedTime", 1200));
				// masteryOverride comes from the dialog here, unlike the copy branch where it is
				// forced true.
				piece.setDecayFactor(decayFactor, masteryOverride);
				piece.setEase(ease, masteryOverride);
				piece.setNotes(data.getStringExtra("notes"));
				piece.setTarget(data.getIntExtra("target",100));
				piece.setComposer(composer);
				piece.setName(name);
				piece.setMasteryRec(mastery, masteryOverride);
				// Check to see if the piece was deleted
				if (data.getBooleanExtra("delete", false)) { pieces.remove(piece); piece.removeFromDb(); }
				// Reset the adapter
				PieceLevelAdapter adapter = new PieceLevelAdapter(pieces, pieceLevelExpListView);
				pieceLevelExpListView.setAdapter(adapter);
			} 
			break; }

		case EDIT_SECTION_CODE: { 
			if (resultCode == EditSectionActivity.EDIT_FINALIZED) { 
				// Validate piece and section
				String name = data.getStringExtra("name");
				double mastery = data.getIntExtra("mastery",0);
				// One variable holds first the piece index and then the section index, both as
				// sent by the section edit button.
				int position = data.getIntExtra("piecePosition",0);
				boolean masteryOverride = data.getBooleanExtra("masteryOverride", false);
				RepertoireItem piece = pieces.get(position);
				position = data.getIntExtra("sectionPosition", 0);
				// Section names are not checked for uniqueness; only piece names go through
				// makeUnique.
				RepertoireItem section = piece.children.get(position);
				// Validate values
				double decayFactor = 1.0 - data.getIntExtra("decayRate",20)/100.0;
				decayFactor = Math.max(RepertoireItem.MIN_DECAY, decayFactor);
				decayFactor = Math.min(RepertoireItem.MAX_DECAY, decayFactor);
				double ease = data.getDoubleExtra("ease",2.0);
				ease = Math.max(RepertoireItem.MIN_EASE, ease);
				ease = Math.min(RepertoireItem.MAX_EASE, ease);
				// Set parameters retrieved from dialog
				section.setPracticeTimer(data.getIntExtra("suggestedTime", 600));
				section.setDecayFactor(decayFactor, masteryOverride);
				section.setEase(ease, masteryOverride);
				section.setNotes(data.getStringExtra("notes"));
				section.setTarget(data.getIntExtra("target",100));
				section.setName(name);
				section.setMasteryRec(mastery, masteryOverride);
				// Check to see if the section was deleted
				if (data.getBooleanExtra("delete", false)) { piece.children.remove(section); section.removeFromDb(); }
				// Reset the adapter
				PieceLevelAdapter adapter = new PieceLevelAdapter(pieces, pieceLevelExpListView);
				pieceLevelExpListView.setAdapter(adapter);
			} 
			break; }

		case EDIT_SUBSECTION_CODE: { 
			if (resultCode == EditSubsectionActivity.EDIT_FINALIZED) { 
				// Validate piece, section and subsection
				String name = data.getStringExtra("name");
				double mastery = data.getIntExtra("mastery",0);
				int position = data.getIntExtra("piecePosition",0);
				RepertoireItem piece = pieces.get(position);
				position = data.getIntExtra("sectionPosition",0);
				RepertoireItem section = piece.children.get(position);
				position = data.getIntExtra("subsectionPosition",0);
				// The three positions are the group, section and child indexes sent when the
				// subsection's edit button was built.
				RepertoireItem subsection = section.children.get(position);
				// Validate values
				double decayFactor = 1.0 - data.getIntExtra("decayRate",20)/100.0;
				decayFactor = Math.max(RepertoireItem.MIN_DECAY, decayFactor);
				decayFactor = Math.min(RepertoireItem.MAX_DECAY, decayFactor);
				double ease = data.getDoubleExtra("ease",2.0);
				ease = Math.max(RepertoireItem.MIN_EASE, ease);
				ease = Math.min(RepertoireItem.MAX_EASE, ease);
				// Set parameters retrieved from dialog
				subsection.setPracticeTimer(data.getIntExtra("suggestedTime", 180));
				// Subsections use the one-argument decay and ease setters and always pass false to
				// setMasteryRec; no override flag is read for them.
				subsection.setDecayFactor(decayFactor);
				subsection.setEase(ease);
				subsection.setNotes(data.getStringExtra("notes"));
				subsection.setTarget(data.getIntExtra("target",100));
				subsection.setName(name);
				subsection.setMasteryRec(mastery, false);
				// Check to see if the subsection was deleted
				if (data.getBooleanExtra("delete", false)) { section.children.remove(subsection); subsection.removeFromDb(); }
				// Reset the adapter
				PieceLevelAdapter adapter = new PieceLevelAdapter(pieces, pieceLevelExpListView);
				pieceLevelExpListView.setAdapter(adapter);
			} 
			break; }
		}
	}


	// Ensure name of piece is unique
	private String makeUnique(String name, int position)
	{
		// Each collision appends " (2)" and forces another full pass, so the loop ends only after
		// a pass finds no match. With pieces "Etude" and "Etude (2)" and position -1, the first
		// pass turns "Etude" into "Etude (2)" and then into "Etude (2) (2)"; the second pass finds
		// no match and returns that.
		boolean verifiedUnique = false;
		while (verifiedUnique == false) {
			verifiedUnique = true;
			for (int i=0; i<pieces.size(); ++i) {
				// The piece at position is skipped so it never collides with its own name.
				if (position != i) {
					if (pieces.get(i).getName().equals(name)) { name += " (2)"; verifiedUnique = false; }
				}
			}
		}
		return name;
	}


	// 2nd-level list (sections)
	public class SectionLevelAdapter extends BaseExpandableListAdapter 
	{
		public RepertoireItem piece;
		/**
		 * One flag per section, filled with false when the adapter is built.
		 */
		public List<Boolean> isSectionExpanded;
	    /**
	     * Copied from the piece adapter and left 0 until the first button row is measured in
	     * getChildView.
	     */
	    int buttonHeight = 0;
		PieceLevelAdapter parentAdapter;
		ExpandableListView sectionLevelExpListView;
		/**
		 * The ViewGroup handed to the first getGroupView call, kept so the expand and collapse
		 * callbacks can resize it; null until then.
		 */
		View parent;
		/**
		 * Index of this piece in pieces, sent in the edit intents so onActivityResult can find it.
		 */
		int piecePosition;
		/**
		 * Row height measured by the piece adapter and used in measureHeight.
		 */
		int singleItemHeight;

		public SectionLevelAdapter(
				RepertoireItem piece, int piecePosition, int singleItemHeight, 
				int buttonHeight, PieceLevelAdapter parentAdapter, ExpandableListView sectionLevelExpListView)
		{
			this.piece = piece;
			this.piecePosition = piecePosition;
			this.singleItemHeight = singleItemHeight;
			this.buttonHeight = buttonHeight;
			this.isSectionExpanded = new ArrayList<Boolean>();
	    	for (int i=0; i<piece.children.size(); ++i) {
	    		this.isSectionExpanded.add(false);
	    	}
	    	this.parent = null;
	    	this.parentAdapter = parentAdapter;
	    	this.sectionLevelExpListView = sectionLevelExpListView;
		}


		public int getGroupCount() 
		{
			return piece.children.size();
		}


		public int getChildrenCount(int groupPosition) 
		{
			// One extra child for the add-subsection button row after the subsections.
			return (1 + piece.children.get(groupPosition).children.size());
		}


		public Object getGroup(int groupPosition) 
		{
			return piece.children.get(groupPosition);
		}


		public Object getChild(int groupPosition, int childPosition) 
		{
			// Last child is the add button
			if (childPosition == getChildrenCount(groupPosition) - 1) { return "New section"; }
			return piece.children.get(groupPosition).children.get(childPosition);
		}


		public long getGroupId(int groupPosition) 
		{
			// IDs are just positions and hasStableIds is false, so they change whenever items are
			// added or removed.
			return groupPosition;
		}


		public long getChildId(int groupPosition, int childPosition) 
		{
			return childPosition;
		}


		public boolean hasStableIds() 
		{
			return false;
		}


		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) 
		{
			// Only the first parent is kept; later calls reuse it.
			if (this.parent == null) { this.parent = parent; }
			
			final RepertoireItem section = (RepertoireItem)getGroup(groupPosition);
			String sectionName = section.getName();

			// Inflate the layout
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) RepertoireManagerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.list_section, null);
			}

			// Set text
			final CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.section_checkbox);
			checkbox.setText(sectionName);
			checkbox.setFocusable(false);
			checkbox.setChecked(section.getChecked());
			
			checkbox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Checks or unchecks the section and all its subsections. Checking also
						// checks the piece, but unchecking leaves the piece as it is.
						section.setCheckedRec(checkbox.isChecked());
						if (checkbox.isChecked()) { 
							piece.setChecked(true); 
							// Refresh views
							parentAdapter.pieceLevelExpListView.collapseGroup(piecePosition);
							parentAdapter.pieceLevelExpListView.expandGroup(piecePosition);
						}
						// If this section is open, collapsing and expanding it redraws its
						// subsection rows with their new check states.
						if (((ExpandableListView) parent).isGroupExpanded(groupPosition)) {
							((ExpandableListView) parent).collapseGroup(groupPosition);
				            ((ExpandableListView) parent).expandGroup(groupPosition);
						}
					}
				});

			// Set mastery progress bar
			ProgressBar masteryBar = (ProgressBar) convertView.findViewById(R.id.progressBarSection);
			// The bar scale runs up to the target, with mastery as progress and lastMastery as
			// secondary progress, each rounded to an int.
			masteryBar.setMax((int)Math.round(section.getTarget()));
			masteryBar.setProgress((int)Math.round(section.getMastery()));
			masteryBar.setSecondaryProgress((int)Math.round(section.getLastMastery()));

			// Set edit button onClick listener
			ImageButton editButton = (ImageButton) convertView.findViewById(R.id.editSectionButton);
			editButton.setFocusable(false);
			editButton.setOnClickListener(new View.OnClickListener() {  
				public void onClick(View v)  {
					// The positions are indexes at click time; onActivityResult uses them to find
					// the section again.
					Intent intent = new Intent(RepertoireManagerActivity.this, EditSectionActivity.class);
					intent.putExtra("piecePosition", piecePosition);
					intent.putExtra("sectionPosition", groupPosition);
					// For info text field
					intent.putExtra("pieceName", piece.getName());
					intent.putExtra("composer", piece.getComposer());
					// Start editing with these parameters
					intent.putExtra("name", section.getName());
					intent.putExtra("learning", section.getLearning());
					intent.putExtra("target", section.getTarget());
					intent.putExtra("notes", section.getNotes());
					intent.putExtra("practiceTimer", section.getTimer());
					intent.putExtra("mastery", section.getMastery());
					intent.putExtra("lastMastery", section.getLastMastery());
					intent.putExtra("target", section.getTarget());
					intent.putExtra("decayFactor", section.getDecayFactor());
					intent.putExtra("ease", section.getEase());
					intent.putExtra("practiceCount", section.getPracticeCount());
					intent.putExtra("totalTimeString", section.getTotalTimeString());
					// Call intent
					startActivityForResult(intent, EDIT_SECTION_CODE);
				}  
			}); 

			// Adjust height
			parent.getLayoutParams().height = measureHeight();
			parent.invalidate();
			
			return convertView;
		}


		/**
		 * Counts one row for each section, and for each expanded section one row per subsection
		 * plus a button row at least one row tall. With singleItemHeight 100, buttonHeight 80 and
		 * three sections, one of them expanded with four subsections: 300 + 400 + max(100, 80) =
		 * 800.
		 */
		public int measureHeight()
		{
			int height = 0;
	    	for (int i=0; i < getGroupCount(); ++i) {
    			height += singleItemHeight;  // for 1 line to display group name
	    		
	    		if (isSectionExpanded.get(i)) {
		    		height += singleItemHeight*((RepertoireItem) getGroup(i)).children.size(); // for subsection rows
	    			height += Math.max(singleItemHeight,buttonHeight);  // for button view
	    		}
	    	}
	    	return height;
		}


		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
		{
			// The recycled view is discarded, since button rows and subsection rows use different
			// layouts; each child is inflated fresh.
			convertView = null;
			if (isLastChild) {
				// Inflate the layout
				LayoutInflater infalInflater = (LayoutInflater) RepertoireManagerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.list_add_section, null);

				// Set onClick listener on "add new subsection" button
				Button addSectionButton = (Button)convertView.findViewById(R.id.add_section_button);
				// Reuses the add-section layout and changes only the label.
				addSectionButton.setText("Add new subsection");
				addSectionButton.setOnClickListener(new View.OnClickListener() { 
					public void onClick(View v)  {
						// Passing the section makes createNewSection add a subsection under it.
						createNewSection(piece.children.get(groupPosition));
						// Collapsing and expanding rebuilds the children, so the new subsection
						// row appears and the expand and collapse callbacks below re-measure the
						// height.
						sectionLevelExpListView.collapseGroup(groupPosition);
						sectionLevelExpListView.expandGroup(groupPosition);
					} 
				});
				
				// Measure the view height if necessary
				if (buttonHeight == 0) {
					int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);  
			        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);  
			        addSectionButton.measure(widthMeasureSpec, heightMeasureSpec);  
			        buttonHeight = addSectionButton.getMeasuredHeight();
				}
			
			} else {

				final RepertoireItem subsection = (RepertoireItem)getChild(groupPosition, childPosition);
				String subsectionName = subsection.getName();

				// Inflate the layout
				LayoutInflater infalInflater = (LayoutInflater) RepertoireManagerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.list_subsection, null);

				// Set text
				final CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.subsection_checkbox);
				checkbox.setText(subsectionName);
				checkbox.setFocusable(false);
				checkbox.setChecked(subsection.getChecked());

				checkbox.setOnClickListener(new View.OnClickListener() { 
						public void onClick(View view)  {
							// Checks or unchecks the subsection recursively. Checking also checks
							// its section and piece; unchecking changes neither.
							subsection.setCheckedRec(checkbox.isChecked());
							if (checkbox.isChecked()) { 
								subsection.getSection().setChecked(true);
								subsection.getPiece().setChecked(true);
								sectionLevelExpListView.collapseGroup(groupPosition);
								sectionLevelExpListView.expandGroup(groupPosition);
							}
						} 
					});

				// Set mastery progress bar
				ProgressBar masteryBar = (ProgressBar) convertView.findViewById(R.id.progressBarSubsection);
				masteryBar.setMax((int)Math.round(subsection.getTarget()));
				masteryBar.setProgress((int)Math.round(subsection.getMastery()));
				masteryBar.setSecondaryProgress((int)Math.round(subsection.getLastMastery()));

				// Set edit button onClick listener
				ImageButton editButton = (ImageButton) convertView.findViewById(R.id.editSubsectionButton);
				editButton.setFocusable(false);
				editButton.setOnClickListener(new View.OnClickListener() {  
					public void onClick(View v) {
						Intent intent = new Intent(RepertoireManagerActivity.this, EditSubsectionActivity.class);
						intent.putExtra("piecePosition", piecePosition);
						intent.putExtra("sectionPosition", groupPosition);
						// Three indexes locate the subsection again in onActivityResult.
						intent.putExtra("subsectionPosition", childPosition);
						// For info text fields
						intent.putExtra("pieceName", piece.getName());
						intent.putExtra("sectionName", ((RepertoireItem)(getGroup(groupPosition))).getName());
						// Passed-in parameters
						intent.putExtra("name", subsection.getName());
						intent.putExtra("composer", piece.getComposer());
						intent.putExtra("learning", subsection.getLearning());
						intent.putExtra("target", subsection.getTarget());
						intent.putExtra("notes", subsection.getNotes());
						intent.putExtra("practiceTimer", subsection.getTimer());
						intent.putExtra("mastery", subsection.getMastery());
						intent.putExtra("lastMastery", subsection.getLastMastery());
						intent.putExtra("decayFactor", subsection.getDecayFactor());
						intent.putExtra("ease", subsection.getEase());
						intent.putExtra("practiceCount", subsection.getPracticeCount());
						intent.putExtra("totalTimeString", subsection.getTotalTimeString());
						startActivityForResult(intent, EDIT_SUBSECTION_CODE);
					} 
				});
			}
			return convertView;
		}


		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) 
		{
			return true;
		}


		@Override
		public void onGroupExpanded(int groupPosition) 
		{
			super.onGroupExpanded(groupPosition);
			// Records the expansion first, because measureHeight reads these flags; resizing is
			// skipped until getGroupView has captured the parent.
			isSectionExpanded.set(groupPosition, true); 
        	if (parent != null) { parent.getLayoutParams().height = measureHeight(); parent.invalidate(); }
		}


		@Override
		public void onGroupCollapsed(int groupPosition) 
		{
			super.onGroupCollapsed(groupPosition);
			// Mirrors onGroupExpanded so the nested list shrinks back when a section closes.
			isSectionExpanded.set(groupPosition, false);
        	if (parent != null) { parent.getLayoutParams().height = measureHeight(); parent.invalidate(); }
		}

	}


	// 1st-level list (pieces)
	public class PieceLevelAdapter extends BaseExpandableListAdapter
	{
		public List<RepertoireItem> pieces;
		/**
		 * Expanded flag per piece, filled with false at construction and read by measureHeight.
		 */
		public List<Boolean> isPieceExpanded;
		/**
		 * Nested adapter per piece, null until that piece's section list row has been bound.
		 */
		public List<SectionLevelAdapter> subAdapters;
	    /**
	     * Height of one row (checkbox plus progress bar), measured on the first group bind and
	     * handed to each nested adapter.
	     */
	    int singleItemHeight = 0;
	    int buttonHeight = 0;
		ExpandableListView pieceLevelExpListView;

		public PieceLevelAdapter(List<RepertoireItem> pieces, ExpandableListView pieceLevelExpListView)
		{
			// Set pieces and toggle booleans
			this.pieces = pieces;
			this.isPieceExpanded = new ArrayList<Boolean>();
			this.subAdapters = new ArrayList<SectionLevelAdapter>();
	    	for (int i=0; i<pieces.size(); ++i) {
	    		isPieceExpanded.add(false);
	    		subAdapters.add(null);
	    	}
	    	this.pieceLevelExpListView = pieceLevelExpListView;
		}

		public int getGroupCount() 
		{
			return pieces.size();
		}

		public int getChildrenCount(int groupPosition) 
		{
			// With no sections there is nothing to nest, so only the button row is shown.
			if (pieces.get(groupPosition).children.size() == 0) { return 1; }
			return 2;
		}

		public Object getGroup(int groupPosition) 
		{
			return pieces.get(groupPosition);
		}

		public Object getChild(int groupPosition, int childPosition) 
		{
			// Second child is the add button
			if (childPosition == 1) { return "New section button"; }
			return pieces.get(groupPosition).children.get(childPosition);
		}

		public long getGroupId(int groupPosition) 
		{
			return groupPosition;
		}

		public long getChildId(int groupPosition, int childPosition) 
		{
			return childPosition;
		}

		public boolean hasStableIds() 
		{
			return false;
		}

		public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) 
		{

			final RepertoireItem piece = (RepertoireItem)getGroup(groupPosition);
			String pieceName = piece.getName();

			// Inflate the layout
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) RepertoireManagerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.list_piece, null);
			}

			// Display composer before name, if populated
			String composerLabel = piece.getComposer();
			// A non-empty composer is shown before the name, as "Composer: Name".
			if (composerLabel.length() > 0) { composerLabel += ": "; }

			// Set bold checkbox text
			final CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.piece_checkbox);
			checkbox.setTypeface(null, Typeface.BOLD);
			checkbox.setText(composerLabel + pieceName);
			checkbox.setFocusable(false);
			checkbox.setChecked(piece.getChecked());

			checkbox.setOnClickListener(new View.OnClickListener() { 
					public void onClick(View view)  {
						// Checks or unchecks the piece and everything under it, then collapses the
						// piece so the nested rows are rebuilt with the new state when it is
						// opened again.
						piece.setCheckedRec(checkbox.isChecked());
						pieceLevelExpListView.collapseGroup(groupPosition);
					} 
				});

			// Set mastery progress bar
			ProgressBar masteryBar = (ProgressBar) convertView.findViewById(R.id.progressBarPiece);
			masteryBar.setMax((int)Math.round(piece.getTarget()));
			masteryBar.setProgress((int)Math.round(piece.getMastery()));
			masteryBar.setSecondaryProgress((int)Math.round(piece.getLastMastery()));

			// Set edit button onClick listener
			ImageButton editButton = (ImageButton) convertView.findViewById(R.id.editPieceButton);
			editButton.setFocusable(false);
			editButton.setOnClickListener(new View.OnClickListener() {  
				public void onClick(View v)  {
					Intent intent = new Intent(RepertoireManagerActivity.this, EditPieceActivity.class);
					// Only the piece's position is sent for lookup; the other extras fill the edit
					// form.
					intent.putExtra("piecePosition", groupPosition);
					intent.putExtra("name", piece.getName());
					intent.putExtra("composer", piece.getComposer());
					intent.putExtra("learning", piece.getLearning());
					intent.putExtra("target", piece.getTarget());
					intent.putExtra("notes", piece.getNotes());
					intent.putExtra("practiceTimer", piece.getTimer());
					intent.putExtra("mastery", piece.getMastery());
					intent.putExtra("lastMastery", piece.getLastMastery());
					intent.putExtra("decayFactor", piece.getDecayFactor());
					intent.putExtra("ease", piece.getEase());
					intent.putExtra("practiceCount", piece.getPracticeCount());
					intent.putExtra("totalTimeString", piece.getTotalTimeString());
					startActivityForResult(intent, EDIT_PIECE_CODE);
				} 
			});

			// Measure single item height if necessary
			if (singleItemHeight == 0) {
				int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);  
				int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);  
				checkbox.measure(widthMeasureSpec, heightMeasureSpec);
				singleItemHeight = checkbox.getMeasuredHeight();
				masteryBar.measure(widthMeasureSpec, heightMeasureSpec);
				singleItemHeight += masteryBar.getMeasuredHeight();
			}

			return convertView;
		}


		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
		{
			// The recycled view is ignored, since the button and the nested list use different
			// layouts.
			convertView = null;
			if (isLastChild == true) {
				// Inflate the layout
				LayoutInflater infalInflater = (LayoutInflater) RepertoireManagerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.list_add_section, null);

				// Set onClick listener on "+ new section" button
				Button addSectionButton = (Button) convertView.findViewById(R.id.add_section_button);
				addSectionButton.setOnClickListener(new View.OnClickListener() { 
					public void onClick(View v)  {
						// Adds a section, then collapses and expands the piece so a new nested
						// adapter is built with the new section count.
						createNewSection(pieces.get(groupPosition));
						pieceLevelExpListView.collapseGroup(groupPosition);
						pieceLevelExpListView.expandGroup(groupPosition);
					} 
				});

				// Measure the view height if necessary
				if (buttonHeight == 0) {
					int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);  
			        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);  
			        addSectionButton.measure(widthMeasureSpec, heightMeasureSpec);  
			        buttonHeight = addSectionButton.getMeasuredHeight();
				}
				
			} else {
				// Inflate the layout for child
				LayoutInflater infalInflater = (LayoutInflater) RepertoireManagerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.expandable_sub_list, null);
				// The sections are shown in a nested expandable list
				ExpandableListView sectionLevelExpListView = (ExpandableListView) convertView.findViewById(R.id.expandable_sublist);
				sectionLevelExpListView.setFocusable(false);
				// A new nested adapter is made on every bind, so which sections were open is not
				// kept across rebinds.
				SectionLevelAdapter adapter = new SectionLevelAdapter(
						(RepertoireItem)getGroup(groupPosition), groupPosition, 
						singleItemHeight, buttonHeight, this, sectionLevelExpListView);
				sectionLevelExpListView.setAdapter(adapter);	
				// Height is proportional to number of sections
				sectionLevelExpListView.getLayoutParams().height = ((RepertoireItem) getGroup(groupPosition)).children.size() * singleItemHeight;
				// Stored so measureHeight can ask this piece's nested adapter for its height.
				subAdapters.set(groupPosition, adapter);
			}
			return convertView;
		}


		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) 
		{
			return true;
		}


		@Override
		public void onGroupExpanded(int groupPosition) 
		{
			super.onGroupExpanded(groupPosition);
			// Keeps the flag that measureHeight reads in step with the list.
			isPieceExpanded.set(groupPosition, true);
		}


		@Override
		public void onGroupCollapsed(int groupPosition) 
		{
			super.onGroupCollapsed(groupPosition);
			isPieceExpanded.set(groupPosition, false);
		}
		
		
		public void invalidate()
		{
			pieceLevelExpListView.invalidate();
		}
		

		/**
		 * Adds one row per piece; for an expanded piece it adds the nested adapter's own height,
		 * or one row per section when that adapter has not been built yet.
		 */
		private int measureHeight()
		{
			int height = 0;
	    	for (int i=0; i < getGroupCount(); ++i) {
    			height += singleItemHeight;  // for 1 line to display group name
	    		if (isPieceExpanded.get(i)) {
 	    			if (subAdapters.get(i) == null) {
	    				height += singleItemHeight*((RepertoireItem) getGroup(i)).children.size(); // for section rows
	    			} else {
	    				height += subAdapters.get(i).measureHeight();
	    			}
	    		}
	    	}
	    	return height;
		}

	}

}

/*
 * Robolectric tests of the repertoire manager and its forms. They cover checking and unchecking
 * through the tree, adding sections and subsections with generated names, the add-piece form, the
 * piece, section and subsection edit forms with their linked mastery fields, copy, and delete. A
 * form is opened from a row's button with edit() and closed with finish(). finish() hands the
 * form's result back to the manager as the system would, and the tests then check LorraRel.pieces
 * and the repertoire row count. The tall-screen qualifier keeps expanded rows laid out as child
 * views, since App.row and App.text search only child views.
 */
package com.lorrarel.ppa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class RepertoireTest {

	private static final String EXAMPLE = "[Example] Piano Sonata No. 14 in C minor, K. 457: I. Molto allegro";
	private static final String PIECE = "Mozart: " + EXAMPLE;

	/**
	 * Set by openManager; the list getters, edit() and finish() all read it.
	 */
	private RepertoireManagerActivity manager;

	private RepertoireManagerActivity openManager() {
		MainActivity main = App.start().get();
		App.click(main, "Repertoire");
		manager = App.next(main, RepertoireManagerActivity.class);
		return manager;
	}

	private ExpandableListView pieceList() {
		return (ExpandableListView) manager.findViewById(R.id.pieceExp);
	}

	private ExpandableListView sectionList() {
		return (ExpandableListView) manager.findViewById(R.id.expandable_sublist);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * One row per piece, section and subsection. The example alone gives 30.
	 */
	private static long rows() {
		return DatabaseUtils.queryNumEntries(LorraRel.db, "repertoire");
	}

	/** Opens a form with the edit button of a row, fills nothing, and returns it. */
	private <T extends Activity> T edit(ExpandableListView list, String row, int button, Class<T> form) {
		// The button is looked up inside the matching row, so it is that row's own edit button.
		App.row(list, row).findViewById(button).performClick();
		return App.next(manager, form);
	}

	/**
	 * Taps the form's button, then delivers its result code and intent to the manager.
	 */
	private void finish(Activity form, String button) {
		App.click(form, button);
		App.result(form, manager);
	}

	@Test
	public void listExpandsChecksUpAndDownAndAddsNamedChildren() {
		openManager();
		RepertoireItem example = LorraRel.pieces.get(0);
		// The example starts checked, so clicking its row unchecks the piece and everything under
		// it.
		App.click(manager, PIECE);
		assertFalse(example.getChecked() || example.children.get(0).getChecked()
				|| example.children.get(0).children.get(0).getChecked());

		App.expand(pieceList(), PIECE);
		assertEquals(PIECE, ((CheckBox) manager.findViewById(R.id.piece_checkbox)).getText().toString());
		// Checking a section also checks its subsections and its piece, but not the other
		// sections.
		App.click(manager, "Development");
		RepertoireItem development = example.children.get(1);
		assertTrue(example.getChecked() && development.getChecked() && development.children.get(4).getChecked());
		assertFalse(example.children.get(0).getChecked());

		App.expand(sectionList(), "Coda");
		// Checking one subsection checks its section too, but not its siblings.
		App.click(manager, "174-176");
		RepertoireItem coda = example.children.get(3);
		assertTrue(coda.getChecked() && coda.children.get(1).getChecked());
		assertFalse(coda.children.get(0).getChecked());

		// Generated names continue the series: subsection "4" after three, and section "E" after
		// four. That adds 2 rows, giving 32.
		App.click(manager, "Add new subsection");
		assertEquals("4", coda.children.get(3).getName());
		App.row(sectionList(), "4");
		App.click(manager, "Add section");
		assertEquals("E", example.children.get(4).getName());
		assertEquals(32, rows());
	}

	/**
	 * Fields fill the inputs in the order of ids; any not given stay untouched. With more than
	 * three fields, the slider must follow the typed mastery, and the learning box is ticked.
	 */
	private void addPiece(String... fields) {
		App.click(manager, "Add piece");
		AddPieceActivity add = App.next(manager, AddPieceActivity.class);
		int[] ids = { R.id.titleInput, R.id.composerInput, R.id.masteryNumInput, R.id.nSectionsInput,
				R.id.nSubsectionsInput, R.id.suggestedTimeInput, R.id.sectionTimeInput, R.id.subsectionTimeInput };
		for (int i = 0; i < fields.length; i++)
			App.enter(add, ids[i], fields[i]);
		if (fields.length > 3) {
			assertEquals(Integer.parseInt(fields[2]), ((SeekBar) add.findViewById(R.id.masterySeekInput)).getProgress());
			add.findViewById(R.id.learningCheckBox).performClick();
		}
		finish(add, "Add");
	}

	@Test
	public void addFormPutsEachNewPieceOnTopWithItsSettings() {
		openManager();
		// Times are typed in minutes and stored in seconds: 15 gives 900, 5 gives 300, 2 gives
		// 120. Sections are named by letter and subsections by number, and they take the piece's
		// composer and mastery.
		addPiece("Etude", "Chopin", "40", "2", "3", "15", "5", "2");
		RepertoireItem etude = LorraRel.pieces.get(0);
		assertEquals("Chopin: Etude", ((CheckBox) manager.findViewById(R.id.piece_checkbox)).getText().toString());
		assertEquals(40, etude.getMastery(), 0);
		assertTrue(etude.getLearning());
		assertEquals(RepertoireItem.LEARNING_DECAY_FACTOR, etude.getDecayFactor(), 0);
		assertEquals(900, etude.getTimer());
		assertEquals(2, etude.children.size());
		RepertoireItem b = etude.children.get(1);
		assertEquals("B", b.getName());
		assertEquals("Chopin", b.getComposer());
		assertEquals(300, b.getTimer());
		assertEquals(3, b.children.size());
		assertEquals("3", b.children.get(2).getName());
		assertEquals(120, b.children.get(2).getTimer());
		assertEquals(40, b.children.get(2).getMastery(), 0);

		// Blank and empty forms both give the default name. The second gets " (2)", with no
		// learning, the initial decay factor, a 1200 s timer and no children.
		addPiece("", "", "");
		addPiece();
		assertEquals("New Piece (2)", LorraRel.pieces.get(0).getName());
		assertEquals("New Piece", LorraRel.pieces.get(1).getName());
		assertFalse(LorraRel.pieces.get(0).getLearning());
		assertEquals(RepertoireItem.INIT_DECAY_FACTOR, LorraRel.pieces.get(0).getDecayFactor(), 0);
		assertEquals(1200, LorraRel.pieces.get(0).getTimer());
		assertEquals(0, LorraRel.pieces.get(0).children.size());
		assertEquals(4, LorraRel.pieces.size());
		// The Etude added 1 + 2 + 6 = 9 rows, and the two default pieces 1 row each.
		assertEquals(30 + 9 + 2, rows());
	}

	@Test
	public void editFormChangesThePieceAndWithOverrideItsChildrenThenDeletesIt() {
		openManager();
		EditPieceActivity edit = edit(pieceList(), PIECE, R.id.editPieceButton, EditPieceActivity.class);
		assertEquals("0 practice sessions logged", text(edit, R.id.countView));
		assertEquals("0:00 practice time logged", text(edit, R.id.timeView));
		assertEquals("15", text(edit, R.id.suggestedTimeInput));
		// The field shows (1 - decay factor) * 100. The example's 0.8 shows as 20, and typing 10
		// below gives 0.9.
		assertEquals("20", text(edit, R.id.decayFactorInput));
		// a cleared field, a zero target or a lone point keeps the value before it
		App.enter(edit, R.id.masteryScoreInput, "");
		App.enter(edit, R.id.masteryNumInput, "");
		App.enter(edit, R.id.masteryTargetInput, "0");
		App.enter(edit, R.id.easeInput, ".");
		// With the target still 100, score and percent stay equal.
		assertEquals("100", text(edit, R.id.masteryTargetInput));
		assertEquals(text(edit, R.id.masteryScoreInput), text(edit, R.id.masteryNumInput));
		App.enter(edit, R.id.masteryTargetInput, "90");
		App.enter(edit, R.id.masteryScoreInput, "45");
		// The percent follows score / target: 45 / 90 is 50. Typing 60% then gives the score 0.6 *
		// 90 = 54. The slider's max is the target and its progress is the score.
		assertEquals("50", text(edit, R.id.masteryNumInput));
		App.enter(edit, R.id.masteryNumInput, "60");
		assertEquals("54", text(edit, R.id.masteryScoreInput));
		SeekBar slider = (SeekBar) edit.findViewById(R.id.masterySeekInput);
		assertEquals(90, slider.getMax());
		assertEquals(54, slider.getProgress());
		App.enter(edit, R.id.easeInput, "3");
		// An ease of 3 is brought down to 2.5.
		assertEquals("2.5", text(edit, R.id.easeInput));
		App.enter(edit, R.id.titleInput, "Sonata");
		App.enter(edit, R.id.suggestedTimeInput, "12");
		App.enter(edit, R.id.decayFactorInput, "10");
		App.enter(edit, R.id.notesInput, "slow");
		// With override ticked, mastery, ease and decay factor are also written to every child, as
		// the subsection checks show. The 12 minutes are stored as 720 s.
		edit.findViewById(R.id.overrideMasteryCheckBox).performClick();
		finish(edit, "Save");

		RepertoireItem piece = LorraRel.pieces.get(0);
		assertEquals("Sonata", piece.getName());
		assertEquals(54, piece.getMastery(), 0);
		assertEquals(90, piece.getTarget(), 0);
		assertEquals(720, piece.getTimer());
		assertEquals(0.9, piece.getDecayFactor(), 1e-9);
		assertEquals("slow", piece.getNotes());
		RepertoireItem subsection = piece.children.get(3).children.get(2);
		assertEquals(54, subsection.getMastery(), 0);
		assertEquals(2.5, subsection.getEase(), 0);
		assertEquals(0.9, subsection.getDecayFactor(), 1e-9);

		edit = edit(pieceList(), "Mozart: Sonata", R.id.editPieceButton, EditPieceActivity.class);
		// A blank suggested time keeps the stored 720.
		App.enter(edit, R.id.suggestedTimeInput, "");
		finish(edit, "Save");
		assertEquals(720, piece.getTimer());
		edit = edit(pieceList(), "Mozart: Sonata", R.id.editPieceButton, EditPieceActivity.class);
		// Deleting removes the piece from the list, from the adapter and from the database.
		edit.findViewById(R.id.deleteCheckBox).performClick();
		finish(edit, "Save");
		assertEquals(0, LorraRel.pieces.size());
		assertEquals(0, pieceList().getExpandableListAdapter().getGroupCount());
		assertEquals(0, rows());
	}

	@Test
	public void copyAfterConfirmingAddsTheEditedCopyOnTopAndKeepsTheOriginal() {
		openManager();
		EditPieceActivity edit = edit(pieceList(), PIECE, R.id.editPieceButton, EditPieceActivity.class);
		App.enter(edit, R.id.suggestedTimeInput, "12");
		// Blank decay and ease fields leave the original's values on the copy.
		App.enter(edit, R.id.decayFactorInput, "");
		App.enter(edit, R.id.easeInput, "");
		App.click(edit, "Copy");
		// Copy asks for confirmation first; the result only reaches the manager after the positive
		// button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.idle();
		App.result(edit, manager);

		assertEquals(2, LorraRel.pieces.size());
		RepertoireItem copy = LorraRel.pieces.get(0);
		RepertoireItem original = LorraRel.pieces.get(1);
		// The copy goes on top with " (2)" added and the edited 720 s timer. The original keeps
		// 900, and the copied tree doubles the rows to 60.
		assertEquals(EXAMPLE + " (2)", copy.getName());
		assertEquals(720, copy.getTimer());
		assertEquals(900, original.getTimer());
		assertEquals(original.getDecayFactor(), copy.getDecayFactor(), 1e-9);
		assertEquals(original.getEase(), copy.getEase(), 0);
		assertEquals(4, copy.children.size());
		for (int i = 0; i < 4; i++) {
			RepertoireItem section = copy.children.get(i);
			assertEquals(original.children.get(i).getName(), section.getName());
			assertEquals(original.children.get(i).getTimer(), section.getTimer());
			assertEquals(original.children.get(i).children.size(), section.children.size());
		}
		assertEquals("Trills and turns", copy.children.get(0).children.get(9).getName());
		assertEquals(60, rows());
	}

	@Test
	public void sectionFormRenamesBlankToNewSectionWithoutTouchingSubsectionsThenDeletes() {
		openManager();
		App.expand(pieceList(), PIECE);
		// The section form shows the piece's title and composer read-only.
		EditSectionActivity edit = edit(sectionList(), "Development", R.id.editSectionButton, EditSectionActivity.class);
		assertEquals(EXAMPLE, text(edit, R.id.titleView));
		assertEquals("Mozart", text(edit, R.id.composerView));
		App.enter(edit, R.id.sectionNameInput, "");
		App.enter(edit, R.id.masteryNumInput, "70");
		App.enter(edit, R.id.suggestedTimeInput, "6");
		finish(edit, "Save");
		RepertoireItem section = LorraRel.pieces.get(0).children.get(1);
		assertEquals("New Section", section.getName());
		assertEquals(70, section.getMastery(), 0);
		assertEquals(360, section.getTimer());
		// Saving a section's mastery leaves its subsections' mastery as it was.
		assertEquals(0, section.children.get(0).getMastery(), 0);

		App.expand(pieceList(), PIECE);
		edit = edit(sectionList(), "New Section", R.id.editSectionButton, EditSectionActivity.class);
		edit.findViewById(R.id.deleteCheckBox).performClick();
		finish(edit, "Save");
		assertEquals(3, LorraRel.pieces.get(0).children.size());
		// Deleting the section removes it and its 5 subsections: 6 rows.
		assertEquals(30 - 6, rows());
	}

	@Test
	public void subsectionFormShowsItsScoreAndRenamesBlankToNewSubsectionThenDeletes() {
		App.start();
		RepertoireItem coda = LorraRel.pieces.get(0).children.get(3);
		// Set before the manager opens: a 120 target and a score of 60, so the form shows 60 / 120
		// = 50%, with a slider max of 120 and progress of 60.
		coda.children.get(1).setTarget(120);
		coda.children.get(1).setMasteryRec(60, false);
		openManager();
		App.expand(pieceList(), PIECE);
		App.expand(sectionList(), "Coda");
		EditSubsectionActivity edit = edit(sectionList(), "174-176", R.id.editSubsectionButton, EditSubsectionActivity.class);
		assertEquals("Coda", text(edit, R.id.sectionNameView));
		assertEquals("50", text(edit, R.id.masteryNumInput));
		SeekBar slider = (SeekBar) edit.findViewById(R.id.masterySeekInput);
		assertEquals(120, slider.getMax());
		assertEquals(60, slider.getProgress());
		App.enter(edit, R.id.masteryScoreInput, "120");
		// Re-entering the percent field's own text must keep the score 120 and not recompute it
		// from the rounded percent.
		App.enter(edit, R.id.masteryNumInput, text(edit, R.id.masteryNumInput));
		assertEquals("120", text(edit, R.id.masteryScoreInput));
		App.enter(edit, R.id.masteryScoreInput, "60");
		// A blank name saves as "New Subsection". The typed score 60 is saved as the mastery.
		App.enter(edit, R.id.subsectionNameInput, "");
		App.enter(edit, R.id.notesInput, "trill");
		finish(edit, "Save");
		RepertoireItem subsection = coda.children.get(1);
		assertEquals("New Subsection", subsection.getName());
		assertEquals("trill", subsection.getNotes());
		assertEquals(60, subsection.getMastery(), 0);

		App.expand(pieceList(), PIECE);
		App.expand(sectionList(), "Coda");
		edit = edit(sectionList(), "New Subsection", R.id.editSubsectionButton, EditSubsectionActivity.class);
		edit.findViewById(R.id.deleteCheckBox).performClick();
		finish(edit, "Save");
		// The coda had three subsections; deleting one leaves 2 and 29 rows.
		assertEquals(2, coda.children.size());
		assertEquals(29, rows());
	}
}

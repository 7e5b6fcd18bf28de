/*
 * Robolectric tests of the home screen. Each test starts the app through App, which runs the
 * background repertoire load before it returns, and then checks four things: the preview of
 * checked pieces, the example repertoire and its database rows, once-a-day mastery decay across
 * restarts, and the timer field and options menu. The tests read and change the shared static
 * state on LorraRel (db, pieces, sp, practiceLog, actualPrefs) directly. restart() rebuilds that
 * state from the same stored files, so what a test saved can be checked after a restart.
 */
package com.lorrarel.ppa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private static final String EXAMPLE = "[Example] Piano Sonata No. 14 in C minor, K. 457: I. Molto allegro";

	/**
	 * The preview lists every checked piece as "Composer: name" under a "Currently selected:"
	 * line.
	 */
	private static String preview(MainActivity main) {
		return ((TextView) main.findViewById(R.id.previewView)).getText().toString();
	}

	/**
	 * Reads the mastery that was written to the repertoire row with the item's uniqueID, not the
	 * in-memory value. The result of moveToFirst is not checked, so a missing row makes getDouble
	 * throw.
	 */
	private static double storedMastery(RepertoireItem item) {
		android.database.Cursor c = LorraRel.db.rawQuery("SELECT mastery FROM repertoire WHERE _id = ?",
				new String[] { String.valueOf(item.uniqueID) });
		c.moveToFirst();
		double mastery = c.getDouble(0);
		c.close();
		return mastery;
	}

	@Test
	public void firstStartAddsTheExamplePieceAndPreviewsTheCheckedOnes() {
		ActivityController<MainActivity> home = App.start();
		// App.start has already run the load, so the latest dialog is the loading one and it must
		// be dismissed by now.
		assertEquals("Loading repertoire...",
				shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Currently selected:\nMozart: " + EXAMPLE + "\n", preview(home.get()));
		RepertoireItem example = LorraRel.pieces.get(0);
		// The example tree has 1 piece, 4 sections and 25 subsections, which makes the 30 rows
		// counted below.
		assertEquals(4, example.children.size());
		int subsections = 0;
		for (RepertoireItem section : example.children) subsections += section.children.size();
		assertEquals(25, subsections);
		assertTrue(example.getChecked() && example.children.get(0).getChecked()
				&& example.children.get(0).children.get(9).getChecked());
		assertFalse(example.children.get(1).getChecked());
		assertEquals(30, android.database.DatabaseUtils.queryNumEntries(LorraRel.db, "repertoire"));

		App.click(home.get(), "Repertoire");
		RepertoireManagerActivity manager = App.next(home.get(), RepertoireManagerActivity.class);
		// The piece starts checked, so clicking its row in the manager unchecks it. Pausing and
		// resuming home rebuilds the preview, which then reads "None".
		App.click(manager, "Mozart: " + EXAMPLE);
		home.pause().resume();
		assertEquals("Currently selected:\nNone", preview(home.get()));
	}

	@Test
	public void aScreenClosedDuringTheLoadClosesItsDialogAndTheNextOneFinishesTheLoad() {
		List<Runnable> background = new ArrayList<>();
		// Background tasks are queued in the list and not run, so the load is still pending when
		// the screen is recreated.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		android.app.Dialog loading = ShadowDialog.getLatestDialog();
		// The screen destroyed mid-load must close its own loading dialog.
		home.recreate();
		assertFalse(loading.isShowing());
		// The held load then finishes on the recreated screen: its dialog closes and its preview
		// fills.
		background.forEach(Runnable::run);
		App.idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Currently selected:\nMozart: " + EXAMPLE + "\n", preview(home.get()));
	}

	@Test
	public void decayStartsAfterTheDayAndVersionAreStoredAndRunsOncePerDay() {
		// The etude is built before App.start. The test expects the first piece to report mastery
		// 80.
		RepertoireItem etude = new RepertoireItem("Etude", 0, 80, null, 0, true);
		etude.addChild();
		App.start();
		// The first start stores today's day number as the last decay day and leaves mastery
		// alone.
		assertEquals(LorraRel.today(), LorraRel.sp.getInt("saved_last_decayed", -1));
		assertEquals(80, LorraRel.pieces.get(0).getMastery(), 0);

		// Backdating the last decay by 3 days shows when decay may start. The next start only
		// stores the version "1.0" and still leaves 80.
		LorraRel.sp.edit().putInt("saved_last_decayed", LorraRel.today() - 3).commit();
		App.restart();
		assertEquals("1.0", LorraRel.sp.getString("saved_last_version", ""));
		assertEquals(80, LorraRel.pieces.get(0).getMastery(), 0);

		// Only this start, with the version already stored, applies the 3 days of decay. It
		// applies it to the piece, to its child in memory and to its stored row, and then moves
		// the last decay day to today.
		App.restart();
		// 3 days at decay factor 0.8 take 80 * 0.2 * 3 from 80
		RepertoireItem piece = LorraRel.pieces.get(0);
		assertEquals(32, piece.getMastery(), 1e-9);
		assertEquals(32, piece.children.get(0).getMastery(), 1e-9);
		assertEquals(32, storedMastery(piece.children.get(0)), 1e-9);
		assertEquals(LorraRel.today(), LorraRel.sp.getInt("saved_last_decayed", -1));

		// A further same-day restart, with its stop/restart cycle, must not decay again.
		App.restart().pause().stop().restart().start();
		assertEquals(32, LorraRel.pieces.get(0).getMastery(), 1e-9);
	}

	@Test
	public void timerFieldSetsTheSessionLengthAndABlankFieldKeepsTheLast() {
		MainActivity main = App.start().get();
		App.click(main, "Start practice");
		// Without any input the session length extra is 30 minutes.
		assertEquals(30, shadowOf(main).getNextStartedActivity().getIntExtra("timerMinutes", 0));
		EditText timer = (EditText) main.findViewById(R.id.timerInput);
		timer.setText("45");
		App.click(main, "Start practice");
		PracticeActivity practice = App.next(main, PracticeActivity.class);
		assertTrue(((TextView) practice.findViewById(R.id.totalTimeView)).getText().toString().endsWith(" / 45:00"));
		// An overflowing number followed by a blank field still sends 45, the last valid length.
		timer.setText("99999999999");
		timer.setText("");
		App.click(main, "Start practice");
		assertEquals(45, shadowOf(main).getNextStartedActivity().getIntExtra("timerMinutes", 0));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void menuOpensSettingsWithTheFivePreferencesAndTheWebsite() {
		MainActivity main = App.start().get();
		// RoboMenu lets the test fill and use the options menu without an action bar.
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
		main.onOptionsItemSelected(menu.findItem(R.id.action_settings));
		SettingsActivity settings = App.next(main, SettingsActivity.class);
		// These are the stored defaults on a fresh install: wake lock on, chime off, auto next
		// off, auto notes on, and a forgotten cutoff of "80".
		assertTrue(((CheckBoxPreference) settings.findPreference("pref_key_wake_lock")).isChecked());
		assertFalse(((CheckBoxPreference) settings.findPreference("pref_chime")).isChecked());
		assertFalse(((CheckBoxPreference) settings.findPreference("pref_auto_next")).isChecked());
		assertTrue(((CheckBoxPreference) settings.findPreference("pref_auto_notes")).isChecked());
		assertEquals("80", ((EditTextPreference) settings.findPreference("pref_key_forgotten_cutoff")).getText());

		main.onOptionsItemSelected(menu.findItem(R.id.action_website));
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.keyboard-coach.example", browser.getDataString());
	}

	/**
	 * Prints the item and its subtree depth-first, one line per item with every field a restart
	 * must keep. This lets two whole trees be compared as one string.
	 */
	private static String describe(RepertoireItem item) {
		StringBuilder s = new StringBuilder(item.level + " " + item.getName() + " " + item.getComposer() + " "
				+ item.getChecked() + " " + item.getMastery() + " " + item.getTimer() + " " + item.getNotes() + " "
				+ item.getPracticeCount() + (item.parent == null ? "" : " in " + item.parent.getName()) + "\n");
		for (RepertoireItem child : item.children) s.append(describe(child));
		return s.toString();
	}

	@Test
	public void restartBringsTheRepertoireBackAndKeepsThePracticeLog() {
		App.start();
		RepertoireItem example = LorraRel.pieces.get(0);
		// The changes cover a new section, index 4, with one subsection holding notes and a 240
		// timer, one rating, and a recursive check of a section.
		example.addChild();
		example.children.get(4).addChild();
		example.children.get(4).children.get(0).setNotes("left hand alone");
		example.children.get(4).children.get(0).setPracticeTimer(240);
		example.children.get(1).children.get(2).updateMasteryWithPractice(60, 100, PracticeActivity.Q_GOOD);
		example.children.get(2).setCheckedRec(true);
		String before = describe(example);

		App.restart();
		assertEquals(1, LorraRel.pieces.size());
		assertEquals(before, describe(LorraRel.pieces.get(0)));
		// The single updateMasteryWithPractice call above is the only entry in the practice log.
		assertEquals(1, android.database.DatabaseUtils.queryNumEntries(LorraRel.practiceLog, "practicelog"));
	}
}

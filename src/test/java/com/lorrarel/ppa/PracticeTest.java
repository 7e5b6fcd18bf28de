/*
 * Robolectric tests of the practice screen. They cover the item shown and its rating log, the item
 * and session clocks, the order of next and previous with and without shuffle, the below-cutoff
 * filter, notes and tips, the chime and auto-advance, and the empty-selection exit. A test calls
 * startApp when it must change the repertoire or preferences first. practice() then starts the app
 * if needed and opens the screen from home with the given minutes, so home, example, etude and
 * practice are shared between the helpers. Time passes only when seconds() advances the paused
 * main looper.
 */
package com.lorrarel.ppa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PracticeTest {

	private RepertoireItem example;
	private RepertoireItem etude;
	private PracticeActivity practice;
	/**
	 * It stays null until startApp runs; practice() uses that to tell whether the app is already
	 * up.
	 */
	private ActivityController<MainActivity> home;

	/** Starts the app; the caller may change the repertoire before practice(). */
	private void startApp() {
		home = App.start();
		example = LorraRel.pieces.get(0);
	}

	/**
	 * Starts the app unless a test already did, optionally adds a second piece checked in the
	 * manager, then starts practice for that many minutes from the home screen.
	 */
	private PracticeActivity practice(int minutes, boolean withEtude) {
		if (home == null) startApp();
		if (withEtude) {
			// The etude goes to the front of pieces. Clicking its row in the manager checks it, so
			// the etude is part of the practice that starts next.
			etude = new RepertoireItem("Etude", 0, 0, null, 1, true);
			etude.setComposer("Chopin");
			LorraRel.pieces.add(0, etude);
			App.click(home.get(), "Repertoire");
			App.click(App.next(home.get(), RepertoireManagerActivity.class), "Chopin: Etude");
		}
		((EditText) home.get().findViewById(R.id.timerInput)).setText(String.valueOf(minutes));
		App.click(home.get(), "Start practice");
		practice = App.next(home.get(), PracticeActivity.class);
		return practice;
	}

	private String text(int id) {
		return ((TextView) practice.findViewById(id)).getText().toString();
	}

	private void tap(int id) {
		practice.findViewById(id).performClick();
		App.idle();
	}

	/**
	 * Moves the main looper's clock n seconds ahead and runs each tick posted in that time.
	 */
	private static void seconds(int n) {
		ShadowLooper.idleMainLooper(n, java.util.concurrent.TimeUnit.SECONDS);
	}

	@Test
	public void showsTheFirstItemThenARatingLogsTheSliderValueAndMovesOn() {
		startApp();
		RepertoireItem piece = example;
		// After two ratings and a direct set, the screen shows current 60, last 80 and best 90.
		piece.updateMasteryWithPractice(90, 60, PracticeActivity.Q_GOOD);
		piece.updateMasteryWithPractice(80, 60, PracticeActivity.Q_GOOD);
		piece.setMastery(60);
		practice(30, false);
		assertEquals("Mozart", text(R.id.composerView));
		assertEquals(piece.getName(), text(R.id.pieceNameView));
		assertEquals("(All selections)", text(R.id.sectionNameView));
		assertEquals("(All subselections)", text(R.id.subsectionNameView));
		assertEquals("60%", text(R.id.curMasteryTextView));
		assertEquals("80%", text(R.id.lastMasteryTextView));
		assertEquals("90%", text(R.id.bestMasteryTextView));
		assertEquals("New mastery: 80%", text(R.id.manualButton));

		((SeekBar) practice.findViewById(R.id.manualSeekBar)).setProgress(75);
		// The slider relabels the manual button. Rating Good then stores and logs the slider value
		// 75, not a computed value.
		assertEquals("New mastery: 75%", text(R.id.manualButton));
		RepertoireItem rated = practice.currentItem;
		tap(R.id.goodButton);
		assertEquals(PracticeActivity.TEXT_LOGGED, ShadowToast.getTextOfLatestToast());
		assertEquals(75, rated.getMastery(), 0);
		Cursor row = LorraRel.db.rawQuery("SELECT mastery, practicecount FROM repertoire WHERE _id = ?",
				new String[] { String.valueOf(rated.uniqueID) });
		row.moveToFirst();
		assertEquals(75, row.getDouble(0), 0);
		// The count is 3: the two earlier ratings plus this one. The log is read newest first,
		// with premastery as the value before the rating.
		assertEquals(3, row.getInt(1));
		row.close();
		Cursor log = LorraRel.practiceLog.rawQuery(
				"SELECT premastery, mastery, itemid FROM practicelog ORDER BY _id DESC", null);
		assertEquals(3, log.getCount());
		log.moveToFirst();
		assertEquals(60, log.getDouble(0), 0);
		assertEquals(75, log.getDouble(1), 0);
		assertEquals(rated.uniqueID, log.getLong(2));
		log.close();

		// on to the Exposition, never practised: its labels give the days each rating would wait
		assertEquals("Exposition", text(R.id.sectionNameView));
		assertEquals("Hard\n(0 days)", text(R.id.hardButton));
		assertEquals("OK\n(1 day)", text(R.id.okButton));
		assertEquals("Good\n(2 days)", text(R.id.goodButton));
		assertEquals("Great!\n(3 days)", text(R.id.greatButton));
		tap(R.id.nextButton);
		// Next from a section goes to its first subsection.
		assertEquals("1-8", text(R.id.subsectionNameView));
	}

	@Test
	public void timersTickPauseAndTurnGoldPastTheirTargets() {
		startApp();
		// The item target is 3 seconds in a 1-minute session. The screen stays on because the wake
		// lock preference defaults to on.
		example.setPracticeTimer(3);
		practice(1, false);
		assertTrue((practice.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		int normal = practice.getResources().getColor(R.color.date_color);
		int gold = practice.getResources().getColor(R.color.gold);
		TextView item = (TextView) practice.findViewById(R.id.itemTimeView);
		String start = text(R.id.totalTimeView);
		seconds(1);
		assertEquals(normal, item.getCurrentTextColor());
		seconds(1);
		assertEquals("Current selection: 0:03 / 0:03", item.getText().toString());
		// Reaching the target turns both the item clock and its label gold. The item stays current
		// because auto next defaults to off.
		assertEquals(gold, item.getCurrentTextColor());
		assertEquals(gold, ((TextView) practice.findViewById(R.id.textView7)).getCurrentTextColor());
		assertSame(example, practice.currentItem);

		// Tapping the total clock pauses timing, so 5 seconds change nothing. Tapping the item
		// clock resumes it.
		tap(R.id.totalTimeView);
		String paused = text(R.id.totalTimeView);
		seconds(5);
		assertEquals(paused, text(R.id.totalTimeView));
		tap(R.id.itemTimeView);
		seconds(1);
		assertEquals("Current selection: 0:04 / 0:03", item.getText().toString());
		assertTrue(!start.equals(text(R.id.totalTimeView)));
		assertEquals(normal, ((TextView) practice.findViewById(R.id.totalTimeView)).getCurrentTextColor());
		// Passing the 1-minute session length turns the total clock gold.
		seconds(60);
		assertEquals(gold, ((TextView) practice.findViewById(R.id.totalTimeView)).getCurrentTextColor());
	}

	@Test
	public void nextAndPreviousWalkTheCheckedItemsInOrderOrTheShuffledSchedule() {
		practice(30, true);
		// Builds the expected order from selectedPieces depth-first: each piece, then each checked
		// section, then that section's checked subsections.
		List<RepertoireItem> order = new ArrayList<>();
		for (RepertoireItem piece : practice.selectedPieces) {
			order.add(piece);
			for (RepertoireItem section : piece.children)
				if (section.getChecked()) {
					order.add(section);
					for (RepertoireItem subsection : section.children)
						if (subsection.getChecked()) order.add(subsection);
				}
		}
		assertEquals(13, order.size());
		assertSame(order.get(0), practice.currentItem);
		// Next walks this order and wraps from the last item to the first (i % size).
		for (int i = 1; i <= order.size(); i++) {
			tap(R.id.nextButton);
			assertSame(order.get(i % order.size()), practice.currentItem);
		}
		// On the first item, previous stays put in this mode.
		tap(R.id.prevButton);
		assertSame(order.get(0), practice.currentItem);
		tap(R.id.nextButton);
		tap(R.id.nextButton);
		tap(R.id.prevButton);
		assertSame(order.get(1), practice.currentItem);

		// the schedule holds each checked item once, after the checked parts inside it
		List<RepertoireItem> schedule = practice.practiceSchedule;
		assertEquals(new HashSet<>(order), new HashSet<>(schedule));
		assertEquals(13, schedule.size());
		for (RepertoireItem scheduled : schedule)
			if (scheduled.parent != null)
				assertTrue(schedule.indexOf(scheduled.parent) > schedule.indexOf(scheduled));
		// With shuffle on, next and previous step through practiceSchedule by position. Previous
		// from position 0 wraps to the last entry, 12.
		tap(R.id.shuffleBox);
		tap(R.id.nextButton);
		assertSame(schedule.get(1), practice.currentItem);
		tap(R.id.nextButton);
		tap(R.id.prevButton);
		assertSame(schedule.get(1), practice.currentItem);
		tap(R.id.prevButton);
		tap(R.id.prevButton);
		assertSame(schedule.get(12), practice.currentItem);
	}

	@Test
	public void belowCutoffOnlySkipsItemsAtOrAboveTheCutoffFromTheSettings() {
		startApp();
		// The cutoff is lowered to 70, with the piece set to 90 throughout. One subsection sits at
		// 69, just below, and one at 70, which counts as not below.
		LorraRel.actualPrefs.edit().putString("pref_key_forgotten_cutoff", "70").commit();
		example.setMasteryRec(90, true);
		RepertoireItem exposition = example.children.get(0);
		exposition.children.get(1).setMastery(69);
		exposition.children.get(2).setMastery(70);
		practice(30, true);
		assertEquals("Below 70% only", text(R.id.forgottenBox));
		// The test expects the etude and the 69 subsection to be below the cutoff.
		Set<RepertoireItem> below = new HashSet<>(List.of(etude, exposition.children.get(1)));
		tap(R.id.forgottenBox);
		Set<RepertoireItem> visited = new HashSet<>();
		// Four steps visit only the two items under 70, so the 70 subsection is skipped. The
		// shuffled backward walk below gives the same set.
		for (int i = 0; i < 4; i++) {
			tap(R.id.nextButton);
			visited.add(practice.currentItem);
		}
		assertEquals(below, visited);
		tap(R.id.shuffleBox);
		visited.clear();
		for (int i = 0; i < 4; i++) {
			tap(R.id.prevButton);
			visited.add(practice.currentItem);
		}
		assertEquals(below, visited);
	}

	@Test
	public void typedNotesAreSavedAndEmptyNotesShowATipThenTheEndTip() {
		practice(5, false);
		String[] tips = practice.getResources().getStringArray(R.array.tips);
		EditText notes = (EditText) practice.findViewById(R.id.notesView);
		// Empty notes show the tips in turn: tips[0] on the first item and tips[1] on the next.
		assertEquals(tips[0], notes.getText().toString());
		notes.setText("left hand alone");
		// The typed notes are on the item once a second of looper time has passed. Going back
		// shows them again.
		seconds(1);
		assertEquals("left hand alone", practice.currentItem.getNotes());
		RepertoireItem noted = practice.currentItem;
		tap(R.id.nextButton);
		assertEquals(tips[1], notes.getText().toString());
		tap(R.id.prevButton);
		assertEquals("left hand alone", notes.getText().toString());
		assertSame(noted, practice.currentItem);

		// After 61 more seconds, the next empty-noted item shows the end tip and not a tip from
		// the array.
		seconds(61);
		tap(R.id.nextButton);
		assertEquals(practice.getString(R.string.peak_end_tip), notes.getText().toString());
	}

	@Test
	public void chimeSoundsAndTheNextItemFollowsAtTheTargetWhenTheSettingsSaySo() {
		startApp();
		example.setPracticeTimer(3);
		// Both the chime and auto next are turned on before practice reads the preferences.
		LorraRel.actualPrefs.edit().putBoolean("pref_chime", true).putBoolean("pref_auto_next", true).commit();
		List<MediaPlayer> chimes = new ArrayList<>();
		// Every media source gets a 500 ms length so the shadow player can prepare it. The create
		// listener collects each chime player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> chimes.add(player));
		practice(30, false);
		seconds(1);
		assertEquals(0, chimes.size());
		assertSame(example, practice.currentItem);
		seconds(1);
		// At the 3-second target, exactly one chime has started and the screen has moved on to the
		// first section.
		assertEquals(1, chimes.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, org.robolectric.Shadows.shadowOf(chimes.get(0)).getState());
		assertEquals("Exposition", practice.currentItem.getName());
	}

	@Test
	public void withNothingCheckedItSaysNoPiecesSelectedAndCloses() {
		startApp();
		App.click(home.get(), "Repertoire");
		// Clicking the only piece's row in the manager unchecks it. Practice then starts with
		// nothing checked, shows a toast and finishes.
		App.click(App.next(home.get(), RepertoireManagerActivity.class), "Mozart: " + LorraRel.pieces.get(0).getName());
		App.click(home.get(), "Start practice");
		PracticeActivity empty = App.next(home.get(), PracticeActivity.class);
		assertEquals("No pieces selected", ShadowToast.getTextOfLatestToast());
		assertTrue(empty.isFinishing());
	}
}

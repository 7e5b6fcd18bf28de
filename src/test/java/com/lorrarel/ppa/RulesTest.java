/*
 * Checks, under Robolectric, the numbers RepertoireItem and PracticeActivity produce: the
 * hypothetical ease for a rating, the decay factor chosen by rating and practice count, the
 * mastery a practice records against the target, and minutes:seconds strings summed over a piece
 * and its children. Each test builds its own items, so no state passes between tests.
 */
package com.lorrarel.ppa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scheduling and display rules that the practice and edit screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void easeMovesWithTheRatingWithinItsBoundsUntilPractisedWithoutDecay() {
		RepertoireItem item = new RepertoireItem("Etude", 0, 50, null, 0, true);
		// From the starting ease, rating 7 gives 1.8 and rating 1 gives 1.2.
		assertEquals(1.8, item.getHypEase(7), 1e-9);
		assertEquals(1.2, item.getHypEase(1), 1e-9);
		item.setEase(2.4);
		// These two asserts reach the limits: ease 2.4 with rating 7 stops at 2.5, and 1.15 with
		// rating -2 stops at 1.1.
		assertEquals(2.5, item.getHypEase(7), 1e-9);
		item.setEase(1.15);
		assertEquals(1.1, item.getHypEase(-2), 1e-9);
		item.updateMasteryWithPractice(60, 30, PracticeActivity.Q_GOOD);
		// practised again before any decay: ease and decay factor stay
		assertEquals(item.getEase(), item.getHypEase(7), 0);
		assertEquals(item.getDecayFactor(), item.getNewDecay(7, 2.0), 0);
		// q is 4 times the share won back of what was lost since the last practice: 10 of 20 gives 2
		item.setMastery(40);
		assertEquals(2, item.calcQ(50), 1e-9);
	}

	@Test
	public void decayFactorAndDaysFollowTheRatingAndThePracticeCount() {
		RepertoireItem item = new RepertoireItem("Etude", 0, 0, null, 0, true);
		// Before any mastery is recorded, the learning factor applies; after 90 is recorded,
		// rating 1 gives the initial factor instead.
		assertEquals(RepertoireItem.LEARNING_DECAY_FACTOR, item.getNewDecay(1, 1.5), 0);
		item.setMasteryRec(90, false);
		assertEquals(RepertoireItem.INIT_DECAY_FACTOR, item.getNewDecay(1, 1.5), 0);
		// Ratings 2, 4 and 7 with ease 1.5 give 0.8, 0.9 and 1 - 0.2/3, while rating 3 with ease
		// 1.3 gives 1 - 0.2/1.3.
		assertEquals(0.8, item.getNewDecay(2, 1.5), 1e-9);
		assertEquals(0.9, item.getNewDecay(4, 1.5), 1e-9);
		assertEquals(1 - 0.2 / 3, item.getNewDecay(7, 1.5), 1e-9);
		assertEquals(1 - 0.2 / 1.3, item.getNewDecay(3, 1.3), 1e-9);
		// At mastery 50, the days grow 0, 1, 2, 3 as the rating goes 1, 2, 4, 7.
		assertEquals(0, item.getHypotheticalDays(50, 1));
		assertEquals(1, item.getHypotheticalDays(50, 2));
		assertEquals(2, item.getHypotheticalDays(50, 4));
		assertEquals(3, item.getHypotheticalDays(50, 7));
		item.updateMasteryWithPractice(50, 10, 4);
		item.updateMasteryWithPractice(50, 10, 4);
		item.setMastery(40);
		// from the third practice on, the general rule: 1 - (1 - factor) / ease
		double factor = item.getDecayFactor();
		assertEquals(1 - (1 - factor) / 1.6, item.getNewDecay(5, 1.6), 1e-9);
	}

	@Test
	public void practiceSetsMasteryAsAShareOfTheTargetAndDecayStopsAtZero() {
		RepertoireItem item = new RepertoireItem("Etude", 0, 30, null, 0, true);
		item.setTarget(80);
		// A score of 75 against target 80 is stored as 75% of 80, which is 60, and it also becomes
		// the best.
		assertEquals(60, item.updateMasteryWithPractice(75, 10, 4), 1e-9);
		assertEquals(60, item.getBest(), 1e-9);
		item.setMasteryRec(90, false);
		assertEquals(90, item.getBest(), 0);
		// Decaying by 100 floors mastery at 0, while last mastery keeps the 60 from the practice.
		item.doDecayRec(100);
		assertEquals(0, item.getMastery(), 0);
		assertEquals(60, item.getLastMastery(), 1e-9);
	}

	@Test
	public void timesShowMinutesAndSecondsAndSumAPieceWithItsParts() {
		assertEquals("0:05", PracticeActivity.getMinutesColonSecondsString(5));
		// 3725 seconds shows as 62:05; minutes are not carried into hours, and seconds are
		// zero-padded.
		assertEquals("62:05", PracticeActivity.getMinutesColonSecondsString(3725));
		RepertoireItem piece = new RepertoireItem("Etude", 0, 0, null, 0, true);
		piece.addChild();
		piece.children.get(0).addChild();
		piece.updateMasteryWithPractice(50, 60, 4);
		piece.children.get(0).updateMasteryWithPractice(50, 30, 4);
		piece.children.get(0).children.get(0).updateMasteryWithPractice(50, 5, 4);
		// The piece's 60 seconds plus 30 and 5 from its descendants make 95, shown as 1:35; the
		// child counts only its own subtree, 35.
		assertEquals("1:35", piece.getTotalTimeString());
		assertEquals("0:35", piece.children.get(0).getTotalTimeString());
	}
}

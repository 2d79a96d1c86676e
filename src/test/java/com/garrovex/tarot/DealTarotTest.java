/*
 * Robolectric tests drive the deal screen reached from the main menu. They pick a layout and a
 * card subset on its two spinners, press its buttons and options items, then check the Intents it
 * starts and the state of the Tarot application object: hand, deck, arcana and card visibility.
 * The static helpers openDealTarot and choose are also used by DisplayTarotLayoutTest, so those
 * tests enter this screen the same way. Each helper idles the main looper after acting, because
 * spinner selection and activity setup post work that must run before the next assertion.
 */
package com.garrovex.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DealTarotTest {
	/**
	 * Starts the app through AppStart, taps the main menu's deal entry and builds DealTarot from
	 * the Intent that tap queued. getNextStartedActivity consumes that Intent, so it can be read
	 * only once.
	 */
	static DealTarot openDealTarot() throws Exception {
		EnterTarot main = AppStart.start().get();
		main.findViewById(R.id.dealTarot).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		DealTarot deal = Robolectric.buildActivity(DealTarot.class, intent).setup().get();
		// Runs posted work such as spinner callbacks, so the selections are settled before a
		// caller reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return deal;
	}

	/**
	 * Positions index the spinners' adapters. Layout 0, 1 and 2 are One Card, Three Cards and
	 * Celtic Cross, in the order the first test checks; cardsPos chooses the card subset.
	 */
	static void choose(DealTarot deal, int layoutPos, int cardsPos) {
		((Spinner) deal.findViewById(R.id.spinner1)).setSelection(layoutPos);
		((Spinner) deal.findViewById(R.id.spinner2)).setSelection(cardsPos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dealForChosenLayoutAndSubset() throws Exception {
		DealTarot deal = openDealTarot();
		Tarot tarot = (Tarot) deal.getApplication();
		Spinner layouts = (Spinner) deal.findViewById(R.id.spinner1);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < layouts.getCount(); i++) {
			// Each spinner row is a map whose "l1" entry holds the layout's display name.
			names.add(((HashMap<?, ?>) layouts.getItemAtPosition(i)).get("l1").toString());
		}
		assertEquals("[One Card, Three Cards, Celtic Cross]", names.toString());

		// Three Cards with subset 1. The reset item then rebuilds the deck before dealing.
		choose(deal, 1, 1);
		deal.onOptionsItemSelected(new RoboMenuItem(R.id.reset_deck_item3));
		assertEquals(deal.getString(R.string.toast_deck_reset), ShadowToast.getTextOfLatestToast());
		deal.findViewById(R.id.dealForLayout).performClick();
		Intent shown = shadowOf(deal).getNextStartedActivity();
		assertEquals(DisplayTarotLayout.class.getName(), shown.getComponent().getClassName());
		// The index extra carries the spinner position, so 1 means Three Cards and the hand must
		// hold three cards.
		assertEquals(1, shown.getIntExtra("index", -1));
		assertTrue(shown.getBooleanExtra("animation", false));
		assertEquals(3, tarot.getHand().size());
		// Every dealt card must lie in getArcana(), the cards that subset 1 puts in the deck.
		assertTrue(tarot.getArcana().containsAll(tarot.getHand()));

		// Show layout opens the chosen layout and deals nothing
		tarot.discardHand();
		deal.findViewById(R.id.showLayout).performClick();
		shown = shadowOf(deal).getNextStartedActivity();
		assertEquals(1, shown.getIntExtra("index", -1));
		// Dealing and showing differ by the animation extra, which only dealing sets; the hand
		// stays empty until the table is tapped.
		assertFalse(shown.hasExtra("animation"));
		assertEquals(0, tarot.getHand().size());
	}

	@Test
	public void menuActsOnDeck() throws Exception {
		DealTarot deal = openDealTarot();
		Tarot tarot = (Tarot) deal.getApplication();
		choose(deal, 0, 1);
		deal.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_deck_item3));
		assertEquals(deal.getString(R.string.toast_shuffled), ShadowToast.getTextOfLatestToast());
		// reset to the 22 major arcana, then shuffled out of their sorted order
		assertEquals(22, tarot.getDeck().size());
		assertTrue(tarot.getDeck().containsAll(tarot.getArcana()));
		// The deck holds the same cards as the arcana but in another order. For 22 cards, a
		// shuffle that returns the sorted order is vanishingly unlikely.
		assertNotEquals(tarot.getArcana(), tarot.getDeck());

		// Reveal and hide act on the whole card list, not only on the deck or the hand.
		deal.onOptionsItemSelected(new RoboMenuItem(R.id.all_card_revealed_item3));
		for (Card c : tarot.getCardList()) assertTrue(c.isVisible());
		deal.onOptionsItemSelected(new RoboMenuItem(R.id.all_cards_hidden_item3));
		for (Card c : tarot.getCardList()) assertFalse(c.isVisible());
	}

	@Test
	public void soundSwitchedOnInPreferencesPlaysWhenNextScreenOpens() throws Exception {
		EnterTarot main = AppStart.start().get();
		main.findViewById(R.id.dealTarot).performClick();
		ActivityController<DealTarot> controller =
				Robolectric.buildActivity(DealTarot.class, shadowOf(main).getNextStartedActivity()).setup();
		DealTarot deal = controller.get();
		// The preferences screen is built from the queued Intent, so the checkbox writes the
		// enable_sound preference the app reads.
		deal.onOptionsItemSelected(new RoboMenuItem(R.id.prefs_item3));
		TarotPreferences prefs = Robolectric.buildActivity(TarotPreferences.class,
				shadowOf(deal).getNextStartedActivity()).setup().get();
		((CheckBoxPreference) prefs.findPreference("enable_sound")).setChecked(true);
		// Pause and resume let DealTarot pick up the changed preference, as it would on return
		// from the preferences screen.
		controller.pause().resume();
		deal.findViewById(R.id.showLayout).performClick();
		// SoundPool.load(AssetFileDescriptor) is not shadowed (its native load gives id 0) and the
		// shadow keeps plays private, so the app's pool and the shadow's record are read directly.
		Field spool = Tarot.class.getDeclaredField("spool");
		spool.setAccessible(true);
		ShadowSoundPool pool = shadowOf((SoundPool) spool.get(deal.getApplication()));
		Field played = ShadowSoundPool.class.getDeclaredField("playedSounds");
		played.setAccessible(true);
		// Exactly one play is recorded, made when the layout screen is opened.
		assertEquals(1, ((List<?>) played.get(pool)).size());
	}

	@Test
	public void dealtHandIsKeptWhenTheScreenComesBack() throws Exception {
		EnterTarot main = AppStart.start().get();
		main.findViewById(R.id.dealTarot).performClick();
		ActivityController<DealTarot> controller =
				Robolectric.buildActivity(DealTarot.class, shadowOf(main).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// The hand is held by the application object, so it outlives the activity's stop and
		// restart.
		Tarot tarot = (Tarot) controller.get().getApplication();
		controller.get().findViewById(R.id.dealForLayout).performClick();
		// A copy, so the check below compares against the hand as dealt and not against the same
		// live list.
		List<Integer> hand = new ArrayList<Integer>(tarot.getHand());
		// the hand gallery opened over it, then back
		controller.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// A redeal or discard during the restart would change this list.
		assertEquals(hand, tarot.getHand());
	}
}

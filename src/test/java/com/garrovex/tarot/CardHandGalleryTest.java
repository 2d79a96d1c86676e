/*
 * Tests the hand gallery under Robolectric. Each test writes preferences before AppStart starts
 * the application, then moves from screen to screen by building each activity from the intent its
 * shadow recorded. Menu choices go straight to onOptionsItemSelected. Checks read the position,
 * meaning and card name text views after a selection, a tap on a card or a reveal and hide
 * command. The gallery and tarot fields always belong to the most recent start and gallery.
 */
package com.garrovex.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode gives real bitmap pixels, which the lite test compares with the back side.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardHandGalleryTest {
	private Tarot tarot;
	private Gallery gallery;

	private EnterTarot start(String reversedPerc) throws Exception {
		// The preferences are written before the start so the application reads them when it
		// initialises; with "100" the tests expect reversed cards, and with "0" none.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("preferred_layout", "2").putString("card_reversed_perc", reversedPerc).commit();
		EnterTarot main = AppStart.start().get();
		tarot = (Tarot) main.getApplication();
		return main;
	}

	/** Deals the Celtic Cross (10 positions) in DealTarot and opens its Show hand entry. */
	private CardHandGallery dealAndShowHand(EnterTarot main) {
		main.findViewById(R.id.dealTarot).performClick();
		DealTarot deal = Robolectric.buildActivity(DealTarot.class, shadowOf(main).getNextStartedActivity()).setup().get();
		deal.onOptionsItemSelected(new RoboMenuItem(R.id.deal_for_layout_item3));
		return showHand(deal);
	}

	private CardHandGallery showHand(Activity from) {
		clickText(from, R.string.show_hand);
		CardHandGallery g = Robolectric.buildActivity(CardHandGallery.class, shadowOf(from).getNextStartedActivity()).setup().get();
		// The looper is idled once the gallery is set up, before its views are read.
		shadowOf(Looper.getMainLooper()).idle();
		gallery = (Gallery) g.findViewById(R.id.card_hand_gallery_pop);
		return g;
	}

	/**
	 * Clicks the first view whose text contains the string; it throws when none is shown.
	 * CardsTest uses it as well.
	 */
	static void clickText(Activity a, int res) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(res), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	private void select(int position) {
		// Idling after each selection makes the texts read next belong to that position.
		gallery.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Runs both menu callbacks on a fresh menu, as happens before the menu is shown, so the item's
	 * enabled state is the one a user would see.
	 */
	private static boolean editNotesEnabled(CardHandGallery g) {
		Menu menu = new RoboMenu(g);
		g.onCreateOptionsMenu(menu);
		g.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.edit_notes_item).isEnabled();
	}

	@Test
	public void showsEachPositionWithItsMeaningAndRevealsAll() throws Exception {
		CardHandGallery g = dealAndShowHand(start("100"));
		assertEquals(10, gallery.getAdapter().getCount());
		TLayout celtic = tarot.getTarotLayouts().get(2);
		select(2);
		assertEquals("Celtic Cross", text(g, R.id.layout_name));
		// select(2) is the third position, labelled from 1 as Position 3, and marked reversed
		// because every card is. A hidden card's name is a single space.
		assertEquals("Position 3  " + g.getString(R.string.str_reversed), text(g, R.id.layout_card_position));
		assertEquals(celtic.getPostionInfos().get(2).getPosMeaning(), text(g, R.id.layout_pos_meaning));
		assertEquals(" ", text(g, R.id.card_name));
		g.onOptionsItemSelected(new RoboMenuItem(R.id.all_card_revealed_item));
		// Once revealed, the name is that of the card at hand index 2 in the card list.
		assertEquals(tarot.getCardList().get(tarot.getHand().get(2)).getCardName(), text(g, R.id.card_name));
		g.onOptionsItemSelected(new RoboMenuItem(R.id.all_cards_hidden_item));
		assertEquals(" ", text(g, R.id.card_name));
	}

	@Test
	public void notesCanBeEditedOnlyForFaceUpCard() throws Exception {
		// Show hand on the main menu before any deal: an empty hand
		EnterTarot main = start("0");
		CardHandGallery empty = showHand(main);
		assertFalse(editNotesEnabled(empty));
		clickText(empty, R.string.personal_note_pc);
		// No notes dialog opens for the empty hand or, later, for a face-down card.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		CardHandGallery g = dealAndShowHand(main);
		assertFalse(editNotesEnabled(g));
		clickText(g, R.string.personal_note_pc);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Tapping the card at position 0 turns it face up, which enables Edit notes and makes the
		// notes button open the dialog.
		gallery.performItemClick(gallery.getSelectedView(), 0, 0);
		assertTrue(editNotesEnabled(g));
		clickText(g, R.string.personal_note_pc);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void liteKeepsSixthPositionOnwardFaceDown() throws Exception {
		CardHandGallery g = dealAndShowHand(start("0"));
		select(5);
		assertEquals("Position 6", text(g, R.id.layout_card_position));
		// Position 6 is index 5; tapping it only shows lite_message and leaves the card hidden.
		// Revealing all also leaves index 6 hidden with notes disabled.
		gallery.performItemClick(gallery.getSelectedView(), 5, 5);
		assertEquals(g.getString(R.string.lite_message), ShadowToast.getTextOfLatestToast());
		assertEquals(" ", text(g, R.id.card_name));
		g.onOptionsItemSelected(new RoboMenuItem(R.id.all_card_revealed_item));
		shadowOf(Looper.getMainLooper()).idle();
		select(6);
		assertEquals(" ", text(g, R.id.card_name));
		assertFalse(editNotesEnabled(g));
		// the strip around the selected card (positions 6 to 8) shows backs only
		Bitmap back = tarot.getBackSide();
		for (int c = 0; c < gallery.getChildCount(); c++) {
			Bitmap shown = ((BitmapDrawable) ((ImageView) gallery.getChildAt(c)).getDrawable()).getBitmap();
			// Each child in the strip must show the back bitmap, checked by comparing its centre
			// pixel with the back's.
			assertEquals(back.getPixel(back.getWidth() / 2, back.getHeight() / 2), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
		}
	}

	@Test
	public void sortedCardsPastTheLayoutsPositionsHaveNoMeaning() throws Exception {
		EnterTarot main = start("0");
		// Index 12 is labelled Position 13; past the layout's positions the meaning field is
		// empty.
		Intent sorted = new Intent(main, CardHandGallery.class).putExtra("position", 12).putExtra("cards", Tarot.DeckType.SORTED);
		CardHandGallery g = Robolectric.buildActivity(CardHandGallery.class, sorted).setup().get();
		assertEquals("Position 13", text(g, R.id.layout_card_position));
		assertEquals("", text(g, R.id.layout_pos_meaning));
	}
}

/*
 * Tests the card list, the card gallery and card notes under Robolectric. openCard moves from the
 * main menu through ListOfCards into CardGallery. swipe dispatches a real touch gesture, and
 * editNotes works the notes dialog like a user. Later checks compare the texts shown with
 * getCardList and the notes stored through getmDbHelper. The export and import test runs
 * FileDialog for each step and hands its result back to the gallery with receiveResult, as the
 * system would.
 */
package com.garrovex.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CardsTest {
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Main menu, List of cards, tap on row n: the gallery that the list starts. */
	private static CardGallery openCard(EnterTarot main, int n) {
		main.findViewById(R.id.list_of_cards_main).performClick();
		ListOfCards list = Robolectric.buildActivity(ListOfCards.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// performItemClick goes through the list's click listener, the same path as a tap.
		shadowOf(list.getListView()).performItemClick(n);
		return Robolectric.buildActivity(CardGallery.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	/** A finger swiping right to left over the card. */
	private static void swipe(Activity a) {
		// One gesture on a single line at y 300: down at x 300, a move to 150 and up at 10, 100 ms
		// in all, dispatched through the activity as a real touch is.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 300, 0));
	}

	/** The Edit notes button, then OK in the notes dialog. */
	private static void editNotes(CardGallery g, String notes) {
		ArrayList<View> found = new ArrayList<View>();
		g.getWindow().getDecorView().findViewsWithText(found, g.getString(R.string.personal_note_pc), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		// The latest dialog is the one the notes button just opened, and OK is its positive
		// button.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edit_notes_text)).setText(notes);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs work posted by the OK handler before the notes are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listOpensTappedCardInGalleryToBrowse() throws Exception {
		// A deck of the 22 major arcana: the list still offers all 78 cards.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("preferred_card_subset", "1").commit();
		EnterTarot main = AppStart.start().get();
		Tarot tarot = (Tarot) main.getApplication();
		// right after the start the stack is empty: Edit notes in its gallery opens nothing
		CardHandGalleryTest.clickText(main, R.string.show_stack);
		CardGallery stack = Robolectric.buildActivity(CardGallery.class, shadowOf(main).getNextStartedActivity()).setup().get();
		stack.onOptionsItemSelected(new RoboMenuItem(R.id.edit_notes_item6));
		// The stack gallery is built from the intent the Show stack click recorded.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		main.findViewById(R.id.list_of_cards_main).performClick();
		ListOfCards list = Robolectric.buildActivity(ListOfCards.class, shadowOf(main).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = list.getListView();
		assertEquals(78, rows.getAdapter().getCount());
		Card fool = tarot.getCardList().get(0);
		// Row 0 shows card 0 of getCardList: its name in the first text and its summary in the
		// second.
		assertEquals(fool.getCardName(), ((TextView) rows.getChildAt(0).findViewById(R.id.cardListText1)).getText().toString());
		assertEquals(fool.getCardSummary(), ((TextView) rows.getChildAt(0).findViewById(R.id.cardListText2)).getText().toString());

		shadowOf(rows).performItemClick(40);
		Intent intent = shadowOf(list).getNextStartedActivity();
		// Row 40 becomes position 40 with DeckType.SORTED, and the gallery then shows card 40's
		// name and meaning.
		assertEquals(40, intent.getIntExtra("position", -1));
		assertEquals(Tarot.DeckType.SORTED, intent.getSerializableExtra("cards"));
		CardGallery g = Robolectric.buildActivity(CardGallery.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Card card = tarot.getCardList().get(40);
		assertEquals(card.getCardName(), text(g, R.id.card_name));
		assertEquals(card.getCardMeaningSpanned().toString(), text(g, R.id.card_meaning));

		// a finger swiping right to left over the card shows the next one
		swipe(g);
		// A single swipe moves from card 40 to card 41.
		assertEquals(tarot.getCardList().get(41).getCardName(), text(g, R.id.card_name));

		Gallery strip = (Gallery) g.findViewById(R.id.card_gallery_pop);
		g.onOptionsItemSelected(new RoboMenuItem(R.id.show_arcana_item6));
		// Showing the arcana gives a 22-card strip that starts at the Fool; showing wands gives 14
		// cards that start at the first wands index.
		assertEquals(22, strip.getAdapter().getCount());
		assertEquals(fool.getCardName(), text(g, R.id.card_name));
		g.onOptionsItemSelected(new RoboMenuItem(R.id.show_wands_item6));
		assertEquals(14, strip.getAdapter().getCount());
		assertEquals(tarot.getCardList().get(tarot.getWands().get(0)).getCardName(), text(g, R.id.card_name));
		g.onOptionsItemSelected(new RoboMenuItem(R.id.all_cards_hidden_item6));
		// With all cards hidden the name here is empty, unlike the single space in the hand
		// gallery.
		assertEquals("", text(g, R.id.card_name));
		// a swipe onto a hidden card turns it; the strip icon of the card left keeps its picture
		ImageView left = (ImageView) strip.getSelectedView();
		Drawable icon = left.getDrawable();
		swipe(g);
		assertEquals(tarot.getCardList().get(tarot.getWands().get(1)).getCardName(), text(g, R.id.card_name));
		// assertSame requires the very same Drawable object to remain on the strip view that was
		// selected before the swipe.
		assertSame(icon, left.getDrawable());
		g.onOptionsItemSelected(new RoboMenuItem(R.id.all_card_revealed_item6));
		// Revealing all keeps the second wands card, which the swipe had already turned.
		assertEquals(tarot.getCardList().get(tarot.getWands().get(1)).getCardName(), text(g, R.id.card_name));
	}

	@Test
	public void notesAreStoredAndShownAfterRestart() throws Exception {
		EnterTarot main = AppStart.start().get();
		Tarot tarot = (Tarot) main.getApplication();
		CardGallery g = openCard(main, 7);
		editNotes(g, "seen in a dream");
		assertEquals("seen in a dream", text(g, R.id.card_personal_notes));
		String id = tarot.getCardList().get(7).getCardId();
		// The note is stored under the card's id, and Edit notes opens with it as the starting
		// text.
		assertEquals("seen in a dream", tarot.getmDbHelper().getCardNotes().get(id));
		g.onOptionsItemSelected(new RoboMenuItem(R.id.edit_notes_item6));
		assertEquals("seen in a dream", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_notes_text)).getText().toString());

		// a new process: the application is created and initialised again
		tarot.getmDbHelper().close();
		// The helper is closed before onCreate and initTarot run again, so the note shown must
		// come back from storage.
		tarot.onCreate();
		tarot.initTarot();
		assertEquals("seen in a dream", text(openCard(main, 7), R.id.card_personal_notes));
	}

	@Test
	public void cardNotesExportImportAndSaveImported() throws Exception {
		EnterTarot main = AppStart.start().get();
		Tarot tarot = (Tarot) main.getApplication();
		CardGallery g = openCard(main, 0);
		editNotes(g, "a new start");

		// Export starts FileDialog for a result. New then Create accepts the offered name, and
		// passing the result back writes cardnotes.xml in getReadingsExportDir.
		g.onOptionsItemSelected(new RoboMenuItem(R.id.export_cardnotes_item6));
		Intent exportIntent = shadowOf(g).getNextStartedActivityForResult().intent;
		FileDialog fd = Robolectric.buildActivity(FileDialog.class, exportIntent).setup().get();
		fd.findViewById(R.id.fdButtonNew).performClick();
		fd.findViewById(R.id.fdButtonCreate).performClick();
		shadowOf(g).receiveResult(exportIntent, shadowOf(fd).getResultCode(), shadowOf(fd).getResultIntent());
		File file = new File(tarot.getReadingsExportDir(), "cardnotes.xml");
		String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		// Each note appears as a card element followed by a note element; the whole file is the
		// failure message.
		assertTrue(xml, xml.contains("<card>00</card><note>a new start</note>"));

		// the file as edited elsewhere: new notes for The Fool and The Magician
		Files.write(file.toPath(), xml.replace("a new start", "imported").replace("</cardnotes>",
				"<cardnote><card>01</card><note>skill</note></cardnote></cardnotes>").getBytes("UTF-8"));
		g.onOptionsItemSelected(new RoboMenuItem(R.id.import_cardnotes_item6));
		Intent importIntent = shadowOf(g).getNextStartedActivityForResult().intent;
		fd = Robolectric.buildActivity(FileDialog.class, importIntent).setup().get();
		ListView files = fd.getListView();
		// Taps the last row, which is the last file by name in the folder shown; the test expects
		// that to be cardnotes.xml.
		shadowOf(files).performItemClick(files.getAdapter().getCount() - 1);
		fd.findViewById(R.id.fdButtonSelect).performClick();
		shadowOf(g).receiveResult(importIntent, shadowOf(fd).getResultCode(), shadowOf(fd).getResultIntent());
		// After import the gallery shows the imported note, but the database still holds the old
		// one and nothing for 01.
		assertEquals("imported", text(g, R.id.card_personal_notes));
		assertEquals("a new start", tarot.getmDbHelper().getCardNotes().get("00"));
		assertFalse(tarot.getmDbHelper().getCardNotes().containsKey("01"));

		// Save imported writes both imported notes to the database, the changed one for 00 and the
		// new one for 01.
		g.onOptionsItemSelected(new RoboMenuItem(R.id.save_imported_cardnotes_item6));
		assertEquals("imported", tarot.getmDbHelper().getCardNotes().get("00"));
		assertEquals("skill", tarot.getmDbHelper().getCardNotes().get("01"));
	}
}

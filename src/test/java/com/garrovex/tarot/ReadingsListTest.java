/*
 * Tests the readings history screen. history stores three readings directly through the database
 * helper, one of them 20 days old, then opens ReadingsList from the main menu. It returns the
 * controller so tests can pause and resume the screen to reload its list. The helpers act as a
 * user would: context long-presses a reading's row and picks a context-menu entry by title,
 * fileDialog runs an options entry and builds the FileDialog it starts, tap picks a row there, and
 * handBack returns the callee's result to the caller. The static helpers use no test state.
 */
package com.garrovex.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReadingsListTest {
	private static final long DAY = 24L * 60 * 60 * 1000;
	private Tarot tarot;
	/**
	 * Has a client, a question and a known layout. blank has an empty client and question and the
	 * layout id "gone".
	 */
	private Reading ann;
	private Reading blank;

	/** Stores three readings (one older than keep_history) and opens the history from the main menu. */
	private ActivityController<ReadingsList> history() throws Exception {
		EnterTarot main = AppStart.start().get();
		tarot = (Tarot) main.getApplication();
		// Position 1 of the layouts, which the first test expects to be "threecards".
		TLayout three = tarot.getTarotLayouts().get(1);
		// Card ids separated by commas; the second card carries ":R".
		String cards = tarot.getCardList().get(3).getCardId() + "," + tarot.getCardList().get(7).getCardId() + ":R,"
				+ tarot.getCardList().get(9).getCardId();
		long now = System.currentTimeMillis();
		ann = tarot.getmDbHelper().createReading(new Reading(now - DAY, "Ann", "Love?", "Soon", cards, three.getLayoutId(), three.getTlName()));
		blank = tarot.getmDbHelper().createReading(new Reading(now, "", "", "Work", cards, "gone", "Gone"));
		// Twenty days old, so the default list leaves it out, as the first test's count of 2
		// shows.
		tarot.getmDbHelper().createReading(new Reading(now - 20 * DAY, "Ann", "Old", "Old", cards, three.getLayoutId(), three.getTlName()));
		main.findViewById(R.id.showHistory).performClick();
		return Robolectric.buildActivity(ReadingsList.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/** Long-presses the row of the reading and picks the context menu entry with the given title. */
	private void context(ReadingsList list, Reading r, int title) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = list.getListView();
		// Scans the created rows for the reading's item id; row stays -1 if that reading is not
		// shown.
		int row = -1;
		for (int i = 0; i < lv.getChildCount(); i++) {
			row = lv.getItemIdAtPosition(i) == r.getReadingId() ? i : row;
		}
		lv.showContextMenuForChild(lv.getChildAt(row));
		shadowOf(Looper.getMainLooper()).idle();
		// Under Robolectric the context menu shows as an alert dialog whose adapter items are
		// MenuItems, matched here by title.
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (list.getString(title).equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
				menu.clickOnItem(i);
				return;
			}
		}
		// Fails the test when no entry has the wanted title.
		throw new AssertionError("no context menu entry " + list.getString(title));
	}

	/** Runs the options menu entry with the given title and returns the FileDialog it starts. */
	static FileDialog fileDialog(ReadingsList list, int title) {
		list.openOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = shadowOf(list).getOptionsMenu();
		// Every item with a matching title is performed, not just the first one.
		for (int i = 0; i < menu.size(); i++) {
			if (list.getString(title).equals(menu.getItem(i).getTitle().toString())) {
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
			}
		}
		return Robolectric.buildActivity(FileDialog.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	/** Taps the FileDialog row of the given file or folder. */
	static void tap(FileDialog fd, File file) {
		for (int i = 0; i < fd.getListAdapter().getCount(); i++) {
			// Adapter items are File objects, compared with equals.
			if (file.equals(fd.getListAdapter().getItem(i))) {
				shadowOf(fd.getListView()).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no row " + file);
	}

	static void handBack(Activity caller, Activity callee) {
		// Passes the callee's start intent, result code and data to the caller, as the platform
		// would after the callee finishes.
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	@Test
	public void listsRangeAndClientAndOpensReadingLayout() throws Exception {
		ReadingsList list = history().get();
		// Only two of the three readings fall in the default range.
		assertEquals(2, list.getListAdapter().getCount());
		((EditText) list.findViewById(R.id.clientNameEdit)).setText("Ann");
		((ViewGroup) list.findViewById(R.id.clientNameEdit).getParent()).getChildAt(2).performClick();
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals(ann.getReadingId(), list.getListAdapter().getItemId(0));

		shadowOf(list.getListView()).performItemClick(0);
		DisplayTarotLayout display = Robolectric.buildActivity(DisplayTarotLayout.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		assertFalse(display.isFinishing());
		// Opening a reading selects its stored layout and loads its cards as the hand. A third
		// card frame at ID_OFFSET_FRAME + 2 exists.
		assertEquals("threecards", tarot.getTarotLayouts().get(tarot.getSelectedLayoutIdx()).getLayoutId());
		assertEquals(ann.getCardsList(), tarot.getCardsInHand());
		assertNotNull(display.findViewById(DisplayTarotLayout.ID_OFFSET_FRAME + 2));
	}

	@Test
	public void contextMenuEditsDeletesAndShares() throws Exception {
		ActivityController<ReadingsList> lc = history();
		ReadingsList list = lc.get();
		context(list, ann, R.string.edit_reading);
		EditReading edit = Robolectric.buildActivity(EditReading.class, shadowOf(list).getNextStartedActivity()).setup().get();
		EditText body = (EditText) edit.findViewById(R.id.body);
		assertEquals("Soon", body.getText().toString());
		body.setText("Later");
		edit.findViewById(R.id.confirm).performClick();
		assertEquals("Later", tarot.getmDbHelper().getReadingByReadingId(ann.getReadingId()).getInterpretation());
		// The edit updated the row in place: still three readings.
		assertEquals(3, tarot.getmDbHelper().getReadingsByDate(0, Long.MAX_VALUE, "").size());
		// Pausing and resuming reloads the list before the next row is searched.
		lc.pause().resume();

		// share: a reading with no client, question or known layout leaves no placeholder
		context(list, blank, R.string.share_reading);
		Intent chooser = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(text, text.contains(tarot.getCardList().get(7).getCardName()) && text.contains("Work"));
		// Empty fields and the unknown layout leave no bracketed placeholder in the shared text.
		assertFalse(text, text.contains("[CLIENT]") || text.contains("[QUESTION]") || text.contains("[LAYOUT]"));

		context(list, ann, R.string.menu_delete);
		assertNull(tarot.getmDbHelper().getReadingByReadingId(ann.getReadingId()));
		// Only blank is left in the list, since the old reading stays outside the range.
		assertEquals(1, list.getListAdapter().getCount());
	}

	@Test
	public void exportsAndImportsReadingsThroughFileDialog() throws Exception {
		ActivityController<ReadingsList> lc = history();
		ReadingsList list = lc.get();
		File xml = new File(tarot.getDataPath(), "readings.xml");
		xml.delete();
		FileDialog save = fileDialog(list, R.string.menu_export);
		// New, then Create with the suggested name, which the next assertion expects to be
		// readings.xml in the data folder.
		save.findViewById(R.id.fdButtonNew).performClick();
		save.findViewById(R.id.fdButtonCreate).performClick();
		handBack(list, save);
		assertEquals(list.getString(R.string.toast_export_readings), ShadowToast.getTextOfLatestToast());
		assertTrue(xml.isFile());

		FileDialog open = fileDialog(list, R.string.menu_import);
		tap(open, xml);
		open.findViewById(R.id.fdButtonSelect).performClick();
		handBack(list, open);
		assertEquals(list.getString(R.string.toast_import_readings), ShadowToast.getTextOfLatestToast());
		// 5 = 3 stored + 2 imported, so the export held only the two listed readings.
		assertEquals(5, tarot.getmDbHelper().getReadingsByDate(0, Long.MAX_VALUE, "").size());
		ArrayList<Reading> same = tarot.getmDbHelper().getReadingsByDate(ann.getDate(), ann.getDate(), "Ann");
		assertEquals(2, same.size());
		// The original comes first and the imported copy second, with all other fields equal.
		Reading copy = same.get(1);
		assertEquals(ann.getQuestion() + ann.getInterpretation() + ann.getCards() + ann.getLayout() + ann.getLtName(),
				copy.getQuestion() + copy.getInterpretation() + copy.getCards() + copy.getLayout() + copy.getLtName());
		lc.pause().resume();
		// The list shows the two recent readings and their two copies.
		assertEquals(4, list.getListAdapter().getCount());
	}

	@Test
	public void layoutShownFromDealScreenHasStoredOrientationsAndSkipsUnknownCard() throws Exception {
		// the deal screen's shuffle reverses every card
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("card_reversed_perc", "100").commit();
		DealTarot deal = DealTarotTest.openDealTarot();
		tarot = (Tarot) deal.getApplication();
		// The card "zz" matches no card, and "07:R" is stored reversed.
		Reading r = tarot.getmDbHelper().createReading(new Reading(System.currentTimeMillis(), "Cy", "", "",
				"zz,03,07:R,09", "threecards", "Three Cards"));
		ArrayList<View> entry = new ArrayList<View>();
		// Finds the history entry on the deal screen by its text and clicks it.
		deal.getWindow().getDecorView().findViewsWithText(entry, deal.getString(R.string.show_history), View.FIND_VIEWS_WITH_TEXT);
		entry.get(0).performClick();
		ReadingsList list = Robolectric.buildActivity(ReadingsList.class, shadowOf(deal).getNextStartedActivity()).setup().get();
		context(list, r, R.string.show_layout_reading);
		DisplayTarotLayout display = Robolectric.buildActivity(DisplayTarotLayout.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		assertFalse(display.isFinishing());
		// The unknown card is dropped, and the other cards keep their stored orientations, not the
		// shuffle's.
		assertEquals(Arrays.asList("03", "07:R", "09"), tarot.getCardsInHand());
	}
}

/*
 * Robolectric tests drive the layout editor, CreateTarotLayout, by sending single-pointer
 * MotionEvents through its decor view and choosing options items, then filling in the AlertDialogs
 * those items open. Results are checked by parsing the custom layouts file back with ParseXml, by
 * reading dialog fields and by resuming DealTarot to read its spinner. openEditor stores the
 * DealTarot and editor controllers in fields, so a test can later resume the deal screen or put
 * the editor through a configuration change. Each helper idles the main looper after acting, so
 * posted dialog and layout work runs before the next step reads state.
 */
package com.garrovex.tarot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LayoutEditorTest {
	/**
	 * Set by openEditor. The deal screen is resumed after the editor closes so that it reloads its
	 * layout list.
	 */
	private ActivityController<DealTarot> deal;
	/**
	 * Set by openEditor. After configurationChange, editor.get() returns the recreated activity.
	 */
	private ActivityController<CreateTarotLayout> editor;

	@Test
	public void newLayoutBuiltByTouchAndDialogsIsSavedAndListed() throws Exception {
		CreateTarotLayout ed = openEditor(R.id.createLayout);
		// Adds a card, which gets view id 0.
		menu(ed, R.id.deal_another_item4);
		Photograph card = (Photograph) ed.findViewById(0);
		int[] c = centre(card);
		// hold, then drag one card right and down (give or take a pixel, which the snap drops)
		drag(ed, c[0], c[1], c[0] + card.getWidth() - 2 * card.getLeftX(), c[1] + card.getHeight() - 2 * card.getTopY(), 1000);
		c = centre(card);
		// A single tap, well after the drag has ended.
		touch(ed, MotionEvent.ACTION_DOWN, c[0], c[1], 2000, 2000);
		touch(ed, MotionEvent.ACTION_UP, c[0], c[1], 2000, 2050);
		// double tap, then drag up right at 31 degrees: snapped to 60 degrees from straight up; the
		// card turns about its centre
		drag(ed, c[0], c[1], c[0] + 100, c[1] - 60, 2200);
		assertArrayEquals(c, centre(card));
		String[] pos = dialog(ed, R.id.edit_posinfo_item4, R.id.posinfo_x_value_view, R.id.posinfo_y_value_view,
				R.id.posinfo_rot_value_view, R.id.posinfo_txt_value_view);
		// The card sits at column 3 and row 3 with rotation 60, and its meaning text is still
		// empty.
		assertEquals("3.0 3.0 60.0 ", String.join(" ", pos));
		fill(R.id.posinfo_txt_value_view, "The heart of the matter");
		menu(ed, R.id.enter_layout_id_item4);
		// Six columns by four rows. The row and column items below change this to 5 by 5.
		fill(R.id.layout_name_edit, "My Cross", R.id.layout_cols_edit, "6", R.id.layout_rows_edit, "4");
		// a second card dragged to the screen's left edge is deleted once confirmed
		menu(ed, R.id.deal_another_item4);
		c = centre(ed.findViewById(1));
		// Dragging to x 0 asks to delete the card, and fill() with no pairs confirms it.
		drag(ed, c[0], c[1], 0, c[1], 4000);
		fill();
		menu(ed, R.id.add_row_item4);
		// 4 rows plus 1 and 6 columns minus 1 give the 5.0x5.0 saved below.
		menu(ed, R.id.delete_column_item4);
		// turning the device keeps the unsaved layout
		RuntimeEnvironment.setQualifiers("+land");
		// The activity is recreated, so ed must be fetched again before the next menu call.
		editor.configurationChange();
		ed = editor.get();
		menu(ed, R.id.save_layout_item4);

		// Read back from disk; the file holds only this layout.
		TLayout saved = readLayouts(((Tarot) ed.getApplication()).getCustomLayouts()).get(0);
		assertEquals("My Cross 5.0x5.0", saved.getTlName() + " " + saved.getColumns() + "x" + saved.getRows());
		// The deleted second card is not saved.
		assertEquals(1, saved.getPostionInfos().size());
		TLayout.PositionInfo p = saved.getPostionInfos().get(0);
		assertEquals("3.0 3.0 60.0 The heart of the matter", p.getX() + " " + p.getY() + " " + p.getRotation() + " " + p.getPosMeaning());
		ed.onBackPressed();
		assertTrue(ed.isFinishing());
		// Pausing and resuming DealTarot reloads its spinner: the three built-in layouts plus this
		// one, which is selected.
		deal.pause().resume();
		Spinner spinner = (Spinner) deal.get().findViewById(R.id.spinner1);
		assertEquals(4, spinner.getCount());
		assertEquals("My Cross", ((Map<?, ?>) spinner.getSelectedItem()).get("l1"));
	}

	@Test
	public void editedLayoutIsExportedThroughFileDialogAndDeleted() throws Exception {
		// editLayout opens the selected layout, One Card at position 0.
		CreateTarotLayout ed = openEditor(R.id.editLayout);
		Tarot tarot = (Tarot) ed.getApplication();
		menu(ed, R.id.enter_layout_id_item4);
		fill(R.id.layout_name_edit, "My One Card");
		menu(ed, R.id.save_layout_item4);
		// The saved copy keeps the built-in id onecard, and its new name replaces the built-in one
		// in the layout sequence.
		assertEquals("onecard", readLayouts(tarot.getCustomLayouts()).get(0).getLayoutId());
		assertEquals("My One Card", tarot.getLayoutNamesSeq()[0]);

		menu(ed, R.id.export_layout_item4);
		// Export starts FileDialog for a result; its request Intent is used again to hand the
		// answer back.
		Intent pick = shadowOf(ed).getNextStartedActivityForResult().intent;
		FileDialog fd = Robolectric.buildActivity(FileDialog.class, pick).setup().get();
		fd.findViewById(R.id.fdButtonNew).performClick();
		((EditText) fd.findViewById(R.id.fdEditTextFile)).setText("spread.xml");
		// New, then Create, names a file in the folder the dialog shows, which the check below
		// expects to be the data path.
		fd.findViewById(R.id.fdButtonCreate).performClick();
		shadowOf(ed).receiveResult(pick, shadowOf(fd).getResultCode(), shadowOf(fd).getResultIntent());
		File exported = new File(tarot.getDataPath(), "spread.xml");
		assertEquals("My One Card", readLayouts(exported).get(0).getTlName());

		menu(ed, R.id.delete_layout_item4);
		// Confirms deletion, which also closes the editor.
		fill();
		assertTrue(ed.isFinishing());
		assertTrue(readLayouts(tarot.getCustomLayouts()).isEmpty());
		// With the custom copy gone, the built-in name comes back.
		assertEquals("One Card", tarot.getLayoutNamesSeq()[0]);
	}

	@Test
	public void cornerOfTurnedCardsBoxDoesNotGrabTheCard() throws Exception {
		// the main menu's entry opens an empty new layout
		EnterTarot main = AppStart.start().get();
		// Clicks the view that shows the create_layout text.
		CardHandGalleryTest.clickText(main, R.string.create_layout);
		CreateTarotLayout ed = Robolectric.buildActivity(CreateTarotLayout.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// No card exists until one is dealt.
		assertNull(ed.findViewById(0));
		menu(ed, R.id.deal_another_item4);
		int[] c = centre(ed.findViewById(0));
		// A tap selects the card, so the dialog edits it.
		touch(ed, MotionEvent.ACTION_DOWN, c[0], c[1], 1000, 1000);
		touch(ed, MotionEvent.ACTION_UP, c[0], c[1], 1000, 1050);
		menu(ed, R.id.edit_posinfo_item4);
		// A 45-degree turn leaves the view's top-left corner outside the turned card.
		fill(R.id.posinfo_rot_value_view, "45");
		int[] corner = new int[2];
		ed.findViewById(0).getLocationInWindow(corner);
		// Presses 2 px inside that corner, so the drag must not move the card.
		drag(ed, corner[0] + 2, corner[1] + 2, corner[0] + 80, corner[1] + 90, 5000);
		String[] pos = dialog(ed, R.id.edit_posinfo_item4, R.id.posinfo_x_value_view, R.id.posinfo_y_value_view, R.id.posinfo_rot_value_view);
		// The position stays at 2, 2 and the rotation at 45.
		assertEquals("2.0 2.0 45.0", String.join(" ", pos));
	}

	@Test
	public void deleteCardAsksAgainAfterBackAndLastRowAndColumnStay() throws Exception {
		CreateTarotLayout ed = openEditor(R.id.editLayout);
		// the delete dialog left with the back key; asked again, it shows
		int[] c = centre(ed.findViewById(0));
		touch(ed, MotionEvent.ACTION_DOWN, c[0], c[1], 1000, 1000);
		touch(ed, MotionEvent.ACTION_UP, c[0], c[1], 1000, 1050);
		menu(ed, R.id.delete_card_item4);
		// Leaving the dialog with back must not stop the next delete request from showing it.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		menu(ed, R.id.delete_card_item4);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Negative keeps the card.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Three rounds of row and column deletes; the counts stop at 1.
		for (int i = 0; i < 3; i++) {
			menu(ed, R.id.delete_row_item4);
			menu(ed, R.id.delete_column_item4);
		}
		assertEquals("1.0 1.0", String.join(" ", dialog(ed, R.id.enter_layout_id_item4, R.id.layout_cols_edit, R.id.layout_rows_edit)));
		fill();
		// The card still has a positive width at the smallest size.
		assertTrue(ed.findViewById(0).getWidth() > 0);
	}

	@Test
	public void failedWritesOnExitKeepTheEditorOpen() throws Exception {
		CreateTarotLayout ed = openEditor(R.id.editLayout);
		Tarot tarot = (Tarot) ed.getApplication();
		menu(ed, R.id.deal_another_item4);
		// a folder stands where the custom layouts file is written
		assertTrue(tarot.getCustomLayouts().mkdirs());
		ed.onBackPressed();
		// Accepts the save prompt; because the write fails, the editor must stay open.
		fill();
		assertFalse(ed.isFinishing());
		// Export to a file that can't be written either
		ed.onBackPressed();
		// The exit prompt's neutral button chooses export.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Intent pick = shadowOf(ed).getNextStartedActivityForResult().intent;
		// RESULT_PATH names the data folder itself, so writing there as a file fails.
		shadowOf(ed).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", tarot.getDataPath()));
		assertFalse(ed.isFinishing());
	}

	private CreateTarotLayout openEditor(int entry) throws Exception {
		EnterTarot main = AppStart.start().get();
		main.findViewById(R.id.dealTarot).performClick();
		deal = Robolectric.buildActivity(DealTarot.class, shadowOf(main).getNextStartedActivity()).setup();
		deal.get().findViewById(entry).performClick();
		Intent intent = shadowOf(deal.get()).getNextStartedActivity();
		// The create entry must send new as true and the edit entry new as false.
		assertEquals(entry == R.id.createLayout, intent.getBooleanExtra("new", false));
		editor = Robolectric.buildActivity(CreateTarotLayout.class, intent).setup();
		return editor.get();
	}

	private static void menu(Activity a, int id) {
		a.onOptionsItemSelected(new RoboMenuItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a dialog from the menu and returns the texts of the given fields. */
	private static String[] dialog(Activity a, int item, int... fields) {
		menu(a, item);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String[] texts = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			texts[i] = ((EditText) d.findViewById(fields[i])).getText().toString();
		}
		return texts;
	}

	/** Fills fields (id, text pairs) of the latest dialog and presses OK. */
	private static void fill(Object... idText) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Called with no pairs, it only presses OK, as when confirming a prompt.
		for (int i = 0; i < idText.length; i += 2) {
			((EditText) d.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
		}
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int[] centre(View v) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		return new int[] { loc[0] + v.getWidth() / 2, loc[1] + v.getHeight() / 2 };
	}

	/** Press, hold 300 ms, move and release. */
	private static void drag(Activity a, float x, float y, float x2, float y2, long t) {
		// All three events share down time t, so each drag started at a different t is a separate
		// gesture.
		touch(a, MotionEvent.ACTION_DOWN, x, y, t, t);
		touch(a, MotionEvent.ACTION_MOVE, x2, y2, t, t + 300);
		touch(a, MotionEvent.ACTION_UP, x2, y2, t, t + 350);
	}

	private static void touch(Activity a, int action, float x, float y, long down, long time) {
		// Single pointer with no meta state. It is recycled after dispatch, since nothing here
		// keeps it.
		MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
		a.getWindow().getDecorView().dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ArrayList<TLayout> readLayouts(File f) throws Exception {
		return new ParseXml(new FileInputStream(f)).parseLayouts();
	}
}

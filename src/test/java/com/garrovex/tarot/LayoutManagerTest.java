/*
 * Drives the layout manager screen through Robolectric. Each test opens the main screen, clicks
 * its layout-manager entry and builds the LayoutManager activity that click starts. It then sends
 * real touch events through the window to drag, hide or tap rows, and checks the saved preference
 * and DealTarot's spinner. The helpers share `main`, so the manager and the deal screen are always
 * opened from the same main screen and application. Every touch idles the main looper, so posted
 * work has run before the next assertion.
 */
package com.garrovex.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LayoutManagerTest {
	/**
	 * Row titles as the list shows them; SEP is the separator row, and hidden layouts are listed
	 * below it.
	 */
	private static final String ONE = "One Card", THREE = "Three Cards", CELTIC = "Celtic Cross", SEP = "Not listed";
	/**
	 * Set lazily by openManager, or earlier by a test that edits the application's layouts before
	 * the manager opens.
	 */
	private EnterTarot main;

	@Test
	public void draggedOrderIsSavedAndDealTarotFollowsIt() throws Exception {
		LayoutManager lm = openManager();
		assertEquals(List.of(ONE, THREE, CELTIC, SEP), rows(lm));
		// Pressing row 0 at the handle (x = 10) and releasing on row 1 swaps the first two
		// layouts.
		drag(lm, 0, 1, false);
		assertEquals(List.of(THREE, ONE, CELTIC, SEP), rows(lm));

		// a tap on a row's text opens that layout (by its id, not its row) in the editor
		tap(lm, 0);
		// Row 0 now shows Three Cards, yet the editor gets index 1, its place in the file order
		// rather than its row.
		Intent edit = shadowOf(lm).getNextStartedActivity();
		assertEquals(1, edit.getIntExtra("index", -1));
		lm.onOptionsItemSelected(new RoboMenuItem(R.id.new_layout_item7));
		assertTrue(shadowOf(lm).getNextStartedActivity().getBooleanExtra("new", false));

		lm.onOptionsItemSelected(new RoboMenuItem(R.id.save_item7));
		String pref = PreferenceManager.getDefaultSharedPreferences(lm).getString("layout_manager", "");
		// Only layout ids are stored, in dragged order; the separator row leaves no entry.
		assertTrue(pref, pref.endsWith("<layout_list><seq>threecards</seq><seq>onecard</seq><seq>celticcross</seq></layout_list>"));
		lm.onBackPressed();
		assertTrue(lm.isFinishing());
		// After back, the deal screen's spinner follows the saved order.
		assertEquals(List.of(THREE, ONE, CELTIC), dealTarotLayouts());
	}

	@Test
	public void rowDraggedSidewaysIsHiddenAndResetBringsFileOrderBack() throws Exception {
		LayoutManager lm = openManager();
		// Row 1 is released on itself but at 7/8 of the width, which hides Three Cards instead of
		// moving it.
		drag(lm, 1, 1, true);
		assertEquals(List.of(ONE, CELTIC, SEP), rows(lm));
		lm.onOptionsItemSelected(new RoboMenuItem(R.id.save_item7));
		lm.onBackPressed();
		// Kept so the reset further down can be checked on the application, not only on the list.
		Tarot tarot = (Tarot) lm.getApplication();
		assertEquals(List.of(ONE, CELTIC), dealTarotLayouts());

		lm = openManager();
		// On reopening, the hidden layout comes back below the separator.
		assertEquals(List.of(ONE, CELTIC, SEP, THREE), rows(lm));
		lm.onOptionsItemSelected(new RoboMenuItem(R.id.reset_list_item7));
		// Idled before reading the rows so that work queued by the reset has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(ONE, THREE, CELTIC, SEP), rows(lm));
		assertEquals(List.of(ONE, THREE, CELTIC), List.of(tarot.getLayoutNamesSeq()));
	}

	@Test
	public void layoutsWithoutNumberOrAfterAGapAreListed() throws Exception {
		// Creates the main screen first, so the layouts edited here belong to the application that
		// openManager uses.
		main = AppStart.start().get();
		for (TLayout t : ((Tarot) main.getApplication()).getTarotLayouts()) {
			if (t.getLayoutId().equals("threecards")) t.setSequenceNum(null);
			if (t.getLayoutId().equals("celticcross")) t.setSequenceNum(4);
		}
		// One Card keeps its number, Celtic Cross jumps to 4 and Three Cards has none. All three
		// are still listed before the separator, the numbered ones first.
		assertEquals(List.of(ONE, CELTIC, THREE, SEP), rows(openManager()));
	}

	private LayoutManager openManager() throws Exception {
		if (main == null) {
			main = AppStart.start().get();
		}
		main.findViewById(R.id.layout_manager_main).performClick();
		LayoutManager lm = Robolectric.buildActivity(LayoutManager.class, shadowOf(main).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return lm;
	}

	private List<Object> dealTarotLayouts() {
		main.findViewById(R.id.dealTarot).performClick();
		DealTarot deal = Robolectric.buildActivity(DealTarot.class, shadowOf(main).getNextStartedActivity()).setup().get();
		Spinner spinner = (Spinner) deal.findViewById(R.id.spinner1);
		List<Object> names = new ArrayList<Object>();
		for (int i = 0; i < spinner.getCount(); i++) {
			// Each spinner item is a map; its "l1" entry is the layout name shown.
			names.add(((Map<?, ?>) spinner.getItemAtPosition(i)).get("l1"));
		}
		return names;
	}

	private static List<String> rows(LayoutManager lm) {
		ListView list = lm.getListView();
		List<String> names = new ArrayList<String>();
		// Reads only the child views the ListView has created, so rows scrolled out of view are
		// not counted.
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.layoutListText1)).getText().toString());
		}
		return names;
	}

	/** Presses the handle of row from, moves to row to and releases there, at the handle or sideways. */
	private static void drag(LayoutManager lm, int from, int to, boolean sideways) {
		int[] a = rowPoint(lm, from, 10);
		// x = 10 hits the drag handle, while a sideways release lands at 7/8 of the list width,
		// e.g. 420 on a 480-pixel list.
		int[] b = rowPoint(lm, to, sideways ? lm.getListView().getWidth() * 7 / 8 : 10);
		long t = SystemClock.uptimeMillis();
		// All three events share the down time t, so they form one gesture. The move follows 200
		// ms later and the release 300 ms later.
		touch(lm, MotionEvent.ACTION_DOWN, a, t, t);
		touch(lm, MotionEvent.ACTION_MOVE, b, t, t + 200);
		touch(lm, MotionEvent.ACTION_UP, b, t, t + 300);
	}

	private static void tap(LayoutManager lm, int row) {
		// Half the list width hits the row's text rather than the handle at x = 10.
		int[] p = rowPoint(lm, row, lm.getListView().getWidth() / 2);
		long t = SystemClock.uptimeMillis();
		touch(lm, MotionEvent.ACTION_DOWN, p, t, t);
		touch(lm, MotionEvent.ACTION_UP, p, t, t + 60);
		// Advances the looper one second so any delayed tap handling has run before the started
		// activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Window point at x in row's middle height. */
	private static int[] rowPoint(LayoutManager lm, int row, int x) {
		View v = lm.getListView().getChildAt(row);
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		// y is the row's top in the window plus half its height, e.g. top 100 and height 60 give
		// 130. x is used as given.
		return new int[] { x, loc[1] + v.getHeight() / 2 };
	}

	private static void touch(LayoutManager lm, int action, int[] p, long down, long time) {
		MotionEvent e = MotionEvent.obtain(down, time, action, p[0], p[1], 0);
		// Sent through the decor view, so the event reaches the list the way a real touch on the
		// window would.
		lm.getWindow().getDecorView().dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}
}

/*
 * Robolectric tests of the layout table screen. It is opened from DealTarot by its show or deal
 * button, from a history entry, or from a bare Intent as after process death. The helpers build
 * MotionEvents by hand and send them through the decor view, so taps and two-finger pinches reach
 * the views as real touches would, at window points taken from each view's position and size. The
 * main looper is idled after each gesture; longer idles let drawer and flip animations finish. A
 * card's views are found by hand position: the frame at ID_OFFSET_FRAME plus it, the face-down
 * back at ID_OFFSET_BACK plus it, and the face-up front at the position itself.
 */
package com.garrovex.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DisplayTarotLayoutTest {
	/** Opens DisplayTarotLayout from DealTarot by tapping the view with the given id. */
	private static ActivityController<DisplayTarotLayout> open(int layoutPos, int button) throws Exception {
		// Card subset 0 is used. The idle lets the first toast and the table setup complete.
		DealTarot deal = DealTarotTest.openDealTarot();
		DealTarotTest.choose(deal, layoutPos, 0);
		deal.findViewById(button).performClick();
		Intent intent = shadowOf(deal).getNextStartedActivity();
		ActivityController<DisplayTarotLayout> c = Robolectric.buildActivity(DisplayTarotLayout.class, intent).setup();
		idle(0);
		return c;
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The window point at fractions of a view's size. */
	private static float[] point(Activity a, int id, float fx, float fy) {
		View v = a.findViewById(id);
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		// Example: a view at window point (100, 200) sized 50 by 80, with fx and fy of 0.5, gives
		// (125, 240).
		return new float[] { xy[0] + v.getWidth() * fx, xy[1] + v.getHeight() * fy };
	}

	/** A finger's tap on a view at fractions of its size, dispatched through the decor view. */
	private static void tap(Activity a, int id, float fx, float fy) {
		float[] p = point(a, id, fx, fy);
		// Down and up share one down time, and pointers sets each event time 50 ms after it.
		long t = SystemClock.uptimeMillis();
		pointers(a, MotionEvent.ACTION_DOWN, t, p[0], p[1]);
		pointers(a, MotionEvent.ACTION_UP, t, p[0], p[1]);
		idle(0);
	}

	/**
	 * Two fingers: the first down at fractions of a view's size, the second 40 px beside it; both
	 * spread apart, then the second lifts and the first.
	 */
	private static void pinch(Activity a, int id, float fx, float fy) {
		float[] p = point(a, id, fx, fy);
		float x = p[0], y = p[1];
		long t = SystemClock.uptimeMillis();
		// Index 1 shifted into the action's pointer-index bits marks the second finger for
		// POINTER_DOWN and POINTER_UP.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		pointers(a, MotionEvent.ACTION_DOWN, t, x, y);
		// The fingers start 40 px apart on each axis.
		pointers(a, MotionEvent.ACTION_POINTER_DOWN | second, t, x, y, x + 40, y + 40);
		// They then spread to 150 px apart on each axis, from x - 30 to x + 120, which grows the
		// distance between them and reads as a zoom in.
		pointers(a, MotionEvent.ACTION_MOVE, t, x - 30, y - 30, x + 120, y + 120);
		pointers(a, MotionEvent.ACTION_POINTER_UP | second, t, x - 30, y - 30, x + 120, y + 120);
		// Only the first finger is left, so the last event carries a single pointer.
		pointers(a, MotionEvent.ACTION_UP, t, x - 30, y - 30);
		idle(0);
	}

	private static void pointers(Activity a, int action, long down, float... xy) {
		// xy holds one x, y pair per pointer, and pointer ids follow the order of the pairs.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// No meta or button state, a precision of 1 on both axes, device 0, no edge flags and no
		// flags, from a touchscreen source. The event time is always 50 ms after the down time.
		a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, action, n, props, coords,
				0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	@Test
	public void pinchZoomsWithoutDealingOrTurning() throws Exception {
		// Layout 2 is Celtic Cross. The show button deals nothing until the table is tapped.
		DisplayTarotLayout d = open(2, R.id.showLayout).get();
		Tarot tarot = (Tarot) d.getApplication();
		// A tap near the table's top-left corner deals the first card face down.
		tap(d, R.id.container, 0.02f, 0.02f);
		// The face-down back of hand position 0, measured before the zoom.
		int width = d.findViewById(DisplayTarotLayout.ID_OFFSET_BACK).getWidth();
		// first finger on the face-down card: it stays face down, and the next tap on the table deals
		pinch(d, DisplayTarotLayout.ID_OFFSET_BACK, 0.5f, 0.5f);
		assertTrue(d.findViewById(DisplayTarotLayout.ID_OFFSET_BACK).getWidth() > width);
		assertFalse(tarot.getCardList().get(tarot.getHand().get(0)).isVisible());
		tap(d, R.id.container, 0.02f, 0.02f);
		// Two cards in hand shows the pinch neither dealt a card nor used up the next table tap.
		assertEquals(2, tarot.getHand().size());
		assertFalse(tarot.getCardList().get(tarot.getHand().get(0)).isVisible());
		// first finger on the table
		pinch(d, R.id.container, 0.5f, 0.8f);
		// A pinch that starts on the table deals nothing either.
		assertEquals(2, tarot.getHand().size());
	}

	@Test
	public void drawerOfHistoryReadingShowsClientAfterPinch() throws Exception {
		EnterTarot main = AppStart.start().get();
		Tarot tarot = (Tarot) main.getApplication();
		// A saved reading of two cards in the Three Cards layout, for the history list to open.
		tarot.getmDbHelper().createReading(new Reading("Ann", "Love?", "Soon",
				new ArrayList<String>(Arrays.asList("00", "01")), "threecards", "Three Cards"));
		main.findViewById(R.id.showHistory).performClick();
		ReadingsList list = Robolectric.buildActivity(ReadingsList.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Tapping the first row starts DisplayTarotLayout for that reading.
		shadowOf(list.getListView()).performItemClick(0);
		DisplayTarotLayout d = Robolectric.buildActivity(DisplayTarotLayout.class, shadowOf(list).getNextStartedActivity()).setup().get();
		idle(0);
		// The drawer's handle must still answer a tap after a pinch on the table.
		pinch(d, R.id.container, 0.5f, 0.8f);
		tap(d, R.id.handle, 0.5f, 0.5f);
		// Two seconds let the drawer's opening animation end before isOpened is read.
		idle(2000);
		assertTrue(((SlidingDrawer) d.findViewById(R.id.drawer)).isOpened());
		assertEquals("Ann", ((TextView) d.findViewById(R.id.drawerClientName)).getText().toString());
	}

	@Test
	public void tableTapsDealTurnAndOpenCards() throws Exception {
		ActivityController<DisplayTarotLayout> c = open(1, R.id.showLayout);
		DisplayTarotLayout d = c.get();
		Tarot tarot = (Tarot) d.getApplication();
		// Opened without dealing, the screen first shows the tap hint.
		assertEquals(d.getString(R.string.toast_tap), ShadowToast.getTextOfLatestToast());
		tap(d, R.id.container, 0.02f, 0.02f);
		// A dealt card gets a frame view at ID_OFFSET_FRAME plus its hand position.
		assertNotNull(d.findViewById(DisplayTarotLayout.ID_OFFSET_FRAME));
		// pausing autosaves the hand
		c.pause();
		// The autosave is looked up by the reading title taken from auto_save_reading.
		Reading saved = tarot.getmDbHelper().getLastAutoSaved(d.getString(R.string.auto_save_reading));
		assertEquals(tarot.getCardsInHand(), saved.getCardsList());
		c.resume();
		tap(d, R.id.container, 0.02f, 0.02f);
		tap(d, R.id.container, 0.02f, 0.02f);
		// The third card's frame sits at offset 2.
		assertNotNull(d.findViewById(DisplayTarotLayout.ID_OFFSET_FRAME + 2));
		tap(d, R.id.container, 0.02f, 0.02f);
		// A fourth tap on a full three-card layout deals nothing and only shows the toast.
		assertEquals(d.getString(R.string.toast_layout_full), ShadowToast.getTextOfLatestToast());
		assertEquals(3, tarot.getHand().size());

		// a face-down card turns: FlipCard shows its front once a frame is drawn
		Card second = tarot.getCardList().get(tarot.getHand().get(1));
		assertFalse(second.isVisible());
		tap(d, DisplayTarotLayout.ID_OFFSET_BACK + 1, 0.5f, 0.5f);
		assertTrue(second.isVisible());
		// After the flip, the front view, whose id is hand position 1, shows and the back view is
		// gone.
		assertEquals(View.VISIBLE, d.findViewById(1).getVisibility());
		assertEquals(View.GONE, d.findViewById(DisplayTarotLayout.ID_OFFSET_BACK + 1).getVisibility());
		// a face-up card opens the hand gallery on its position
		tap(d, 1, 0.5f, 0.5f);
		Intent gallery = shadowOf(d).getNextStartedActivity();
		assertEquals(CardHandGallery.class.getName(), gallery.getComponent().getClassName());
		// The position extra carries the tapped card's hand index.
		assertEquals(1, gallery.getIntExtra("position", -1));
	}

	@Test
	public void backAsksToSaveAndDrawerShowsSavedReading() throws Exception {
		// Layout 0 is One Card, dealt as the screen opens.
		DisplayTarotLayout d = open(0, R.id.dealForLayout).get();
		d.onBackPressed();
		// Back on an unsaved reading shows a prompt instead of finishing.
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		// Agreeing to save starts the reading editor.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(EditReading.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());

		// save through the menu's editor, then open the drawer by its handle
		d.onOptionsItemSelected(new RoboMenuItem(R.id.edit_reading_item2));
		Intent edit = shadowOf(d).getNextStartedActivity();
		// The editor is built from the same Intent, so its result can be handed back through
		// receiveResult.
		EditReading editor = Robolectric.buildActivity(EditReading.class, edit).setup().get();
		((TextView) editor.findViewById(R.id.clientNameEdit)).setText("Ann");
		((TextView) editor.findViewById(R.id.title)).setText("Which way?");
		((TextView) editor.findViewById(R.id.body)).setText("Go north.");
		editor.findViewById(R.id.confirm).performClick();
		// Delivers the editor's result code and data as if it had finished; after that the drawer
		// must be visible.
		shadowOf(d).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		SlidingDrawer drawer = (SlidingDrawer) d.findViewById(R.id.drawer);
		assertEquals(View.VISIBLE, drawer.getVisibility());
		tap(d, R.id.handle, 0.5f, 0.5f);
		idle(2000);
		assertTrue(drawer.isOpened());
		assertEquals("Ann", ((TextView) d.findViewById(R.id.drawerClientName)).getText().toString());
		assertEquals("Which way?", ((TextView) d.findViewById(R.id.drawerTitle)).getText().toString());
		assertEquals("Go north.", ((TextView) d.findViewById(R.id.drawerBody)).getText().toString());
	}

	@Test
	public void celticCrossKeepsSixthOnFaceDown() throws Exception {
		// Celtic Cross dealt at once, with ten cards.
		DisplayTarotLayout d = open(2, R.id.dealForLayout).get();
		Tarot tarot = (Tarot) d.getApplication();
		d.onOptionsItemSelected(new RoboMenuItem(R.id.all_card_revealed_item2));
		// Three seconds let the flip animations end.
		idle(3000);
		for (int i = 0; i < 10; i++) {
			// Only hand positions 0 to 4 turn. Positions 5 to 9 stay face down, with their fronts
			// gone.
			assertEquals(i < 5, tarot.getCardList().get(tarot.getHand().get(i)).isVisible());
			assertEquals(i < 5 ? View.VISIBLE : View.GONE, d.findViewById(i).getVisibility());
		}
		// Cleared, so the latest toast afterwards can only come from the tap.
		ShadowToast.reset();
		tap(d, DisplayTarotLayout.ID_OFFSET_BACK + 5, 0.5f, 0.5f);
		// Tapping the face-down sixth card shows lite_message and leaves it face down.
		assertEquals(d.getString(R.string.lite_message), ShadowToast.getTextOfLatestToast());
		assertFalse(tarot.getCardList().get(tarot.getHand().get(5)).isVisible());
	}

	@Test
	public void cardRightOfTheDeclaredColumnStaysOnScreen() throws Exception {
		// One position at column x and row 0 with sequence number n, filled in by String.format.
		String pos = "<position_info><x>%d.0</x><y>0.0</y><rotation>0.0</rotation><sequence_num>%d</sequence_num></position_info>";
		// Overwrites the custom layouts file with one layout, Wide, which declares one column and
		// one row but has positions at x 0 and x 1. The second position therefore lies past the
		// declared column.
		Files.write(((Tarot) RuntimeEnvironment.getApplication()).getCustomLayouts().toPath(), ("<layouts><layout><id>wide</id>"
				+ "<internal>No</internal><name>Wide</name><rows>1.0</rows><columns>1.0</columns>"
				+ String.format(pos, 0, 0) + String.format(pos, 1, 1) + "</layout></layouts>").getBytes("UTF-8"));
		// Spinner position 3 is the custom layout, listed after the three built-in ones.
		DisplayTarotLayout d = open(3, R.id.dealForLayout).get();
		idle(3000);
		int width = d.getResources().getDisplayMetrics().widthPixels;
		View first = d.findViewById(DisplayTarotLayout.ID_OFFSET_FRAME), second = d.findViewById(DisplayTarotLayout.ID_OFFSET_FRAME + 1);
		// Left plus right is twice a view's centre x. The first card's centre must be right of the
		// screen's left edge, and the second card's centre left of its right edge.
		assertTrue(first.getLeft() + first.getRight() > 0);
		assertTrue(second.getLeft() + second.getRight() < 2 * width);
	}

	@Test
	public void freshProcessRestoresAutosavedHandWithReversedCard() {
		// No activity has run yet, which stands for a freshly started process.
		Tarot tarot = (Tarot) RuntimeEnvironment.getApplication();
		// An autosave holding three cards, the second with an :R suffix, plus an entry X9.
		tarot.getmDbHelper().createReading(new Reading("Me", tarot.getString(R.string.auto_save_reading), "",
				new ArrayList<String>(Arrays.asList("00", "01:R", "02", "X9")), "threecards", "Three Cards"));
		// the Intent DealTarot started before the process died
		Intent intent = new Intent(tarot, DisplayTarotLayout.class)
				.putExtra("index", 1).putExtra("animation", true).putExtra("saved", false);
		// The saved extra is false and no hand is dealt, so the screen restores the autosave
		// instead of finishing.
		DisplayTarotLayout d = Robolectric.buildActivity(DisplayTarotLayout.class, intent).setup().get();
		assertFalse(d.isFinishing());
		assertEquals(tarot.getString(R.string.restored_reading), ShadowToast.getTextOfLatestToast());
		// X9 is not kept in the hand, while 01:R keeps its suffix.
		assertEquals(Arrays.asList("00", "01:R", "02"), tarot.getCardsInHand());
		// 78 cards minus the three restored to the hand.
		assertEquals(75, tarot.getDeck().size());
		assertNotNull(d.findViewById(DisplayTarotLayout.ID_OFFSET_FRAME + 2));
	}
}

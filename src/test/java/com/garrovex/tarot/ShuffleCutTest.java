/*
 * Tests the screens opened from DealTarot that change the deck kept by Tarot as a list of 78 card
 * indices: shuffle on the table, shake shuffle and cut. A fresh deck equals sortedDeck (0 to 77),
 * which is the baseline for "not shuffled". open clicks an entry, builds the screen it starts and
 * idles the looper. shakeOn switches shake shuffling on and registers a shadow accelerometer
 * before the app starts. readings and the shake test then push timestamped events to the listeners
 * through ShadowSensorManager.
 */
package com.garrovex.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShuffleCutTest {
	private Tarot tarot;

	private DealTarot dealTarot() throws Exception {
		EnterTarot main = AppStart.start().get();
		tarot = (Tarot) main.getApplication();
		main.findViewById(R.id.dealTarot).performClick();
		return Robolectric.buildActivity(DealTarot.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static <T extends Activity> T open(Activity from, int entry, Class<T> screen) {
		from.findViewById(entry).performClick();
		T a = Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static void touch(Activity a, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are equal; the event goes straight to the activity.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private List<Integer> sortedDeck() {
		List<Integer> sorted = new ArrayList<Integer>();
		for (int i = 0; i < 78; i++) sorted.add(i);
		return sorted;
	}

	@Test
	public void tapShufflesAndSpreadTableOrderBecomesDeck() throws Exception {
		DealTarot deal = dealTarot();
		ShuffleOnTable shuffle = open(deal, R.id.shuffleDeck, ShuffleOnTable.class);
		assertEquals(sortedDeck(), tarot.getDeck());
		touch(shuffle, MotionEvent.ACTION_DOWN, 160, 250);
		touch(shuffle, MotionEvent.ACTION_UP, 160, 250);
		assertNotEquals(sortedDeck(), tarot.getDeck());
		// A set of 78 proves the shuffle only reordered the deck, with no card lost or duplicated.
		assertEquals(78, new HashSet<Integer>(tarot.getDeck()).size());
		// Runs the looper for two seconds so the shuffle animation is over before the spread.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the shuffle animation ends

		shuffle.findViewById(R.id.buttonSpreadShuffle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup table = (ViewGroup) shuffle.findViewById(R.id.container);
		// The spread lays all 78 cards on the table as children.
		assertEquals(78, table.getChildCount());
		// a finger drags the card in the middle of the spiral (and the cards above it) 50 px right, 100 px down
		View card = table.getChildAt(0);
		int[] at = new int[2];
		card.getLocationInWindow(at);
		int left = card.getLeft(), top = card.getTop();
		// Presses 5 px inside the card, then moves in six steps of (10, 20) px, idling after each,
		// to a total of (50, 100).
		touch(shuffle, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5);
		for (int k = 0; k <= 5; k++) {
			touch(shuffle, MotionEvent.ACTION_MOVE, at[0] + 5 + 10 * k, at[1] + 5 + 20 * k);
			shadowOf(Looper.getMainLooper()).idle();
		}
		touch(shuffle, MotionEvent.ACTION_UP, at[0] + 55, at[1] + 105);
		assertEquals(left + 50, card.getLeft());
		assertEquals(top + 100, card.getTop());

		List<Integer> onTable = new ArrayList<Integer>();
		// Child ids are card indices, so the table's child order is the order the deck should
		// take.
		for (int i = 0; i < table.getChildCount(); i++) onTable.add(table.getChildAt(i).getId());
		shuffle.findViewById(R.id.buttonUseDeck).performClick();
		assertEquals(onTable, tarot.getDeck());
		assertEquals(shuffle.getString(R.string.toast_using_manually_shuffled_deck), ShadowToast.getTextOfLatestToast());
		assertTrue(shuffle.isFinishing());
	}

	private Sensor accelerometer;
	private ShadowSensorManager sensors;

	/** Shake shuffling on, with an accelerometer, and DealTarot open. */
	private DealTarot shakeOn() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("shuffle_shake", true).commit();
		// Registered before dealTarot so the screens find an accelerometer when they start.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(accelerometer);
		return dealTarot();
	}

	/** The same reading every 0.5 s for 5 s. */
	private void readings(float x, float y, float z) {
		// Eleven events at t = 0 to 5000 ms. Timestamps are in nanoseconds: 1 s plus t ×
		// 1,000,000.
		for (long t = 0; t <= 5000; t += 500) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { x, y, z }).setTimestamp(1000000000L + t * 1000000L).build());
		}
	}

	@Test
	public void eachShakeShufflesOnceWithItsOwnReadings() throws Exception {
		DealTarot deal = shakeOn();
		List<List<Integer>> orders = new ArrayList<List<Integer>>();
		for (float shake : new float[] { 1f, 2f }) {
			ShuffleOnTable shuffle = open(deal, R.id.shuffleDeck, ShuffleOnTable.class);
			// readings every 0.5 s: the first one more than 2 s after the start (2.5 s) shuffles, later ones do not
			List<Integer> shuffled = null;
			for (long t = 0; t <= 5000; t += 500) {
				// Each screen opens on a sorted deck. Events up to t = 2500 are checked against
				// sorted before being sent; from t = 3000 on, the deck must match the order
				// captured after the 2.5 s event.
				assertEquals(t <= 2500 ? sortedDeck() : shuffled, tarot.getDeck());
				sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
						.setValues(new float[] { shake * 10f + t / 100f, -3f, 9.8f }).setTimestamp(1000000000L + t * 1000000L).build());
				if (t == 2500) shuffled = new ArrayList<Integer>(tarot.getDeck());
			}
			assertNotEquals(sortedDeck(), shuffled);
			assertEquals(shuffle.getString(R.string.toast_shuffled_by_shake), ShadowToast.getTextOfLatestToast());
			orders.add(shuffled);
		}
		// Different readings in the two rounds give different orders.
		assertNotEquals(orders.get(0), orders.get(1));
	}

	@Test
	public void phoneAtRestOrSpreadTableIsNotShuffledByTheSensor() throws Exception {
		ShuffleOnTable shuffle = open(shakeOn(), R.id.shuffleDeck, ShuffleOnTable.class);
		// Only gravity on z, as for a phone at rest, which does not shuffle.
		readings(0f, 0f, SensorManager.GRAVITY_EARTH);
		assertEquals(sortedDeck(), tarot.getDeck());
		shuffle.findViewById(R.id.buttonSpreadShuffle).performClick();
		// Strong readings after the spread leave the deck unchanged and the 78 cards on the table.
		readings(15f, -3f, 9.8f);
		assertEquals(sortedDeck(), tarot.getDeck());
		assertEquals(78, ((ViewGroup) shuffle.findViewById(R.id.container)).getChildCount());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void unreadableCardImagesInExtraCardsFolder() throws Exception {
		File cards = new File(RuntimeEnvironment.getApplication().getFilesDir(), "extra/cards");
		cards.mkdirs();
		// Card image files with non-image content; extra_cards points at their parent folder,
		// "extra".
		Files.write(new File(cards, "cardBack.png").toPath(), "not an image".getBytes());
		Files.write(new File(cards, "card_deck_split.png").toPath(), "not an image".getBytes());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("extra_cards", cards.getParent()).commit();
		DealTarot deal = dealTarot();
		CreateTarotLayout editor = open(deal, R.id.createLayout, CreateTarotLayout.class);
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.deal_another_item4));
		// Each screen still builds its card views despite the unreadable images.
		assertNotNull(editor.findViewById(0));
		CutDeck cut = open(deal, R.id.cutDeck, CutDeck.class);
		assertFalse(cut.isFinishing());
		assertNotNull(cut.findViewById(11));
		ShuffleOnTable shuffle = open(deal, R.id.shuffleDeck, ShuffleOnTable.class);
		shuffle.findViewById(R.id.buttonSpreadShuffle).performClick();
		assertEquals(78, ((ViewGroup) shuffle.findViewById(R.id.container)).getChildCount());
	}

	@Test
	public void cutAtLabelNMovesTopNCardsToBottom() throws Exception {
		DealTarot deal = dealTarot();
		CutDeck cut = open(deal, R.id.cutDeck, CutDeck.class);
		List<Integer> before = new ArrayList<Integer>(tarot.getDeck());
		touch(cut, MotionEvent.ACTION_DOWN, 160, 150);
		touch(cut, MotionEvent.ACTION_MOVE, 160, 250);
		// A 100 px drag down on the cut screen; the label then shows the cut point n, which must
		// lie between 2 and 76.
		touch(cut, MotionEvent.ACTION_UP, 160, 250);
		int n = Integer.parseInt(((TextView) cut.findViewById(R.id.cutPoint)).getText().toString());
		assertTrue(n > 1 && n < 77);
		cut.findViewById(R.id.buttonUseDeck).performClick();
		// The top n cards move to the bottom, e.g. n = 30 gives before[30..77] followed by
		// before[0..29].
		List<Integer> expected = new ArrayList<Integer>(before.subList(n, 78));
		expected.addAll(before.subList(0, n));
		assertEquals(expected, tarot.getDeck());
		assertTrue(cut.isFinishing());
	}
}

/*
 * Starts the app through AppStart and checks that the splash screen finishes and the main menu
 * shows with the application set up: a full 78-card deck, layouts loaded with One Card first, the
 * title, and five visible entries with their texts. It then picks the About, Help and Preferences
 * options items and checks the Intent each one starts.
 */
package com.garrovex.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class EnterTarotTest {
	@Test
	public void startShowsInitialisedMainMenu() throws Exception {
		EnterTarot main = AppStart.start().get();
		Tarot tarot = (Tarot) main.getApplication();
		// AppStart keeps the splash activity it passed through, so the test can check it is
		// finishing.
		assertTrue(AppStart.splash.isFinishing());
		assertEquals(78, tarot.getNumOfCards());
		assertEquals(78, tarot.getDeck().size());
		assertEquals("One Card", tarot.getLayoutNamesSeq()[0]);
		assertEquals("Tarot Lite", ((TextView) main.findViewById(R.id.tv)).getText().toString());
		int[] entries = { R.id.cardOfday, R.id.dealTarot, R.id.showHistory, R.id.list_of_cards_main, R.id.layout_manager_main };
		String[] texts = { "Card of the day", "Deal a reading", "History of readings", "List of cards", "Layout manager" };
		// entries and texts are parallel arrays matched by index.
		for (int i = 0; i < entries.length; i++) {
			TextView tv = (TextView) main.findViewById(entries[i]);
			assertEquals(View.VISIBLE, tv.getVisibility());
			assertEquals(texts[i], tv.getText().toString());
		}

		// the options menu opens About, Help and Preferences
		main.onOptionsItemSelected(new RoboMenuItem(R.id.showAbout));
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals("file:///android_asset/www/about.html", about.getStringExtra("url"));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.showHelp));
		// Help's url comes from the application, unlike the fixed asset path About uses.
		assertEquals(tarot.getHelp(), shadowOf(main).getNextStartedActivity().getStringExtra("url"));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.prefs_main));
		assertEquals(TarotPreferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}

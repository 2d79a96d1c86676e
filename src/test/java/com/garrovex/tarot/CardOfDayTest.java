/*
 * Tests the card of the day against the database. The test stores two old card-of-the-day
 * readings, taps the main menu entry twice, and each time checks what was stored and what the
 * started hand gallery shows. The checks are that the tap stores exactly one reading dated today,
 * removes readings older than the keep period and keeps newer ones. A second tap must reuse the
 * stored card.
 */
package com.garrovex.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardOfDayTest {
	/**
	 * One day in milliseconds, used both for the ages of the stored rows and for the search
	 * window.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Test
	public void oneStoredCardPerDayShownInHandGallery() throws Exception {
		EnterTarot main = AppStart.start().get();
		Tarot tarot = (Tarot) main.getApplication();
		TarotDbAdapter db = tarot.getmDbHelper();
		String quest = main.getString(R.string.card_of_day);
		// card-of-the-day rows from 10 days ago (beyond keep_cardofday, 7 days) and 3 days ago
		long now = System.currentTimeMillis();
		Reading old = db.createReading(new Reading(now - 10 * DAY, "", quest, "", "00", "cardofday", ""));
		Reading recent = db.createReading(new Reading(now - 3 * DAY, "", quest, "", "01", "cardofday", ""));

		main.findViewById(R.id.cardOfday).performClick();
		ArrayList<Reading> today = todays(db, quest, now);
		assertEquals(1, today.size());
		Reading r = today.get(0);
		// The stored reading holds a single card entry, with the card id before the first colon,
		// and its layout field is the card_of_day_id string.
		assertEquals(main.getString(R.string.card_of_day_id), r.getLayout());
		assertEquals(1, r.getCardsList().size());
		assertNull(db.getReadingByReadingId(old.getReadingId()));
		// The 10-day-old row is gone and the 3-day-old one remains.
		assertNotNull(db.getReadingByReadingId(recent.getReadingId()));
		Card card = tarot.getCardById(r.getCardsList().get(0).split(":")[0]);
		assertShows(main, card);

		// the second tap the same day shows the same card and stores nothing new
		main.findViewById(R.id.cardOfday).performClick();
		assertEquals(1, todays(db, quest, now).size());
		assertShows(main, card);
	}

	/**
	 * Finds readings dated within a day either side of now whose question is the card-of-the-day
	 * text; both seeded rows lie outside this window.
	 */
	private static ArrayList<Reading> todays(TarotDbAdapter db, String quest, long now) {
		ArrayList<Reading> rows = new ArrayList<Reading>();
		for (Reading r : db.getReadingsByDate(now - DAY, now + DAY, "")) {
			if (quest.equals(r.getQuestion())) rows.add(r);
		}
		return rows;
	}

	/**
	 * Consumes the next started activity, so each call checks the intent from the latest tap. The
	 * gallery must show the card's name and the fixed card-of-the-day meaning.
	 */
	private static void assertShows(EnterTarot main, Card card) {
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(CardHandGallery.class.getName(), intent.getComponent().getClassName());
		CardHandGallery gallery = Robolectric.buildActivity(CardHandGallery.class, intent).setup().get();
		assertEquals(card.getCardName(), ((TextView) gallery.findViewById(R.id.card_name)).getText().toString());
		assertEquals("The card of the day: a theme to keep in mind today.",
				((TextView) gallery.findViewById(R.id.layout_pos_meaning)).getText().toString());
	}
}

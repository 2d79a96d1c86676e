/*
 * Checks that each setting changed on TarotPreferences reaches the Tarot application at once. Each
 * step sets a preference through its widget and reads the matching getter, with no restart in
 * between. The assertions show the conversions: a font-size percent becomes a factor, day counts
 * become milliseconds, and a subset choice becomes a card type and deck size. The second test
 * checks that a non-numeric entry brings a toast and puts the default value back.
 */
package com.garrovex.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000. The long literal keeps products
	 * such as 30 * DAY from overflowing int.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Test
	public void everySettingReachesTarot() throws Exception {
		TarotPreferences prefs = Robolectric.setupActivity(TarotPreferences.class);
		Tarot tarot = (Tarot) prefs.getApplication();
		((EditTextPreference) prefs.findPreference("font_size")).setText("150");
		// "150" percent becomes the factor 1.5.
		assertEquals(1.5f, tarot.getFontSize(), 0.001f);
		((EditTextPreference) prefs.findPreference("card_reversed_perc")).setText("25");
		assertEquals(25f, tarot.getCardOrientationProb(), 0.001f);
		((EditTextPreference) prefs.findPreference("keep_cardofday")).setText("2");
		// Two days become 2 × 86,400,000 = 172,800,000 ms.
		assertEquals(2 * DAY, tarot.getKeepCardOfDay());
		((EditTextPreference) prefs.findPreference("keep_history")).setText("30");
		assertEquals(30 * DAY, tarot.getKeepHistory());
		((EditTextPreference) prefs.findPreference("data_path")).setText("/tmp/tarot-data");
		assertEquals("/tmp/tarot-data", tarot.getDataPath());
		for (String key : new String[] { "shuffle_shake", "haptic_feedback", "enable_sound" }) {
			((CheckBoxPreference) prefs.findPreference(key)).setChecked(true);
		}
		((CheckBoxPreference) prefs.findPreference("auto_save_reading")).setChecked(false);
		assertTrue(tarot.isShuffleOnShake() && tarot.isHapticFeedback() && tarot.isEnableSound());
		assertFalse(tarot.isAutoSaveReading());
		((ListPreference) prefs.findPreference("preferred_card_subset")).setValue("1");
		// Subset value "1" selects MAJOR_A, and the deck shrinks to its 22 cards.
		assertEquals(Tarot.CardType.MAJOR_A, tarot.getCurrentCardType());
		assertEquals(22, tarot.getDeck().size());
		((ListPreference) prefs.findPreference("preferred_layout")).setValue("1");
		assertEquals(1, tarot.getSelectedLayoutIdx());
		// Writes a one-layout file into a folder. Pointing extra_layouts at that folder loads
		// "wide", which is then found through the id-to-index map.
		File extra = new File(prefs.getFilesDir(), "extra");
		extra.mkdirs();
		try (FileWriter w = new FileWriter(new File(extra, "mine.xml"))) {
			w.write("<layouts><layout id=\"wide\" name=\"Wide\" rows=\"2\" columns=\"4\"/></layouts>");
		}
		((EditTextPreference) prefs.findPreference("extra_layouts")).setText(extra.getPath());
		TLayout wide = tarot.getTarotLayouts().get(tarot.getLayoutHashMap().get("wide"));
		assertEquals(2f, wide.getRows(), 0f);
		assertEquals(4f, wide.getColumns(), 0f);
		((EditTextPreference) prefs.findPreference("extra_sounds")).setText("/tmp/tarot-sounds");
		assertEquals("/tmp/tarot-sounds", tarot.getExtraSounds());
	}

	@Test
	public void nonNumberShowsToastAndPutsDefaultBack() {
		TarotPreferences prefs = Robolectric.setupActivity(TarotPreferences.class);
		Tarot tarot = (Tarot) prefs.getApplication();
		EditTextPreference keep = (EditTextPreference) prefs.findPreference("keep_cardofday");
		// Sets "2" first so that putting "7" back is a visible change.
		keep.setText("2");
		keep.setText("many");
		assertEquals(prefs.getString(R.string.toast_number_format), ShadowToast.getTextOfLatestToast());
		// The stored text is the default "7", which Tarot reads as 7 days.
		assertEquals("7", keep.getSharedPreferences().getString("keep_cardofday", null));
		assertEquals(7 * DAY, tarot.getKeepCardOfDay());
	}
}

/*
 * Builds a settings screen in code and keeps the shared Tarot application object in step with it.
 * onCreate fetches that object, has it check its init state, builds two categories of list,
 * checkbox and text preferences whose defaults come from it, and fills each summary. Every later
 * change to a stored key reaches onSharedPreferenceChanged. That method refreshes the changed
 * preference's summary and then either re-runs initTarot or parses the new value and pushes it
 * through a setter. The listener is registered in onCreate and onResume and removed in onPause.
 */
package com.garrovex.tarot;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import android.widget.Toast;

public class TarotPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Application object cast in onCreate. Every default shown here is read from it and every
	 * change is written to it, so it must be set before the hierarchy is built.
	 */
	private Tarot tarot;

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// findPreference gives null for a key not on this screen, such as layout_manager;
		// updatePrefSummary then does nothing, because null fails both of its instanceof checks.
		updatePrefSummary(findPreference(key));
		// Keys that change which cards, layouts or sounds are used all re-run initTarot. The flags
		// and numbers further down go straight to single setters instead.
		if (key.equals("extra_cards")) {
			tarot.initTarot();
		} else if (key.equals("extra_layouts")) {
			tarot.initTarot();
		} else if (key.equals("extra_sounds")) {
			tarot.initTarot();
		} else if (key.equals("layout_manager")) {
			tarot.initTarot();
		} else if (key.equals("preferred_layout")) {
			tarot.initTarot();
		} else if (key.equals("preferred_card_subset")) {
			tarot.initTarot();
		} else if (key.equals("auto_save_reading")) {
			// The fallback passed to getBoolean is tarot's current value, so a missing key leaves
			// the setting as it was.
			tarot.setAutoSaveReading(sharedPreferences.getBoolean("auto_save_reading", tarot.isAutoSaveReading()));
		} else if (key.equals("haptic_feedback")) {
			tarot.setHapticFeedback(sharedPreferences.getBoolean("haptic_feedback", tarot.isHapticFeedback()));
		} else if (key.equals("enable_sound")) {
			tarot.setEnableSound(sharedPreferences.getBoolean("enable_sound", tarot.isEnableSound()));
		} else if (key.equals("shuffle_shake")) {
			tarot.setShuffleOnShake(sharedPreferences.getBoolean("shuffle_shake", tarot.isShuffleOnShake()));
		} else if (key.equals("data_path")) {
			tarot.setDataPath(sharedPreferences.getString("data_path", tarot.getDataPath()));
		} else if (key.equals("keep_cardofday")) {
			// Days are stored as text and converted to milliseconds. Empty text falls back to
			// seven days, at 86400000 ms per day, which is 604800000 ms. Text of "1.5" becomes
			// 1.5*24*60*60*1000 = 129600000 ms; fractions are allowed because the text is parsed
			// as a float.
			String cardOfDayDays = sharedPreferences.getString("keep_cardofday", "7");
			if (cardOfDayDays == null || cardOfDayDays.equals("")) {
				tarot.setKeepCardOfDay(86400000*7);
			} else {
				try {
					float fcardOfDayDays = Float.parseFloat(cardOfDayDays);
					tarot.setKeepCardOfDay((long)(fcardOfDayDays*24*60*60*1000));
				} catch (NumberFormatException e) {
					// Unparsable text is replaced by the default and committed. The commit changes
					// the stored value, so this listener runs again for the same key and applies
					// the default through the parse branch. The user is also shown a toast.
					sharedPreferences.edit().putString("keep_cardofday", "7").commit();
					Toast.makeText(this, R.string.toast_number_format, Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		} else if (key.equals("keep_history")) {
			// Same conversion as the card-of-day value, with a fourteen-day default; "2" gives
			// 172800000 ms.
			String historyDays= sharedPreferences.getString("keep_history", "14");
			if (historyDays == null || historyDays.equals("")) {
				tarot.setKeepHistory(86400000*14);
			} else {
				try {
					float fhistoryDays = Float.parseFloat(historyDays);
					tarot.setKeepHistory((long)(fhistoryDays*24*60*60*1000));
				} catch (NumberFormatException e) {
					sharedPreferences.edit().putString("keep_history", "14").commit();
					Toast.makeText(this, R.string.toast_number_format, Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		} else if (key.equals("font_size")) {
			// Font size is entered as a percentage and held by tarot as a factor: "150" becomes
			// 1.5, and empty text gives 1.
			String fontSize= sharedPreferences.getString("font_size", "100");
			if (fontSize == null || fontSize.equals("")) {
				tarot.setFontSize(1);
			} else {
				try {
					float ffontSize = Float.parseFloat(fontSize);
					tarot.setFontSize(ffontSize / 100);
				} catch (NumberFormatException e) {
					sharedPreferences.edit().putString("font_size", "100").commit();
					Toast.makeText(this, R.string.toast_number_format, Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		} else if (key.equals("card_reversed_perc")) {
			// Unlike the font size, this number goes to setCardOrientationProb without scaling, so
			// "25" arrives as 25.0 and empty text as 0.
			String cardReversedPerc= sharedPreferences.getString("card_reversed_perc", "0");
			if (cardReversedPerc == null || cardReversedPerc.equals("")) {
				tarot.setCardOrientationProb(0f);
			} else {
				try {
					float fcardReversedPerc = Float.parseFloat(cardReversedPerc);
					tarot.setCardOrientationProb(fcardReversedPerc);
				} catch (NumberFormatException e) {
					sharedPreferences.edit().putString("card_reversed_perc", "0").commit();
					Toast.makeText(this, R.string.toast_number_format, Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		// Must come before createPreferenceHierarchy, which reads defaults and list values from
		// tarot.
		tarot = (Tarot)getApplication();
		tarot.checkInitState();
	    setPreferenceScreen(createPreferenceHierarchy());
		// Registered after setPreferenceScreen because getPreferenceScreen has nothing to return
		// until then.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// Only the root's direct children are visited here, and each is a category; initSummary
		// goes one level down into it.
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			initSummary(getPreferenceScreen().getPreference(i));
		}
	}

	/**
	 * Keys set here must match the strings tested in onSharedPreferenceChanged; otherwise a change
	 * is stored but never applied to tarot.
	 */
	private PreferenceScreen createPreferenceHierarchy() {
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		PreferenceCategory pc1 = new PreferenceCategory(this);
		pc1.setTitle(R.string.pref_cat1);
		root.addPreference(pc1);
		ListPreference listPref2 = new ListPreference(this);
		listPref2.setEntries(R.array.card_type_array);
		// Labels come from a resource array while stored values come from tarot, so both sequences
		// must have the same length and order for getEntry to find the right label.
		listPref2.setEntryValues(tarot.getCardTypeSeq());
		listPref2.setDialogTitle(R.string.preferred_card_subset);
		listPref2.setKey("preferred_card_subset");
		listPref2.setTitle(R.string.preferred_card_subset);
		pc1.addPreference(listPref2);
		ListPreference listPref = new ListPreference(this);
		// Both sequences come from tarot and must line up index by index, since getEntry maps the
		// stored value back to its name for the summary.
		listPref.setEntries(tarot.getLayoutNamesSeq());
		listPref.setEntryValues(tarot.getLayoutValsSeq());
		listPref.setDialogTitle(R.string.preferred_layout);
		listPref.setKey("preferred_layout");
		listPref.setTitle(R.string.preferred_layout);
		pc1.addPreference(listPref);
		CheckBoxPreference togglePref = new CheckBoxPreference(this);
	    togglePref.setKey("shuffle_shake");
	    togglePref.setTitle(R.string.shuffle_shake_prefs);
	    pc1.addPreference(togglePref);
		CheckBoxPreference hapticFeedback = new CheckBoxPreference(this);
	    hapticFeedback.setKey("haptic_feedback");
	    hapticFeedback.setTitle(R.string.haptic_feedback);
	    pc1.addPreference(hapticFeedback);
		CheckBoxPreference autoSave = new CheckBoxPreference(this);
	    autoSave.setKey("auto_save_reading");
	    autoSave.setTitle(R.string.pref_auto_save_reading);
	    autoSave.setDefaultValue(tarot.isAutoSaveReading());
	    autoSave.setSummary(R.string.pref_auto_save_reading_message);
	    pc1.addPreference(autoSave);
		CheckBoxPreference enableSound = new CheckBoxPreference(this);
	    enableSound.setKey("enable_sound");
	    enableSound.setTitle(R.string.pref_enable_sound);
	    enableSound.setDefaultValue(tarot.isEnableSound());
	    enableSound.setSummary(R.string.pref_enable_sound_message);
	    pc1.addPreference(enableSound);
		PreferenceCategory pc2 = new PreferenceCategory(this);
		pc2.setTitle(R.string.pref_cat2);
		root.addPreference(pc2);
		EditTextPreference pathToData = new EditTextPreference(this);
		pathToData.setDialogTitle(R.string.pref_path_to_data);
		pathToData.setKey("data_path");
		pathToData.setTitle(R.string.pref_path_to_data);
		pathToData.setSummary(R.string.pref_path_to_data_message);
		
		// Seeds the text with tarot's current data path only when no text is held yet, so a stored
		// path is not overwritten.
		if (pathToData.getText() == null) {
			pathToData.setText(tarot.getDataPath());
		}
		pc2.addPreference(pathToData);
		EditTextPreference pathToCards = new EditTextPreference(this);
		pathToCards.setDialogTitle(R.string.path_to_cards_prefs);
		pathToCards.setKey("extra_cards");
		pathToCards.setTitle(R.string.path_to_cards_prefs);
		pathToCards.setDefaultValue(tarot.getExtraCards());
		pathToCards.setSummary(R.string.path_to_cards_message_prefs);
		pc2.addPreference(pathToCards);
		EditTextPreference pathToLayouts = new EditTextPreference(this);
		pathToLayouts.setDialogTitle(R.string.path_to_layouts_prefs);
		pathToLayouts.setKey("extra_layouts");
		pathToLayouts.setDefaultValue(tarot.getExtraLayouts());
		pathToLayouts.setTitle(R.string.path_to_layouts_prefs);
		pathToLayouts.setSummary(R.string.path_to_layouts_message_prefs);
		pc2.addPreference(pathToLayouts);
		EditTextPreference pathToSounds = new EditTextPreference(this);
		pathToSounds.setDialogTitle(R.string.path_to_sounds_prefs);
		pathToSounds.setKey("extra_sounds");
		pathToSounds.setDefaultValue(tarot.getExtraSounds());
		pathToSounds.setTitle(R.string.path_to_sounds_prefs);
		pathToSounds.setSummary(R.string.path_to_sounds_message_prefs);
		pc2.addPreference(pathToSounds);
		EditTextPreference keepCardOfDay = new EditTextPreference(this);
		keepCardOfDay.setDialogTitle(R.string.pref_keep_cardofday); 
		keepCardOfDay.setKey("keep_cardofday");
		keepCardOfDay.setTitle(R.string.pref_keep_cardofday);
		// Default is tarot's millisecond value shown as whole days: 604800000 / 86400000 = 7, and
		// the integer division drops any fraction of a day.
		keepCardOfDay.setDefaultValue(new Long(tarot.getKeepCardOfDay()/86400000).toString());
		keepCardOfDay.setSummary(R.string.pref_keep_cardofday_message);
		pc2.addPreference(keepCardOfDay);
		EditTextPreference keepHistory = new EditTextPreference(this);
		keepHistory.setDialogTitle(R.string.pref_keep_history);
		keepHistory.setKey("keep_history");
		keepHistory.setDefaultValue(new Long(tarot.getKeepHistory()/86400000).toString());
		keepHistory.setTitle(R.string.pref_keep_history);
		keepHistory.setSummary(R.string.pref_keep_history_message);
		pc2.addPreference(keepHistory);
		EditTextPreference fontSize = new EditTextPreference(this);
		fontSize.setDialogTitle(R.string.pref_font_size_fact);
		fontSize.setKey("font_size");
		// Turns the factor back into a percentage string, so a factor of 1.0 shows as "100.0",
		// which parses back to the same factor.
		fontSize.setDefaultValue(new Float(100f * tarot.getFontSize()).toString());
		fontSize.setTitle(R.string.pref_font_size_fact);
		fontSize.setSummary(R.string.pref_font_size_fact_message);
		pc2.addPreference(fontSize);
		EditTextPreference cardReversed = new EditTextPreference(this);
		cardReversed.setDialogTitle(R.string.pref_card_reversed_perc);
		cardReversed.setKey("card_reversed_perc");
		cardReversed.setDefaultValue(new Float(0).toString());
		cardReversed.setTitle(R.string.pref_card_reversed_perc);
		cardReversed.setSummary(R.string.pref_card_reversed_perc_message);
		pc2.addPreference(cardReversed);
		
		// A transparent cache hint and no scrolling cache stop the list from painting a solid
		// block behind its rows while it scrolls.
		ListView lv = getListView();
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setScrollingCacheEnabled(false);
		return root;
	}

	private void initSummary(Preference p) {
		// The cast holds because the root holds only the two categories built above. A plain
		// preference added directly to the root would throw ClassCastException here.
		PreferenceCategory pCat = (PreferenceCategory)p;
		for (int i = 0; i < pCat.getPreferenceCount(); i++){
			initSummaryPref(pCat.getPreference(i));
		}
	}

	private void initSummaryPref(Preference p) {
		updatePrefSummary(p);
	}

	private void updatePrefSummary(Preference p) {
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference)p;
			// A list shows the label of its current value, or nothing when the stored value
			// matches no entry.
			p.setSummary(listPref.getEntry());
		}
		// This replaces the descriptive summary set when the preference was built.
		if (p instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference)p;
			if (p.getKey().equals("keep_cardofday")) {
				// Only the card-of-day entry gets a prefix. Each other text entry shows its raw
				// value, and a missing value shows as an empty string.
				p.setSummary("Number of Days "+(editTextPref.getText()==null?"":editTextPref.getText()));
			} else {
				p.setSummary((editTextPref.getText()==null?"":editTextPref.getText()));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so no change callbacks arrive while the screen is
		// out of the foreground.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super so that the fade replaces the default transition of the finishing
		// activity.
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}
}

/*
 * Main menu activity. onCreate starts the splash screen and runs tarot.initTarot() on a background
 * thread. That thread then sets the stop-splash flag and finishes the splash activity if Tarot
 * holds one. onResume sets up the menu text views only once that flag is set. The public onClick
 * methods take a View, and each one either acts on the deck or hand through Tarot or opens another
 * activity. Every activity start goes through the overridden startActivity, which adds the fade
 * transition.
 */
package com.garrovex.tarot;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Calendar;

public class EnterTarot extends Activity {
	private TextView tvCardOfDay;
	private TextView tvReading;
	private TextView tvHistory;
	private TextView tvListOfCards;
	private TextView tvLayoutManager;
	private ImageView drawingImageView;
	private Tarot tarot;
	private static final int ACTIVITY_CREATE = 0;
	private Menu mMenu;
	private Intent splashScreen;
	Dialog splashDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		tarot = (Tarot) getApplication();
		// The splash screen is launched before the init thread starts, so it is already requested
		// while initTarot runs.
		startSplashScreen();
		new Thread(new Runnable() {
			public void run() {
				tarot.initTarot();
				// The flag is set only after initTarot returns, so a true value means
				// initialization has completed.
				tarot.setStopSplash(true);
				// The splash activity may not be set yet, hence the null check before finishing
				// it.
				if (tarot.getSplashScreenActivity() != null) {
					tarot.getSplashScreenActivity().finish();
				}
			};
		}).start();

		// Initialize Main View
		Boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);

		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
			TextView tv = (TextView) findViewById(R.id.tv);
			tv.setText(tarot.isLite()? getString(R.string.app_name_lite) : getString(R.string.app_name));
			
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.PB);
			// The progress bar in the custom title is hidden.
			progressBar.setVisibility(View.GONE);
		}
	}

	// to create options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.optionsmenu_main, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only initialize the views once the splash screen has finished initialization
		if (tarot.isStopSplash()) {
			doInits();
		}
	}

	private void doInits() {
		// Initialize the custom font here
		tvCardOfDay = (TextView) findViewById(R.id.cardOfday);
		tvCardOfDay.setTypeface(tarot.getTarotFont(),Typeface.BOLD);
		tvCardOfDay.setOnTouchListener(new CustomTouchListener());

		tvReading = (TextView) findViewById(R.id.dealTarot);
		tvReading.setTypeface(tarot.getTarotFont(),Typeface.BOLD);
		tvReading.setOnTouchListener(new CustomTouchListener());
		
		tvHistory= (TextView) findViewById(R.id.showHistory);
		tvHistory.setTypeface(tarot.getTarotFont(),Typeface.BOLD);
		tvHistory.setOnTouchListener(new CustomTouchListener());
		
		tvListOfCards= (TextView) findViewById(R.id.list_of_cards_main);
		tvListOfCards.setTypeface(tarot.getTarotFont(),Typeface.BOLD);
		tvListOfCards.setOnTouchListener(new CustomTouchListener());
		
		tvLayoutManager= (TextView) findViewById(R.id.layout_manager_main);
		tvLayoutManager.setTypeface(tarot.getTarotFont(),Typeface.BOLD);
		tvLayoutManager.setOnTouchListener(new CustomTouchListener());
		
		// On re-entry we need to restore the selectedLayout
		tarot.restoreSelectedLayout();
		tarot.resetDeck();
	}

	public void onClickListOfCards(View view) {
		Intent i = new Intent(this, ListOfCards.class);
		startActivity(i);
	}

	public void onClickAbout(View view) {
		Intent i = new Intent(this, TarotWebView.class);
		i.putExtra("url", tarot.getAbout());
		startActivity(i);
	}

	public void onClickHelp(View view) {
		Intent i = new Intent(this, TarotWebView.class);
		i.putExtra("url", tarot.getHelp());
		startActivity(i);
	}

	public void onClickGallery(View view) {
		Intent i = new Intent(this, CardGallery.class);
		// The "cards" extra picks which set the gallery shows: SORTED here, and DECK, HAND or
		// STACK in the handlers below, each starting at position 0.
		i.putExtra("position", new Integer(0));
		i.putExtra("cards", Tarot.DeckType.SORTED);
		startActivity(i);
	}

	public void onClickShuffleDeck(View view) {
		// The deck is reset before the shuffle, so the shuffle starts from the reset deck.
		tarot.resetDeck();
		tarot.shuffleDeck();
	}

	public void onClickDiscardHand(View view) {
		tarot.discardHand();
	}

	public void onClickDealTarot(View view) {
		Intent i = new Intent(this, DealTarot.class);
		startActivity(i);
	}

	public void onClickDealOneCard(View view) {
		// The hand is discarded first, so it then holds only the newly dealt card, or three cards
		// in the handler below.
		tarot.discardHand();
		tarot.dealCard();
	}

	public void onClickDealThreeCards(View view) {
		tarot.discardHand();
		tarot.dealCard();
		tarot.dealCard();
		tarot.dealCard();
	}

	public void onClickShowDeck(View view) {
		Intent i = new Intent(this, CardGallery.class);
		i.putExtra("position", new Integer(0));
		i.putExtra("cards", Tarot.DeckType.DECK);
		startActivity(i);
	}

	public void onClickShowHand(View view) {
		Intent i = new Intent(this, CardHandGallery.class);
		i.putExtra("position", new Integer(0));
		i.putExtra("cards", Tarot.DeckType.HAND);
		startActivity(i);
	}

	public void onClickShowStack(View view) {
		Intent i = new Intent(this, CardGallery.class);
		i.putExtra("position", new Integer(0));
		i.putExtra("cards", Tarot.DeckType.STACK);
		startActivity(i);
	}

	public void onClickShowHistory(View view) {
		Intent i = new Intent(this, ReadingsList.class);
		startActivity(i);
	}

	public void onClickLayoutManager(View view) {
		Intent i = new Intent(this, LayoutManager.class);
		startActivity(i);
	}

	public void onClickDealAnother(View view) {
		// Unlike the deal handlers above, this one does not discard, so the new card is added to
		// the current hand.
		tarot.dealCard();
	}

	public void onClickCreateLayout(View view) {
		Intent i = new Intent(this, CreateTarotLayout.class);
		i.putExtra("new", true);
		startActivity(i);
	}

	public void onClickCutDeck(View view) {
		Intent i = new Intent(this, CutDeck.class);
		startActivity(i);
	}

	public void onClickPreferences(View view) {
		Intent i = new Intent(this, TarotPreferences.class);
		startActivity(i);
	}

	public void onClickCardOfDay(View view) {
		String quest = getResources().getString(R.string.card_of_day);
		String answer = "";
		String client = "";
		String lt_name = "";

		// Zeroing the time fields gives today's local midnight. The window from..to then spans
		// 24*60*60*1000 = 86,400,000 ms after it.
		Calendar c = Calendar.getInstance(); 
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.HOUR_OF_DAY, 0);
		long from = c.getTimeInMillis();
		long to   = from + 24*60*60*1000L;

		// A card-of-day reading stored for today is reused. Only when none exists is a new card
		// dealt and stored with empty client, answer and layout name.
		Reading r = tarot.getmDbHelper().getCardOfDay(quest, from, to);
		if (r == null) {
			String l = getResources().getString(R.string.card_of_day_id);

			tarot.dealCardOfDay();
			r = tarot.getmDbHelper().createReading(new Reading( client, quest, answer, tarot.getCardsInHand(), l, lt_name));
		}
		tarot.setReading(r);
		// The cutoff is today's midnight minus getKeepCardOfDay(), which is subtracted directly
		// from the millisecond time value.
		long upTo = from - tarot.getKeepCardOfDay();
		tarot.getmDbHelper().deleteOldCardOfDay(quest, upTo);

		startHandGallery();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		
		if (itemId == R.id.showAbout) {
			Intent i = new Intent(this, TarotWebView.class);
			i.putExtra("url", tarot.getAbout());
			startActivity(i);
		} else if (itemId == R.id.showHelp) {
			Intent i = new Intent(this, TarotWebView.class);
			i.putExtra("url", tarot.getHelp());
			startActivity(i);
		} else if (itemId == R.id.prefs_main) {
			Intent i = new Intent(this, TarotPreferences.class);
			startActivity(i);
		}
		// Returns false for every item, including the three handled above.
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	/**
	 * Every start from this activity gets the fade transition, including the splash screen, the
	 * click handlers and the menu items.
	 */
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	/**
	 * Opens the hand gallery at position 0 with animation enabled and the fixed x, y, w, h and r
	 * extras shown.
	 */
	private void startHandGallery() {
		Intent i = new Intent(this, CardHandGallery.class);
		i.putExtra("position", 	new Integer(0));
		i.putExtra("animation",	true);
		i.putExtra("x", 		new Integer(100));
		i.putExtra("y", 		new Integer(100));
		i.putExtra("w", 		new Integer(0));
		i.putExtra("h", 		new Integer(0));
		i.putExtra("r", 		new Integer(0));
		i.putExtra("cards", 	Tarot.DeckType.HAND);
		startActivity(i);
	}

	protected void startSplashScreen()
	{
		// Start the splash screen activity
		splashScreen = new Intent(this, SplashScreenActivity.class);
		startActivity(splashScreen);
	}


}

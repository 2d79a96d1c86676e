/*
 * Shows one tarot card large, with its name, texts and personal notes, above or beside a strip of
 * card icons, for a list of cards that the Tarot application object picks by deck type. The list
 * holds indices into tarot.getCardList(), and cardPosition indexes that list; an icon tap, a wide
 * horizontal swipe or a menu choice changes cardPosition and then calls setCurrentCard to redraw.
 * setDeck must fill galleryCards before initView, because initView reads its size and
 * setCurrentCard reads its entries; initView in turn must run before setCurrentCard, which needs
 * the views, metrics and gallery it sets. Notes are edited in a dialog and exported to or imported
 * from an XML file picked through FileDialog.
 */
package com.garrovex.tarot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

public class CardGallery extends Activity{

	private Tarot tarot = null;
	private Gallery gallery = null;
	private Gallery galleryH = null;
	private Gallery galleryV = null;
	private ImageView imageView = null;
	private TextView tvCardName = null;
	private TextView tvCardKeyWords = null;
	private TextView tvCardMeaning = null;
	private TextView tvCardSummary = null;
	private TextView tvCardZodiac = null;
	private TextView tvCardArcanum = null;
	private TextView tvPersonalNotes = null;
	private TextView tvPersonalNotesTitle = null;
	/**
	 * Chooses which list setDeck loads; menu items change it at runtime, and it comes from the
	 * "cards" extra at start.
	 */
	private Tarot.DeckType deckType = null;
	/**
	 * Index into galleryCards (not into the full card list); -1 means not yet set.
	 */
	private int cardPosition = -1;
	/**
	 * Each entry is an index into tarot.getCardList(), so a card is reached as
	 * getCardList().get(galleryCards.get(pos)).
	 */
	private LinkedList<Integer> galleryCards = null;
	/**
	 * X of the last ACTION_DOWN, kept so ACTION_UP can measure how far the finger moved.
	 */
	private int originX;
	private int currentX;
	private int currentY;
	private ScrollView mainView = null;
	private DisplayMetrics metrics = null;
	/**
	 * Back-side bitmap, loaded on first need and reused for every hidden card; setCurrentCard
	 * never recycles it.
	 */
	private Bitmap cardBack = null;
	private Card currentCard = null;
	boolean orientVertical;
	/**
	 * Height of the icon strip in pixels; initView sets it from GALLERY_HEIGHT and ImageAdapter
	 * overwrites it with the real icon height, and setCurrentCard subtracts it in portrait.
	 */
	private int gHeight;
	private int statusBarHeight;
	private Menu mMenu;
	
	/** status bar height for high-density screens */
	private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
	/** status bar height for medium-density screens */
	private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	/** status bar height for low-density screens */
	private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
	
	/** max height for card image in inches */
	private static final float MAX_HEIGHT_INCHS = 3.0F;
	/** height of the gallery strip in inches */
	private static final float GALLERY_HEIGHT = 0.5F;
	/** use the portrait layout only for screens narrower than this in pixels */ 
	private static final int MAX_WIDTH = 8000;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tarot = (Tarot)getApplication();
		tarot.checkInitState();

		// Получим интент активити и параметр pos
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		deckType = (Tarot.DeckType)extras.get("cards");
		// On a fresh start the position comes from the intent; after recreation the value saved in
		// onSaveInstanceState replaces it below.
		cardPosition = extras!=null?extras.getInt("position"):-1;
		if (savedInstanceState == null)
	    	cardPosition = extras!=null?extras.getInt("position"):-1;
	    else {
	    	// Reads back the Integer stored by onSaveInstanceState under the same key.
	    	cardPosition = (Integer) savedInstanceState.getSerializable("position");
	    }   
		
		setDeck();
		// initView clamps again with >= size, so a position equal to the list size also ends up at
		// 0 before any card is drawn.
		if (cardPosition < 0 || cardPosition > galleryCards.size()) cardPosition = 0;
		// Called before initView, so the first setCurrentCard draws the cards in the state this
		// call leaves them.
		tarot.allRevealed(galleryCards);
		
		initView();
		
	}
	
	/**
	 * Loads galleryCards from the Tarot object for the current deckType; an unmatched type falls
	 * back to the sorted list.
	 */
	private void setDeck() {
		galleryCards = null;
		switch (deckType) {
		case DECK:
			galleryCards = tarot.getDeck();
			break;
		case HAND:
			galleryCards = tarot.getHand();
			break;
		case STACK:
			galleryCards = tarot.getStack();
			break;
		case SORTED:
			galleryCards = tarot.getSorted();
			break;
		case ARCANA:
			galleryCards = tarot.getArcana();
			break;
		case WANDS:
			galleryCards = tarot.getWands();
			break;
		case SWORDS:
			galleryCards = tarot.getSwords();
			break;
		case CUPS:
			galleryCards = tarot.getCups();
			break;
		case PENTACLES:
			galleryCards = tarot.getPentacles();
			break;
		default:
			galleryCards = tarot.getSorted();
			break;
		}
	}
	
	/**
	 * Builds the layout for the current screen shape, wires the icon strip, fonts and listeners,
	 * then draws the card at cardPosition. Portrait is chosen when the screen is narrower than
	 * tall (and below MAX_WIDTH); otherwise the landscape layout is used.
	 */
	private void initView() {
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Example: density 2.0 gives 25 * 2.0 = 50 pixels taken off the screen height for the
		// status bar.
		statusBarHeight = (int) (MEDIUM_DPI_STATUS_BAR_HEIGHT*metrics.density);
		if (metrics.widthPixels < metrics.heightPixels 
				&& metrics.widthPixels < MAX_WIDTH) { //portrait
			setContentView(R.layout.gallery_bg);		//portrait
			// Each gallery is wired once per orientation; onConfigurationChanged clears both so
			// the new layout's views get a fresh adapter and listener.
			if (galleryH == null) {
		        galleryH = (Gallery) findViewById(R.id.card_gallery_pop);
		        galleryH.setAdapter(new ImageAdapter(this));
		        // click-listener
		        galleryH.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        	public void onItemClick(AdapterView parent, View v, int position, long id) {
		        		// getItemId returns the position, so id equals the tapped index in
		        		// galleryCards.
		        		cardPosition = (int) id;
		        		// The tapped card is marked visible and its icon redrawn before
		        		// setCurrentCard, so the big card shows its front and text.
		        		setCardIconVisibility(position, v);
		        		setCurrentCard(cardPosition);
		        	}
		        });
		        registerForContextMenu(galleryH);
			}
			gallery = galleryH;
			mainView = (ScrollView) findViewById(R.id.galleryOfCards);
			// Example: density 2.0 gives 2.0 * 160 = 320 pixels per inch, and GALLERY_HEIGHT 0.5
			// turns that into a 160-pixel strip.
			gHeight = (int) (metrics.density * DisplayMetrics.DENSITY_DEFAULT);
			gHeight = (int) (GALLERY_HEIGHT * gHeight);
			orientVertical = true;
		} else {
			setContentView(R.layout.gallery_bg_land);	//landscape
			if (galleryV == null) {
		        galleryV = (Gallery) findViewById(R.id.card_gallery);
		        galleryV.setAdapter(new ImageAdapter(this));
		        // click-listener
		        galleryV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        	public void onItemClick(AdapterView parent, View v, int position, long id) {
		        		cardPosition = (int) id;
		        		setCardIconVisibility(position, v);
		        		setCurrentCard(cardPosition);
		        	}
		        });
		        registerForContextMenu(galleryV);
			}
			gallery = galleryV;
			mainView = (ScrollView) findViewById(R.id.galleryOfCardsL);
			orientVertical = false;
		}
		setOnTouch();
		if (cardPosition == -1 || cardPosition >= galleryCards.size()) {
			cardPosition = 0;
		}
	
		imageView = (ImageView) findViewById(R.id.one_card_view);
		tvCardName = (TextView) findViewById(R.id.card_name);
		tvCardZodiac = (TextView) findViewById(R.id.card_zodiac);
		tvCardArcanum = (TextView) findViewById(R.id.card_arcanum);
		tvCardKeyWords = (TextView) findViewById(R.id.card_keywords);
		tvCardMeaning = (TextView) findViewById(R.id.card_meaning);
		tvCardSummary = (TextView) findViewById(R.id.card_summary);		
		tvPersonalNotes = (TextView) findViewById(R.id.card_personal_notes);		
		tvPersonalNotesTitle = (TextView) findViewById(R.id.card_personal_notes_title);
		// set fonts and size
	    tvCardName.setTypeface(tarot.getTarotFont(), Typeface.BOLD);
	    tvCardZodiac.setTypeface(tarot.getTarotFont());
	    tvCardArcanum.setTypeface(tarot.getTarotFont());
	    tvCardKeyWords.setTypeface(tarot.getTarotFont());
	    tvCardSummary.setTypeface(tarot.getTarotFont());
	    tvCardMeaning.setTypeface(tarot.getTarotFont());
	    tvPersonalNotes.setTypeface(tarot.getTarotFont());
	    tvPersonalNotesTitle.setTypeface(tarot.getTarotFont());
	    
	    // One size, FONT_MEDIUM scaled by the user's font factor, is applied in sp to every text
	    // view.
	    float sz = Tarot.FONT_MEDIUM*tarot.getFontSize();
		tvCardName.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
		tvCardZodiac.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
		tvCardArcanum.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
		tvCardKeyWords.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
		tvCardSummary.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
		tvCardMeaning.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
		tvPersonalNotes.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
		tvPersonalNotesTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
		
		tvPersonalNotesTitle.setOnLongClickListener(
	    		new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						editNotes();
						return true;
					}
				}
	    );
		
		setCurrentCard(cardPosition);
	}

	/**
	 *  click on button "Personal notes" shows the notes editor dialog
	 */
	public void onClickPersonalNotes(View v) {
	  	editNotes();
	}
	
	/**
	 * reload the deck and refresh the current card and the gallery
	 */
	private void updateView() {
		// Reloads the list because the deck type or the cards' visibility may have changed, then
		// clamps the position to the new size.
		setDeck();
		if (cardPosition == -1 || cardPosition >= galleryCards.size()) {
			cardPosition = 0;
		}
		setCurrentCard(cardPosition);
		ImageAdapter galleryAdapter = (ImageAdapter)gallery.getAdapter();
		// Makes the icon strip re-ask getCount and getView for the reloaded list.
		galleryAdapter.notifyDataSetChanged();
	}
	
	/** Set card visible icon and(!) card object as revealed 
	  * @return former card visibility state
	  */
	private boolean setCardIconVisibility(int pos, View v) {
		// Maps the strip position to the card object through galleryCards.
		Card card = tarot.getCardList().get(galleryCards.get(pos));
		return setCardIconVisibility(card, v);
	}
	/**
	  * Set card visible icon and(!) card object as revealed 
	  * @return former card visibility state
	  */
	private boolean setCardIconVisibility(Card card, View v) {
		// Returns the state before the call: for a hidden card it reveals it, redraws the icon
		// when a view is given, and returns false; for a visible card it changes nothing and
		// returns true.
		boolean visible = card.isVisible();
		if (!visible) {
			card.setVisible(true);
			if (v != null)
				try {
					((ImageView)v).setImageBitmap(tarot.getBitmap4Card(card));
				} catch (IOException e) {
					((ImageView)v).setImageResource(R.drawable.ic_launcher);
				}
			visible = false;
		} else {
			visible = true;
		}
		return visible;
	}
	
    /**
     * Display Card
     */
    void setCurrentCard(int id) {
		//make sure the index is valid
		Card card = null;
		try {
			// Any failure here, such as an index outside galleryCards, logs and returns, leaving
			// the previous card on screen.
			card = tarot.getCardList().get(galleryCards.get(id));
		} catch (Exception e) {
			Log.e("tarot", "no card", null);
			return;
		}
		// display big card
        currentCard = card;
		Bitmap bm;
		try {
			// Visible cards show the front image, hidden ones the shared cached back.
			if (card.isVisible()) bm = tarot.getFrontSide(card);
			else {
				if (cardBack == null) {
					cardBack = tarot.getBackSide();
				}
				bm = cardBack;
			}
			// Available height is screen minus status bar, minus the strip in portrait, capped at
			// MAX_HEIGHT_INCHS; width then follows the bitmap's aspect ratio and is shrunk to the
			// screen if needed. Example: 1920 - 50 - 160 = 1710, capped at 3 * 320 = 960; a
			// 300x500 bitmap gives width 960 * 300 / 500 = 576.
			int height = metrics.heightPixels-statusBarHeight;
			if (orientVertical)	height -= gHeight;
			if (height > metrics.density * DisplayMetrics.DENSITY_DEFAULT * MAX_HEIGHT_INCHS) 
					height = (int) (metrics.density * DisplayMetrics.DENSITY_DEFAULT * MAX_HEIGHT_INCHS);
			int width = height * bm.getWidth()/bm.getHeight();
			if (width > metrics.widthPixels) {
				width = metrics.widthPixels;
				height = width * bm.getHeight()/bm.getWidth();
			}
			imageView.setImageBitmap(Bitmap.createScaledBitmap(bm,  width, height, true));
			// The front bitmap is only needed to make the scaled copy, so it is recycled; the
			// cached back is kept for reuse.
			if (bm != cardBack) bm.recycle();
		} catch (IOException e1) {
			imageView.setImageResource(R.drawable.ic_launcher);
		}
		// display card text and textviews
		if (card.isVisible()) {
			tvCardName.setText(notNull(card.getCardName()));
			tvCardSummary.setText(notNull(card.getCardSummary()));
			tvCardZodiac.setText(notNull(card.getCardZodiac()));
			// Card ids of exactly two digits get the plain arcanum string; all others get the
			// spanned text.
			if (card.getCardId().matches("[0-9][0-9]"))	
				tvCardArcanum.setText(notNull(card.getCardArcanum()));
			else tvCardArcanum.setText(card.getCardArcanumSpanned());
			tvCardKeyWords.setText(card.getCardKeywordsSpanned());
			tvCardMeaning.setText(card.getCardMeaningSpanned());
			tvPersonalNotes.setText(tarot.getCardNotes(card));
		} else {
			// A hidden card shows only its back, so every text field is emptied.
			tvCardName.setText("");
			tvCardSummary.setText("");
			tvCardZodiac.setText("");
			tvCardArcanum.setText("");
			tvCardKeyWords.setText("");
			tvCardMeaning.setText("");
			tvPersonalNotes.setText("");
		}
		// Keeps the icon strip in step with the card shown, whichever way the position changed.
		gallery.setSelection(cardPosition);
		mainView.fullScroll(ScrollView.FOCUS_UP); // scroll to top
    }
    
    private String notNull(String s) {
    	return (s==null?"":s);
    }

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Clearing both cached galleries makes initView wire the views of the newly set layout.
		galleryH = galleryV = null;
		initView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as a Serializable Integer, matching the cast that onCreate reads it back with.
		outState.putSerializable("position", new Integer(cardPosition));
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void setOnTouch() {
		mainView.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				// Extract the action code
				int act=(event.getAction()&MotionEvent.ACTION_MASK);
				switch (act) {						
				case MotionEvent.ACTION_DOWN:
					// First (primary) pointer down.
					// Save the starting x/y point.
					currentX = (int)event.getX(0); 
					currentY = (int)event.getY(0);
					originX = currentX;
					ret = false;
					break;
				case MotionEvent.ACTION_UP:
					int newPosition = cardPosition;
					currentX = (int)event.getX(0); 
					currentY = (int)event.getY(0);
					int dx = currentX - originX;
					// Only a move wider than half the screen counts as a swipe. Example: on a
					// 1080-pixel screen the limit is 540; down at 900 and up at 200 gives dx =
					// -700, a left swipe to the next card.
					if (Math.abs(dx) > 0.5*metrics.widthPixels) { // scrolled  much enough
						if (dx < 0) {
							newPosition++;
							// Moving forward wraps from the last card to the first.
							if (newPosition >= galleryCards.size()) newPosition = 0;
						} else {
							newPosition--;
							// Moving back stops at the first card instead of wrapping.
							if (newPosition < 0) newPosition = 0;
						}
					} else break;
					cardPosition = newPosition;
					// Reveals the card before it is drawn, so setCurrentCard shows the front side
					// and the text. The icon set is the new card's own in the strip (null when it
					// is off screen), not the one still selected.
					setCardIconVisibility(cardPosition, gallery.getChildAt(cardPosition - gallery.getFirstVisiblePosition()));
					setCurrentCard(cardPosition);
					// Returning false leaves the event to the ScrollView, so normal vertical
					// scrolling keeps working.
					ret = false;
					break;
				}
				return ret;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.optionsmenu_gallery, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		// The export, import and save branches return true; every other path reaches the final
		// return false.
		if (item.getItemId() == R.id.about_item6) {
			Intent i = new Intent(this, TarotWebView.class);
			i.putExtra("url", tarot.getAbout());
			startActivity(i);
		} else if (item.getItemId() == R.id.all_card_revealed_item6) {
			tarot.allRevealed(galleryCards);
			updateView();
		} else if (item.getItemId() == R.id.edit_notes_item6) {
			editNotes();
		} else if (item.getItemId() == R.id.all_cards_hidden_item6) {
			tarot.allHidden(galleryCards);
			updateView();
		} else if (item.getItemId() == R.id.show_arcana_item6) {
			deckType = Tarot.DeckType.ARCANA;
			// Switching deck type restarts at the first card of the new list.
			cardPosition = 0;
			updateView();
		} else if (item.getItemId() == R.id.show_swords_item6) {
			deckType = Tarot.DeckType.SWORDS;
			cardPosition = 0;
			updateView();
		} else if (item.getItemId() == R.id.show_wands_item6) {
			deckType = Tarot.DeckType.WANDS;
			cardPosition = 0;
			updateView();
		} else if (item.getItemId() == R.id.show_cups_item6) {
			deckType = Tarot.DeckType.CUPS;
			cardPosition = 0;
			updateView();
			ImageAdapter galleryAdapter = (ImageAdapter)gallery.getAdapter();
			galleryAdapter.notifyDataSetChanged();
		} else if (item.getItemId() == R.id.show_pentacles_item6) {
			deckType = Tarot.DeckType.PENTACLES;
			cardPosition = 0;
			updateView();
		} else if (item.getItemId() == R.id.show_all_item6) {
			deckType = Tarot.DeckType.SORTED;
			cardPosition = 0;
			updateView();
		} else if (item.getItemId() == R.id.prefs_item6) {
			Intent i = new Intent(this, TarotPreferences.class);
			startActivity(i);
		} else if (item.getItemId() == R.id.export_cardnotes_item6) {
			exportCardNotes();
			return ret;
		} else if (item.getItemId() == R.id.import_cardnotes_item6) {
			importCardNotes();
			return ret;
		} else if (item.getItemId() == R.id.save_imported_cardnotes_item6) {
			saveImportedCardNotes();
			return ret;
		}
	    
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	@Override
	protected void onDestroy() {
		mainView.removeAllViews();
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * edit annotation for current card and save in list
	 */
	public void editNotes() {
		// Nothing to edit until setCurrentCard has shown a card.
		if (currentCard == null) return;
		LayoutInflater factory = LayoutInflater.from(this);            
		final View textEntryView = factory.inflate(R.layout.card_gallery_edit_notes, null);
		TextView vText = (TextView) textEntryView.findViewById(R.id.edit_notes_id_view);
		vText.setText(currentCard.getCardName());
		EditText vNotes = (EditText) textEntryView.findViewById(R.id.edit_notes_text);
		if (vNotes != null) vNotes.setText(tarot.getCardNotes(currentCard));
	    AlertDialog ad = new AlertDialog.Builder(this)            
	            .setIcon(R.drawable.alert_dialog_icon)            
	            .setTitle(R.string.notes_for_card)            
	            .setView(textEntryView)            
	            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {            
	                public void onClick(DialogInterface dialog, int whichButton) { 
                		// The text is read when OK is pressed and stored for currentCard as it is
                		// then, via tarot.setCardNotes, before the shown notes are refreshed.
                		EditText vNotes = (EditText) textEntryView.findViewById(R.id.edit_notes_text);
                	    if (vNotes != null) {
                	    	tarot.setCardNotes(currentCard, vNotes.getText().toString());
                	    	tvPersonalNotes.setText(currentCard.getCardNotes());
                	    }
                 }            
	        })            
	        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {            
	            // Cancel leaves the stored notes unchanged.
	            public void onClick(DialogInterface dialog, int whichButton) {            
	            }            
	        })            
	        .create();            
	    ad.show(); 
	}
	
    /**
     * Adapter for the card icons in the gallery
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;
        // for icon size
        private DisplayMetrics metrics;
        /**
         * Icon size in pixels, -1 until the first getView computes it from the first icon loaded;
         * every later icon gets the same layout size.
         */
        int height;
        int width;
        int imageBackground;

        public ImageAdapter(Context context) {
            mContext = context;
            metrics = new DisplayMetrics();
            // Uses its own metrics copy, read from the outer activity's window manager.
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            width = -1; height = -1;

            TypedArray ta =  obtainStyledAttributes(R.styleable.card_gallery);
            ta.recycle();
        }

        public int getCount() {
            // Strip length follows galleryCards, so notifyDataSetChanged after setDeck resizes it.
            return galleryCards.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            // Returning the position makes the click listener's id equal to the index in
            // galleryCards.
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView picturesView;  
            if (convertView == null) {
            	picturesView = new ImageView(mContext);
        		Card card = tarot.getCardList().get(galleryCards.get(position));
        		Bitmap bm;
        		try {
        			bm = tarot.getIconBitmap4Card(card);
        			if (height < 0 && width < 0) {
	        			// Example: density 1.5 gives 1.5 * 160 = 240 pixels per inch, so height
	        			// 120; a 60x100 icon then gets width 120 * 60 / 100 = 72.
	        			height = (int) (metrics.density * DisplayMetrics.DENSITY_DEFAULT);
	        			height = (int) (GALLERY_HEIGHT * height);
	        			width = height * bm.getWidth()/bm.getHeight();
	        			if (width > metrics.widthPixels) {
	        				width = metrics.widthPixels;
	        				height = width * bm.getHeight()/bm.getWidth();
	        			}
	        			// Overwrites the strip height estimate from initView with the icon height
	        			// actually used.
	        			gHeight = height; // gallery view height
        			}
        			picturesView.setImageBitmap(tarot.getIconBitmap4Card(card));
				} catch (IOException e) {
					picturesView.setImageResource(R.drawable.ic_launcher);
				}
        		picturesView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        		picturesView.setPadding(2, 2, 2, 2);
        		picturesView.setLayoutParams(new Gallery.LayoutParams(width, height));
            } else {
                // A recycled view is returned as it is, without reloading an icon for this
                // position.
                picturesView = (ImageView)convertView;
            }
            return picturesView;
        }
    }
    
	private void saveImportedCardNotes() {
		// Calls tarot.saveCardNotes; the import in onActivityResult only sets notes on the Card
		// objects through card.setCardNotes.
		tarot.saveCardNotes();
		Toast.makeText(this, R.string.toast_save_cardnotes, Toast.LENGTH_LONG).show();
}
    
	private void exportCardNotes() {
		Intent intent = new Intent(this, FileDialog.class);
		// FileDialog reads START_PATH and DEFAULT_FILE; the chosen path comes back as RESULT_PATH
		// in onActivityResult.
		intent.putExtra("START_PATH", tarot.getReadingsExportDir());
		intent.putExtra("DEFAULT_FILE", "cardnotes.xml");
		startActivityForResult(intent, REQUEST_EXPORT);
	}

	private void importCardNotes() {
		Intent intent = new Intent(this, FileDialog.class);
		intent.putExtra("START_PATH", tarot.getReadingsExportDir());
		//can user select directories or not
		intent.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN);
		intent.putExtra("DEFAULT_FILE", "cardnotes.xml");
		startActivityForResult(intent, REQUEST_IMPORT);
	}

	/**
	 * Request codes that tell onActivityResult whether the picked file is for export or import.
	 */
	static final int REQUEST_EXPORT = 1;
	static final int REQUEST_IMPORT = 2;
	
	@Override
	public synchronized void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_EXPORT) {
				String filePath = data.getStringExtra("RESULT_PATH");
				File file = new File(filePath);
		        WriteXml xml;
				try {
					xml = new WriteXml(file);
					// A false result is turned into an exception so that it and any thrown error
					// share one failure toast.
					if (!xml.writeCardNotes(tarot.getmDbHelper().getCardNotes()))
						throw new Exception("export failed");
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.toast_export_cardnotes_failed, Toast.LENGTH_LONG).show();
					return;
				}
				Toast.makeText(this, R.string.toast_export_cardnotes, Toast.LENGTH_LONG).show();
			} else if (requestCode == REQUEST_IMPORT) {
				String filePath = data.getStringExtra("RESULT_PATH");
				try (FileInputStream file = new FileInputStream(filePath)) {
					ParseXml parser = new ParseXml(file);
					// Maps card id to notes text; each id is resolved to a list index through the
					// card hash map.
					HashMap<String, String> cardnotes = parser.parseCardNotes();
					Integer i;
					Card card;
					for (String cardId : cardnotes.keySet()) {
				    	i = tarot.getCardHashMap().get(cardId);
				    	// An id with no entry in the map fails on this lookup, ending the loop
				    	// with the failure toast; cards updated before it keep their new notes.
				    	card = tarot.getCardList().get(i);
				    	card.setCardNotes(cardnotes.get(cardId));
				    	// update the notes of the displayed card
				    	if (currentCard != null && currentCard.getCardId().equalsIgnoreCase(cardId)) {
				    		tvPersonalNotes.setText(currentCard.getCardNotes());
				    	}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.toast_import_cardnotes_failed, Toast.LENGTH_LONG).show();
					return;
				}
       			Toast.makeText(this, R.string.toast_import_cardnotes, Toast.LENGTH_LONG).show();
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// A cancelled picker only logs; no toast is shown.
			Log.w("FileDialog", "file not selected");
		}
	}
}

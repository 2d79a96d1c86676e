/*
 * Shows the cards of one of the application's card lists (deck, hand, stack or sorted) in a
 * Gallery, with the selected card's name, arcanum, keywords, meaning, layout position and personal
 * notes in a ScrollView. onCreate reads the list type, an optional entry animation and a start
 * position from the intent, then initView picks a portrait or landscape layout, attaches an
 * ImageAdapter and calls setCurrentCard to fill the text views and move the gallery selection.
 * cardPosition is the shared state: gallery listeners, saved instance state, updateView and the
 * menu actions all read or write it. galleryCards holds indices into tarot.getCardList(), so every
 * lookup goes through both lists. A configuration change drops both galleries and rebuilds the
 * view without animation.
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
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrovex.tarot.Tarot.CardOrientation;
import com.garrovex.tarot.Tarot.DeckType;

import java.io.IOException;
import java.util.LinkedList;

public class CardHandGallery extends Activity {
	private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
	private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
	private static final float MAX_HEIGHT_INCHS = 3.0f; // (3 INCH MAX HEIGHT)
	private static final int MAX_WIDTH = 8000;
	/**
	 * Index into galleryCards of the card being shown; -1 means none yet, and it is reset to 0
	 * before any lookup.
	 */
	private int cardPosition = -1;
	private Boolean animate;
	private int posX, posY;
	/**
	 * Size and rotation in degrees of the card the entry animation starts from, taken from the
	 * intent extras "w", "h" and "r".
	 */
	private int cardW, cardH, cardR;
	private DisplayMetrics metrics;
	private int statusBarHeight;
	DeckType deckType;
	/**
	 * gallery always points at whichever of galleryH (portrait layout) or galleryV (landscape
	 * layout) is in use, so other methods need not check orientation.
	 */
	private Gallery gallery, galleryH, galleryV;
	private TextView	tvCardName, tvCardZodiac, tvCardArcanum, tvCardKeyWords, tvCardMeaning, tvCardSummary, tvPosMeaning, tvCardPosition, tvLayoutName, tvPersonalNotes, tvPersonalNotesTitle;
	TLayout tLayout;
	private Card currentCard;
	private Tarot tarot;
	/**
	 * Indices into tarot.getCardList(), not Card objects; re-read from tarot by initView and
	 * updateView according to deckType.
	 */
	private LinkedList<Integer> galleryCards = null;
	private ScrollView mainView = null;
	/**
	 * Back-side bitmap loaded once and shared by every ImageAdapter this activity creates,
	 * including those rebuilt after a configuration change.
	 */
	private Bitmap cardBack = null;	

	boolean			orientVertical;
	private Menu	mMenu;
	
	private static final String TAG = "CardHandGallery";

	@Override
    public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
        tarot = (Tarot)getApplication();
        // If the application object has not been initialised, the activity closes at once with a
        // fade and skips initView, so no view fields are set.
        if(!tarot.isInitState()) {
        	finish();
        	overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        	Log.e(TAG, "Process died");
        	return;
        }
        Log.i(TAG, "Starting");

		Bundle extras = getIntent().getExtras();
        
        deckType = (DeckType) extras.get("cards");
        animate = extras.getBoolean("animation");
        if(animate == null)
        	animate = false;
        
        // x, y, w, h and r describe where and how the gallery image starts its entry animation; w
        // and h default to 70 by 100 when absent.
        posX = extras.getInt("x", 0);
        posY = extras.getInt("y", 0);
        cardW = extras.getInt("w", 70);
        cardH = extras.getInt("h", 100);
        cardR = extras.getInt("r", 0);
        cardPosition = extras != null ? extras.getInt("position") : -1;
        // A saved "position" from onSaveInstanceState takes precedence over the intent's position
        // when the activity is recreated.
        if (savedInstanceState == null) 
        	cardPosition = cardPosition;
        else
        	cardPosition = (Integer)(savedInstanceState.getSerializable("position"));
        
    	initView(animate);
    }

    private void initView(boolean anim) {
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Pixel height treated as the status bar: the medium-density constant scaled by density,
		// for example 25 * 1.5 = 37 px (truncated from 37.5) on a 1.5 density screen.
		statusBarHeight = (int)(MEDIUM_DPI_STATUS_BAR_HEIGHT * (metrics.density));
		
		// DECK, HAND, STACK and SORTED each load their own list; any other value falls back to the
		// sorted list. updateView repeats this choice.
		switch(deckType) {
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
    	default:
            galleryCards = tarot.getSorted();
    		break;
		}
		
        // The selected layout supplies the layout name and the per-position meanings shown by
        // setCurrentCard.
        tLayout = tarot.getTarotLayouts().get(tarot.getSelectedLayoutIdx());

		// Narrower than tall (and under MAX_WIDTH) uses the portrait layout with galleryH;
		// anything else, including a square screen, uses the landscape layout with galleryV.
		if(metrics.widthPixels < metrics.heightPixels && metrics.widthPixels < MAX_WIDTH) {
			setContentView(R.layout.gallery_hand_bg);
    		// galleryH is non-null only if views were not rebuilt; onConfigurationChanged nulls
    		// both galleries so fresh views from the new layout get an adapter and listeners.
    		if(galleryH == null) {
    	        galleryH = (Gallery)findViewById(R.id.card_hand_gallery_pop);
    	        galleryH.setAdapter(new ImageAdapter(this));
    	        galleryH.setCallbackDuringFling(true);
				// A tap reveals the card if hidden and shows its details; id equals position
				// because ImageAdapter.getItemId returns the position.
				galleryH.setOnItemClickListener(new OnItemClickListener() {
	    	        public void onItemClick(AdapterView parent, View v, int position, long id) {
	    	        	cardPosition = (int)id;
	    				setCardVisibility(position, v);
	    				setCurrentCard(cardPosition);
	    	        }
	    		});
   	        // Selection, which with callback during fling also fires while scrolling, only updates
   	        // the details and never reveals a card.
   	        galleryH.setOnItemSelectedListener(new OnItemSelectedListener(){
	    	        public void onItemSelected(AdapterView parent, View v, int position, long id) {
	    	        	cardPosition = (int)id;
	    				setCurrentCard(cardPosition);
	    	        }
	    	        public void onNothingSelected(AdapterView<?> arg0) {
	    	        }
		        	
	    		});
    			registerForContextMenu(galleryH);
    		}
    		gallery = galleryH;
			mainView = (ScrollView)findViewById(R.id.galleryOfHandCards);
			orientVertical = true;
		} else {
			setContentView(R.layout.gallery_hand_bg_land);
    		if(galleryV == null) {
    	        galleryV = (Gallery)findViewById(R.id.card_hand_gallery);
    	        galleryV.setAdapter(new ImageAdapter(this));
    	        galleryV.setCallbackDuringFling(true);
				galleryV.setOnItemClickListener(new OnItemClickListener() {
	    	        public void onItemClick(AdapterView parent, View v, int position, long id) {
	    	        	cardPosition = (int)id;
	    				setCardVisibility(position, v);
	    				setCurrentCard(cardPosition);
	    	        }
	    		});
   	        galleryV.setOnItemSelectedListener(new OnItemSelectedListener(){
	    	        public void onItemSelected(AdapterView parent, View v, int position, long id) {
	    	        	cardPosition = (int)id;
	    				setCurrentCard(cardPosition);
	    	        }
	    	        public void onNothingSelected(AdapterView<?> arg0) {
	    	        }
		        	
	    		});
    			registerForContextMenu(galleryV);
    		}
    		gallery = galleryV;
			mainView = (ScrollView)findViewById(R.id.galleryOfHandCardsL);
			orientVertical = false;
		}
		// An unset or out-of-range position, for example after the list shrank, falls back to the
		// first card.
		if(cardPosition == -1 || cardPosition >= galleryCards.size())
			cardPosition = 0;
		tvCardName		= (TextView)findViewById(R.id.card_name);
		tvCardZodiac	= (TextView)findViewById(R.id.card_zodiac);
		tvCardArcanum	= (TextView)findViewById(R.id.card_arcanum);
		tvCardKeyWords	= (TextView)findViewById(R.id.card_keywords);
		tvCardMeaning	= (TextView)findViewById(R.id.card_meaning);
		tvCardSummary	= (TextView)findViewById(R.id.card_summary);
		tvPosMeaning    = (TextView)findViewById(R.id.layout_pos_meaning);
		tvCardPosition  = (TextView)findViewById(R.id.layout_card_position);
		tvLayoutName    = (TextView)findViewById(R.id.layout_name);
		tvPersonalNotes = (TextView)findViewById(R.id.card_personal_notes);
		tvPersonalNotesTitle = (TextView)findViewById(R.id.card_personal_notes_title);

		// Set fonts and sizes
		tvCardName.setTypeface(tarot.getTarotFont(), Typeface.BOLD);
		tvCardZodiac.setTypeface(tarot.getTarotFont());
		tvCardArcanum.setTypeface(tarot.getTarotFont());
		tvCardKeyWords.setTypeface(tarot.getTarotFont());
		tvCardSummary.setTypeface(tarot.getTarotFont());
		tvCardMeaning.setTypeface(tarot.getTarotFont());
		tvPosMeaning.setTypeface(tarot.getTarotFont());
		tvCardPosition.setTypeface(tarot.getTarotFont());
		tvLayoutName.setTypeface(tarot.getTarotFont());
		tvPersonalNotes.setTypeface(tarot.getTarotFont());
		tvPersonalNotesTitle.setTypeface(tarot.getTarotFont());
		float sz = Tarot.FONT_MEDIUM*tarot.getFontSize();
		tvCardName.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
		tvCardZodiac.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
		tvCardArcanum.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
		tvCardKeyWords.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
		tvCardSummary.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
		tvCardMeaning.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
		tvPosMeaning.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
		tvCardPosition.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
		tvLayoutName.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
		tvPersonalNotes.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
		tvPersonalNotesTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
		
		// A long press on the notes title opens the notes editor, the same as onClickPersonalNotes
		// and the menu item.
		tvPersonalNotesTitle.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				editNotes();
				return true;
			}
		});
		setCurrentCard(cardPosition);
		// The animation sizes the target card the same way ImageAdapter sizes gallery items:
		// screen height minus status bar, capped at three inches, then narrowed to screen width if
		// needed.
		if(anim == true) {
			AnimationSet animationSet = new AnimationSet(true);
			float newH = (float)(metrics.heightPixels-statusBarHeight);
			// The cap is density * 160 * 3 px, for example 1.5 * 160 * 3 = 720 px; an 800 px tall
			// screen gives 800 - 37 = 763, which is cut to 720.
			if(newH > metrics.density*DisplayMetrics.DENSITY_DEFAULT*MAX_HEIGHT_INCHS)
				newH = (int) (metrics.density*DisplayMetrics.DENSITY_DEFAULT*MAX_HEIGHT_INCHS);
			// Width follows the source card's aspect ratio: with 70 by 100 and newH 720, newW =
			// 504; on a 480 px wide screen newW becomes 480 and newH 100 * 480 / 70 ≈ 685.7.
			float newW = (float)cardW*newH/cardH;
			if(newW > metrics.widthPixels) {
				newW = metrics.widthPixels;
				newH = (float)cardH*newW/cardW;
			}
			// Start scales shrink the gallery to the source card's size, here 70 / 480 ≈ 0.146 on
			// both axes, and grow back to 1.0 over one second.
			scaleX = (float)cardW/newW;
			scaleY = (float)cardH/newH;
			Animation scaleAnim = new ScaleAnimation(scaleX, 1.0f, scaleY, 1.0f);
			scaleAnim.setDuration(1000);
			// Moves the gallery from the source card's offset (posX, posY) to its own place over
			// the same second.
			Animation translateAnim = new TranslateAnimation(posX, 0.0f, posY, 0.0f);
			translateAnim.setDuration(1000);
			animationSet.addAnimation(scaleAnim);
			animationSet.addAnimation(translateAnim);
			if(cardR > 0) {
				// Only a positive source rotation is animated: from cardR degrees to 0 around the
				// source card's centre, in absolute pixels, finishing in half a second.
				Animation rotateAnim = new RotateAnimation(cardR, 0, 0, posX+cardW/2, 0, posY + cardH/2);
		        rotateAnim.setStartOffset(0);
		        rotateAnim.setDuration(500);
		        animationSet.addAnimation(rotateAnim);
			}
	        // The details view fades in separately from the gallery's combined animation, over the
	        // same second.
	        Animation alphaAnim = new AlphaAnimation(0.00F, 1.00F);
	        alphaAnim.setDuration(1000);
	        gallery.startAnimation(animationSet);
	        mainView.startAnimation(alphaAnim);
		}
    }
    
    public void onClickPersonalNotes(View v) {
    	editNotes();
    }
    
    /**
     * Re-reads the current list and redisplays the current card after bulk reveal or hide; the
     * caller also notifies the adapter so images are rebuilt.
     */
    private void updateView() {
    	switch(deckType) {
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
    	default:
            galleryCards = tarot.getSorted();
    		break;
		}
		if(cardPosition == -1 || cardPosition >= galleryCards.size())
			cardPosition = 0;
		setCurrentCard(cardPosition);
    }
    
    /**
     * Positions at or beyond the card limit are never revealed; the user gets the lite_message
     * toast instead.
     */
    private void setCardVisibility(int pos, View v) {
		if(pos >= tarot.getCardLimit()) {
			Toast.makeText(this, R.string.lite_message, Toast.LENGTH_LONG).show();
		} else {
			Card card = tarot.getCardList().get(galleryCards.get(pos));
			setCardVisibility(card, v);
		}
    }
    
    /**
     * Acts only on a hidden card: marks it visible and swaps the tapped view's image for the front
     * side, rotated 180 degrees for a reversed card in a hand, or the launcher icon if loading
     * fails.
     */
    private void setCardVisibility(Card card, View v) {

		if(!card.isVisible()) {
			card.setVisible(true);
			if(v != null) {
				try {
					Bitmap bm = tarot.getFrontSide(card);
					if(deckType == DeckType.HAND && card.getOrientation() == CardOrientation.REVERSED) {
		                Matrix matrix=new Matrix();
		                matrix.setRotate(180, bm.getWidth()/2, bm.getHeight()/2);
						Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
						((ImageView)v).setImageBitmap(rotated);
					} else
						((ImageView)v).setImageBitmap(bm);
				} catch (IOException e1) {
					((ImageView)v).setImageResource(R.drawable.ic_launcher);
				}
			}
		}
    }
    
    // Identify card display
    void setCurrentCard(int id) {
    	Card card;
    	try {
    		// Any failure looking up the card, such as an index out of range for either list,
    		// leaves the display unchanged.
    		card = tarot.getCardList().get(galleryCards.get(id));
    	} catch(Exception ex) {
    		return;
    	}
    	currentCard = card;
    	tvLayoutName.setText(tLayout.getTlName());
    	// Positions are shown 1-based, so id 0 reads "Position 1", followed by the reversed label
    	// when the card is reversed.
    	String txt = "Position " + (id+1);
    	if(card.getOrientation() == CardOrientation.REVERSED) {
    		txt += "  " + getResources().getString(R.string.str_reversed);
    	}
    	tvCardPosition.setText(txt);
    	// Cards past the layout's positions (a deck or sorted list) have no position meaning.
    	String s = id < tLayout.getPostionInfos().size() ? tLayout.getPostionInfos().get(id).getPosMeaning() : null;
    	if(s == null || s.equals(""))
    		s = "";
    	tvPosMeaning.setText(s);

		// A card at or beyond the card limit is forced hidden here, so its details always show as
		// blanks.
		if(card.isVisible() && id >= tarot.getCardLimit())
			card.setVisible(false);

		if(card.isVisible()) {
	    	tvCardName.setText(notNull(card.getCardName()));
	    	tvCardSummary.setText(notNull(card.getCardSummary()));
			tvCardZodiac.setText(notNull(card.getCardZodiac()));
			
			// Card ids of exactly two digits show the plain arcanum string; other ids use the
			// formatted version.
			if(card.getCardId().matches("[0-9][0-9]"))
				tvCardArcanum.setText(notNull(card.getCardArcanum()));
			else
				tvCardArcanum.setText(card.getCardArcanumSpanned());

			tvCardKeyWords.setText(card.getCardKeywordsSpanned());
	    	tvCardMeaning.setText(card.getCardMeaningSpanned());
	    	tvPersonalNotes.setText(tarot.getCardNotes(card));
		} else {
	    	// Hidden cards show single spaces rather than empty strings, except the notes, which
	    	// are cleared.
	    	tvCardName.setText(" ");
	    	tvCardSummary.setText(" ");
			tvCardZodiac.setText(" ");
			tvCardArcanum.setText(" ");
			tvCardKeyWords.setText(" ");
	    	tvCardMeaning.setText(" ");
	    	tvPersonalNotes.setText("");
        }
    	// Keeps the gallery in step with cardPosition and scrolls the details back to the top for
    	// each new card.
    	gallery.setSelection(cardPosition);
    	mainView.fullScroll(ScrollView.FOCUS_UP);
    }
    
    private String notNull(String s) {
    	return (s == null) ? "" : s;
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
		// Nulling both galleries forces initView to bind an adapter and listeners to the newly
		// inflated layout, whose adapter recomputes item size for the new screen.
		galleryH = null;
		galleryV = null;
		initView(false);
	}	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate, where it overrides the intent's position.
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
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	mMenu = menu;
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.optionsmenu, menu);
    	return true;
	}
  
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.edit_notes_item);
        // Notes can only be edited for a visible card, matching the check in editNotes.
        mi.setEnabled(currentCard != null && currentCard.isVisible());
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 // Handle item selection
		int itemId = item.getItemId();
		if(itemId == R.id.edit_notes_item) {
			editNotes();
		} else if(itemId == R.id.about_item) {
			Intent i = new Intent(this, TarotWebView.class);
			i.putExtra("url", tarot.getAbout());
			startActivity(i);
		} else if(itemId == R.id.all_card_revealed_item) {
			// Reveal all and hide all change the cards' visibility, then updateView refreshes the
			// details and notifyDataSetChanged makes the gallery redraw its images.
			tarot.allRevealed(galleryCards);
			updateView();
	    	ImageAdapter galleryAdapter = (ImageAdapter)gallery.getAdapter();  
	    	galleryAdapter.notifyDataSetChanged();
		} else if(itemId == R.id.all_cards_hidden_item) {
			tarot.allHidden(galleryCards);
			updateView();
	    	ImageAdapter galleryAdapter = (ImageAdapter)gallery.getAdapter();
	    	galleryAdapter.notifyDataSetChanged();
		} else if(itemId == R.id.edit_reading_item) {
			Intent i = new Intent(this, EditReading.class);
			startActivity(i);
		} else if(itemId == R.id.prefs_item) {
        	Intent i = new Intent(this, TarotPreferences.class);
           	startActivity(i);
		}
		// Every item, handled or not, returns false.
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	@Override
	protected void onDestroy() {
		// mainView is never set when the activity finishes early in onCreate
		if(mainView != null)
			mainView.removeAllViews();
		System.gc();
		super.onDestroy();
	}

	/**
	 * Does nothing unless a visible card is shown; the dialog is pre-filled with the card name and
	 * its current notes.
	 */
	public void editNotes() {
		if(currentCard != null && currentCard.isVisible()) {
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.card_gallery_edit_notes, null);
			TextView vText = (TextView)textEntryView.findViewById(R.id.edit_notes_id_view);
			vText.setText(currentCard.getCardName());
			EditText vNotes = (EditText)textEntryView.findViewById(R.id.edit_notes_text);
			if(vNotes != null)
				vNotes.setText(tarot.getCardNotes(currentCard));
			AlertDialog ad = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.notes_for_card)
					.setView(textEntryView)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							EditText vNotes = (EditText)textEntryView.findViewById(R.id.edit_notes_text);
							if(vNotes != null) {
								// Saves through tarot, then shows the card's stored notes so the
								// details view matches what was saved.
								tarot.setCardNotes(currentCard, vNotes.getText().toString());
								tvPersonalNotes.setText(currentCard.getCardNotes());
							}
						}
					})
					.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {                     
						}
					})
					.create();
			ad.show();
		}
	}

    /**
     * Start scales of the entry animation, written only in initView.
     */
    float scaleX, scaleY;
    float oldDist = 1f;
	
	/**
	 * Supplies one ImageView per entry of galleryCards; item ids and items are the positions
	 * themselves.
	 */
	public class ImageAdapter extends BaseAdapter {
		int imageBackground;
	    private Context mContext;
	    private DisplayMetrics metrics;
	    int height;
	    int width;
	    
	    public ImageAdapter(Context c) {
	        mContext = c;
			metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// -1 marks size as not yet computed; getView sets both on its first call and keeps
			// them for every later item.
			height = -1; // Must recalculate first time
			width = -1; // Must recalculate first time
	        TypedArray ta = obtainStyledAttributes(R.styleable.card_gallery);
	        ta.recycle();
	    }

	    public int getCount() {
	        return galleryCards.size();
	    }

	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    /**
	     * Builds a view only when none is passed for reuse; a reused view is returned as it
	     * stands, with its earlier bitmap and size.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ImageView picturesView;
	        if (convertView == null) {
	            picturesView = new ImageView(mContext);
				Card card;
				card = tarot.getCardList().get(galleryCards.get(position));
				try {
					Bitmap bm;
					// Positions at or beyond the card limit show the back, as in setCurrentCard.
					if(card.isVisible() && position < tarot.getCardLimit()) {
						bm = tarot.getFrontSide(card);
					} else {
						if(cardBack == null)
							cardBack = tarot.getBackSide();
						bm = cardBack;
					}
					// Size is computed once from the first bitmap drawn: with 720 px height and a
					// 300 by 500 bitmap, width = 720 * 300 / 500 = 432; if the screen is only 400
					// px wide, width is 400 and height 400 * 500 / 300 = 666.
					if(height < 0 && width < 0) {
						height = metrics.heightPixels-statusBarHeight;
						if(height > metrics.density*DisplayMetrics.DENSITY_DEFAULT*MAX_HEIGHT_INCHS)
							height = (int) (metrics.density*DisplayMetrics.DENSITY_DEFAULT*MAX_HEIGHT_INCHS);
						width = height*bm.getWidth()/bm.getHeight();
						if(width > metrics.widthPixels) {
							width = metrics.widthPixels;
							height = width*bm.getHeight()/bm.getWidth();
						}
					}
					picturesView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					// Reversed cards in a hand are drawn upside down; the same check covers a
					// hidden card, so its back is rotated too.
					if(deckType == DeckType.HAND && card.getOrientation() == CardOrientation.REVERSED) {
		                Matrix matrix=new Matrix();
		                matrix.setRotate(180, bm.getWidth()/2, bm.getHeight()/2);
						Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
						picturesView.setImageBitmap(rotated);
					} else
						picturesView.setImageBitmap(bm);
				} catch (IOException e1) {
					// If a bitmap cannot be loaded the launcher icon is shown; if this is the
					// first item, width and height remain -1.
					picturesView.setImageResource(R.drawable.ic_launcher);
				}
                picturesView.setPadding(2, 2, 2, 2);
	            picturesView.setLayoutParams(new Gallery.LayoutParams(width, height));
	        } else {
	            picturesView = (ImageView) convertView;
	        }

	        return picturesView;
	    }
	}
}

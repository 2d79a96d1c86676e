/*
 * Shows a deck on a table and shuffles it in one of three ways: by shaking the phone, by touching
 * a stack of card backs, or by dragging the cards of a spread by hand. onCreate loads the images
 * and the accelerometer, then makeViewDeck fills the container with twelve stacked views whose ids
 * are 0 to 11. In stacked mode, touch and sensor events run animations on those views and call
 * tarot.shuffleDeck. onClickShuffle switches to makeViewSpread, where every view's id is a deck
 * entry and dragging reorders the views. onClickUseDeck then reads the views' order as the new
 * deck. The manualShuffle flag tells every handler which layout is showing.
 */
package com.garrovex.tarot;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.garrovex.tarot.Tarot.CardOrientation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;

public class ShuffleOnTable extends Activity {

	static final int REQUEST_SAVE = 2;
	static final int REQUEST_SAVE_FINISH = 1;
	static final int REQUEST_LOAD = 3;
	/** The size of each picture in the view container in inches */
	private static final float WIDTH_INCHS = 2;
	/** The pixel gap between pictures (low res) */
	private static final int PIC_OFFSET = 4;
	
	/**
	 * Height in dp kept free below the table; it is scaled by metrics.density and subtracted from
	 * the screen height to get virtualY.
	 */
	static final int BUTTON_SIZE = 40;
	static final int ID_OFFSET = 1000000;
	
	private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
	/**
	 * Status bar height in dp, scaled by density in both layout builders; the other two heights
	 * play no part in the layout.
	 */
	private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
	/** The pixel width of the virtual screen created in {@link ShuffleOnTable#makeViewDeck()} */
	private int virtualX = -1;
	/** The pixel height of the virtual screen created in {@link ShuffleOnTable#makeViewDeck()} */
	private int virtualY = -1;
	/** Holds the information of the container holding all picture elements */
	private TarotLayout cont;
	private DisplayMetrics metrics;
	/**
	 * bmpOriginal is the card back used for the spread and bmpCardDeck the image of the stack; the
	 * scaled copies are sized for the current screen.
	 */
	private Bitmap bmpOriginal = null, bmpScaled = null, bmpScaledDeck = null, bmpCardDeck = null;
	/**
	 * picW and picH size each stacked view, picOffset is the vertical step between stacked views,
	 * and numViews is the number of stacked views.
	 */
	private int picW, picH, picOffset, numViews;
	/**
	 * cardWidth and cardHeight size each spread card and bound the drag clamps in repoView.
	 */
	private int statusBarHeight, cardWidth, cardHeight;
	private Tarot tarot;
	private Activity activity;
	private SensorManager sensorManager;
	/**
	 * Sensor timestamps are in nanoseconds, so the timeout of 2000000000 is two seconds; 0 means
	 * no shaking has been seen yet.
	 */
	private long lastShuffled = 0;	
	private static long SHUFFLE_TIME_OUT = 2000000000;
	/** A reading counts as shaking when its acceleration differs from gravity by more than this (m/s^2) */
	private static final float SHAKE_THRESHOLD = 3f;
	private Vibrator myVib;
	/**
	 * True while the spread layout is showing; set by makeViewDeck and makeViewSpread.
	 */
	boolean manualShuffle;
	/** Tracks the number of items in the deck */
	private int deckSize;
	/** Duration of the card move animation */
	final int PICTURE_ADD_DURATION = 500;
	private boolean selected;
	/**
	 * Last pointer position of a drag; 0 means the next move event supplies the reference point.
	 */
	int pointX2;
	int pointY2;
	private Menu mMenu;
	
	/** Touched card views, keyed by the pointer index bits of the touch action */
	private HashMap<Integer,ArrayList<ImageView>> touchList = new HashMap<Integer, ArrayList<ImageView>>();
	/**
	 * Stays null when shake shuffling is off or the device has no accelerometer, which keeps
	 * onResume and onStop away from the sensor manager.
	 */
	private Sensor sensor = null;
	private boolean sensorShuffled = false;
	/**
	 * Value built from the sensor readings and given to tarot.shuffleDeck on a shake.
	 */
	private double rand = 0d;
	
	private SensorEventListener accelerationListener = new SensorEventListener() {

	    public void onAccuracyChanged(Sensor sensor, int acc) {}

	    public void onSensorChanged(SensorEvent event) {

	  	  	if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
	  	  	{
	  	  		// The spread table of a manual shuffle is not stacked by a shake.
	  	  		if (tarot.isShuffleOnShake() && !sensorShuffled && !manualShuffle)
	  	  		{
		  	  		// A phone at rest reads gravity alone: such readings are no shaking and count for
		  	  		// nothing.
		  	  		float[] a = event.values;
		  	  		// For example, a reading of (0, 0, 14) has magnitude 14, which is about 4.2
		  	  		// above gravity and counts as shaking, while (0, 0, 9.8) returns here.
		  	  		if (Math.abs(Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]) - SensorManager.GRAVITY_EARTH) <= SHAKE_THRESHOLD) return;
		  	  		// The first shaking reading only records the start time. A shuffle needs shaking
		  	  		// readings that continue for more than SHUFFLE_TIME_OUT after it.
		  	  		if (lastShuffled == 0) lastShuffled = event.timestamp;
		  	  		else if (event.timestamp > lastShuffled + SHUFFLE_TIME_OUT)
		    	  	{
		  	  			// The flag and the unregister call stop all later readings, so this branch
		  	  			// runs at most once per activity; onResume also checks the flag and does
		  	  			// not register again.
		  	  			lastShuffled = event.timestamp;
		    	  		sensorShuffled = true; // Only allow 1 shuffle
		    	  		sensorManager.unregisterListener(accelerationListener);
		    	  		Toast.makeText(activity, R.string.toast_shuffled_by_shake, Toast.LENGTH_SHORT).show();
		    	  		tarot.shuffleDeck(rand);
		    	  		shuffleDeckAnimated();
		    	  	} else {
			  	  		// For example, from rand 0 a reading of (1, 2, 3) gives (1 + 20 + 300) *
			  	  		// 1000 = 321000.
			  	  		float accelX = event.values[0];
			  	  		float accelY = event.values[1];
			  	  		float accelZ = event.values[2];
			  	  		
			    	  	// Each reading before the timeout is folded into the value later passed to
			    	  	// shuffleDeck(rand); the remainder keeps it within a long.
			    	  	rand = (rand * 31 + (accelX + accelY * 10 + accelZ * 100) * 1000) % 1e15;
		  	  		}
	  	  		}
	  	  	}
	    }
	};
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tarot = (Tarot) getApplication();
        // When the application is not in its initial state, the activity closes with a fade and
        // nothing below is set up, so the bitmaps, sensor and views exist only on the else path.
        if (!tarot.isInitState())
        {
        	this.finish();
        	this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        	Log.e("ShuffleOT","Process died");
        } else {
        	activity = this;
        	tarot.initSound(activity);
	        // A failed read leaves the bitmap null, and the fallback below replaces it.
	        try {
				bmpOriginal = tarot.getBackSide();
				bmpCardDeck = tarot.getCardDeckSplitImage();
			} catch (IOException e) {
				e.printStackTrace();
			}
	        // Images that cannot be read are drawn as the launcher icon, as in CutDeck.
	        if (bmpOriginal == null) bmpOriginal = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
	        if (bmpCardDeck == null) bmpCardDeck = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
	       	myVib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);  // Vibration
	      	// The accelerometer is looked up only when shake shuffling is on; the first one listed
	      	// is used.
	      	if (tarot.isShuffleOnShake())
	      	{
	      		sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
		  	      if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0)
		  	      {
		  	    	  sensor =sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);  // Get the accelerometer
		  	      }
	      	}
	      	sensorShuffled = false;
	        setContentView(R.layout.shuffle_table);
	        
	        // Must follow setContentView because makeViewDeck looks up the container in that
	        // layout.
	        makeViewDeck();
        }
    }

    /**
     * Builds the stacked deck view
     */
    private void makeViewDeck() {
    	
    	manualShuffle = false;
		metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // For example, a density of 2 gives a status bar of 50 px.
        statusBarHeight = (int) (MEDIUM_DPI_STATUS_BAR_HEIGHT * metrics.density);
        
		cont = (TarotLayout) findViewById(R.id.container);   // container
		cont.removeAllViews();
		
		virtualX = metrics.widthPixels;
		// For example, a screen 1920 px high at density 3 leaves 1920 - 75 - 120 = 1725 px.
		virtualY = (int) (metrics.heightPixels - statusBarHeight - BUTTON_SIZE * metrics.density);
		cont.setLayoutParams(new FrameLayout.LayoutParams(
                virtualX, virtualY));
		deckSize = tarot.getDeck().size();
		numViews = 12;
		picW = virtualX;
        // Caps the stack width at two inches, since density * 160 is the nominal dots per inch; at
        // density 2 the cap is 640 px.
        if (picW > WIDTH_INCHS * metrics.density * 160)
        	picW = (int) (WIDTH_INCHS * metrics.density * 160);
		// Keeps the image's aspect ratio.
		picH = picW * bmpCardDeck.getHeight() / bmpCardDeck.getWidth();
		bmpScaledDeck = Bitmap.createScaledBitmap(bmpCardDeck, picW, picH, true);
		// Scales the gap of PIC_OFFSET source pixels to the new size; a 400 px source shown 800 px
		// high gives 8 px.
		picOffset = picH * PIC_OFFSET / bmpCardDeck.getHeight();
			
		int left  = (virtualX - picW) / 2;
		int top = topCalc();
		
		// Views are added from id 11 down to 0, each one drawn above the last and picOffset
		// higher, so id 0 ends up on top; the other stacked handlers find the views by these ids.
		for (int i = numViews - 1; i >= 0; i--)
		{
			ImageView pic = new ImageView(this);
			pic.setImageBitmap(bmpScaledDeck);
			pic.setId(i);
			TarotLayout.LayoutParams layoutParams = new TarotLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT, left, top);
			cont.addView(pic, layoutParams);

			top -= picOffset;
		}
		
		// Offers shaking only while a shake shuffle is still possible; otherwise it asks for a
		// tap.
		if (tarot.isShuffleOnShake() && !sensorShuffled)
		{
			Toast.makeText(this, R.string.toast_shake_for_shuffle, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.toast_tap_for_shuffle, Toast.LENGTH_SHORT).show();
		}
		
    }
    
    /**
     * Spreads all cards of the deck in a spiral for manual shuffling
     */
    private void makeViewSpread() {
    	
		manualShuffle = true;
		metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        statusBarHeight = (int) (MEDIUM_DPI_STATUS_BAR_HEIGHT * metrics.density);
        
		cont = (TarotLayout) findViewById(R.id.container);   // container
		cont.removeAllViews();
		
		virtualX = metrics.widthPixels;
		virtualY = (int) (metrics.heightPixels - statusBarHeight - BUTTON_SIZE * metrics.density);
		// Each spread card is a quarter of the table's height, with its width following the back
		// image's aspect ratio.
		cardHeight = virtualY / 4;
		cardWidth = cardHeight * bmpOriginal.getWidth() / bmpOriginal.getHeight();
		bmpScaled = Bitmap.createScaledBitmap(bmpOriginal, cardWidth, cardHeight, true);

		cont.setLayoutParams(new FrameLayout.LayoutParams(
                virtualX, virtualY));
		
		// Top-left position that centers one card on the table; the spiral is laid out around it.
		float leftO = virtualX / 2f - ((float) cardWidth / 2);  // Origin
		float topO = virtualY / 2f - ((float) cardHeight / 2);
		// Each card turns the spiral by 22 degrees.
		float step = 22;
		// Rounds the last card's angle up to a multiple of 90; for a deck of 78 cards, 77 * 22 =
		// 1694 becomes 1710.
		float angleF = (float) (90 * Math.ceil((tarot.getDeck().size() - 1) * step / 90f));
		// The spiral radius is con times the angle in degrees; con starts at 0.1 and is scaled
		// down so that the radius at angleF fits within leftO horizontally and topO vertically.
		// For example, with angleF 1710 and topO 150, con becomes 0.1 * 150 / 171, about 0.088.
		float con = 0.1f;
		float left = (float) Math.abs(angleF * Math.cos(Math.toRadians(angleF)));
		if (left > leftO) con = leftO / left;
		float top = con * (float) Math.abs(angleF * Math.sin(Math.toRadians(angleF)));
		if (top > topO)
			con *= topO / top;
		
		for (int count = 0; count < tarot.getDeck().size(); count++)
		{
			ImageView pic = new ImageView(this);
			pic.setImageBitmap(bmpScaled);
			// Records each touched view under the same pointer bits that onTouchEvent uses;
			// returning false leaves the event unconsumed for the activity's handler.
			pic.setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch (event.getAction() & MotionEvent.ACTION_MASK)
					{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:
						int pointer = event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK;
						synchronized (touchList){
							ArrayList<ImageView> cards = touchList.get(pointer);
							if (cards == null)
							{
								cards = new ArrayList<ImageView>();
								touchList.put(pointer, cards);
							}
							cards.add((ImageView) v);
						}
						break;
					}
					 return false;
				}
			});

			
			// Card count sits at angle count * 22 degrees and radius con * angle from the origin;
			// card 4 is at 88 degrees.
			angleF = count * step;
			left = leftO + (float) (con * angleF * Math.cos(Math.toRadians(angleF)));
			top = topO + (float) (con * angleF * Math.sin(Math.toRadians(angleF)));
			
			Animation animation;

			
			// Each card flies in from the bottom center of the table to its final spot, and the
			// cards start 50 ms apart.
			int stX = virtualX / 2 - (int) left;
			int stY = virtualY - (int) top;
			animation = new TranslateAnimation(stX, 0, stY, 0);
			// Duration is 300 ms plus 2 ms per pixel of that travel. For example, (30, 40) gives
			// 50 px and 400 ms.
			long duration = (long) (300 + 2 * (float) Math.sqrt((float) (stX * stX + stY * stY)));
			animation.setStartOffset(count * 50);
			animation.setDuration(duration);
			pic.setAnimation(animation);

		    TarotLayout.LayoutParams layoutParams = new TarotLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT, (int) left, (int) top);
		
			// The view id is the deck entry, so the order of the container's children can later be
			// read back as a deck.
			pic.setId(tarot.getDeck().get(count));
			cont.addView(pic, layoutParams);

		}
    }
    
    /**
     * Animates a riffle of the stacked views only, because all of them show the same image; the
     * deck order itself is changed by the tarot.shuffleDeck call at each call site. Odd ids are
     * restacked first and even ids after them, each brought to the front and placed one picOffset
     * higher. Each view's animation starts from a point above or below the stack, alternating
     * between the two, and from a point offset sideways by picW / 6.
     */
    private void shuffleDeckAnimated()
    {
		int left = (virtualX - picW) / 2;
		int top = topCalc();
		// The lower start point lies below the stack and the upper one above it; both are clamped
		// so that a picture stays inside the table.
		int topL = top + numViews * picOffset;
		if (topL + this.picH > virtualY)
			topL = virtualY - picH;
		int topU = top - (numViews / 2 + 1) * picOffset;
		if (topU < 0)
			topU = 0;
		int i;
		boolean toggle = true;
		// With 12 views this loop handles ids 11, 9, ..., 1 and the next loop handles 10, 8, ...,
		// 0; toggle keeps alternating across both loops.
		for (i = numViews - 1; i >= 0; i = i - 2)
		{
			ImageView pic = (ImageView) findViewById(i);
			TarotLayout.LayoutParams layoutParams = new TarotLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT, left, top);
			
			float pointX;
			float startY;
			float startX;
			if (toggle == true)
			{
				toggle = false;
				pointX = -picW / 4;
				startY = topU-top;
				topU = topU - picOffset;
				startX = -picW / 6;
			} else {
				toggle = true;
				pointX = picW / 4;
				startY = topL-top;
				topL = topL - picOffset;
				startX = picW / 6;
			}
			
			Animation animation = new CutAnimation(1000, 
					startX, startY,
					pointX, startY,
					0, 0,
					0.4f);
			pic.setAnimation(animation);
			pic.bringToFront();
			pic.setLayoutParams(layoutParams);
			top = top - picOffset;
		}
		for (i = numViews - 2; i >= 0; i = i - 2)
		{
			ImageView pic = (ImageView) findViewById(i);
			TarotLayout.LayoutParams layoutParams = new TarotLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT, left, top);

			float pointX;
			float startY;
			float startX;
			if (toggle == true)
			{
				toggle = false;
				pointX = -picW / 4;
				startY = topU-top;
				topU = topU - picOffset;
				startX = -picW / 6;
			} else {
				toggle = true;
				pointX = picW / 4;
				startY = topL-top;
				topL = topL - picOffset;
				startX = picW / 6;
			}
			
			Animation animation = new CutAnimation(1000, 
					startX, startY,
					pointX, startY,
					0, 0,
					0.4f);
			pic.setAnimation(animation);
			pic.bringToFront();
			pic.setLayoutParams(layoutParams);
			top = top - picOffset;
		}
		// A 50 ms buzz when haptic feedback is on.
		if (tarot.isHapticFeedback())
			myVib.vibrate(50);
    }
    
    /**
     * Splits the stack in two while a finger moves over it: ids below numViews / 2 shift left and
     * stack downward from topUpper, the rest shift right and stack upward from topLower. Each
     * animation starts from the view's current top, so the views slide from wherever the last move
     * left them.
     */
    private void moveCards()
    {
		int left = (virtualX - picW) / 2;
		int top = topCalc();
		int topLower = top + numViews * picOffset;
		if (topLower + this.picH > virtualY)
			topLower = virtualY - picH;
		int topUpper = top - numViews * picOffset;
		if (topUpper < 0)
			topUpper = 0;
		for (int i = 0; i < numViews; i++)
		{
			ImageView pic = (ImageView) findViewById(i);
			
			TarotLayout.LayoutParams layoutParams = new TarotLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT, left - picW / 6, topUpper);
			int y = pic.getTop();
			if (i < numViews / 2)
			{
				pic.setLayoutParams(layoutParams);
				
				Animation animation = new TranslateAnimation(picW / 6, 0, y - topUpper, 0);
				animation.setDuration(PICTURE_ADD_DURATION);
				pic.setAnimation(animation);
				topUpper += picOffset;
			}
		}
		// Runs from id 11 down to 0, bringing each view to the front, so id 0 ends up drawn on
		// top.
		for (int i = numViews - 1; i >= 0; i--)
		{
			ImageView pic = (ImageView) findViewById(i);
			pic.bringToFront();
			
			TarotLayout.LayoutParams layoutParams = new TarotLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT, left + picW / 6, topLower);
			int y = pic.getTop();
			if (i >= numViews / 2)
			{
				pic.setLayoutParams(layoutParams);
				Animation animation = new TranslateAnimation(-picW / 6, 0, y - topLower, 0);
				animation.setDuration(PICTURE_ADD_DURATION);
				pic.setAnimation(animation);
				topLower -= picOffset;
			}
		}
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();
        // These bits match the keys written into touchList by the card listeners.
        int pointer = event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK;
        
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN: // Single touch with no other actions
        case MotionEvent.ACTION_POINTER_DOWN: // Multiple touches where another touch has already started
        	
	        // On the stack, a touch first restores the centered stack and undoes any split made by
	        // moveCards.
	        if (!manualShuffle)
	        {
	    		int left = (virtualX - picW) / 2;
	    		int top = topCalc();
	    		for (int i = numViews - 1; i >= 0; i--)
	    		{
	    			ImageView pic = (ImageView) findViewById(i);
	    			TarotLayout.LayoutParams layoutParams = new TarotLayout.LayoutParams(
	    					LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT, left, top);
	    			pic.setLayoutParams(layoutParams);
	    			pic.bringToFront();

					top = top - picOffset;
	    		}
	        } else {
		        // A drag starts only if some card under this pointer was recorded; the 0 reference
		        // tells the first move event to use its own position.
		        ArrayList<ImageView> cards = touchList.get(pointer);
		        if (cards == null || cards.size() == 0)
		        	selected = false;
		        else
		        {
		        	selected = true;
		        	pointX2 = 0;
		        	pointY2 = 0;
		        }
	        }
        break;
        case MotionEvent.ACTION_UP:
        {
        	if (!manualShuffle)
        	{
		        // A tap on the stack plays the riffle and calls tarot.shuffleDeck without
		        // arguments, whereas a shake passes rand.
		        shuffleDeckAnimated();
		        tarot.shuffleDeck();
        	} else {
        		if ((event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) == 0)
        		{
    				synchronized (touchList){
	        			// Clears the recorded cards so that the next touch collects a new set.
	        			touchList = new HashMap<Integer,ArrayList<ImageView>>();
    				}
    		        cont.measure(cont.getWidth(), cont.getHeight());
        		}
        	}
        break;
        }
        case MotionEvent.ACTION_MOVE:
        	if (!manualShuffle)
        	{
        		moveCards();
        	} else {
        		if (selected)
        		{
        			int pointX1 = (int) event.getX(pointer);
        			int pointY1 = (int) event.getY(pointer);
        	        // A real coordinate of 0 is also treated as unset.
        	        if (pointX2 == 0) pointX2 = pointX1;
        	        if (pointY2 == 0) pointY2 = pointY1;
        			ArrayList<ImageView> cards = touchList.get(pointer);
        			if (cards != null)
	        	        for (ImageView v:cards)
	        	        {
	        	        	// Each card moves by the pointer's travel since the last event; a card
	        	        	// at left 100 with the pointer going from 300 to 320 moves to 120.
	        	        	repoView(v,  pointX1 - (pointX2 - v.getLeft()), pointY1 - (pointY2 - v.getTop()));
	        	        }
        	        pointX2 = pointX1;
        	        pointY2 = pointY1;
        		}
        	}
        break;

        }

        // Returning false in every case leaves the events to the default handling.
        return false;
    }
    
    @Override
    public void onBackPressed() {
		super.onBackPressed();
    	overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
/**
 * Called to reposition the finger dragged picture in the spread view
 * @param pic The ImageView which the finger is trying to drag
 * @param x destination x coordinate in px
 * @param y destination y coordinate in px
 */
    private void repoView(ImageView pic, float x, float y)
    {
    	
    	
    	// Keeps the card fully on the table; with cardWidth 150 and virtualX 1080, an x of 1000 is
    	// clamped to 930.
    	if (x < 0)
    		x = 0;
    	else if (x + cardWidth > virtualX)
    		x = virtualX - cardWidth;
    	if (y < 0)
    		y = 0;
    	else if (y + cardHeight > virtualY)   // Resets to minimum x/y vector of pic or maximum x/y vector + picSize
    		y = virtualY - cardHeight;


        TarotLayout.LayoutParams layoutParams = new TarotLayout.LayoutParams(
    			LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT,  (int) x, (int) y);
    	pic.setLayoutParams(layoutParams);
    	
    	
    	// Brings the card to the front about half the time, which mixes the child order that
    	// onClickUseDeck reads as the deck.
    	if (new Random().nextFloat() >= 0.5f)
	    	pic.bringToFront();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding returns to the stacked layout, so any spread is discarded and manualShuffle
        // becomes false.
        virtualX = -1;
        virtualY = -1;
        makeViewDeck();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	mMenu = menu;
        return true;
    }
    
	/**
	 * Uses the order of the cards on the table as the new deck, randomly flipping card orientations,
	 * and closes the activity.
	 * @param v
	 */
    
    public void onClickUseDeck(View v) {

    	// In stacked mode the deck was already changed by tarot.shuffleDeck, so the button only
    	// closes the activity.
    	if (!manualShuffle)
    	{
    	 	Toast.makeText(this, R.string.toast_auto, Toast.LENGTH_SHORT).show();
	    	this.finish();
	    		this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    	} else {
		    	// Only a spread that still holds one view per deck entry is used; otherwise the
		    	// deck stays unchanged.
		    	if (cont.getChildCount() == tarot.getDeck().size())
		    	{
		    		LinkedList<Integer> deck = new LinkedList<Integer>();
		    		ImageView iv;
		    		Random r = new Random();
		    		// Child order is drawing order, so the cards drawn on top after dragging come
		    		// last in the new deck.
		    		for (int i=0; i < cont.getChildCount(); i++)
		    		{
		    			iv = (ImageView) cont.getChildAt(i);
		    			// Set new deck
		    			deck.add(iv.getId());
		
		        		// Set Card orientation probability after shuffle
		        		if (tarot.getCardOrientationProb() >= 0 && r.nextFloat() * 100 <= tarot.getCardOrientationProb())
		    	    		{
		    	    			// Change card x's Orientation to Reversed if currently Normal
		        			Card c = tarot.getCardList().get(iv.getId());
		        			// The orientation toggles both ways; a probability of 30 flips a card
		        			// when r * 100 is at most 30, and a negative probability flips none.
		        			if (c.getOrientation() == CardOrientation.NORMAL)
		        				c.setOrientation(CardOrientation.REVERSED);
		        			else
		        				c.setOrientation(CardOrientation.NORMAL);
		    	    		}
		    		}
				tarot.setDeck(deck);
		    		Toast.makeText(this, R.string.toast_using_manually_shuffled_deck, Toast.LENGTH_SHORT).show();
		    		this.finish();
		    			this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		    	} else {
		    		Toast.makeText(this, R.string.toast_shuffle_failed, Toast.LENGTH_SHORT).show();
		    		this.finish();
		    			this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		    	}
    	}
    }
	
	public void onClickShuffle(View v)
	{
		// Replaces the stack with the spread for dragging by hand.
		makeViewSpread();
	}
	
	@Override
	protected void onStop() {
	    // Unregister the listener
		if (sensor != null && tarot.isShuffleOnShake() && !sensorShuffled)
	      sensorManager.unregisterListener(accelerationListener);
	    super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	    this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	    
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (sensor != null && tarot.isShuffleOnShake() && !sensorShuffled)
		{
		    // Listen for shaking
		    sensorManager.registerListener(accelerationListener, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}
	/**
	 * Calculates the top pixel coordinate for the top deck view
	 */
	private int topCalc()
	{
		// h is the height of the whole stack, and the result is the top of the lowest view, which
		// centers the stack; for virtualY 1000, picH 400, offset 8 and 12 views, h is 488 and the
		// result is 344, so the stack spans 256 to 744.
		int h = picH + (numViews - 1) * picOffset;
		return ((virtualY + h) / 2 - picH);
	}

}

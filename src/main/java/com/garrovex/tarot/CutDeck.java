/*
 * Lets the user cut the deck by touch. A deck image is drawn as twelve stacked ImageViews, and the
 * vertical touch position is mapped to a 0-based cut point over the whole deck. While the finger
 * moves, the cards above and below that point slide to the top and bottom of the card area. On
 * release both parts swing sideways and restack, and the OK button hands the cut point to the
 * application object. Sizes computed in makeView (picture size, step, usable area) are shared by
 * the touch and animation methods, which find the card views by the ids 0 to 11.
 */
package com.garrovex.tarot;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class CutDeck extends Activity {
	/**
	 * Height in dp kept for the button row. It is subtracted from the usable height and added to
	 * upperY.
	 */
	static final int BUTTON_SIZE = 40; // dp
   private static final int MAX_WIDTH = 600;
   /**
    * Widest the card picture may be, in inches. At 160 dp per inch this caps picW at 320 * density
    * pixels.
    */
   private static final float WIDTH_INCHS = 2.0f;
	private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
	private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
   /**
    * Vertical step between stacked cards, in pixels of the unscaled deck image.
    */
   private static final int PIC_OFFSET = 4; // px
   private boolean vibrate = false;
	/**
	 * Width and height in pixels of the area the cards are laid out in, set in makeView.
	 */
	private int virtualX = -1, virtualY = -1;
	private Button button;
	private TarotLayout container;
	private Tarot tarot;
	private int numViews;
	private int deckSize;
	private DisplayMetrics metrics;
	private int statusBarHeight;
	/**
	 * Screen Y range the touch is mapped over; lowerY - upperY equals virtualY.
	 */
	private int upperY, lowerY;
	private Bitmap bmpCardDeck = null;
	private Bitmap bmpScaled = null;
	private int picW, picH, picOffset;
	private Vibrator myVib;
   private TextView textView;
   /**
    * 0-based card index where the deck is cut, kept in 0..deckSize-1.
    */
   private int cutPoint;
   private Activity activity;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		tarot = (Tarot) getApplication();
		// Ends at once when the application has lost its state or holds no cards. This also keeps
		// deckSize, a divisor in the touch and move code, at least 1.
		if (!tarot.isInitState() || tarot.getDeck().size() < 1) {
			finish();
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			Log.e("CutDeck", "Process died");
			return;
		}
				
		activity = this;
		tarot.initSound(activity);				
		myVib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		setContentView(R.layout.cut_deck);
		makeView();
	}

	private void makeView() {
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// The status bar is taken as 25 dp on every display, e.g. 50 px at density 2.0.
		statusBarHeight = (int) (MEDIUM_DPI_STATUS_BAR_HEIGHT * metrics.density);

		container = (TarotLayout) findViewById(R.id.container);

		// Cleared first because makeView also runs on configuration changes and would otherwise
		// add a second stack.
		container.removeAllViews();
		virtualX = metrics.widthPixels;
		// Usable height is the screen minus the status bar and the 40 dp button row, e.g. 1280 -
		// 50 - 80 = 1150 at density 2.0.
		virtualY = (int) (metrics.heightPixels - statusBarHeight - BUTTON_SIZE * metrics.density);

		container.setLayoutParams(new FrameLayout.LayoutParams(virtualX, virtualY));
		
		// set up images
		deckSize = tarot.getDeck().size(); // card numbers
		// decided on 12 cards to cut
		numViews = 12;
		
		try {
			bmpCardDeck = tarot.getCardDeckSplitImage();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// An image that cannot be read is drawn as the launcher icon, as elsewhere in the app.
		if (bmpCardDeck == null) bmpCardDeck = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		
		picW = virtualX;
		if (picW > WIDTH_INCHS * 160 * metrics.density) { // 160 dp per inch
			picW = (int) (WIDTH_INCHS * 160 * metrics.density);
		}
		// Height keeps the image's aspect ratio, e.g. a 640x960 image at picW 320 gives picH 480.
		picH = picW * bmpCardDeck.getHeight() / bmpCardDeck.getWidth(); // scale image to size of virtual desktop
		
		bmpScaled = Bitmap.createScaledBitmap(bmpCardDeck, picW, picH, true);
		// The 4 px step scales with the picture, e.g. 4 * 480 / 960 = 2. With integer division it
		// becomes 0 when picH is under a quarter of the image height, and the cards then lie
		// exactly on top of each other.
		picOffset = PIC_OFFSET * picH / bmpCardDeck.getHeight();		
				
		upperY = (int) (statusBarHeight + BUTTON_SIZE * metrics.density);
		lowerY = (int) (statusBarHeight + BUTTON_SIZE * metrics.density + virtualY);
		int left = (virtualX - picW) / 2;
		// top is the position of the lowest card; each lower-indexed card sits picOffset higher.
		int top = topCalc();

		// stack all images to appear as deck
		for (int i = numViews - 1; i >= 0; i--) {
			ImageView pic = new ImageView(this);
			pic.setImageBitmap(bmpScaled);
			pic.setId(i);
			TarotLayout.LayoutParams layoutParams = new TarotLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
					left, top);
			container.addView(pic, layoutParams);
			top -= picOffset;
		}
		
		Toast.makeText(this, R.string.toast_focus, Toast.LENGTH_LONG).show();
      
      textView = (TextView) findViewById(R.id.cutPoint);
	}

	/**
	 * A down event restacks all cards into the centred deck and then, like a move event,
	 * recomputes the cut point. An up event starts the cut animation without recomputing. Any
	 * other action is consumed unchanged.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
				
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:	
         int left = (virtualX - picW) / 2;
         int top = topCalc();
         for (int i = numViews - 1; i >= 0; i--) {
            ImageView pic = (ImageView) findViewById(i);
            TarotLayout.LayoutParams layoutParams = new TarotLayout.LayoutParams(
                  LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                  left, top);
            pic.setLayoutParams(layoutParams);
            top -= picOffset;
         }
			break;
			
		case MotionEvent.ACTION_UP:
         cutAnimation();
			return true;

		case MotionEvent.ACTION_MOVE:
			break;

		default:
			return true;
		}

		// down and move both update the cut point
         float yFloat = (event.getY(0) - upperY) * deckSize / (lowerY - upperY);
         if (yFloat < 0) yFloat = 0;
         if (yFloat >= deckSize) yFloat = deckSize - 1.0f;
			cutPoint = (int)(yFloat);
         moveCards();
			// Shown 1-based.
			textView.setText(cutPoint + 1 + "");

		return true;
	}

   /**
    * Splits the stack at split = numViews * cutPoint / deckSize, e.g. 12 * 39 / 78 = 6. Cards
    * 0..split go to the top edge, each one step lower than the one before, and the rest go to the
    * bottom edge, each one step higher. A card moves only when it is not already in place. Its new
    * layout is paired with a 500 ms TranslateAnimation that starts at its old offset, so the card
    * appears to slide.
    */
   private void moveCards() {
      // animate up
      int left = (virtualX - picW) / 2;
      int topUpper = 0;
      int topLower = virtualY - picH;
      
      // calc cut point
      int split = (numViews * cutPoint) / deckSize;

      for (int i = 0; i < numViews; i++) {
         ImageView pic = (ImageView) findViewById(i);
         int y = pic.getTop();
         if (i <= split) {
            // Skips cards already at their top slot. The last card joins the upper part only when
            // the cut point is the last card of the deck.
            if (y > picOffset * i &&
               (i < numViews - 1 ||
               cutPoint == deckSize - 1)) {
               TarotLayout.LayoutParams layoutParams = new TarotLayout.LayoutParams(
                     LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                     left, topUpper);
               pic.setLayoutParams(layoutParams);             
               Animation animation = new TranslateAnimation(0, 0, y - topUpper, 0);
               animation.setDuration(500);
               pic.setAnimation(animation);
            }
            topUpper += picOffset;             
         }
      }
      for (int i = numViews - 1; i >= 0; i--) {
         ImageView pic = (ImageView) findViewById(i);
         // Runs for every card from 11 down to 0, so card 0 ends up drawn in front.
         pic.bringToFront();
         int y = pic.getTop();
         if (i > split) {
            // Lower cards are placed bottom-up from virtualY - picH, with the highest index
            // lowest.
            if (y < topLower) {
               TarotLayout.LayoutParams layoutParams = new TarotLayout.LayoutParams(
                     LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                     left, topLower);
               pic.setLayoutParams(layoutParams);
               Animation animation = new TranslateAnimation(0, 0, y - topLower, 0);
               animation.setDuration(500);
               pic.setAnimation(animation);
            }
            topLower -= picOffset;
         }
      }
	}	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds every view with the new display metrics; cutPoint is kept.
		makeView();
	}
	
	// fin on ok button press
	public void onClickUseDeck(View view) {
      // Passes the 0-based cut point, which is still 0 if the screen was never touched.
      tarot.cutDeck(cutPoint);
		Toast.makeText(this, R.string.toast_using_cut_deck, Toast.LENGTH_SHORT).show();
      activity.finish();
      activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}
	
   /**
    * Returns the top of the lowest card so that the whole stack, picH plus 11 steps tall, is
    * centred vertically. E.g. virtualY 1000, picH 400, picOffset 5 gives h 455, and (1000 + 455) /
    * 2 - 400 = 327.
    */
   private int topCalc() {
      int h = picH + (numViews - 1) * picOffset;
      return (virtualY + h) / 2 - picH;
   }
   
   /**
    * Restacks the cut deck at the centre in two groups. The first group is the cards lying in the
    * upper part (top at or above picOffset * i). The second is the remaining higher-indexed cards,
    * which are brought to the front. Each card is laid out at its new slot, and a one-second
    * CutAnimation carries it from its old place into that slot. On the way its top passes
    * mid-height, half a picture width to the left for the first group and to the right for the
    * second.
    */
   private void cutAnimation() {
      int left = (virtualX - picW) / 2;
      int top = topCalc();
      int split = (numViews * cutPoint) / deckSize;
      int firstU = -1;
      for (int i = numViews - 1; i >= 0; i--) {  
         ImageView pic = (ImageView) findViewById(i);
         Animation onGoing = pic.getAnimation();
         if (onGoing != null) {
            // A slide still running from moveCards is stopped before the new animation replaces
            // it.
            if (!onGoing.hasEnded()) {
               pic.clearAnimation();
            }
         }
         int y = pic.getTop();
         if (y <= picOffset * i) {
            TarotLayout.LayoutParams layoutParams = new TarotLayout.LayoutParams(
                  LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                  left, top);
            pic.setLayoutParams(layoutParams);             
            Animation animation =
               new CutAnimation(1000, 0, y - top, -picW / 2, virtualY / 2 - top, 0, 0, 0.4f);
            pic.setAnimation(animation);  
            // Because the loop counts down, firstU is the highest index moved here, and the second
            // loop takes only higher indexes.
            if (i > firstU) firstU = i;
                   
            top -= picOffset;
         }         
      }
      for (int i = numViews - 1; i >= 0; i--) {           
         ImageView pic = (ImageView) findViewById(i);
         int y = pic.getTop();
         if (y > top && i > firstU) {
            TarotLayout.LayoutParams layoutParams = new TarotLayout.LayoutParams(
                  LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                  left, top);
            pic.bringToFront();
            pic.setLayoutParams(layoutParams);             
            Animation animation =
               new CutAnimation(1000, 0, y - top, picW / 2, virtualY / 2 - top, 0, 0, 0.4f);
            pic.setAnimation(animation);         
            top -= picOffset;
         }         
      }
      // A 50 ms buzz on each release when haptic feedback is on.
      if (tarot.isHapticFeedback()) myVib.vibrate(50);   
   } 

   public void onBackPressed() {
      Toast.makeText(this, R.string.toast_cancelled, Toast.LENGTH_SHORT).show();
      super.onBackPressed();
      overridePendingTransition(R.anim.fadein, R.anim.fadeout);
   }

   @Override
   protected void onPause() {
      super.onPause();
      overridePendingTransition(R.anim.fadein, R.anim.fadeout);
   }
}

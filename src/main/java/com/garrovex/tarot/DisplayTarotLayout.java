/*
 * Shows the cards of the current hand laid out on a tarot spread, and handles dealing, flipping,
 * zooming and saving the reading. onCreate takes the shared Tarot application object, rebuilds the
 * hand from the last autosave when the process state is fresh, and picks a layout. makeView then
 * sizes the grid in setMetrics and builds each card through makeCardViews: a frame holding stacked
 * front and back Photograph views, plus a number label. Views are found again by id offsets from
 * the hand index. Touch listeners on the card views record which card was hit, and onTouchEvent
 * acts on the release. The inTransition flag blocks input while views are rebuilt or another
 * activity is opening.
 */
package com.garrovex.tarot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

public class DisplayTarotLayout extends Activity {
	/**
	 * Request codes for EditReading. On RESULT_OK, onActivityResult marks the reading saved for
	 * REQUEST_SAVE and REQUEST_SAVE_FINISH, and also finishes the activity for
	 * REQUEST_SAVE_FINISH.
	 */
	static final int REQUEST_SAVE_FINISH = 1;
	static final int REQUEST_SAVE = 2;
	static final int REQUEST_SAVE_STOP = 3;

	/**
	 * Value in dp, scaled by the display density in setMetrics. For example, density 1.5 gives
	 * (int) 37.5 = 37 px.
	 */
	private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;

	private DisplayMetrics metrics;

	private TLayout tLayout;
	private TarotLayout container;

	/**
	 * Size in pixels of the virtual area that the grid is laid out on. -1 lets setMetrics raise it
	 * to the screen size, and zoom scales it.
	 */
	private int virtualX = -1;
	private int virtualY = -1;

	/**
	 * Offset of grid column 0 and row 0 inside the virtual area. It centres the grid and adds room
	 * for positions that reach left of or above the grid.
	 */
	private int marginLeft;
	private int marginTop;

	private int cardWidth;
	private int cardHeight;

	/**
	 * Pointer positions for a pinch. "current" values track the fingers now, "origin" values hold
	 * where they went down, and zoom compares the spacing between the two pairs.
	 */
	private int currentX;
	private int currentY;
	private int currentX2;
	private int currentY2;
	private int originX;
	private int originY;
	private int originX2;
	private int originY2;

	private int statusBarHeight;

	private Menu mMenu;

	/**
	 * Set in makeView to the list returned by tarot.getHand(), so hand index, view index and
	 * layout position index are one number.
	 */
	private LinkedList<Integer> dealCards = null;
	/**
	 * Hand index of the card whose image was touched, or -1. The view touch listeners set it, and
	 * ACTION_UP in onTouchEvent reads it and clears it.
	 */
	private int clickedCard = -1;
	/**
	 * Count of cards that have views. It is also the hand index that nextCard shows next.
	 */
	private int cardIndex;
	private Bitmap backSide = null;
	private Tarot tarot;
	/**
	 * True when the activity was opened from a saved reading. It hides the deck and deal menu
	 * items and stops doAutoSave.
	 */
	private boolean fromReading = false;
	private Vibrator myVib;
	/**
	 * Count of pointers down, held between 0 and 2. A third press wraps it back to 1.
	 */
	private int touch = 0;
	/**
	 * Lets the first onResume skip checkView, because onCreate has just built the views.
	 */
	private boolean justStarted;
	private boolean inTransition = true;
	/**
	 * Once set it is not cleared in this class, so doAutoSave writes at most once per activity
	 * instance.
	 */
	private boolean autosaved = false;
	private SlidingDrawer drawer;
	private Activity activity;
	
	/**
	 * View ids: the front view uses the hand index, the back view index+256, the frame index+4096
	 * and the label index+65536. ID_MASK gets the index back from a front or back id. For example,
	 * back id 259 & 0xFF = 3.
	 */
	static final int ID_OFFSET_FRAME = 4096;
	static final int ID_OFFSET_BACK = 256;
	static final int ID_OFFSET_TEXT = 65536;
	static final int ID_MASK = 0x000000FF;
	private static final int MAX_WIDTH = 600;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState == null)
			Log.i("TarotDL","savedInstanceState == null");
		else
			Log.i("TarotDL","savedInstanceState != null");
		inTransition = true;
		super.onCreate(savedInstanceState);
		tarot = (Tarot) getApplication();
		// A false result is logged as a newly initialized process and sends the activity down the
		// restore-from-autosave path below.
		boolean initState = tarot.checkInitState();
		if (tarot == null) {
			Log.e("TarotDL","Application is null, has stopped");
		}
		else {
			activity = this;
			tarot.initSound(activity);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout); 

			Integer tLayoutIdx = -1;
			Boolean anim = false;

			tarot.setReadingSaved(false);

			// Extras read here: "saved" sets the saved flag, "animation" asks for dealt cards to
			// slide in, "fromReading" marks a saved reading, and "index" picks the layout.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				Boolean s = (Boolean) extras.get("saved");
				if (s != null) {
					tarot.setReadingSaved(s);
				}
				anim = extras.getBoolean("animation", false);
				fromReading = extras.getBoolean("fromReading", false);

				tLayoutIdx = extras.getInt("index", -1);
			} 
			
			// With fresh process state, the hand can only come from the last autosaved reading.
			// The activity finishes instead when it came from a reading, when autosave is off, or
			// when no autosave exists.
			if (!initState) {
				Log.w("TarotDL","Newly initialized");
				if (fromReading || !tarot.isAutoSaveReading()) {
					finish();
					Log.e("TarotDL","Process died");
					overridePendingTransition(R.anim.fadein, R.anim.fadeout);
					return;
				}
				
				Reading reading = tarot.getmDbHelper().getLastAutoSaved(getString(R.string.auto_save_reading));
				if (reading == null) {
					finish();
					Log.e("TarotDL","Process died");
					overridePendingTransition(R.anim.fadein, R.anim.fadeout);
					return;
				}
				// The deck is reset first so that each restored card can then be taken out of it.
				tarot.resetDeck();
				// Each saved entry, an id with ":R" for a reversed card, is mapped back to its card,
				// added to the hand and removed from the deck, and all restored cards are shown
				// face up. An id that matches no card is skipped.
				for (String s:reading.getCardsList()) {
					// The part before ":" is looked up in the card map. A second part equal to "R"
					// (any case) turns the card reversed.
					String c[] = s.split(":");
					Integer i = tarot.getCardHashMap().get(c[0]);
					if (i == null) continue;
					if (c.length > 1 && "R".equalsIgnoreCase(c[1]))
						tarot.getCardList().get(i).setOrientation(Tarot.CardOrientation.REVERSED);
					tarot.getHand().add(i);
					// Every matching entry is removed from the deck, not only the first one.
					for (Iterator<Integer> iter = tarot.getDeck().iterator(); iter.hasNext();) {
						Integer f = iter.next();
						if (f.intValue() == i.intValue())
							iter.remove();
					}
				}
				tarot.allRevealed(tarot.getHand());
				Toast.makeText(this, R.string.restored_reading, Toast.LENGTH_SHORT).show();
			}

			Log.i("TarotDL","Starting");
			
			// An index that is missing or out of range falls back to the selected layout. A valid
			// index that differs from it becomes the new selection.
			if (tLayoutIdx < 0 || tLayoutIdx >= tarot.getTarotLayouts().size()){
				tLayoutIdx = tarot.getSelectedLayoutIdx();
			}
			else if(tLayoutIdx != tarot.getSelectedLayoutIdx()) {
				tarot.setSelectedLayoutIdx(tLayoutIdx);
			}

			// This checks again, because the selected index itself may be out of range. In that
			// case the activity finishes without building views.
			if (tLayoutIdx >= 0 && tLayoutIdx < tarot.getTarotLayouts().size()) {
				tLayout = tarot.getTarotLayouts().get(tLayoutIdx);
			
				virtualX = -1;
				virtualY = -1;
	
				myVib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
	
				justStarted = true;
	
				// If the back image fails to load, backSide stays null and setMetrics sizes cards
				// at a 7:10 ratio instead.
				try {
					backSide = tarot.getBackSide();
				} catch (IOException e) {
					e.printStackTrace();
				}
				makeView(anim);
				Log.i("TarotDL","Made Views");
			}
			else {
				finish();
				Log.e("TarotDL","Layout index problem: tLayoutIdx= " + tLayoutIdx + ", tarotLayouts.size() = " + tarot.getTarotLayouts().size());
			}
		}

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
    protected void onPause() {
		super.onPause();
		doAutoSave();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout); 
    }

	@Override
	protected void onResume() {
		super.onResume();
		if (!justStarted) 
			checkView(false);
		justStarted = false;
	}

	/**
	 * Sets each dealt card's side through setCardSide, in hand order. It expects a front, back and
	 * frame view to exist for every hand index.
	 */
	private void checkView(boolean anim) {
		inTransition = true;
		for (int pos = 0; pos < dealCards.size(); pos++) {
			Card card = tarot.getCardList().get(dealCards.get(pos));
			setCardSide(card, pos, anim);
		}
		inTransition = false;
	}

	/*
	 * Sizes the virtual area to at least the screen, derives the card size
	 * from the layout's cell counts and sets the container to a square the
	 * size of the virtual area's diagonal.
	 */
	void setMetrics(){
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// For example, density 2 gives 50 px subtracted from the usable height.
		statusBarHeight = (int) (MEDIUM_DPI_STATUS_BAR_HEIGHT * metrics.density);

		container = ((TarotLayout) findViewById(R.id.container));
		dealCards.size();
		// The virtual area grows to at least the screen, but an area already zoomed larger is
		// kept.
		if (virtualX <= metrics.widthPixels)
			virtualX = metrics.widthPixels;
		if (virtualY <= metrics.heightPixels-statusBarHeight)
			virtualY = metrics.heightPixels-statusBarHeight;


		float nC, nR, lNC, lNR;

		nC = tLayout.getColumns();
		nR = tLayout.getRows();
		lNC = 0;
		lNR = 0;

		// Positions outside the layout's grid widen the grid, and lNC/lNR record how far it
		// reaches left or up. For example, 3 columns with minX -1 give nC 4 and lNC -1. At
		// virtualX 800 that makes each cell 200 px wide. The grid then ends at column nC-1+lNC,
		// and a reach right or down only widens it.
		if (tLayout.getMinX() < 0 ) {
			lNC = lNC + tLayout.getMinX();
			nC = nC + Math.abs(tLayout.getMinX());
		}
		if (tLayout.getMaxX() > nC-1+lNC ) {
			nC = nC + Math.abs(nC-1+lNC - tLayout.getMaxX());
		}
		if (tLayout.getMinY() < 0 ) {
			lNR = lNR + tLayout.getMinY();
			nR = nR + Math.abs(tLayout.getMinY());
		}
		if (tLayout.getMaxY() > nR-1+lNR ) {
			nR = nR + Math.abs(nR-1+lNR - tLayout.getMaxY());
		}

		int cellWidth = (int) (virtualX / nC);
		int cellHeight = (int) (virtualY / nR);

		// The card fills the cell height, keeping the back image's aspect ratio, unless that makes
		// it wider than the cell. Example: cell 200×300 and back 350×600 give width 300*350/600 =
		// 175, so the card is 175×300.
		cardHeight = cellHeight;
		if (backSide != null) {
			cardWidth = (cardHeight * backSide.getWidth()) / backSide.getHeight();
			if (cardWidth > cellWidth) {
				cardWidth = cellWidth;
				cardHeight = (cardWidth * backSide.getHeight()) / backSide.getWidth();
			}
		} else {
			// Example without a back image: cellHeight 300 gives width 210, which is over a
			// cellWidth of 200. The card becomes 200 wide and 2000/7 = 285 high.
			cardWidth = (cardHeight * 7) / 10;
			if (cardWidth > cellWidth) {
				cardWidth = cellWidth;
				cardHeight = (cardWidth * 10) / 7;
			}
		}


		// Centres nC card widths in the virtual area. For example, virtualX 800, nC 4 and
		// cardWidth 175 give (800-700)/2 = 50.
		marginLeft =  (int) (virtualX - (nC * cardWidth)) / 2;
		marginTop =  (int) (virtualY - (nR * cardHeight)) / 2;

		// Columns or rows that reach left or up are added to the margin, so position 0 lands after
		// them. For example, lNC -1 with cardWidth 175 adds 175.
		if (lNC < 0 ) {
			marginLeft = (int) (marginLeft + Math.abs(lNC) * cardWidth);
		}
		if (lNR < 0 ) {
			marginTop = (int) (marginTop + Math.abs(lNR) * cardHeight);
		}
		int contW, contH;
		// The container is a square whose side is the diagonal of the virtual area. For example,
		// 800×1200 gives sqrt(2080000) = 1442.
		contH = (int) Math.sqrt(virtualX*virtualX + virtualY*virtualY);
		contW = contH;
		container.setLayoutParams(new FrameLayout.LayoutParams(contW,contH));
	}

	/**
	 * Rebuilds every card view for the new metrics, reusing the front bitmaps already on screen.
	 * It stops at the first card that cannot be rebuilt.
	 */
	private void updateView() {
		inTransition = true;
		setMetrics();

		cardIndex = 0;
		while (cardIndex < dealCards.size()) {
			if (!reDisplayCard(cardIndex)) break;
			cardIndex++;
		}
		inTransition = false;
	}

	/**
	 * Takes the front bitmap from the old front view, removes the old frame and label for this
	 * index, and builds them again with no animation. The old views must exist.
	 */
	private boolean reDisplayCard(int index) {
		boolean newCard = false;
		boolean result = false;
		RelativeLayout frame = (RelativeLayout) findViewById(ID_OFFSET_FRAME + index);
		Photograph frontView = (Photograph) findViewById(index);
		Bitmap fBmp = frontView.getSource();
		frame.removeAllViews();
		container.removeView(frame);
		TextView textView = (TextView) findViewById(ID_OFFSET_TEXT + index);
		container.removeView(textView);
		if (index < tLayout.getPostionInfos().size()) {
			if (index < dealCards.size()) {
				result = makeCardViews(index, fBmp, newCard, 0);
			}
		}
		return result;
	}


	/**
	 * setContentView swaps out the whole view tree, so every old card view is dropped before the
	 * cards are built again from the hand.
	 */
	private void makeView(Boolean anim) {
		inTransition = true;
		setContentView(R.layout.display_tarot_layout);
		drawer = (SlidingDrawer) findViewById(R.id.drawer);
		if (drawer != null) {
			drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

				@Override
				public void onDrawerOpened() {
					populateDrawer();

				}

			});
			// The reading drawer is shown only once a reading is loaded. onActivityResult shows it
			// after a save.
			if (tarot.getReading() == null)
				drawer.setVisibility(View.INVISIBLE);
		}

		dealCards = tarot.getHand();
		setMetrics();
		boolean newCard = anim;

		cardIndex = 0;
		while (cardIndex < dealCards.size()) {
			// Cards animate in 200 ms apart: card 3 starts at 600 ms. Building stops at the first
			// card displayCard cannot show.
			if (!displayCard(cardIndex, newCard,cardIndex * 200)) break;
			cardIndex++;
		}
		// An empty hand gets the tap hint. Otherwise the freshly built hand is autosaved.
		if (cardIndex == 0)
			Toast.makeText(this, R.string.toast_tap, Toast.LENGTH_LONG).show();
		else
			doAutoSave();
		inTransition = false;
	}

	/**
	 * cardIndex advances only if the card was shown, so a card past the layout's positions leaves
	 * the count unchanged.
	 */
	private void nextCard(boolean anim) {
		inTransition = true;

		if (displayCard(cardIndex, anim, 0)) cardIndex++;
		inTransition = false;
	}

	/**
	 * Returns false when the index is past the layout positions or the hand, when the hand entry
	 * is null, or when the front image throws while loading.
	 */
	private boolean displayCard(int index, boolean newCard, long startOffset) {
		boolean result = false;
		if (index < tLayout.getPostionInfos().size()) {
			if (index < dealCards.size()) {
				Integer i = dealCards.get(index);
				if (i != null) {
					Card card = tarot.getCardList().get(i);
					Bitmap bmpOriginal = null;

					try {
						bmpOriginal = tarot.getFrontSide(card);
					} catch (Exception ex) {
						ex.printStackTrace();
						return result;
					}
					result = makeCardViews(index, bmpOriginal, newCard, startOffset);
				}
			}
		}
		return result;
	}

	/**
	 * Builds one card: the front and back views stacked at 0,0 inside a frame, the frame placed at
	 * its grid position, the starting side or animation chosen, and a number label added. Returns
	 * true once the views are added.
	 */
	private boolean makeCardViews(int index, Bitmap bmp, boolean newCard, long startOffset){
		boolean result;
		Card card = tarot.getCardList().get(dealCards.get(index));
		TLayout.PositionInfo pI = tLayout.getPostionInfos().get(index);
		
		RelativeLayout frame = new RelativeLayout(this);
		frame.setId(index+ID_OFFSET_FRAME);
		
		// A reversed card adds 180° to the position's rotation, folded back by a single step of
		// 360. For example, 270 reversed gives 450, which becomes 90.
		float rotation = pI.getRotation();
		if (card.getOrientation() == Tarot.CardOrientation.REVERSED) {
			rotation = rotation + 180f;
		}
		if (rotation >= 360) rotation -=360;
		if (rotation <= -360) rotation +=360;

		Photograph frontView = new Photograph(this, bmp, rotation, cardWidth, 0, false);
		Photograph backView = new Photograph(this, backSide, rotation, cardWidth, 0, false);
		frontView.setId(index);
		// A touch counts only inside the Photograph's region of interest, and only the first card
		// hit is kept. The listener returns false and does not consume the event. The deal or flip
		// decision happens later in onTouchEvent.
		frontView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (!inTransition) {
					if (clickedCard == -1) {
						if (v instanceof Photograph) {
							int x = (int) event.getX();
							int y = (int) event.getY();
							if (((Photograph) v).isPointInROI(x, y)) {
								clickedCard = v.getId() & ID_MASK;
							}
						}
					}

				}
				return false;
			}
		});
		TarotLayout.LayoutParams frontParams = new TarotLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);

		frame.addView(frontView,frontParams);



		backView.setId(index + ID_OFFSET_BACK);
		// Same rule as the front view. Masking the back id (index+256) with ID_MASK gives the same
		// hand index.
		backView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (!inTransition) {
					if (clickedCard == -1) {
						if (v instanceof Photograph) {
							int x = (int) event.getX();
							int y = (int) event.getY();
							if (((Photograph) v).isPointInROI(x, y)) {
								clickedCard = v.getId() & ID_MASK;
							}
						}
					}
				}
				return false;
			}
		});
		TarotLayout.LayoutParams backParams = new TarotLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
		frame.addView(backView,backParams);

		// Grid cell origin minus the offsets the Photograph reports through getLeftX and getTopY.
		// For example, marginLeft 50, cardWidth 175 and x 2 give 400 minus getLeftX().
		int left = marginLeft + (int) (cardWidth * pI.getX()) - frontView.getLeftX();
		int top = marginTop + (int) (cardHeight * pI.getY()) - frontView.getTopY();

		TarotLayout.LayoutParams frameParams = new TarotLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, left, top);

		container.addView(frame,frameParams);

		// Cards at or past the card limit are always turned face down. With a limit of 3, index 3
		// and later show their backs.
		if (card.isVisible())
			if (index >= tarot.getCardLimit()) card.setVisible(false);

		// A newly dealt card starts showing its back and slides in from the bottom middle of the
		// virtual area.
		if (newCard) {
			frontView.setVisibility(View.GONE);
			backView.setVisibility(View.VISIBLE);

			/*
			 * This sets up the animation
			 */
			AnimationSet animationSet = new AnimationSet(true);
			// Slide start relative to the final spot. With virtualX 800, virtualY 1200, left 100
			// and top 300, stX is 300 and stY is 900. They then become -200 and -600, giving a
			// duration of 300 + 2*632.46 ≈ 1564 ms.
			int stX = virtualX/2 - left;
			int stY = virtualY - top;
			TranslateAnimation slide = new TranslateAnimation(stX,0,stY,0);
			stX = left - stX;
			stY = top - stY;
			float dist = 300f + 2f * (float) Math.sqrt((float) (stX*stX + stY*stY));
			slide.setDuration((long)dist );
			slide.setStartOffset(startOffset);

			// A face-up card also flips from back to front, starting 250 ms after its slide with
			// the same duration.
			if (card.isVisible()) {
				FlipCard flip = new FlipCard(backView, frontView, cardWidth/2, cardHeight/2);
				flip.setDuration((long)dist );
				flip.setStartOffset(250+startOffset);
				animationSet.addAnimation(flip);
			}

			animationSet.addAnimation(slide);

			frame.startAnimation(animationSet);
		}
		else {
			// With no animation, only the side matching the card's visible state is shown.
			if (!card.isVisible()) {
				frontView.setVisibility(View.GONE);
				backView.setVisibility(View.VISIBLE);
			}
			else {
				frontView.setVisibility(View.VISIBLE);
				backView.setVisibility(View.GONE);
			}
		}
		result = true;

		// A cardWidth square placed at the front view's centre, showing the 1-based position
		// number in gold.
		TarotLayout.LayoutParams labelParams =  new TarotLayout.LayoutParams(
				cardWidth,
				cardWidth, (int)(left + frontView.getCenterX()), (int)(top + frontView.getCenterY()));

		TextView textView = new TextView(this);
		textView.setId(index + ID_OFFSET_TEXT);
		textView.setTextColor(getResources().getColor(R.color.gold));
		textView.setText("" + (index+1));
		textView.setGravity(Gravity.CENTER);
		container.addView(textView,labelParams);
		return result;
	}


	@Override
	public boolean onTouchEvent (MotionEvent event){
		// While views are rebuilt, touches are not handled here and false is returned.
		if (!inTransition) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				// For example, down, second finger down, then another down gives touch 1, 2, 1.
				if (touch < 2)
					touch += 1;
				else
					touch = 1;

				currentX = (int) event.getX(0);
				currentY = (int) event.getY(0);
				originX = currentX;
				originY = currentY;
				break;
			}
			case MotionEvent.ACTION_POINTER_DOWN: {
				if (touch < 2)
					touch += 1;
				else
					touch = 1;

				currentX2 = (int) event.getX(1);
				currentY2 = (int) event.getY(1);
				originX2 = currentX2;
				originY2 = currentY2;
				break;
			}
			// Only the first pointer is tracked while moving. The second pointer's current
			// position is read only at ACTION_POINTER_UP.
			case MotionEvent.ACTION_MOVE: {
				currentX = (int) event.getX(0);
				currentY = (int) event.getY(0);

				break;
			}
			case MotionEvent.ACTION_UP: {
				if (touch > 0)
					touch -= 1;
				else
					touch = 0;

				currentX = (int) event.getX(0);
				currentY = (int) event.getY(0);

				// If another pointer was still counted (ACTION_POINTER_UP keeps a two-finger
				// gesture counted), the gesture is reset and consumed. Releasing a two-finger touch
				// therefore never deals or flips a card.
				if (touch > 0) {
					touch = 0;
					clickedCard = -1;
					return true;
				}

				// A touched card that is face up opens the hand gallery. A face-down card past the
				// card limit shows lite_message. Any other face-down card is turned over with an
				// animation.
				if (clickedCard >= 0 ) {
					Card card = tarot.getCardList().get(tarot.getHand().get(clickedCard));
					if (card.isVisible()) {
						startHandGallery();
					}
					else {
						if (clickedCard >= tarot.getCardLimit()) {
							Toast.makeText(this, R.string.lite_message, Toast.LENGTH_LONG).show();
						}
						else {
							card.setVisible(true);
							setCardSide(card, clickedCard, true);
						}
					}

					clickedCard = -1;
					return true;
				}
				// A tap off the cards deals the next card. When tarot.dealCard() reports no card
				// dealt, the hand is autosaved and the full-layout toast is shown.
				if (tarot.dealCard()) {
					nextCard(true);
					return true;
				}
				else {
					doAutoSave();
					Toast.makeText(this, R.string.toast_layout_full, Toast.LENGTH_SHORT).show();
					return true;
				}

			}
			case MotionEvent.ACTION_POINTER_UP: {
				// With one finger still down, the second pointer's position is read and the pinch
				// applied. touch is set back to 2, so the final ACTION_UP sees 1 and is reset
				// without dealing. The count goes 1, 2, then 1 with touch reset to 2, then 1 and
				// reset.
				if (touch > 0)
					touch -= 1;
				else
					touch = 0;
				if (touch > 0) {
					currentX2 = (int) event.getX(1);
					currentY2 = (int) event.getY(1);
					zoom();
					touch = 2;
					return true;
				}

				break;
			}
			}
			return true;
		}
		return false;
	}

	private void startHandGallery() {
		// inTransition stays set until returning to this activity, when onResume's checkView
		// clears it.
		inTransition = true;

		Intent i = new Intent(this, CardHandGallery.class);

		// The gallery gets the card's grid corner in screen terms (the container scroll is
		// subtracted), its size and the position's rotation, without the extra 180° for a reversed
		// card.
		TLayout.PositionInfo pI = tLayout.getPostionInfos().get(clickedCard);
		int left = marginLeft + ((int) (cardWidth * pI.getX()));
		int top = marginTop + (int) (cardHeight * pI.getY());
		i.putExtra("position",Integer.valueOf(clickedCard));
		i.putExtra("animation",true);
		i.putExtra("x",Integer.valueOf(left - container.getScrollX()));
		i.putExtra("y",Integer.valueOf(top - container.getScrollY()));
		i.putExtra("w",Integer.valueOf(cardWidth));
		i.putExtra("h",Integer.valueOf(cardHeight));
		i.putExtra("r",Integer.valueOf((int) pI.getRotation()));

		i.putExtra("cards", Tarot.DeckType.HAND);
		startActivity(i);
	}



	/**
	 * Scales the virtual area by the ratio of the current finger spacing to the starting spacing,
	 * then rebuilds the views and scrolls so the pinch point stays centred on screen.
	 */
	private void zoom() {

		int scrollX = container.getScrollX();
		int scrollY = container.getScrollY();



		int dx = currentX - currentX2;
		int dy = currentY - currentY2;
		int dxO = originX - originX2;
		int dyO = originY - originY2;



		double d = Math.sqrt(dx*dx+dy*dy);
		double d2 = Math.sqrt(dxO*dxO+dyO*dyO);

		int px;
		int py;

		// When spreading, the pivot is the midpoint where the fingers started. When pinching in,
		// it is the midpoint where they are now.
		if (d > d2) {
			px = ((originX + originX2))/2;
			py = ((originY + originY2))/2;
		}
		else {
			px = ((currentX + currentX2))/2;
			py = ((currentY + currentY2))/2;

		}
		d = d / d2;



		// The scale is clamped so each side stays between the screen size and twice it, and later
		// checks override earlier ones. For example, virtualX 720 on a 720 px screen with d 3
		// gives 2160, which is above 1440, so d becomes 2.
		if (virtualX*d <= metrics.widthPixels)
			d = (float)metrics.widthPixels/(float)virtualX;
		if (virtualY*d <= metrics.heightPixels)
			d = (float)metrics.heightPixels/(float)virtualY;
		if (virtualX*d > metrics.widthPixels*2)
			d = (float)(2*metrics.widthPixels)/(float)virtualX;
		if (virtualY*d > metrics.heightPixels*2)
			d = (float)(2*metrics.heightPixels)/(float)virtualY;

		virtualX = (int) (virtualX * d);
		virtualY = (int) (virtualY * d);


		//Reset view size
		makeView(false);

		//Center on the pinch point
		container.scrollTo(
				(int)((scrollX + px) * d - metrics.widthPixels/2) ,
				(int)((scrollY + py) * d - metrics.heightPixels/2) );
	}

	/**
	 * Positions at or past the card limit are only marked face down, and their views are left as
	 * they are. Otherwise, if the correct side already shows, the other side is hidden. If not,
	 * the side is changed through a FlipCard animation on the frame (which hides the target first
	 * and passes the side now showing first) or set directly.
	 */
	private void setCardSide(Card card, int pos, Boolean anim) {

		Photograph backView = (Photograph) findViewById(pos + ID_OFFSET_BACK);
		Photograph frontView = (Photograph) findViewById(pos);

		if (pos >= tarot.getCardLimit()) {
			//Show back at limits
			card.setVisible(false);
		}
		else {

			if (card.isVisible() && frontView.getVisibility() == View.VISIBLE) {
				backView.setVisibility(View.GONE);
			}
			else if (!card.isVisible() && backView.getVisibility() == View.VISIBLE) {
				frontView.setVisibility(View.GONE);
			}
			else if (anim) {
				FlipCard animator;
				if (card.isVisible()) {
					frontView.setVisibility(View.GONE);
					animator = new FlipCard(backView, frontView, cardWidth/2, cardHeight/2);
				}
				else {
					backView.setVisibility(View.GONE);
					animator = new FlipCard(frontView, backView, cardWidth/2, cardHeight/2);
				}

				RelativeLayout frame = (RelativeLayout) findViewById(ID_OFFSET_FRAME + pos);
				frame.startAnimation(animator);
			}
			else if (card.isVisible()) {
				backView.setVisibility(View.GONE);
				frontView.setVisibility(View.VISIBLE);
			}
			else {
				frontView.setVisibility(View.GONE);
				backView.setVisibility(View.VISIBLE);
			}


		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Drops any zoom by resetting the virtual area, then rebuilds the views for the new screen
		// size while keeping the loaded bitmaps.
		super.onConfigurationChanged(newConfig);

		virtualX = -1;
		virtualY = -1;
		updateView();

	}

	@Override
	public void onBackPressed() {
		// Back is ignored during transitions. An unsaved reading asks first, and a saved one
		// closes at once.
		if (!inTransition) {
			if (tarot.isReadingSaved()) {
				finish();
				overridePendingTransition(R.anim.fadein, R.anim.fadeout); 
			}
			else
				saveOrDiscard(REQUEST_SAVE_FINISH);
		}
	}

	/**
	 * "Yes" opens EditReading with req, and onActivityResult handles the result. "No" closes the
	 * activity without saving.
	 */
	private void saveOrDiscard(int req) {
		AlertDialog ad = new AlertDialog.Builder(this)
		.setIcon(R.drawable.alert_dialog_icon)
		.setTitle(R.string.alert_dialog_save_reading_title)
		.setMessage(R.string.alert_dialog_save_reading_message)
		.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent(activity, EditReading.class);
				startActivityForResult(intent,req);
			}
		})
		.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				activity.finish();
				activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout); 
			}
		})
		.create();
		ad.show();
	}

	/**
	 * Needs a last edited reading that is marked saved. It takes a screenshot, then offers to
	 * email the reading with an HTML body and a subject of app name, question prompt and the
	 * reading's question. If getEmailBody returns null, nothing is sent.
	 */
	public void sendReading(){
		Reading r = tarot.getLastEditedReading();
		if (r == null || !tarot.isReadingSaved()) {
			Toast.makeText(DisplayTarotLayout.this, R.string.toast_edit_reading_first, Toast.LENGTH_SHORT).show();
			return;
		}
		File myPath = takeScreenshot(false);

		String emailText;
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		emailText = tarot.getEmailBody(r);

		if (emailText != null) {
			emailIntent.setType("text/html");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});

			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, 
					(tarot.isLite() ? 
							getString(R.string.app_name_lite) : getString(R.string.app_name))+ " " + getString(R.string.enter_question)+ " " +
							r.getQuestion()
					);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,  Html.fromHtml(emailText));
			// A screenshot that could not be written is not attached.
			if (myPath != null)
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(myPath));



			startActivity(Intent.createChooser(emailIntent, "Send mail..."));

		}

	}

	/**
	 * Writes the root view's drawing cache as a PNG to a fixed file name in the data path,
	 * replacing the previous file. Returns the file, or null if the write failed. The toast
	 * appears only when toast is true.
	 */
	private File takeScreenshot(boolean toast) {
		//Take screen shot
		View v = container.getRootView();
		v.setDrawingCacheEnabled(true);
		Bitmap b = v.getDrawingCache();

		File myPath = new File(tarot.getDataPath(), getString(R.string.screenshot_file) + ".png");

		// Save the screenshot to the file system
		// A failed write returns null.
		try (FileOutputStream fos = new FileOutputStream(myPath)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			if (toast)
				Toast.makeText(DisplayTarotLayout.this, getString(R.string.toast_screenshot_in) + myPath.getAbsolutePath(), Toast.LENGTH_SHORT).show();
		} catch (FileNotFoundException e) {          
			e.printStackTrace();
			return null;
		}
		catch (Exception e) {          
			e.printStackTrace();
			return null;
		}

		return myPath;
	}

	@Override
    public synchronized void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		// Results other than RESULT_OK change nothing. After a successful save the drawer is shown
		// once a reading exists.
		if (resultCode == RESULT_OK) { 
			if (requestCode == REQUEST_SAVE) {
				tarot.setReadingSaved(true);
			}
			else if (requestCode == REQUEST_SAVE_FINISH) {
				tarot.setReadingSaved(true);
				finish();
				overridePendingTransition(R.anim.fadein, R.anim.fadeout); 
			}
			if (tarot.getReading() != null && drawer != null)
				drawer.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.optionsmenu2, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu){
		boolean emptyHand;
		// From a saved reading, all deck and deal actions are hidden. Otherwise shuffle and cut
		// show only for an empty hand, and reset and discard only once the reading is saved. The
		// edit item's title switches between save and edit.
		if (fromReading) {
			menu.findItem(R.id.shuffle_deck_item2).setVisible(false);
			menu.findItem(R.id.cut_deck_item2).setVisible(false);
			menu.findItem(R.id.reset_deck_item2).setVisible(false);
			menu.findItem(R.id.discard_hand_item2).setVisible(false);
			menu.findItem(R.id.deal_for_layout_item2).setVisible(false);
			menu.findItem(R.id.deal_another_item2).setVisible(false);
			menu.findItem(R.id.edit_reading_item2).setTitle(getString(R.string.edit_reading));
		}
		else {
			emptyHand = tarot.getHand().size() == 0;
			menu.findItem(R.id.shuffle_deck_item2).setVisible(emptyHand);
			menu.findItem(R.id.cut_deck_item2).setVisible(emptyHand);
			menu.findItem(R.id.reset_deck_item2).setVisible(tarot.isReadingSaved());
			menu.findItem(R.id.discard_hand_item2).setVisible(tarot.isReadingSaved());
			String s = (tarot.isReadingSaved() ? getString(R.string.edit_reading) : getString(R.string.save_reading));
			menu.findItem(R.id.edit_reading_item2).setTitle(s);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (!inTransition) {
			int itemId = item.getItemId();
			if ( itemId == R.id.send_reading_item2) {
				//Email reading
				sendReading();
			}              
			else if ( itemId == R.id.about_item2 ) {
				Intent i = new Intent(this, TarotWebView.class);
				i.putExtra("url", tarot.getAbout());
				startActivity(i);
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			}             
			else if ( itemId == R.id.take_screenshot_item2) {
				//Screen Shot
				takeScreenshot(true);
			}                
			
			else if ( itemId == R.id.deal_for_layout_item2 ) {
				//Deal
				if (tarot.dealForHand()) {
					tarot.setReadingSaved(false);
					makeView(true);
				}
			}              
			else if ( itemId == R.id.discard_hand_item2) {
				//discard
				tarot.discardHand();
				Toast.makeText(this, R.string.toast_hand_discarded, Toast.LENGTH_SHORT).show();
				makeView(false);

			}             
			else if ( itemId == R.id.deal_another_item2) {
				// Deals one more card. On failure the full-layout toast is shown.
				if (tarot.dealCard()) {
					tarot.setReadingSaved(false);
					nextCard(true);
				}
				else
					Toast.makeText(this, R.string.toast_layout_full, Toast.LENGTH_SHORT).show();


			}             
			else if ( itemId == R.id.shuffle_deck_item2) {
				if (tarot.getHand().size() == 0) {
					//Shuffle
					Intent i = new Intent(this, ShuffleOnTable.class);
					startActivity(i);
					overridePendingTransition(R.anim.fadein, R.anim.fadeout); 
				}
			}               
			else if ( itemId == R.id.cut_deck_item2) {
				if (tarot.getHand().size() == 0) {
					//Cut
					Intent i = new Intent(this, CutDeck.class);
					startActivity(i);
				}
			}                    
			else if ( itemId == R.id.all_card_revealed_item2) {
				// The state is changed for tarot.getSorted(), but checkView redraws only the cards
				// in the hand, each with a flip animation.
				tarot.allRevealed(tarot.getSorted());
				checkView(true);
			}                      
			else if ( itemId == R.id.all_cards_hidden_item2) {
				tarot.allHidden(tarot.getSorted());
				checkView(true);
			}                       
			else if ( itemId == R.id.reset_deck_item2) {
				// After a deck reset the views are rebuilt from whatever hand remains.
				tarot.resetDeck();
				Toast.makeText(this, R.string.toast_deck_reset, Toast.LENGTH_SHORT).show();
				makeView(false);
			}              
			else if ( itemId == R.id.prefs_item2) {
				Intent i = new Intent(this, TarotPreferences.class);
				startActivity(i);
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			}
			else if ( itemId == R.id.edit_reading_item2) {
				Intent i = new Intent(this, EditReading.class);
				// REQUEST_SAVE: saving here marks the reading saved without closing.
				startActivityForResult(i,REQUEST_SAVE);
				overridePendingTransition(R.anim.fadein, R.anim.fadeout); 
			}            
		}
		return false;
	}    

	@Override
	protected void onDestroy() {
		// The card views are dropped before the activity is destroyed.
		if (container != null) {
			container.removeAllViews();
		}

		System.gc();
		super.onDestroy();
	}



	private void doAutoSave() {
		// Skipped when autosave is off, when opened from a reading, when the reading is already
		// saved, when this instance has already autosaved, or when the hand is empty.
		if (tarot.isAutoSaveReading() && !fromReading && !tarot.isReadingSaved() && !autosaved) {
			if (tarot.getCardsInHand() != null && tarot.getCardsInHand().size() != 0){

				try {
					// Keeps a single autosave record, found by the auto_save_reading title. It is
					// created the first time and overwritten after that with the current hand and
					// selected layout.
					Reading r = tarot.getmDbHelper().getLastAutoSaved(getString(R.string.auto_save_reading));
					String ltName = tarot.getTarotLayouts().get(tarot.getSelectedLayoutIdx()).getTlName();
					String layoutId = tarot.getTarotLayouts().get(tarot.getSelectedLayoutIdx()).getLayoutId();
					if (r == null) {
						tarot.getmDbHelper().createReading(
								new Reading(getString(R.string.default_client),getString(R.string.auto_save_reading), "", tarot.getCardsInHand(),layoutId,ltName));
					}
					else {
						r.setClient(getString(R.string.default_client));
						r.setCurrentDate();
						r.setQuestion(getString(R.string.auto_save_reading));
						r.setInterpretation("");
						r.setLayout(layoutId);
						r.setLtName(ltName);
						r.setCardsList(tarot.getCardsInHand());
						tarot.getmDbHelper().updateReading(r);
					}
					// A failure is only printed, so autosaved stays false and a later call tries
					// again.
					autosaved = true;
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs each time the drawer opens. The text size is FONT_MEDIUM times the user's font factor,
	 * in sp, and the fields are blanked when no reading is loaded.
	 */
	private void populateDrawer() {
		TextView mTitleText = (TextView) findViewById(R.id.drawerTitle);
		TextView mBodyText = (TextView) findViewById(R.id.drawerBody);
		TextView mClient = (TextView) findViewById(R.id.drawerClientName);

		if (mTitleText != null && mBodyText != null && mClient != null) {
			float sz = Tarot.FONT_MEDIUM * tarot.getFontSize();
			mTitleText.setTypeface(tarot.getTarotFont());
			mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
			mBodyText.setTypeface(tarot.getTarotFont());
			mBodyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
			mClient.setTypeface(tarot.getTarotFont());
			mClient.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);

			if (tarot.getReading() != null) {
				mTitleText.setText(tarot.getReading().getQuestion());
				mBodyText.setText(tarot.getReading().getInterpretation());
				mClient.setText(tarot.getReading().getClient());
			}
			else {
				mTitleText.setText("");
				mBodyText.setText("");
				mClient.setText("");
			}
		}

	}


}

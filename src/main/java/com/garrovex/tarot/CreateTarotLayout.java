/*
 * An Android screen for editing one card-spread layout (a TLayout with a grid of columns and rows
 * and a list of PositionInfo entries) on a zoomable canvas and saving it to an XML file. onCreate
 * picks a new or existing layout and buildView turns it into one Photograph card view plus one
 * number label per position, sized to fit a virtual canvas. A card's own touch listener marks it
 * as selectedView; onTouchEvent then drags, rotates, pinch-zooms or offers to delete it, writing
 * each change into the matching PositionInfo. The saved flag records unsaved edits, and
 * writeLayout merges the layout into a file by layout id.
 */
package com.garrovex.tarot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garrovex.tarot.TLayout.PositionInfo;
import com.garrovex.tarot.TarotLayout.LayoutParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Because edits go into newTLayout and the card views are rebuilt from it, the layout object is
 * the single source of truth and the views can be thrown away at any time.
 */
public class CreateTarotLayout extends Activity {
	/**
	 * Request codes for the FileDialog activity, matched in onActivityResult; only the two save
	 * codes write a file.
	 */
	static final int REQUEST_SAVE_FINISH = 1;
	static final int REQUEST_SAVE = 2;
	static final int REQUEST_LOAD = 3;
	/**
	 * Card views use their position index as id, and each number label uses ID_OFFSET plus that
	 * index, so repoView and rotateView can find a card's label from the card's id alone.
	 */
	static final int ID_OFFSET = 1000000;
	/**
	 * Converted to pixels in buildView by multiplying by the display density; at density 3.0 the
	 * status bar is taken as 75 px.
	 */
	private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	//Local Vars
	private Activity activity;
	/**
	 * Receives all card and label views; makeView clears and refills it.
	 */
	private TarotLayout container;
	private TextView positionView;
	private Tarot tarot;
	private DisplayMetrics metrics;
	/**
	 * Size in pixels of the virtual canvas the grid is spread over. The value -1 makes buildView
	 * reset it to the screen size, and zoom keeps it between one and two screens.
	 */
	private int virtualX = -1;
	private int virtualY = -1;
	/**
	 * Start and latest positions of pointer 0 and pointer 1, used by zoom to compare pinch
	 * distances and by rotation as the drag vector.
	 */
	private int originX, originY;
	private int originX2, originY2;
	private int currentX, currentY;
	private int currentX2, currentY2;
	/**
	 * Set by a card's touch listener when a press lands inside its ROI, and cleared on ACTION_UP.
	 */
	private Photograph selectedView = null;
	/**
	 * Card named in an open delete dialog; while it is non-null deleteCard opens no second dialog.
	 */
	private Photograph dialogView = null;
	/**
	 * Card released last, compared with the next pressed card to detect a double tap.
	 */
	private Photograph lastSelectedView = null;
	/**
	 * Number of pointers down, held to 0, 1 or 2; a further down wraps it back to 1.
	 */
	private int touch = 0;
	/**
	 * 0 means a long hold drags the card, 1 (set by a double tap) means it rotates; reset on every
	 * ACTION_UP.
	 */
	private int mode = 0;
	private Bitmap bmpOriginal = null;
	private Bitmap bmpScaled = null;
	private TLayout newTLayout;
	/**
	 * Starts true and becomes false after any edit; after a write it takes the write's result.
	 */
	private boolean saved = true;
	final int PICTURE_ADD_DURATION = 500;
	/**
	 * Card size and grid margins computed by buildView; repoView uses them to turn pixels into
	 * grid units and back.
	 */
	private int cardWidth;
	private int cardHeight;
	private int marginLeft;
	private int marginTop;
	/**
	 * Armed when a card is pressed so the first drag step gives one haptic buzz.
	 */
	private boolean vibrate = false;
	private Vibrator myVib;
	/**
	 * True when an explicit index was passed in; saves then leave the app's selected layout
	 * unchanged.
	 */
	private boolean calledFromLayoutManager;
	private int statusBarHeight;
	/**
	 * Where the finger touched inside the card at press time, minus the container scroll, so
	 * dragging keeps that point under the finger.
	 */
	private float selectedViewX, selectedViewY;
	private Menu mMenu;
	/**
	 * Index of the most recently touched card, or -1; it enables the per-card menu items.
	 */
	private int currentPostion = -1;
	/**
	 * Event times of the two latest presses; a gap under 350 ms on the same card counts as a
	 * double tap.
	 */
	private long lastTapTime;
	private long tapTime;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    tarot = (Tarot) getApplication();
		boolean initState = tarot.checkInitState();
		// When the app is not initialised the activity closes at once and no view is built, so
		// container stays null.
		if (initState == false){
			finish();
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		}
		else {
		    this.activity = this;
		    Bundle extras = getIntent().getExtras();
		    int idx = -1;
		    Boolean newL = false;
		    // Without extras, newL stays false and idx stays -1, so the app's currently selected
		    // layout is edited.
		    if (extras != null){
		    	newL = extras.getBoolean("new", false);
		    	idx = extras.getInt("index", -1);
		    }
		    if (newL){
		    	Calendar mCalendar = Calendar.getInstance();
		    	long now = mCalendar.getTimeInMillis();
		    	// A new layout gets an id of "L_" plus the current time in milliseconds, and name,
		    	// columns, rows and text from string resources.
		    	newTLayout = new TLayout(
		    			"L_" + now, 
		    			getString(R.string.layout_default_name), 
		    			getString(R.string.layout_default_cols), 
		    			getString(R.string.layout_default_rows),
		    			"No",
		    			getString(R.string.layout_default_name_text));
		    }
		    else {
		    	if (idx >= 0){
		    		calledFromLayoutManager = true;
		    		// An index past the end is clamped to the last layout; with 3 layouts an index
		    		// of 5 becomes 2.
		    		if (idx >= tarot.getTarotLayouts().size()){
		    			idx = tarot.getTarotLayouts().size() - 1;
		    		}
		    	}
		    	else {
		    		idx = tarot.getSelectedLayoutIdx();
		    	}
		    	// The editor works on the object returned by copy(), not on the list entry, until
		    	// a save reloads the list.
		    	newTLayout = tarot.getTarotLayouts().get(idx).copy();
		    }
		    virtualX = -1; //make sure we are the correct size
			virtualY = -1;
			try {
				// On IOException bmpOriginal stays null and buildView falls back to a 7:10 card
				// shape with no picture.
				bmpOriginal = tarot.getSchemeCard();
			} 
			catch (IOException e1) {
				e1.printStackTrace();
			}
			myVib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		    // The content view must be set before buildView, which looks up R.id.container in it.
		    setContentView(R.layout.create_tarot_layout);
		    buildView();
		}
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	}
	
	@Override
	public void onBackPressed(){
		saveOrDiscard();
	}
	
	/**
	 * Closes straight away when nothing is unsaved; otherwise asks whether to save into the custom
	 * layouts file and close, export through a file dialog, or discard the edits and close.
	 */
	private void saveOrDiscard(){		
		if (saved){
			finish();
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		}
		else {
			AlertDialog ad = new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
		    .setTitle(R.string.alert_dialog_save_layout_title)
		    .setMessage(R.string.alert_dialog_save_layout_message)
		    .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
		        @Override
				public void onClick(DialogInterface dialog, int whichButton) {
		        	saveLayout();
		        	// A failed write keeps the editor open with the edits.
		        	if (!saved) return;
		        	activity.finish();
		    		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		        }
		    }
		)
		    .setNeutralButton(R.string.alert_dialog_export, new DialogInterface.OnClickListener() {
		        @Override
				public void onClick(DialogInterface dialog, int whichButton) {
		        	Intent intent = new Intent(activity, FileDialog.class);
		    		intent.putExtra("START_PATH", tarot.getExtraLayouts());
		    		// REQUEST_SAVE_FINISH, unlike REQUEST_SAVE, makes onActivityResult close the
		    		// activity after a successful write.
		    		startActivityForResult(intent, REQUEST_SAVE_FINISH);
		        }
		    }
		)
		   .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
		        @Override
				public void onClick(DialogInterface dialog, int whichButton) {
		        	activity.finish();
		    		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		        }
		    }
		)
		    .create();
			ad.show();
		}
	}

	/**
	 * Every change to grid size, card count or position values goes through this full rebuild, so
	 * views and the layout never drift apart.
	 */
	private void makeView(){
		container.removeAllViews();
		buildView();
	}
	
	/**
	 * Worked example with no picture: a 1080 x 1920 screen at density 3 gives virtualY 1845; with
	 * 5 columns and 3 rows cells are 216 x 615, the card is first 430 x 615, too wide, so it
	 * becomes 216 x 308 (216 * 10 / 7), with margins 0 and 460.
	 */
	private void buildView(){
		metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        statusBarHeight = (int) (metrics.density * MEDIUM_DPI_STATUS_BAR_HEIGHT);
        container = (TarotLayout) findViewById(R.id.container);
        // virtualX and virtualY only ever grow here, so a zoomed canvas keeps its size while a -1
        // or smaller value is raised to the screen.
        if (virtualX < metrics.widthPixels) virtualX = metrics.widthPixels;			// Allow 1x zoom
		if (virtualY <= metrics.heightPixels - statusBarHeight) 					// Portrait Vs LanScape
			virtualY = metrics.heightPixels - statusBarHeight;
		// Held as floats so the cell division keeps fractions before the int cast.
		float nCols = newTLayout.getColumns();
		float nRows = newTLayout.getRows();
		int cellWidth = (int) ((float) virtualX / nCols);
		int cellHeight = (int) ((float) virtualY / nRows);
		cardHeight = cellHeight;
		if (bmpOriginal != null){
			// The card keeps the picture's aspect ratio, fitting the cell height first and then
			// shrinking to the cell width if it is too wide.
			cardWidth = cardHeight * bmpOriginal.getWidth() / bmpOriginal.getHeight();
			if (cardWidth > cellWidth){
				cardWidth = cellWidth;
				cardHeight = cardWidth * bmpOriginal.getHeight() / bmpOriginal.getWidth();
			}
		}
		else {
			cardWidth = cardHeight * 7 / 10;
			if (cardWidth > cellWidth){
				cardWidth = cellWidth;
				cardHeight = cardWidth * 10 / 7;
			}
		}
		// Centers the card grid on the virtual canvas; a negative margin is possible when cards do
		// not fill the cell.
		marginLeft = (int) ((virtualX - cardWidth * nCols) / 2);
		marginTop = (int) ((virtualY - cardHeight * nRows) / 2);
		// For a 1080 x 1845 canvas the side is sqrt(1080^2 + 1845^2), about 2137 px.
		int contH = (int) Math.sqrt((double) virtualX * virtualX + virtualY * virtualY); /* square container with the diagonal as side */
		int contW = contH;
		container.setLayoutParams(new FrameLayout.LayoutParams(contW, contH));
		int count = 0;
		// One scaled bitmap is shared by every card view on this build.
		bmpScaled = bmpOriginal == null ? null : Bitmap.createScaledBitmap(bmpOriginal, cardWidth, cardHeight, true);
		// Text view at the canvas origin that shows the selected position's number, coordinates
		// and rotation.
		positionView = new TextView(this);
		positionView.setGravity(Gravity.TOP | Gravity.LEFT);
		LayoutParams positionParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
		positionView.setLayoutParams(positionParams);
		positionView.setText("");
		container.addView(positionView, positionParams);
		// Cards are built in list order, so view id, list index and the label number minus one
		// always agree after a rebuild.
		for (PositionInfo pI : newTLayout.getPostionInfos()){
			Photograph pic = new Photograph(this, bmpScaled, pI.getRotation(), cardWidth, 0, false);
			// Grid x and y are in card units; x = 2 with cardWidth 216 and margin 0 puts the point
			// at 432 px, and getLeftX() and getTopY() are subtracted so that point of the
			// Photograph, not its corner, lands there.
			int left = (int) (marginLeft + cardWidth * pI.getX() - pic.getLeftX());
			int top = (int) (marginTop + cardHeight * pI.getY() - pic.getTopY());
			LayoutParams cardParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, left, top);
			pic.setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Selects a card only on a first-pointer press, only if no card is already
					// selected and only when the press falls inside the card's ROI; it returns
					// false and does not itself consume the event.
					int action = event.getAction();
					if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
						if (selectedView == null)
							if (v instanceof Photograph){
								int x = (int) event.getX(); 
								int y = (int) event.getY(); 
								if (((Photograph) v).isPointInROI(x, y)){
									selectedView = (Photograph) v;
									selectedViewX = event.getX() - container.getScrollX();
									selectedViewY = event.getY() - container.getScrollY();
								}
						}
					return false;
				}});
			pic.setId(count);
			container.addView(pic, cardParams);
			TextView t = new TextView(this);
			t.setId(ID_OFFSET + count);
			t.setGravity(Gravity.CENTER);
			// The label is a cardWidth square whose corner sits at the card's center point, with
			// its text centered.
			LayoutParams labelParams = new LayoutParams(cardWidth, cardWidth, (int) (left + pic.getCenterX()), (int) (top + pic.getCenterY()));
			t.setLayoutParams(labelParams);
			t.setTextColor(getResources().getColor(R.color.gold));
			// Labels count from 1 while ids and indices count from 0.
			t.setText(((Integer) (count + 1)).toString());
			container.addView(t, labelParams);
			count++;
		}
	}
	
	/**
	 * Appends a position at the grid center without rebuilding; the caller runs makeView. With 5
	 * columns x is (5 - 1) / 2 = 2, with 4 columns it is 1.5.
	 */
	private boolean addCard(){
		int count = newTLayout.getPostionInfos().size();
		PositionInfo pI = newTLayout.new PositionInfo();
		pI.setSequenceNum(count);
		pI.setRotation(0);
		pI.setX((newTLayout.getColumns() - 1) / 2);
		pI.setY((newTLayout.getRows() - 1) / 2);
		newTLayout.getPostionInfos().add(pI);
		saved  = false;
		return true;
	}
	
	private void deleteCard(){
		// The card comes from selectedView when a drag ended off screen, otherwise from
		// currentPostion when chosen from the menu; with neither set it returns without a dialog.
		if (dialogView == null){
			if (selectedView == null){
				if (currentPostion >= 0 && currentPostion < newTLayout.getPostionInfos().size()){
					dialogView = (Photograph) findViewById(currentPostion);
				}
				else return;
			}
			else {
				dialogView = selectedView;
			}
			String msg = String.format(getResources().getString(R.string.alert_dialog_del_card_message), dialogView.getId() + 1);
			AlertDialog ad = new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setMessage(msg)
		    .setTitle(R.string.alert_dialog_del_card_title)
		    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		        @Override
				public void onClick(DialogInterface dialog, int whichButton) {
		        	// The view id is the list index, so remove shifts later positions down and the
		        	// rebuild renumbers their labels.
		        	int num = dialogView.getId();
		        	int count = newTLayout.getPostionInfos().size();
					if (num < count)
						newTLayout.getPostionInfos().remove(num);
					makeView();
					dialogView = null;
					selectedView = null;
					lastSelectedView = null;
					currentPostion = -1;
					saved = false;
		        }
		    }
		)
		   .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
		        @Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// The rebuild puts a card dragged off screen back at its stored position.
					makeView();  //Undo any vertical scrolls
					dialogView = null;
		        }
		    }
		)
		    .setOnCancelListener(new DialogInterface.OnCancelListener() {
		        @Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling by back or outside touch only clears the pending card and does
					// not rebuild.
					dialogView = null;
		        }
		    })
		    .create();
			ad.show();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = 0, y = 0;
		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK){
		case MotionEvent.ACTION_DOWN:
			// Pointer 0's press position is both the start and the latest point for pinch and
			// rotation maths.
			currentX = (int) event.getX(0);
			currentY = (int) event.getY(0);
			originX = currentX;
			originY = currentY;
			if (touch < 2) touch++;
			else touch = 1;
			// Shifts the previous press time down before storing this press, giving the interval
			// for double-tap detection.
			lastTapTime = tapTime;
			tapTime = event.getEventTime();
			// When a card is selected for this press, it is marked, its details are shown in
			// highlight colour and it becomes the current position for the menu.
			if (selectedView != null){
				selectedView.setMarker(true);
				positionView.setTextColor(getResources().getColor(R.color.highlight));
				PositionInfo pi = newTLayout.getPostionInfos().get(selectedView.getId());
				currentPostion = selectedView.getId();
				positionView.setText("Pos " + (selectedView.getId() + 1) + "\n" + pi.getX() + ", " + pi.getY() + "\nRot " + pi.getRotation());
				// A second press within 350 ms on the same card switches to rotate mode and skips
				// arming the drag buzz.
				if ((tapTime - lastTapTime < 350) 
					&& lastSelectedView != null
					&& selectedView.getId() == lastSelectedView.getId()){
					/* Double tap */
					getBitMapNMatrix(selectedView);
					mode = 1;
					if (tarot.isHapticFeedback()){
						myVib.vibrate(50);
					}
					break;
				}
				vibrate = true;
			}
			break;
		// A second finger counts toward touch and its start point is stored for pinch zoom.
		case MotionEvent.ACTION_POINTER_DOWN:
			if (touch < 2) touch++;
			else touch = 1;
			currentX2 = (int) event.getX(1);
			currentY2 = (int) event.getY(1);
			originX2 = currentX2;
			originY2 = currentY2;
			break;
		case MotionEvent.ACTION_MOVE:
			/* Touch move: rotate or move the selected view */
			x = (int) event.getX(0);
			y = (int) event.getY(0);
			if (selectedView != null){
				// Nothing moves until the press has lasted over 250 ms. In rotate mode the angle
				// follows the vector from the press point to the finger; otherwise the card is
				// dragged, and only with a single pointer.
				if (event.getEventTime() - event.getDownTime() > 250){ //long hold
					if (mode > 0){
						int dx = x - originX;
						int dy = y - originY;
						rotateView(selectedView, dx, dy);
					}
					else {
						if (touch < 2) {
							if (vibrate) {
								if (tarot.isHapticFeedback()){ // Haptic Feedback!
									myVib.vibrate(50);
								}
								vibrate = false;
							}
							repoView(selectedView, x, y);
						}
					}
				}
			}
			currentX = x;
			currentY = y;
			break;
		case MotionEvent.ACTION_UP:
			positionView.setTextColor(getResources().getColor(R.color.gold));
			// After decrementing, touch above 0 means a second finger was still counted, which is
			// read as the end of a pinch when no card is selected.
			if (touch > 0) touch--;
			else touch = 0;
			currentX = (int) event.getX(0);
			currentY = (int) event.getY(0);
			if (selectedView == null){
				if (touch > 0){
					zoom();
				}
			}
			else {
				// Releasing a dragged card at or past any screen edge offers to delete it;
				// rotation never triggers this.
				if (mode == 0 && (
					currentX <= 0 || currentY <= 0 
					|| currentX >= metrics.widthPixels 
					|| currentY >= metrics.heightPixels - statusBarHeight)){
					/* View out of bounds - delete?*/
					deleteCard();
				}
				else {
					redrawView(selectedView);
				}
				lastSelectedView = selectedView; 
				selectedView.setMarker(false);
				selectedView = null;
			}
			// Pointer count and mode are reset so every new gesture starts clean.
			touch = 0;
			mode = 0;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			currentX2 = (int) event.getX(1);
			currentY2 = (int) event.getY(1);
			if (touch > 0) touch--;
			else touch = 0;
			// Lifting the second finger ends a pinch the same way as lifting the first.
			if (selectedView == null && touch > 0){
				zoom();
			}
			touch = 0;
			break;
		}
		return true;
	}

	/**
	 * Turns the finger position into grid units, snaps them, stores them in the PositionInfo and
	 * moves the card and its label to the snapped pixel position.
	 */
	private void repoView(View v, int x, int y){
		PositionInfo pi = newTLayout.getPostionInfos().get(v.getId());
		// Finger position plus the card's ROI offset minus the touch offset gives where the card's
		// anchor point should be.
		float px1 = (float) x + ((Photograph) v).getLeftX() - selectedViewX;
		float py1 = (float) y + ((Photograph) v).getTopY() - selectedViewY; 
		// The offset from the margin is divided by the card size into grid units, multiplied by
		// getSnapGrid() and rounded before dividing back; with cardWidth 216 and margin 0, 300 px
		// is 1.389 units, and with a grid of 4 that is 5.56, rounded to 6.
		float scX = Math.round(tarot.getSnapGrid() * ((px1 - marginLeft) / cardWidth)) / tarot.getSnapGrid();
		float scY = Math.round(tarot.getSnapGrid() * ((py1 - marginTop) / cardHeight)) / tarot.getSnapGrid();
		pi.setX(scX);
		pi.setY(scY);
		// Recomputed from the snapped values so the card jumps to the grid point instead of
		// following the finger exactly.
		px1 = marginLeft + cardWidth * scX;
		py1 = marginTop + cardHeight * scY;
		v.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				(int) px1  - ((Photograph)v).getLeftX(), 
				(int) py1 - ((Photograph) v).getTopY()));
		TextView t = (TextView) container.findViewById(v.getId() + ID_OFFSET);
		if (t != null){
			t.setLayoutParams(new LayoutParams(cardWidth, cardWidth, 
					(int) px1 + (int) ((Photograph) v).getCenterX() - ((Photograph) v).getLeftX(), 
					(int) py1 + (int) ((Photograph) v).getCenterY() - ((Photograph) v).getTopY()));
			t.setText(((Integer) (v.getId() + 1)).toString());
			t.setGravity(Gravity.CENTER);
		}
		currentPostion = v.getId();
		positionView.setText("Pos " + (v.getId() + 1) + "\n" + pi.getX() + ", " + pi.getY() + "\nRot " + pi.getRotation());
		container.measure(container.getWidth(), container.getHeight());
		saved = false;
	}
	
	private void redrawView(Photograph v){
		container.measure(container.getWidth(), container.getHeight());
	}
	
	private void getBitMapNMatrix(Photograph v){
	}
	
	/**
	 * Returns a compass-style angle from the drag vector: up is 0, right 90, down 180 and left
	 * 270. Screen y grows downward, so y is negated; asin gives -90 to 90 degrees above
	 * horizontal, snapped to multiples of getSnapAngle(). A drag of dx -50, dy 50 gives asin of
	 * -0.707, -45 degrees, then 225.
	 */
	private float calcAngle(int x, int y){
		y = y * -1;
		double an = Math.toDegrees(Math.asin((double) y / Math.sqrt((double) x * x + (double) y * y)));
		float snap = tarot.getSnapAngle();
		an = snap * Math.round(an / snap);
		if(x >= 0) an = 90.0 - an;
		else an += 270.0;
		return (float) an;
	}
	
	/**
	 * Writes the angle to both the PositionInfo and the card view so the layout and the display
	 * agree without a rebuild.
	 */
	private void rotateView(Photograph v, int x, int y){
		PositionInfo pi = newTLayout.getPostionInfos().get(v.getId());
		float an = calcAngle(x, y);
		pi.setRotation(an);
		v.setAngle(an);
		TextView t = (TextView) container.findViewById(v.getId() + ID_OFFSET);
		if (t != null)
			t.setText(((Integer) (v.getId() + 1)).toString());
		currentPostion = v.getId();
		positionView.setText("Pos " + (v.getId() + 1) + "\n" + pi.getX() + ", " + pi.getY() + "\nRot " + pi.getRotation());
		saved = false;
	}
	
	private void zoom() {
		/*
		 * Pinch Zoom!
		 * 
		 * Pinch zoom creates two touch events (pointers)
		 * One of the pointers is designated index 0
		 * dx, dy are taken from the current pointer positions
		 * dxO, dyO are taken from the positions where the pointers went down
		 */
		int scrollX = container.getScrollX();
		int scrollY = container.getScrollY();
		// Pinch distances now (d) and at the start (d2); their ratio is the zoom factor.
		int dx = currentX - currentX2;
		int dy = currentY - currentY2;
		int dxO= originX - originX2;
		int dyO= originY - originY2;
		double d = Math.sqrt(dx * dx + dy * dy);
		double d2 = Math.sqrt(dxO * dxO + dyO * dyO);
		int px, py;
		// Zooming in anchors on the midpoint where the fingers started, zooming out on where they
		// are now.
		if (d > d2){
			// Zoom in
			px =(originX + originX2) / 2;
			py =(originY + originY2) / 2;
		}
		else {
			// Zoom out
			px =(currentX + currentX2) / 2;
			py =(currentY + currentY2) / 2;
		}
		double scale = d / d2;
		// The scale is clamped so the canvas stays between one and two screens per axis. With a
		// 1080 px screen and canvas, a pinch from 200 to 300 px gives 1.5 and 1620 px; a second
		// 1.5 would reach 2430, so it is cut to 2160 / 1620 = 1.333 and 2160 px.
		if (virtualX * scale <= (float) metrics.widthPixels) scale = (float) metrics.widthPixels / (float) virtualX;
		if (virtualY * scale <= (float) (metrics.heightPixels - statusBarHeight)) scale = (float) (metrics.heightPixels - statusBarHeight) / (float) virtualY;
		if (virtualX * scale > 2 * metrics.widthPixels) scale = (float) 2 * metrics.widthPixels / (float) virtualX;
		if (virtualY * scale > (float) 2 * (metrics.heightPixels - statusBarHeight)) scale = (float) 2 * (metrics.heightPixels - statusBarHeight) / (float) virtualY;
		virtualX = (int) ((float) virtualX * scale);
		virtualY = (int) ((float) virtualY * scale);
		makeView();
		// Scrolls so the anchor point, scaled to the new canvas, lands in the middle of the
		// screen.
		container.scrollTo((int) ((float) (scrollX + px) * scale - metrics.widthPixels / 2), 
				(int) ((float) (scrollY + py) * scale - (metrics.heightPixels - statusBarHeight) / 2));
	}
	
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A rotation resets the zoom so buildView fits the grid to the new screen size.
		virtualX = -1; //make sure we are the correct size
		virtualY = -1;
		makeView();
	}
    
    @Override
	public synchronized void onActivityResult(final int requestCode,
            int resultCode, final Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_SAVE){
				String filePath = data.getStringExtra("RESULT_PATH");
				saved = writeLayout(new File(filePath));
				if (saved){
					if (tarot.getExtraLayouts() != null && filePath.startsWith(tarot.getExtraLayouts())){
						tarot.initTarot();
						setSelectedLayout2Mine();
					}
				}
			}
			else if (requestCode == REQUEST_SAVE_FINISH){
				String filePath = data.getStringExtra("RESULT_PATH");
				saved = writeLayout(new File(filePath));
				if (saved){
					if (tarot.getExtraLayouts() != null && filePath.startsWith(tarot.getExtraLayouts())){
						tarot.initTarot();
						setSelectedLayout2Mine();
					}
					finish();
					overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				}
			}
			else if (requestCode == REQUEST_LOAD){
				System.out.println("Loading...");
			}
		} 
		else if (resultCode == Activity.RESULT_CANCELED) {
			Log.w("FileDialog", "file not selected");
		}
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.optionsmenu_create, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.edit_posinfo_item4);
		MenuItem mi2 = menu.findItem(R.id.delete_card_item4);
		if (currentPostion >= 0 && currentPostion < newTLayout.getPostionInfos().size()){
			mi.setEnabled(true);
			mi.setTitle(getResources().getString(R.string.edit_posinfo, new Integer(currentPostion + 1)));
			mi2.setEnabled(true);
			mi2.setTitle(getResources().getString(R.string.delete_card, new Integer(currentPostion + 1)));
		}
		else {
			mi.setEnabled(false);
			mi.setTitle(getResources().getString(R.string.edit_posinfo_disabled));
			mi2.setEnabled(false);
			mi2.setTitle(getResources().getString(R.string.edit_posinfo_disabled));
		}
		return true;
	}
	
	/**
	 * Opens a dialog prefilled with the layout's id, name, columns, rows and summary, and applies
	 * all of them and rebuilds on OK. Changing the id makes the next save add a new entry instead
	 * of replacing the old one, since writeLayout matches by id.
	 */
	public void setLayoutParams() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.create_layout_set_params, null);
		EditText vId = (EditText) textEntryView.findViewById(R.id.layout_id_edit);
		EditText vName = (EditText) textEntryView.findViewById(R.id.layout_name_edit);
		EditText vCols = (EditText) textEntryView.findViewById(R.id.layout_cols_edit);
		EditText vRows = (EditText) textEntryView.findViewById(R.id.layout_rows_edit);
		EditText vSummary = (EditText) textEntryView.findViewById(R.id.layout_summary_edit);
		
		if (vId != null) vId.setText(newTLayout.getLayoutId()); 
		if (vName != null) vName.setText(newTLayout.getTlName()); 
		if (vCols != null) vCols.setText(""+ newTLayout.getColumns()); 
		if (vRows != null) vRows.setText("" + newTLayout.getRows()); 
		if (vSummary != null) vSummary.setText(newTLayout.getTlSummary()); 
		AlertDialog ad = new AlertDialog.Builder(this)
		.setIcon(R.drawable.alert_dialog_icon)
	    .setTitle(R.string.enter_layout_globals)
	    .setView(textEntryView)
	    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	        @Override
			public void onClick(DialogInterface dialog, int whichButton) {
	        	EditText vId = (EditText) ((Dialog) dialog).findViewById(R.id.layout_id_edit);
	     		EditText vName = (EditText) ((Dialog) dialog).findViewById(R.id.layout_name_edit);
	     		EditText vCols = (EditText) textEntryView.findViewById(R.id.layout_cols_edit);
	    		EditText vRows = (EditText) textEntryView.findViewById(R.id.layout_rows_edit);
	    		EditText vSummary = (EditText) textEntryView.findViewById(R.id.layout_summary_edit);
	     		if (vId != null) newTLayout.setLayoutId(vId.getText().toString()); 
	     		if (vName != null) newTLayout.setTlName(vName.getText().toString()); 
	    		// An unreadable column or row value keeps the previous number.
	    		if (vCols != null) newTLayout.setColumns(parseFloatSafely(vCols.getText().toString(), newTLayout.getColumns())); 
	    		if (vRows != null) newTLayout.setRows(parseFloatSafely(vRows.getText().toString(), newTLayout.getRows())); 
	    		if (vSummary != null) newTLayout.setTlSummary(vSummary.getText().toString()); 
	    		makeView();
	            }
	    		
	    		float parseFloatSafely(String s, float in){
					float f = in;
					try {
						f = Float.parseFloat(s);
					} 
					catch (NumberFormatException e) {
						e.printStackTrace();
					}
					return f;
				}
	    })
	    .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
	        @Override
			public void onClick(DialogInterface dialog, int whichButton) {
	        }
	    })
	    .create();
		ad.show();
	}
	
	/**
	 * Edits x, y, rotation and text of the current position in a dialog and rebuilds on OK; it
	 * does nothing when no position is current.
	 */
	public void setPositionInfo() {
		if (currentPostion >= 0 && currentPostion < newTLayout.getPostionInfos().size()){
			final PositionInfo pi = newTLayout.getPostionInfos().get(currentPostion);
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.position_info_set_params, null);
			EditText vX = (EditText) textEntryView.findViewById(R.id.posinfo_x_value_view);
			EditText vY = (EditText) textEntryView.findViewById(R.id.posinfo_y_value_view);
			EditText vRot = (EditText) textEntryView.findViewById(R.id.posinfo_rot_value_view);
			EditText vTxt = (EditText) textEntryView.findViewById(R.id.posinfo_txt_value_view);
			if (vX != null) vX.setText("" + pi.getX()); 
			if (vY != null) vY.setText("" + pi.getY());     		
			if (vRot != null) vRot.setText("" + pi.getRotation()); 
			if (vTxt != null) vTxt.setText("" + pi.getPosMeaning()); 
			AlertDialog ad = new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
		    .setTitle(getResources().getString(R.string.posinfo_posid, new Integer(currentPostion + 1)))
		    .setView(textEntryView)
		    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		        @Override
				public void onClick(DialogInterface dialog, int whichButton) {
		        	// The position is fetched again by currentPostion at the moment OK is pressed.
		        	PositionInfo pi = newTLayout.getPostionInfos().get(currentPostion);
		        	EditText vX = (EditText) ((Dialog) dialog).findViewById(R.id.posinfo_x_value_view);
		     		EditText vY = (EditText) ((Dialog) dialog).findViewById(R.id.posinfo_y_value_view);     		
		     		EditText vRot = (EditText) ((Dialog) dialog).findViewById(R.id.posinfo_rot_value_view);
		     		EditText vTxt = (EditText) ((Dialog) dialog).findViewById(R.id.posinfo_txt_value_view);	     		
		     		if (vX != null) pi.setX(parseFloatSafely(vX.getText().toString()));     		
		     		if (vY != null) pi.setY(parseFloatSafely(vY.getText().toString()));     		
		     		if (vRot != null) pi.setRotation(parseFloatSafely(vRot.getText().toString())); 
		     		if (vTxt != null) pi.setPosMeaning(vTxt.getText().toString());
		     		makeView();
		        }
		    		
		    		// Unlike the layout dialog's parser, an empty or unreadable field gives 0
		    		// here, not the old value.
		    		float parseFloatSafely(String s){
						float f = 0;
						try {
							f = Float.parseFloat(s);
						} 
						catch (NumberFormatException e) {
							e.printStackTrace();
						}
						return f;
					}
		    })
		    .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
		        @Override
				public void onClick(DialogInterface dialog, int whichButton) {
		        }
		    })
		    .create();
			ad.show();
		}
	}
	
	/**
	 * Reads the existing file, replaces the first entry with the same layout id or appends the
	 * layout, and writes the whole list back; a missing file starts a new list with this layout
	 * alone. Returns false when the file cannot be opened for reading or the write fails or
	 * throws, true only when WriteXml reports success.
	 */
	private boolean writeLayout(File file){
		boolean result = false;
		ArrayList<TLayout> tLayouts;
		if (file.exists() && file.isFile()){
			try {
				ParseXml p = new ParseXml(new FileInputStream(file));
				tLayouts = p.parseLayouts();
				int pos;
				for (pos = 0; pos < tLayouts.size(); pos++){
					TLayout l = tLayouts.get(pos);
					if (l.getLayoutId().equals(newTLayout.getLayoutId())){		// replace existing layout
						tLayouts.set(pos, newTLayout);
						break;
					}
				}
				if (pos >= tLayouts.size()){	// new layout
					tLayouts.add(newTLayout);
				}
			} 
			catch (FileNotFoundException e) {
				e.printStackTrace();
				return result;
			}
		}
		else {		// new file
			tLayouts = new ArrayList<TLayout>();
			tLayouts.add(newTLayout);
		}
		try {
			WriteXml w = new WriteXml(file);
			result = w.write(tLayouts);
		}
		catch (Exception e){
			
		}
		return result;
	}
	
	/**
	 * After confirmation, takes this layout's id out of the custom layouts file, rewrites it,
	 * reloads the app's layouts and closes. If the file does not exist nothing is written and the
	 * editor stays open.
	 */
	private void deleteLayout(){
		String msg = getResources().getString(R.string.alert_dialog_del_layout_message, newTLayout.getTlName());
		AlertDialog ad = new AlertDialog.Builder(this)
		.setIcon(R.drawable.alert_dialog_icon)
	    .setTitle(R.string.alert_dialog_del_layout_title)
	    .setMessage(msg)
	    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	        @Override
			public void onClick(DialogInterface dialog, int whichButton) {
	        	File file = tarot.getCustomLayouts();
	        	if (file.exists() && file.isFile()){
	    			try {
						ParseXml p = new ParseXml(new FileInputStream(file));
						ArrayList<TLayout> tLayouts = p.parseLayouts();
						for (int pos = 0; pos < tLayouts.size(); pos++){
							TLayout l = tLayouts.get(pos);
							if (l.getLayoutId().equals(newTLayout.getLayoutId())){		// delete existing layout
								tLayouts.remove(pos);
							}
						}
						WriteXml w = new WriteXml(file);
						// A failed write keeps the editor open, and the layout in the file.
						if (!w.write(tLayouts)) return;
						tarot.initTarot();
						setSelectedLayout2Mine();
						activity.finish();
						overridePendingTransition(R.anim.fadein, R.anim.fadeout);
					} 
	    			catch (FileNotFoundException e) {
						e.printStackTrace();
					}
	    		}
	        }
	    }
	)
	   .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
	        @Override
			public void onClick(DialogInterface dialog, int whichButton) {
	        	makeView();  //Undo any vertical scrolls
				dialogView = null;
	        }
	    }
	)
	    .create();
		ad.show();
	}
	
	/**
	 * Rebuilds at the current zoom, which also resets any scroll the cards were dragged by.
	 */
	private void refreshDisplay(){
		makeView();
	}
	
	/**
	 * Saves into the app's custom layouts file; on success the layout list is reloaded and this
	 * layout reselected.
	 */
	private void saveLayout(){
		saved = writeLayout(tarot.getCustomLayouts());
		if (saved){
			tarot.initTarot();
			setSelectedLayout2Mine();
		}
	}
	
	/**
	 * Lets the user pick a target file starting in the extra layouts folder; the editor stays open
	 * after the write.
	 */
	private void exportLayout(){
		Intent intent = new Intent(this, FileDialog.class);
		intent.putExtra("START_PATH", tarot.getExtraLayouts());
		startActivityForResult(intent, REQUEST_SAVE);
	}
	
	/**
	 * After a reload, points the app's selection at the layout with this id; when opened with an
	 * explicit index, or when no id matches, the selection is left as it was.
	 */
	private void setSelectedLayout2Mine(){
		if (!calledFromLayoutManager){
			int count = 0;
    		for(TLayout l:tarot.getTarotLayouts()){
    			if (l.getLayoutId().equals(newTLayout.getLayoutId())){
        			tarot.setSelectedLayoutIdx(count);
        			break;
    			}
    			count++;
    		}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
		    case R.id.deal_another_item4:
		    	addCard();
		    	makeView();
		    	break;
		    case R.id.save_layout_item4:
		    	saveLayout();
		    	break;
		    case R.id.export_layout_item4:
		    	exportLayout();
		    	break;
		    case R.id.delete_layout_item4:
		    	deleteLayout();
		    	break;
		    case R.id.refresh_view_item4:
		    	refreshDisplay();
		    	break;
		    case R.id.enter_layout_id_item4:
		    	setLayoutParams();
		    	break;
		    case R.id.edit_posinfo_item4:
		    	setPositionInfo();
		    	break;
		    case R.id.delete_card_item4:
		    	deleteCard();
		    	break;
		    case R.id.add_row_item4:
		    	// Row and column counts never drop below 1, which keeps the cell size divisions in
		    	// buildView finite.
		    	newTLayout.setRows(newTLayout.getRows() + 1);
		    	makeView();
		    	break;
		    case R.id.delete_row_item4:
		    	newTLayout.setRows(Math.max(1, newTLayout.getRows() - 1));
		    	makeView();
		    	break;
		    case R.id.add_column_item4:
		    	newTLayout.setColumns(newTLayout.getColumns() + 1);
		    	makeView();
		    	break;
		    case R.id.delete_column_item4:
		    	newTLayout.setColumns(Math.max(1, newTLayout.getColumns() - 1));
		    	makeView();
		    	break;
		    default:
		    	break;
	    }
		// Returns false for every item, including the ones handled above.
		return false;
	  }
	
	@Override
	protected void onDestroy() {
		// container is never set when onCreate finished early
		if (container != null) container.removeAllViews();
		// Asks the VM to collect garbage after the views and their bitmaps are released.
		System.gc();
		super.onDestroy();
	}

}

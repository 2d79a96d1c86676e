/*
 * Makes a list's rows movable by dragging with a finger. A press on a row's handle turns on drag
 * mode, and from then on this class handles every event itself. While the finger moves,
 * DragListener hears the row position under it. Lifting the finger ends the drag and either drops
 * or removes the row through the listeners. The listeners are optional, and each call is skipped
 * when its listener is null. startPosition and dragView last from startDrag until the drag ends.
 */
package com.garrovex.tarot;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose rows can be reordered by dragging them by their handle (the R.id.ImageView01
 * image at the left of a dragitem row).
 * 
 * A press on the handle starts the drag, moves report the row position under the pointer, and
 * the release drops the row at that position, or removes it when released in the right quarter of
 * the list (or beside it): a sideways gesture that a vertical drag from the handle does not make.
 * Presses anywhere else on a row are ordinary list clicks.
 */
public class DragNDropListView extends ListView {

	/**
	 * Set from a handle press until release or cancel; while it is true, no event reaches
	 * ListView's own handling.
	 */
	private boolean dragMode = false;
	private int startPosition;
	private View dragView;

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private DragListener mDragListener;

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	public void setDragListener(DragListener l) {
		mDragListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();

		if (action == MotionEvent.ACTION_DOWN && !dragMode) {
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				View row = getChildAt(position - getFirstVisiblePosition());
				View handle = row.findViewById(R.id.ImageView01);
				// x is in list coordinates and handle.getRight() is measured inside the row, so
				// with the row at 0 and the handle ending at 48, any press with x below 48 starts
				// a drag.
				if (handle != null && x < row.getLeft() + handle.getRight()) {
					startDrag(row, position);
					return true;
				}
			}
		}

		if (!dragMode) {
			return super.onTouchEvent(ev);
		}

		switch (action) {
		case MotionEvent.ACTION_MOVE:
			if (mDragListener != null) {
				mDragListener.onDrag(targetPosition(y), this, dragView);
			}
			break;
		case MotionEvent.ACTION_UP:
			// The drop position depends only on the release height. For a list 400 wide, x from 0
			// to 300 drops the row at to, and x above 300 or below 0 removes startPosition.
			int to = targetPosition(y);
			stopDrag();
			// Released left of the list or in its right quarter removes the row.
			if (x < 0 || x > getWidth() * 3 / 4) {
				if (mRemoveListener != null) {
					mRemoveListener.onRemove(startPosition);
				}
			} else {
				if (mDropListener != null) {
					mDropListener.onDrop(startPosition, to);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// The gesture was taken away, so the row stays where it was.
			stopDrag();
			break;
		}
		return true;
	}

	/**
	 * Position of the row at height y: the first shown row whose bottom is below y (a pointer on
	 * a divider counts for the row below it). Above the first shown row this is 0, and below the
	 * last shown row or below the list it is the last row of the list.
	 */
	private int targetPosition(int y) {
		int count = getChildCount();
		if (y < 0 || (count > 0 && y < getChildAt(0).getTop())) {
			return 0;
		}
		if (y < getHeight()) {
			// Example: the first shown position is 5, row bottoms are 100, 200 and 300, and y is
			// 150; the second row is the first whose bottom is below y, so the result is 5 + 1 =
			// 6.
			for (int i = 0; i < count; i++) {
				if (y < getChildAt(i).getBottom()) {
					return getFirstVisiblePosition() + i;
				}
			}
		}
		// Also reached when y is inside the list but below every shown row, or when no rows are
		// shown; an empty adapter gives -1 here.
		return getCount() - 1;
	}

	/**
	 * Calls onStartDrag and then afterStartDrag with the row view. That view is kept as dragView,
	 * which onDrag and onStopDrag receive later.
	 */
	private void startDrag(View row, int position) {
		dragMode = true;
		startPosition = position;
		dragView = row;
		if (mDragListener != null) {
			mDragListener.onStartDrag(row, position);
			mDragListener.afterStartDrag(row);
		}
	}

	/**
	 * startPosition is left as it is, so the remove or drop call that follows stopDrag in
	 * onTouchEvent still has the row the drag began on.
	 */
	private void stopDrag() {
		dragMode = false;
		if (mDragListener != null) {
			mDragListener.onStopDrag(dragView);
		}
		dragView = null;
	}
}

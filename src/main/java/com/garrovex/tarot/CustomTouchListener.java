/*
 * Shows the highlight colour on a pressed TextView and puts back the saved colours on release or
 * cancel.
 */
package com.garrovex.tarot;

import android.content.res.ColorStateList;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the press of a text entry in the highlight colour. Returns false, so the view's onClick
 * still runs.
 */
public class CustomTouchListener implements View.OnTouchListener {
	private ColorStateList colors;

	public boolean onTouch(View view, MotionEvent event) {
		TextView tv = (TextView) view;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// The colours are saved again on every press, so a release puts back what was shown
			// just before it; a release with no press before it leaves the colour alone.
			colors = tv.getTextColors();
			tv.setTextColor(view.getResources().getColor(R.color.highlight));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (colors != null) {
				tv.setTextColor(colors);
			}
			break;
		}
		return false;
	}
}

/*
 * Places children at fixed coordinates on the card screens, using AbsoluteLayout's positioning.
 */
package com.garrovex.tarot;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

/**
 * The table of the card screens: each child sits at the x, y of its LayoutParams.
 */
@SuppressWarnings("deprecation")
public class TarotLayout extends AbsoluteLayout {

	public TarotLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Width, height and the top left corner of a child; WRAP_CONTENT and the other sizes come
	 * from ViewGroup.LayoutParams.
	 */
	public static class LayoutParams extends AbsoluteLayout.LayoutParams {
		/**
		 * All four values go straight to AbsoluteLayout.LayoutParams.
		 */
		public LayoutParams(int width, int height, int x, int y) {
			super(width, height, x, y);
		}
	}
}

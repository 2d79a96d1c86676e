/*
 * Keeps a bitmap, its size, an angle and a marker flag. From these it measures a fixed square,
 * draws the card turned about the square's centre, and tests touches against the turned card.
 * setAngle and setMarker only redraw, so the layout never changes when the card turns.
 */
package com.garrovex.tarot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * One card bitmap turned by an angle about its centre. The view is a square as wide as the card's
 * diagonal, which holds the card at any angle and keeps its size when the card is turned, so the
 * card's centre is the view's centre and stays where it is whatever the angle.
 */
public class Photograph extends View {
	private Bitmap source;
	private float angle;
	private int cardWidth;
	private int cardHeight;
	private int margin; // frame margin in pixels around the card
	private boolean marker;
	private int viewWidth;
	private int viewHeight;
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Paint markerPaint = new Paint();

	public Photograph(Context context, Bitmap source, float angle, int width, int margin, boolean marker) {
		super(context);
		this.source = source;
		this.cardWidth = width;
		// The height follows the bitmap's aspect; without a bitmap a 7:10 card is assumed.
		if (source != null && source.getWidth() > 0) {
			// Example: width 140 over a 300 x 500 bitmap gives 140 * 500 / 300 = 233 after integer
			// division.
			this.cardHeight = width * source.getHeight() / source.getWidth();
		} else {
			this.cardHeight = width * 10 / 7;
		}
		this.margin = margin;
		// Example: a 140 x 200 card has a diagonal of about 244.1, which rounds up to 245; with
		// margin 5 the view is 255 pixels square.
		viewWidth = (int) Math.ceil(Math.hypot(cardWidth, cardHeight)) + 2 * margin;
		viewHeight = viewWidth;
		this.marker = marker;
		markerPaint.setStyle(Paint.Style.STROKE);
		markerPaint.setStrokeWidth(3);
		markerPaint.setColor(context.getResources().getColor(R.color.highlight));
		setAngle(angle);
	}

	public Bitmap getSource() {
		return source;
	}

	/**
	 * Turns the card about its centre: the view keeps its size and is drawn again.
	 */
	public void setAngle(float angle) {
		this.angle = angle;
		invalidate();
	}

	public void setMarker(boolean marker) {
		this.marker = marker;
		invalidate();
	}

	/**
	 * Where, inside the view, the top left corner of the unturned card lies.
	 */
	public int getLeftX() {
		// For that 255 square and a card 140 wide, (255 - 140) / 2 = 57.
		return (viewWidth - cardWidth) / 2;
	}

	public int getTopY() {
		return (viewHeight - cardHeight) / 2;
	}

	public float getCenterX() {
		return viewWidth / 2f;
	}

	public float getCenterY() {
		return viewHeight / 2f;
	}

	/**
	 * True only inside the turned card: the point is turned back by the angle about the centre
	 * and tested against the unturned card.
	 */
	public boolean isPointInROI(int x, int y) {
		// Turning by -angle undoes the rotation onDraw applies, so x and y in view coordinates can
		// be tested against the unturned rectangle.
		double a = Math.toRadians(-angle);
		double dx = x - getCenterX();
		double dy = y - getCenterY();
		double rx = dx * Math.cos(a) - dy * Math.sin(a);
		double ry = dx * Math.sin(a) + dy * Math.cos(a);
		return Math.abs(rx) <= cardWidth / 2.0 && Math.abs(ry) <= cardHeight / 2.0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure specs are ignored, so the view always gets its fixed square.
		setMeasuredDimension(viewWidth, viewHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// The card and the marker share one rotation; save and restore keep it from reaching later
		// drawing.
		canvas.rotate(angle, getCenterX(), getCenterY());
		RectF card = new RectF(getLeftX(), getTopY(), getLeftX() + cardWidth, getTopY() + cardHeight);
		if (source != null) {
			// The whole bitmap is scaled into the card rectangle with the filtering paint.
			canvas.drawBitmap(source, new Rect(0, 0, source.getWidth(), source.getHeight()), card, paint);
		}
		if (marker) {
			canvas.drawRect(card, markerPaint);
		}
		canvas.restore();
	}
}

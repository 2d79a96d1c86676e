/*
 * Turns a card over by changing the animation's matrix on each frame, with the camera rotating
 * about the Y axis. Halfway through it swaps which view is visible, so the back half of the turn
 * shows the other side.
 */
package com.garrovex.tarot;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a card about its vertical axis through the centre. Half way, the side from is hidden and
 * the side to shown, so at the end exactly to shows.
 */
public class FlipCard extends Animation {
	private View from;
	private View to;
	private float centerX;
	private float centerY;
	private Camera camera;

	public FlipCard(View from, View to, float centerX, float centerY) {
		this.from = from;
		this.to = to;
		this.centerX = centerX;
		this.centerY = centerY;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Example: at 0.25 the turn is 45 degrees; at 0.75 it is 135 - 180 = -45, so the second
		// side starts edge on and ends flat at 1.0.
		float degrees = 180f * interpolatedTime;
		if (interpolatedTime >= 0.5f) {
			// The second half shows the other side, turning from edge on back to flat.
			degrees -= 180f;
			// The visibility check makes the swap happen once, on the first frame at or past
			// halfway.
			if (to.getVisibility() != View.VISIBLE) {
				from.setVisibility(View.GONE);
				to.setVisibility(View.VISIBLE);
			}
		}
		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		// Moving the centre to the origin before the rotation and back after it makes the card
		// turn about centerX, centerY instead of the top left corner.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}

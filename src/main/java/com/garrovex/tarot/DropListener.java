/*
 * Callback that reports a list item being moved from one position to another.
 */
package com.garrovex.tarot;

public interface DropListener {
	public void onDrop(int from, int to);
}

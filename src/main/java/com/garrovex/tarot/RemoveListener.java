/*
 * Callback interface that receives an int identifying the removed item.
 */
package com.garrovex.tarot;

public interface RemoveListener {
    public void onRemove(int which);
}

/*
 * Callbacks for dragging an item in a ListView: on drag with its position, on start, after start,
 * and on stop.
 */
package com.garrovex.tarot;

import android.view.View;
import android.widget.ListView;

   public interface DragListener {
       void onDrag(int position, ListView listView, View view);        
       void onStartDrag(View itemView, int position);
       void afterStartDrag(View itemView);
       void onStopDrag(View itemView);
   }

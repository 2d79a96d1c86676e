/*
 * Moves a view along two straight legs, from a start offset through a middle offset to an end
 * offset, by writing one translation into each animation frame.
 */
package com.garrovex.tarot;

import android.graphics.Point;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CutAnimation extends Animation {
   private float startX, startY, endX, endY, middleX, middleY, scale;
   private Point start, end, middle;

   /**
    * Returns one axis offset from the end point, in two linear legs: t=0 gives start-end, t=0.5
    * gives middle-end, t=1 gives 0. E.g. start 100, middle -50, end 0 at t=0.25: -50 + 0.5*150 =
    * 25.
    */
   private long calcSimple(float interpolatedTime, float start, float middle, float end) {
      long r;
      if (interpolatedTime < 0.5) {
         r = (long) ((middle - end) + (1 - (2 * interpolatedTime)) * (start - middle));
      } else {
         r = (long) ((1 - ((interpolatedTime - 0.5f) * 2)) * (middle - end));
      }
      return r;        
   }
   
   @Override
   protected void applyTransformation(float interpolatedTime, Transformation t) {
      long dx = calcSimple(interpolatedTime, start.x, middle.x, end.x);
      long dy = calcSimple(interpolatedTime, start.y, middle.y, end.y);                

     t.getMatrix().setTranslate(dx, dy);        
   }
   
   @Override
   public void initialize(int width, int height, int parentWidth, int parentHeight) {
      super.initialize(width, height, parentWidth, parentHeight);
      // The float coordinates are truncated to int here. applyTransformation reads these points,
      // so initialize must run before the first frame.
      start = new Point((int)this.startX, (int)this.startY);
      end = new Point((int)this.endX, (int)this.endY);
      middle = new Point((int)this.middleX, (int)this.middleY);
   }
   
   public CutAnimation(long duration, float fromX, float fromY, float middleX, float middleY, float toX, float toY, float scale) {
       setDuration(duration);

       this.startX = fromX;
       this.startY = fromY;
       this.endX = toX;
       this.endY = toY;
       this.middleX = middleX;
       this.middleY = middleY;
       this.scale = scale;
   }
}

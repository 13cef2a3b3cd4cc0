/*
 * Image span that centres its drawable on the middle of the text line rather than sitting on the
 * baseline. getSize stretches the line metrics around the text centre to fit the image, and draw
 * shifts the canvas to that same centre. type and bitmapUri are plain values stored for callers.
 */
package com.aldetia.artplatform.ui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.view.View;

import androidx.annotation.DrawableRes;

import java.lang.ref.WeakReference;

public class CenterAlignImageSpanFix extends ImageSpan {

   private String type;
   private String bitmapUri;


   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getBitmapUri() {
      return bitmapUri;
   }

   public void setBitmapUri(String bitmapUri) {
      this.bitmapUri = bitmapUri;
   }

   public CenterAlignImageSpanFix(Context context, Bitmap bitmap, int verticalAlignment) {
      super(context, bitmap, verticalAlignment);
   }

   public CenterAlignImageSpanFix(Context context, @DrawableRes int resourceId, int verticalAlignment){
      super(context, resourceId, verticalAlignment);
   }

   @Override
   public int getSize(Paint paint,
                      CharSequence text,
                      int start,
                      int end,
                      Paint.FontMetricsInt fm) {
      // Example: ascent -28 and descent 7 give a font height of 35 and a centre of -28 + 17 = -11.
      // A 60 px drawable then sets ascent and top to -41, and bottom and descent to 19. The width
      // returned is the bounds' right edge.
      Drawable d = getDrawable();
      Rect rect = d.getBounds();
      if (fm != null) {
         Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
         int fontHeight = fmPaint.descent - fmPaint.ascent;
         int drHeight = rect.bottom - rect.top;
         int centerY = fmPaint.ascent + fontHeight / 2;
         fm.ascent = centerY - drHeight / 2;
         fm.top = fm.ascent;
         fm.bottom = centerY + drHeight / 2;
         fm.descent = fm.bottom;
      }
      return rect.right;
   }

   @Override
   public void draw(Canvas canvas,
                    CharSequence text,
                    int start,
                    int end,
                    float x,
                    int top,
                    int y,
                    int bottom,
                    Paint paint) {
      Drawable d = getCachedDrawable();
      canvas.save();

      Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
      int fontHeight = fmPaint.descent - fmPaint.ascent;
      // Same centre as in getSize, but in canvas coordinates measured from baseline y. Example: y
      // 100, descent 7 and font height 35 give centre 90; a 60 px drawable gives transY 60.
      int centerY = y + fmPaint.descent - fontHeight / 2;
      int drHeight = d.getBounds().bottom - d.getBounds().top;
      int transY = centerY - drHeight / 2;

      canvas.translate(x, transY);
      d.draw(canvas);
      canvas.restore();
   }

   /**
    * The drawable is held weakly, so it can be collected; once cleared, it is fetched again
    * through getDrawable.
    */
   private Drawable getCachedDrawable() {
      WeakReference<Drawable> wr = mDrawableRef;
      Drawable d = null;

      if (wr != null)
         d = wr.get();

      if (d == null) {
         d = getDrawable();
         mDrawableRef = new WeakReference<>(d);
      }

      return d;
   }

   private WeakReference<Drawable> mDrawableRef;

   /**
    * Hides whichever view is passed in; nothing in this class ties it to the span's own text.
    */
   public void onClick(View view) {
      view.setVisibility(View.INVISIBLE);
   }


}

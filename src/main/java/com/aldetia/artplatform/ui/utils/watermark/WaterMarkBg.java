/*
 * Draws a tiled text watermark as a Drawable. Each tile is the label lines stacked, and the tiles
 * form a grid in which every other row is shifted by half a step. The whole grid is rotated about
 * the centre of the bounds. Spacing comes from the paint's font metrics, so it scales with the
 * font size given in sp, and alpha and colour filter act on the one shared paint.
 */
package com.aldetia.artplatform.ui.utils.watermark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A background of faint text lines (user name, ID number, date) repeated over the whole area and
 * turned by the given angle.
 */
public class WaterMarkBg extends Drawable {

    /**
     * The constructor gives this paint grey at low alpha; setAlpha replaces that alpha.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<String> labels;
    private final int degrees;

    public WaterMarkBg(Context context, List<String> labels, int degrees, int fontSize) {
        // The list is kept by reference, so later changes to it show on the next draw; null
        // becomes an empty list, which draws nothing.
        this.labels = labels == null ? new ArrayList<String>() : labels;
        this.degrees = degrees;
        paint.setColor(Color.parseColor("#33999999"));
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int width = bounds.width();
        int height = bounds.height();
        // Empty bounds or no labels draw nothing.
        if (width <= 0 || height <= 0 || labels.isEmpty()) {
            return;
        }
        float lineHeight = paint.getFontSpacing();
        float textWidth = 0;
        for (String label : labels) {
            textWidth = Math.max(textWidth, paint.measureText(label == null ? "" : label));
        }
        float blockHeight = lineHeight * labels.size();
        // Tiles are spaced by three line heights, e.g. line height 40, two labels and widest label
        // 300 give stepX 420 and stepY 200.
        float stepX = textWidth + lineHeight * 3;
        float stepY = blockHeight + lineHeight * 3;
        // The turned pattern must still cover the corners, so the grid spans the diagonal.
        int diagonal = (int) Math.sqrt(width * width + height * height);

        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Translating first makes (0, 0) the top left of the bounds, so the turn is about their
        // centre.
        canvas.rotate(degrees, width / 2f, height / 2f);
        int row = 0;
        // Rows run over a square as wide as the diagonal and centred on the area, e.g. 1000 x 600
        // gives a diagonal of 1166, so y runs from -283 to 883.
        for (float y = (height - diagonal) / 2f; y < (height + diagonal) / 2f; y += stepY, row++) {
            // Odd rows start half a step further left, which staggers the tiles.
            float offset = (row % 2) * stepX / 2;
            for (float x = (width - diagonal) / 2f - offset; x < (width + diagonal) / 2f; x += stepX) {
                for (int i = 0; i < labels.size(); i++) {
                    String label = labels.get(i);
                    // Line i has its baseline at y + (i + 1) line heights, so the first line sits
                    // just below y.
                    canvas.drawText(label == null ? "" : label, x, y + lineHeight * (i + 1), paint);
                }
            }
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent, since the text is drawn with low alpha over what is behind.
        return PixelFormat.TRANSLUCENT;
    }
}

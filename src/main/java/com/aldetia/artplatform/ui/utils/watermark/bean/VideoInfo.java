package com.aldetia.artplatform.ui.utils.watermark.bean;

import android.graphics.Bitmap;

/**
 * Settings of a video edit.
 */
public class VideoInfo {

    /**
     * A picture laid over every frame. x/y from the top left corner in pixels; width/height 0
     * keep the picture's own size.
     */
    public static class Watermark {
        private Bitmap bitmapWatermark;
        private int x;
        private int y;
        private int width;
        private int height;

        public void setBitmapWatermark(Bitmap bitmapWatermark) {
            this.bitmapWatermark = bitmapWatermark;
        }

        public Bitmap getBitmapWatermark() {
            return bitmapWatermark;
        }

        public void setPosition(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}

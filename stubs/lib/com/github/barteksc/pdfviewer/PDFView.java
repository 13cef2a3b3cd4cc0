// Stand-in for PDFView of AndroidPdfViewer (com.github.barteksc.pdfviewer), whose native pdfium
// renderer no registry serves in a usable form. Shows the pages with the platform's own
// android.graphics.pdf.PdfRenderer, one under the other, with vertical swipe and double-tap zoom
// (1x/2x). A file that cannot be opened leaves the view with no pages and a short notice.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import java.io.File;

public class PDFView extends View {

    private static final String TAG = "PDFView";
    private static final float MAX_ZOOM = 2f;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private final OverScroller scroller;
    private final int pageGap;

    private File loadedFile;
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    /** Page width / height ratios, one per page; empty when nothing is loaded. */
    private float[] pageRatios = new float[0];
    private LruCache<Integer, Bitmap> pageCache;
    private int cacheWidth;
    private boolean swipeEnabled = true;
    private boolean doubleTapEnabled = true;
    private boolean loadFailed;
    private float zoom = 1f;
    private float offsetX;
    private float offsetY;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pageGap = Math.round(4 * getResources().getDisplayMetrics().density);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!swipeEnabled) {
                    return false;
                }
                moveTo(offsetX + distanceX, offsetY + distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!swipeEnabled) {
                    return false;
                }
                scroller.fling(Math.round(offsetX), Math.round(offsetY),
                        Math.round(-velocityX), Math.round(-velocityY),
                        0, Math.round(maxOffsetX()), 0, Math.round(maxOffsetY()));
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!doubleTapEnabled) {
                    return false;
                }
                float newZoom = zoom > 1f ? 1f : MAX_ZOOM;
                float factor = newZoom / zoom;
                float newX = (offsetX + e.getX()) * factor - e.getX();
                float newY = (offsetY + e.getY()) * factor - e.getY();
                zoom = newZoom;
                moveTo(newX, newY);
                return true;
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {

        private final File file;
        private boolean swipe = true;
        private boolean doubleTap = true;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator enableSwipe(boolean enable) {
            swipe = enable;
            return this;
        }

        public Configurator enableDoubletap(boolean enable) {
            doubleTap = enable;
            return this;
        }

        /**
         * Opens the file and reads every page size synchronously on the calling thread, whereas
         * AndroidPdfViewer loads the document in a background task and reports the result through
         * listeners.
         */
        public void load() {
            swipeEnabled = swipe;
            doubleTapEnabled = doubleTap;
            open(file);
        }
    }

    private void open(File file) {
        loadedFile = file;
        recycle();
        loadFailed = false;
        openRenderer(file);
        zoom = 1f;
        offsetX = 0;
        offsetY = 0;
        invalidate();
    }

    private void openRenderer(File file) {
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            float[] ratios = new float[renderer.getPageCount()];
            for (int i = 0; i < ratios.length; i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    ratios[i] = page.getHeight() > 0 ? (float) page.getWidth() / page.getHeight() : 1f;
                }
            }
            pageRatios = ratios;
        } catch (Exception | LinkageError e) {
            Log.w(TAG, "Cannot open " + file, e);
            recycle();
            loadFailed = true;
        }
    }

    private void recycle() {
        if (pageCache != null) {
            pageCache.evictAll();
            pageCache = null;
        }
        if (renderer != null) {
            try {
                renderer.close();
            } catch (RuntimeException ignored) {
            }
            renderer = null;
        }
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (Exception ignored) {
            }
            descriptor = null;
        }
        pageRatios = new float[0];
    }

    private float pageHeight(int index) {
        return getWidth() / pageRatios[index];
    }

    private float contentHeight() {
        float height = 0;
        for (int i = 0; i < pageRatios.length; i++) {
            height += pageHeight(i) + pageGap;
        }
        return height * zoom;
    }

    private float maxOffsetX() {
        return Math.max(0, getWidth() * zoom - getWidth());
    }

    private float maxOffsetY() {
        return Math.max(0, contentHeight() - getHeight());
    }

    private void moveTo(float x, float y) {
        offsetX = Math.max(0, Math.min(maxOffsetX(), x));
        offsetY = Math.max(0, Math.min(maxOffsetY(), y));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pageRatios.length == 0) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            moveTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        moveTo(offsetX, offsetY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (loadFailed) {
            canvas.drawText("文件无法打开", getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        if (renderer == null || pageRatios.length == 0 || getWidth() == 0) {
            return;
        }
        canvas.save();
        canvas.translate(-offsetX, -offsetY);
        canvas.scale(zoom, zoom);
        float top = 0;
        float visibleTop = offsetY / zoom;
        float visibleBottom = (offsetY + getHeight()) / zoom;
        for (int i = 0; i < pageRatios.length; i++) {
            float height = pageHeight(i);
            if (top + height >= visibleTop && top <= visibleBottom) {
                Bitmap bitmap = pageBitmap(i);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, 0, top, bitmapPaint);
                }
            }
            top += height + pageGap;
            if (top > visibleBottom) {
                break;
            }
        }
        canvas.restore();
    }

    /**
     * Pages are rendered synchronously while the view draws, at the view's width, and at most four
     * bitmaps are kept; AndroidPdfViewer renders page parts on a background thread.
     */
    private Bitmap pageBitmap(int index) {
        int width = getWidth();
        if (pageCache == null || cacheWidth != width) {
            if (pageCache != null) {
                pageCache.evictAll();
            }
            pageCache = new LruCache<>(4);
            cacheWidth = width;
        }
        Bitmap bitmap = pageCache.get(index);
        if (bitmap != null) {
            return bitmap;
        }
        try (PdfRenderer.Page page = renderer.openPage(index)) {
            int height = Math.max(1, Math.round(pageHeight(index)));
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pageCache.put(index, bitmap);
            return bitmap;
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot render page " + index, e);
            return null;
        }
    }

    /**
     * The file stays open only while the view is attached; it is opened again, at the same
     * position, when the view comes back.
     */
    @Override
    protected void onAttachedToWindow() {
        // The file is reopened when the view is attached again. Zoom and offsets are not reset
        // here, so the view comes back at the same position.
        super.onAttachedToWindow();
        if (loadedFile != null && renderer == null && !loadFailed) {
            openRenderer(loadedFile);
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        recycle();
        super.onDetachedFromWindow();
    }
}

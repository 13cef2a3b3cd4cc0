// Stand-in for PhotoViewAttacher of photoviewex (com.wuzy.photoviewex), which no registry serves:
// the zoom logic of PhotoView. Pinch zooms between 1x and the maximum scale, a drag pans the
// zoomed image, a double tap zooms in at the tap (or back out). A double-tap listener set by the
// app is asked first; the built-in zoom runs when it returns false.
package com.wuzy.photoviewex;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView.ScaleType;

public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private final PhotoView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final float[] values = new float[9];
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    private ScaleType scaleType;
    private float minScale = 1f;
    private float maxScale = 3f;
    private boolean zoomable = true;
    private GestureDetector.OnDoubleTapListener doubleTapListener;

    PhotoViewAttacher(PhotoView imageView, ScaleType scaleType) {
        this.imageView = imageView;
        this.scaleType = scaleType == ScaleType.MATRIX ? ScaleType.FIT_CENTER : scaleType;
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        scaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
        gestureDetector = new GestureDetector(imageView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        if (scaleDetector.isInProgress()) {
                            return false;
                        }
                        suppMatrix.postTranslate(-distanceX, -distanceY);
                        applyWithBounds();
                        ViewParent parent = imageView.getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(getScale() > minScale);
                        }
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        if (doubleTapListener != null && doubleTapListener.onSingleTapConfirmed(e)) {
                            return true;
                        }
                        return imageView.performClick();
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        if (doubleTapListener != null && doubleTapListener.onDoubleTap(e)) {
                            return true;
                        }
                        float scale = getScale();
                        float target = Math.min(DOUBLE_TAP_SCALE, maxScale);
                        if (scale < target - 0.01f) {
                            scaleBy(target / scale, e.getX(), e.getY());
                        } else {
                            scaleBy(minScale / scale, e.getX(), e.getY());
                        }
                        return true;
                    }

                    @Override
                    public boolean onDoubleTapEvent(MotionEvent e) {
                        return doubleTapListener != null && doubleTapListener.onDoubleTapEvent(e);
                    }
                });
    }

    /**
     * Fits the current drawable to the view again and drops any zoom; call after the image or
     * the view's size changed.
     */
    public void update() {
        suppMatrix.reset();
        if (!zoomable) {
            imageView.applyScaleType(scaleType);
            return;
        }
        imageView.applyScaleType(ScaleType.MATRIX);
        updateBaseMatrix();
        applyWithBounds();
    }

    void setScaleType(ScaleType type) {
        if (type == null || type == ScaleType.MATRIX) {
            return;
        }
        scaleType = type;
        update();
    }

    void setMaximumScale(float maximumScale) {
        maxScale = Math.max(minScale, maximumScale);
    }

    void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        update();
    }

    void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        doubleTapListener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!zoomable || imageView.getDrawable() == null) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            ViewParent parent = imageView.getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(false);
            }
        }
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }

    private int viewWidth() {
        return imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
    }

    private int viewHeight() {
        return imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        Drawable drawable = imageView.getDrawable();
        float width = viewWidth();
        float height = viewHeight();
        if (drawable == null || width <= 0 || height <= 0) {
            return;
        }
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        if (drawableWidth <= 0 || drawableHeight <= 0) {
            return;
        }
        float widthScale = width / drawableWidth;
        float heightScale = height / drawableHeight;
        RectF source = new RectF(0, 0, drawableWidth, drawableHeight);
        RectF target = new RectF(0, 0, width, height);
        switch (scaleType) {
            case CENTER:
                baseMatrix.postTranslate((width - drawableWidth) / 2f, (height - drawableHeight) / 2f);
                break;
            case CENTER_CROP: {
                float scale = Math.max(widthScale, heightScale);
                baseMatrix.postScale(scale, scale);
                baseMatrix.postTranslate((width - drawableWidth * scale) / 2f,
                        (height - drawableHeight * scale) / 2f);
                break;
            }
            case CENTER_INSIDE: {
                float scale = Math.min(1f, Math.min(widthScale, heightScale));
                baseMatrix.postScale(scale, scale);
                baseMatrix.postTranslate((width - drawableWidth * scale) / 2f,
                        (height - drawableHeight * scale) / 2f);
                break;
            }
            case FIT_START:
                baseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.START);
                break;
            case FIT_END:
                baseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.END);
                break;
            case FIT_XY:
                baseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.FILL);
                break;
            default:
                baseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
                break;
        }
    }

    private float getScale() {
        suppMatrix.getValues(values);
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    private void scaleBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        float target = Math.max(minScale, Math.min(maxScale, scale * factor));
        float applied = target / scale;
        suppMatrix.postScale(applied, applied, focusX, focusY);
        applyWithBounds();
    }

    /**
     * Keeps the image on screen: an image smaller than the view is centred on that axis, a larger
     * one may not leave a gap at its edges.
     */
    private void applyWithBounds() {
        Drawable drawable = imageView.getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(suppMatrix);
            displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(displayRect);
            float width = viewWidth();
            float height = viewHeight();
            float deltaX = 0;
            float deltaY = 0;
            if (getScale() <= minScale) {
                // At the unzoomed scale the base fit decides the position.
                suppMatrix.reset();
            } else {
                if (displayRect.width() <= width) {
                    deltaX = (width - displayRect.width()) / 2f - displayRect.left;
                } else if (displayRect.left > 0) {
                    deltaX = -displayRect.left;
                } else if (displayRect.right < width) {
                    deltaX = width - displayRect.right;
                }
                if (displayRect.height() <= height) {
                    deltaY = (height - displayRect.height()) / 2f - displayRect.top;
                } else if (displayRect.top > 0) {
                    deltaY = -displayRect.top;
                } else if (displayRect.bottom < height) {
                    deltaY = height - displayRect.bottom;
                }
                suppMatrix.postTranslate(deltaX, deltaY);
            }
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        imageView.setImageMatrix(drawMatrix);
    }
}

/*
 * Keeps a white backing bitmap the size of the view, and draws touch strokes, centred text and
 * fitted images onto it. A touch-down starts mPath with the current colour and width, each move
 * extends it with a smoothed curve, and touch-up paints it into the bitmap and keeps a copy.
 * onDraw shows the bitmap with the unfinished path on top of it. An image given before the view
 * has a size waits in mPendingBitmap until onSizeChanged creates the canvas. A resize copies the
 * old drawing into the new bitmap.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.dalledor.apps.iform.core.util.IdleTimeoutTimer;

import java.util.ArrayList;
import java.util.List;

/**
 * Sketch surface: finger strokes with pen or eraser, text and images, all drawn onto a white
 * bitmap the size of the view.
 */
public class DrawingView extends View {

    /**
     * Positions accepted by drawText; any value other than these two places the text at the
     * bottom.
     */
    private static final int TEXT_TOP = 0;
    private static final int TEXT_MIDDLE = 1;

    /**
     * Null until the first non-zero size; mCanvas draws into it and is null for the same period.
     */
    private Bitmap mBitmap;
    private Canvas mCanvas;
    /**
     * Holds the latest image given before sizing; getBitmap returns it until the next
     * onSizeChanged draws it.
     */
    private Bitmap mPendingBitmap;
    /**
     * The stroke in progress, drawn only on screen by onDraw until ACTION_UP commits it to the
     * bitmap.
     */
    private final Path mPath = new Path();
    /**
     * Colour and width are copied into this paint only at ACTION_DOWN, so a change during a stroke
     * applies from the next stroke.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * Copies of committed strokes; clearStrokes empties the list, clean leaves it as it is.
     */
    private final List<Path> mStrokes = new ArrayList<Path>();
    /**
     * The previous touch point, used as the control point of the next curve segment.
     */
    private float mLastX, mLastY;

    private int mPaintColor = Color.BLACK;
    private int mPaintWidth;
    /**
     * The eraser paints white rather than transparency, matching the white background.
     */
    private boolean mIsEraser;

    private boolean mIsRecordPath;
    private PathNode mPathNode;
    private OnPathListener mOnPathListener;
    private IdleTimeoutTimer mTimer;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4 dp in pixels: a density of 2.0 gives 8 px, and 1.5 gives 6 px.
        mPaintWidth = Math.round(4 * context.getResources().getDisplayMetrics().density);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setTimeoutTimer(IdleTimeoutTimer timer) {
        mTimer = timer;
    }

    /**
     * A stroke goes to the node only when record is true and node is non-null at the moment of
     * ACTION_UP; strokes committed earlier are not added.
     */
    public void setIsRecordPath(boolean record, PathNode node) {
        mIsRecordPath = record;
        mPathNode = node;
    }

    public void setOnPathListener(OnPathListener listener) {
        mOnPathListener = listener;
    }

    public int getPaintColor() {
        return mPaintColor;
    }

    public void setPaintColor(int color) {
        mPaintColor = color;
    }

    public int getPaintWidth() {
        return mPaintWidth;
    }

    public void setPaintWidth(int width) {
        mPaintWidth = width;
    }

    /**
     * Selects the pen; like Eraser it takes effect at the next ACTION_DOWN through applyPaint.
     */
    public void Paint() {
        mIsEraser = false;
    }

    public void Eraser() {
        mIsEraser = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size keeps the current bitmap and canvas, so nothing drawn so far is lost.
        if (w <= 0 || h <= 0) {
            return;
        }
        // The old drawing is copied unscaled at the top-left: shrinking crops its right and bottom
        // edges, growing leaves a white margin.
        Bitmap old = mBitmap;
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mCanvas.drawColor(Color.WHITE);
        if (old != null) {
            mCanvas.drawBitmap(old, 0, 0, null);
        }
        // The field is cleared before drawing, so the canvas, which exists now, takes the image
        // instead of the image being stored again.
        if (mPendingBitmap != null) {
            Bitmap pending = mPendingBitmap;
            mPendingBitmap = null;
            drawBitmapToCanvas(pending);
        }
    }

    /** Draws the image centred, shrunk to fit the view when it is larger. Null is ignored. */
    public void drawBitmapToCanvas(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // Before sizing only the last image is kept; a second call replaces the first.
        if (mCanvas == null) {
            mPendingBitmap = bitmap;
            return;
        }
        // Fits the image without ever enlarging it: a 1000x500 image in a 400x400 view gives
        // min(0.4, 0.8) = 0.4, so 400x200 at left 0, top 100; a 200x100 image stays at scale 1.
        float scale = Math.min(1f, Math.min((float) mBitmap.getWidth() / bitmap.getWidth(),
                (float) mBitmap.getHeight() / bitmap.getHeight()));
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        float left = (mBitmap.getWidth() - w) / 2;
        float top = (mBitmap.getHeight() - h) / 2;
        // The filter flag smooths the image when it is scaled down.
        mCanvas.drawBitmap(bitmap, null, new RectF(left, top, left + w, top + h), new Paint(Paint.FILTER_BITMAP_FLAG));
        invalidate();
    }

    /**
     * Draws the text centred across the view in the paint colour, at the top (position 0), the
     * middle (1) or the bottom (2) of the first viewHeight pixels.
     */
    public void drawText(String text, int position, int length, int viewHeight) {
        // Unlike an image, text given before the view has a size is dropped.
        if (mCanvas == null || text == null || length == 0) {
            return;
        }
        // A viewHeight of zero or less, or one taller than the bitmap, uses the full bitmap
        // height.
        int height = viewHeight > 0 ? Math.min(viewHeight, mBitmap.getHeight()) : mBitmap.getHeight();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mPaintColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, getResources().getDisplayMetrics()));
        float maxWidth = mBitmap.getWidth() * 0.9f;
        float textWidth = paint.measureText(text);
        // Shrinks the text to 90% of the width: 600 px of text on a 500 px bitmap gives a limit of
        // 450, so the size is scaled by 0.75.
        if (textWidth > maxWidth) {
            paint.setTextSize(paint.getTextSize() * maxWidth / textWidth);
        }
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Keeps the text half its own size away from the top or bottom edge.
        float margin = paint.getTextSize() / 2;
        float y;
        if (position == TEXT_TOP) {
            // ascent is negative, so subtracting it puts the top of the glyphs one margin below
            // the top.
            y = margin - fm.ascent;
        } else if (position == TEXT_MIDDLE) {
            // Centres the span from ascent to descent on height / 2.
            y = height / 2f - (fm.ascent + fm.descent) / 2;
        } else {
            // Puts the lowest descenders one margin above height.
            y = height - margin - fm.descent;
        }
        mCanvas.drawText(text, mBitmap.getWidth() / 2f, y, paint);
        invalidate();
    }

    /** The current drawing as a new bitmap, or null before the view has a size and no image. */
    public Bitmap getBitmap() {
        // Before sizing this returns the pending image object itself, not a copy.
        if (mBitmap == null) {
            return mPendingBitmap;
        }
        // An immutable copy, so later drawing does not change what the caller holds.
        return mBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** Wipes the surface to white. */
    public void clean() {
        // The unfinished stroke is dropped too; mStrokes and any PathNode keep their strokes.
        mPath.reset();
        mPendingBitmap = null;
        if (mCanvas != null) {
            mCanvas.drawColor(Color.WHITE);
        }
        invalidate();
    }

    /** Forgets the strokes drawn so far. */
    public void clearStrokes() {
        mStrokes.clear();
    }

    private void applyPaint() {
        mPaint.setColor(mIsEraser ? Color.WHITE : mPaintColor);
        mPaint.setStrokeWidth(mPaintWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
        if (!mPath.isEmpty()) {
            canvas.drawPath(mPath, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no canvas the gesture is refused; returning false at ACTION_DOWN means the view
        // gets no further events for that gesture.
        if (mCanvas == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The idle timer restarts at the start of every stroke.
                if (mTimer != null) {
                    mTimer.startTimer();
                }
                applyPaint();
                mPath.reset();
                mPath.moveTo(x, y);
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Midpoint smoothing uses the previous point as the control point: from (10,10), a
                // move to (20,30) curves to (15,20).
                mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
                // A tap without movement still leaves a dot.
                mPath.lineTo(x + 0.1f, y);
                mCanvas.drawPath(mPath, mPaint);
                // A copy is stored because mPath is reset and reused for the next stroke.
                Path stroke = new Path(mPath);
                mStrokes.add(stroke);
                if (mIsRecordPath && mPathNode != null) {
                    mPathNode.add(stroke);
                }
                mPath.reset();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is discarded without reaching the bitmap.
                mPath.reset();
                break;
            default:
                // Other actions are consumed without a redraw.
                return true;
        }
        invalidate();
        return true;
    }
}

/*
 * Adds drag-to-reorder to a ListView while setRearrangeEnabled is on. A long press records the
 * grabbed position and stops parents from taking the gesture. onTouchEvent then handles every
 * event itself and asks the listener to move the row whenever the finger is over another position.
 * The grab follows only if the listener agrees, and the view itself changes no data. dispatchDraw
 * highlights the grabbed row, and release or cancel clears the grab and calls onDrop.
 */
package com.dalledor.apps.iform.core.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * ListView whose rows can be reordered: a long press grabs a row, dragging over another row asks
 * the listener to move it there, lifting the finger drops it.
 */
public class RearrangeableListView extends ListView {

    public interface RearrangeListener {
        void onGrab(int index);

        /**
         * Return true only once the move is done, since the view then treats toIndex as the
         * grabbed row's position.
         */
        boolean onRearrangeRequested(int fromIndex, int toIndex);

        void onDrop();
    }

    private boolean mRearrangeEnabled;
    private RearrangeListener mRearrangeListener;
    /**
     * INVALID_POSITION means no drag is in progress, so touches go to the normal ListView
     * handling.
     */
    private int mGrabbedPosition = INVALID_POSITION;
    private final Paint mHighlightPaint = new Paint();

    public RearrangeableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHighlightPaint.setColor(0x4D33B5E5);
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!mRearrangeEnabled) {
                    // Returning false while disabled lets the long press be handled as usual.
                    return false;
                }
                mGrabbedPosition = position;
                // Stops a scrolling parent from intercepting the drag that follows.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mRearrangeListener != null) {
                    mRearrangeListener.onGrab(position);
                }
                invalidate();
                return true;
            }
        });
    }

    public void setRearrangeEnabled(boolean enabled) {
        mRearrangeEnabled = enabled;
    }

    public void setRearrangeListener(RearrangeListener listener) {
        mRearrangeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mGrabbedPosition == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // pointToPosition returns INVALID_POSITION outside the rows. Example: with row 5
                // grabbed and the finger above the first visible row, the target becomes 4.
                int target = pointToPosition((int) event.getX(), y);
                if (target == INVALID_POSITION) {
                    // Above or below the rows: aim one step past the grabbed row in that direction.
                    if (y < 0 || (getChildCount() > 0 && y < getChildAt(0).getTop())) {
                        target = mGrabbedPosition - 1;
                    } else if (getChildCount() > 0 && y > getChildAt(getChildCount() - 1).getBottom()) {
                        target = mGrabbedPosition + 1;
                    }
                }
                // The grab moves only when the listener accepts, so a refused move leaves the
                // highlight where it was.
                if (target != INVALID_POSITION && target != mGrabbedPosition && mRearrangeListener != null
                        && mRearrangeListener.onRearrangeRequested(mGrabbedPosition, target)) {
                    mGrabbedPosition = target;
                }
                // Auto-scrolls by an eighth of the height while the finger is in the top or bottom
                // eighth; e.g. on an 800-pixel view, y below 100 scrolls up 100 pixels over 100
                // ms.
                if (y < getHeight() / 8) {
                    smoothScrollBy(-getHeight() / 8, 100);
                } else if (y > getHeight() * 7 / 8) {
                    smoothScrollBy(getHeight() / 8, 100);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mGrabbedPosition = INVALID_POSITION;
                if (mRearrangeListener != null) {
                    mRearrangeListener.onDrop();
                }
                invalidate();
                return true;
            // Other actions are consumed during a drag, so the ListView does not start its own
            // scroll or click.
            default:
                return true;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View grabbed = mGrabbedPosition == INVALID_POSITION ? null
                : getChildAt(mGrabbedPosition - getFirstVisiblePosition());
        if (grabbed != null) {
            canvas.drawRect(grabbed.getLeft(), grabbed.getTop(), grabbed.getRight(), grabbed.getBottom(), mHighlightPaint);
        }
    }
}

package com.weldedor.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * ListView whose rows slide left to show action buttons on their right.
 * Each row must be a horizontal layout whose first child fills the row and whose second child
 * (the actions) is exactly setRightViewWidth wide, so the actions sit just past the right edge
 * until the row is scrolled.
 * Only one row is open at a time. A touch outside the open row's actions closes it and is not
 * passed on as a click.
 */
public class SwipeListView extends ListView {

    private int mRightViewWidth = 0;
    private View mCurrentItemView;
    private boolean mIsShown = false;
    private float mFirstX;
    private float mFirstY;
    /** null until the gesture has moved past the touch slop. */
    private Boolean mIsHorizontal;
    /** Set when the down event only closed an open row; the rest of that gesture is eaten. */
    private boolean mSkipGesture = false;
    private final int mTouchSlop;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setRightViewWidth(int width) {
        this.mRightViewWidth = width;
    }

    /**
     * The row last touched, or the row that is open.
     */
    public View getmCurrentItemView() {
        return mCurrentItemView;
    }

    /**
     * Slides the given row back so its actions are hidden.
     */
    public void hiddenRight(View view) {
        if (view != null) {
            view.scrollTo(0, 0);
        }
        mIsShown = false;
    }

    private void showRight(View view) {
        view.scrollTo(mRightViewWidth, 0);
        mIsShown = true;
    }

    private View getItemViewAt(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return null;
        }
        return getChildAt(position - getFirstVisiblePosition());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mFirstX = ev.getX();
            mFirstY = ev.getY();
            mIsHorizontal = null;
            mSkipGesture = false;
            View view = getItemViewAt(mFirstX, mFirstY);
            if (mIsShown) {
                boolean onActions = view == mCurrentItemView
                        && mFirstX >= getWidth() - mRightViewWidth;
                if (!onActions) {
                    hiddenRight(mCurrentItemView);
                    mSkipGesture = true;
                    return true;
                }
            } else {
                mCurrentItemView = view;
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mCurrentItemView != null) {
            // Takes over a sideways drag even when it started on a clickable child of the row.
            float dx = ev.getX() - mFirstX;
            float dy = ev.getY() - mFirstY;
            if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (mSkipGesture) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mSkipGesture = false;
            }
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                float dx = ev.getX() - mFirstX;
                float dy = ev.getY() - mFirstY;
                if (mIsHorizontal == null
                        && (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop)) {
                    mIsHorizontal = Math.abs(dx) > Math.abs(dy);
                    if (mIsHorizontal) {
                        // Ends the list's own handling (pressed state, long press) of this gesture.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                if (Boolean.TRUE.equals(mIsHorizontal)) {
                    if (mCurrentItemView != null && mRightViewWidth > 0) {
                        float start = mIsShown ? mRightViewWidth : 0;
                        int x = (int) Math.max(0, Math.min(mRightViewWidth, start - dx));
                        mCurrentItemView.scrollTo(x, 0);
                    }
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (Boolean.TRUE.equals(mIsHorizontal)) {
                    mIsHorizontal = null;
                    if (mCurrentItemView != null && mRightViewWidth > 0) {
                        if (mCurrentItemView.getScrollX() > mRightViewWidth / 2) {
                            showRight(mCurrentItemView);
                        } else {
                            hiddenRight(mCurrentItemView);
                        }
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}

// Stand-in for the SwipeBackLayout library (me.imid.swipebacklayout.lib): SwipeBackLayout, swipe from the left edge to close the activity.
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Wraps the activity's content. A drag that starts within the edge strip on a tracked edge moves
 * the content along; let go past a third of the width (or flung) it slides out and the activity
 * finishes, otherwise it slides back. Only the left edge is supported.
 */
public class SwipeBackLayout extends FrameLayout {

    public static final int EDGE_LEFT = 1;

    private static final float CLOSE_THRESHOLD = 0.3f;

    private Activity activity;
    private View content;
    private int edgeFlags = EDGE_LEFT;
    private int edgeSize;
    private final int touchSlop;
    private final int minFlingVelocity;
    private float downX;
    private float downY;
    private long downTime;
    private boolean fromEdge;
    private boolean dragging;

    public SwipeBackLayout(Context context) {
        super(context);
        edgeSize = (int) (20 * context.getResources().getDisplayMetrics().density);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
    }

    public void setEdgeTrackingEnabled(int edgeFlags) {
        this.edgeFlags = edgeFlags;
    }

    /** Width of the edge strip a swipe must start in, in pixels. */
    public void setEdgeSize(int size) {
        edgeSize = size;
    }

    /** Moves the activity's content view into this layout and puts this layout in its place. */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        decor.removeView(decorChild);
        addView(decorChild);
        content = decorChild;
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downTime = ev.getEventTime();
                fromEdge = content != null && (edgeFlags & EDGE_LEFT) != 0 && downX <= edgeSize;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (fromEdge && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return fromEdge;
            case MotionEvent.ACTION_MOVE:
                if (!fromEdge) {
                    return false;
                }
                dragging = true;
                content.setTranslationX(Math.max(0, ev.getX() - downX));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    fromEdge = false;
                    return false;
                }
                float moved = Math.max(0, ev.getX() - downX);
                long millis = Math.max(1, ev.getEventTime() - downTime);
                boolean flung = moved * 1000 / millis > minFlingVelocity * 4;
                boolean close = ev.getActionMasked() == MotionEvent.ACTION_UP
                        && (moved > getWidth() * CLOSE_THRESHOLD || flung);
                settle(close);
                dragging = false;
                fromEdge = false;
                return true;
            default:
                return dragging;
        }
    }

    private void settle(boolean close) {
        if (close) {
            content.animate().translationX(getWidth()).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                    activity.overridePendingTransition(0, 0);
                }
            }).start();
        } else {
            content.animate().translationX(0).setDuration(200).start();
        }
    }
}

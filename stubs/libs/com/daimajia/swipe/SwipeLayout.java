// Stand-in for AndroidSwipeLayout's com.daimajia.swipe.SwipeLayout 1.2 (not served). As in the library
// the last child is the surface; addDrag(Left, view) names the view pulled out from the left edge.
// Dragging the surface right past half that view's width (or flinging) opens it, else it closes.
package com.daimajia.swipe;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    public enum DragEdge { Left }

    public enum ShowMode { LayDown, PullOut }

    public interface SwipeListener {
        void onOpen(SwipeLayout layout);
    }

    private final ViewDragHelper dragHelper;
    private final List<SwipeListener> listeners = new ArrayList<>();
    private View leftView;
    private ShowMode showMode = ShowMode.PullOut;
    private boolean open;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return leftView != null && (child == surface() || (child == leftView && showMode == ShowMode.PullOut));
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return leftView.getWidth();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                int range = leftView.getWidth();
                return child == leftView ? Math.max(-range, Math.min(0, left)) : Math.max(0, Math.min(range, left));
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                return child.getTop();
            }

            @Override
            public void onViewPositionChanged(View changed, int left, int top, int dx, int dy) {
                if (showMode == ShowMode.PullOut) {
                    View other = changed == leftView ? surface() : leftView;
                    other.offsetLeftAndRight(dx);
                }
                invalidate();
            }

            @Override
            public void onViewReleased(View child, float xvel, float yvel) {
                int range = leftView.getWidth();
                boolean toOpen = xvel > dragHelper.getMinVelocity() || (xvel >= 0 && surface().getLeft() > range / 2);
                dragHelper.settleCapturedViewAt(child == leftView ? (toOpen ? 0 : -range) : (toOpen ? range : 0), child.getTop());
                invalidate();
            }

            @Override
            public void onViewDragStateChanged(int state) {
                // Listeners hear only onOpen, and only once the drag has settled fully open; the
                // library's listeners also get start, close, update and hand-release calls during
                // the drag.
                if (state != ViewDragHelper.STATE_IDLE) return;
                boolean nowOpen = surface().getLeft() == leftView.getWidth();
                if (nowOpen && !open) {
                    open = true;
                    for (SwipeListener listener : new ArrayList<>(listeners)) listener.onOpen(SwipeLayout.this);
                } else if (!nowOpen) {
                    open = false;
                }
            }
        });
    }

    private View surface() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChildAt(i) != leftView) return getChildAt(i);
        }
        return null;
    }

    /**
     * The edge argument is ignored because Left is the only edge in this stub, whereas the library
     * keeps a separate drag view for each edge it is given.
     */
    public void addDrag(DragEdge dragEdge, View child) {
        leftView = child;
        requestLayout();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        requestLayout();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View surface = surface();
        if (leftView == null || surface == null) return;
        int range = leftView.getWidth();
        surface.offsetLeftAndRight((open ? range : 0) - surface.getLeft() + getPaddingLeft());
        int leftViewLeft = showMode == ShowMode.PullOut ? surface.getLeft() - range : getPaddingLeft();
        leftView.offsetLeftAndRight(leftViewLeft - leftView.getLeft());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return leftView != null && surface() != null && dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (leftView == null || surface() == null) return super.onTouchEvent(event);
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}

/*
 * Lays out adapter views by hand from one integer scroll offset and recycles them as they leave
 * sight. Drags, flings and snap-backs all change the offset through scrollToOffset, whose fill
 * adds, removes and places children without a layout request. The Scroller is stepped by a
 * runnable posted once per animation frame, and each change between idle, touch scroll and fling
 * is reported once. setAdapter resets all of this, and the first fill afterwards picks a start
 * item and then reports it.
 */
package com.renronor.browser.app.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayDeque;

/**
 * An endless horizontal row of equally wide adapter views. Positions run without bounds in both
 * directions (the adapter wraps them); a drag or fling always comes to rest with one item centred.
 * Starting from the left edge, the item nearest the middle is centred.
 */
public class HorizontalCarouselView extends ViewGroup {

    public interface MiddleItemComputedListener {
        /**
         * Called once the first layout after setAdapter has placed the items.
         */
        void onMiddleItemComputed(int pos);
    }

    /**
     * Told when a touch begins on the carousel and when it ends with an up or a cancel, whether or
     * not it became a drag.
     */
    public interface TouchStartedListener {
        void onTouchStarted();

        void onTouchEnded();
    }

    /**
     * FLING covers both a real fling and the short snap back after a slow release.
     */
    public interface OnScrollStateChangedListener {
        enum ScrollState {
            SCROLL_STATE_IDLE,
            SCROLL_STATE_TOUCH_SCROLL,
            SCROLL_STATE_FLING
        }

        void onScrollStateChanged(ScrollState scrollState);
    }

    private static final int SNAP_DURATION = 250;

    private ListAdapter adapter;
    private MiddleItemComputedListener middleItemComputedListener;
    private TouchStartedListener touchStartedListener;
    private OnScrollStateChangedListener scrollStateChangedListener;
    private OnScrollStateChangedListener.ScrollState scrollState = OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE;

    private final Scroller scroller;
    /**
     * Distance in pixels a finger must move before a touch becomes a drag.
     */
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    /**
     * Obtained on the first event of a touch and recycled in endTouch, so it exists only during a
     * gesture.
     */
    private VelocityTracker velocityTracker;
    private float downX;
    private float lastX;
    private boolean dragging;

    /**
     * Scrolled distance in px: adapter position p is centred when offset == p * itemWidth.
     */
    private int offset;
    /**
     * Width in pixels of every item, taken once from a sample view; 0 means it is not yet known,
     * which blocks both touch and placement.
     */
    private int itemWidth;
    /**
     * Set by setAdapter; makes the next fill choose the start offset and report the middle item.
     */
    private boolean firstLayoutPending;

    /**
     * Attached children keyed by their unbounded adapter position, which may be negative.
     */
    private final SparseArray<View> shownViews = new SparseArray<>();
    /**
     * Detached views waiting for reuse; a single pool serves every position, so the adapter's
     * views must be interchangeable.
     */
    private final ArrayDeque<View> recycledViews = new ArrayDeque<>();

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Every position is fetched again on the next layout, while the offset and the item
            // width are kept.
            recycleAll();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // computeScrollOffset advances the Scroller to the current time and returns false once
            // it has finished, at which point the carousel goes idle.
            if (scroller.computeScrollOffset()) {
                scrollToOffset(scroller.getCurrX());
                ViewCompat.postOnAnimation(HorizontalCarouselView.this, this);
            } else {
                setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
            }
        }
    };

    public HorizontalCarouselView(Context context) {
        this(context, null);
    }

    public HorizontalCarouselView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalCarouselView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * Detaches from the old adapter before attaching to the new one, so only the current adapter's
     * changes reach the observer.
     */
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataSetObserver);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        // Stops any running animation, which would otherwise keep moving an offset that no longer
        // applies.
        removeCallbacks(scrollRunnable);
        scroller.forceFinished(true);
        recycleAll();
        // Emptying the pool after recycling drops the old adapter's views instead of reusing them.
        recycledViews.clear();
        // A zero width forces fill to measure a new sample from the new adapter.
        itemWidth = 0;
        offset = 0;
        firstLayoutPending = true;
        setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
        requestLayout();
    }

    public void setOnMiddleItemComputedListener(MiddleItemComputedListener listener) {
        middleItemComputedListener = listener;
    }

    public void setOnScrollStateChangedListener(OnScrollStateChangedListener listener) {
        scrollStateChangedListener = listener;
    }

    public void setTouchStartedListener(TouchStartedListener listener) {
        touchStartedListener = listener;
    }

    /**
     * The item at the centre, as the index its view carries in its tag (the adapter's wrapped
     * index), or its adapter position when the view has no Integer tag.
     */
    public int getMiddleItem() {
        if (itemWidth == 0) {
            return 0;
        }
        // With itemWidth 300, an offset of 440 rounds 1.47 to position 1.
        int position = Math.round(offset / (float) itemWidth);
        View view = shownViews.get(position);
        // The adapter's wrapped index is read from an Integer tag; without one, the raw position
        // is returned.
        return view != null && view.getTag() instanceof Integer ? (Integer) view.getTag() : position;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Width always follows the spec. Height comes from a sample item only when it is not
        // fixed; it is capped by an AT_MOST limit and is 0 for an empty or absent adapter.
        if (heightMode != MeasureSpec.EXACTLY) {
            int itemHeight = 0;
            if (adapter != null && adapter.getCount() > 0) {
                // An attached child is preferred; otherwise obtainSample builds position 0 and
                // leaves it in the pool for fill to reuse.
                View sample = shownViews.size() > 0 ? shownViews.valueAt(0) : obtainSample();
                // Measured against a parent height of 0, so a fixed item height is used as it is
                // and any other height is measured unconstrained.
                measureItem(sample, 0);
                itemHeight = sample.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            }
            height = heightMode == MeasureSpec.AT_MOST ? Math.min(height, itemHeight) : itemHeight;
        }
        setMeasuredDimension(width, height);
        // Children are measured again against the final height so that match_parent items fill it.
        for (int i = 0; i < shownViews.size(); i++) {
            measureItem(shownViews.valueAt(i), height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        fill();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the parent handle touches while there is nothing to scroll.
        if (adapter == null || itemWidth == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Cancels any fling or snap, so the finger takes the offset from where it stopped.
                removeCallbacks(scrollRunnable);
                scroller.forceFinished(true);
                downX = lastX = event.getX();
                // a finger that catches a moving carousel goes on dragging it
                dragging = scrollState != OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE;
                if (dragging) {
                    setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_TOUCH_SCROLL);
                }
                if (touchStartedListener != null) {
                    touchStartedListener.onTouchStarted();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                // lastX is reset when the slop is crossed, so the first scrolled step does not
                // include the slop distance.
                if (!dragging && Math.abs(x - downX) > touchSlop) {
                    dragging = true;
                    lastX = x;
                    setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_TOUCH_SCROLL);
                }
                if (dragging) {
                    // Moving the finger left raises the offset and brings higher positions to the
                    // centre. Only whole pixels are applied and the fraction is kept in lastX; for
                    // example, lastX 100.0 and x 96.6 give dx 3 and a new lastX of 97.0.
                    int dx = (int) (lastX - x);
                    if (dx != 0) {
                        scrollToOffset(offset + dx);
                        lastX -= dx;
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Velocity in pixels per second, clamped to the system maximum.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocity = velocityTracker.getXVelocity();
                if (dragging && Math.abs(velocity) > minFlingVelocity) {
                    // Negated because a finger moving left, which has negative velocity, must
                    // increase the offset.
                    fling(-velocity);
                } else {
                    settle();
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture never flings; it only snaps to the nearest item.
                settle();
                endTouch();
                return true;
            default:
                return true;
        }
    }

    private void endTouch() {
        // By this point fling or settle has already used the velocity, so the listener hears the
        // end after the carousel has started moving to rest.
        velocityTracker.recycle();
        velocityTracker = null;
        dragging = false;
        if (touchStartedListener != null) {
            touchStartedListener.onTouchEnded();
        }
    }

    private int snap(int position) {
        // Rounds to the nearest multiple of itemWidth. With 300, 430 becomes 300, 460 becomes 600
        // and -160 becomes -300. It is only reached once itemWidth is non-zero.
        return Math.round(position / (float) itemWidth) * itemWidth;
    }

    private void fling(float velocity) {
        // Bounds of half the int range in each direction leave the offset effectively unlimited
        // both ways.
        scroller.fling(offset, 0, (int) velocity, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
        // The natural end point is moved to the nearest item boundary, so the fling ends with an
        // item centred.
        scroller.setFinalX(snap(scroller.getFinalX()));
        setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_FLING);
        ViewCompat.postOnAnimation(this, scrollRunnable);
    }

    private void settle() {
        int target = snap(offset);
        if (target == offset) {
            setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
            return;
        }
        scroller.startScroll(offset, 0, target - offset, 0, SNAP_DURATION);
        setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_FLING);
        ViewCompat.postOnAnimation(this, scrollRunnable);
    }

    private void setScrollState(OnScrollStateChangedListener.ScrollState state) {
        // Requests for the state already held are ignored, so listeners hear only real changes.
        if (state != scrollState) {
            scrollState = state;
            if (scrollStateChangedListener != null) {
                scrollStateChangedListener.onScrollStateChanged(state);
            }
        }
    }

    private void scrollToOffset(int newOffset) {
        offset = newOffset;
        // fill places the children directly and invalidate redraws them, without a full layout
        // pass.
        fill();
        invalidate();
    }

    private View obtainSample() {
        // The poll may return null, in which case the adapter makes a new view; either way the
        // sample ends up in the pool.
        View sample = adapter.getView(0, recycledViews.poll(), this);
        recycledViews.add(sample);
        return sample;
    }

    private void measureItem(View child, int parentHeight) {
        LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = generateDefaultLayoutParams();
            child.setLayoutParams(lp);
        }
        // Space inside the vertical padding; 0 or less means no usable height is known yet.
        int available = parentHeight - getPaddingTop() - getPaddingBottom();
        int heightSpec;
        // A fixed height is exact, match_parent takes exactly the available height and
        // wrap_content at most that; with no available height the child picks its own.
        if (lp.height >= 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        } else if (available > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(available,
                    lp.height == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        // Only a fixed width is imposed; other widths are measured unconstrained, so itemWidth is
        // the sample's natural width.
        int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, heightSpec);
    }

    private void recycleAll() {
        for (int i = 0; i < shownViews.size(); i++) {
            recycledViews.add(shownViews.valueAt(i));
        }
        shownViews.clear();
        // The in-layout variant removes children without requesting another layout, which matters
        // because fill runs inside onLayout.
        removeAllViewsInLayout();
    }

    /**
     * Adds the views that the current offset brings into sight, recycles those it takes out and
     * places them all.
     */
    private void fill() {
        // Before the first layout, or with nothing to show, all children are recycled and nothing
        // is placed.
        if (adapter == null || adapter.getCount() == 0 || getWidth() == 0) {
            recycleAll();
            return;
        }
        // The width of position 0's view stands for every item; if it measures 0, nothing is
        // placed until a later fill.
        if (itemWidth == 0) {
            View sample = obtainSample();
            measureItem(sample, getHeight());
            itemWidth = sample.getMeasuredWidth();
            if (itemWidth == 0) {
                return;
            }
        }
        int centre = getWidth() / 2;
        if (firstLayoutPending) {
            // Integer division picks the start item: a width of 1080 and an itemWidth of 300 give
            // centre 540 and offset 540 / 300 × 300 = 300, so position 1 is centred.
            offset = centre / itemWidth * itemWidth;
        }
        // One item beyond each edge is kept. For the example above, first = floor(-390 / 300) = -2
        // and last = ceil(990 / 300) = 4.
        int first = (int) Math.floor((offset - centre - itemWidth / 2f) / itemWidth);
        int last = (int) Math.ceil((offset + getWidth() - centre + itemWidth / 2f) / itemWidth);

        // Iterates backwards because removeAt shifts the later entries.
        for (int i = shownViews.size() - 1; i >= 0; i--) {
            int position = shownViews.keyAt(i);
            if (position < first || position > last) {
                View view = shownViews.valueAt(i);
                removeViewInLayout(view);
                recycledViews.add(view);
                shownViews.removeAt(i);
            }
        }
        for (int position = first; position <= last; position++) {
            View view = shownViews.get(position);
            if (view == null) {
                // For a 5-item adapter this may ask for position -2 or 7.
                view = adapter.getView(position, recycledViews.poll(), this);
                LayoutParams lp = view.getLayoutParams();
                // Passing true suppresses a layout request for this addition, since fill may run
                // inside onLayout.
                addViewInLayout(view, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
                measureItem(view, getHeight());
                shownViews.put(position, view);
            }
            // Position p is centred when the offset is p × itemWidth. With centre 540, itemWidth
            // 300 and offset 300, position 0 starts at 540 + 0 − 300 − 150 = 90.
            int left = centre + position * itemWidth - offset - itemWidth / 2;
            int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - view.getMeasuredHeight()) / 2;
            view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
        }

        if (firstLayoutPending) {
            firstLayoutPending = false;
            // Posted so that the listener runs after this layout pass, once the placement is
            // finished.
            post(new Runnable() {
                @Override
                public void run() {
                    if (middleItemComputedListener != null) {
                        middleItemComputedListener.onMiddleItemComputed(getMiddleItem());
                    }
                }
            });
        }
    }
}

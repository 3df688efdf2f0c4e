/*
 * All movement goes through offset, the distance the header has come down: moveTo stores it,
 * requests a layout and reports it, and onLayout places the header's bottom edge and, optionally,
 * the content's top at it. A gesture passes onInterceptTouchEvent and then onTouchEvent; a
 * downward move past the touch slop starts a drag, the finger moves offset, and release either
 * settles at the trigger distance and calls onRefresh or settles back to 0. Settling is a
 * ValueAnimator that calls moveTo on each frame.
 */
package com.evlaria.home.ui.widgets;

import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Pull-to-refresh container. The header set with setHeaderView sits above the content (the child
 * from the layout) and comes down as the content is pulled. Releasing after a pull of at least the
 * header's height starts a refresh, which lasts until setRefreshing(false). While locked the layout
 * cannot be pulled.
 */
public class SuperSwipeRefreshLayout extends ViewGroup {

    /**
     * Offset grows at half the finger's travel: a finger 200 px past the drag start gives an
     * offset of 100.
     */
    private static final float DRAG_RATE = 0.5f;
    /**
     * Trigger distance used while the header has no measured height, scaled by density: 64 dp is
     * 128 px at density 2.
     */
    private static final int DEFAULT_HEADER_DP = 64;
    private static final long SETTLE_DURATION = 300L;

    private View headerView;
    private OnPullRefreshListener listener;
    private boolean targetScrollWithLayout = true;
    private boolean refreshing;
    private boolean locked;
    private boolean beingDragged;
    /**
     * Last value sent to onPullEnable, so the listener hears only crossings of the threshold; it
     * is updated only while a listener is set.
     */
    private boolean pullEnabled;
    private float initialY;
    private int offset;
    private int touchSlop;
    private ValueAnimator settleAnimator;

    public SuperSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SuperSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setHeaderView(View view) {
        // A null header is ignored and the current one kept; an earlier header is removed, so at
        // most one header child exists.
        if (view == null) {
            return;
        }
        if (headerView != null) {
            removeView(headerView);
        }
        headerView = view;
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * true moves the content down with the header; false leaves it in place under the header.
     */
    public void setTargetScrollWithLayout(boolean targetScrollWithLayout) {
        this.targetScrollWithLayout = targetScrollWithLayout;
        requestLayout();
    }

    public void setOnPullRefreshListener(OnPullRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Shows or hides the refreshing header without calling onRefresh.
     */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        settleTo(refreshing ? getTriggerDistance() : 0);
    }

    /**
     * Only new pulls are blocked: canPull checks locked, but onTouchEvent lets a drag already
     * under way continue.
     */
    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }

    private View getTarget() {
        // The content is the first child that is not the header; with no such child it is null and
        // nothing is shifted.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headerView) {
                return child;
            }
        }
        return null;
    }

    private int getTriggerDistance() {
        int height = headerView != null ? headerView.getMeasuredHeight() : 0;
        return height > 0 ? height : (int) (DEFAULT_HEADER_DP * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        View target = getTarget();
        if (target != null) {
            target.measure(
                    MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        }
        if (headerView != null) {
            // The header takes the full width but any height it wants, which getTriggerDistance
            // then reads.
            headerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getMeasuredWidth();
        if (headerView != null) {
            // The header hangs above the top edge at offset 0; with a 120 px header and offset 50
            // it spans -70 to 50.
            headerView.layout(0, offset - headerView.getMeasuredHeight(), width, offset);
        }
        View target = getTarget();
        if (target != null) {
            int top = getPaddingTop() + (targetScrollWithLayout ? offset : 0);
            target.layout(getPaddingLeft(), top, getPaddingLeft() + target.getMeasuredWidth(),
                    top + target.getMeasuredHeight());
        }
    }

    private boolean canPull() {
        View target = getTarget();
        // canScrollVertically(-1) is true while the content can still scroll up, so a pull starts
        // only when it is at its top; absent content counts as at the top.
        return isEnabled() && !locked && !refreshing && (target == null || !target.canScrollVertically(-1));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canPull()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = ev.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only downward travel past the slop starts a drag; upward moves leave the gesture
                // to the child.
                if (!beingDragged && ev.getY() - initialY > touchSlop) {
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                break;
            default:
                break;
        }
        // Returning true once dragging takes the rest of the gesture from the child, which
        // receives ACTION_CANCEL.
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A drag already started goes on even if canPull has since turned false.
        if (!beingDragged && !canPull()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = ev.getY();
                beingDragged = false;
                // Returning true here keeps the following events coming when no child took the
                // down event.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged && ev.getY() - initialY > touchSlop) {
                    startDrag();
                }
                if (beingDragged) {
                    // Moving back above the start point holds offset at 0 rather than going
                    // negative.
                    moveTo(Math.max(0, (int) ((ev.getY() - initialY) * DRAG_RATE)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    beingDragged = false;
                    release();
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * The header is told at the start of each pull whether Bluetooth is on, so it can show the
     * connected or the disconnected state.
     */
    private void startDrag() {
        beingDragged = true;
        // Measuring from where the slop was crossed starts offset at 0 instead of jumping: with a
        // slop of 16, a finger 20 px below the down point gives (20 - 16) * 0.5 = 2.
        initialY += touchSlop;
        if (settleAnimator != null) {
            settleAnimator.cancel();
        }
        if (listener != null) {
            // getDefaultAdapter is null on a device without Bluetooth, which is reported as
            // disconnected.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.isEnabled()) {
                listener.onConnected();
            } else {
                listener.onDisconnected();
            }
        }
    }

    private void release() {
        if (offset >= getTriggerDistance()) {
            // refreshing is set before onRefresh, so isRefreshing is already true inside the
            // callback and canPull refuses new pulls until setRefreshing(false).
            refreshing = true;
            settleTo(getTriggerDistance());
            if (listener != null) {
                listener.onRefresh();
            }
        } else {
            settleTo(0);
        }
    }

    private void settleTo(int to) {
        if (settleAnimator != null) {
            settleAnimator.cancel();
        }
        // Cancelling first leaves offset wherever the old animation stopped, and the new animation
        // starts from there.
        if (offset == to) {
            return;
        }
        settleAnimator = ValueAnimator.ofInt(offset, to);
        settleAnimator.setDuration(SETTLE_DURATION);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveTo((Integer) animation.getAnimatedValue());
            }
        });
        settleAnimator.start();
    }

    private void moveTo(int newOffset) {
        offset = newOffset;
        requestLayout();
        if (listener != null) {
            listener.onPullDistance(offset);
            // Recomputed on every offset change, so the flag also drops back to false as a settle
            // carries the header up.
            boolean enable = offset >= getTriggerDistance();
            if (enable != pullEnabled) {
                pullEnabled = enable;
                listener.onPullEnable(enable);
            }
        }
    }

    public interface OnPullRefreshListener {
        void onRefresh();

        void onPullDistance(int distance);

        /**
         * true once the pull is far enough that releasing starts a refresh.
         */
        void onPullEnable(boolean enable);

        void onDisconnected();

        void onConnected();
    }
}

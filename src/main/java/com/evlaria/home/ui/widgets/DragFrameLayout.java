/*
 * Lets chosen child views be dragged through a ViewDragHelper while other children keep their
 * normal touch handling. The helper decides when a gesture becomes a drag and intercepts it;
 * onTouchEvent then feeds the rest of the gesture to it. Its callbacks report capture, movement
 * and release to one optional DragListener, which also limits where a dragged view may go. A view
 * must be registered with addDragView before it can be captured.
 */
package com.evlaria.home.ui.widgets;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DragFrameLayout extends FrameLayout {

    /**
     * Created with a sensitivity of 1f, which keeps the helper's normal touch slop.
     */
    private ViewDragHelper dragHelper;
    /**
     * Only views in this list can be captured; adding one twice changes nothing, since only
     * contains is checked.
     */
    private List<View> dragViews;
    private DragListener dragListener;

    public DragFrameLayout(Context context) {
        this(context, null);
    }

    public DragFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDragHelper();
    }

    private void initDragHelper() {
        dragViews = new ArrayList<>();
        dragHelper = ViewDragHelper.create(this, 1f, new ViewDragHelper.Callback() {

            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Returning false for other children leaves their touches to them.
                return dragViews.contains(child);
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                super.onViewPositionChanged(changedView, left, top, dx, dy);
                if (dragListener != null) {
                    dragListener.onPositionChanged(changedView, left, top, dx, dy);
                }
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // With no listener the proposed position is kept, so the view follows the finger
                // freely on this axis.
                if (dragListener != null) {
                    return dragListener.clampHorizontal(child, left, dx);
                }
                return left;
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                if (dragListener != null) {
                    return dragListener.clampVertical(child, top, dy);
                }
                return top;
            }

            @Override
            public void onViewCaptured(View capturedChild, int activePointerId) {
                super.onViewCaptured(capturedChild, activePointerId);
                if (dragListener != null) {
                    // Paired with the false call on release, so a listener sees a start and an end
                    // for each drag.
                    dragListener.onDragStateChanged(capturedChild, true);
                }
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                super.onViewReleased(releasedChild, xvel, yvel);
                if (dragListener != null) {
                    dragListener.onDragStateChanged(releasedChild, false);
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean interceptForDrag;

        final int action = ev.getActionMasked();
        // At the end of a gesture the helper's state is reset and the event is not intercepted, so
        // children still receive the up or cancel.
        if (action == MotionEvent.ACTION_CANCEL ||
                action == MotionEvent.ACTION_UP) {
            dragHelper.cancel();
            return false;
        }

        interceptForDrag = dragHelper.shouldInterceptTouchEvent(ev);

        return interceptForDrag;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        dragHelper.processTouchEvent(ev);
        // Returning true claims the gesture, so events after a down that reaches this layout keep
        // arriving here.
        return true;
    }

    public void addDragView(View view) {
        dragViews.add(view);
    }

    public void setDragFrameController(DragListener controller) {
        this.dragListener = controller;
    }

    /**
     * Receives drag start and end, every position change, and the final word on each proposed
     * coordinate.
     */
    public interface DragListener {

        void onDragStateChanged(View changedView, boolean isStart);

        void onPositionChanged(View changedView, int left, int top, int dx, int dy);

        int clampHorizontal(View child, int left, int dx);

        int clampVertical(View child, int top, int dy);
    }
}

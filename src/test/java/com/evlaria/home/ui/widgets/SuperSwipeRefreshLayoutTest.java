/*
 * Drives a SuperSwipeRefreshLayout with synthetic vertical drags and counts how often its
 * pull-refresh listener fires. The layout gets a content child and a 100 px header, and is
 * measured and laid out at 480×800 before any touches. A locked pull must not refresh. After
 * unlocking, a short pull must not refresh and a long one must. The test ends by switching
 * refreshing off through the public setter.
 */
package com.evlaria.home.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SuperSwipeRefreshLayoutTest {

    /**
     * Counts onRefresh calls from the listener below; JUnit builds a fresh instance per test, so
     * it starts at zero.
     */
    private int refreshes;

    @Test
    public void pullPastTheHeaderRefreshesUnlessLocked() {
        Context context = RuntimeEnvironment.getApplication();
        SuperSwipeRefreshLayout layout = new SuperSwipeRefreshLayout(context);
        // The layout needs a content child under the header for the drags to act on.
        layout.addView(new View(context));
        View header = new View(context);
        header.setMinimumHeight(100);
        layout.setHeaderView(header);
        layout.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override public void onRefresh() { refreshes++; }
            @Override public void onPullDistance(int distance) {}
            @Override public void onPullEnable(boolean enable) {}
            @Override public void onDisconnected() {}
            @Override public void onConnected() {}
        });
        // Gives the layout and its children real sizes before touches are dispatched, so the pulls
        // act on measured views rather than zero-sized ones.
        layout.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        layout.layout(0, 0, 480, 800);

        // While locked, even a 600 px pull, six times the header height, must leave the counter at
        // zero.
        layout.lock();
        pull(layout, 600);
        assertEquals(0, refreshes);

        layout.unlock();
        // A pull equal to the header's 100 px minimum height is asserted not to be enough to
        // refresh.
        pull(layout, 100);
        assertEquals(0, refreshes);
        pull(layout, 600);
        assertEquals(1, refreshes);
        assertTrue(layout.isRefreshing());

        layout.setRefreshing(false);
        assertFalse(layout.isRefreshing());
    }

    /**
     * Sends one full gesture at x = 10: a DOWN at y = 0, four MOVEs in equal quarter steps, then
     * an UP at the full distance, with event times one millisecond apart from the down time. For
     * distance 600 the MOVEs land at y = 150, 300, 450 and 600.
     */
    private static void pull(View view, float distance) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 10, distance * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_UP, 10, distance, 0));
    }
}

/*
 * A vertical-list layout manager that lays out extra pixels beyond the visible area, so nearby
 * rows are built before they scroll into view, and that smooth-scrolls at its own speed.
 */
package unnamed;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

public class PreloadLinearLayoutManager extends LinearLayoutManager {

    /**
     * Values of zero or less, including the initial -1, make getExtraLayoutSpace fall back to 600
     * pixels.
     */
    private int extraLayoutSpace = -1;
    private Context context;

    public PreloadLinearLayoutManager(Context context) {
        super(context);
        this.context = context;
    }

    public void setExtraLayoutSpace(int extraLayoutSpace) {
        this.extraLayoutSpace = extraLayoutSpace;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        if (extraLayoutSpace > 0) {
            return extraLayoutSpace;
        }
        return 600;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
        // startSmoothScroll below stops the scroller started here, so the custom scroller is the
        // one that runs.
        super.smoothScrollToPosition(recyclerView, state, position);

        RecyclerView.SmoothScroller smoothScroller =
                new LinearSmoothScroller(context) {
                    // Scroller with a fixed downward direction and a custom speed
                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        return new PointF(0, 1);
                    }

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // The milliseconds per pixel shrink as density rises; at 480 dpi it is
                        // about 0.104 ms, so 1000 pixels take roughly 104 ms.
                        return 50f / displayMetrics.densityDpi;
                    }
                };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }


}

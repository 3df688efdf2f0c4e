package com.evlaria.home.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridViewAdjustScrollView extends GridView {

    public GridViewAdjustScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public GridViewAdjustScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewAdjustScrollView(final Context context) {
        super(context);
    }

    /**
     * Measures with the largest AT_MOST height so every row is laid out when nested in a scroll view.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The shift keeps the size within the 30 bits MeasureSpec leaves below its mode bits:
        // 2147483647 >> 2 = 536870911.
        final int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}

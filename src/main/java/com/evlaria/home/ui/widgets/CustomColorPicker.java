/*
 * Row of six circles used to pick a count. Tapping the circle at position p marks circles 0 to p
 * as selected and reports p + 1 through DataChangedListener. Circles are built only by
 * populateColors, which runs from setSelectedColorMapping and onSelect and rebuilds the whole row
 * from selectedColors each time. Circle 0 is hidden and not clickable.
 */
package com.evlaria.home.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.LinearLayout;

import unnamed.NumberCircleView;
import unnamed.ScreenMetrics;

public class CustomColorPicker extends LinearLayout implements NumberCircleView.SelectListener {

    private Context context;
    /**
     * Keyed by circle index; true means selected, and a missing key means not selected.
     */
    private SparseArray<Boolean> selectedColors = new SparseArray<Boolean>(6);
    private DataChangedListener listener;

    public CustomColorPicker(Context context) {
        super(context);
        init(context);
    }

    public CustomColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
    }

    private void populateColors(Context context) {
        int circleWidth;
        int margin;
        if(this.getWidth() == 0) {
            // not laid out yet, size from the screen width
            circleWidth = ScreenMetrics.screenWidth / 15;
            margin = ScreenMetrics.screenWidth / 30;
        } else {
            // Once laid out, a circle is an eighth of the width and a margin a sixteenth; for
            // example, 480px gives 60px circles and 30px margins.
            circleWidth = this.getWidth() / 8;
            margin = this.getWidth() / 16;
        }

        // One LayoutParams object is shared by every circle, so the left margin set from index 1
        // on applies to all of them, including the hidden circle 0.
        LinearLayout.LayoutParams args = new LinearLayout.LayoutParams(circleWidth, circleWidth);
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.LEFT);


        for (int i = 0 ;i < 6; i ++) {
            NumberCircleView circle = new NumberCircleView(context);
            circle.setSelectListener(this);
            circle.setNum(i);
            // A missing key or false leaves the circle unchosen.
            if(selectedColors.get(i) != null && selectedColors.get(i) == true) {
                circle.setChosen(true);
            } else {
                circle.setChosen(false);
            }

            if(i == 0) {
                circle.setVisibility(GONE);
            } else {
                args.setMargins(margin, 0, 0, 0);
            }

            if(i < 1) {
                circle.setClickable(false);
            }
            this.addView(circle, args);
        }
    }

    @Override
    public void onSelect(int position, boolean selected) {
        // The selection is replaced, not toggled, and the selected flag is ignored; for example,
        // position 2 marks 0, 1 and 2 and reports 3.
        selectedColors.clear();
        for(int i = 0; i < position + 1; i++) {
            selectedColors.put(i, true);
        }

        int num = position + 1;

        this.removeAllViews();
        populateColors(context);

        if(null != listener) {
            listener.onDataChanged(num);
        }
    }

    public SparseArray<Boolean> getSelectedColorMapping() {
        // Returns the live array itself, so a caller's changes show at the next rebuild.
        return selectedColors;
    }

    public void setSelectedColorMapping(SparseArray<Boolean> selectedColors) {
        // Keeps the caller's array by reference and rebuilds the row at once.
        this.selectedColors = selectedColors;
        this.removeAllViews();
        populateColors(context);
    }

    public void setDataChangedListener(DataChangedListener listener) {
        this.listener = listener;
    }

    public interface DataChangedListener {
        void onDataChanged(int num);
    }
}

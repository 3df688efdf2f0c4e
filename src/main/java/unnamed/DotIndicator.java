/*
 * Draws a page indicator as a row of dot images inside a layout inflated from a resource.
 * createView must run first, since it stores the context and container that the other methods use.
 * setPageCount then builds one dot per page and resets both tints, and setCurrentPage repaints
 * every dot. The color setters store a tint and repaint at the remembered page, so a tint set
 * before setPageCount is dropped by it.
 */
package unnamed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlaria.home.R;

import java.util.ArrayList;
import java.util.List;

public class DotIndicator implements PageIndicator {
    private Context context;

    private LinearLayout container;
    private List<ImageView> dots;

    private int pageCount;

    int currentPage;

    // 1 means that no tint is applied
    int selectedColor = 1;
    int unselectedColor = 1;

    @Override
    public View createView(@NonNull Context context) {
        this.context = context;
        container = (LinearLayout) View.inflate(context, R.layout.default_indicator, null);
        return container;
    }

    @Override
    public void setPageCount(int count) {
        // A new list and an emptied container keep the dots and the child views in step when the
        // count changes.
        dots = new ArrayList<>();
        container.removeAllViews();
        pageCount = count;

        // Tints go back to untinted on every count change, so colors must be set again afterwards.
        selectedColor = 1;
        unselectedColor = 1;

        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(context);
            dot.setImageResource(R.drawable.indicator_dot_grey);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            container.addView(dot, params);
            dots.add(dot);
        }

        // With a count of 0 the repaint loop runs no times and nothing is drawn.
        setCurrentPage(0);
    }

    @Override
    public void setCurrentPage(int pageIndex) {
        currentPage = pageIndex;
        // The loop runs over pageCount, so an index outside 0..pageCount-1 leaves every dot grey.
        for (int i = 0; i < pageCount; i++) {
            int image = i == pageIndex ? R.drawable.indicator_dot_white : R.drawable.indicator_dot_grey;

            // Each dot gets a freshly fetched drawable, and mutate() before tinting keeps the
            // filter off other users of the same resource.
            Drawable drawable = context.getResources().getDrawable(image);
            if (selectedColor != 1 && i == pageIndex) {
                drawable.mutate().setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
            }
            if (unselectedColor != 1 && i != pageIndex)
                drawable.mutate().setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
            dots.get(i).setImageDrawable(drawable);
        }
    }

    @Override
    public void setSelectedColor(int color) {
        selectedColor = color;
        setCurrentPage(currentPage);
    }

    @Override
    public void setUnselectedColor(int color) {
        unselectedColor = color;
        setCurrentPage(currentPage);

    }
}

package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * Page indicator that supplies its own view from createView and redraws it when the page count,
 * current page or either color changes.
 */
public interface PageIndicator {

    /**
     * Called when the indicator widget is being created.
     *
     * @param context The context.
     * @return the indicator view.
     */
    View createView(@NonNull Context context);

    /**
     * @param count The number of pages to display.
     */
    void setPageCount(int count);

    /**
     * @param pageIndex Position of the currently selected page.
     */
    void setCurrentPage(int pageIndex);

    /**
     * Set the color used for the Selected marker.
     *
     * @param color the color code for the indicator
     */
    void setSelectedColor(int color);

    /**
     * Set the color used for the Unselected markers.
     *
     * @param color the color code for the indicator
     */
    void setUnselectedColor(int color);
}

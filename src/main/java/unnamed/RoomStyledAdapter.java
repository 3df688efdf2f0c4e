/*
 * Restyles the rows of an ArrayAdapter of DisplayItem entries using the options of an attached
 * style object. Until setStyle is called, rows are shown as the base adapter builds them. After
 * that, getView fills the icon and title and applies colour and font. arrangeItemViews then sets
 * the row gravity and may swap icon and title to match the configured side and the layout
 * direction.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RoomStyledAdapter extends ArrayAdapter<DisplayItem> {

    private DialogFragment style;

    /**
     * Notifying a data set change makes existing rows rebuild with the new style.
     */
    public void setStyle(DialogFragment style) {
        this.style = style;
        notifyDataSetChanged();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View wrappedView, ViewGroup parent) {
        // The row built by the base adapter must be a LinearLayout holding android.R.id.icon and
        // android.R.id.title views, because both are looked up and the row is cast.
        final View view = super.getView(position, wrappedView, parent);

        if (style != null) {
            DisplayItem item = getItem(position);
            ImageView ivIcon = (ImageView) view.findViewById(android.R.id.icon);
            if (item.getIcon() != null) {
                ivIcon.setImageDrawable(item.getIcon());
                ivIcon.setVisibility(View.VISIBLE);
            } else {
                ivIcon.setVisibility(View.GONE);
            }

            TextView tvTitle = (TextView) view.findViewById(android.R.id.title);
            tvTitle.setTextColor(style.getOptions().getTextColor());
            tvTitle.setText(item.getTitle());
            style.applyFont(tvTitle, style.getOptions().getFont());

            arrangeItemViews((ViewGroup) view);
        }

        return view;
    }

    @TargetApi(17)
    private void arrangeItemViews(ViewGroup view) {

        LinearLayout llItem = (LinearLayout)view;
        Gravity gravity = style.getOptions().getItemGravity();
        // Vertical centring is always added to the configured horizontal gravity.
        llItem.setGravity(gravity.getGravity() | android.view.Gravity.CENTER_VERTICAL);

        // The instanceof checks keep a recycled row from being swapped twice: after the first swap
        // in left-to-right the icon is no longer child 0, and in right-to-left it is no longer
        // child 1.
        if (view.getChildCount() == 2) {
            // reorder icon and name for left-to-right languages
            if (style.getOptions().getItemGravity() == Gravity.END && !isRtl() && view.getChildAt(0) instanceof ImageView) {
                ImageView icon = (ImageView) view.getChildAt(0);
                view.removeView(icon);

                TextView tvTitle = (TextView) view.getChildAt(0);
                view.removeView(tvTitle);
                // Left and right padding are exchanged so the title's spacing is mirrored along
                // with its new position.
                tvTitle.setPadding(tvTitle.getPaddingRight(), tvTitle.getPaddingTop(),
                        tvTitle.getPaddingLeft(), tvTitle.getPaddingBottom());
                view.addView(tvTitle);
                view.addView(icon);
            }
            // reorder icon and name for right-to-left languages
            else if (gravity == Gravity.START && isRtl() && view.getChildAt(1) instanceof ImageView) {
                ImageView icon = (ImageView) view.getChildAt(1);
                view.removeView(icon);

                TextView tvTitle = (TextView) view.getChildAt(0);
                view.removeView(tvTitle);
                tvTitle.setPadding(tvTitle.getPaddingRight(), tvTitle.getPaddingTop(),
                        tvTitle.getPaddingLeft(), tvTitle.getPaddingBottom());
                view.addView(icon);
                view.addView(tvTitle);
            }
        }
    }

    @TargetApi(17)
    private boolean isRtl() {
        // Below API 17 the layout direction is not available, so every device counts as
        // left-to-right.
        if (Build.VERSION.SDK_INT >= 17) {
            // support RTL devices
            Configuration config = getContext().getResources().getConfiguration();
            return config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }
        return false;
    }

    protected RoomStyledAdapter() {
        super(null, 0);
    }
}

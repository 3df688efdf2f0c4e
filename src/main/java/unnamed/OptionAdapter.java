/*
 * Builds the rows of a ConfirmDialog option list from its builder's items, reading the dialog's
 * list type, selection and styling on every getView call. Each row gets its title, text color and
 * typeface. Single-choice lists get a tinted radio button and multiple-choice lists a tinted
 * checkbox, each checked from the current selection. The row is then aligned by the builder's item
 * gravity. In two cases, END in left-to-right layouts and START in right-to-left ones, the control
 * and title swap places.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

class OptionAdapter extends ArrayAdapter<CharSequence> {
    private final ConfirmDialog host;
    private final Gravity alignment;

    public OptionAdapter(ConfirmDialog host, int resource, int textViewResourceId, CharSequence[] objects) {
        super(host.builder.context, resource, textViewResourceId, objects);
        this.host = host;
        this.alignment = host.builder.itemsGravity;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * The id is the position itself, which matches the stable-id promise only while items keep
     * their order.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("WrongViewCast")
    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        // The base adapter inflates or recycles the row and sets the item text. A recycled row may
        // still carry the reordering from an earlier call.
        View rowView = super.getView(index, convertView, parent);
        TextView titleView = (TextView) rowView.findViewById(ResIds.id.title);
        CompoundButton control;
        // Only SINGLE and MULTI rows have their control touched; other list types leave any
        // control as it was.
        switch (host.listType) {
            case SINGLE:
                control = (CompoundButton) rowView.findViewById(ResIds.id.control);
                // SINGLE checks only the row whose index equals the builder's selectedIndex. For
                // example, selectedIndex 2 checks row 2 alone.
                boolean activated = host.builder.selectedIndex == index;
                TintHelper.tintRadioButton((RadioButton) control, host.builder.widgetColor);
                control.setChecked(activated);
                break;
            case MULTI:
                control = (CompoundButton) rowView.findViewById(ResIds.id.control);
                // MULTI checks every row whose index is contained in the dialog's selectedIndices.
                boolean enabled = host.selectedIndices.contains(index);
                TintHelper.tintCheckBox((CheckBox) control, host.builder.widgetColor);
                control.setChecked(enabled);
                break;
        }
        titleView.setText(host.builder.items[index]);
        titleView.setTextColor(host.builder.itemColor);
        host.applyTypeface(titleView, host.builder.typefaceRes);
        // The tag pairs index and item text, e.g. "2:Kitchen" for item Kitchen at index 2.
        rowView.setTag(index + ":" + host.builder.items[index]);
        alignCheckbox((ViewGroup) rowView);
        // From API 21, the control's background is cleared in two-child rows on whichever side the
        // control sits.
        if (Build.VERSION.SDK_INT >= 21) {
            ViewGroup rowGroup = (ViewGroup) rowView;
            if (rowGroup.getChildCount() == 2) {
                if (rowGroup.getChildAt(0) instanceof CompoundButton)
                    rowGroup.getChildAt(0).setBackground(null);
                else if (rowGroup.getChildAt(1) instanceof CompoundButton)
                    rowGroup.getChildAt(1).setBackground(null);

            }
        }
        return rowView;
    }

    @TargetApi(17)
    private void alignCheckbox(ViewGroup layout) {
        ((LinearLayout) layout).setGravity(android.view.Gravity.CENTER_VERTICAL | alignment.getGravity());
        // Rows that are not exactly one control plus one title are not reordered.
        if (layout.getChildCount() != 2) return;
        // The instanceof check makes the swap happen only once. A recycled row whose control is
        // already last fails it and is left alone.
        if (alignment == Gravity.END && !isRtlLayout() && layout.getChildAt(0) instanceof CompoundButton) {
            CompoundButton control = (CompoundButton) layout.getChildAt(0);
            layout.removeView(control);
            // Once the control has been removed, the title has moved to index 0.
            TextView title = (TextView) layout.getChildAt(0);
            layout.removeView(title);
            // Left and right padding are swapped so the title's spacing moves with it to the other
            // side of the control.
            title.setPadding(title.getPaddingRight(), title.getPaddingTop(), title.getPaddingLeft(), title.getPaddingBottom());
            layout.addView(title);
            layout.addView(control);
        } else if (alignment == Gravity.START && isRtlLayout() && layout.getChildAt(1) instanceof CompoundButton) {
            CompoundButton control = (CompoundButton) layout.getChildAt(1);
            layout.removeView(control);
            TextView title = (TextView) layout.getChildAt(0);
            layout.removeView(title);
            title.setPadding(title.getPaddingRight(), title.getPaddingTop(), title.getPaddingLeft(), title.getPaddingBottom());
            layout.addView(control);
            layout.addView(title);
        }
    }

    @TargetApi(17)
    private boolean isRtlLayout() {
        if (Build.VERSION.SDK_INT >= 17) {
            Configuration config = getContext().getResources().getConfiguration();
            return config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }
        return false;
    }
}

/*
 * Builds its whole layout in code, once, in the constructor: a header row with the name and the
 * edit link, above a three-column bulb grid. setData can later rebind the same view to another
 * room, replacing the name and the grid's adapter. Both click listeners read data and delegate
 * only when clicked, so they follow the latest setData and setDelegate.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlaria.home.R;
import com.evlaria.home.models.Room;
import com.evlaria.home.ui.widgets.GridViewAdjustScrollView;

import java.util.ArrayList;

/**
 * Row of the nav drawer's room list: the room name, which selects the room, and an edit link,
 * which opens the room editor, above a grid of the room's bulbs that bulbs can be dragged to and
 * from. A selected row shows its name in the selection colour.
 */
public class RoomItemView extends LinearLayout {

    public interface Delegate {
        void onEditRoom(Room room);

        void onRoomSelected(Room room);
    }

    private Room data;
    private Delegate delegate;
    private TextView nameText;
    private GridViewAdjustScrollView bulbsGrid;

    public RoomItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Converts dp to pixels: at density 2.0, 48 dp gives 96 px and 16 dp gives 32 px; the int
        // cast drops any fraction.
        int height = (int) (48 * getResources().getDisplayMetrics().density);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, height));
        bulbsGrid = new GridViewAdjustScrollView(context);
        bulbsGrid.setNumColumns(3);
        // Grid mode of BulbDragListener makes this grid a drop target, so a bulb can be dragged
        // onto this room.
        bulbsGrid.setOnDragListener(new BulbDragListener(BulbDragListener.DRAG_MODE_GRID));
        addView(bulbsGrid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        nameText = new TextView(context);
        nameText.setPadding(padding, 0, padding, 0);
        nameText.setGravity(Gravity.CENTER_VERTICAL);
        nameText.setTextColor(AndroidUtils.whiteColor);
        // Width 0 with weight 1 gives the name all the width the edit link leaves free.
        header.addView(nameText, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        TextView editText = new TextView(context);
        editText.setPadding(padding, 0, padding, 0);
        editText.setGravity(Gravity.CENTER_VERTICAL);
        editText.setText(R.string.label_edit_room);
        editText.setTextColor(getResources().getColor(R.color.blue));
        header.addView(editText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        nameText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before setDelegate a click does nothing; before setData the delegate receives
                // null.
                if (delegate != null) {
                    delegate.onRoomSelected(data);
                }
            }
        });
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.onEditRoom(data);
                }
            }
        });
    }

    public void setData(Room room) {
        this.data = room;
        nameText.setText(room.getName());
        // Gives the adapter a new list holding the room's standard bulbs, so adding or removing
        // adapter rows leaves the room's own list as it is. The room must not be null.
        BulbAdapter adapter = new BulbAdapter(getContext(), new ArrayList<>(room.getStanderBulbs()));
        adapter.setRoom(room);
        bulbsGrid.setAdapter(adapter);
    }

    public Room getData() {
        return data;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Resetting to white when deselected is needed because setSelected can be called again on
        // the same row.
        nameText.setTextColor(selected ? getResources().getColor(R.color.item_selected)
                : AndroidUtils.whiteColor);
    }
}

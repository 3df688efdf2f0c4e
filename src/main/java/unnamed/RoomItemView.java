package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlaria.home.R;
import com.evlaria.home.models.Room;

/**
 * Row of the nav drawer's room list: the room name, which selects the room, and an edit link,
 * which opens the room editor. A selected row shows its name in the selection colour.
 */
public class RoomItemView extends LinearLayout {

    public interface Delegate {
        void onEditRoom(Room room);

        void onRoomSelected(Room room);
    }

    private Room data;
    private Delegate delegate;
    private TextView nameText;

    public RoomItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int height = (int) (48 * getResources().getDisplayMetrics().density);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
        nameText = new TextView(context);
        nameText.setPadding(padding, 0, padding, 0);
        nameText.setGravity(Gravity.CENTER_VERTICAL);
        nameText.setTextColor(AndroidUtils.whiteColor);
        addView(nameText, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        TextView editText = new TextView(context);
        editText.setPadding(padding, 0, padding, 0);
        editText.setGravity(Gravity.CENTER_VERTICAL);
        editText.setText(R.string.label_edit_room);
        editText.setTextColor(getResources().getColor(R.color.blue));
        addView(editText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        nameText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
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
        nameText.setTextColor(selected ? getResources().getColor(R.color.item_selected)
                : AndroidUtils.whiteColor);
    }
}

/*
 * Lists rooms so the user can pick one; a tap highlights the row and saves the room through
 * RoomLoadPresenter. The presenter delivers the loaded rooms to showRoomItems, and onRoomUpdated
 * receives a room and its position to mark as selected. selectedPosition holds the choice so that
 * getView highlights the right row when rows are recycled, while selectRow updates the rows
 * currently on screen.
 */
package com.evlaria.home;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlaria.home.models.Room;

import java.util.List;

import unnamed.RoomListView;
import unnamed.RoomLoadPresenter;
import unnamed.StringUtils;

public class WidgetSettingsActivity extends BaseActivity implements RoomListView
{
    private List<Room> rooms;
    private ListView roomList;
    private TextView emptyText;
    private RoomLoadPresenter presenter;
    private Room selectedRoom;
    /**
     * Stays -1 until a room is selected, a value that matches no row.
     */
    private int selectedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_settings);
        presenter = new RoomLoadPresenter(this);
        // Started before loadRooms and stopped in onDestroy.
        presenter.start();
        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        roomList = (ListView) findViewById(R.id.room_list);
        emptyText = (TextView) findViewById(R.id.empty_text);
        roomList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                selectRow(position);
                // Indexes the list last passed to showRoomItems, which is also the adapter's list,
                // so the positions agree.
                selectedRoom = rooms.get(position);
                presenter.saveRoom(selectedRoom);
            }
        });
        // Called last so the list view and the empty view exist when the rooms arrive.
        presenter.loadRooms();
    }

    @Override
    public void showRoomItems(List<Room> rooms)
    {
        this.rooms = rooms;
        // An empty list hides the list and shows the empty text; a non-empty one is given to the
        // adapter and passed back to the presenter to save.
        if (this.rooms.size() > 0)
        {
            roomList.setAdapter(new RoomAdapter(this.rooms));
            presenter.saveRooms(this.rooms);
        }
        else
        {
            roomList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRoomUpdated(int roomCode, Room room)
    {
        // roomCode is used as the list position of the room.
        selectRow(roomCode);
        selectedRoom = room;
    }

    /**
     * Relies on the row layout having the name TextView as child 0 and the check mark as child 1.
     */
    private void highlightRow(RelativeLayout relativeLayout){
        TextView nameView = (TextView) relativeLayout.getChildAt(0);
        nameView.setTextColor(getResources().getColor(R.color.blue));
        View check = relativeLayout.getChildAt(1);
        check.setVisibility(View.VISIBLE);
    }

    private void unhighlightRow(RelativeLayout relativeLayout){
        TextView nameView = (TextView) relativeLayout.getChildAt(0);
        nameView.setTextColor(getResources().getColor(R.color.white));
        View check = relativeLayout.getChildAt(1);
        check.setVisibility(View.GONE);
    }

    /**
     * Compares position with the adapter position of each of the ListView's current child views.
     * Every other row is cleared, so at most one row is highlighted.
     */
    private void selectRow(int position){
        selectedPosition = position;
        for(int i = 0; i < roomList.getChildCount(); i++)
        {
            RelativeLayout row = (RelativeLayout) roomList.getChildAt(i);
            // With first visible position 3 and position 5, only child 2 is highlighted; rows that
            // are scrolled out are handled by getView through selectedPosition.
            if(roomList.getFirstVisiblePosition() + i != position)
            {
                unhighlightRow(row);
            }
            else
            {
                highlightRow(row);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.stop();
    }

    /**
     * Adapter over the room list; item ids are positions, and rows are reused through a holder
     * stored in the view tag.
     */
    class RoomAdapter extends BaseAdapter
    {
        private List<Room> rooms;

        public RoomAdapter(List<Room> rooms)
        {
            this.rooms = rooms;
        }
        @Override
        public int getCount()
        {
            return rooms.size();
        }

        @Override
        public Object getItem(int position)
        {
            return rooms.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            RoomViewHolder holder;
            // A new row is inflated only when no recycled view is passed in; otherwise the holder
            // saved in its tag is reused.
            if (convertView == null)
            {
                holder = new RoomViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.list_item_widget_room, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.item_room_name);
                holder.selectedIcon = (ImageView) convertView.findViewById(R.id.iv_room_selected);
                convertView.setTag(holder);
            }
            else
            {
                holder = (RoomViewHolder) convertView.getTag();
            }
            Room room = rooms.get(position);
            // An empty name clears the text.
            if (StringUtils.isNotEmpty(room.getName().toUpperCase()))
            {
                holder.nameView.setText(room.getName());
            }
            else
            {
                holder.nameView.setText("");
            }
            // Each bound row is set explicitly one way or the other, since a recycled row may
            // still carry the highlight of its previous position.
            if (position == selectedPosition)
            {
                highlightRow((RelativeLayout) convertView);
            }
            else
            {
                unhighlightRow((RelativeLayout) convertView);
            }
            return  convertView;
        }

        class RoomViewHolder
        {
            TextView nameView;
            ImageView selectedIcon;

            private RoomViewHolder()
            {
            }
        }
    }

}

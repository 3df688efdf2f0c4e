/*
 * Binds each Bulb in a list to a recycled or freshly inflated BulbView for a grid. A long press on
 * a bulb that is not an action bulb starts drag-and-drop. The list can be swapped through
 * setBulbs, and a Room is kept only for callers to read back.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evlaria.home.R;
import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Room;
import com.evlaria.home.ui.widgets.BulbView;

import java.util.List;

public class BulbAdapter extends BaseAdapter {
  private LayoutInflater inflater;
  private List<Bulb> bulbs;
  private Room room;

  public BulbAdapter(Context context, List<Bulb> bulbs) {
    this.bulbs = bulbs;
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() {
    return this.bulbs.size();
  }

  @Override
  public Object getItem(int pos) {
    return this.bulbs.get(pos);
  }

  @Override
  public long getItemId(int pos) {
    // The position doubles as the ID, so an ID follows the list order rather than the bulb.
    return pos;
  }

  @Override
  public View getView(int pos, View convertView, ViewGroup parent) {
    View v;
    if (convertView == null) {
      v = inflater.inflate(R.layout.grid_item_bulb, parent, false);
    } else {
      v = convertView;
    }

    // The cast relies on grid_item_bulb having a BulbView as its root view.
    BulbView view = (BulbView) v;
    view.setData(this.bulbs.get(pos));
    view.setOnLongClickListener(longClickListener);

    return view;
  }

  private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View v) {
      BulbView view = (BulbView) v;
      if (!view.getData().isActionBulb()) {
        // The view itself is passed as the drag's local state, so drop handlers can get the
        // BulbView back. It is hidden so only the shadow appears to move, and returning true
        // consumes the long press.
        view.startDrag(null, new View.DragShadowBuilder(view), view, 0);
        view.setVisibility(View.INVISIBLE);
        return true;
      }
  
      return false;
    }
  };
  
  public List<Bulb> getBulbs() {
    return bulbs;
  }

  /**
   * Only the reference changes; the grid shows the new list once notifyDataSetChanged is called.
   */
  public void setBulbs(List<Bulb> bulbs) {
    this.bulbs = bulbs;
  }


  public void setRoom(Room room) {
    this.room = room;
  }


  public Room getRoom() {
    return room;
  }
}

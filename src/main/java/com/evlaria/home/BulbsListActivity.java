/*
 * Lists the bulbs stored in DatabaseManager and opens BulbDetailActivity for a tapped row, passing
 * that Bulb as a serializable extra. It registers on AppBus, so each BulbSelection event, such as
 * those posted by the detail screen after a rename or unlink, reloads the list from the database
 * and builds a new adapter. An empty list hides the ListView and shows the empty text instead.
 */
package com.evlaria.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evlaria.home.models.Bulb;
import com.squareup.otto.Subscribe;

import java.util.List;

import unnamed.AppBus;
import unnamed.AwsAnalyticsManager;
import unnamed.BulbSelection;
import unnamed.DatabaseManager;
import unnamed.FlurryEventManager;
import unnamed.StringUtils;

public class BulbsListActivity extends BaseActivity {
    /**
     * The list the current adapter shows. openBulbDetail indexes it by row position, so it is
     * replaced together with the adapter in handleBulbsChanged.
     */
    private List<Bulb> bulbs;
    private ListView bulbsListView;
    private TextView emptyText;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppBus.INSTANCE.register(this);
        setContentView(R.layout.activity_bulbs);

        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        });

        bulbs = DatabaseManager.getInstance().getBulbs();
        bulbsListView = (ListView) findViewById(R.id.bulbs_list);
        emptyText = (TextView) findViewById(R.id.empty_text);
        // No adapter is set when the database has no bulbs; handleBulbsChanged sets one once bulbs
        // appear.
        if (bulbs.size() > 0) {
            bulbsListView.setAdapter(new BulbAdapter(bulbs));
        }
        bulbsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openBulbDetail(position);
            }
        });
        if (bulbs.size() == 0) {
            //show text No Linked Bolts if there are no linked Bolts
            bulbsListView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }

        FlurryEventManager.getInstance().logEvent("m_home_settings_bulbs");
        AwsAnalyticsManager.getInstance().logEvent("m_home_settings_bulbs");
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        AppBus.INSTANCE.unregister(this);
    }

    private void openBulbDetail(int position) {
        Bulb bulb = bulbs.get(position);
        Intent intent = new Intent(this, BulbDetailActivity.class);
        intent.putExtra("com.evlaria.home.bulb", bulb);
        startActivity(intent);
    }

    /**
     * The event's contents are ignored; every BulbSelection triggers a full reload from the
     * database.
     */
    @Subscribe public void handleBulbsChanged(BulbSelection bulbs) {
        this.bulbs = DatabaseManager.getInstance().getBulbs();
        if (this.bulbs.size() == 0) {
            bulbsListView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            bulbsListView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            bulbsListView.setAdapter(new BulbAdapter(this.bulbs));
        }
    }

    class BulbAdapter extends BaseAdapter {
        private List<Bulb> bulbs;

        public BulbAdapter(List<Bulb> bulbs) {
            this.bulbs = bulbs;
        }

        @Override public int getCount() {
            return bulbs.size();
        }

        @Override public Object getItem(int i) {
            return bulbs.get(i);
        }

        @Override public long getItemId(int i) {
            // Row id is just the position, matching how openBulbDetail looks the bulb up.
            return i;
        }

        @Override public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Rows are recycled: a new view is inflated only when none is offered, and its two
            // text views are cached in the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.list_item_bulb, null);
                holder.nameText = (TextView) convertView.findViewById(R.id.list_item_bulb);
                holder.disconnectedText = (TextView) convertView.findViewById(R.id.list_item_bulb_disconnected);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Bulb bulb = bulbs.get(position);
            // An empty name falls back to the serial number.
            if (StringUtils.isNotEmpty(bulb.getName())) {
                holder.nameText.setText(bulb.getName());
            } else {
                holder.nameText.setText(bulb.getSerialNumber());
            }
            // Status 0 dims the name and shows the disconnected label, and any other status
            // restores white text and hides the label. Both branches set both views because a
            // recycled row keeps the previous row's settings.
            if (bulb.getStatus() == 0) {
                holder.nameText.setTextColor(getResources().getColor(R.color.half_white));
                holder.disconnectedText.setVisibility(View.VISIBLE);
            } else {
                holder.nameText.setTextColor(getResources().getColor(R.color.white));
                holder.disconnectedText.setVisibility(View.GONE);
            }
            return convertView;
        }

        class ViewHolder {
            TextView nameText;
            TextView disconnectedText;

            private ViewHolder() {}
        }
    }
}

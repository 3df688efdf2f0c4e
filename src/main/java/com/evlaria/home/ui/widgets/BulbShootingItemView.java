package com.evlaria.home.ui.widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlaria.home.R;
import com.evlaria.home.models.Bulb;

/**
 * Troubleshooting row for one bulb that is not connected: its name, the last status reported while
 * it is tried (BulbView's codes), a progress spinner while a scan looks for it and the signal icon
 * of its last sighting.
 */
public class BulbShootingItemView extends LinearLayout {
    private static final int[] STATUS_TEXTS = {R.string.bulb_status_disconnected,
            R.string.bulb_status_connecting, R.string.bulb_status_on, R.string.bulb_status_off,
            R.string.bulb_status_connected, R.string.bulb_status_locked, R.string.bulb_status_oad};

    private final TextView nameText;
    private final TextView statusText;
    private final ProgressBar progress;
    private final ImageView signalIcon;
    private Bulb bulb;

    public BulbShootingItemView(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        nameText = new TextView(context);
        statusText = new TextView(context);
        progress = new ProgressBar(context);
        signalIcon = new ImageView(context);
        addView(nameText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(statusText);
        addView(progress);
        addView(signalIcon);
        progress.setVisibility(View.GONE);
    }

    public void setBulb(Bulb bulb) {
        this.bulb = bulb;
        nameText.setText(bulb.getName());
    }

    public Bulb getBulb() {
        return bulb;
    }

    /** The status is kept on the bulb too: the screen reads it back to re-enable rows still at 1 (connecting) when a scan ends. */
    public void setStatus(int status) {
        bulb.setStatus(status);
        if (status >= 0 && status < STATUS_TEXTS.length) {
            statusText.setText(STATUS_TEXTS[status]);
        }
    }

    /** A row being looked for counts as connecting until another status arrives. */
    public void startProgress() {
        setStatus(1);
        progress.setVisibility(View.VISIBLE);
    }

    public void stopProgress() {
        progress.setVisibility(View.GONE);
    }

    /** The same bands as the move-closer dialog. */
    public void updateSignalIcon(String serialNumber, int rssi) {
        if (bulb.getSerialNumber().equalsIgnoreCase(serialNumber)) {
            if (rssi < -104) {
                signalIcon.setImageResource(R.drawable.ic_trouble_shooting_guide_move_closer_1);
            } else if (rssi < -94) {
                signalIcon.setImageResource(R.drawable.ic_trouble_shooting_guide_move_closer_2);
            } else if (rssi < -84) {
                signalIcon.setImageResource(R.drawable.ic_trouble_shooting_guide_move_closer_3);
            } else {
                signalIcon.setImageResource(R.drawable.ic_trouble_shooting_guide_move_closer_4);
            }
        }
    }
}

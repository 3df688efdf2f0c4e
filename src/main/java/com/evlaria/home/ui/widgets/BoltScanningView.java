/*
 * Builds the scanning row from TextViews tagged with serial numbers. startScan resets the row and
 * lists the room's bulbs in grey, addBolt turns a matching item white or appends a new white one,
 * and finishScan fades the whole row. The tag is the only link between a bolt and its item.
 */
package com.evlaria.home.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlaria.home.models.Bulb;

import java.util.List;

import unnamed.BoltDeviceState2;

/**
 * Row of the room's bulbs shown in the pull-to-refresh header while a manual scan runs. Each bulb
 * lights up when its bolt is found; bolts from outside the room are appended. finishScan fades
 * the row out and then tells the listener.
 */
public class BoltScanningView extends LinearLayout {

    public interface Listener {
        void onScanFinished();
    }

    private static final int NOT_FOUND_COLOR = Color.GRAY;
    private static final int FOUND_COLOR = Color.WHITE;

    private Listener listener;

    public BoltScanningView(Context context) {
        this(context, null);
    }

    public BoltScanningView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void startScan(List<Bulb> roomBulbs) {
        // Cancelling a fade left from an earlier finishScan also drops its end action, so a
        // restarted scan does not report onScanFinished; the alpha is then restored because that
        // fade ends at 0.
        animate().cancel();
        setAlpha(1f);
        removeAllViews();
        // A null list starts an empty row; bolts found later are still appended.
        if (roomBulbs != null) {
            for (Bulb bulb : roomBulbs) {
                addItem(bulb.getSerialNumber(), bulb.getName(), NOT_FOUND_COLOR);
            }
        }
    }

    public void addBolt(BoltDeviceState2 info) {
        // Tags are compared with equals, so the serial number must match the room bulb's exactly,
        // case included; a bolt reported twice only recolours its item.
        TextView item = (TextView) findViewWithTag(info.getSerialNumber());
        if (item != null) {
            item.setTextColor(FOUND_COLOR);
        } else {
            addItem(info.getSerialNumber(), info.getName(), FOUND_COLOR);
        }
    }

    public void finishScan() {
        animate().alpha(0f).setDuration(300L).withEndAction(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the fade ends, not when it starts.
                if (listener != null) {
                    listener.onScanFinished();
                }
            }
        }).start();
    }

    private void addItem(String serialNumber, String name, int color) {
        TextView item = new TextView(getContext());
        item.setTag(serialNumber);
        item.setText(name);
        item.setTextColor(color);
        item.setPadding(8, 0, 8, 0);
        addView(item);
    }
}

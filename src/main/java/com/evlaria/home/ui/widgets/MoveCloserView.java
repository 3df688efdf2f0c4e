/*
 * Panel that shows one bulb's name and a four-step signal icon, with a close button whose clicks
 * go to an optional listener. setBulb must come before updateSignalIcon, which ignores readings
 * for other serial numbers, compared without regard to case, and picks the icon from the RSSI
 * value.
 */
package com.evlaria.home.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlaria.home.R;
import com.evlaria.home.models.Bulb;

public class MoveCloserView extends RelativeLayout {

    private TextView nameView;
    private ImageView signalIcon;

    private CloseListener closeListener;

    private Bulb bulb;
    private Context context;

    public MoveCloserView(Context context) {
        this(context, null);
    }

    public MoveCloserView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MoveCloserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_move_closer_dialog, this, true);
        nameView = (TextView) findViewById(R.id.tv_bulb_name);
        signalIcon = (ImageView) findViewById(R.id.iv_move_closer);
        // With no listener set, a click does nothing.
        findViewById(R.id.iv_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeListener != null) {
                    closeListener.onClose();
                }
            }
        });
    }

    public void setOnCloseBtnClickListener(CloseListener listener) {
        closeListener = listener;
    }

    public void setBulb(Bulb bulb) {
        this.bulb = bulb;
        // The bulb must not be null; its name is shown at once, and the bulb is kept for serial
        // checks.
        nameView.setText(bulb.getName());
    }

    public void updateSignalIcon(String serialNumber, int rssi) {
        if (bulb.getSerialNumber().equalsIgnoreCase(serialNumber)) {
            // Bands: below -104 gives step 1, -104 to -95 step 2, -94 to -85 step 3, -84 and above
            // step 4. Example: -90 gives step 3. Every int falls in exactly one band.
            if (rssi < -104) {
                signalIcon.setImageResource(R.drawable.ic_trouble_shooting_guide_move_closer_1);
            } else if (rssi >= -104 && rssi < -94) {
                signalIcon.setImageResource(R.drawable.ic_trouble_shooting_guide_move_closer_2);
            } else if (rssi >= -94 && rssi < -84) {
                signalIcon.setImageResource(R.drawable.ic_trouble_shooting_guide_move_closer_3);
            } else if (rssi >= -84) {
                signalIcon.setImageResource(R.drawable.ic_trouble_shooting_guide_move_closer_4);
            }
        }
    }

    /**
     * Notified when the close icon is tapped.
     */
    public interface CloseListener {
        void onClose();
    }
}

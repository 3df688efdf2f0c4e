/*
 * Row view that shows a bulb's name and a live firmware-update progress bar. It registers on
 * AppBus while attached to a window. For each BoltDeviceRank event with index 0 whose device
 * address equals the bulb's MAC address, it forwards the event's rank to the progress view.
 * setData must run before any event arrives, because the handler reads the bulb's MAC address.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlaria.home.R;
import com.evlaria.home.models.Bulb;
import com.evlaria.home.ui.widgets.OtaProgressView;
import com.squareup.otto.Subscribe;

public class BoltOtaStatusView extends RelativeLayout {

    private Bulb bulb;
    private OtaProgressView progressView;
    private TextView nameView;
    private boolean attached = false;

    public BoltOtaStatusView(Context context) {
        super(context);
        initLayout(context);
    }

    public BoltOtaStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    private void initLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true makes the layout's views children of this view, so
        // bindViews can find them by id.
        inflater.inflate(R.layout.layout_bolt_ota_status, this, true);
        bindViews();
    }

    private void bindViews() {
        progressView = (OtaProgressView) findViewById(R.id.ota_progress);
        nameView = (TextView) findViewById(R.id.ota_bolt_name);
    }

    public void setData(Bulb data) {
        bulb = data;
        nameView.setText(data.getName());
    }

    public Bulb getData() {
        return bulb;
    }

    public void setProgress(int progress) {
        progressView.setProgress(progress);
    }

    @Subscribe
    public void handleOnOTAStatusChangedEvent(BoltDeviceRank event) {
        if (event.getIndex() == 0 && event.getDevice().getAddress().equals(bulb.getMacAddress())) {
            setProgress(event.getRank());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The attached flag pairs each register with one unregister, so repeated attach or detach
        // callbacks do not register twice or unregister an unregistered object.
        if (!attached) {
            AppBus.INSTANCE.register(this);
            attached = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (attached) {
            AppBus.INSTANCE.unregister(this);
            attached = false;
        }
    }
}

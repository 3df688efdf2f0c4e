/*
 * Renders one bulb tile. It inflates bulb_view, shows the bulb's name and a set of icons chosen by
 * an integer status code, and reacts to taps and to events posted on AppBus. setData stores the
 * Bulb and calls updateView, which either draws the add tile or passes the status to updateStatus.
 * Each bus handler that matches this bulb by serial number or MAC address writes the new status
 * into the Bulb before calling updateStatus, so the model and the icons stay in step. The view
 * registers on the bus when attached to a window and unregisters when detached. A tap first
 * re-reads the status from BoltCommunicator, then scans, reports the status or shows a toast.
 */
package com.evlaria.home.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.enums.external.BoltDeviceState;
import com.evlaria.home.R;
import com.evlaria.home.models.BoltStatus;
import com.evlaria.home.models.Bulb;
import com.squareup.otto.Subscribe;

import java.util.List;

import unnamed.AppBus;
import unnamed.AwsAnalyticsManager;
import unnamed.BoltCommunicator;
import unnamed.BoltDeviceState2;
import unnamed.BoltEnabledResult;
import unnamed.BoltScanEvent;
import unnamed.BulbAdapter;
import unnamed.BulbHolder;
import unnamed.DeviceRequestMaps;
import unnamed.Alerts;
import unnamed.FlurryEventManager;
import unnamed.IndexedBoltDevice;
import unnamed.NamedBoltStatus;
import unnamed.RequestOutcome;
import unnamed.SceneHelper;
import unnamed.StringPair;
import unnamed.AndroidUtils;
import unnamed.StringUtils;

public class BulbView extends RelativeLayout {

    /**
     * Shared communicator instance. It is left null in the layout editor because init skips it
     * there, so tap and bus paths that call it expect a real runtime.
     */
    BoltCommunicator boltCommunicator;

    private ImageView newBorderImage;
    private ImageView mainImage;
    private ImageView maskImage;
    private ImageView stateImage;
    private TextView nameText;
    private TextView numberText;
    private CircularColorView colorIndicator;
    private Bulb bulb;
    private Context context;
    private AnimationDrawable refreshAnimation;
    /**
     * Last known brightness and colour snapshot. It is set from bus events or
     * setCurrentBoltStatus, and reportBoltStatus refreshes it before handing it to the scene
     * scheduler.
     */
    private BoltStatus boltStatus;
    /**
     * Natural size of the main image, measured once in bindViews; setSelected scales from these
     * values, so they must keep the unselected size.
     */
    private int bulbWidth;
    private int bulbHeight;

    /**
     * Keeps register and unregister on AppBus paired, even if attach or detach callbacks repeat.
     */
    private boolean registered = false;
    /**
     * When false, onTouchEvent returns false, so taps go to the parent instead of this view's
     * click listener.
     */
    private boolean consumeTouch = true;
    /**
     * When false, the status handlers (getting status, bolt and bulb status changes, bulb refresh)
     * ignore their events; the name handlers do not check it.
     */
    private boolean statusSensitive = true;
    private boolean showName = true;
    /**
     * -9999 marks "no indicator colour yet"; setIndicatorColor never paints it.
     */
    private int indicatorColor = -9999;
    /**
     * Plain value kept for callers through setNum and getNum; it is not shown, since numberText is
     * set only by setNumberText.
     */
    private int num;

    public BulbView(Context context) {
        super(context);
        init(context);
    }

    public BulbView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Must run before init, because bindViews reads showName to decide whether to hide the
        // name label.
        readAttributes(context, attributeSet);
        init(context);
    }

    private void readAttributes(Context context, AttributeSet set) {
        TypedArray a = context.obtainStyledAttributes(set, R.styleable.BulbViewAttr);
        // Index 0 is the first attribute of the BulbViewAttr styleable; the default true keeps the
        // name visible when the attribute is absent.
        showName = a.getBoolean(0, true);
        a.recycle();
    }

    private void init(Context context) {
        this.context = context;

        // isInEditMode is true in the layout preview, where the communicator is not created.
        if (!isInEditMode()) {
            boltCommunicator = BoltCommunicator.ensureInstance();
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true adds the inflated views as children of this layout, which bindViews
        // then finds by id.
        inflater.inflate(R.layout.bulb_view, this, true);

        bindViews();
        setListeners();

        // bulb is still null from the constructors, so this draws nothing until setData supplies
        // one.
        updateView();
    }

    private void bindViews() {
        newBorderImage = (ImageView) findViewById(R.id.bulb_new_bolder_iv);
        mainImage = (ImageView) findViewById(R.id.bulb_main_iv);
        maskImage = (ImageView) findViewById(R.id.bulb_mask_iv);
        stateImage = (ImageView) findViewById(R.id.bulb_state_iv);
        nameText = (TextView) findViewById(R.id.bulb_name_tv);
        if (!showName) {
            nameText.setVisibility(GONE);
        }
        numberText = (TextView) findViewById(R.id.bulb_number_tv);
        numberText.setVisibility(GONE);
        colorIndicator = (CircularColorView) findViewById(R.id.color_plate_indicator_ccv);

        // get the size of bulb
        mainImage.measure(0, 0);
        // Measure specs of 0 mean UNSPECIFIED, so these are the image's natural size before any
        // layout; for example a 60x80 image gives 60 and 80.
        bulbWidth = mainImage.getMeasuredWidth();
        bulbHeight = mainImage.getMeasuredHeight();
    }

    private void setListeners() {
        setOnClickListener(clickListener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Always intercepting sends every touch to this layout's own onTouchEvent, so child views
        // never get touches and the whole tile acts as one click target.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false hands the event back up to the parent, and the click listener never
        // fires.
        return consumeTouch ? super.onTouchEvent(ev) : false;
    }

    public void setIsSelfConsumeTouchEvent(boolean enabled) {
        consumeTouch = enabled;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        LayoutParams lp = (LayoutParams) mainImage.getLayoutParams();
        if (selected) {
            // Selection enlarges the image by 20%; for example 60x80 becomes 72x96, with the cast
            // truncating any fraction.
            lp.width = (int) (1.2f * bulbWidth);
            lp.height = (int) (1.2f * bulbHeight);
            mainImage.setLayoutParams(lp);

            // Re-applies the stored colour now that isSelected is true, since setIndicatorColor
            // paints only while selected.
            setIndicatorColor(indicatorColor);
            // A disconnected bulb (status 0) keeps the indicator hidden even when selected.
            if (bulb.getStatus() != 0) {
                colorIndicator.setVisibility(View.VISIBLE);
            }
        } else {
            colorIndicator.setVisibility(INVISIBLE);
            lp.width = bulbWidth;
            lp.height = bulbHeight;
            mainImage.setLayoutParams(lp);
        }
    }

    public void setIndicatorColor(int color) {
        // While unselected the colour is only remembered, and setSelected(true) applies it later.
        if (isSelected() && color != -9999) {
            colorIndicator.setColor(color);
        }

        this.indicatorColor = color;
    }

    public int[] getIndicatorLocation(int colorsLeftX, int colorsTopY) {
        // Centre of the indicator, shifted by the caller's origin offsets. For example, left 10,
        // offset 100 and width 20 give x = 10 + 100 + 10 = 120.
        return new int[]{
                colorIndicator.getLeft() + colorsLeftX + colorIndicator.getMeasuredWidth() / 2,
                colorIndicator.getTop() + colorsTopY + colorIndicator.getMeasuredHeight() / 2
        };
    }

    private void updateView() {
        if (bulb != null) {
            // Action bulbs get a fixed add tile, and a tap on them starts a scan, instead of a
            // name and a status.
            if (bulb.isActionBulb()) {
                showActionBulb();
            } else {
                updateName(bulb.getName());
                updateStatus(bulb.getStatus());
            }
        }
    }

    private void showActionBulb() {
        stateImage.setVisibility(View.VISIBLE);
        stateImage.setImageResource(R.drawable.ic_nav_add_room);
        mainImage.setImageResource(R.drawable.ic_bulb_disconnect_s);
        newBorderImage.setVisibility(View.INVISIBLE);
        nameText.setText("");
    }

    private void updateName(String name) {
        if (StringUtils.isBlank(name)) {
            // Blank or null names fall back to the generic bulb string.
            nameText.setText(R.string.bulb);
        } else {
            // Reads the name from bulb, not from the argument, so callers must set the name on
            // bulb first, as both name handlers do.
            nameText.setText(bulb.getName());
        }
    }

    public void updateStatus(int status) {
        // Every call first stops any connecting animation and restores the main image; case 1 then
        // restarts the animation. Codes outside 0 to 6 get only this reset.
        stopRefreshAnimation();

        switch (status) {
            case 0: // disconnected
                // A disconnected bulb hides the new border, and hides the colour indicator if the
                // tile is selected.
                newBorderImage.setVisibility(View.INVISIBLE);
                stateImage.setVisibility(View.VISIBLE);
                if (isSelected()) {
                    colorIndicator.setVisibility(View.GONE);
                }
                stateImage.setImageResource(R.drawable.ic_status_alert);
                mainImage.setImageResource(R.drawable.ic_bulb_disconnect_s);
                break;
            case 1: // connecting
                showConnecting();
                break;
            case 2: // on
                stateImage.setVisibility(View.INVISIBLE);
                mainImage.setImageResource(R.drawable.ic_bulb_on_s);
                if (isSelected()) {
                    colorIndicator.setVisibility(View.VISIBLE);
                }
                // May show the "new" badge, overriding the INVISIBLE state image set just above.
                updateNewIndicator();
                
                //log successful turn on bulb
            	FlurryEventManager.getInstance().logEventWithOriginRoom("m_home_event_lights_on_success", "scene", bulb.getRoom() ==null ? "DefaultLonelyLights" : bulb.getRoom().getName());
            	// This line and the one above log the same event to both analytics managers; a
            	// bulb without a room is reported under the DefaultLonelyLights origin. Because
            	// updateView also routes here, binding a view with this status logs the event too.
            	AwsAnalyticsManager.getInstance().logEventWithOriginRoom("m_home_event_lights_on_success", "scene", bulb.getRoom() ==null ? "DefaultLonelyLights" : bulb.getRoom().getName());
                break;
            case 3: // off
                stateImage.setVisibility(View.INVISIBLE);
                mainImage.setImageResource(R.drawable.ic_bulb_off_s);
                updateNewIndicator();
                
                //log successful turn off bulb;
            	FlurryEventManager.getInstance().logEventWithOriginRoom("m_home_event_lights_off_success", "scene", bulb.getRoom() ==null ? "DefaultLonelyLights" : bulb.getRoom().getName());
            	AwsAnalyticsManager.getInstance().logEventWithOriginRoom("m_home_event_lights_off_success", "scene", bulb.getRoom() ==null ? "DefaultLonelyLights" : bulb.getRoom().getName());
            	break;
            case 4: // connected
                stateImage.setVisibility(View.INVISIBLE);
                // A connected bulb uses the same off image as status 3.
                mainImage.setImageResource(R.drawable.ic_bulb_off_s);
                updateNewIndicator();
            	
                //log successful connect bulb;
            	FlurryEventManager.getInstance().logEvent("m_home_event_connect_bulb_success");
            	AwsAnalyticsManager.getInstance().logEvent("m_home_event_connect_bulb_success");
            break;
            case 5: // locked
                // Locked does not call updateNewIndicator, so the new border keeps whatever
                // visibility it had.
                stateImage.setVisibility(View.VISIBLE);
                stateImage.setImageResource(R.drawable.ic_status_locked);
                mainImage.setImageResource(R.drawable.ic_bulb_off_s);
                
                //log bulb is locked
            	FlurryEventManager.getInstance().logEvent("m_home_event_connect_bulb_locked");
            	AwsAnalyticsManager.getInstance().logEvent("m_home_event_connect_bulb_locked");

            	break;
            case 6: // OAD
                stateImage.setVisibility(View.VISIBLE);
                stateImage.setImageResource(R.drawable.ic_status_alert);
                mainImage.setImageResource(R.drawable.ic_bulb_disconnect_s);
                break;
        }
    }

    private void showConnecting() {
        stateImage.setVisibility(View.INVISIBLE);
        // The main image is hidden only until stopRefreshAnimation makes it visible again.
        mainImage.setVisibility(View.INVISIBLE);
        startRefreshAnimation();
    }

    private void updateNewIndicator() {
        // A new bulb gets a badge and a border; otherwise only the border is hidden, and the state
        // image is left as the caller set it.
        if (bulb.isNew()) {
            stateImage.setVisibility(View.VISIBLE);
            stateImage.setImageResource(R.drawable.ic_status_new);
            newBorderImage.setVisibility(View.VISIBLE);
        } else {
            newBorderImage.setVisibility(View.INVISIBLE);
        }
    }

    public void setData(Bulb bulb) {
        // Re-renders at once, so a recycled view bound to another bulb shows that bulb's state.
        this.bulb = bulb;
        updateView();
    }

    public Bulb getData() {
        return bulb;
    }

    public void setNameVisible(int visible) {
        nameText.setVisibility(visible);
    }

    public void setName(String name) {
        nameText.setText(name);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!registered) {
            // Bus subscription lasts only while attached, so the @Subscribe handlers below never
            // run on a detached tile.
            AppBus.INSTANCE.register(this);
            registered = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (registered) {
            AppBus.INSTANCE.unregister(this);
            registered = false;
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (bulb != null) {
                if (BulbView.this.bulb.isActionBulb()) {
                    // The scan and its analytics event happen only when the Bluetooth check
                    // passes.
                    if (AndroidUtils.checkBluetoothEnabled(context)) {
                        boltCommunicator.startScan("Manual");
                        
                        //log add a new bulb action manually
                        FlurryEventManager.getInstance().logEvent("m_home_event_add_bulb");
                        AwsAnalyticsManager.getInstance().logEvent("m_home_event_add_bulb");
                    }
                } else {

                    int previousStatus = BulbView.this.bulb.getStatus();
                    // The refreshed status is written back and redrawn only when it differs, so an
                    // unchanged status neither restarts animations nor logs analytics again.
                    int refreshedStatus = getBulbStatus(BulbView.this.bulb);

                    // update the view when the refreshed status differs
                    if (previousStatus != refreshedStatus) {
                        BulbView.this.bulb.setStatus(refreshedStatus);
                        updateStatus(refreshedStatus);
                    }

                    // use refreshed status because current status may be not exact
                    int status = refreshedStatus;

                    // 0 tries to reconnect, 6 goes to onAlertClicked, 5 shows a toast, and 2, 3
                    // and 4 report the current colour state; 1 and other codes do nothing.
                    switch (status) {
                        case 0:
                            connectManually();
                            break;
                        case 6:
                            onAlertClicked();
                            break;
                        case 5:
                            Alerts.showToast(context, R.string.alert_bulb_locked);
                            break;
                        case 2:
                        case 3:
                        case 4:
                            reportBoltStatus();
                            break;
                    }
                }
            }
        }
    };

    /**
     * Maps the communicator's record for the bulb's MAC address to the codes that updateStatus
     * understands. For example, a known device with brightness 40 gives 2, brightness 0 gives 3,
     * and no record gives 0. A blank MAC keeps the current status.
     */
    private int getBulbStatus(Bulb bulb) {

        // an unknown or disconnected bolt counts as disconnected
        int miFitCodedStatus = 0;
        // Reads the field while the parameter is also a bulb; the click listener passes the field
        // itself, so both are the same object.
        int currentStatus = this.bulb.getStatus();

        if (StringUtils.isNotBlank(bulb.getMacAddress())) {
            BoltDeviceState2 boltDeviceState = boltCommunicator.findBoltInfo(bulb.getMacAddress());
            if (null != boltDeviceState) {
                BoltDeviceState state = boltDeviceState.getDevice().getState();
                if (BoltDeviceState.DISCONNECTED == state) {
                    // A device the communicator sees as DISCONNECTED is also asked to disconnect
                    // before 0 is reported.
                    boltCommunicator.disconnect(boltDeviceState.getDevice(), true);
                    miFitCodedStatus = 0;
                } else if (BoltDeviceState.OAD == state) {
                    miFitCodedStatus = 6;
                } else if (boltDeviceState.getBrightness() > 0) {
                    miFitCodedStatus = 2;
                } else {
                    miFitCodedStatus = 3;
                }
            }
        } else {
            miFitCodedStatus = currentStatus;
        }

        return miFitCodedStatus;
    }

    private void onAlertClicked() {
    }

    /**
     * Does nothing unless a device with this bulb's serial number is connected. It then takes the
     * communicator's stored status, or builds one from the live device state, logs it, and passes
     * it to SceneHelper.scheduleStatus.
     */
    public void reportBoltStatus() {
        BoltDevice boltDevice = boltCommunicator.getConnectedDevice(this.bulb.getSerialNumber());
    	if (boltDevice != null) {
    		BoltDeviceState2 boltDeviceState = boltCommunicator.getBoltInfo(boltDevice);
    		
    		// The communicator's stored status wins over the live readings; those are used only
    		// when it has none.
    		boltStatus = boltCommunicator.getStatus(boltDeviceState.getSerialNumber());
    		if (boltStatus == null) {
    			boltStatus = new BoltStatus(boltDeviceState.getSerialNumber(),
    					boltDeviceState.getBrightness(),
    					boltDeviceState.getColorMode(),
    					boltDeviceState.getColorTemperature(),
    					boltDeviceState.getRgbColor());
    		}
    		
    		Log.d("EvlariaBoltCommunicator", String.format("sn:%s, beginBrightness:%d, beginColorMode:%s, beginColorTemperature:%d, rgb:%s",
    				boltStatus.getSerialNumber(),
    				boltStatus.getBrightness(),
    				boltStatus.getColorMode() == null ? "" : boltStatus.getColorMode().name(),
    				boltStatus.getColorTemperature(),
    				boltStatus.getRgbColor() == null ? "null" : boltStatus.getRgbColor().toString()));
    		
    		SceneHelper.getInstance().scheduleStatus(boltDeviceState.getSerialNumber(), boltStatus);
    	}
    }

    private void connectManually() {
        // No scan starts while a connection is already in progress or while Bluetooth is off.
        if (!boltCommunicator.getConnectingFlag().get() &&
                AndroidUtils.checkBluetoothEnabled(context)) {
            boltCommunicator.startScan("Manual");
        }
    }

    private void startRefreshAnimation() {
        maskImage.setVisibility(View.VISIBLE);
        maskImage.setBackgroundResource(R.drawable.refresh_seq);
        // After setBackgroundResource, the background is the animation built from refresh_seq, so
        // the cast needs that resource to be an animation list.
        refreshAnimation = (AnimationDrawable) maskImage.getBackground();
        refreshAnimation.start();
    }

    private void stopRefreshAnimation() {
        // refreshAnimation is null before the first start; the mask is hidden either way.
        if (refreshAnimation != null) {
            refreshAnimation.stop();
        }

        maskImage.setVisibility(View.GONE);
        mainImage.setVisibility(View.VISIBLE);
    }

    public void setCurrentBoltStatus(BoltStatus boltStatus) {
        this.boltStatus = boltStatus;
    }

    @Subscribe
    public void handleGettingStatus(RequestOutcome outcome) {
        if (bulb != null) {
            BoltDeviceState2 requestedState = outcome.getRequest();
            if (statusSensitive && StringUtils.isNotBlank(bulb.getSerialNumber()) && requestedState.getSerialNumber() != null
                    && requestedState.getSerialNumber().equals(bulb.getSerialNumber())) {
                if (outcome.isSuccess()) {
                    if (requestedState.getBrightness() == 0) {
                        bulb.setStatus(3);
                    } else {
                        bulb.setStatus(2);
                    }
                    
                    boltStatus = new BoltStatus(requestedState.getSerialNumber(), 
                    		requestedState.getBrightness(), requestedState.getColorMode(),
                    		requestedState.getColorTemperature(), requestedState.getRgbColor());

                    updateStatus(bulb.getStatus());
                } else {
                    Alerts.showToast(context, R.string.error_refresh_status_error);
                }
            }
        }
    }

    @Subscribe
    public void handleBoltStatusChanged(IndexedBoltDevice device) {
        // The event's index is used as the status code directly, except 4 (connected), which is
        // resolved by brightness; for example, index 4 with brightness 0 becomes 3.
        if (statusSensitive && isSameDevice(device.getDevice())) {
            if (device.getIndex() == 4) {
                if (boltCommunicator.getBoltInfo(device.getDevice()).getBrightness() == 0) {
                    bulb.setStatus(3);
                } else {
                    bulb.setStatus(2);
                }
            } else {
                bulb.setStatus(device.getIndex());
            }
            updateStatus(bulb.getStatus());
        }
    }

    private boolean isSameDevice(BoltDevice device) {
        boolean ret = false;
        if (bulb != null && device != null) {
        	BoltDeviceState2 info = boltCommunicator.getBoltInfo(device);
            // && binds tighter than ||, so a matching serial number or a matching MAC address is
            // enough.
            ret = StringUtils.isNotBlank(bulb.getSerialNumber()) && bulb.getSerialNumber().equals(info.getSerialNumber())
                    || (StringUtils.isNotBlank(bulb.getMacAddress())
                    && bulb.getMacAddress().equals(device.getAddress()));
        }
        return ret;
    }

    @Subscribe
    public void handleBulbStatusChanged(NamedBoltStatus status) {
        if (null != bulb && statusSensitive && StringUtils.isNotBlank(bulb.getSerialNumber())
                && StringUtils.isNotBlank(status.getName())
                && status.getName().equals(bulb.getSerialNumber())) {
            // The event's name carries the serial number; its code replaces the bulb status as is.
            boltStatus = status.getStatus();
            bulb.setStatus(status.getCode());
            updateStatus(status.getCode());
        }
    }


    @Subscribe
    public void handleBoltNameChanged(StringPair namePair) {
        // The pair's second value is the serial number to match, and the first is the new name.
        if (StringUtils.isNotBlank(bulb.getSerialNumber())
                && StringUtils.isNotBlank(namePair.getSecond())
                && namePair.getSecond().equals(bulb.getSerialNumber())) {
            bulb.setName(namePair.getFirst());
            updateName(namePair.getFirst());
        }
    }

    @Subscribe
    public void handleNameRefresh(BoltEnabledResult ber) {
        BoltDevice device = ber.getDevice();
        BoltDeviceState2 info = boltCommunicator.getBoltInfo(device);
        // The name is taken only when the result reports the device as enabled.
        if (StringUtils.isNotBlank(bulb.getSerialNumber())
                && bulb.getSerialNumber().equals(info.getSerialNumber())
                && ber.isEnabled()) {
            bulb.setName(info.getName());
            updateName(info.getName());
        }
    }

    @Subscribe
    public void handleOnBoltScan(BoltScanEvent event) {
        // Only the add tile reacts: a scan shows the connecting animation, and
        // handleOnConnectFinished puts the add tile back.
        if (null != bulb && bulb.isActionBulb()) {
            showConnecting();
        }
    }

    @Subscribe
    public void handleOnConnectFinished(DeviceRequestMaps maps) {
        if (null != bulb && bulb.isActionBulb()) {
            stopRefreshAnimation();
            showActionBulb();
        }
    }

    @Subscribe
    public void handleRefreshBulb(BulbHolder holder) {
        // Replaces the Bulb with the holder's object and re-renders, then puts the same object
        // into the grid adapter's list.
        if (null != bulb && statusSensitive && StringUtils.isNotBlank(holder.getBulb().getSerialNumber())
                && StringUtils.isNotBlank(bulb.getSerialNumber())
                && holder.getBulb().getSerialNumber().equals(bulb.getSerialNumber())) {
            bulb = holder.getBulb();
            updateView();
            refreshInGrid(bulb);
        }
    }

    /**
     * Acts only when the parent is a GridView whose adapter is a BulbAdapter. Entries without a
     * serial number are matched by MAC address and the others by serial number, and every match is
     * replaced.
     */
    public void refreshInGrid(Bulb newBulb) {
        if (null != getParent() &&
                getParent() instanceof GridView) {
            GridView gridView = (GridView) getParent();

            if (null != gridView && null != newBulb) {
                BulbAdapter bulbAdapter = (BulbAdapter) gridView.getAdapter();

                List<Bulb> bulbs = bulbAdapter.getBulbs();
                for (int i = 0; i < bulbs.size(); i++) {
                    if (StringUtils.isBlank(bulbs.get(i).getSerialNumber())) {
                        if (bulbs.get(i).getMacAddress().equals(newBulb.getMacAddress())) {
                            bulbs.set(i, newBulb);
                        }
                    } else if (bulbs.get(i).getSerialNumber().equals(newBulb.getSerialNumber())) {
                        bulbs.set(i, newBulb);
                    }
                }
            }
        }
    }

    public void setStatusSensitive(boolean b) {
        statusSensitive = b;
    }

    public void setNumberText(int number) {
        // Converts the int to text, so setText gets a CharSequence and not an int that it would
        // read as a resource id.
        StringBuffer numberString = new StringBuffer().append(number);
        numberText.setText(numberString);
        // Shows the number label that bindViews hid.
        numberText.setVisibility(VISIBLE);
    }

    public void setNum(int number) {
        num = number;
    }

    public int getNum() {
        return num;
    }
}

/*
 * Lists the stored bulbs that have no connected device and lets the user scan for and reconnect
 * them, then collects feedback when that fails. onPostCreate builds the list from the database.
 * Tapping a bulb starts one scan and marks the bulb pending, and bus events drive the rest:
 * discovery events record found devices and connect those with a strong enough value, status
 * events update or reset items, and connect-finished events remove connected items and report
 * found bulbs that did not connect. The maps are keyed by lowercased serial, and addresses from
 * bus events are reversed and lowercased to match. Feedback runs through FeedbackPresenter, which
 * calls back into takeScreenshot, the progress methods and sendFeedbackEmail.
 */
package com.evlaria.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.home.models.Bulb;
import com.evlaria.home.ui.widgets.BulbShootingItemView;
import com.evlaria.home.ui.widgets.MoveCloserView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Alerts;
import unnamed.AndroidUtils;
import unnamed.AppBus;
import unnamed.BoltCommunicator;
import unnamed.BoltDeviceState2;
import unnamed.BoltDeviceSlot;
import unnamed.ConfirmDialog;
import unnamed.ConnectionSettingsController;
import unnamed.DatabaseManager;
import unnamed.DeviceRequestMaps;
import unnamed.FeedbackPresenter;
import unnamed.ImageCallback;
import unnamed.IndexedBoltDevice;
import unnamed.ScanFinishedEvent;
import unnamed.ScreenMetrics;
import unnamed.ScreenshotBundle;
import unnamed.SceneTransitions;
import unnamed.StringUtils;

public class TroubleShootingActivity extends BaseActivity implements View.OnClickListener,
        ImageCallback
{
    /**
     * Read in setupBulbList to decide whether the instruction panel starts open, and written when
     * the user toggles it; started in onCreate and stopped in onDestroy.
     */
    private ConnectionSettingsController settings;

    private View instructionPanel;

    private TextView instructionSwitchIndicator;

    private View learnMorePanel;

    private TextView cannotConnectText;

    private String cannotConnectMessage;

    private View feedbackFinishedPanel;

    private ViewGroup allConnectedView;

    private LinearLayout shootingBulbsContainer;

    private List<Bulb> bulbs;

    private BoltCommunicator deviceManager;

    /**
     * Pixel heights read from dimension resources in initViews and used as the expanded targets of
     * the panel height animations.
     */
    private int instructionHeight;

    private int learnMoreHeight;

    private int feedbackFinishHeight;

    /**
     * Request code passed to startActivityForResult for the feedback email and checked again in
     * onActivityResult.
     */
    private final int shootingRequestCode = 888;

    /**
     * True from the moment startScanOnce starts a scan until a scan-finished or connect-finished
     * event arrives; while it is set, taps start no new scan and back navigation is blocked.
     */
    private boolean scanning;

    /**
     * The move-closer dialog, created the first time a pending bulb reports a value below -104 and
     * afterwards reused by showing it again.
     */
    private ConfirmDialog dialog;

    /**
     * One list item per unconnected bulb, keyed by lowercased serial; an entry leaves the map only
     * when its slide-out animation ends, and an empty map shows the all-connected view.
     */
    private Map<String, BulbShootingItemView> shootingItems = new HashMap<String, BulbShootingItemView>();

    /**
     * Devices already handed to autoConnect, so each address is connected at most once while the
     * activity lives.
     */
    private Map<String, BoltDevice> discoveredDevices = new HashMap<String, BoltDevice>();

    /**
     * Bulbs the user has tapped and for which a scan started; discovery events for any other
     * address are ignored.
     */
    private Map<String, Bulb> pendingBulbs = new HashMap<String, Bulb>();

    /**
     * Every pending device seen by a discovery event, whatever its value; connect-finished removes
     * the requested ones, and whatever remains is reported as unable to connect.
     */
    private Map<String, BoltDevice> foundDevices = new HashMap<String, BoltDevice>();

    private MoveCloserView moveCloserView;

    private FeedbackPresenter presenter;

    /**
     * Numbered reasons chosen in the feedback list dialog, added to the email text when not empty
     * and cleared on cancel.
     */
    private String selectedReasons;

    /**
     * Context for dialogListener: the bulb to retry and whether the negative button means retry,
     * both set by each showNotDetectedDialog call.
     */
    private String pendingSerial;

    private boolean retryPending;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_troubleshooting);
        // Registered before anything else so the Subscribe methods receive bus events; onDestroy
        // unregisters.
        AppBus.INSTANCE.register(this);
        settings = new ConnectionSettingsController();
        settings.start();
        presenter = new FeedbackPresenter(this);
        presenter.start();
        initViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // loadBulbs must run first, since it creates the bulbs list and the deviceManager used by
        // setupBulbList and by every later scan.
        loadBulbs();
        setupBulbList();
    }

    private void initViews()
    {
        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_ab_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        instructionHeight = getResources().getDimensionPixelSize(
                R.dimen.instruction_height);
        learnMoreHeight = getResources().getDimensionPixelSize(
                R.dimen.learn_more_height);
        feedbackFinishHeight = getResources().getDimensionPixelSize(
                R.dimen.send_feedback_finish_indicator_height);
        instructionPanel = findViewById(R.id.rl_instructions);
        findViewById(R.id.rl_instruction_switch_btn).setOnClickListener(this);
        instructionSwitchIndicator = (TextView) findViewById(R.id.tv_btn_instruction_switch_indicator);
        learnMorePanel = findViewById(R.id.ll_learn_more);
        cannotConnectMessage = getString(R.string.can_not_connect_bulbs);
        cannotConnectText = (TextView) findViewById(R.id.tv_can_not_connect_bulbs);
        findViewById(R.id.tv_btn_learn_more).setOnClickListener(this);
        feedbackFinishedPanel = findViewById(R.id.ll_send_feedback_finished);
        shootingBulbsContainer = (LinearLayout) findViewById(R.id.ll_shooting_bulbs_container);
        allConnectedView = ((ViewGroup) findViewById(R.id.rl_all_connected));
        // Built once and handed to the dialog created in handleOnDiscoveDevice; its close button
        // only dismisses that dialog.
        moveCloserView = new MoveCloserView(this);
        moveCloserView.setOnCloseBtnClickListener(new MoveCloserView.CloseListener()
        {
            @Override
            public void onClose()
            {
                if (dialog != null)
                {
                    dialog.dismiss();
                }

            }
        });
    }

    private void setupBulbList()
    {
        // The panel starts open when the stored flag is set, which toggleInstructions sets after
        // expanding and clears after collapsing.
        if (settings.isConnectionStored())
        {
            instructionPanel.setVisibility(View.VISIBLE);
        }
        else
        {
            instructionPanel.setVisibility(View.GONE);
        }
        // With no unconnected bulbs there are no items and no footer, only the all-connected view.
        if (bulbs.size() != 0)
        {
            for (Bulb bulb : bulbs)
            {
                BulbShootingItemView bulbView = new BulbShootingItemView(this);
                bulbView.setBulb(bulb);
                bulbView.setOnClickListener(itemClickListener);
                shootingBulbsContainer.addView(bulbView);
                // Keys are lowercased so they match the lowercased addresses computed from bus
                // events.
                shootingItems.put(bulb.getSerialNumber().toLowerCase(), bulbView);
            }
            // The footer shares itemClickListener; because it is not a BulbShootingItemView,
            // tapping it opens the not-detected dialog without a retry option.
            View footerView = LayoutInflater.from(this).inflate(
                    R.layout.list_item_troubleshooting_footer, null);
            footerView.setOnClickListener(itemClickListener);
            shootingBulbsContainer.addView(footerView);
        }
        else
        {
            allConnectedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps only stored bulbs for which the communicator reports no connected device, so a
     * database of three bulbs with one connected yields a list of two.
     */
    private void loadBulbs()
    {
        deviceManager = BoltCommunicator.ensureInstance();
        bulbs = new ArrayList<Bulb>();
        List<Bulb> allBulbs = DatabaseManager.getInstance().getBulbs();
        for (Bulb bulb : allBulbs)
        {
            BoltDevice device = deviceManager.getConnectedDevice(bulb
                    .getSerialNumber());
            if (device == null)
            {
                bulbs.add(bulb);
            }
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View footerView)
        {
            if (footerView instanceof BulbShootingItemView)
            {
                BulbShootingItemView itemView = (BulbShootingItemView) footerView;
                handleItemClick(itemView);
            }
            else
            {
                showNotDetectedDialog(false, null);
            }
        }
    };

    /**
     * A bulb that is already pending but was never seen by a scan gets the not-detected dialog
     * with retry; otherwise a new scan is tried, and the item shows progress and becomes pending
     * only if that scan actually started.
     */
    private void handleItemClick(BulbShootingItemView itemView)
    {
        Bulb bulb = itemView.getBulb();
        String serial = bulb.getSerialNumber().toLowerCase();
        // A bulb that is pending and already found, or not yet pending, falls through to a new
        // scan attempt.
        if (pendingBulbs.containsKey(serial) && !foundDevices.containsKey(serial))
        {
            showNotDetectedDialog(true, serial);
        }
        else if (startScanOnce())
        {
            itemView.startProgress();
            itemView.setClickable(false);
            pendingBulbs.put(serial, bulb);
        }
    }

    /**
     * Returns true only when Bluetooth is enabled and no scan is running, so a second tap during a
     * scan returns false and that bulb is not marked pending.
     */
    private boolean startScanOnce()
    {
        boolean shouldStart = false;
        if (AndroidUtils.checkBluetoothEnabled(this))
        {
            if (!scanning)
            {
                deviceManager.startScan("Trouble_Shooting_Scan");
                scanning = true;
                shouldStart = true;
            }
        }
        return shouldStart;
    }

    /**
     * The device address is reversed and lowercased so it can match the serial keys, and only
     * pending bulbs are processed.
     */
    @Subscribe
    public void handleOnDiscoveDevice(BoltDeviceSlot slot)
    {
        BoltDevice device = slot.getDevice();
        String address = AndroidUtils.reverseColonSeparated(device.getAddress())
                .toLowerCase();
        if (pendingBulbs.containsKey(address))
        {
            int rssi = slot.getIndex();
            updateRssi(address, rssi);
            // Above -94 the device is connected, once per address, and any open move-closer dialog
            // is closed; below -104 that dialog is shown for this bulb; values from -104 to -94
            // inclusive only update the item icon and record the device.
            if (rssi > -94)
            {
                if (!discoveredDevices.containsKey(address))
                {
                    deviceManager.autoConnect(device);
                    discoveredDevices.put(address, device);
                    if (dialog != null && dialog.isShowing())
                    {
                        dialog.dismiss();
                    }
                }
            }
            else if (rssi < -104)
            {
                if (dialog == null)
                {
                    dialog = Alerts.showViewDialog(this, moveCloserView);
                }
                else if (!dialog.isShowing())
                {
                    dialog.show();
                }
                moveCloserView.setBulb(pendingBulbs.get(address));
                moveCloserView.updateSignalIcon(address, rssi);
            }
            // Recorded whatever the value, so a bulb seen only with a weak value still counts as
            // found in handleItemClick and showUnconnectedBulbs.
            foundDevices.put(address, device);
        }
    }

    /**
     * Only items whose bulb reports status 1 get their signal icon updated, and addresses without
     * an item are ignored.
     */
    private void updateRssi(String address, int rssi)
    {
        BulbShootingItemView itemView = shootingItems.get(address.toLowerCase());
        if (itemView != null)
        {
            Bulb bulb = itemView.getBulb();
            if (bulb.getStatus() == 1)
            {
                itemView.updateSignalIcon(address, rssi);
            }
        }
    }

    /**
     * Ends the scanning state and makes items whose bulb has status 1 tappable again, stopping
     * their progress.
     */
    @Subscribe
    public void handleScanFinishedEvent(final ScanFinishedEvent event)
    {
        scanning = false;
        for (String serial : shootingItems.keySet())
        {
            BulbShootingItemView itemView = shootingItems.get(serial);
            if (itemView.getBulb().getStatus() == 1)
            {
                itemView.setClickable(true);
                itemView.stopProgress();
            }
        }
    }

    /**
     * Statuses other than 0 and 6 are passed to the item; 0 and 6 end its progress and open a
     * dialog through applyStatus.
     */
    @Subscribe
    public void handleBulbStatusChanged(IndexedBoltDevice event)
    {
        BoltDevice device = event.getDevice();
        int status = event.getIndex();
        String address = AndroidUtils.reverseColonSeparated(device.getAddress())
                .toLowerCase();
        final BulbShootingItemView itemView = shootingItems.get(address);
        if (itemView != null)
        {
            if (status != 0 && status != 6)
            {
                itemView.setStatus(status);
            }
            else
            {
                applyStatus(itemView, status);
            }
        }
    }

    /**
     * Re-enables the item first so the user can tap it again after the dialog; status 0 gives the
     * not-detected dialog without retry and 6 gives the firmware dialog.
     */
    private void applyStatus(final BulbShootingItemView itemView, final int status)
    {
        itemView.setClickable(true);
        itemView.stopProgress();
        if (status == 0)
        {
            showNotDetectedDialog(false, null);
        }
        else if (status == 6)
        {
            showFirmwareDamagedDialog();
        }
    }

    /**
     * Removes the items of the bulbs whose connection finished and reports
     * the found bulbs that did not connect.
     */
    @Subscribe
    public void handleConnectFinishedEvent(DeviceRequestMaps event)
    {
        // Clears scanning so back navigation and new scans work again.
        scanning = false;
        Map<String, BoltDeviceState2> requests = event.getRequests();
        // Request serials are lowercased to match the item keys, and serials without an item are
        // skipped.
        for (String serial : requests.keySet())
        {
            String address = serial.toLowerCase();
            if (shootingItems.containsKey(address))
            {
                removeBulbItem(address);
            }
        }
        showUnconnectedBulbs(requests);
    }

    /**
     * Removes the requested serials from foundDevices and lists the rest by bulb name, or by
     * serial when the name is empty. For example, if a and b were found and only a was requested,
     * "b" is shown through the cannot-connect format string and the learn-more panel opens.
     */
    private void showUnconnectedBulbs(Map<String, BoltDeviceState2> requests)
    {
        for (String serial : requests.keySet())
        {
            String address = serial.toLowerCase();
            if (foundDevices.containsKey(address))
            {
                foundDevices.remove(address);
            }
        }
        // Nothing is shown when every found device was requested; the check also keeps the builder
        // non-empty before its last character is dropped.
        if (foundDevices.size() > 0)
        {
            StringBuffer sb = new StringBuffer();
            for (String serial : foundDevices.keySet())
            {
                if (pendingBulbs.get(serial) != null && StringUtils.isNotEmpty(pendingBulbs.get(serial).getName()))
                {
                    sb.append(pendingBulbs.get(serial).getName() + ",");
                }
                else
                {
                    sb.append(serial + ",");
                }
            }
            // drop the trailing comma
            String serials = sb.subSequence(0, sb.length() - 1).toString();
            cannotConnectText.setText(String.format(cannotConnectMessage, serials));
            showLearnMore();
        }
    }

    /**
     * Slides the item off to the left over one second; only when the animation ends is the view
     * detached and its key removed, so the all-connected check sees the updated map.
     */
    private void removeBulbItem(final String serial)
    {
        final BulbShootingItemView item = shootingItems.get(serial);
        if (item != null)
        {
            item.animate()
                    .translationX(-ScreenMetrics.screenWidth)
                    .setDuration(1000l)
                    .setInterpolator(new AccelerateInterpolator())
                    .withEndAction(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            item.setVisibility(View.GONE);
                            shootingBulbsContainer.removeView(item);
                            shootingItems.remove(serial);
                            showAllConnectedIfEmpty();
                        }
                    })
                    .start();
        }
    }

    private void showAllConnectedIfEmpty()
    {
        if (shootingItems.size() == 0)
        {
            allConnectedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the instruction switch and learn-more buttons wired in initViews.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.rl_instruction_switch_btn:
                toggleInstructions();
                break;
            case R.id.tv_btn_learn_more:
                showFeedbackDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the multi-choice reasons list: the selection callback stores the reasons text, the
     * positive button starts feedback submission, and cancel clears the reasons.
     */
    private void showFeedbackDialog()
    {
        Alerts.buildStyledListDialog(this, R.string.title_feedback_tell_us_more, R.string.send_feedback, R.string.action_cancel, R.array.feedback_tell_us_more_items,
                new ConfirmDialog.MultiChoiceCallback()
                {
                    @Override
                    public boolean onSelection(ConfirmDialog dialog, Integer[] selections, CharSequence[] values)
                    {
                        // The selected labels are numbered by their order in the selection, with a
                        // blank line between entries. Two choices A and B give "0. A\n\n1. B\n".
                        // sendFeedbackEmail adds this text to the email body.
                        StringBuilder builder = new StringBuilder();
                        for (int i = 0; i < selections.length; i++)
                        {
                            if (i > 0)
                            {
                                builder.append('\n');
                            }
                            builder.append( i+ "");
                            builder.append(". ");
                            builder.append(values[i]);
                            builder.append("\n");
                        }
                        selectedReasons = builder.toString();
                        return true;
                    }

                },
                new ConfirmDialog.ButtonCallback()
                {
                    @Override
                    public void onPositive(ConfirmDialog dialog)
                    {
                        super.onPositive(dialog);
                        dialog.dismiss();
                        presenter.submitFeedback(true);
                    }

                    @Override
                    public void onNegative(ConfirmDialog dialog)
                    {
                        super.onNegative(dialog);
                        // Clearing it keeps reasons from a cancelled dialog out of a later email.
                        selectedReasons = "";
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Stores retry and serial for dialogListener before showing the dialog; with retry the
     * negative button reads as retry, otherwise as cancel.
     */
    private void showNotDetectedDialog(boolean retry, String serial)
    {
        retryPending = retry;
        pendingSerial = serial;
        Alerts.showAlertDialogWithTitle(this, R.string.title_can_not_detected, R.string.send_feedback,
                retry ? R.string.alert_retry : R.string.action_cancel,
                R.string.dialog_content_can_not_detected, dialogListener);
    }

    private void showFirmwareDamagedDialog()
    {
        Alerts.showAlertDialog(this, R.string.send_feedback,
                R.string.action_cancel, R.string.dialog_content_fw_damaged,
                dialogListener);
    }

    /**
     * Shared by the not-detected and firmware dialogs: positive starts feedback, and negative
     * retries the stored bulb only when retry was requested.
     */
    ConfirmDialog.ButtonCallback dialogListener = new ConfirmDialog.ButtonCallback()
    {
        @Override
        public void onPositive(ConfirmDialog dialog)
        {
            super.onPositive(dialog);
            dialog.dismiss();
            presenter.submitFeedback(true);
        }

        @Override
        public void onNegative(ConfirmDialog dialog)
        {
            super.onNegative(dialog);
            if (retryPending)
            {
                BulbShootingItemView bulb = shootingItems.get(pendingSerial);
                // Removing the bulb from pendingBulbs first makes handleItemClick skip the
                // not-detected branch and try a new scan.
                pendingBulbs.remove(pendingSerial);
                if (bulb != null)
                {
                    handleItemClick(bulb);
                }
                // Reset so a later negative tap on a dialog without retry does nothing.
                retryPending = false;
            }
        }
    };

    /**
     * Expands from a measured height of 0 to instructionHeight, or collapses any other height to
     * 0, over 400 ms; it then flips the arrow and stores whether the panel is open.
     */
    private void toggleInstructions()
    {
        final int height = instructionPanel.getMeasuredHeight();
        SceneTransitions.animateHeight(
                instructionPanel,
                height,
                height == 0 ? instructionHeight : 0,
                400,
                new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        // Made visible at the start in both directions so that a GONE panel can
                        // grow.
                        instructionPanel.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        if (height == 0)
                        {
                            instructionSwitchIndicator
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            null,
                                            null,
                                            getResources()
                                                    .getDrawable(
                                                            R.drawable.ic_back_arrow_up),
                                            null);
                            settings.setConnectionStored(true);
                        }
                        else
                        {
                            instructionSwitchIndicator
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            null,
                                            null,
                                            getResources()
                                                    .getDrawable(
                                                            R.drawable.ic_back_arrow_down),
                                            null);
                            settings.setConnectionStored(false);
                        }
                    }
                });
    }

    /**
     * Grows the learn-more panel from 0 to its dimension height over 800 ms; showFeedbackFinished
     * does the same for the finished panel.
     */
    private void showLearnMore()
    {
        SceneTransitions.animateHeight(learnMorePanel, 0, learnMoreHeight,
                800, new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        learnMorePanel.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {

                    }
                });
    }

    private void showFeedbackFinished()
    {
        SceneTransitions.animateHeight(feedbackFinishedPanel, 0, feedbackFinishHeight, 800, new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                feedbackFinishedPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
            }
        });
    }

    @Override
    public Bitmap takeScreenshot()
    {
        // The drawing cache is read while enabled and turned off again once the bitmap has been
        // created from it.
        View v = getWindow().getDecorView().getRootView();
        v.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        return bitmap;
    }

    @Override
    public void showFeedbackProgress()
    {
        // Progress is shown while the feedback attachments are prepared and dismissed in
        // hideFeedbackProgress.
        Alerts.showProgressResource(this, R.string.loading);
    }

    @Override
    public void hideFeedbackProgress()
    {
        Alerts.dismissProgress(this);
    }

    @Override
    public void sendFeedbackEmail(ScreenshotBundle bundle)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("vnd.android.cursor.dir/email");
        shareIntent.putExtra(Intent.EXTRA_EMAIL,
                new String[] { "feedback@support.example" });
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(
                R.string.feedback_subject));
        // Attachments are added only for the files the bundle has; with none, EXTRA_STREAM carries
        // an empty list.
        ArrayList<Uri> uris = new ArrayList<Uri>();
        if (bundle.getLogFile() != null)
        {
            Uri logUri = Uri.fromFile(bundle.getLogFile());
            uris.add(logUri);
        }
        if (bundle.getErrorLogFile() != null)
        {
            Uri errorUri = Uri.fromFile(bundle.getErrorLogFile());
            uris.add(errorUri);
        }
        if (bundle.getScreenshotFile() != null)
        {
            Uri screenshotUri = Uri.fromFile(bundle.getScreenshotFile());
            uris.add(screenshotUri);
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The text is the user id alone, or the user id followed by a newline, the reasons header
        // and selectedReasons, for example "id\nUser selected possible reasons:\n0. A\n".
        String userId = bundle.getUserId();
        shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                StringUtils.isNotEmpty(selectedReasons) ? userId
                        + "\n" + "User selected possible reasons:\n" + selectedReasons : userId);
        startActivityForResult(shareIntent, shootingRequestCode);
    }

    /**
     * Set in onStop and cleared in onResume; since onActivityResult runs before onResume on
     * return, it tells whether the activity was stopped while the email app was in front.
     */
    private boolean stoppedInBackground = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The finished panel appears only for the email request, and only when the activity was
        // stopped meanwhile.
        if (requestCode == shootingRequestCode && stoppedInBackground)
        {
            showFeedbackFinished();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        stoppedInBackground = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        stoppedInBackground = true;
    }

    /**
     * While scanning, back only shows a warning toast; otherwise the screen closes with a
     * slide-out matching the slide-in used by TroubleshootingSettingsActivity.
     */
    @Override
    public void onBackPressed()
    {
        if (scanning)
        {
            Alerts.showToastWithDuration(this,
                    R.string.self_debug_connecting_warning,
                    Toast.LENGTH_SHORT);
        }
        else
        {
            super.onBackPressed();
            overridePendingTransition(0, R.anim.abc_slide_out_bottom);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        AppBus.INSTANCE.unregister(this);
        settings.stop();
        // Stops any running scan and clears the connecting flag so the communicator is not left
        // scanning after the activity is gone.
        stopScanIfActive();
    }

    private void stopScanIfActive()
    {
        if (scanning)
        {
            deviceManager.stopScan();
            deviceManager.setConnecting(false);
            scanning = false;
        }
    }
}

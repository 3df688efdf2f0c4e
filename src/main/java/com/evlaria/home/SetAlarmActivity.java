/*
 * Edits the stored sunrise alarm (time, on/off, ringtone) and then pushes it to every bolt in a
 * room. Each toggle or pick writes the Sunrise through SunriseManager at once, while leaving the
 * screen or tapping light-out checks the bolt status and may start a sync. The sync sends a list
 * request to each bolt. Each bus reply then updates that bolt's DeviceStateHolder level in the
 * manager's shared map and calls syncBoltSunrise, which sends the next request or, once the
 * manager reports the round over, returns a result or offers a retry. A 20-second handler timeout
 * shows the same failure dialog, and the bus must be registered before any request goes out.
 */
package com.evlaria.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.datetimepicker.time.RadialPickerLayout;
import com.evlaria.bolt.BoltDevice;
import com.evlaria.home.models.Room;
import com.evlaria.home.models.Sunrise;
import com.squareup.otto.Subscribe;

import java.util.Calendar;
import java.util.HashMap;

import unnamed.Alerts;
import unnamed.AppBus;
import unnamed.AwsAnalyticsManager;
import unnamed.ConfirmDialog;
import unnamed.DeviceDataResponse;
import unnamed.DeviceRequestAck;
import unnamed.DeviceRequestFlags;
import unnamed.DeviceRequestOutcome;
import unnamed.DeviceRequestReply;
import unnamed.DeviceRequestResult;
import unnamed.DeviceStateHolder;
import unnamed.FlurryEventManager;
import unnamed.AppLogger;
import unnamed.PreferencesManager;
import unnamed.SunriseManager;
import unnamed.TimePickerDialog;
import unnamed.TimeUtils;

public class SetAlarmActivity extends BaseActivity implements TimePickerDialog.OnTimeSetListener, View.OnClickListener {

    /**
     * Read from the launching Intent's extras and attached to the sunrise before every save made
     * on leaving.
     */
    private Room room;
    /**
     * Assigned in loadSunrise; toggles, pickers and reply handlers all read or change it, and most
     * changes are saved straight away.
     */
    private Sunrise sunrise;
    private TextView alarmTimeView;
    private SwitchCompat alarmToggle;
    /**
     * Only its hour and minute are set; it gives the picker its starting time and feeds the time
     * label.
     */
    private Calendar alarmCalendar;
    private SwitchCompat ringtoneToggle;
    private ConfirmDialog ringtoneDialog;
    private TextView ringtoneNameView;
    private View wakeUpSoundBox;
    /**
     * Indexed by the sunrise ringtone index, so that index must fall inside the sleep_sounds
     * array; this is why loadSunrise turns -1 into 0.
     */
    private String[] ringtoneNames;
    private TextView alarmTimeModeView;
    private TextView lightOutView;
    /**
     * Set true by the light-out click and false by the toolbar exit; read only after a successful
     * sync, to add the lightOut extra.
     */
    private Boolean lightOutEnabled = false;
    /**
     * Carries the 20-second sync timeout, which syncBoltSunrise and onDestroy cancel.
     */
    private Handler handler = new Handler();

    /**
     * A pick stores the row position as the ringtone index, saves, stops any preview and closes
     * the list dialog.
     */
    ConfirmDialog.ListCallback ringtoneCallback = new ConfirmDialog.ListCallback() {
        @Override
        public boolean onSelection(ConfirmDialog dialog, View itemView, int which, CharSequence text) {
            ringtoneNameView.setText(text);
            sunrise.setRingtone(which);
            SunriseManager.getInstance().saveSunrise(sunrise);
            SunriseManager.getInstance().stopRingtone();
            ringtoneDialog.dismiss();
            return true;
        }
    };

    /**
     * Cancel stops a playing preview before dismissing; the try-out button stops the previous
     * preview and plays the currently highlighted row, with no dismiss call here.
     */
    ConfirmDialog.ButtonCallback ringtoneDialogCallback = new ConfirmDialog.ButtonCallback() {
        @Override
        public void onNegative(ConfirmDialog dialog) {
            SunriseManager.getInstance().stopRingtone();
            dialog.dismiss();
        }

        @Override
        public void onNeutral(ConfirmDialog dialog) {
            SunriseManager.getInstance().stopRingtone();
            SunriseManager.getInstance().playSound(SetAlarmActivity.this, dialog.getSelectedIndex());
        }

    };

    /**
     * Retry reruns the whole sync from the list requests; cancel saves the sunrise locally with
     * its room and returns RESULT_OK with no enable extra, so the caller gets no sunrise flag.
     */
    ConfirmDialog.ButtonCallback retryCallback = new ConfirmDialog.ButtonCallback() {
        @Override
        public void onPositive(ConfirmDialog dialog){
            showLoading();
            startSunriseSync();
        }

        @Override
        public void onNegative(ConfirmDialog dialog) {

            sunrise.setRoom(room);
            SunriseManager.getInstance().saveSunrise(sunrise);
            resetSunriseRepeatCount();
            setResult(RESULT_OK);
            AppLogger.info("sunrise_debug", sunrise.toString());
            finish();
        }
    };

    /**
     * Closes the screen without setting a result here; the sunrise was already saved before the
     * status check.
     */
    ConfirmDialog.ButtonCallback updateDialogCallback = new ConfirmDialog.ButtonCallback() {
        @Override
        public void onPositive(ConfirmDialog dialog){
            finish();
        }
    };

    /**
     * Same as the update dialog: OK only closes the screen.
     */
    ConfirmDialog.ButtonCallback noConnectDialogCallback = new ConfirmDialog.ButtonCallback() {
        @Override
        public void onPositive(ConfirmDialog dialog){ finish();}
    };

    /**
     * Without extras the screen closes at once. Views are found before loadSunrise because it
     * fills them, and the bus is registered before any sync can start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_alarm);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            room = (Room) bundle.getSerializable("com.evlaria.home.room");
            Toolbar toolbar = getToolbar();
            toolbar.setNavigationIcon(R.drawable.ic_sunrise_alarm_exit);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The exit path clears the light-out flag, so a successful sync from here
                    // returns no lightOut extra.
                    lightOutEnabled = false;

                    // Saving before the status check keeps the edits even when no sync runs.
                    sunrise.setRoom(room);
                    SunriseManager.getInstance().saveSunrise(sunrise);
                    resetSunriseRepeatCount();


                    // Status 0 shows the no-connect dialog, 2 starts the sync, and any other value
                    // shows the update dialog.
                    int checkCallback = SunriseManager.getInstance().getBoltsStatus();
                    switch (checkCallback) {
                        case 0:
                            AppLogger.info("sunrise_debug", "No connected bolts while setting");
                            showNoConnectDialog();
                            break;

                        case 2:
                            showLoading();
                            startSunriseSync();
                            break;

                        default:
                            AppLogger.debug("sunrise_debug", "sunrise not support for low version");
                            showUpdateDialog();
                            break;
                    }

                }
            });

            lightOutView = (TextView)findViewById(R.id.light_out);
            lightOutView.setOnClickListener(this);

            alarmTimeModeView = (TextView)findViewById(R.id.alarm_time_mode);

            alarmTimeView = (TextView) findViewById(R.id.alarm_time);
            alarmTimeView.setOnClickListener(this);

            // Created before loadSunrise, because updateTimeViews writes the stored time into it.
            alarmCalendar = Calendar.getInstance();

            alarmToggle = (SwitchCompat) findViewById(R.id.alarm_toggle);
            // When loadSunrise's setChecked changes the state, this listener fires as well; the
            // nested setChecked then matches and the chain stops.
            alarmToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateAlarmEnabledViews(isChecked);
                    sunrise.setEnable(isChecked);
                    SunriseManager.getInstance().saveSunrise(sunrise);
                }
            });

            // Relies on ringtoneNames and ringtoneNameView being set before loadSunrise can
            // trigger it through setChecked.
            ringtoneToggle = (SwitchCompat) findViewById(R.id.ringtone_enable_sc);
            ringtoneToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    wakeUpSoundBox.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    sunrise.setIsRingtoneEnable(isChecked);
                    ringtoneNameView.setText(ringtoneNames[sunrise.getRingtone()]);
                    SunriseManager.getInstance().saveSunrise(sunrise);
                }
            });


            // Built from the same sleep_sounds array as ringtoneNames, so a dialog row position
            // equals a ringtone index.
            ringtoneDialog = Alerts.buildListDialog(this, R.string.alert_title_choose_sound, R.string.action_confirm, R.string.action_cancel, R.string.action_try_out, R.array.sleep_sounds, ringtoneCallback, ringtoneDialogCallback);

            wakeUpSoundBox = findViewById(R.id.wake_up_sound_box);
            wakeUpSoundBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Preselects the stored ringtone each time the dialog opens.
                    ringtoneDialog.setSelectedIndex(sunrise.getRingtone());
                    ringtoneDialog.show();
                }
            });

            ringtoneNameView = (TextView)findViewById(R.id.ringtone_sound_name_tv);
            ringtoneNames = getResources().getStringArray(R.array.sleep_sounds);

            loadSunrise();

            // Registers on the bus; this must happen before startSunriseSync sends requests, or their
            // replies go unseen. onDestroy unregisters.
            registerEventBus();
            FlurryEventManager.getInstance().logEvent("m_home_set_alarm");
            AwsAnalyticsManager.getInstance().logEvent("m_home_set_alarm");

            // Shows the no-connect dialog right away when the room has no bolts.
            checkBoltsInRoom();

        } else {
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        // Cancelling the timeout keeps the failure dialog from appearing after the screen is gone;
        // unregistering stops late replies reaching it.
        handler.removeCallbacks(timeoutRunnable);
        unregisterEventBus();
        super.onDestroy();
    }

    /**
     * Writes 0 to the sunrise_repeat_times preference; called on every path that saves and leaves.
     */
    protected void resetSunriseRepeatCount() {
        PreferencesManager.getInstance().putIntIn("shared_ref", "sunrise_repeat_times", 0);
    }

    /**
     * The ringtone name is refreshed only when the ringtone is on; otherwise the row is hidden.
     */
    private void updateRingtoneViews(Sunrise snrs) {
        if (snrs.isRingtoneEnable()) {
            ringtoneToggle.setChecked(true);
            wakeUpSoundBox.setVisibility(View.VISIBLE);
            ringtoneNameView.setText(ringtoneNames[snrs.getRingtone()]);
        } else {
            ringtoneToggle.setChecked(false);
            wakeUpSoundBox.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {


            case R.id.light_out:

                // Marks the light-out path, then follows the same save and status check as the
                // toolbar exit.
                lightOutEnabled = true;

                sunrise.setRoom(room);
                SunriseManager.getInstance().saveSunrise(sunrise);
                resetSunriseRepeatCount();

                int checkCallback = SunriseManager.getInstance().getBoltsStatus();
                switch (checkCallback) {
                    case 0:
                        AppLogger.info("sunrise_debug", "No connected bolts while setting");
                        showNoConnectDialog();
                        break;

                    case 2:
                        showLoading();
                        startSunriseSync();
                        break;

                    default:
                        AppLogger.debug("sunrise_debug", "sunrise not support for low version");
                        showUpdateDialog();
                        break;
                }

                break;


            case R.id.alarm_time:

                // The picker opens at the calendar's current hour and minute.
                TimePickerDialog tpd = TimePickerDialog.newInstance(this, alarmCalendar.get(Calendar.HOUR_OF_DAY), alarmCalendar.get(Calendar.MINUTE), false);
                tpd.show(getFragmentManager(), "timePicker");

                FlurryEventManager.getInstance().logEvent("m_home_change_time");
                AwsAnalyticsManager.getInstance().logEvent("m_home_change_time");

                break;

            default:
                break;
        }
    }

    /**
     * A ringtone of -1 becomes 0 so ringtoneNames can be indexed; the change is saved only with
     * the next save.
     */
    private void loadSunrise() {
        sunrise = SunriseManager.getInstance().getOrCreateSunrise(true);
        if (sunrise.getRingtone() == -1) {
            sunrise.setRingtone(0);
        }
        updateAlarmEnabledViews(sunrise.isEnable());
        updateTimeViews(sunrise);
        updateRingtoneViews(sunrise);
    }

    private void updateAlarmEnabledViews(boolean enabled) {
        alarmToggle.setChecked(enabled);
        // A disabled alarm shows its time in the darker colour; INVISIBLE hides light-out while
        // keeping its space in the layout.
        int alarmTimeViewTextColor = R.color.white;
        if (!enabled) {
            alarmTimeViewTextColor = R.color.theme_dtp_primary_dark;
        }
        alarmTimeView.setTextColor(getResources().getColor(alarmTimeViewTextColor));
        lightOutView.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateTimeViews(Sunrise snr) {
        // Splits seconds from midnight: 27000 gives 27000/3600 = 7 hours and 1800/60 = 30 minutes,
        // so 7:30 AM.
        setCalendarTime(snr.getStartAlarmSeconds() / 3600, snr.getStartAlarmSeconds() % 3600 / 60);
        alarmTimeView.setText(TimeUtils.formatTime(alarmCalendar));
        alarmTimeModeView.setText(alarmCalendar.get(Calendar.AM_PM) == Calendar.PM ? R.string.time_mode_pm : R.string.time_mode_am);
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hour, int minute) {
        setCalendarTime(hour, minute);
        alarmTimeView.setText(TimeUtils.formatTime(alarmCalendar));
        // The hour comes from a 24-hour picker, so 12 and above is PM.
        alarmTimeModeView.setText(hour >= 12 ? R.string.time_mode_pm : R.string.time_mode_am);
        // For 6:45 this stores 24300 seconds, and the sunrise start becomes 24300 - 1800 = 22500,
        // which is 6:15.
        sunrise.setStartAlarmSeconds(hour*3600+minute*60);
        sunrise.setStartSunriseSeconds(sunrise.getStartAlarmSeconds()-30 * 60); // set sunrise 30 minutes before start_alarm
        SunriseManager.getInstance().saveSunrise(sunrise);
    }

    private void setCalendarTime(int hour, int minute) {
        alarmCalendar.set(Calendar.HOUR_OF_DAY, hour);
        alarmCalendar.set(Calendar.MINUTE, minute);
    }

    /**
     * The local Calendar shadows the field, so the picker time stays untouched. Sunday maps to 0
     * and Saturday to 6; only today's key is set and repeat is turned off.
     */
    private void setRepeatToToday() {
        Calendar alarmCalendar = Calendar.getInstance();
        int todayInWeek = alarmCalendar.get(Calendar.DAY_OF_WEEK) - 1; // DAY_OF_WEEK starts at SUNDAY (1)
        SparseArray<Boolean> weekDays = new SparseArray<>(7);
        weekDays.put(todayInWeek, true);
        sunrise.setWeekDays(weekDays);
        sunrise.setRepeat(false);
    }

    @Subscribe
    public void handleSetSchedulerSunrise(DeviceRequestOutcome outcome) {
        AppLogger.info("sunrise_debug", String.format("setSunrise on bolt:%s, result is %s.", outcome.getRequest().getName(), String.valueOf(outcome.isSuccess())));
        DeviceStateHolder holder = SunriseManager.getInstance().getBulbStates().get(outcome.getDevice());
        if (holder == null) {
            DeviceStateHolder newHolder = new DeviceStateHolder();
            newHolder.setLevel(8);
            SunriseManager.getInstance().getBulbStates().put(outcome.getDevice(), newHolder);
            AppLogger.info("sunrise_debug", String.format("setSunrise on bolt:%s is null, recreate.", outcome.getRequest().getName()));
        } else {
            if (outcome.isSuccess()) {
                holder.setLevel(7);
            } else {
                holder.setLevel(8);
            }
            SunriseManager.getInstance().getBulbStates().put(outcome.getDevice(), holder);
            syncBoltSunrise(outcome.getDevice());
        }
    }


    @Subscribe
    public void handleStopSchedulerSunrise(DeviceRequestReply reply) {
        AppLogger.info("sunrise_debug", String.format("stopSunrise on bolt:%s, result is %s.", reply.getRequest().getName(), String.valueOf(reply.isSuccess())));
        DeviceStateHolder holder = SunriseManager.getInstance().getBulbStates().get(reply.getDevice());
        if (holder == null) {
            DeviceStateHolder newHolder = new DeviceStateHolder();
            newHolder.setLevel(8);
            SunriseManager.getInstance().getBulbStates().put(reply.getDevice(), newHolder);
            AppLogger.info("sunrise_debug", String.format("stopSunrise on bolt:%s is null, recreate.", reply.getRequest().getName()));
        } else {
            if (reply.isSuccess()) {
                if (sunrise.isEnable()) {
                    holder.setLevel(2);
                } else {
                    holder.setLevel(7);
                }
            } else {
                holder.setLevel(8);
            }
            SunriseManager.getInstance().getBulbStates().put(reply.getDevice(), holder);
            syncBoltSunrise(reply.getDevice());
        }

    }



    @Subscribe
    public void handleRemoveSchedulerSunrise(DeviceRequestResult result) {
        AppLogger.info("sunrise_debug", String.format("removeSunrise on bolt:%s, result is %s.", result.getRequest().getName(), String.valueOf(result.isSuccess())));
        DeviceStateHolder holder = SunriseManager.getInstance().getBulbStates().get(result.getDevice());
        if (holder == null) {
            DeviceStateHolder newHolder = new DeviceStateHolder();
            newHolder.setLevel(8);
            SunriseManager.getInstance().getBulbStates().put(result.getDevice(), newHolder);
            AppLogger.info("sunrise_debug", String.format("removeSunrise on bolt:%s is null, recreate.", result.getRequest().getName()));
        } else {
            if (result.isSuccess()) {
                holder.setLevel(7);
            } else {
                holder.setLevel(8);
            }
            SunriseManager.getInstance().getBulbStates().put(result.getDevice(), holder);
            syncBoltSunrise(result.getDevice());
        }
    }

    @Subscribe
    public void handleUpdateSchedulerSunrise(DeviceRequestAck ack) {
        AppLogger.info("sunrise_debug", String.format("updateSunrise on bolt:%s, result is %s.", ack.getRequest().getName(), String.valueOf(ack.isSuccess())));
        DeviceStateHolder holder = SunriseManager.getInstance().getBulbStates().get(ack.getDevice());
        if (holder == null) {
            DeviceStateHolder newHolder = new DeviceStateHolder();
            newHolder.setLevel(8);
            SunriseManager.getInstance().getBulbStates().put(ack.getDevice(), newHolder);
            AppLogger.info("sunrise_debug", String.format("updateSunrise on bolt:%s is null, recreate.", ack.getRequest().getName()));
        } else {
            if (ack.isSuccess()) {
                holder.setLevel(7);
            } else {
                holder.setLevel(8);
            }
            SunriseManager.getInstance().getBulbStates().put(ack.getDevice(), holder);
            syncBoltSunrise(ack.getDevice());
        }

    }

    @Subscribe
    public void getStatusUpdateSchedulerSunrise(DeviceRequestFlags flags) {
        AppLogger.info("sunrise_debug", String.format("getStatusSunrise on bolt:%s, result is %s. isRunning is %s", flags.getRequest().getName(), String.valueOf(flags.isSuccess()), String.valueOf(flags.isRetry())));
        DeviceStateHolder holder = SunriseManager.getInstance().getBulbStates().get(flags.getDevice());
        if (holder == null) {
            DeviceStateHolder newHolder = new DeviceStateHolder();
            newHolder.setLevel(8);
            SunriseManager.getInstance().getBulbStates().put(flags.getDevice(), newHolder);
            AppLogger.info("sunrise_debug", String.format("getStatusSunrise on bolt:%s is null, recreate.", flags.getRequest().getName()));
        } else {
            if (flags.isSuccess()) {
                holder.setVisible(flags.isRetry());
                holder.setLevel(5);
            } else {
                holder.setLevel(8);
            }
            SunriseManager.getInstance().getBulbStates().put(flags.getDevice(), holder);
            syncBoltSunrise(flags.getDevice());
        }
    }

    @Subscribe
    public void getListIdSchedulerSunrise(DeviceDataResponse response) {
        DeviceStateHolder holder = SunriseManager.getInstance().getBulbStates().get(response.getDevice());
        if (holder == null) {
            DeviceStateHolder newHolder = new DeviceStateHolder();
            newHolder.setLevel(8);
            SunriseManager.getInstance().getBulbStates().put(response.getDevice(), newHolder);
            AppLogger.info("sunrise_debug", String.format("getListIdSunrise on bolt:%s is null, recreate.", response.getRequest().getName()));
        } else {
            if (response.isSuccess()) {
                // For example, an empty list with the sunrise on gives enabled true and level 6,
                // so the next step asks for status.
                if (response.getData().length == 0) {
                    holder.setEnabled(true);
                } else {
                    // now holder has sunrise enabled.
                    holder.setEnabled(false);
                }
                holder.setLevel(6);

                // sunrise is disabled and the bolt holds none, so nothing is left to do on it
                if (!sunrise.isEnable() && holder.isEnabled() ) {
                    holder.setLevel(7);
                }
            } else { // fail to getlist
                holder.setEnabled(false);
                holder.setLevel(8);
            }
            AppLogger.info("sunrise_debug", String.format("getListIdSunrise on bolt:%s, result is %s. empty is %s", response.getRequest().getName(), String.valueOf(response.isSuccess()), String.valueOf(holder.isEnabled())));
            SunriseManager.getInstance().getBulbStates().put(response.getDevice(), holder);
            syncBoltSunrise(response.getDevice());
        }
    }

    protected void registerEventBus() {
        AppBus.INSTANCE.register(this);
    }

    // Unregisters this activity from the event bus.
    private void unregisterEventBus() {
        AppBus.INSTANCE.unregister(this);
    }

    /**
     * Posted by startSunriseSync; reaching it means the manager did not report the round over
     * within 20 seconds.
     */
    final private Runnable timeoutRunnable = new Runnable() {
        public void run() {
            AppLogger.debug("sunrise_debug", "mainRunnable timeout");
            showSetFailedDialog();
        }
    };

    private void showSetFailedDialog(){
        Alerts.showAlertDialogWithTitle(this, R.string.setSunrise_Failed, R.string.setSunrise_Retry, R.string.setSunrise_Cancel, R.string.setSunrise_Info, retryCallback);
    }

    private void showUpdateDialog() { Alerts.showConfirmDialog(this, R.string.setSunrise_update_title, R.string.alert_ok, R.string.setSunrise_update_info, updateDialogCallback);
    }

    private void showNoConnectDialog() { Alerts.showConfirmDialog(this, R.string.setSunrise_noconnect_title, R.string.alert_ok, R.string.setSunrise_noconnect_info, noConnectDialogCallback);
    }

    /**
     * Reads the holder's level, its enabled flag (true when the list was empty) and its visible
     * flag (the running value from the status reply). A level outside 2, 5 and 6 sends nothing.
     */
    public void syncBoltSunrise(BoltDevice bolt) {
        int currentStatus = SunriseManager.getInstance().getBulbStates().get(bolt).getLevel();
        boolean empty = SunriseManager.getInstance().getBulbStates().get(bolt).isEnabled();
        boolean running = SunriseManager.getInstance().getBulbStates().get(bolt).isVisible();
        // 2: stopped while enabled, 5: status read, 6: list read
        switch (currentStatus) {

            case 2:
                // Level 2 follows a stop sent while the bolt was running. An empty list leads to a
                // start and a non-empty one to an update.
                if (sunrise.isEnable() && running) {
                    if (empty) {
                        SunriseManager.getInstance().startSunriseOnBolt(bolt);
                    } else {
                        SunriseManager.getInstance().updateSunriseOnBolt(bolt);
                    }
                }
                break;

            case 5:

                // On an enabled sunrise, a running bolt is stopped first, and its stop reply then
                // leads to start or update through level 2. Otherwise an empty list starts and a
                // non-empty one updates.
                if (sunrise.isEnable()) {
                    if (running) {
                        SunriseManager.getInstance().stopSunriseOnBolt(bolt);
                    } else if (empty) {
                        SunriseManager.getInstance().startSunriseOnBolt(bolt);
                    } else {
                        SunriseManager.getInstance().updateSunriseOnBolt(bolt);
                    }
                } else {
                    // On a disabled sunrise, a running bolt is stopped and an idle bolt that still
                    // holds a list entry is removed; an idle empty bolt gets nothing more.
                    if (running) {
                        SunriseManager.getInstance().stopSunriseOnBolt(bolt);
                    } else if (!empty)  {
                        SunriseManager.getInstance().removeSunriseOnBolt(bolt);
                    }
                }
                break;

            case 6:
                SunriseManager.getInstance().getStatusSunriseOnBolt(bolt);
                break;

            default:
                break;
        }

        // Checked after every reply, whatever the step. Once the manager reports
        // noBoltEndedOrStopped, the 20-second timeout is cancelled. The outcome then depends on
        // noBoltAtState7: it fails only when no bolt reached 7.
        if (SunriseManager.getInstance().noBoltEndedOrStopped()) {
            handler.removeCallbacks(timeoutRunnable);

            hideLoading();
            if (!SunriseManager.getInstance().noBoltAtState7()) {
                AppLogger.debug("sunrise_debug", "All bolts set sunrise success");
                // Success marks today as the only day, without repeat, saves, and returns
                // enable=true, plus lightOut when the light-out button began the sync.
                setRepeatToToday();
                SunriseManager.getInstance().saveSunrise(sunrise);
                Intent returnIntent = new Intent();
                returnIntent.putExtra("com.evlaria.home.sunrise.enable", true);
                if (lightOutEnabled){
                    returnIntent.putExtra("com.evlaria.home.sunrise.lightOut", true);
                }
                setResult(RESULT_OK, returnIntent);
                AppLogger.info("sunrise_debug", sunrise.toString());
                finish();
            } else {
                AppLogger.info("sunrise_debug", "All bolts set sunrise failed");
                showSetFailedDialog();
            }
        }

    }


    /**
     * Refreshes the room's bolts into the shared map, sends a list request to each one and arms
     * the 20-second timeout. An empty map shows the no-connect dialog and arms nothing.
     */
    public void startSunriseSync() {

        AppLogger.info("sunrise_debug", String.format("startSunriseSDK, sunrise status is %s.", String.valueOf(sunrise.isEnable())));

        SunriseManager.getInstance().updateRoomBolts();

        HashMap<BoltDevice,DeviceStateHolder> bulbStates = SunriseManager.getInstance().getBulbStates();

        if (bulbStates.size() != 0) {
            for (BoltDevice bolt: bulbStates.keySet()){
                SunriseManager.getInstance().getListIdSunriseOnBolt(bolt);
            }
            handler.postDelayed(timeoutRunnable, 20000);
        }
        else {
            AppLogger.info("sunrise_debug", String.format("startSunriseSDK, sunrise status is %s. No connect bolts in selected room", String.valueOf(sunrise.isEnable())));
            showNoConnectDialog();
        }
    }

    /**
     * Refreshes the room's bolts and warns at once when the room has none; the user can still edit
     * the alarm afterwards.
     */
    public void checkBoltsInRoom(){
        SunriseManager.getInstance().updateRoomBolts();
        if (SunriseManager.getInstance().getBulbStates().size() == 0) {
            showNoConnectDialog();
            AppLogger.info("sunrise_debug", "checkConnectBoltsInRoom"+", No connect bolts in selected room");
        }
    }

}

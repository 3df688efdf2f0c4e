/*
 * Drives the Bolt SDK for the app: it scans for bulbs, runs each bulb through a chained handshake,
 * keeps per-bulb state in concurrent maps, and posts every outcome to AppBus on the main thread. A
 * scan starts in startScan and ends through timer ticks: onDurationTick leads to onScanTimeout,
 * which starts the status timer, and onStatusCheck then calls finishScan. For each discovered bulb
 * the handshake runs connect, prepare, serial number, status, name, firmware B and firmware A.
 * Each SDK callback in deviceListener calls the next request, and onConnectSucceeded ends the
 * chain. The scan and OTA sessions from SessionManager hold the attempt counters, phases and logs
 * that decide retries. The same callbacks also serve requests made after connection, and in that
 * case they only update the maps and post a result event.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.VolleyError;
import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.BoltSetup;
import com.evlaria.bolt.enums.external.BoltColorMode;
import com.evlaria.bolt.enums.external.BoltDeviceActionResult;
import com.evlaria.bolt.enums.external.BoltDeviceState;
import com.evlaria.bolt.enums.external.BoltOADMode;
import com.evlaria.bolt.listener.external.BoltAdapterCallback;
import com.evlaria.bolt.struct.external.LIGHTSHOW;
import com.evlaria.bolt.struct.external.RGB;
import com.evlaria.home.core.HomeApplication;
import com.evlaria.home.models.BoltStatus;
import com.evlaria.home.models.User;
import com.evlaria.home.services.BoltReconnectService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * responsible for interacting with the BoltSDK
 */
public class BoltCommunicator implements TimerController.TickListener {
    /**
     * SDK adapter that every device command goes through. initCommunicator replaces it, and
     * startScan creates it if it is still null.
     */
    protected BoltDeviceAdapter connector;
    /**
     * Bound to the main looper, so postToApp, the delayed reconnect and the connect attempt all
     * run on the UI thread.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs three separate tick streams: duration for the scan, clock for per-device connect
     * timeouts, and rssi for the post-scan status check. All of them report back through the
     * TickListener methods of this class.
     */
    protected TimerController timer = new TimerController();
    /**
     * Scan limit in ms, compared with the elapsed time in onDurationTick. stopTimers sets it to
     * Long.MAX_VALUE so that a late tick can no longer fire a timeout.
     */
    protected long scanTimeout;
    /**
     * One limit shared by every device in connectStartTimes. The most recent startConnectTimer
     * call sets the value for all of them, and it is reset to Long.MAX_VALUE when no device is
     * being timed.
     */
    protected long connectTimeout;
    /**
     * Wall-clock ms taken when the scan timer starts. onDurationTick measures elapsed time from
     * this value.
     */
    protected long scanStartTime;
    /**
     * Taken when the status timer starts. isStatusTimedOut gives up 30000 ms after this value.
     */
    protected long statusCheckStartTime;
    /**
     * Every device reported by onDiscovered during the current scan, keyed by MAC address.
     * resetSessionMaps creates or clears it, and finishScan logs its size.
     */
    protected LinkedHashMap<String, BoltDevice> scannedDevices;
    /**
     * Key:MAC     Value:BoltDevice
     * 以OAD模式找到的
     */
    protected ConcurrentHashMap<String, BoltDevice> oadDevices = new ConcurrentHashMap<>();
    /**
     * Key:SN     Value:BoltDevice
     * 连接后的和正在连接过程中的
     */
    protected ConcurrentHashMap<String, BoltDevice> connectedDevices = new ConcurrentHashMap<>();
    /**
     * Key:MAC     Value:BoltDevice
     * 连接后的和正在连接过程中的
     */
    protected ConcurrentHashMap<String, BoltDevice> verifiedDevices = new ConcurrentHashMap<>();
    /**
     * Key:MAC     Value:BoltDeviceState2
     */
    protected ConcurrentHashMap<String, BoltDeviceState2> boltInfos = new ConcurrentHashMap<>();
    /**
     * Holds the last known state of each device removed by disconnect, keyed by MAC address.
     * finishScan passes it to the session report, and findDisconnectedBoltInfo reads from it.
     */
    protected ConcurrentHashMap<String, BoltDeviceState2> disconnectedBoltInfos = new ConcurrentHashMap<>();
    /**
     * Key:BoltDevice     Value:connect start time
     */
    protected ConcurrentHashMap<BoltDevice, Long> connectStartTimes = new ConcurrentHashMap<>();
    /**
     * Only cleared, in resetSessionMaps, in the code here.
     */
    protected ConcurrentHashMap<BoltDevice, Long> otaStartTimes = new ConcurrentHashMap<>();
    /**
     * True from beginScanning until finishScan ends the session. While it is set, startScan
     * refuses to start, and the serial-number and name requests arm a connect timer.
     */
    protected AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * Latest commanded or read state per serial number. sendPowerIfChanged compares against it,
     * restoreLastStatuses falls back on it, and the DeviceStatusUpdate events carry it.
     */
    protected Map<String, BoltStatus> boltStatuses = new HashMap<>();
    /**
     * Stores the actionType given to requestStatus for each serial number, so that RequestOutcome
     * can return it when the status arrives or fails.
     */
    protected Map<String, Integer> statusActions = new HashMap<>();
    private static BoltCommunicator instance = null;
    /**
     * DatabaseManager instance fetched once, when the singleton is built.
     */
    protected DatabaseManager sessionLog = DatabaseManager.getInstance();

    /**
     * 内部类对象，主要是搜索到bolt设备
     */
    private BoltAdapterCallback adapterCallback = new BoltAdapterCallback() {

        @Override
        public void onBluetoothStateChanged(int state) {

        }

        // Every discovery is recorded and its RSSI stored before a route is chosen. The chosen
        // route depends on scanType, which startScan sets and retry passes leave unchanged.
        @Override
        public void onDiscovered(BoltDevice device, int rssi) {
            logMessage(String.format("Bolt %s is found, rssi-%d", device.getAddress(), rssi));
            // Record the scanned device
            scannedDevices.put(device.getAddress(), device);
            onRssiDetected(device, rssi);
            // Trouble-shooting scans only list the bulbs for the UI and never connect. All other
            // modes try autoConnect on each discovery.
            if (scanType.equals("Trouble_Shooting_Scan")) {
                postToApp(new BoltDeviceSlot(device, rssi));
            } else {
                autoConnect(device);
            }
        }

        @Override
        public void onDidStopScanningUnexpectedly() {
        }
    };

    private String scanType;

    /**
     * Routes each SDK callback to one handler of this class. The route is fixed by the method each
     * callback calls, not by the callback's name; for example, onVersionRead finishes the
     * handshake through onFirmwareAReceived. Any change has to follow those calls.
     */
    private BoltDeviceListener deviceListener = new BoltDeviceListener() {


        @Override
        public void onActionResult(BoltDevice device, BoltDeviceActionResult result) {

        }

        // Connection steps chain here. CONNECTED leads to prepare, and PREPARED leads to
        // onPrepared, which asks for the serial number. Each success clears the device's connect
        // timer first, so the next request can arm a fresh one.
        @Override
        public void onStatusChanged(BoltDevice device, ConnectionStatus status) {
            if (status == ConnectionStatus.CONNECTED) {
                // Connect succeed
                logMessage(String.format("Bolt %s is connected", device.getAddress()));
                clearConnectStart(device);
                prepare(device);
            } else if (status == ConnectionStatus.PREPARED) {
                // Prepare succeed
                logMessage(String.format("Bolt %s is prepared", device.getAddress()));
                clearConnectStart(device);
                onPrepared(device);
            } else if (status == ConnectionStatus.DISCONNECTED) {
                // Disconnect
                logMessage(String.format("Bolt %s is disconnected", device.getAddress()));
                Log.d("debug_disconnect", String.format("Detected a disconnect event: %s", device.getAddress()));
                onDisconnected(device);
            } else if (status == ConnectionStatus.PREPARE_FAIL) {
                // Prepare fail
                logMessage(String.format("Bolt %s prepare fail", device.getAddress()));
                onPrepareFailed(device);
            } else if (status == ConnectionStatus.UNEXPECTDISCONNECTED) {
                // An unexpected drop during connecting is retried 500 ms later while the scan
                // session's prepare budget allows it. Once that budget is spent, the drop is
                // handled like a normal disconnect.
                if (getScanSession().canPrepare(device.getAddress())) {
                    getScanSession().incrementPrepareAttempts(device.getAddress());
                    clearConnectStart(device);
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            logMessage(String.format("Bolt %s is disconnected during connecting, retry connect", device.getAddress()));
                            connect(device);
                        }
                    }, 500L);
                } else {
                    // Disconnect
                    logMessage(String.format("Bolt %s is disconnected", device.getAddress()));
                    Log.d("debug_disconnect", String.format("Detected a disconnect event: %s", device.getAddress()));
                    onDisconnected(device);
                }
            } else {
                // Any status not tested above, for example a connect failure, ends the attempt
                // through onConnectFailed.
                onConnectFailed(device);
            }
        }

        @Override
        public void onDisconnectResult(BoltDevice device, BoltDeviceActionResult result) {
            onStatusFailed(device, result);
        }

        @Override
        public void onConnectResult(BoltDevice device, BoltDeviceActionResult result) {
            onStatusFailed(device, result);
        }

        @Override
        public void onDeviceTimedOut(BoltDevice device) {

        }

        @Override
        public void onDeviceUpdating(BoltDevice device) {
            // onDeviceUpdating leads to onSunriseRemoved, which posts a successful
            // DeviceRequestResult.
            onSunriseRemoved(device);
        }

        @Override
        public void onDeviceReady(BoltDevice device) {
            onStatusSucceeded(device);
        }

        @Override
        public void onDeviceConnecting(BoltDevice device) {

        }

        @Override
        public void onDevicePrepared(BoltDevice device) {
            Log.d("EvlariaBoltCommunicator", "onPlayLightShowSucceed");
        }

        @Override
        public void onDeviceDisconnected(BoltDevice device) {
            onStatusSucceeded(device);
        }

        @Override
        public void onDeviceIdle(BoltDevice device) {

        }

        @Override
        public void onDeviceBonded(BoltDevice device) {
            onStatusSucceeded(device);
        }

        @Override
        public void onDeviceRemoved(BoltDevice device) {
            onProximityDisabled(device);
        }

        @Override
        public void onDevicePaired(BoltDevice device) {
            onProximityEnabled(device);
        }

        @Override
        public void onDeviceReset(BoltDevice device) {
            onSunriseStopped(device);
        }

        @Override
        public void onDeviceSynced(BoltDevice device) {
            onSunriseUpdated(device);
        }

        @Override
        public void onOtaResult(BoltDevice device, BoltDeviceActionResult result) {
            onSunriseListFailed(device, result);
        }

        @Override
        public void onReadResult(BoltDevice device, BoltDeviceActionResult result) {

        }

        @Override
        public void onPrepareResult(BoltDevice device, BoltDeviceActionResult result) {
            onStatusReadFailed(device, result);
        }

        @Override
        public void onTimeoutResult(BoltDevice device, BoltDeviceActionResult result) {
            onSerialNumberFailed(device, result);
        }

        @Override
        public void onResetResult(BoltDevice device, BoltDeviceActionResult result) {
            Log.d("EvlariaBoltCommunicator", "onPlayLightShowFailed");
        }

        @Override
        public void onIdleResult(BoltDevice device, BoltDeviceActionResult result) {

        }

        @Override
        public void onBondResult(BoltDevice device, BoltDeviceActionResult result) {
            onNameFailed(device);
        }

        @Override
        public void onSyncResult(BoltDevice device, BoltDeviceActionResult result) {
            onProximityEnableFailed(device, result);
        }

        @Override
        public void onWriteResult(BoltDevice device, BoltDeviceActionResult result) {
            onProximityDisableFailed(device, result);
        }

        @Override
        public void onSubscribeResult(BoltDevice device, BoltDeviceActionResult result) {
            onSunriseSetFailed(device, result);
        }

        @Override
        public void onUnsubscribeResult(BoltDevice device, BoltDeviceActionResult result) {
            onSunriseStopFailed(device, result);
        }

        @Override
        public void onPairResult(BoltDevice device, BoltDeviceActionResult result) {
            onNameSetFailed(device);
        }

        @Override
        public void onRemoveResult(BoltDevice device, BoltDeviceActionResult result) {
            onFirmwareFailed(device, result);
        }

        @Override
        public void onUpdateResult(BoltDevice device, BoltDeviceActionResult result) {
            onStatusFailed(device, result);
        }

        @Override
        public void onNotifyResult(BoltDevice device, BoltDeviceActionResult result) {

        }

        @Override
        public void onConfigWriteResult(BoltDevice device, BoltDeviceActionResult result) {
            onSunriseUpdateFailed(device, result);
        }

        @Override
        public void onRssiReadResult(BoltDevice device, BoltDeviceActionResult result) {
            onSunriseRemoveFailed(device, result);
        }

        @Override
        public void onNameChanged(BoltDevice device, String name) {
            onNameSetSucceeded(device, name);
        }

        @Override
        public void onAddressChanged(BoltDevice boltDevice, String s) {
            onFirmwareBReceived(boltDevice, s);
        }

        // onStateUpdated only logs and clears the connect timer. It never stores the state it
        // receives.
        @Override
        public void onStateUpdated(BoltDevice boltDevice, BoltDeviceState2 boltDeviceState) {
            onAllInfoReceived(boltDevice, boltDeviceState);
        }

        // The status reply of the handshake: onStatusReceived stores the state and goes on to
        // requestName.
        @Override
        public void onStateChanged(BoltDevice boltDevice, BoltDeviceState2 boltDeviceState) {
            onStatusReceived(boltDevice, boltDeviceState);
        }

        // A serial number from the device continues the handshake in onSerialNumberSucceeded.
        @Override
        public void onSerialNumberRead(BoltDevice device, String serialNumber) {
            onSerialNumberSucceeded(device, serialNumber);
        }

        // A name from the device continues the handshake in onNameSucceeded, which asks for
        // firmware B next.
        @Override
        public void onStringRead(BoltDevice device, String name) {
            onNameSucceeded(device, name);
        }

        // The firmware A version is the last handshake step, and it can call onConnectSucceeded.
        @Override
        public void onVersionRead(BoltDevice boltDevice, String s) {
            onFirmwareAReceived(boltDevice, s);
        }

        @Override
        public void onFlagsChanged(BoltDevice device, boolean flag1, boolean flag2) {
            onSunriseStatusReceived(device, flag1, flag2);
        }

        // onFlagChanged carries the bootloader flag checked in onFirmwareOadChecked, which can
        // also complete a connection.
        @Override
        public void onFlagChanged(BoltDevice boltDevice, boolean b) {
            onFirmwareOadChecked(boltDevice, b);
        }

        // The byte from onByteNotified becomes the device's sunrise scheduler id in onSunriseSet.
        @Override
        public void onByteNotified(BoltDevice device, Byte value) {
            onSunriseSet(device, value);
        }

        @Override
        public void onFinishResult(BoltDevice device, BoltDeviceActionResult result) {
            onSunriseStatusFailed(device, result);
        }

        @Override
        public void onBytesReceived(BoltDevice boltDevice, byte[] bytes) {
            onSunriseListReceived(boltDevice, bytes);
        }

        // RSSI answers to readRssi update the stored value and are passed on to the app.
        @Override
        public void onRssiChanged(BoltDevice boltDevice, int rssi) {
            onRssiReceived(boltDevice, rssi);
        }

        @Override
        public void onErrorReported(String s) {
            logMessage(s);
        }
    };

    /**
     * OTA outcomes: SUCCESS ends the device's OTA through onOtaSucceeded, and any other result
     * goes to onOtaFailed. Progress bytes are passed on as percentages.
     */
    private BoltDeviceResultListener resultListener = new BoltDeviceResultListener() {
        @Override
        public void onResultReceived(BoltDevice device, BoltDeviceActionResult result) {
            if (result == BoltDeviceActionResult.SUCCESS) {
                onOtaSucceeded(device);
            } else {
                onOtaFailed(device, result);
            }
        }

        @Override
        public void onByteReceived(BoltDevice device, byte b) {
            onOtaProgress(device, b);
        }
    };

    /**
     * 构造函数，初始化完成SDK初始化，便于接口调用
     */
    private BoltCommunicator() {
        // SDK setup happens once, here. The connector and timer listener are created later in
        // initCommunicator.
        initSetup();
    }

    /**
     * 初始化方法，用于实例化对象
     */
    public static synchronized BoltCommunicator getInstance() {
        // getInstance calls initCommunicator on every call, so each call replaces connector with a
        // new BoltSdkProvider. ensureInstance does this only when it creates the instance.
        if (instance == null) {
            instance = new BoltCommunicator();
        }
        instance.initCommunicator();
        return instance;
    }
    /**
     * 获取BoltCommunicator的instance对象，如果没有则先初始化创建；如果有，则返回
     */
    public static synchronized BoltCommunicator ensureInstance() {
        if (instance == null) {
            instance = new BoltCommunicator();
            instance.initCommunicator();
        }
        return instance;
    }

    protected void initCommunicator() {
        // All three listeners of this class are handed to the new provider, so every SDK callback
        // comes back to this class.
        connector = new BoltSdkProvider(adapterCallback, deviceListener, resultListener);
        timer.setListener(this);
    }

    public void initSetup() {
        // The user ID is passed to the SDK only when it is not blank. The application context is
        // set on every call.
        String id = User.getCurrentUserID();
        if (StringUtils.isNotBlank(id))
            BoltSetup.setUserID(id);
        BoltSetup.setApplicationContext(HomeApplication.getAppContext());
    }

    public boolean startScan(String connMode) {
        boolean isStartScanning = false;

        // When a scan or OTA is already running, no new scan starts. BoltScanEvent is still
        // posted so the UI reacts the same way, and the method returns false.
        if (connecting.get() || getOtaSession().isActive()) {
            Log.d("EvlariaBoltCommunicator", "scan is running, skip start scanning");
            postToApp(new BoltScanEvent());
        } else {
            // Ensures the connector exists before beginScanning calls connector.onStart.
            if (connector == null) initCommunicator();

            // Order matters here. beginSession resets the scan session before scanType and the
            // session maps are reset, and beginScanning then reads the freshly reset session
            // counters.
            beginSession(connMode);
            scanType = connMode;
            resetSessionMaps();
            beginScanning(false,connMode);
            postToApp(new BoltScanEvent());
            NotificationHelper.showScanningWidget(HomeApplication.getAppContext());
            isStartScanning = true;
        }

        return isStartScanning;
    }

    /**
     * 开始扫描并启动扫描计时器
     * @param isReconnection 是否是重试整个会话
     * @param connMode 扫描模式：Manual, Background, Trouble_Shooting_Scan, Light_up, Timeout_retry
     */
    private void beginScanning(boolean isReconnection, String connMode) {
        // Starts one scan pass. It sets connecting, counts the pass, resets the per-pass connect
        // and prepare attempts, and snapshots the already connected devices so that finishScan can
        // count only the new ones. It then arms the scan timer and tells the adapter to start.
        Log.d("EvlariaBoltCommunicator", "set connecting status to be true");
            connecting.set(true);
            logMessage("start scanning...");
            getScanSession().incrementReconnectCount();
            getScanSession().clearConnectAttempts();
            getScanSession().clearPrepareAttempts();
            getScanSession().setConnectedCount(connectedDevices.size());
            getScanSession().setDeviceAddresses(connectedDevices);
            // Worked example: a first Manual scan runs 10000 ms, while a retry pass started by
            // onScanTimeout or finishScan runs 5000 ms.
            long duration = scanDuration(isReconnection, connMode);
            startScanTimer(duration);
            connector.onStart();
    }
    /**
     * 扫描时长
     */
    private long scanDuration(boolean isReconnection, String connMode) {
        // isReconnection takes priority over connMode, so every retry pass gets 5000 ms. Otherwise
        // the Manual and Trouble_Shooting_Scan literals select 10000 or 20000 ms, and any other
        // mode falls to 8000 ms.
        long duration;
        if (isReconnection) {
            duration = 5000L;
        } else if (connMode == "Manual") {
            duration = 10000L;
        } else if (connMode == "Trouble_Shooting_Scan") {
            duration = 20000L;
        } else {
            duration = 8000L;
        }
        return duration;
    }

    /**
     * Stops only the scan duration timer and the adapter scan. The connect timers keep running, so
     * handshakes already started can still finish or time out.
     */
    public void stopScan() {
        stopTimers();
        logMessage("Stop scanning");
        connector.onStop();
        postToApp(new ScanFinishedEvent());
    }

    /**
     * 断开所有已连接的bolt
     */
    public void stopAllConnections() {
        //stop all bolt
        for (String mac : connectedDevices.keySet()) {
            // connector.shouldAllowConnect is the call this class uses to drop a device's
            // connection, as in disconnect. All four device maps are then cleared in one step.
            BoltDevice connectedDevice = connectedDevices.get(mac);
            BoltDeviceState2 boltInfo = getBoltInfo(connectedDevice);
            logMessage(String.format("Stop connection of %s", boltInfo.getSerialNumber()));
            connector.shouldAllowConnect(connectedDevice);
        }
        connectedDevices.clear();
        verifiedDevices.clear();
        boltInfos.clear();
        oadDevices.clear();
    }

    /**
     * Drops the device's connection. With needSendDeleteNotify, it also removes the device from
     * connectedDevices (under its serial number, or its address when the serial is blank) and from
     * verifiedDevices. In every case the state moves from boltInfos to disconnectedBoltInfos.
     */
    public void disconnect(BoltDevice device, boolean needSendDeleteNotify) {
        BoltDeviceState2 info = getBoltInfo(device);
        logMessage(String.format("Stop connection of %s",
                StringUtils.isNotBlank(info.getSerialNumber()) ? info.getSerialNumber() : device.getAddress()));
        connector.shouldAllowConnect(device);

        // When the flag is false, the device stays in connectedDevices and verifiedDevices.
        // onDisconnected relies on this for devices still at phase 15 or 20.
        if (needSendDeleteNotify) {
            if (StringUtils.isNotBlank(info.getSerialNumber()))
                connectedDevices.remove(info.getSerialNumber());
            else
                connectedDevices.remove(info.getAddress());
            verifiedDevices.remove(info.getAddress());
        }

        boltInfos.remove(info.getAddress());
        disconnectedBoltInfos.put(info.getAddress(), info);
    }

    /**
     * First handshake step. It records phase 15, arms a 28000 ms connect timer and tells the UI
     * the device is connecting. The attempt itself is posted to the main thread.
     */
    public void connect(final BoltDevice device) {
        logMessage(String.format("Bolt %s - trying to connect", device.getAddress()));
        int phase = 15;
        setPhase(device.getAddress(), phase);
        startConnectTimer(device, 28000);
        postToApp(new IndexedBoltDevice(device, 1));// value == 1 means connecting.

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A false return means the adapter did not start the attempt, so the device fails
                // at once instead of waiting for its timeout.
                if (!connector.shouldAllowDisconnect(device)) {
                    onConnectFailed(device);
                }
            }
        });
    }

    /**
     * Second step, after CONNECTED. It records phase 20, re-arms the connect timer with 20000 ms,
     * which then applies to every timed device, and asks the adapter to prepare.
     */
    public void prepare(BoltDevice device) {
        logMessage(String.format("Bolt %s - trying to prepare", device.getAddress()));
        startConnectTimer(device, 20000);
        int phase = 20;
        setPhase(device.getAddress(), phase);
        postToApp(new IndexedBoltDevice(device, 7));
        connector.onConnected(device);
    }

    /**
     * Third step. The 15000 ms timer is armed only while a scan session is connecting, so calls
     * made outside a session get no timeout.
     */
    public void requestSerialNumber(BoltDevice device) {
        logMessage(String.format("Bolt %s - trying to get SN", device.getAddress()));
        int phase = 21;
        setPhase(device.getAddress(), phase);
        if (connecting.get()) startConnectTimer(device, 15000);
        postToApp(new IndexedBoltDevice(device, 8));
        connector.onTimeout(device);
    }

    /**
     * Name step, reached from onStatusReceived or again from onNameFailed. The timer rule is the
     * same as for the serial-number request.
     */
    public void requestName(BoltDevice device) {
        logMessage(String.format("Bolt %s - trying get name", device.getAddress()));
        int phase = 23;
        setPhase(device.getAddress(), phase);
        if (connecting.get()) startConnectTimer(device, 15000);
        postToApp(new IndexedBoltDevice(device, 9));
        connector.onPrepared(device);
    }

    /**
     * Status step. actionType is kept per serial number so the result event can report why status
     * was read. The timer is armed only while the scan session still counts the device as pending.
     */
    public void requestStatus(BoltDevice device, int actionType) {
        BoltDeviceState2 info = getBoltInfo(device);
        logMessage(String.format("Bolt %s - trying to get status", info.getSerialNumber()));
        int phase = 22;
        setPhase(device.getAddress(), phase);
        statusActions.put(info.getSerialNumber(), actionType);
        if (getScanSession().isPending(device.getAddress())) startConnectTimer(device, 15000);
        postToApp(new IndexedBoltDevice(device, 10));
        connector.onDisconnected(device);
    }

    /**
     * Firmware B step, reached after the name or after the name retries. The answer arrives in
     * onFirmwareBReceived or onFirmwareFailed.
     */
    public void requestFirmwareB(BoltDevice device) {
        logMessage(String.format("Bolt %s - trying to get fw b version", device.getAddress()));
        int phase = 24;
        setPhase(device.getAddress(), phase);
        if (getScanSession().isPending(device.getAddress())) startConnectTimer(device, 15000);
        postToApp(new IndexedBoltDevice(device, 11));
        connector.onPrepareFailed(device);
    }

    /**
     * Firmware A step, the last request of the handshake. A reply leads to onFirmwareAReceived,
     * which normally calls onConnectSucceeded.
     */
    public void requestFirmwareA(BoltDevice device) {
        logMessage(String.format("Bolt %s - trying to get fw a version", device.getAddress()));
        int phase = 26;
        setPhase(device.getAddress(), phase);
        if (getScanSession().isPending(device.getAddress())) startConnectTimer(device, 15000);
        postToApp(new IndexedBoltDevice(device, 12));
        connector.onRssiUpdated(device);
    }

    /**
     * Sets an RGB color. Cached state and the status record are updated before the command goes
     * out, so later reads and sendPowerIfChanged already see the new color and brightness.
     */
    public void setRgbColor(BoltDevice device, RGB rgb, byte brightness, int actionType) {
        if (device != null) {
            BoltDeviceState2 boltInfo = getBoltInfo(device);
            boltInfo.setBrightness(brightness);
            boltInfo.setColorMode(BoltColorMode.RGB);
            boltInfo.setColor(rgb);
            // getBoltInfo may return an object that is not in the map, so it is put back to keep
            // the change.
            boltInfos.put(boltInfo.getAddress(), boltInfo);
            // Must run before putStatus, because it compares against the previous status.
            sendPowerIfChanged(device, brightness, boltInfo);
            putStatus(boltInfo.getSerialNumber(), new BoltStatus(boltInfo.getSerialNumber(), brightness, BoltColorMode.RGB, (short) 0, rgb, actionType));
            connector.onColorSet(device, rgb, brightness);
        }
    }


    /**
     * Posts a power event only when the light switches between off and on. Worked example: a
     * stored brightness of 0 and a new 50 posts 2, a stored 30 and a new 0 posts 3, and 30 to 50
     * posts nothing. With no stored status, 2 or 3 is always posted.
     */
    protected void sendPowerIfChanged(BoltDevice device, byte brightness, BoltDeviceState2 boltInfo) {
        BoltStatus boltStatus = getStatus(boltInfo.getSerialNumber());
        if (boltStatus == null || (boltStatus.getBrightness() == 0 && brightness > 0) || (boltStatus.getBrightness() > 0 && brightness == 0)) {
            postToApp(new IndexedBoltDevice(device, brightness > 0 ? 2 : 3));
        }
    }

    /**
     * Forwards a brightness fade to the adapter without touching cached state or status.
     */
    public void setBrightnessTransition(BoltDevice device, int destBrightness, int time) {
        if (device != null) {
            connector.onProgress(device, destBrightness, time);
        }
    }

    public void syncBolt(BoltDevice device) {
        if (device != null) {
            connector.onWriteComplete(device);
        }
    }

    /**
     * Without a stored scheduler id there is nothing on the device to remove, so success is
     * reported at once and no command is sent.
     */
    public void removeSunrise(BoltDevice device) {
        if (device != null) {
            BoltDeviceState2 boltInfo = getBoltInfo(device);
            if (boltInfo.getPendingValue().equals(BoltDeviceState2.UNSET_VALUE)) {
                AppLogger.info("sunrise_debug", String.format("bolt: %s removeSchedulerSunrise, no scheduler id", boltInfo.getSerialNumber()));
                postToApp(new DeviceRequestResult(boltInfo, device, true));
            } else {
                Byte schedulerId = boltInfo.getPendingValue();
                connector.onNotify(device, schedulerId);
            }
        }
    }

    /**
     * Without a stored scheduler id the update cannot be addressed, so failure is reported at once
     * and no command is sent.
     */
    public void updateSunrise(BoltDevice device, int schedule) {
        if (device != null) {
            BoltDeviceState2 boltInfo = getBoltInfo(device);
            if (boltInfo.getPendingValue().equals(BoltDeviceState2.UNSET_VALUE)) {
                AppLogger.info("sunrise_debug", String.format("bolt: %s updateSchedulerSunrise, no scheduler id", boltInfo.getSerialNumber()));
                postToApp(new DeviceRequestAck(boltInfo, device, false));
            } else {
                Byte schedulerId = boltInfo.getPendingValue();
                connector.onNotifyIndexed(device, schedulerId, schedule);
            }
        }
    }

    /**
     * Null devices are ignored by this command and by the one-line device commands below.
     */
    public void startEffect(BoltDevice device) {
        if (device != null)
            connector.onDisconnectedUnexpectedly(device);
    }

    public void resetEffect(BoltDevice device) {
        if (device != null)
            connector.onReadComplete(device);
    }

    /**
     * Records the status as RGB with the given brightness and color before the show starts. The
     * light show itself is not stored.
     */
    public void startLightShow(BoltDevice device, LIGHTSHOW lightShow, RGB rgb, byte brightness, int actionType) {
        if (device != null) {
            BoltDeviceState2 boltInfo = getBoltInfo(device);
            logMessage(String.format("Start light show on device - %s", boltInfo.getSerialNumber()));
            putStatus(boltInfo.getSerialNumber(), new BoltStatus(boltInfo.getSerialNumber(), brightness, BoltColorMode.RGB, (short) 0, rgb, actionType));
            connector.onLightShowSet(device, lightShow);
        }
    }

    /**
     * Updates an existing status record in place, keeping its color. With no record, it builds one
     * from the cached device state.
     */
    public void setBrightness(BoltDevice device, final int brightness, int actionType) {
        if (device != null) {
            BoltDeviceState2 boltInfo = getBoltInfo(device);
            sendPowerIfChanged(device, (byte) brightness, boltInfo);
            BoltStatus boltStatus = getStatus(boltInfo.getSerialNumber());
            if (boltStatus != null) {
                boltStatus.setBrightness((byte) brightness);
                boltStatus.setActionType(actionType);
                putStatus(boltInfo.getSerialNumber(), boltStatus);
            } else
                putStatus(boltInfo.getSerialNumber(), new BoltStatus(boltInfo.getSerialNumber(), (byte) brightness, boltInfo.getColorMode(), boltInfo.getColorTemperature(), boltInfo.getRgbColor(), actionType));
            connector.onValueSet(device, brightness);
        }
    }
    /**
     * 开启近场通信
     */
    public void startProximity(BoltDevice device) {
        if (device != null) {
            connector.onOadFinished(device);
        }
    }
    /**
     * 关闭近场通信
     */
    public void stopProximity(BoltDevice device) {
        if (device != null) {
            connector.onNameFailed(device);
        }
    }

    /**
     * Color-temperature version of setRgbColor. The stored status carries the temperature and no
     * RGB color.
     */
    public void setColorTemperature(BoltDevice device, short temp, byte brightness, int actionType) {
        if (device != null) {
            BoltDeviceState2 boltInfo = getBoltInfo(device);
            boltInfo.setBrightness(brightness);
            boltInfo.setColorMode(BoltColorMode.TEMPERATURE);
            boltInfo.setColor(temp);
            boltInfos.put(boltInfo.getAddress(), boltInfo);
            sendPowerIfChanged(device, brightness, boltInfo);
            putStatus(boltInfo.getSerialNumber(), new BoltStatus(boltInfo.getSerialNumber(), brightness, BoltColorMode.TEMPERATURE, temp, null, actionType));
            connector.onBrightnessSet(device, temp, brightness);
        }
    }

    /**
     * Starts OTA on every given device with one shared image. Records are added first, and each
     * device is marked OTA phase 30 and timed for 50000 ms. The shared connect limit then becomes
     * 50000 ms for all timed devices.
     */
    public void startParallelOta(BoltDevice[] devices, final byte[] otaFile) {
        logMessage(String.format("Start parallel OTA for %d devices", devices.length));
        prepareOtaDevices(devices);

        // ImageA is the default target. The session's OAD-mode flag switches all devices to
        // ImageB.
        BoltOADMode mode = BoltOADMode.ImageA;

        if (getOtaSession().isOadMode()) {
            mode = BoltOADMode.ImageB;
        }

        for (BoltDevice device : devices) {
            setOtaPhase(device.getAddress(), 30);
            BoltDeviceState2 info = getBoltInfo(device);
            logMessage(String.format("Start OTA for %s", info.getSerialNumber()));

            startConnectTimer(device, 50000);

            // The color-temperature capability is passed to the adapter as a flag, together with
            // the same mode and file for each device.
            if (info.supportsColorTemperature()) {
                connector.onOadStarted(device, mode, true, otaFile);
            } else {
                connector.onOadStarted(device, mode, false, otaFile);
            }
        }
    }

    public void renameBolt(BoltDevice device, String newBoltName){
        BoltDeviceState2 info = getBoltInfo(device);
        String serial = info.getSerialNumber();
        logMessage(String.format("Start changing bolt-%s's name to %s", serial, newBoltName));
        connector.onMessage(device, newBoltName);
    }

    /**
     * Ends the scan pass. If nothing was found, it runs another 5000 ms pass while the session
     * allows retries; otherwise it starts the status timer, which waits for the handshakes to
     * finish.
     */
    protected void onScanTimeout() {
        logMessage("[Timer] -- Scan timeout");
        stopScan();
        getScanSession().setScannedCount(scannedDevices.size());

        // Both the retry and the give-up path increment the reconnect count, and beginScanning
        // increments it again for the new pass.
        if (getScanSession().hasNoDevices()) {
            getScanSession().incrementReconnectCount();

            if (getScanSession().canRetrySession()) {
                beginScanning(true, "Timeout_retry");
            } else {
                // No bolt answered any pass; the home screen offers to restart Bluetooth.
                postToApp(new BoltNotFoundEvent());
                startStatusTimer();
            }
        } else {
            startStatusTimer();
        }
    }
    /**
     * deviceMac未被连接,则连接
     */
    public void autoConnect(BoltDevice device) {
        // Skips devices without an address and devices the scan session already tracks as pending,
        // so repeated discovery reports start only one connection.
        if (StringUtils.isNotEmpty(device.getAddress())
                && !getScanSession().isPending(device.getAddress()))
            connect(device);
    }

    public void setEffectMode(BoltDevice device) {
        Log.d("EvlariaBoltCommunicator", String.format("Start setting bolt's effect: %s", device.getAddress()));
        connector.onEffectModeSet(device);
    }

    public void setEffect(BoltDevice device, short value1, byte value2) {
        Log.d("EvlariaBoltCommunicator", String.format("Start setting bolt's effect: %s", device.getAddress()));
        connector.onAnimationSet(device, value1, value2);
    }

    /**
     * Closes the scan session. If some devices completed and the session still allows a retry, it
     * starts another pass and returns with connecting still true. Otherwise it reports, uploads
     * the session log and notifies the UI.
     */
    protected void finishScan() {
        if(getScanSession().countCompleted() != 0) {
            getScanSession().incrementReconnectCount();

            if (getScanSession().canRetrySession()) {
                beginScanning(true, getScanSession().getConnectionMode());
                return;
            }
        }

        // The finished count taken here decides further below whether BoltFoundEvent is posted.
        getScanSession().setFinishedCount(connectedDevices.size());
        getScanSession().setRetryCount(oadDevices.size());

        // Only devices with a serial number go into the posted map, keyed by that serial number,
        // in connectedDevices iteration order.
        Map<String, BoltDeviceState2> boltInfoMap = new LinkedHashMap<String, BoltDeviceState2>();
        for (BoltDevice device: connectedDevices.values()) {
            BoltDeviceState2 info = getBoltInfo(device);

            if (StringUtils.isNotBlank(info.getSerialNumber())) {
                Log.d("EvlariaBoltCommunicator", String.format("before put into the map, %s's brightness is %d", info.getSerialNumber(), info.getBrightness()));
                boltInfoMap.put(info.getSerialNumber(), info);
            }
        }

        Log.d("EvlariaBoltCommunicator", "set connecting status to be false");
        // Cleared before the events are posted, so the UI can start a new scan as soon as it hears
        // the session ended.
        connecting.set(false);

        postToApp(new DeviceRequestMaps(null, boltInfoMap));
        getScanSession().buildReports(boltInfos, disconnectedBoltInfos);
        logMessage(String.format("Scanned %d bolts", scannedDevices.size()));
        // Counts only this session's new connections. Example: 2 devices were connected when the
        // pass began and 5 are connected now, so 3 is logged.
        logMessage(String.format("Connected %d bolts", connectedDevices.size() - getScanSession().getConnectedCount()));
        getScanSession().setEndTimestamp(TimeUtil.currentTimeSeconds());
        logMessage("Stop session");

        getScanSession().uploadSession(new Callback() {
            @Override
            public void onResponse(Object response) {
                onLogSaved((LogInsertRequest) response);
            }

            public void onLogSaved(LogInsertRequest response) {
                Log.d("EvlariaBoltCommunicator", "Create sync log successful");
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w("EvlariaBoltCommunicator", AndroidUtils.getErrorMessage(error));
            }
        });

        // Session statuses are cleared after the reports are built and uploaded, so the report
        // still includes them.
        markSessionStart();
        if (getScanSession().getFinishedCount() > 0 ) {
            postToApp(new BoltFoundEvent());
            NotificationHelper.cancelAlert(HomeApplication.getAppContext());

            // Light_up sessions put each connected bulb back to its last known color and
            // brightness once bulbs are found.
            if (getScanSession().getConnectionMode() == "Light_up") {
                AppLogger.debug("proximity", "send light up broadcasting");
                restoreLastStatuses();
            }
        }

        NotificationHelper.refreshWidget();
    }

    /**
     * Prefers the status saved by BulbManager, keeping its brightness. Otherwise it uses this
     * session's status at brightness 20 and skips bulbs with neither. Both paths send actionType
     * 5.
     */
    private void restoreLastStatuses() {
        for(BoltDeviceState2 boltInfo : boltInfos.values()) {
            BoltDevice connectedDevice = boltInfo.getDevice();

            BulbManager bulbManager = BulbManager.getInstance();
            BoltStatus boltStatus = bulbManager.getBoltStatus(boltInfo.getSerialNumber());
            if (boltStatus != null) {
                AppLogger.debug("proximity", "Found last bolt status, use it to set bolt");
                if (boltStatus.getColorMode() == BoltColorMode.RGB)
                    setRgbColor(connectedDevice, boltStatus.getRgbColor(), boltStatus.getBrightness(), 5);
                else setColorTemperature(connectedDevice, boltStatus.getColorTemperature(), boltStatus.getBrightness(), 5);
            } else {
                BoltStatus status = getStatus(boltInfo.getSerialNumber());
                if (status == null) continue;
                if (status.getColorMode() == BoltColorMode.RGB)
                    setRgbColor(connectedDevice, status.getRgbColor(), (byte) 20, 5);
                else setColorTemperature(connectedDevice, status.getColorTemperature(), (byte)20, 5);
            }
        }
    }

    /**
     * Stamps the end time and sends the OTA report. The response callbacks only log.
     */
    public void stopOta() {
        getOtaSession().setEndTime(TimeUtil.currentTimeSeconds());
        logMessage("Stop Whole OTA session");
        getOtaSession().sendReport(new Callback() {
            @Override
            public void onResponse(Object response) {
                onOtaLogSaved((OadLogRequest) response);
            }

            public void onOtaLogSaved(OadLogRequest response) {
                Log.d("EvlariaBoltCommunicator", "Create ota log successful");
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w("EvlariaBoltCommunicator", AndroidUtils.getErrorMessage(error));
            }
        });
    }

    /**
     * Called by onClockTick after the device's timer is cleared. A device in OTA phase 30 or 32
     * fails its OTA with TIME_OUT; otherwise a device still pending in the scan session is dropped
     * and marked phase 77. Other devices are left alone.
     */
    protected void onConnectTimeout(final BoltDevice device) {
        // Sync connection timeout
        if (getSessionPhase2(device.getAddress()) == 30 || getSessionPhase2(device.getAddress()) == 32) {// otaing or ota timeout
            logOtaMessage("OAD Timeout.");
            setOtaPhase(device.getAddress(), 31);// SessionPhase.OTA_FINISHED
            onOtaFailed(device, BoltDeviceActionResult.TIME_OUT);
        } else if (getScanSession().isPending(device.getAddress())) {
            logMessage(String.format("Connect bolt: %s failed! Time out!", getBoltInfo(device).getAddress()));
            setSessionPhase(device.getAddress(), 20);
            // Stop connection
            disconnect(device, true);
            setPhase(device.getAddress(), 77);
            postToApp(new IndexedBoltDevice(device, 0));// value == 0 disconnected.
        }
    }


    /**
     * Called at the start of a scan. scannedDevices is created on first use, so it stays null
     * until the first startScan.
     */
    protected void resetSessionMaps() {
        if(scannedDevices != null) {
            if(!scannedDevices.isEmpty()) scannedDevices.clear();
        } else {
            scannedDevices = new LinkedHashMap<String, BoltDevice>();
        }

        disconnectedBoltInfos.clear();
        connectStartTimes.clear();
        otaStartTimes.clear();
    }

    /**
     * Restarts the scan clock. The duration stream then calls onDurationTick until stopTimers
     * runs.
     */
    private void startScanTimer(long timeout) {
        scanStartTime = Calendar.getInstance().getTimeInMillis();
        logMessage(String.format("[Timer] - Scan Start - %ds",timeout/1000));
        setScanTimeout(timeout);
        timer.startDuration();
    }


    /**
     * Each call restarts this device's timer and also resets the shared connectTimeout. Example: a
     * device armed with 28000 ms and then another armed with 15000 ms both time out after 15000
     * ms.
     */
    private void startConnectTimer(BoltDevice device, long timeout) {
        long connectStartTime = Calendar.getInstance().getTimeInMillis();
        connectStartTimes.put(device, connectStartTime);
        logMessage(String.format("[Timer] - Start - %ds",timeout/1000));
        setConnectTimeout(timeout);
        timer.startClock();
    }

    /**
     * The status timer ends in onStatusCheck, after all pending connections finish or 30000 ms
     * pass.
     */
    private void startStatusTimer() {
        statusCheckStartTime = TimeUtils.now();
        logMessage(String.format("[Connection Status Checking Timer] - Start - %ds",statusCheckStartTime/1000));
        timer.startRssi();
    }

    /**
     * Restarts the device's timer without changing connectTimeout or starting the clock. OTA
     * progress uses it so the timeout counts from the last progress report.
     */
    private void markConnectStart(BoltDevice device) {
        long connectStartTime = Calendar.getInstance().getTimeInMillis();
        connectStartTimes.put(device, connectStartTime);
    }

    /**
     * Removing a device may leave no timed devices; in that case the clock stops and the limit
     * goes back to Long.MAX_VALUE.
     */
    private void clearConnectStart(BoltDevice device) {
        connectStartTimes.remove(device);
        stopConnectTimerIfIdle();
    }

    private void stopConnectTimerIfIdle() {
        if (connectStartTimes.size() == 0) {
            setConnectTimeout(Long.MAX_VALUE);
            timer.stopClock();
        }
    }

    /**
     * Marks phase 40 and returns whether the adapter accepted the read. The value itself arrives
     * later in onRssiReceived.
     */
    public boolean readRssi(BoltDevice device) {
        BoltDeviceState2 info = getBoltInfo(device);
        int phase = 40;
        setPhase(device.getAddress(), phase);
        boolean status = connector.shouldRetry(device);
        logMessage(String.format("Start reading device - %s rssi, result is %s", info.getSerialNumber(), String.valueOf(status)));
        return status;
    }

    /**
     * Stores the scan RSSI only for devices that are not pending in the scan session, so a
     * handshake in progress keeps its own state.
     */
    protected void onRssiDetected(BoltDevice device, int rssi) {
        if (!getScanSession().isPending(device.getAddress())) {
            BoltDeviceState2 info = getBoltInfo(device);
            if (info == null) {
                info = new BoltDeviceState2(device);
            }
            // Update rssi
            info.setSequence(rssi);
            // Put rssi for data sync
            boltInfos.put(device.getAddress(), info);
        }
    }

    /**
     * The CONNECTION has been prepared.
     */
    protected void onPrepared(final BoltDevice device) {
        // Start of the data steps; the serial number always comes first.
        requestSerialNumber(device);
    }

    /**
     * A pending device in OAD state may have firmware that cannot report a serial number. It is
     * still registered as connected under its address and marked finished (66). Any other pending
     * device is dropped and fails.
     */
    protected void onSerialNumberFailed(final BoltDevice device, BoltDeviceActionResult result) {
        logMessage(String.format("Bolt %s - get SN failed, error: %s", device.getAddress(), result.name()));
        if (getScanSession().isPending(device.getAddress())) {
            if (device.getState() == BoltDeviceState.OAD) {
                logMessage(String.format("Find OAD mode bolt %s, but can't get serial number because of the low version of fw", device.getAddress()));
                oadDevices.put(device.getAddress(), device);
                registerConnected(device);
                setPhase(device.getAddress(), 66);
            } else {
                disconnect(device, true);
                setSessionPhase(device.getAddress(), 34);
                onConnectFailed(device);
            }

        } else {
            // Outside a scan, the failure is only reported to the UI.
            postToApp(new BoltDisableEvent(device, false));
        }
    }

    /**
     * Stores the serial number. A pending device in OAD state is recorded under its address and
     * finished without further reads; other pending devices go on to the status request.
     */
    protected void onSerialNumberSucceeded(final BoltDevice device, String serialNumber) {
        logMessage(String.format("Bolt %s - get SN succeed: %s", device.getAddress(), serialNumber));
        BoltDeviceState2 info = getBoltInfo(device);
        info.setSerialNumber(serialNumber);
        info.setDevice(device);
        boltInfos.put(device.getAddress(), info);

        if (getScanSession().isPending(device.getAddress())) {
            clearConnectStart(device);
            if (device.getState() == BoltDeviceState.OAD) {
                logMessage(String.format("Find OAD mode bolt %s", device.getAddress()));
                oadDevices.put(device.getAddress(), device);
                connectedDevices.put(device.getAddress(), device);
                verifiedDevices.put(device.getAddress(), device);
                setPhase(device.getAddress(), 66);
            } else {
                requestStatus(device, 0);
            }

        } else {
            // Outside a scan, the device is registered under its serial number and the UI is told
            // it succeeded.
            connectedDevices.put(serialNumber, device);
            verifiedDevices.put(device.getAddress(), device);
            postToApp(new BoltDisableEvent(device, true));
        }
    }

    /**
     * A failed name read does not end the handshake. Once canReconnect2 allows it, the name is
     * skipped for firmware B; until then the attempt is counted and the name is requested again.
     */
    protected void onNameFailed(BoltDevice device) {
        logMessage(String.format("Bolt %s - get name failed!", device.getAddress()));
        if (getScanSession().isPending(device.getAddress())) {

            clearConnectStart(device);

            if (getScanSession().canReconnect2()) {
                requestFirmwareB(device);
            } else {
                getScanSession().incrementBondAttempts2(true);
                requestName(device);
            }
        } else {
            postToApp(new BoltEnabledResult(device, false));
        }
    }

    /**
     * Stores the name and continues to firmware B. An empty name is logged as "null".
     */
    protected void onNameSucceeded(BoltDevice device, String name) {
        BoltDeviceState2 info = getBoltInfo(device);
        info.setName(name);
        info.setDevice(device);
        String deviceName = StringUtils.isEmpty(info.getName()) ? "null" : info.getName();
        logMessage(String.format("Bolt %s - get name succeed: %s", device.getAddress(), deviceName));
        boltInfos.put(device.getAddress(), info);

        if (getScanSession().isPending(device.getAddress())) {
            clearConnectStart(device);
            requestFirmwareB(device);
        } else {
            connectedDevices.put(info.getSerialNumber(), device);
            verifiedDevices.put(device.getAddress(), device);
            postToApp(new BoltEnabledResult(device, true));
        }
    }

    /**
     * Setting the bulb name failed
     */
    protected void onNameSetFailed(BoltDevice device) {
        // Only logged; no event is posted for a rename failure.
        logMessage(String.format("Setting bolt: sn-%s name failed!", getBoltInfo(device).getSerialNumber()));
    }

    /**
     * Setting the bulb name succeeded
     */
    protected void onNameSetSucceeded(BoltDevice device, String newName) {
        // Updates the cached name and tells the UI the new name for this serial number.
        BoltDeviceState2 info = getBoltInfo(device);
        info.setName(newName);
        boltInfos.put(info.getAddress(), info);
        logMessage(String.format("Setting bolt: sn-%s name success!", info.getSerialNumber()));
        postToApp(new StringPair(newName, info.getSerialNumber()));
    }

    /**
     * Called when all information of the bulb was received
     * */
    protected void onAllInfoReceived(BoltDevice device, BoltDeviceState2 deviceState) {
        // Only clears the connect timer. The state passed in is not stored.
        logMessage(String.format("Getting bolt all info: mac-%s status success!", device.getAddress()));
        clearConnectStart(device);
    }

    /**
     * Status success and failure both clear the timer and post the status last stored for the
     * serial number, differing only in the success flag.
     */
    protected void onStatusSucceeded(BoltDevice device) {
        BoltDeviceState2 info = getBoltInfo(device);
        clearConnectStart(device);
        postToApp(new DeviceStatusUpdate(info, device, true, boltStatuses.get(info.getSerialNumber())));
    }

    protected void onStatusFailed(BoltDevice device, BoltDeviceActionResult result) {
        BoltDeviceState2 info = getBoltInfo(device);
        clearConnectStart(device);
        postToApp(new DeviceStatusUpdate(info, device, false, boltStatuses.get(info.getSerialNumber())));
    }

    /**
     * Keeps the scheduler id the device assigned, so removeSunrise and updateSunrise can address
     * the schedule later.
     */
    protected void onSunriseSet(BoltDevice device, Byte schedulerId) {
        BoltDeviceState2 info = getBoltInfo(device);
        info.setPendingValue(schedulerId);
        AppLogger.info("sunrise_debug", String.format("bolt: %s SetSchedulerSunriseSuccess", info.getSerialNumber()));
        postToApp(new DeviceRequestOutcome(info, device, true));
    }

    /**
     * Resets the id to UNSET_VALUE, so later remove or update calls short-cut without a device
     * command.
     */
    protected void onSunriseSetFailed(BoltDevice device, BoltDeviceActionResult result) {
        BoltDeviceState2 info = getBoltInfo(device);
        info.setPendingValue(BoltDeviceState2.UNSET_VALUE);
        AppLogger.info("sunrise_debug", String.format("bolt: %s SetSchedulerSunriseFailed, error: %s ", info.getSerialNumber(), result.name()));
        postToApp(new DeviceRequestOutcome(info, device, false));
    }

    protected void onSunriseStopped(BoltDevice device) {
        BoltDeviceState2 info = getBoltInfo(device);
        AppLogger.info("sunrise_debug", String.format("bolt: %s StopSchedulerSunriseSuccess", info.getSerialNumber()));
        postToApp(new DeviceRequestReply(info, device, true));
    }

    protected void onSunriseStopFailed(BoltDevice device, BoltDeviceActionResult result) {
        BoltDeviceState2 info = getBoltInfo(device);
        AppLogger.info("sunrise_debug", String.format("bolt: %s StopSchedulerSunriseFailed, error: %s ", info.getSerialNumber(), result.name()));

        // While canReconnect allows, each failure is counted and the device is re-synced instead of
        // reporting. Failure is posted only when retries run out.
        if (getScanSession().canReconnect(device.getAddress())) {
            getScanSession().incrementPendingAttempts(device.getAddress());
            syncBolt(device);
        } else {
            postToApp(new DeviceRequestReply(info, device, false));
        }
    }

    protected void onSunriseRemoved(BoltDevice device) {
        BoltDeviceState2 info = getBoltInfo(device);
        AppLogger.info("sunrise_debug", String.format("bolt: %s RemoveSchedulerSunriseSuccess", info.getSerialNumber()));
        postToApp(new DeviceRequestResult(info, device, true));
    }

    protected void onSunriseRemoveFailed(BoltDevice device, BoltDeviceActionResult result) {
        BoltDeviceState2 info = getBoltInfo(device);
        AppLogger.info("sunrise_debug", String.format("bolt: %s RemoveSchedulerSunriseFailed, error: %s ", info.getSerialNumber(), result.name()));
        postToApp(new DeviceRequestResult(info, device, false));
    }

    protected void onSunriseUpdated(BoltDevice device) {
        BoltDeviceState2 info = getBoltInfo(device);
        AppLogger.info("sunrise_debug", String.format("bolt: %s UpdateSchedulerSunriseSuccess", info.getSerialNumber()));
        postToApp(new DeviceRequestAck(info, device, true));
    }

    protected void onSunriseUpdateFailed(BoltDevice device, BoltDeviceActionResult result) {
        BoltDeviceState2 info = getBoltInfo(device);
        AppLogger.info("sunrise_debug", String.format("bolt: %s UpdateSchedulerSunriseFailed, error: %s ", info.getSerialNumber(), result.name()));
        postToApp(new DeviceRequestAck(info, device, false));
    }

    /**
     * Adopts the first listed schedule id only when none is stored and the list is not empty.
     * Example: bytes {3, 7} with no stored id stores 3.
     */
    protected void onSunriseListReceived(BoltDevice device, byte[] bytes) {
        BoltDeviceState2 info = getBoltInfo(device);
        AppLogger.info("sunrise_debug", String.format("bolt: %s GetListSchedulerSunriseSuccess", info.getSerialNumber()));
        if (bytes.length != 0 && info.getPendingValue().equals(BoltDeviceState2.UNSET_VALUE)) {
            info.setPendingValue(bytes[0]);
            AppLogger.info("sunrise_debug", String.format("bolt: %s GetListSchedulerSunriseSuccess, store ID is default, update to %s", info.getSerialNumber(), String.valueOf(bytes[0])));
        }
        postToApp(new DeviceDataResponse(info, device, true, bytes));
    }

    protected void onSunriseListFailed(BoltDevice device, BoltDeviceActionResult result) {
        BoltDeviceState2 info = getBoltInfo(device);
        AppLogger.info("sunrise_debug", String.format("bolt: %s GetListSchedulerSunriseFailed, error: %s ", info.getSerialNumber(), result.name()));
        postToApp(new DeviceDataResponse(info, device, false, null));
    }

    /**
     * Passes on both flags as given, with success true.
     */
    protected void onSunriseStatusReceived(BoltDevice device, boolean isActive, boolean exists) {
        BoltDeviceState2 info = getBoltInfo(device);
        AppLogger.info("sunrise_debug", String.format("bolt: %s GetSchedulerSunriseStatusSuccess", info.getSerialNumber()));
        postToApp(new DeviceRequestFlags(info, device, true, isActive, exists));
    }

    /**
     * While canBond allows it, each failure is counted and the request is resent through
     * resetEffect. A failure with both flags false is posted only after that.
     */
    protected void onSunriseStatusFailed(BoltDevice device, BoltDeviceActionResult result) {
        BoltDeviceState2 info = getBoltInfo(device);
        AppLogger.info("sunrise_debug", String.format("bolt: %s GetSchedulerSunriseStatusFailed, error: %s ", info.getSerialNumber(), result.name()));

        if (getScanSession().canBond(device.getAddress())) {
            getScanSession().incrementBondAttempts(device.getAddress());
            resetEffect(device);
        } else {
            postToApp(new DeviceRequestFlags(info, device, false, false, false));
        }
    }

    /**
     * The state from the SDK replaces the cached one. The serial number and RSSI are copied over
     * first, so that neither is lost.
     */
    protected void onStatusReceived(BoltDevice device, BoltDeviceState2 state) {
        logMessage(String.format("Bolt %s - get status succeed: %s, brightness: %d", state.getAddress(), state.getSerialNumber(), state.getBrightness()));
        BoltDeviceState2 info = getBoltInfo(device);
        state.setSerialNumber(info.getSerialNumber());
        state.setSequence(info.getSequence());
        boltInfos.put(device.getAddress(), state);
        // During the handshake the read state also seeds the status record with actionType 2. The
        // chain then moves on to the name.
        if (getScanSession().isPending(device.getAddress())) {
            // Bolt is still trying to connect
            putStatus(state.getSerialNumber(), new BoltStatus(state.getSerialNumber(), state.getBrightness(), state.getColorMode(), state.getColorTemperature(), state.getRgbColor(), 2));
            clearConnectStart(device);
            requestName(device);
        } else {
            // Outside a scan, the device is re-registered and the result goes to the requester
            // with its stored actionType.
            connectedDevices.put(state.getSerialNumber(), device);
            verifiedDevices.put(device.getAddress(), device);
            postToApp(new RequestOutcome(state, true, statusActions.get(state.getSerialNumber())));
        }
    }

    private void putStatus(String serialNumber, BoltStatus status) {
        boltStatuses.put(serialNumber, status);
    }

    /**
     * A status failure during the handshake drops the device. Outside a scan, the requester gets a
     * failed RequestOutcome.
     */
    protected void onStatusReadFailed(BoltDevice device, BoltDeviceActionResult result) {
        BoltDeviceState2 info = getBoltInfo(device);
        logMessage(String.format("Bolt %s - get status failed! error: %s", device.getAddress(), result.name()));
        if (getScanSession().isPending(device.getAddress())) {

            disconnect(device, true);
            setSessionPhase(device.getAddress(), 31);
            onConnectFailed(device);// connection connect failed

        } else {
            postToApp(new RequestOutcome(info, false, statusActions.get(info.getSerialNumber())));
        }
    }

    /**
     * Firmware B arrives here. A pending device goes on to firmware A only if its serial number is
     * known; otherwise it goes to the failure path, which drops it.
     */
    protected void onFirmwareBReceived(BoltDevice device, String version) {
        BoltDeviceState2 info = getBoltInfo(device);
        info.setImageBFirmwareVersion(version);
        info.setDevice(device);
        logMessage(String.format("Bolt %s - get fw success: %s.", device.getAddress(), version));
        boltInfos.put(device.getAddress(), info);

        if (getScanSession().isPending(device.getAddress())) {
            clearConnectStart(device);
            if (StringUtils.isNotBlank(info.getSerialNumber())) requestFirmwareA(device);
            else onFirmwareFailed(device, null);
        } else {
            connectedDevices.put(info.getSerialNumber(), device);
            verifiedDevices.put(device.getAddress(), device);
            postToApp(new BoltStateChange(device, true));
        }
    }

    /**
     * Firmware A ends the handshake: with a serial number the connection succeeds, without one it
     * is handled as a non-bootloader firmware check. The flag is cleared first.
     */
    protected void onFirmwareAReceived(BoltDevice device, String version) {
        BoltDeviceState2 info = getBoltInfo(device);
        info.setFlagged(false);
        info.setImageAFirmwareVersion(version);
        info.setDevice(device);
        logMessage(String.format("Bolt %s - get fw A success: %s.", device.getAddress(), version));
        boltInfos.put(device.getAddress(), info);

        if (getScanSession().isPending(device.getAddress())) {
            if (StringUtils.isNotBlank(info.getSerialNumber())) {
                clearConnectStart(device);
                onConnectSucceeded(device);
            } else {
                onFirmwareOadChecked(device, false);
            }
        } else {
            connectedDevices.put(info.getSerialNumber(), device);
            verifiedDevices.put(device.getAddress(), device);
            postToApp(new DeviceWithFlag(device, true));
        }
    }

    /**
     * Stores the new RSSI and posts the updated state.
     */
    protected void onRssiReceived(BoltDevice device, int rssi) {
        BoltDeviceState2 info = getBoltInfo(device);
        logMessage(String.format("Bolt %s - get rssi success! value is %d", device.getAddress(), rssi));
        info.setSequence(rssi);
        boltInfos.put(device.getAddress(), info);
        postToApp(new RequestHolder(info));
    }

    /**
     * Proximity failures post RetryRequest with 2 for disable or 1 for enable. Successes are only
     * logged.
     */
    private void onProximityDisableFailed(BoltDevice device, BoltDeviceActionResult result) {
        BoltDeviceState2 info = getBoltInfo(device);
        logMessage(String.format("Disable bolt: sn-%s proximity failed! Result:%s", info.getSerialNumber(), result == null ? "" : result.name()));
        postToApp(new RetryRequest(info, 2, false));
    }

    private void onProximityDisabled(BoltDevice device) {
        BoltDeviceState2 info = getBoltInfo(device);
        logMessage(String.format("Disable bolt: sn-%s proximity success!", info.getSerialNumber()));
    }

    private void onProximityEnableFailed(BoltDevice device, BoltDeviceActionResult result) {
        BoltDeviceState2 info = getBoltInfo(device);
        logMessage(String.format("Enable bolt: sn-%s proximity failed! Result:%s", info.getSerialNumber(), result == null ? "" : result.name()));
        postToApp(new RetryRequest(info, 1, false));
    }

    private void onProximityEnabled(BoltDevice device) {
        BoltDeviceState2 info = getBoltInfo(device);
        logMessage(String.format("Enable bolt: sn-%s proximity success!", info.getSerialNumber()));
    }

    /**
     * Any firmware read failure falls back to firmware A when the serial number is known.
     * Otherwise the device is dropped and fails.
     */
    protected void onFirmwareFailed(BoltDevice device, BoltDeviceActionResult result) {
        logMessage(String.format("Bolt %s - get fw failed! error: %s", device.getAddress(), result != null ? result.toString() : ""));
        if (getScanSession().isPending(device.getAddress())) {

            clearConnectStart(device);

            BoltDeviceState2 info = getBoltInfo(device);
            if (StringUtils.isNotBlank(info.getSerialNumber())) requestFirmwareA(device);
            else {
                disconnect(device, true);
                setSessionPhase(device.getAddress(), 35);
                onConnectFailed(device);// connection fail
            }
        } else {
            postToApp(new BoltStateChange(device, false));
        }
    }

    /**
     * A bootloader result marks the state completed and stores it. The flag follows whether the
     * adapter's description equals UNSUPPORTED.
     */
    protected void onFirmwareOadChecked(BoltDevice device, boolean isBootloader) {
        logMessage(String.format("Bolt %s - get fw failed! is OAD: %s", device.getAddress(), String.valueOf(isBootloader)));
        BoltDeviceState2 info = getBoltInfo(device);

        if (isBootloader) {
            info.setCompleted(true);
            info.setDevice(device);
            boltInfos.put(device.getAddress(), info);
        }

        if (connector.getDescription() != null && connector.getDescription().equals(BoltDeviceActionResult.UNSUPPORTED.toString())) {
            info.setFlagged(true);
        } else {
            info.setFlagged(false);
        }

        // A pending device with a serial number still completes the connection; without one it is
        // dropped and fails.
        if (getScanSession().isPending(device.getAddress())) {
            clearConnectStart(device);
            if (StringUtils.isNotBlank(info.getSerialNumber())) {
                onConnectSucceeded(device);
            } else {
                disconnect(device, true);
                setSessionPhase(device.getAddress(), 36);
                onConnectFailed(device);// connection fail
            }
        } else {
            postToApp(new DeviceWithFlag(device, false));
        }
    }

    /**
     * Final success step: it clears the timer, registers the device and marks it finished (66).
     */
    protected void onConnectSucceeded(final BoltDevice device) {
        logMessage(String.format("Bolt %s - CONNECTION succeed!", device.getAddress()));
        clearConnectStart(device);
        registerConnected(device);
        int phase = 66;// Finished
        setPhase(device.getAddress(), phase);
    }

    /**
     * Registers the device under its serial number, or under its address when the serial is blank.
     * It also adds it to verifiedDevices and boltInfos, then posts 4.
     */
    private void registerConnected(final BoltDevice device) {
        BoltDeviceState2 info = getBoltInfo(device);
        info.setDevice(device);

        if (StringUtils.isBlank(info.getSerialNumber()))
            connectedDevices.put(device.getAddress(), device);
        else
            connectedDevices.put(info.getSerialNumber(), device);

        verifiedDevices.put(device.getAddress(), device);
        boltInfos.put(device.getAddress(), info);
        postToApp(new IndexedBoltDevice(device, 4));
    }

    /**
     * Logs analytics, clears the timer, tells the UI the device is disconnected and marks it phase
     * 77. It does not drop the connection itself; callers do that when needed.
     */
    protected void onConnectFailed(BoltDevice device) {
        AwsAnalyticsManager.getInstance().logEvent("m_home_event_connect_bulb_disconnected");
        FlurryEventManager.getInstance().logEvent("m_home_event_connect_bulb_disconnected");
        logMessage(String.format("Bolt %s - CONNECTION failed!", device.getAddress()));
        clearConnectStart(device);
        postToApp(new IndexedBoltDevice(device, 0));// value == 0 disconnected.
        int phase = 77;// Disconnected
        setPhase(device.getAddress(), phase);
    }

    /**
     * On OTA progress.
     *
     * @param progress the progress
     */
    protected void onOtaProgress(BoltDevice device, int progress) {
        // The timer start is moved to now, so only stalled progress times out, and the OTA phase
        // becomes 32.
        markConnectStart(device);
        setOtaPhase(device.getAddress(), 32);//OTA_PROGRESS
        logMessage(String.format("OTA for bolt %s is in progress %d", device.getAddress(), progress));
        postToApp(new BoltDeviceRank(device, 0, progress));
    }

    /**
     * Indicate that the OTA has succeeded.
     */
    protected void onOtaSucceeded(BoltDevice device) {
        // Posts 100 percent before the record is closed. The session end is checked last, so the
        // device whose OTA ends the session triggers the final event.
        postToApp(new BoltDeviceRank(device, 0, 100));
        clearConnectStart(device);
        getBoltInfo(device);
        setOtaPhase(device.getAddress(), 31);//OTA_FINISHED
        reportOtaResult(true, device, 0);
        logOtaMessage(String.format("OTA for bolt %s is succeeded", device.getAddress()));
        finishOtaSession();
    }

    /**
     * Acts only once the OTA session is no longer active. A prepare error posts 3 after a 2000 ms
     * delay; otherwise 2 is posted. In both cases the stored error codes are cleared.
     */
    private void finishOtaSession() {
        if (!getOtaSession().isActive()) {
            if (getOtaSession().hasPrepareError()) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BoltDeviceRank deviceRank = new BoltDeviceRank(null, 3);
                        AppBus.INSTANCE.post(deviceRank);// value == 3 means oad prepare error.
                    }
                }, 2000L);
            } else {
                postToApp(new BoltDeviceRank(null, 2));// value == 2 means the OTA session finished.
            }

            getOtaSession().clearErrorCodes();
        }
    }

    /**
     * Indicate that the OTA has failed.
     */
    protected void onOtaFailed(BoltDevice device, BoltDeviceActionResult result) {
        // A failed device is recorded with the result's ordinal as its error code and then
        // dropped.
        clearConnectStart(device);
        reportOtaResult(false, device, result.ordinal());
        logOtaMessage(String.format("OTA for bolt %s is failed, reason is %s", device.getAddress(), result.name()));
        setOtaPhase(device.getAddress(), 31);//OTA_FINISHED
        disconnect(device, true);
        finishOtaSession();
    }

    /**
     * The record keeps the device's cached RSSI alongside the outcome.
     */
    protected void reportOtaResult(boolean isSuccess, BoltDevice device, int errorCode) {
        BoltDeviceState2 info = getBoltInfo(device);
        getOtaSession().updateRecord(device.getAddress(), isSuccess, info.getSequence(), errorCode);
        getOtaSession().finishRecord(info);
    }

    protected void onDisconnected(BoltDevice device) {
        // Phase 15 or 20 means the device was still connecting. It keeps its place in
        // connectedDevices; later devices are removed, and their status is saved to BulbManager
        // first.
        int phase = getSessionPhase(device.getAddress());
        //Update device list
        if (phase == 15/*TRYING_TO_CONNECT*/ || phase == 20/*CONNECTED*/) {
            disconnect(device, false);
        } else {
            BoltDeviceState2 info = boltInfos.get(device.getAddress());
            if (info != null) {
                BulbManager bulbManager = BulbManager.getInstance();
                bulbManager.saveBoltStatus(getStatus(info.getSerialNumber()));
            }
            disconnect(device, true);
        }
        // While the scan session is still waiting on this device and no OTA runs, a disconnect
        // counts as a connect failure. Otherwise the branch is picked by OTA phase: 31 just logs,
        // 30 or 32 fails the OTA, and OTA state 40 just logs. Anything else fails the device and
        // starts BoltReconnectService, whose Background scans back off; startScan skips them while
        // connecting or an OTA is active.
        if (getScanSession().isPending(device.getAddress()) && !getOtaSession().isActive()) {
            // Connection disconnect
            AwsAnalyticsManager.getInstance().logEvent("m_home_bolt_error_connection_fail_fw");
            FlurryEventManager.getInstance().logEvent("m_home_bolt_error_connection_fail_fw");
            onConnectFailed(device);
        } else {
            postToApp(new IndexedBoltDevice(device, 0));// value == 0 disconnected.

            if (getSessionPhase2(device.getAddress()) == 31) {//OTA_FINISHED
                logOtaMessage("disconnected when otaing, ota finished");
            } else if (getSessionPhase2(device.getAddress()) == 30/*OTA_CONNECTING*/
                    || getSessionPhase2(device.getAddress()) == 32/*OTA_PROGRESS*/) {
                onOtaFailed(device, BoltDeviceActionResult.FAILED);
            } else if (getOtaState() == 40) {
                logOtaMessage("Disconnect on rssi detecting");
            } else {
                logOtaMessage("Disconnect on unexpecting reason, rescanning");
                onConnectFailed(device);
                HomeApplication.getAppContext().startService(
                        new Intent(HomeApplication.getAppContext(), BoltReconnectService.class));
            }

            AwsAnalyticsManager.getInstance().logEvent("m_home_event_connect_bulb_disconnected");
            FlurryEventManager.getInstance().logEvent("m_home_event_connect_bulb_disconnected");
        }
        NotificationHelper.refreshWidget();
    }

    protected void onPrepareFailed(BoltDevice device) {
        if (getScanSession().canConnect(device.getAddress())) {
            getScanSession().incrementConnectAttempts(device.getAddress());
            prepare(device);
        } else {
            disconnect(device, false);
            setSessionPhase(device.getAddress(), 30);
            onConnectFailed(device);
        }
    }

    protected synchronized void setScanTimeout(long timeout) {
        scanTimeout = timeout;
    }

    protected synchronized void setConnectTimeout(long timeout) {
        connectTimeout = timeout;
    }

    @Override
    public void onClockTick(long currentTimeMills) {
        long connectStartTime;

        for(BoltDevice device : connectStartTimes.keySet()) {
            if(connectStartTimes.get(device) != null) {
                connectStartTime = connectStartTimes.get(device);
            } else {
                // A device without a start time is given the current time, so it starts counting
                // from this tick.
                connectStartTime = Calendar.getInstance().getTimeInMillis();
                connectStartTimes.put(device, connectStartTime);
            }

            if (currentTimeMills - connectStartTime > connectTimeout) {
                logMessage(String.format("[Timer] -- Timeout for bolt:%s", device.getAddress()));
                // Cleared before onConnectTimeout, so the device cannot time out again on the next
                // tick.
                clearConnectStart(device);
                onConnectTimeout(device);
            }
        }
    }

    @Override
    public void onDurationTick(long currentTimeMills) {
        // After stopTimers, scanTimeout is Long.MAX_VALUE and this comparison can no longer be
        // true.
        if (currentTimeMills - scanStartTime > scanTimeout) {
            onScanTimeout();
        }
    }

    @Override
    public void onRssiTick(long currentTimeMills) {
        onStatusCheck(currentTimeMills);
    }

    public void onStatusCheck(long currentTimeMills) {
        // The session finishes on the first tick where hasUnfinishedConnections() returns false, or
        // once 30 s have passed since startStatusTimer. The timer is stopped before finishScan, which
        // may start a new scan pass.
        if (!getScanSession().hasUnfinishedConnections() || isStatusTimedOut(currentTimeMills)) {
            logMessage(String.format("[Connection Status Checking Timer] -- Stop timer %d", currentTimeMills/1000));
            timer.stopRssi();
            finishScan();
        }
    }

    /**
     * Example: started at 100000 ms, a tick at 130001 ms times out, because 30001 > 30000.
     */
    private boolean isStatusTimedOut(long currentTimeMills) {
        boolean isTimedOut = currentTimeMills - statusCheckStartTime > 30000 ? true : false;
        if (isTimedOut) logMessage(String.format("[Connection Status Checking Timer] -- Timeout %d", currentTimeMills/1000));
        return isTimedOut;
    }

    private void stopTimers() {
        setScanTimeout(Long.MAX_VALUE);
        timer.stopDuration();
    }

    /**
     * Events are always delivered on the main thread, whatever thread raised them.
     */
    private void postToApp(final Object event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AppBus.INSTANCE.post(event);
            }
        });
    }

    /**
     * Looks up by serial number; a device stored under its address is found only by that address.
     */
    public BoltDevice getConnectedDevice(String serial) {
        return connectedDevices == null || StringUtils.isBlank(serial) ? null : connectedDevices.get(serial);
    }

    public BoltDevice[] getConnectedDevices() {
        return connectedDevices == null ? null : connectedDevices.values().toArray(new BoltDevice[connectedDevices.size()]);
    }

    public BoltDeviceState2[] getBoltInfos() {
        return boltInfos == null ? null : boltInfos.values().toArray(new BoltDeviceState2[boltInfos.size()]);
    }

    public boolean isConnected() {
        return connectedDevices != null && connectedDevices.size() > 0;
    }

    public AtomicBoolean getConnectingFlag() {
        return connecting;
    }

    /**
     * Resets the scan session before the timestamp and mode are written, so each session starts
     * with empty counters and logs.
     */
    public void beginSession(String connMode) {
        getScanSession().reset();
        getScanSession().setStartTimestamp(TimeUtil.currentTimeSeconds());
        getScanSession().setConnectionMode(connMode);
    }

    /**
     * Resets the OTA session with the given name and active flag, then stamps the start time.
     */
    public void setOtaInProgress(String friendlyName, boolean active) {
        getOtaSession().reset(friendlyName, active);
        getOtaSession().setStartTime(TimeUtil.currentTimeSeconds());
    }

    /**
     * Adds one OTA record per device. startParallelOta calls it before any OTA command is sent.
     */
    public void prepareOtaDevices(BoltDevice[] devices) {
        for (BoltDevice device: devices) {
            BoltDeviceState2 bulb = getBoltInfo(device);
            getOtaSession().addRecord(bulb);
        }
    }

    /**
     * The shared scan session held by SessionManager; all attempt counters, phases and logs come
     * from it.
     */
    public BtleSession getScanSession() {
        return SessionManager.getInstance().getSession();
    }

    public TestReport getOtaSession() {
        return SessionManager.getInstance().getTracker();
    }

    @SuppressLint("DefaultLocale")
    protected void logMessage(String log) {
        long startTimestamp = getScanSession().getStartTimestamp();
        // Prefixes each line with the seconds since the session started, padded to three places.
        // Example: 7 s gives "[  7] -- start scanning...".
        log = String.format("[%s] -- %s", String.format("%3d", TimeUtil.currentTimeSeconds() - startTimestamp), log, Thread.currentThread().getName());
        Log.d("EvlariaBoltCommunicator", log);
        getScanSession().appendLog(log);
    }

    @SuppressLint("DefaultLocale")
    protected void logOtaMessage(String log) {
        long startTimestamp = getScanSession().getStartTimestamp();
        log = String.format("[%s] -- %s", String.format("%3d", TimeUtil.currentTimeSeconds() - startTimestamp), log, Thread.currentThread().getName());
        Log.d("EvlariaBoltCommunicator", log);
        // OTA messages are prepended to the OTA session log, with the same prefix based on the
        // scan session's start time.
        getOtaSession().prependLog(log);
    }


    protected void markSessionStart() {
        getScanSession().clearStatuses();
    }
    /**
     * Change the SessionPhase of the device specified by its address
     */
    public void setPhase(String deviceName, int phase) {
        // 66 and 77 are the finished phases, and only those are logged.
        if (phase == 77 || phase == 66) logMessage(String.format("SessionPhase is set to finished for %s", deviceName));
        getScanSession().putConnectionStatus(deviceName, phase);
    }

    /**
     * OTA phases are stored as the OTA session's error code per address, and getSessionPhase2
     * reads them back.
     */
    public void setOtaPhase(String deviceName, int phase) {
        getOtaSession().putErrorCode(deviceName, phase);
    }

    public int getSessionPhase(String deviceName) {
        return getScanSession().getConnectionStatus(deviceName);
    }

    public int getOtaState() { return getOtaSession().getAttemptCount(); }

    public int getSessionPhase2(String deviceName) {
        return getOtaSession().getErrorCode(deviceName);
    }

    /**
     * Writes its number through putRssi of the scan session.
     */
    public void setSessionPhase(String deviceName, int RSSI) {
        getScanSession().putRssi(deviceName, RSSI);
    }

    public BoltStatus getStatus(String key) {
        return boltStatuses.get(key);
    }

    public ConcurrentHashMap<String, BoltDeviceState2> getBoltInfoMap() {return boltInfos;}

    /**
     * Collects the addresses first, then removes each device from boltInfos, verifiedDevices and
     * connectedDevices, under the serial number or the address used as its key.
     */
    public void removeDisconnected() {
        List<String> removeCollection = new ArrayList<>();
        for (BoltDeviceState2 bolt : boltInfos.values()) {
            if (bolt.getDevice().getState() == BoltDeviceState.DISCONNECTED) {
                removeCollection.add(bolt.getAddress());
            }
        }

        for (String address : removeCollection) {
            BoltDeviceState2 info = boltInfos.get(address);
            if (StringUtils.isNotBlank(info.getSerialNumber())) connectedDevices.remove(info.getSerialNumber());
            else connectedDevices.remove(info.getAddress());
            boltInfos.remove(address);
            verifiedDevices.remove(address);
        }

    }

    public LinkedHashMap<String, BoltDevice> getScannedDevices() {
        return scannedDevices;
    }

    /**
     * Returns the stored state, or a new one that is not in boltInfos. Callers that change it must
     * put it back to keep the change. Null only for a null device.
     */
    public BoltDeviceState2 getBoltInfo(BoltDevice device) {
        BoltDeviceState2 info = null;
        if (device == null) return null;
        else {
            info = boltInfos.get(device.getAddress());
            if (info == null) info = new BoltDeviceState2(device);
        }

        return info;
    }

    public BoltDeviceState2 findBoltInfo(String address) {
        return boltInfos == null || StringUtils.isBlank(address) ? null : boltInfos.get(address);
    }

    public BoltDeviceState2 findDisconnectedBoltInfo(String address) {
        return disconnectedBoltInfos == null || StringUtils.isBlank(address) ? null : disconnectedBoltInfos.get(address);
    }

    /**
     * Writes -1000 as the device's RSSI and stores the state.
     */
    public void resetRssi(BoltDevice device) {
        BoltDeviceState2 info = getBoltInfo(device);
        if (info != null) {
            info.setSequence(-1000);
            boltInfos.put(info.getAddress(), info);
        }
    }

    /**
     * Lets callers set or clear the scan-running flag that startScan checks.
     */
    public void setConnecting(boolean flag) {
        Log.d("EvlariaBoltCommunicator", String.format("set connecting status to be %s", String.valueOf(flag)));
            connecting.set(flag);
    }
}

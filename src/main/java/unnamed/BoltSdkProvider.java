/*
 * Drives one Bolt SDK adapter and its devices by turning each overridden hook into a single SDK
 * request on the given device, and turns each asynchronous SDK answer back into calls on
 * eventListener, or on otaListener for firmware updates. Every request carries one of the prebuilt
 * callback fields at the bottom. Each callback sends SUCCESS to one listener method and every
 * other result to a second one. State shared between requests and callbacks is limited to
 * lastResultName, which several callbacks overwrite and getDescription returns, and pendingName,
 * which onMessage sets before the name write that setNameCallback later reports. Scanning goes
 * through onStart and onStop. A device is connected through shouldAllowDisconnect, prepared
 * through onConnected, and then queried or configured through the other hooks.
 */
package unnamed;

import android.util.Log;

import com.evlaria.bolt.BoltAdapter;
import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.enums.external.BoltColorMode;
import com.evlaria.bolt.enums.external.BoltDeviceActionKeys;
import com.evlaria.bolt.enums.external.BoltDeviceActionResult;
import com.evlaria.bolt.enums.external.BoltOADMode;
import com.evlaria.bolt.listener.external.BoltAdapterCallback;
import com.evlaria.bolt.listener.external.BoltDeviceActionCallback;
import com.evlaria.bolt.listener.external.BoltDeviceCallback;
import com.evlaria.bolt.listener.external.BoltDeviceOADCallback;
import com.evlaria.bolt.listener.external.BoltDeviceReadRSSICallback;
import com.evlaria.bolt.struct.external.LIGHTSHOW;
import com.evlaria.bolt.struct.external.RGB;

import java.util.Map;

/**
 * Extends BoltDeviceAdapter and overrides its hooks. Most device hooks require both a non-null
 * device and a non-null eventListener, and otherwise only log and return; the callback fields are
 * created by field initializers, so they exist before the constructor body runs.
 */
public class BoltSdkProvider extends BoltDeviceAdapter {
    /**
     * Taken from BoltAdapter.getBoltAdapter() in the constructor without a check; onStart and
     * onStop test it for null before every use.
     */
    protected BoltAdapter boltAdapter;
    /**
     * Handed to the adapter in onStart just before scanning is toggled, so scan results reach this
     * object directly rather than passing through this class.
     */
    protected BoltAdapterCallback adapterCallback;
    /**
     * Receiver of every non-firmware-update outcome, including the diagnostic strings sent through
     * onErrorReported; the constructor stores it without a null check.
     */
    protected BoltDeviceListener eventListener;
    /**
     * Receives firmware update progress from oadProgressCallback and the final result from
     * oadResultCallback.
     */
    protected BoltDeviceResultListener otaListener;

    /**
     * Set by onMessage just before the SDK name write and read by setNameCallback on success; if
     * onMessage runs again before the first write finishes, the later name replaces it and is the
     * one reported.
     */
    protected String pendingName;
    /**
     * Holds the enum name of the latest result seen by the connect, prepare, status, serial
     * number, name or firmware version callbacks; onStart resets it to an empty string and
     * getDescription returns it, null until either happens.
     */
    protected String lastResultName;
    /**
     * Only read by formatCallbackLog; this class never assigns it, so log lines show whatever it
     * holds, null by default.
     */
    protected String fmVersion;

    /**
     * Listeners are stored as given; the adapter is fetched once here and reused by every scan
     * call.
     */
    public BoltSdkProvider(BoltAdapterCallback adapterCallback, BoltDeviceListener eventListener, BoltDeviceResultListener otaListener) {
        this.boltAdapter = BoltAdapter.getBoltAdapter();
        this.adapterCallback = adapterCallback;
        this.eventListener = eventListener;
        this.otaListener = otaListener;
    }

    /**
     * Toggles scanning rather than always starting it: with the adapter idle the first call starts
     * a scan and a second call stops it. The adapter callback is set before the toggle so a newly
     * started scan reports to it.
     */
    @Override
    public void onStart() {
        if (null != this.adapterCallback && null != this.boltAdapter) {
            eventListener.onErrorReported("SDK-startScan, parameter:" + this.adapterCallback);
            // Clears the last result so getDescription returns an empty string until a new
            // callback result arrives.
            this.lastResultName = "";
            this.boltAdapter.setCallback(adapterCallback);

            if (!boltAdapter.isScanning()) {
                boltAdapter.startScan();
            } else {
                boltAdapter.stopScan();
            }
        } else {
            eventListener.onErrorReported("can't start scanning, mBoltAdapter = null || mBoltScanCallback = null");
        }
    }

    /**
     * Stops scanning without first asking whether a scan is running.
     */
    @Override
    public void onStop() {
        if (null != boltAdapter) {
            eventListener.onErrorReported("SDK-stopScan");
            boltAdapter.stopScan();
        } else {
            eventListener.onErrorReported("can't stop scanning, mBoltAdapter = null");
        }
    }

    /**
     * Issues a disconnect on the given device and returns true as soon as the request is sent, not
     * when the link is down; only a null device gives false. Unlike the other hooks it does not
     * require eventListener.
     */
    @Override
    public boolean shouldAllowConnect(BoltDevice device) {
        boolean result;
        if (null != device) {
            eventListener.onErrorReported("SDK-close");
            device.disconnect();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Starts a connection and returns true once it is requested; the outcome arrives later through
     * connectCallback, which ends in eventListener.onStatusChanged with CONNECTED, TIMEOUT or
     * DISCONNECTED.
     */
    @Override
    public boolean shouldAllowDisconnect(BoltDevice device) {
        boolean result;
        if (null != device && null != eventListener) {
            eventListener.onErrorReported(String.format("SDK-connect, callback: %s", connectCallback.toString()));
            // connectCallback gets the single connect result, while disconnectCallback, installed
            // next as the device's standing callback, reports later link drops.
            device.connect(connectCallback);
            device.setCallback(disconnectCallback);
            result = true;
        } else {
            eventListener.onErrorReported("can't connect device, device = null || mEvlariaBoltCallback = null");
            result = false;
        }
        return result;
    }

    /**
     * Sends the prepare request; prepareCallback turns its answer into PREPARED or PREPARE_FAIL
     * through onStatusChanged.
     */
    @Override
    public void onConnected(BoltDevice device) {
        if (null != device && null != eventListener) {
            eventListener.onErrorReported("SDK-prepare : " + prepareCallback);
            device.prepare(prepareCallback);
        } else {
            eventListener.onErrorReported("can't prepare device, device = null || mEvlariaBoltCallback = null");
        }
    }

    /**
     * Requests the current color status; colorStatusCallback builds a state object from the answer
     * or reports the failure through onPrepareResult.
     */
    @Override
    public void onDisconnected(BoltDevice device) {
        if (null != device && null != eventListener) {
            eventListener.onErrorReported("SDK-getColorStatus : " + colorStatusCallback);
            device.getColorStatus(colorStatusCallback);
        } else {
            eventListener.onErrorReported("device = null || mEvlariaBoltCallback = null, can't refresh device status");
        }
    }

    /**
     * Requests the serial number; serialNumberCallback passes it on, with an absent value turned
     * into an empty string.
     */
    @Override
    public void onTimeout(BoltDevice device) {
        if (null != device && null != eventListener) {
            eventListener.onErrorReported("SDK-refreshSerialNumber" + serialNumberCallback);
            device.getSerialNumber(serialNumberCallback);
        } else {
            eventListener.onErrorReported("device = null || mEvlariaBoltCallback = null, can't refresh device sn");
        }
    }

    /**
     * Sets the device's default color with no explicit values; the result goes through
     * defaultColorCallback to onDeviceConnecting or onIdleResult.
     */
    @Override
    public void onOadFinished(BoltDevice device) {
        if (null != device && null != eventListener) {
            device.setDefaultColor(defaultColorCallback);
        } else {
            Log.w("BoltSDKProvider", "device = null || mEvlariaBoltCallback = null, can't set device default color");
        }
    }

    /**
     * Same request as onOadFinished, with the same default-color callback and the same failure
     * log.
     */
    @Override
    public void onEffectModeSet(BoltDevice device) {
        if (null != device && null != eventListener) {
            device.setDefaultColor(defaultColorCallback);
        } else {
            Log.w("BoltSDKProvider", "device = null || mEvlariaBoltCallback = null, can't set device default color");
        }
    }

    /**
     * Turns proximity off; disableProximityCallback reports the result.
     */
    @Override
    public void onNameFailed(BoltDevice device) {
        if (null != device && null != eventListener) {
            device.disableProximity(disableProximityCallback);
        } else {
            Log.w("BoltSDKProvider", "device = null || mEvlariaBoltCallback = null, can't disable proximity");
        }
    }

    /**
     * Passes k and brightness unchanged to the default-color request; the result arrives through
     * the same defaultColorCallback as the argument-free variant.
     */
    @Override
    public void onAnimationSet(BoltDevice device, short k, byte brightness) {
        if (null != device && null != eventListener) {
            device.setDefaultColor(k, brightness, defaultColorCallback);
        } else {
            Log.w("BoltSDKProvider", "device = null || mEvlariaBoltCallback = null, can't set device default color");
        }
    }

    /**
     * The boolean returned by setRGBColor is only written to the debug log and not returned to the
     * caller; the actual completion still arrives through setColorCallback.
     */
    @Override
    public void onColorSet(BoltDevice device, RGB rgb, byte brightness) {
        if (null != device && null != eventListener) {
            Log.d("BoltSDKProvider", String.format("SDK-setRGBColor, result:%s", String.valueOf(device.setRGBColor(rgb, brightness, false, setColorCallback))));
        } else {
            Log.w("BoltSDKProvider", "device = null || mEvlariaBoltCallback = null, can't set device color without acknowledge");
        }
    }

    /**
     * The return value of setColorTemperature is not captured, so the debug line always prints
     * false whatever the call did; completion comes through colorTemperatureCallback.
     */
    @Override
    public void onBrightnessSet(BoltDevice device, short k, byte brightness) {
        if (null != device && null != eventListener) {
            device.setColorTemperature(k, brightness, false, colorTemperatureCallback);
            Log.d("BoltSDKProvider", String.format("SDK-setRGBColor, result:%s", String.valueOf(false)));
        } else {
            Log.w("BoltSDKProvider", "device = null || mEvlariaBoltCallback = null, can't set device color temperature without acknowledge");
        }
    }

    /**
     * Starts the given light show; lightShowCallback reports success through onDevicePrepared and
     * failure through onResetResult.
     */
    @Override
    public void onLightShowSet(BoltDevice device, LIGHTSHOW lightshow) {
        if (null != device && null != eventListener) {
            device.startLightShow(lightshow, lightShowCallback);
        } else {
            Log.w("BoltSDKProvider", "device = null || mEvlariaBoltCallback = null, can't set device color temperature without acknowledge");
        }
    }

    /**
     * The int is narrowed to a byte, keeping only its low 8 bits: 100 stays 100, 200 becomes -56
     * and 300 becomes 44.
     */
    @Override
    public void onValueSet(BoltDevice device, int brightness) {
        if (null != device && null != eventListener) {
            device.setLightShowBrightness((byte) brightness, lightShowBrightnessCallback);
        } else {
            Log.w("BoltSDKProvider", "device = null || mEvlariaBoltCallback = null, can't set device color temperature without acknowledge");
        }
    }

    /**
     * Starts the candle effect; success is reported through onDeviceTimedOut, failure through
     * onReadResult.
     */
    @Override
    public void onDataReceived(BoltDevice device) {
        if (null != device && null != eventListener) {
            device.playCandleEffect(candleEffectCallback);
        } else {
            Log.w("BoltSDKProvider", "device = null || mEvlariaBoltCallback = null, can't play candle effect without acknowledge");
        }
    }

    /**
     * Stops the candle effect; stopCandleEffectCallback maps success to onDeviceIdle and failure
     * to onNotifyResult.
     */
    @Override
    public void onCommandFailed(BoltDevice device) {
        if (null != device && null != eventListener) {
            device.stopCandleEffect(stopCandleEffectCallback);
        } else {
            Log.w("BoltSDKProvider", "device = null || mEvlariaBoltCallback = null, can't stop candle effect without acknowledge");
        }
    }

    /**
     * Hour and minute are passed through unchanged; the scheduler id the device assigns comes back
     * in schedulerSunriseCallback.
     */
    @Override
    public void onProgress(BoltDevice device, int hour, int minute) {
        if (null != device && null != eventListener) {
            device.setSchedulerSunrise(hour, minute, schedulerSunriseCallback);
        } else {
            Log.w("BoltSDKProvider", "device = null || mEvlariaBoltCallback = null, can't set SchedulerSunrise");
        }
    }

    /**
     * Stops the sunrise scheduler; the result goes to onDeviceReset or onUnsubscribeResult.
     */
    @Override
    public void onWriteComplete(BoltDevice device) {
        if (null != device && null != eventListener) {
            device.stopSunrise(stopSunriseCallback);
        } else {
            Log.w("BoltSDKProvider", "device = null || mEvlariaBoltCallback = null, can't stop SchedulerSunrise");
        }
    }

    /**
     * Queries whether a sunrise is playing; sunriseStatusCallback forwards the flag.
     */
    @Override
    public void onReadComplete(BoltDevice device) {
        if (null != device && null != eventListener) {
            device.getSunriseStatus(sunriseStatusCallback);
        } else {
            Log.w("BoltSDKProvider", "device = null || mEvlariaBoltCallback = null, can't get SchedulerSunrise status");
        }
    }

    /**
     * The boxed Byte id is handed on as received, for example one obtained earlier from
     * schedulerSunriseCallback or listSchedulerIdCallback.
     */
    @Override
    public void onNotify(BoltDevice device, Byte schedulerId) {
        if (null != device && null != eventListener) {
            device.removeScheduler(schedulerId, removeSchedulerCallback);
        } else {
            Log.w("BoltSDKProvider", "device = null || mEvlariaBoltCallback = null, can't remove SchedulerSunrise");
        }
    }

    /**
     * Changes the time of an existing scheduler entry, passing timeInSec unchanged; success
     * reports onDeviceSynced.
     */
    @Override
    public void onNotifyIndexed(BoltDevice device, Byte schedulerId, int timeInSec) {
        if (null != device && null != eventListener) {
            device.updateSchedulerTime(schedulerId, timeInSec, updateSchedulerCallback);
        } else {
            Log.w("BoltSDKProvider", "device = null || mEvlariaBoltCallback = null, can't update SchedulerSunrise");
        }
    }

    /**
     * Requests the list of scheduler ids; listSchedulerIdCallback forwards them as a byte array.
     */
    @Override
    public void onDisconnectedUnexpectedly(BoltDevice device) {
        if (null != device && null != eventListener) {
            device.getListSchedulerId(listSchedulerIdCallback);
        } else {
            Log.w("BoltSDKProvider", "device = null || mEvlariaBoltCallback = null, can't getListId SchedulerSunrise");
        }
    }

    /**
     * Reads the device name; nameCallback forwards it through onStringRead.
     */
    @Override
    public void onPrepared(BoltDevice device) {
        if (null != device && null != eventListener) {
            eventListener.onErrorReported("SDK-refreshLedName:" + nameCallback);
            device.getName(nameCallback);
        } else {
            eventListener.onErrorReported("device = null || mEvlariaBoltCallback = null, can't get device name");
        }
    }

    /**
     * The name is stored before the write is issued, so it is already in place when
     * setNameCallback reports success.
     */
    @Override
    public void onMessage(BoltDevice device, String message) {
        if (null != device && null != eventListener) {
            this.pendingName = message;
            device.setName(message, setNameCallback);
        } else {
            Log.w("BoltSDKProvider", "device = null || mEvlariaBoltCallback = null, can't set device name");
        }
    }

    /**
     * Reads the image B firmware version; bFirmwareVersionCallback delivers it through
     * onAddressChanged.
     */
    @Override
    public void onPrepareFailed(BoltDevice device) {
        if (null != device && null != eventListener) {
            eventListener.onErrorReported("SDK-refreshFirmwareBVersion : " + bFirmwareVersionCallback);
            device.getImageBFirmwareVersion(bFirmwareVersionCallback);
        } else {
            eventListener.onErrorReported("device = null || mEvlariaBoltCallback = null, can't set device fw version");
        }
    }

    /**
     * Reads the image A firmware version; aFirmwareVersionCallback separates the "ERR01" answer
     * from ordinary versions.
     */
    @Override
    public void onRssiUpdated(BoltDevice device) {
        if (null != device && null != eventListener) {
            eventListener.onErrorReported("SDK-refreshFirmwareAVersion : " + aFirmwareVersionCallback);
            device.getImageAFirmwareVersion(aFirmwareVersionCallback);
        } else {
            eventListener.onErrorReported("device = null || mEvlariaBoltCallback = null, can't get device fw a version");
        }
    }

    /**
     * Guards on the progress callback rather than on eventListener, because the update reports
     * only to otaListener: progress through oadProgressCallback and the final result through
     * oadResultCallback. The image bytes, mode and flag are passed through unchanged.
     */
    @Override
    public void onOadStarted(BoltDevice device, BoltOADMode mode, boolean flag, byte[] data) {
        if (null != device && null != this.oadProgressCallback) {
            device.updateFirmware(data, mode, flag, oadProgressCallback, this.oadResultCallback);
        } else {
            Log.w("BoltSDKProvider", "device = null || mOTAHandler = null, can't start OTA");
        }
    }

    /**
     * Returns whatever readRSSI returns for the request; the measured value arrives later through
     * rssiCallback, which calls onRssiChanged.
     */
    @Override
    public boolean shouldRetry(BoltDevice device) {
        boolean result;
        if (null != device) {
            result = device.readRSSI(rssiCallback);
        } else {
            Log.w("BoltSDKProvider", "device = null, can't read rssi");
            result = false;
        }
        return result;
    }

    /**
     * Returns the last stored result name: for example "SUCCESS" after a successful connect, an
     * empty string right after onStart, and null before either.
     */
    @Override
    public String getDescription() {
        return lastResultName;
    }

    /**
     * Calls device.getAddress() and result.name(), so both arguments must be non-null. For a
     * successful enable-proximity call it gives "Enable proximity's callback is called,
     * device:<address>, fmVersion:null, result:SUCCESS" while fmVersion is unset.
     */
    private String formatCallbackLog(String callBackName, BoltDevice device, BoltDeviceActionResult result) {
        return String.format("%s's callback is called, device:%s, fmVersion:%s, result:%s", callBackName, device.getAddress(),
                this.fmVersion, result.name());
    }

    // ############ callbacks ############
    protected BoltDeviceActionCallback enableProximityCallback = new BoltDeviceActionCallback() {
        @Override
        public void onActionCompletion(BoltDevice device, BoltDeviceActionResult result, Map<BoltDeviceActionKeys, Object> map) {
            Log.w("BoltSDKProvider", formatCallbackLog("Enable proximity", device, result));
            if (result == BoltDeviceActionResult.SUCCESS) {
                eventListener.onDevicePaired(device);
            } else {
                eventListener.onSyncResult(device, result);
            }
        }
    };
    /**
     * Used by onNameFailed; success reports onDeviceRemoved and failure onWriteResult.
     */
    protected BoltDeviceActionCallback disableProximityCallback = new BoltDeviceActionCallback() {
        @Override
        public void onActionCompletion(BoltDevice device, BoltDeviceActionResult result, Map<BoltDeviceActionKeys, Object> map) {
            Log.w("BoltSDKProvider", formatCallbackLog("Disable proximity", device, result));
            if (result == BoltDeviceActionResult.SUCCESS) {
                eventListener.onDeviceRemoved(device);
            } else {
                eventListener.onWriteResult(device, result);
            }
        }
    };

    /**
     * Forwards the raw RSSI integer requested by shouldRetry without changing it.
     */
    protected BoltDeviceReadRSSICallback rssiCallback = new BoltDeviceReadRSSICallback() {
        @Override
        public void onCompleted(BoltDevice device, int rssi) {
            eventListener.onRssiChanged(device, rssi);
        }
    };

    /**
     * Forwards each progress byte unchanged; unlike the action callbacks it writes nothing to the
     * log.
     */
    protected BoltDeviceOADCallback oadProgressCallback = new BoltDeviceOADCallback() {
        @Override
        public void onUpdateOADProgress(BoltDevice device, byte progress) {
            otaListener.onByteReceived(device, progress);
        }
    };

    /**
     * A drop counts as UNEXPECTDISCONNECTED when it happens during prepare (the SDK runs it as
     * FirmwareVersionAction, its class name being the action name) or right after
     * ConnectAction, and as DISCONNECTED otherwise. Either action name may be null, so each one is
     * checked before equals.
     */
    protected BoltDeviceCallback disconnectCallback = new BoltDeviceCallback() {
        @Override
        public void onDisconnectUnexpectedly(BoltDevice device) {
            String curAction = device.getCurrentActionName();
            String preAction = device.getPreActionName();

            ConnectionStatus status;
            Log.d("debug_disconnect", String.format("Detect bolt disconnected in SDK"));
            // With curAction "FirmwareVersionAction" the result is UNEXPECTDISCONNECTED whatever
            // preAction is; with curAction null and preAction "ConnectAction" it is also
            // UNEXPECTDISCONNECTED; with both null it is DISCONNECTED.
            if ((curAction != null && curAction.equals("FirmwareVersionAction"))
                    || (preAction != null && preAction.equals("ConnectAction"))) {
                status = ConnectionStatus.UNEXPECTDISCONNECTED;
                eventListener.onErrorReported(String.format("SDK-onDisconnectUnexpectedly: device:%s, status:%s", device.getAddress(), "UnExpectDisconnected"));
            } else {
                status = ConnectionStatus.DISCONNECTED;
                eventListener.onErrorReported(String.format("SDK-onDisconnectUnexpectedly: device:%s, status:%s", device.getAddress(), "Disconnected"));
            }
            // The status is sent for both branches, after the matching diagnostic string.
            eventListener.onStatusChanged(device, status);
        }
    };

    /**
     * Delivers the final firmware update result to otaListener, with no log line and no filtering
     * by result.
     */
    protected BoltDeviceActionCallback oadResultCallback = new BoltDeviceActionCallback() {
        @Override
        public void onActionCompletion(BoltDevice device, BoltDeviceActionResult result, Map<BoltDeviceActionKeys, Object> objectMap) {
            otaListener.onResultReceived(device, result);
        }
    };

    /**
     * Records the result name first so getDescription reflects it even if a listener call throws.
     * SUCCESS maps to CONNECTED, TIME_OUT to TIMEOUT and every other result to DISCONNECTED.
     */
    protected BoltDeviceActionCallback connectCallback = new BoltDeviceActionCallback() {
        @Override
        public void onActionCompletion(BoltDevice device, BoltDeviceActionResult result, Map<BoltDeviceActionKeys, Object> map) {
            lastResultName = result.name();
            eventListener.onErrorReported(String.format("SDK-ConnectionListener-onConnectionStateChanged: device:%s, status:%s", device.getAddress(), result.toString()));

            // Starting from DISCONNECTED means any failure other than TIME_OUT keeps this status
            // without an explicit branch.
            ConnectionStatus status = ConnectionStatus.DISCONNECTED;
            if (result == BoltDeviceActionResult.SUCCESS) {
                status = ConnectionStatus.CONNECTED;
                eventListener.onErrorReported("connected to bolt : " + device.getAddress());
            } else {
                Log.d("debug_disconnect", String.format("Detect disconnect in SDK, reason is %s", result.name()));
                if (result == BoltDeviceActionResult.TIME_OUT) {
                    status = ConnectionStatus.TIMEOUT;
                }

                eventListener.onErrorReported(String.format("can't connect device, the sdk info is: %s", result));
            }
            eventListener.onStatusChanged(device, status);
        }
    };
    /**
     * Maps SUCCESS to PREPARED and every other result to PREPARE_FAIL, recording the result name
     * before reporting it.
     */
    protected BoltDeviceActionCallback prepareCallback = new BoltDeviceActionCallback() {
        @Override
        public void onActionCompletion(BoltDevice device, BoltDeviceActionResult result, Map<BoltDeviceActionKeys, Object> resultAttrs) {
            lastResultName = result.name();
            eventListener.onErrorReported(String.format("SDK-PrepareCallback-onResult: device:%s, status:%s", device.getAddress(), result.toString()));
            ConnectionStatus status = ConnectionStatus.PREPARE_FAIL;
            if (result == BoltDeviceActionResult.SUCCESS) {
                status = ConnectionStatus.PREPARED;
                eventListener.onErrorReported("Prepare device success for " + device.getAddress());
            } else {
                eventListener.onErrorReported("can't prepare device, reason : " + result.name());
            }
            eventListener.onStatusChanged(device, status);
        }
    };

    /**
     * No request in this class passes this callback; on success it builds a BoltDeviceState2 from
     * the whole result map and reports it through onStateUpdated, and otherwise calls
     * onActionResult.
     */
    protected BoltDeviceActionCallback refreshStatusCallback = new BoltDeviceActionCallback() {
        @Override
        public void onActionCompletion(BoltDevice device, BoltDeviceActionResult result, Map<BoltDeviceActionKeys, Object> resultAttrs) {
            lastResultName = result.name();
            eventListener.onErrorReported(formatCallbackLog("SDK-ActionCallback-onResult:refresh status", device, result));
            Log.w("BoltSDKProvider", formatCallbackLog("GettingStatus", device, result));
            if (result == BoltDeviceActionResult.SUCCESS) {
                BoltDeviceState2 state = new BoltDeviceState2(device, resultAttrs);
                eventListener.onStateUpdated(device, state);
            } else {
                eventListener.onActionResult(device, result);
            }
        }
    };
    /**
     * Used by onDisconnected. On success the MODE and BRIGHTNESS entries are cast to BoltColorMode
     * and Byte, a missing key passes null to the setter, and COLOR is handed on uncast. A failure
     * goes to onPrepareResult.
     */
    protected BoltDeviceActionCallback colorStatusCallback = new BoltDeviceActionCallback() {
        @Override
        public void onActionCompletion(BoltDevice device, BoltDeviceActionResult result, Map<BoltDeviceActionKeys, Object> resultAttrs) {
            lastResultName = result.name();
            eventListener.onErrorReported(formatCallbackLog("SDK-ActionCallback-onResult:refresh status", device, result));
            Log.w("BoltSDKProvider", formatCallbackLog("GettingStatus", device, result));
            if (result == BoltDeviceActionResult.SUCCESS) {
                BoltDeviceState2 state = new BoltDeviceState2(device);
                state.setColorMode((BoltColorMode) resultAttrs.get(BoltDeviceActionKeys.MODE));
                state.setBrightness((Byte) resultAttrs.get(BoltDeviceActionKeys.BRIGHTNESS));
                state.setColor(resultAttrs.get(BoltDeviceActionKeys.COLOR));
                eventListener.onStateChanged(device, state);
            } else {
                eventListener.onPrepareResult(device, result);
            }
        }
    };
    /**
     * Used by onTimeout; an absent SERIAL_NUMBER is reported as an empty string rather than null,
     * and a failure goes to onTimeoutResult.
     */
    protected BoltDeviceActionCallback serialNumberCallback = new BoltDeviceActionCallback() {
        @Override
        public void onActionCompletion(BoltDevice device, BoltDeviceActionResult result, Map<BoltDeviceActionKeys, Object> param) {
            lastResultName = result.name();
            eventListener.onErrorReported(formatCallbackLog("SDK-ActionCallback-onResult:Refresh serial number", device, result));
            if (result == BoltDeviceActionResult.SUCCESS) {
                Object temp = param.get(BoltDeviceActionKeys.SERIAL_NUMBER);
                eventListener.onSerialNumberRead(device, temp == null ? "" : (String) temp);
            } else {
                eventListener.onTimeoutResult(device, result);
            }
        }
    };
    /**
     * Completion of the write from onColorSet: success reports onDeviceReady and failure
     * onDisconnectResult; lastResultName is left unchanged here.
     */
    protected BoltDeviceActionCallback setColorCallback = new BoltDeviceActionCallback() {
        @Override
        public void onActionCompletion(BoltDevice device, BoltDeviceActionResult result, Map<BoltDeviceActionKeys, Object> resultAttrs) {
            Log.w("BoltSDKProvider", formatCallbackLog("SettingColor", device, result));
            if (result == BoltDeviceActionResult.SUCCESS) {
                eventListener.onDeviceReady(device);
            } else {
                eventListener.onDisconnectResult(device, result);
            }
        }
    };

    /**
     * Shared by onOadFinished, onEffectModeSet and onAnimationSet, so the listener cannot tell
     * which of them issued the request.
     */
    protected BoltDeviceActionCallback defaultColorCallback = new BoltDeviceActionCallback() {
        @Override
        public void onActionCompletion(BoltDevice device, BoltDeviceActionResult result, Map<BoltDeviceActionKeys, Object> resultAttrs) {
            Log.w("BoltSDKProvider", formatCallbackLog("Setting default color", device, result));
            if (result == BoltDeviceActionResult.SUCCESS) {
                eventListener.onDeviceConnecting(device);
            } else {
                eventListener.onIdleResult(device, result);
            }
        }
    };

    /**
     * Completion of onBrightnessSet's color temperature write: success calls onDeviceDisconnected
     * and failure onConnectResult.
     */
    protected BoltDeviceActionCallback colorTemperatureCallback = new BoltDeviceActionCallback() {
        @Override
        public void onActionCompletion(BoltDevice device, BoltDeviceActionResult result, Map<BoltDeviceActionKeys, Object> objectMap) {
            Log.w("BoltSDKProvider", formatCallbackLog("SettingColorTemperature", device, result));
            if (result == BoltDeviceActionResult.SUCCESS) {
                eventListener.onDeviceDisconnected(device);
            } else {
                eventListener.onConnectResult(device, result);
            }
        }
    };

    /**
     * Completion of onLightShowSet: success calls onDevicePrepared and failure onResetResult.
     */
    protected BoltDeviceActionCallback lightShowCallback = new BoltDeviceActionCallback() {
        @Override
        public void onActionCompletion(BoltDevice device, BoltDeviceActionResult result, Map<BoltDeviceActionKeys, Object> objectMap) {
            Log.w("BoltSDKProvider", formatCallbackLog("StartLightShowAction", device, result));
            if (result == BoltDeviceActionResult.SUCCESS) {
                eventListener.onDevicePrepared(device);
            } else {
                eventListener.onResetResult(device, result);
            }
        }
    };

    /**
     * Completion of onValueSet's light show brightness write: success calls onDeviceBonded and
     * failure onUpdateResult.
     */
    protected BoltDeviceActionCallback lightShowBrightnessCallback = new BoltDeviceActionCallback() {
        @Override
        public void onActionCompletion(BoltDevice device, BoltDeviceActionResult result, Map<BoltDeviceActionKeys, Object> objectMap) {
            Log.w("BoltSDKProvider", formatCallbackLog("setLightShowBrightness", device, result));
            if (result == BoltDeviceActionResult.SUCCESS) {
                eventListener.onDeviceBonded(device);
            } else {
                eventListener.onUpdateResult(device, result);
            }
        }
    };

    /**
     * Completion of onDataReceived's candle effect request; the log label "playCandleEffect" is
     * shared with the stop callback below.
     */
    protected BoltDeviceActionCallback candleEffectCallback = new BoltDeviceActionCallback() {
        @Override
        public void onActionCompletion(BoltDevice device, BoltDeviceActionResult result, Map<BoltDeviceActionKeys, Object> objectMap) {
            Log.w("BoltSDKProvider", formatCallbackLog("playCandleEffect", device, result));
            if (result == BoltDeviceActionResult.SUCCESS) {
                eventListener.onDeviceTimedOut(device);
            } else {
                eventListener.onReadResult(device, result);
            }
        }
    };

    /**
     * Completion of onCommandFailed's stop request, logged under the same "playCandleEffect" label
     * as the start callback.
     */
    protected BoltDeviceActionCallback stopCandleEffectCallback = new BoltDeviceActionCallback() {
        @Override
        public void onActionCompletion(BoltDevice device, BoltDeviceActionResult result, Map<BoltDeviceActionKeys, Object> objectMap) {
            Log.w("BoltSDKProvider", formatCallbackLog("playCandleEffect", device, result));
            if (result == BoltDeviceActionResult.SUCCESS) {
                eventListener.onDeviceIdle(device);
            } else {
                eventListener.onNotifyResult(device, result);
            }
        }
    };

    /**
     * On success the assigned scheduler id is read from the result map and passed on as a boxed
     * Byte, null if the key is absent; the map itself is not null-checked here.
     */
    protected BoltDeviceActionCallback schedulerSunriseCallback = new BoltDeviceActionCallback() {
        @Override
        public void onActionCompletion(BoltDevice device, BoltDeviceActionResult result, Map<BoltDeviceActionKeys, Object> objectMap) {
            Log.w("BoltSDKProvider", formatCallbackLog("setSchedulerSunrise", device, result));
            if (result == BoltDeviceActionResult.SUCCESS) {
                Byte schedulerId = (Byte) objectMap.get(BoltDeviceActionKeys.SCHEDULER_ID);
                eventListener.onByteNotified(device, schedulerId);
            } else {
                eventListener.onSubscribeResult(device, result);
            }
        }
    };

    /**
     * Completion of onWriteComplete's stop-sunrise request: success calls onDeviceReset and
     * failure onUnsubscribeResult.
     */
    protected BoltDeviceActionCallback stopSunriseCallback = new BoltDeviceActionCallback() {
        @Override
        public void onActionCompletion(BoltDevice device, BoltDeviceActionResult result, Map<BoltDeviceActionKeys, Object> objectMap) {
            Log.w("BoltSDKProvider", formatCallbackLog("stopSchedulerSunrise", device, result));
            if (result == BoltDeviceActionResult.SUCCESS) {
                eventListener.onDeviceReset(device);
            } else {
                eventListener.onUnsubscribeResult(device, result);
            }
        }
    };

    protected BoltDeviceActionCallback sunriseStatusCallback = new BoltDeviceActionCallback() {
        @Override
        public void onActionCompletion(BoltDevice device, BoltDeviceActionResult result, Map<BoltDeviceActionKeys, Object> objectMap) {
            Log.w("BoltSDKProvider", formatCallbackLog("getSchedulerSunriseStatusCallback", device, result));
            if (result == BoltDeviceActionResult.SUCCESS) {
                // A null result map counts as not playing; the second argument passed to
                // onFlagsChanged is always false, and only the third carries the status.
                Boolean isPlaying = (objectMap != null ? (Boolean) objectMap.get(BoltDeviceActionKeys.IS_PLAYING) : false);
                eventListener.onFlagsChanged(device, false, isPlaying.booleanValue());
            } else {
                eventListener.onFinishResult(device, result);
            }
        }
    };

    /**
     * Completion of onNotify's remove request: success calls onDeviceUpdating and failure
     * onRssiReadResult.
     */
    protected BoltDeviceActionCallback removeSchedulerCallback = new BoltDeviceActionCallback() {
        @Override
        public void onActionCompletion(BoltDevice device, BoltDeviceActionResult result, Map<BoltDeviceActionKeys, Object> objectMap) {
            Log.w("BoltSDKProvider", formatCallbackLog("removeSchedulerSunrise", device, result));
            if (result == BoltDeviceActionResult.SUCCESS) {
                eventListener.onDeviceUpdating(device);
            } else {
                eventListener.onRssiReadResult(device, result);
            }
        }
    };

    /**
     * Completion of onNotifyIndexed's time update: success calls onDeviceSynced and failure
     * onConfigWriteResult.
     */
    protected BoltDeviceActionCallback updateSchedulerCallback = new BoltDeviceActionCallback() {
        @Override
        public void onActionCompletion(BoltDevice device, BoltDeviceActionResult result, Map<BoltDeviceActionKeys, Object> objectMap) {
            Log.w("BoltSDKProvider", formatCallbackLog("updateSchedulerSunriseCallback", device, result));
            if (result == BoltDeviceActionResult.SUCCESS) {
                eventListener.onDeviceSynced(device);
            } else {
                eventListener.onConfigWriteResult(device, result);
            }
        }
    };

    protected BoltDeviceActionCallback listSchedulerIdCallback = new BoltDeviceActionCallback() {
        @Override
        public void onActionCompletion(BoltDevice device, BoltDeviceActionResult result, Map<BoltDeviceActionKeys, Object> objectMap) {
            Log.w("BoltSDKProvider", formatCallbackLog("getListSchedulerSunriseCallback", device, result));
            if (result == BoltDeviceActionResult.SUCCESS) {
                // The 4-byte zero array is only what is reported when the result map is null; a
                // present map replaces it with its LIST_SCHEDULER_ID value, whatever its length.
                byte[] listId = new byte[4];
                if (objectMap != null) {
                    listId = (byte[]) objectMap.get(BoltDeviceActionKeys.LIST_SCHEDULER_ID);
                }
                eventListener.onBytesReceived(device, listId);
            } else {
                eventListener.onOtaResult(device, result);
            }
        }
    };

    /**
     * Casts the NAME entry to String and reports it through onStringRead; a failure goes to
     * onBondResult and the result name is always recorded first.
     */
    protected BoltDeviceActionCallback nameCallback = new BoltDeviceActionCallback() {
        @Override
        public void onActionCompletion(BoltDevice device, BoltDeviceActionResult result, Map<BoltDeviceActionKeys, Object> param) {
            lastResultName = result.name();
            eventListener.onErrorReported(formatCallbackLog("SDK-ActionCallback-onResult:refresh name", device, result));
            if (result == BoltDeviceActionResult.SUCCESS) {
                eventListener.onStringRead(device, (String) param.get(BoltDeviceActionKeys.NAME));
            } else {
                eventListener.onBondResult(device, result);
            }
        }
    };
    /**
     * Reports pendingName, the value onMessage asked for, instead of reading a name from the
     * result map; a failure goes to onPairResult.
     */
    protected BoltDeviceActionCallback setNameCallback = new BoltDeviceActionCallback() {
        @Override
        public void onActionCompletion(BoltDevice device, BoltDeviceActionResult result, Map<BoltDeviceActionKeys, Object> objectMap) {
            Log.w("BoltSDKProvider", formatCallbackLog("SettingName", device, result));
            if (result == BoltDeviceActionResult.SUCCESS) {
                eventListener.onNameChanged(device, pendingName);
            } else {
                eventListener.onPairResult(device, result);
            }
        }
    };
    /**
     * The image B version string is delivered through onAddressChanged on success; any other
     * result goes to onRemoveResult.
     */
    protected BoltDeviceActionCallback bFirmwareVersionCallback = new BoltDeviceActionCallback() {
        @Override
        public void onActionCompletion(BoltDevice device, BoltDeviceActionResult result, Map<BoltDeviceActionKeys, Object> param) {
            lastResultName = result.name();
            eventListener.onErrorReported(formatCallbackLog("SDK-ActionCallback-onResult:Refresh fw version", device, result));
            if (result == BoltDeviceActionResult.SUCCESS) {
                eventListener.onAddressChanged(device, (String) param.get(BoltDeviceActionKeys.IMAGE_B_FIRMWARE_VERSION));
            } else {
                eventListener.onRemoveResult(device, result);
            }
        }
    };
    /**
     * A version equal to "ERR01" calls onFlagChanged(device, true), any other version including
     * null goes to onVersionRead, and any non-SUCCESS result calls onFlagChanged(device, false).
     * Comparing from the literal side means a null version does not throw.
     */
    protected BoltDeviceActionCallback aFirmwareVersionCallback = new BoltDeviceActionCallback() {
        @Override
        public void onActionCompletion(BoltDevice device, BoltDeviceActionResult result, Map<BoltDeviceActionKeys, Object> param) {
            lastResultName = result.name();
            eventListener.onErrorReported(formatCallbackLog("SDK-ActionCallback-onResult:Refresh fw version", device, result));
            if (result == BoltDeviceActionResult.SUCCESS) {
                String version = (String) param.get(BoltDeviceActionKeys.IMAGE_A_FIRMWARE_VERSION);
                if ("ERR01".equals(version)) {
                    eventListener.onFlagChanged(device, true);
                } else {
                    eventListener.onVersionRead(device, version);

                }
            } else {
                eventListener.onFlagChanged(device, false);
            }
        }
    };
    // ############ /callbacks ############

}

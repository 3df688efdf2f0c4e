/*
 * Runs an over-the-air firmware update as a chain of sub-actions. Each one is started from the
 * previous one's result listener and held in nextAction, which receives every GATT callback this
 * action gets. Depending on firmware mode and requested image, startOad first sends a transfer
 * mode code, reconnects and reruns itself, or writes a light-show flag, or goes straight on. The
 * common tail reads the connection interval, requests a shorter one, writes a 12-byte image
 * header, then sends the image in packets while progress goes to the caller's oadCallback. Any
 * failed step ends the whole action with a step-specific result code.
 */
package com.evlaria.bolt.action.oad;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.action.BoltAction;
import com.evlaria.bolt.action.CharacteristicWriteAction;
import com.evlaria.bolt.action.OadLightShowListener;
import com.evlaria.bolt.action.RequestPackageListener;
import com.evlaria.bolt.action.basic.ConnectAction;
import com.evlaria.bolt.action.basic.FirmwareVersionAction;
import com.evlaria.bolt.action.oad.sendbinarypackages.SendBinaryPackagesAction;
import com.evlaria.bolt.action.oad.sendbinarypackages.SendBinaryPackagesLegacyAction;
import com.evlaria.bolt.enums.BoltCharacteristicKeys;
import com.evlaria.bolt.enums.BoltDeviceDataKeys;
import com.evlaria.bolt.enums.BoltOadMode;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.enums.external.BoltOADMode;
import com.evlaria.bolt.listener.ActionByteListener;
import com.evlaria.bolt.listener.ActionResultListener;

import java.nio.ByteBuffer;
import java.util.HashMap;

public final class OadAction extends BoltAction {
    /**
     * Interval in ms, filled by the read step and then overwritten by the update step's reported
     * value before packets are sent.
     */
    float connectionInterval;
    /**
     * Full image bytes from DATA; the header step copies bytes 4 to 11 of it, and the whole array
     * goes to the packet sender.
     */
    byte[] data;
    private boolean enableLightShowMode;
    private BoltOADMode mode;
    /**
     * Caller's progress listener, required non-null by hasValidInputs; it receives the last
     * acknowledged package number.
     */
    ActionByteListener oadCallback;
    /**
     * Taken from REQUEST_PACKAGE in the header step's result and passed unchanged to the packet
     * sender.
     */
    int requestPackage;

    class ConnectionIntervalListener implements ActionResultListener {
        ConnectionIntervalListener() {
        }

        public final void onActionResult(BoltAction action, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> extras) {
            if (resultCode != BoltResultCode.SUCCESS) {
                OadAction.this.finish(BoltResultCode.OAD_CAN_NOT_GET_CONNECTION_INTERVAL);
                return;
            }
            // The unboxing relies on GetConnectionIntervalAction always putting a Float under
            // CONNECTION_INTERVAL, which it does for every result.
            OadAction.this.connectionInterval = ((Float) extras.get(BoltDeviceDataKeys.CONNECTION_INTERVAL)).floatValue();
            HashMap<BoltCharacteristicKeys, Object> param = new HashMap();
            param.put(BoltCharacteristicKeys.CONNECTION_INTERVAL, Float.valueOf(OadAction.this.connectionInterval));
            // Requests 15 ms; UpdateConnectionIntervalAction starts from the larger of the read
            // value and this one.
            param.put(BoltCharacteristicKeys.REQUEST_CONNECTION_INTERVAL, Float.valueOf(15.0f));
            BoltAction updateAction = new UpdateConnectionIntervalAction(OadAction.this.device);
            updateAction.extras = param;
            updateAction.callback = new UpdateConnectionIntervalListener();
            OadAction.this.nextAction = updateAction.start();
        }
    }

    class TransferOtaListener implements ActionResultListener {
        TransferOtaListener() {
        }

        public final void onActionResult(BoltAction action, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> extras) {
            if (resultCode != BoltResultCode.SUCCESS) {
                OadAction.this.finish(BoltResultCode.OAD_CAN_NOT_UP_EFFECT);
                return;
            }
            // The transfer step reports success when the device drops the link, so the next step
            // reconnects with a 10 s timeout.
            BoltAction connectAction = new ConnectAction(OadAction.this.device).setTimeout(10000);
            connectAction.callback = new ReconnectListener();
            OadAction.this.nextAction = connectAction.start();
        }
    }

    class ReconnectListener implements ActionResultListener {
        ReconnectListener() {
        }

        public final void onActionResult(BoltAction action, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> extras) {
            if (resultCode != BoltResultCode.SUCCESS) {
                OadAction.this.finish(BoltResultCode.OAD_CAN_NOT_RECONNECT);
                return;
            }
            // After reconnecting, the firmware version is read, with up to 60 s allowed, before
            // startOad runs a second time.
            BoltAction prepareAction = new FirmwareVersionAction(OadAction.this.device).setTimeout(60000);
            prepareAction.callback = new PrepareListener();
            OadAction.this.nextAction = prepareAction.start();
        }
    }

    class PrepareListener implements ActionResultListener {
        PrepareListener() {
        }

        public final void onActionResult(BoltAction action, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> extras) {
            if (resultCode != BoltResultCode.SUCCESS) {
                OadAction.this.finish(BoltResultCode.OAD_CAN_NOT_PREPARE);
            } else {
                // Branch selection runs again, now against whatever firmware mode the device
                // reports after reconnecting.
                OadAction.this.startOad();
            }
        }
    }

    class LightShowListener implements ActionResultListener {
        LightShowListener() {
        }

        public final void onActionResult(BoltAction action, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> extras) {
            if (resultCode != BoltResultCode.SUCCESS) {
                OadAction.this.finish(BoltResultCode.OAD_CAN_NOT_SET_LIGHT_SHOW_MODE);
            } else if (((Boolean) extras.get(BoltDeviceDataKeys.IS_OAD_LIGHT_SHOW_SUCCESSFUL)).booleanValue()) {
                OadAction.this.requestConnectionInterval();
            } else {
                OadAction.this.finish(BoltResultCode.OAD_CAN_NOT_SET_LIGHT_SHOW_MODE);
            }
        }
    }

    class UpdateConnectionIntervalListener implements ActionResultListener {
        UpdateConnectionIntervalListener() {
        }

        public final void onActionResult(BoltAction actionResponse, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> extras) {
            if (resultCode != BoltResultCode.SUCCESS) {
                OadAction.this.finish(BoltResultCode.OAD_CAN_NOT_UPDATE_CONNECTION_INTERVAL);
                return;
            }
            // Replaces the read value with the interval the update step ended on, which is what
            // the packet sender receives.
            OadAction.this.connectionInterval = ((Float) extras.get(BoltDeviceDataKeys.CONNECTION_INTERVAL)).floatValue();
            // Image header bytes 4-11 followed by four fixed parameter bytes
            byte[] header = new byte[12];
            System.arraycopy(OadAction.this.data, 4, header, 0, 8);
            header[8] = 12;
            header[9] = 0;
            header[10] = 15;
            header[11] = 0;
            HashMap<BoltCharacteristicKeys, Object> param = new HashMap();
            param.put(BoltCharacteristicKeys.DATA, header);
            param.put(BoltCharacteristicKeys.WRITE_TYPE, Integer.valueOf(1));
            param.put(BoltCharacteristicKeys.CHARACTERISTIC_UUID, "f000ffc1-0451-4000-b000-000000000000");
            param.put(BoltCharacteristicKeys.RESPONSE_CHARACTERISTIC_UUID, "f000ffc2-0451-4000-b000-000000000000");
            BoltAction headerAction = new CharacteristicWriteAction(OadAction.this.device).setTimeout(10000);
            headerAction.extras = param;
            headerAction.actionName = "SetNotifyHeaderAction";
            // NotifyHeaderListener expects REQUEST_PACKAGE as an Integer in the extras it gets
            // through the RequestPackageListener wrapper.
            headerAction.callback = new RequestPackageListener(new NotifyHeaderListener());
            OadAction.this.nextAction = headerAction.start();
        }

        class NotifyHeaderListener implements ActionResultListener {
            NotifyHeaderListener() {
            }

            public final void onActionResult(BoltAction actionResponse, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> extras) {
                if (resultCode != BoltResultCode.SUCCESS) {
                    OadAction.this.finish(BoltResultCode.OAD_CAN_NOT_SEND_NOTIFY_HEADER);
                    return;
                }
                OadAction.this.requestPackage = ((Integer) extras.get(BoltDeviceDataKeys.REQUEST_PACKAGE)).intValue();
                ActionResultListener listener = new SendBinaryPackagesListener();
                ActionByteListener oadListener = new ActionByteListener() {
                    public final void onActionByte(BoltAction action, byte lastSucceedPackageNumber) {
                        // Progress from a sender that is no longer the current step is dropped,
                        // and reports go on with this OadAction as source rather than the inner
                        // sender.
                        if (action == OadAction.this.nextAction && OadAction.this.oadCallback != null) {
                            OadAction.this.oadCallback.onActionByte(OadAction.this, lastSucceedPackageNumber);
                        }
                    }
                };
                HashMap<BoltCharacteristicKeys, Object> param = new HashMap();
                param.put(BoltCharacteristicKeys.OAD_CALLBACK, oadListener);
                param.put(BoltCharacteristicKeys.REQUEST_PACKAGE, Integer.valueOf(OadAction.this.requestPackage));
                param.put(BoltCharacteristicKeys.CONNECTION_INTERVAL, Float.valueOf(OadAction.this.connectionInterval));
                param.put(BoltCharacteristicKeys.DATA, OadAction.this.data);
                // The two old firmware modes use the legacy packet sender; every other mode uses
                // the current one.
                if (OadAction.this.device.getFirmwareMode() == BoltOadMode.OAD_MODE_OLD || OadAction.this.device.getFirmwareMode() == BoltOadMode.NORMAL_MODE_OLD) {
                    BoltAction sendAction = new SendBinaryPackagesLegacyAction(OadAction.this.device);
                    sendAction.extras = param;
                    sendAction.callback = listener;
                    // Unlike the other steps, nextAction is set before start(), so the identity
                    // check in oadListener already matches progress reported while start runs.
                    OadAction.this.nextAction = sendAction;
                } else {
                    BoltAction sendAction = new SendBinaryPackagesAction(OadAction.this.device);
                    sendAction.extras = param;
                    sendAction.callback = listener;
                    OadAction.this.nextAction = sendAction;
                }
                OadAction.this.nextAction.start();
            }

            class SendBinaryPackagesListener implements ActionResultListener {
                SendBinaryPackagesListener() {
                }

                public final void onActionResult(BoltAction action, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> extras) {
                    if (resultCode != BoltResultCode.SUCCESS) {
                        // A GATT error is reported as is; every other failure collapses to
                        // OAD_CAN_NOT_SEND_BINARY_PACKAGES.
                        OadAction.this.finish(resultCode == BoltResultCode.BLUETOOTH_GATT_ERROR ? BoltResultCode.BLUETOOTH_GATT_ERROR : BoltResultCode.OAD_CAN_NOT_SEND_BINARY_PACKAGES);
                        return;
                    }
                    OadAction.this.refreshGatt();
                    OadAction.this.finish(BoltResultCode.SUCCESS);
                }
            }
        }
    }

    public OadAction(BoltDevice boltDevice) {
        super(boltDevice);
    }

    /**
     * Normal mode (new or old) with ImageB goes through the transfer step and a rerun.
     * OAD_MODE_NEW with ImageB writes the light-show flag first. OAD_MODE_OLD with ImageB or
     * NORMAL_MODE_NEW with ImageA starts the interval read at once. Any other pair ends with
     * OAD_NOT_SUPPORTED.
     */
    final void startOad() {
        if ((this.device.getFirmwareMode() == BoltOadMode.NORMAL_MODE_NEW || this.device.getFirmwareMode() == BoltOadMode.NORMAL_MODE_OLD) && this.mode == BoltOADMode.ImageB) {
            BoltAction transferAction = new TransferOtaAction(this.device).setTimeout(30000);
            transferAction.callback = new TransferOtaListener();
            this.nextAction = transferAction.start();
        } else if (this.device.getFirmwareMode() == BoltOadMode.OAD_MODE_NEW && this.mode == BoltOADMode.ImageB) {
            // "LSOAD" tag followed by the light-show flag
            ByteBuffer buffer = ByteBuffer.allocate(6);
            buffer.put("LSOAD".getBytes());
            // The sixth byte is 1 only when the ENABLE_LIGHT_SHOW_MODE extra was exactly
            // Boolean.TRUE, otherwise 0.
            buffer.put(this.enableLightShowMode ? (byte) 1 : (byte) 0);
            HashMap<BoltCharacteristicKeys, Object> param = new HashMap();
            param.put(BoltCharacteristicKeys.DATA, buffer.array());
            param.put(BoltCharacteristicKeys.WRITE_TYPE, Integer.valueOf(2));
            param.put(BoltCharacteristicKeys.CHARACTERISTIC_UUID, "0000ccc5-0000-1000-8000-00805f9b34fb");
            param.put(BoltCharacteristicKeys.RESPONSE_CHARACTERISTIC_UUID, "0000ccc5-0000-1000-8000-00805f9b34fb");
            BoltAction lightShowAction = new CharacteristicWriteAction(this.device).setTimeout(10000);
            lightShowAction.extras = param;
            lightShowAction.actionName = "SetOADLightShowAction";
            lightShowAction.callback = new OadLightShowListener(new LightShowListener());
            this.nextAction = lightShowAction.start();
        } else if ((this.device.getFirmwareMode() == BoltOadMode.OAD_MODE_OLD && this.mode == BoltOADMode.ImageB) || (this.device.getFirmwareMode() == BoltOadMode.NORMAL_MODE_NEW && this.mode == BoltOADMode.ImageA)) {
            requestConnectionInterval();
        } else {
            finish(BoltResultCode.OAD_NOT_SUPPORTED);
        }
    }

    /**
     * Shared entry to the interval, header and packet steps, reached from startOad directly or
     * after the light-show write succeeds.
     */
    final void requestConnectionInterval() {
        BoltAction intervalAction = new GetConnectionIntervalAction(this.device);
        intervalAction.callback = new ConnectionIntervalListener();
        this.nextAction = intervalAction.start();
    }

    protected final boolean hasValidInputs() {
        if (this.extras == null) {
            return false;
        }
        this.data = (byte[]) this.extras.get(BoltCharacteristicKeys.DATA);
        this.mode = (BoltOADMode) this.extras.get(BoltCharacteristicKeys.MODE);
        // Boolean.TRUE.equals treats a missing or null value as false instead of failing on
        // unboxing.
        this.enableLightShowMode = Boolean.TRUE.equals(this.extras.get(BoltCharacteristicKeys.ENABLE_LIGHT_SHOW_MODE));
        this.oadCallback = (ActionByteListener) this.extras.get(BoltCharacteristicKeys.OAD_CALLBACK);
        // Valid only when both the image data and the progress listener are present.
        return (this.data == null || this.oadCallback == null) ? false : true;
    }

    public final void execute() {
        // Images of 12 bytes or fewer are rejected before any device traffic.
        if (this.data.length <= 12) {
            finish(BoltResultCode.OAD_WRONG_FORMAT);
        } else if ((this.data[4] & 1) != this.mode.getValue()) {
            finish(BoltResultCode.OAD_MISMATCH);
        } else {
            startOad();
        }
    }

    /**
     * While a step is running it gets the state change. With none running, a disconnect (newState
     * 0, STATE_DISCONNECTED) or a non-zero status unregisters this action.
     */
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (this.nextAction != null) {
            this.nextAction.onConnectionStateChange(gatt, status, newState);
        } else if (newState == 0 || status != 0) {
            unregister();
        }
    }

    /**
     * This and the remaining callbacks go only to the current step and are dropped when there is
     * none.
     */
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (this.nextAction != null) {
            this.nextAction.onServicesDiscovered(gatt, status);
        }
    }

    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data, int status) {
        if (this.nextAction != null) {
            this.nextAction.onCharacteristicRead(gatt, characteristic, data, status);
        }
    }

    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (this.nextAction != null) {
            this.nextAction.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    public final void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
        if (this.nextAction != null) {
            this.nextAction.onCharacteristicNotified(gatt, characteristic, data);
        }
    }

    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (this.nextAction != null) {
            this.nextAction.onDescriptorWrite(gatt, descriptor, status);
        }
    }
}

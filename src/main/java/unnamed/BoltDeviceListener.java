/*
 * Callback contract for device events, with no default methods, so an implementer must supply
 * every one of them. Many methods come in pairs: one signature carries only the device, and a
 * matching onXResult carries a BoltDeviceActionResult for the same action. Connect, bond, pair,
 * remove, reset, sync and update all follow this pattern. Other methods deliver values read from
 * the device, such as version and serial strings, RSSI, raw bytes and flags. State changes arrive
 * as BoltDeviceState2 snapshots, and connection changes arrive as ConnectionStatus values.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.enums.external.BoltDeviceActionResult;

public interface BoltDeviceListener
{
    void onStringRead(BoltDevice device, String data);
    void onRssiChanged(BoltDevice device, int rssi);
    void onActionResult(BoltDevice device, BoltDeviceActionResult actionResult);
    void onBytesReceived(BoltDevice device, byte[] data);
    void onDeviceReady(BoltDevice device);
    void onDisconnectResult(BoltDevice device, BoltDeviceActionResult actionResult);
    void onByteNotified(BoltDevice device, Byte data);
    void onNameChanged(BoltDevice device, String name);
    void onStateChanged(BoltDevice device, BoltDeviceState2 state);
    void onDeviceConnecting(BoltDevice device);
    /**
     * Takes the same parameters as onStateChanged, so an implementer must handle a
     * BoltDeviceState2 snapshot in both places.
     */
    void onStateUpdated(BoltDevice device, BoltDeviceState2 state);
    /**
     * Connection changes arrive here as ConnectionStatus constants, not through the
     * BoltDeviceActionResult values used by the result callbacks.
     */
    void onStatusChanged(BoltDevice device, ConnectionStatus status);
    void onConnectResult(BoltDevice device, BoltDeviceActionResult actionResult);
    void onAddressChanged(BoltDevice device, String address);
    void onDevicePrepared(BoltDevice device);
    /**
     * This is the one callback with no device argument; only the message string is passed.
     */
    void onErrorReported(String errorMessage);
    void onPrepareResult(BoltDevice device, BoltDeviceActionResult actionResult);
    void onSerialNumberRead(BoltDevice device, String data);
    void onDeviceBonded(BoltDevice device);
    void onBondResult(BoltDevice device, BoltDeviceActionResult actionResult);
    void onVersionRead(BoltDevice device, String data);
    void onDevicePaired(BoltDevice device);
    void onPairResult(BoltDevice device, BoltDeviceActionResult actionResult);
    void onDeviceDisconnected(BoltDevice device);
    void onDeviceRemoved(BoltDevice device);
    void onRemoveResult(BoltDevice device, BoltDeviceActionResult actionResult);
    void onFlagChanged(BoltDevice device, boolean flag);
    void onDeviceTimedOut(BoltDevice device);
    void onTimeoutResult(BoltDevice device, BoltDeviceActionResult timeoutResult);
    /**
     * Carries two separate booleans, unlike the single flag delivered by onFlagChanged.
     */
    void onFlagsChanged(BoltDevice device, boolean flagA, boolean flagB);
    void onDeviceIdle(BoltDevice device);
    void onIdleResult(BoltDevice device, BoltDeviceActionResult actionResult);
    void onDeviceReset(BoltDevice device);
    void onResetResult(BoltDevice device, BoltDeviceActionResult actionResult);
    void onDeviceUpdating(BoltDevice device);
    void onUpdateResult(BoltDevice device, BoltDeviceActionResult actionResult);
    void onDeviceSynced(BoltDevice device);
    void onSyncResult(BoltDevice device, BoltDeviceActionResult actionResult);
    void onWriteResult(BoltDevice device, BoltDeviceActionResult writeResult);
    void onReadResult(BoltDevice device, BoltDeviceActionResult readResult);
    void onNotifyResult(BoltDevice device, BoltDeviceActionResult notifyResult);
    void onSubscribeResult(BoltDevice device, BoltDeviceActionResult actionResult);
    void onUnsubscribeResult(BoltDevice device, BoltDeviceActionResult actionResult);
    void onRssiReadResult(BoltDevice device, BoltDeviceActionResult actionResult);
    void onConfigWriteResult(BoltDevice device, BoltDeviceActionResult actionResult);
    void onOtaResult(BoltDevice device, BoltDeviceActionResult actionResult);
    void onFinishResult(BoltDevice device, BoltDeviceActionResult actionResult);
}

/*
 * Reads a Bolt device's firmware version by chaining GATT actions, where each step's listener
 * creates and starts the next step. The steps are service discovery, subscription to the image
 * characteristic, a four-byte check write whose reply gives the firmware format, a subscription
 * chosen by mode, and a version read chosen by mode. Each started step is kept in nextAction, and
 * the GATT callback overrides forward events to it, so the step in flight receives the Bluetooth
 * events. The nested listeners share the characteristic map, the chosen mode and the version
 * string as fields, and getResultExtras copies the mode and version onto the device. Preparation
 * failures go through retryPreparation, which refreshes the cache and restarts the whole chain
 * while its counter lasts.
 */
package com.evlaria.bolt.action.basic;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.action.BoltAction;
import com.evlaria.bolt.action.CharacteristicReadAction;
import com.evlaria.bolt.action.CharacteristicWriteAction;
import com.evlaria.bolt.action.FirmwareFormatListener;
import com.evlaria.bolt.action.ImageBVersionListener;
import com.evlaria.bolt.action.prepare.DiscoverServicesAction;
import com.evlaria.bolt.action.prepare.SubscribeCharacteristicsAction;
import com.evlaria.bolt.enums.BoltCharacteristicKeys;
import com.evlaria.bolt.enums.BoltDeviceDataKeys;
import com.evlaria.bolt.enums.BoltInfoCommand;
import com.evlaria.bolt.enums.BoltOadMode;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.listener.ActionResultListener;
import com.evlaria.bolt.utilities.checkingcompatible.MinStringFilter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * The class and its overrides are final, so subclasses cannot reorder or replace the step sequence
 * defined here.
 */
public final class FirmwareVersionAction extends BoltAction {

    // characteristics to subscribe in NORMAL_MODE_OLD
    Queue<String> normalModeOldUuids = new LinkedList(Arrays.asList(
            "0000fff6-0000-1000-8000-00805f9b34fb",
            "0000fff9-0000-1000-8000-00805f9b34fb"));

    // characteristics to subscribe in OAD_MODE_OLD
    Queue<String> oadModeOldUuids = new LinkedList(Arrays.asList(
            "f000ffc2-0451-4000-b000-000000000000",
            "0000ccc1-0000-1000-8000-00805f9b34fb"));

    // characteristics to subscribe in NORMAL_MODE_NEW
    Queue<String> normalModeNewUuids = new LinkedList(Arrays.asList(
            "0000fff6-0000-1000-8000-00805f9b34fb",
            "0000fff9-0000-1000-8000-00805f9b34fb",
            "0000ccc5-0000-1000-8000-00805f9b34fb",
            "0000fffe-0000-1000-8000-00805f9b34fb",
            "0000ccc1-0000-1000-8000-00805f9b34fb",
            "f000ffc2-0451-4000-b000-000000000000"));

    // characteristics to subscribe in OAD_MODE_NEW
    Queue<String> oadModeNewUuids = new LinkedList(Arrays.asList(
            "f000ffc2-0451-4000-b000-000000000000",
            "0000ccc1-0000-1000-8000-00805f9b34fb",
            "0000ccc5-0000-1000-8000-00805f9b34fb"));

    // use for getting image characteristic
    Queue<String> imageCharacteristicUuids = new LinkedList(Arrays.asList(
            "f000ffc1-0451-4000-b000-000000000000"));


    /**
     * Set once the check write's reply arrives. It selects both the subscription list and the read
     * strategy, and its code is the prefix of the version string.
     */
    BoltOadMode deviceMode;
    /**
     * Maps each UUID string to its characteristic, across every discovered service. It is rebuilt
     * on every discovery, including retries, and its keys decide whether the hardware counts as
     * new.
     */
    HashMap<String, BluetoothGattCharacteristic> characteristicMap;
    /**
     * Holds the mode code followed by the reported version text. It is only assigned on the
     * successful branches of the final read step.
     */
    String firmwareVersion;

    public FirmwareVersionAction(BoltDevice device) {
        super(device);
    }

    /**
     * Only discovery is created here. Every later step is built inside the previous step's
     * listener, so nothing past discovery exists until discovery reports back.
     */
    @Override
    public final void execute() {
        // Ten seconds, the same timeout used for every step in the chain.
        BoltAction discoverServicesAction = new DiscoverServicesAction(device)
                .setTimeout(10000);

        discoverServicesAction.callback = new ActionResultListener() {
            @Override
            public void onActionResult(BoltAction action, BoltResultCode result, HashMap<BoltDeviceDataKeys, Object> resultExtras) {
                // A discovery that does not succeed restarts preparation. The specific error code
                // is reported only after the retries are used up.
                if (result != BoltResultCode.SUCCESS) {
                    if (!retryPreparation()) {
                        finish(BoltResultCode.PREPARE_CAN_NOT_DISCOVER_SERVICES);
                    }
                    return;
                }

                // This is checked after discovery because the gatt reference can be missing even
                // on a success result. This case finishes at once, without a retry.
                if (device.getGatt() == null) {
                    finish(BoltResultCode.BLUETOOTH_GATT_IS_NULL);
                    return;
                }

                List<BluetoothGattService> serviceList = device.getGatt()
                        .getServices();

                // The empty branch lets a non-empty list fall through. A null or empty service
                // list is retried and, once retries run out, reported with the same code as an
                // empty characteristic map.
                if (serviceList != null && serviceList.size() != 0) {
                } else {
                    if (!retryPreparation()) {
                        finish(BoltResultCode.PREPARE_HAVE_NOT_ANY_CHARACTERISTIC);
                    }

                    return;
                }

                characteristicMap = new HashMap<>();

                for (BluetoothGattService gattService : device
                        .getGatt()
                        .getServices()) {
                    List<BluetoothGattCharacteristic> gattCharacteristics =
                            gattService.getCharacteristics();
                    if (gattCharacteristics != null) {
                        for (final BluetoothGattCharacteristic characteristic :
                                gattCharacteristics) {
                            // If two services expose the same UUID, put keeps the last one seen.
                            // The map therefore holds exactly one characteristic per UUID.
                            characteristicMap.put(characteristic.getUuid().toString(),
                                    characteristic);
                        }
                    }
                }

                // Services can exist with no characteristics. In that case the map stays empty and
                // is retried just like an empty service list.
                if (characteristicMap.size() == 0) {
                    if (!retryPreparation()) {
                        finish(BoltResultCode.PREPARE_HAVE_NOT_ANY_CHARACTERISTIC);
                    }

                    return;
                } else {
                    // The map is stored on the device only when non-empty, and this happens before
                    // the subscription steps that name characteristics by UUID.
                    device.setCharacteristics(characteristicMap);
                }


                // Subscribe to image characteristic - to be sure to get a response from checking command.
                // checking command will detect if firmware format is new or old
                HashMap<BoltCharacteristicKeys, Object> mapSubscribing = new HashMap<>();
                // Only the image characteristic is subscribed at this point. The full list for the
                // mode cannot be chosen until the format reply is known.
                mapSubscribing.put(BoltCharacteristicKeys.LIST_CHARACTERISTIC_UUID, imageCharacteristicUuids);

                BoltAction subscribeCharacteristicsAction = new SubscribeCharacteristicsAction(device)
                        .setTimeout(10000);

                subscribeCharacteristicsAction.extras = mapSubscribing;
                subscribeCharacteristicsAction.callback = new ActionResultListener() {
                    @Override
                    public void onActionResult(BoltAction action, BoltResultCode result, HashMap<BoltDeviceDataKeys, Object> resultExtras) {
                        // A failed first subscription goes through the same retry path, which
                        // restarts from discovery rather than from this step.
                        if (result != BoltResultCode.SUCCESS) {
                            if (!retryPreparation()) {
                                finish(BoltResultCode.PREPARE_CAN_NOT_SUBSCRIBE_CHECKING_IMAGE_CHARACTERISTIC);
                            }
                            return;
                        }

                        HashMap<BoltCharacteristicKeys, Object> mapWriting = new HashMap<>();
                        // Four zero bytes are written without a response. The reply is expected on
                        // the same characteristic, which is why that UUID is given as both the
                        // target and the response characteristic.
                        mapWriting.put(BoltCharacteristicKeys.DATA, new byte[]{0, 0, 0, 0});
                        mapWriting.put(BoltCharacteristicKeys.WRITE_TYPE, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        mapWriting.put(BoltCharacteristicKeys.CHARACTERISTIC_UUID, "f000ffc1-0451-4000-b000-000000000000");
                        mapWriting.put(BoltCharacteristicKeys.RESPONSE_CHARACTERISTIC_UUID, "f000ffc1-0451-4000-b000-000000000000");

                        BoltAction checkImageVersionAction = new CharacteristicWriteAction(device)
                                .setTimeout(10000);

                        checkImageVersionAction.extras = mapWriting;
                        checkImageVersionAction.actionName = "CheckImageVersionAction";
                        // FirmwareFormatListener wraps the inner listener, and the inner listener
                        // takes the format from the FIRMWARE_FORMAT entry of the extras it
                        // receives.
                        checkImageVersionAction.callback = new FirmwareFormatListener(new ActionResultListener() {
                            @Override
                            public void onActionResult(BoltAction action, BoltResultCode result, HashMap<BoltDeviceDataKeys, Object> resultExtras) {
                                // Only a timeout is retried here. FAILED is logged as a reply of
                                // the wrong length and ends the action, and any other non-success
                                // ends it with the check error; neither of these is retried.
                                if (result == BoltResultCode.TIME_OUT) {
                                    if (!retryPreparation()) {
                                        finish(BoltResultCode.PREPARE_CAN_NOT_CHECK_IMAGE_CHARACTERISTIC);
                                    }
                                    return;
                                }

                                if (result == BoltResultCode.FAILED) {
                                    Log.e(actionName, "onCharacteristicChanged() - response data hasn't length of 8");
                                    finish(BoltResultCode.FAILED);
                                    return;
                                }

                                if (result != BoltResultCode.SUCCESS) {
                                    finish(BoltResultCode.PREPARE_CAN_NOT_CHECK_IMAGE_CHARACTERISTIC);
                                    return;
                                }

                                // Format and hardware are judged separately. A nonzero format
                                // value picks a NORMAL mode and zero picks an OAD mode, while NEW
                                // requires both ccc3 and ccc4 in the map. For example, format 1
                                // with ccc3 present but no ccc4 gives NORMAL_MODE_OLD, and format
                                // 0 with both present gives OAD_MODE_NEW.
                                boolean newFileFormat = (int) resultExtras.get(BoltDeviceDataKeys.FIRMWARE_FORMAT) != 0;
                                boolean newHwNewFormat = characteristicMap.containsKey("0000ccc3-0000-1000-8000-00805f9b34fb") && characteristicMap.containsKey("0000ccc4-0000-1000-8000-00805f9b34fb");

                                if (newFileFormat) {
                                    deviceMode = newHwNewFormat ? BoltOadMode.NORMAL_MODE_NEW : BoltOadMode.NORMAL_MODE_OLD;
                                } else {
                                    deviceMode = newHwNewFormat ? BoltOadMode.OAD_MODE_NEW : BoltOadMode.OAD_MODE_OLD;
                                }

                                Queue<String> listCharacteristicUuid;

                                // NORMAL_MODE_NEW falls to the default branch and subscribes the
                                // longest list, six UUIDs. The two OAD lists both include f000ffc2
                                // and ccc1.
                                switch (deviceMode) {
                                    case OAD_MODE_OLD:
                                        listCharacteristicUuid = oadModeOldUuids;
                                        break;

                                    case OAD_MODE_NEW:
                                        listCharacteristicUuid = oadModeNewUuids;
                                        break;

                                    case NORMAL_MODE_OLD:
                                        listCharacteristicUuid = normalModeOldUuids;
                                        break;

                                    default:
                                        listCharacteristicUuid = normalModeNewUuids;
                                        break;
                                }

                                // subscribe to all characteristics which are used for getting firmware version
                                HashMap<BoltCharacteristicKeys, Object> mapSubscribing = new HashMap<>();
                                mapSubscribing.put(BoltCharacteristicKeys.LIST_CHARACTERISTIC_UUID, listCharacteristicUuid);

                                // This second subscription uses the same ten-second timeout. Its
                                // listener runs the mode-specific read only after every UUID in
                                // the chosen queue is subscribed.
                                BoltAction subscribeCharacteristicsAction = new SubscribeCharacteristicsAction(device)
                                        .setTimeout(10000);

                                subscribeCharacteristicsAction.extras = mapSubscribing;
                                subscribeCharacteristicsAction.callback = new ActionResultListener() {
                                    @Override
                                    public void onActionResult(BoltAction action, BoltResultCode result, HashMap<BoltDeviceDataKeys, Object> resultExtras) {
                                        // A failed mode subscription is retried too. Because the
                                        // retry starts again at discovery, the mode is decided
                                        // afresh from a new check write.
                                        if (result != BoltResultCode.SUCCESS) {
                                            if (!retryPreparation()) {
                                                finish(BoltResultCode.PREPARE_CAN_NOT_SUBSCRIBE_IMAGE_CHARACTERISTIC);
                                            }
                                            return;
                                        }

                                        // clear the stored value before reading the firmware version
                                        device.setDeviceName(null);

                                        // get the firmware version
                                        switch (deviceMode) {
                                            // Old OAD firmware offers no way to read a version, so
                                            // the action succeeds at once with the mode code
                                            // followed by "0.0.0". For example, the result is that
                                            // code plus "0.0.0".
                                            case OAD_MODE_OLD:
                                                // can not get version from OAD_OLD mode.
                                                firmwareVersion = deviceMode.code + "0.0.0";
                                                finish(BoltResultCode.SUCCESS);
                                                break;

                                            case OAD_MODE_NEW:
                                                // The image A version comes from the
                                                // CharacteristicReadAction factory. The started read
                                                // becomes nextAction, so the forwarding overrides
                                                // below deliver its read callbacks.
                                                nextAction = CharacteristicReadAction.readImageAFirmwareVersion(device, new ActionResultListener() {
                                                    @Override
                                                    public void onActionResult(BoltAction action, BoltResultCode result, HashMap<BoltDeviceDataKeys, Object> resultExtras) {
                                                        // Read failures here and in the other two read
                                                        // branches finish with
                                                        // PREPARE_CAN_NOT_GET_FIRMWARE_VERSION directly and
                                                        // never call retryPreparation.
                                                        if (result != BoltResultCode.SUCCESS) {
                                                            finish(BoltResultCode.PREPARE_CAN_NOT_GET_FIRMWARE_VERSION);
                                                        } else {
                                                            firmwareVersion = deviceMode.code + resultExtras.get(BoltDeviceDataKeys.IMAGE_A_FIRMWARE_VERSION);
                                                            finish(BoltResultCode.SUCCESS);
                                                        }
                                                    }
                                                }).start();

                                                break;
                                            // Old normal firmware is asked for its version with
                                            // the FIRMWARE_VERSION info command through
                                            // ReadDeviceInfoAction. The answer arrives under INFO
                                            // and is appended to the mode code.
                                            case NORMAL_MODE_OLD: {
                                                HashMap<BoltCharacteristicKeys, Object> map = new HashMap<>();
                                                map.put(BoltCharacteristicKeys.MODE, BoltInfoCommand.FIRMWARE_VERSION);

                                                BoltAction readAction = new ReadDeviceInfoAction(device)
                                                        .setTimeout(10000);

                                                readAction.extras = map;
                                                readAction.callback = new ActionResultListener() {
                                                    @Override
                                                    public void onActionResult(BoltAction action, BoltResultCode result, HashMap<BoltDeviceDataKeys, Object> resultExtras) {
                                                        if (result != BoltResultCode.SUCCESS) {
                                                            finish(BoltResultCode.PREPARE_CAN_NOT_GET_FIRMWARE_VERSION);
                                                            return;
                                                        }

                                                        firmwareVersion = deviceMode.code + resultExtras.get(BoltDeviceDataKeys.INFO);
                                                        finish(BoltResultCode.SUCCESS);
                                                    }
                                                };

                                                nextAction = readAction.start();

                                                break;
                                            }

                                            case NORMAL_MODE_NEW: {
                                                HashMap<BoltCharacteristicKeys, Object> map = new HashMap<>();
                                                // This reads ccc4, one of the two characteristics
                                                // whose presence selected this mode, so it was
                                                // present in the discovered map.
                                                map.put(BoltCharacteristicKeys.CHARACTERISTIC_UUID, "0000ccc4-0000-1000-8000-00805f9b34fb");

                                                BoltAction readAction = new CharacteristicReadAction(device)
                                                        .setTimeout(10000);

                                                readAction.extras = map;
                                                readAction.actionName = "readImageBFirmwareVersionAction";
                                                // The callback is set on the object returned by
                                                // setValidator, and that same object is started. The
                                                // validator is built from the minimum string
                                                // "B3.7.8".
                                                BoltAction validatedReadAction = readAction.setValidator(new MinStringFilter("B3.7.8"));
                                                // ImageBVersionListener wraps the inner listener,
                                                // which takes the version from
                                                // IMAGE_B_FIRMWARE_VERSION and prefixes it with the
                                                // mode code.
                                                validatedReadAction.callback = new ImageBVersionListener(new ActionResultListener() {
                                                    @Override
                                                    public void onActionResult(BoltAction action, BoltResultCode result, HashMap<BoltDeviceDataKeys, Object> resultExtras) {
                                                        if (result != BoltResultCode.SUCCESS) {
                                                            finish(BoltResultCode.PREPARE_CAN_NOT_GET_FIRMWARE_VERSION);
                                                        } else {
                                                            firmwareVersion = deviceMode.code + resultExtras.get(BoltDeviceDataKeys.IMAGE_B_FIRMWARE_VERSION);
                                                            finish(BoltResultCode.SUCCESS);
                                                        }
                                                    }
                                                });

                                                nextAction = validatedReadAction.start();
                                                break;
                                            }
                                        }
                                    }
                                };

                                // Starting the mode subscription replaces the check write as
                                // nextAction, so later GATT events go to the subscription.
                                nextAction = subscribeCharacteristicsAction.start();
                            }
                        });

                        // The check write becomes nextAction so that the forwarded write and
                        // notification callbacks reach it while it waits for the reply.
                        nextAction = checkImageVersionAction.start();
                    }
                };

                // The image subscription becomes nextAction, so descriptor-write callbacks are
                // forwarded to it.
                nextAction = subscribeCharacteristicsAction.start();
            }
        };

        // Discovery becomes the first nextAction, and execute returns right away. All further
        // progress happens inside the callbacks.
        nextAction = discoverServicesAction.start();
    }

    @Override
    protected final HashMap<BoltDeviceDataKeys, Object> getResultExtras() {
        // Copies the chosen mode onto the device, and stores the version through setDeviceName,
        // the same field the chain cleared just before the read. Returning null means no extras
        // map is supplied.
        device.setFirmwareMode(deviceMode);
        device.setDeviceName(firmwareVersion);
        return null;
    }

    // restarts the action after the device cache has been refreshed
    private final Runnable retryRunnable = new Runnable() {

        @Override
        public void run() {
            // Restarts the action, which runs execute again from discovery. retriesLeft is a field
            // set once per instance and is not reset by execute, so the count carries over across
            // restarts.
            start();
        }
    };

    // retry counter
    private int retriesLeft = 3;

    // retry preparation to make sure that we have services/characteristics,
    // refreshing the GATT cache before trying again
    final boolean retryPreparation() {
        new StringBuilder("retryPreparation() - mTryAgain=").append(retriesLeft);

        // The post-decrement tests the old value. Starting from 3, the first three failures see 3,
        // 2 and 1 and retry, and the fourth sees 0 and returns false, so the caller finishes with
        // its own error code. Every preparation step shares this one counter.
        if (retriesLeft-- > 0) {
            // stop and try again
            this.stop();

            // refresh device cache
            if (!refreshGatt()) {
                // A failed cache refresh is only logged, and the restart is still scheduled.
                Log.e(actionName, "Can't refresh device cache");
            }

            // The restart is posted after stop(), with a 500 ms delay, instead of being called
            // directly from inside the failing step's callback.
            handler.postDelayed(retryRunnable, 500);
            return true;
        }

        return false;
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Forwards each GATT event to the step in flight. The null check covers events that arrive
        // before discovery has been started. The four overrides below follow the same pattern for
        // their own event types.
        if (nextAction != null) {
            nextAction.onServicesDiscovered(gatt, status);
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (nextAction != null) {
            nextAction.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    @Override
    public final void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] responseBytes) {
        if (nextAction != null) {
            nextAction.onCharacteristicNotified(gatt, characteristic, responseBytes);
        }
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (nextAction != null) {
            nextAction.onDescriptorWrite(gatt, descriptor, status);
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] readBytes, int status) {
        if (nextAction != null) {
            nextAction.onCharacteristicRead(gatt, characteristic, readBytes, status);
        }
    }
}

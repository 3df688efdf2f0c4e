/*
 * Builds the device-settings actions for group membership and passcodes. Each factory assembles a
 * short command payload, starting 0x01 0x01 for group commands and 0x01 0x02 for passcode commands
 * with a third byte that differs per operation, then passes it to createWriteAction with a
 * listener that forwards to parseResponse. A per-action ResponseParser turns the reply bytes into
 * a result code and, for the get operations, stores the decoded data in rawData. Status replies
 * carry their outcome in byte 3.
 */
package com.evlaria.bolt.internal.action;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.action.BoltAction;
import com.evlaria.bolt.action.CharacteristicWriteAction;
import com.evlaria.bolt.enums.BoltDeviceDataKeys;
import com.evlaria.bolt.enums.BoltLengthStatus;
import com.evlaria.bolt.enums.BoltLookupStatus;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.listener.ActionResultListener;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

import junit.framework.Assert;

public final class BoltSettingsActions extends CharacteristicWriteAction {
    /**
     * Never needed as an instance; all methods here are static factories.
     */
    protected BoltSettingsActions() {
        super(null);
    }

    /**
     * The request is always four bytes, and groupId gets no range check, so any of the 256 byte
     * values is sent.
     */
    public static BoltAction assignGroup(final BoltDevice device, final byte groupId, final ActionResultListener listener) {
        // Byte 2 selects the group operation: 0x01 assign, 0x02 get, 0x03 remove. The group id
        // byte is sent as is, so ids 0x80 to 0xFF keep their value in the payload.
        byte[] data = { 0x01, 0x01, 0x01, groupId};

        return createWriteAction(device, "AssignGroupAction", "B3.7.9", data, new ActionResultListener() {
            @Override
            public void onActionResult(BoltAction action, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> results) {
                parseResponse(action, resultCode, results, listener, new ResponseParser() {
                    @Override
                    public BoltResultCode parse(byte[] responseBytes, HashMap<BoltDeviceDataKeys, Object> rawData) {
                        BoltResultCode trueResultCode;
                        // Byte 3 is the status: 0 means success, otherwise the group slots are full
                        if (responseBytes != null && responseBytes.length >= 4) {
                            byte successCode = responseBytes[3];
                            // Status 0x00, which equals BoltLengthStatus.SUCCESS.code, maps to
                            // SUCCESS; any non-zero byte maps to GROUP_FULL_SLOT.
                            if (successCode == BoltLengthStatus.SUCCESS.code) {
                                trueResultCode = BoltResultCode.SUCCESS;
                            } else {
                                trueResultCode = BoltResultCode.GROUP_FULL_SLOT;
                            }
                        } else {
                            // A null reply or one shorter than 4 bytes cannot hold a status and
                            // counts as FAILED.
                            trueResultCode = BoltResultCode.FAILED;
                        }

                        return trueResultCode;
                    }
                });
            }
        });
    }

    /**
     * Three-byte request with no argument; the group ids come back in the reply.
     */
    public static BoltAction getGroups(final BoltDevice device, final ActionResultListener listener) {
        byte[] data = { 0x01, 0x01, 0x02};

        return createWriteAction(device, "GetGroupsAction", "B3.7.9", data, new ActionResultListener() {
            @Override
            public void onActionResult(BoltAction action, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> results) {
                parseResponse(action, resultCode, results, listener, new ResponseParser() {
                    @Override
                    public BoltResultCode parse(byte[] responseBytes, HashMap<BoltDeviceDataKeys, Object> rawData) {
                        BoltResultCode trueResultCode;
                        // Byte 3 is the group count, followed by the group ids
                        if (responseBytes != null && responseBytes.length >= 4
                                && responseBytes.length - 4 >= (responseBytes[3] & 0xFF)) {
                            // The guard above ensures the count byte, read unsigned so 0xFF means
                            // 255, never exceeds the bytes after it. Example: a 7-byte reply with
                            // byte 3 equal to 3 yields ids from bytes 4, 5 and 6; with byte 3
                            // equal to 5 it is FAILED instead.
                            int groupCount = responseBytes[3] & 0xFF;
                            byte[] groups = new byte[groupCount];
                            // A count of zero stores an empty array, not null, so callers can
                            // iterate without a null check.
                            if (groupCount > 0) {
                                System.arraycopy(responseBytes, 4, groups, 0, groupCount);
                            }

                            // Ids are copied as signed bytes, so ids above 0x7F read as negative
                            // unless masked with 0xFF.
                            rawData.put(BoltDeviceDataKeys.ASSIGN_GROUPS, groups);
                            trueResultCode = BoltResultCode.SUCCESS;
                        } else {
                            trueResultCode = BoltResultCode.FAILED;
                        }

                        return trueResultCode;
                    }
                });
            }
        });
    }

    public static BoltAction removeGroup(final BoltDevice device, byte groupId, final ActionResultListener listener) {
        // As in assignGroup, the group id byte is sent as is.
        byte[] data = { 0x01, 0x01, 0x03, groupId};

        return createWriteAction(device, "RemoveGroupAction", "B3.7.9", data, new ActionResultListener() {
            @Override
            public void onActionResult(BoltAction action, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> results) {
                parseResponse(action, resultCode, results, listener, new ResponseParser() {
                    @Override
                    public BoltResultCode parse(byte[] responseBytes, HashMap<BoltDeviceDataKeys, Object> rawData) {
                        BoltResultCode trueResultCode;
                        // Byte 3 is the status: 0 means success, otherwise the group was not found
                        if (responseBytes != null && responseBytes.length >= 4) {
                            byte successCode = responseBytes[3];
                            // 0x00 matches BoltLookupStatus.SUCCESS.code and means SUCCESS; any
                            // other status byte is reported as GROUP_NOT_FOUND, while short or
                            // null replies give FAILED.
                            if (successCode == BoltLookupStatus.SUCCESS.code) {
                                trueResultCode = BoltResultCode.SUCCESS;
                            } else {
                                trueResultCode = BoltResultCode.GROUP_NOT_FOUND;
                            }
                        } else {
                            trueResultCode = BoltResultCode.FAILED;
                        }

                        return trueResultCode;
                    }
                });
            }
        });
    }

    /**
     * Precondition: passcode must be non-null, otherwise JUnit's Assert throws
     * AssertionFailedError before any payload is built. Its length is not checked here.
     */
    public static BoltAction setPasscode(final BoltDevice device, final byte[] passcode, final ActionResultListener listener) {
        Assert.assertNotNull("Passcode must be not null.", passcode);

        // The buffer is sized exactly, so array() returns the whole payload with no spare bytes;
        // for a 4-byte passcode the request is 01 02 01 followed by those 4 bytes, 7 bytes in all.
        // An empty passcode sends only the 3-byte header.
        ByteBuffer byteBuffer = ByteBuffer.allocate(3 + passcode.length);
        byteBuffer.put(new byte[] { 0x01, 0x02, 0x01 }); // Set passcode command
        byteBuffer.put(passcode);

        return createWriteAction(device, "SetPasscodeAction", "B3.7.9", byteBuffer.array(), new ActionResultListener() {
            @Override
            public void onActionResult(BoltAction action, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> results) {
                parseResponse(action, resultCode, results, listener, new ResponseParser() {
                    @Override
                    public BoltResultCode parse(byte[] responseBytes, HashMap<BoltDeviceDataKeys, Object> rawData) {
                        BoltResultCode trueResultCode;
                        // Byte 3 is the status: 0 means success, otherwise the passcode length is invalid
                        if (responseBytes != null && responseBytes.length >= 4) {
                            byte successCode = responseBytes[3];
                            // Unlike the group actions, a short or null reply maps to
                            // PASSCODE_INVALID rather than FAILED, keeping it apart from a bad
                            // status.
                            if (successCode == BoltLengthStatus.SUCCESS.code) {
                                trueResultCode = BoltResultCode.SUCCESS;
                            } else {
                                trueResultCode = BoltResultCode.PASSCODE_LENGTH_INVALID;
                            }
                        } else {
                            // Response invalid length
                            trueResultCode = BoltResultCode.PASSCODE_INVALID;
                        }

                        return trueResultCode;
                    }
                });
            }
        });
    }

    /**
     * Sends only the header 01 02 02; the reply alone carries the passcode.
     */
    public static BoltAction getPasscode(final BoltDevice device, final ActionResultListener listener) {
        byte[] data = { 0x01, 0x02, 0x02 };
        return createWriteAction(device, "GetPasscodeAction", "B3.7.9", data, new ActionResultListener() {
            @Override
            public void onActionResult(BoltAction action, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> results) {
                parseResponse(action, resultCode, results, listener, new ResponseParser() {
                    @Override
                    public BoltResultCode parse(byte[] responseBytes, HashMap<BoltDeviceDataKeys, Object> rawData) {
                        BoltResultCode trueResultCode;
                        // The passcode follows the 3-byte header
                        if (responseBytes != null && responseBytes.length == 19) {
                            // Only a reply of exactly 19 bytes is accepted, so the stored passcode
                            // is always the 16 bytes at indices 3 to 18; any other length,
                            // including a longer one, gives FAILED and stores nothing.
                            byte[] passcode = Arrays.copyOfRange(responseBytes, 3, responseBytes.length);
                            rawData.put(BoltDeviceDataKeys.PASSCODE, passcode);
                            trueResultCode = BoltResultCode.SUCCESS;
                        } else {
                            trueResultCode = BoltResultCode.FAILED;
                        }

                        return trueResultCode;
                    }
                });
            }
        });
    }
}

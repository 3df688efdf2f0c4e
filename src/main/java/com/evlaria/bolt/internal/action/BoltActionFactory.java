/*
 * Builds BoltAction objects that write command payloads to a Bolt device and decode its replies.
 * Light commands go through sendLightCommand, which prefixes 0x03, the animation mode value and
 * the command type value to any parameters. Scheduler commands write payloads starting with 0x04;
 * the schedule* builders go through sendSchedulerCommand, and the get, update, remove and list
 * methods build their own bytes. Every payload is handed to the inherited createWriteAction with a
 * listener; GET and scheduler listeners wrap the caller's listener and call parseResponse with a
 * ResponseParser that reads fixed reply offsets into a HashMap keyed by BoltDeviceDataKeys.
 * Non-GET light commands instead report SUCCESS or FAILED from the reply's status byte and pass no
 * output map.
 */
package com.evlaria.bolt.internal.action;

import android.util.Log;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.action.BoltAction;
import com.evlaria.bolt.action.CharacteristicWriteAction;
import com.evlaria.bolt.enums.BoltAnimationMode;
import com.evlaria.bolt.enums.BoltCommandType;
import com.evlaria.bolt.enums.BoltDeviceDataKeys;
import com.evlaria.bolt.enums.BoltLedMode;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.enums.BoltStatus2;
import com.evlaria.bolt.enums.external.BoltColorMode;
import com.evlaria.bolt.enums.external.BoltScheduleMode;
import com.evlaria.bolt.listener.ActionResultListener;
import com.evlaria.bolt.struct.external.BLINK;
import com.evlaria.bolt.struct.external.LIGHTSHOW;
import com.evlaria.bolt.struct.external.RGB;
import com.evlaria.bolt.utilities.ByteUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Holds no fields; every builder is static and returns the action produced by createWriteAction,
 * so nothing here needs an instance.
 */
public final class BoltActionFactory extends CharacteristicWriteAction
{

    // ------------------------
    // Color Commands
    // ------------------------

    public static BoltAction setDefaultColor(
        BoltDevice device,
        final BoltColorMode colorMode,
        final Object colorObj,
        final byte brightness,
        ActionResultListener listener)
    {
        final byte clampedBrightness = ByteUtils.clampToPercent(brightness);
        ByteBuffer paramBuffer;
        byte[] colorBytes;
        // The mode decides both the cast of colorObj and the encoding. RGB expects an RGB object,
        // and any other mode is treated as a colour temperature and expects a Short. A mismatched
        // object throws ClassCastException here.
        if (colorMode == BoltColorMode.RGB)
        {
            RGB rgb = (RGB) colorObj;
            colorBytes = rgb.toBytes();
        }
        else
        {
            Short color = (Short) colorObj;
            short clampedTemp = ByteUtils.clampToIntervalRange(color);
            colorBytes = ByteUtils.intToBytes(clampedTemp);
        }
        // One mode byte, the colour bytes and one brightness byte. With the three RGB bytes that
        // scheduleRgb's 4-byte buffer also assumes, this is 5 bytes, and the full light payload is
        // 3 + 5 = 8.
        paramBuffer = ByteBuffer.allocate(colorBytes.length + 2);
        paramBuffer.put(colorMode.getValue());
        paramBuffer.put(colorBytes);
        paramBuffer.put(clampedBrightness);
        final String actionName = "SetDefaultColorAction";
        byte[] params = paramBuffer.array();
        // The order mode, colour, brightness must match what getDefaultColor reads back: mode at
        // reply byte 3, colour from byte 4, and brightness at byte 7 or 6.
        return sendLightCommand(BoltAnimationMode.DEFAULT, BoltCommandType.SET, actionName, params, device, listener);
    }

    public static BoltAction getDefaultColor(BoltDevice device, final ActionResultListener listener)
    {
        String actionName = "GetDefaultColorAction";
        byte[] params = null;
        // Sends a GET with no parameters. For GET, sendLightCommand passes the raw output map on
        // unchanged, so this wrapper is where the reply is decoded before the caller's listener
        // sees it.
        return sendLightCommand(BoltAnimationMode.DEFAULT, BoltCommandType.GET, actionName, params, device, new ActionResultListener()
        {
            @Override
            public void onActionResult(BoltAction action, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> outputData)
            {
                parseResponse(action, resultCode, outputData, listener, new ResponseParser()
                {
                    @Override
                    public BoltResultCode parse(byte[] outputData, HashMap<BoltDeviceDataKeys, Object> output)
                    {
                        // Any mode byte other than the RGB value is read as TEMPERATURE, mirroring
                        // the else branch in setDefaultColor.
                        BoltColorMode mode = outputData[3] == BoltColorMode.RGB.getValue() ? BoltColorMode.RGB : BoltColorMode.TEMPERATURE;
                        // idx is the brightness offset. Colour starts at byte 4, so three RGB
                        // bytes end before 7 and two temperature bytes end before 6.
                        int idx = 7;
                        Object color;
                        if (mode == BoltColorMode.RGB)
                        {
                            color = RGB.convertFromBytes(Arrays.copyOfRange(outputData, 4, 7));
                        }
                        else
                        {
                            // The unsigned 16-bit value is narrowed to short so COLOR holds a
                            // Short, the type setDefaultColor casts to. Values above 32767 turn
                            // negative in the cast.
                            color = (short) (ByteUtils.safeUnsignedShortFromBytes(Arrays.copyOfRange(outputData, 4, 6)));
                            idx = 6;
                        }
                        byte brightness = outputData[idx];
                        output.put(BoltDeviceDataKeys.MODE, mode);
                        output.put(BoltDeviceDataKeys.COLOR, color);
                        output.put(BoltDeviceDataKeys.BRIGHTNESS, brightness);
                        return BoltResultCode.SUCCESS;
                    }
                });
            }
        });
    }

    // ------------------------
    // Brightness Commands
    // ------------------------

    public static BoltAction setBrightness(
        BoltDevice device,
        final BoltLedMode boltLedMode,
        final byte brightness,
        ActionResultListener listener)
    {
        final String actionName = "SetBrightnessAction";
        // The payload after the 3-byte header is [LED mode, brightness]. scheduleBrightness sends
        // the same pair.
        byte b = ByteUtils.clampToPercent(brightness);
        byte[] params = new byte[] {
            boltLedMode.value,
            (byte) b
        };
        return sendLightCommand(BoltAnimationMode.BRIGHTNESS, BoltCommandType.SET, actionName, params, device, listener);
    }

    // ------------------------
    // Light Show Commands
    // ------------------------

    public static BoltAction resumeLightShow(BoltDevice device, ActionResultListener listener)
    {
        final String actionName = "ResumeLightShow";
        byte[] params = null;
        // Resume and pause differ only in command type. Neither carries parameters, so the payload
        // is just the 3-byte header and the outcome comes from the status byte check in
        // sendLightCommand.
        return sendLightCommand(BoltAnimationMode.LIGHT_SHOW, BoltCommandType.RESUME, actionName, params, device, listener);
    }

    public static BoltAction pauseLightShow(BoltDevice device, ActionResultListener listener)
    {
        final String actionName = "PauseLightShowAction";
        byte[] params = null;
        return sendLightCommand(BoltAnimationMode.LIGHT_SHOW, BoltCommandType.PAUSE, actionName, params, device, listener);
    }

    public static BoltAction getLightShowConfig(BoltDevice device, final ActionResultListener listener)
    {
        String actionName = "GetLightShowConfigAction";
        byte[] params = null;

        return sendLightCommand(BoltAnimationMode.LIGHT_SHOW, BoltCommandType.GET, actionName, params, device, new ActionResultListener()
        {
            @Override
            public void onActionResult(BoltAction action, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> outputData)
            {
                parseResponse(action, resultCode, outputData, listener, new ResponseParser()
                {
                    @Override
                    public BoltResultCode parse(byte[] outputData, HashMap<BoltDeviceDataKeys, Object> output)
                    {
                        // Byte 3 is a playing flag, and any nonzero value counts as true. Bytes 4
                        // to 17 are the 14-byte light-show form; the scheduler path uses a 12-byte
                        // compact form instead.
                        boolean isPlaying = outputData[3] != 0;
                        LIGHTSHOW config = LIGHTSHOW.convertFromBytes(Arrays.copyOfRange(outputData, 4, 18));
                        output.put(BoltDeviceDataKeys.IS_PLAYING, isPlaying);
                        output.put(BoltDeviceDataKeys.LIGHTSHOW_CONFIG, config);
                        return BoltResultCode.SUCCESS;
                    }
                });
            }
        });
    }

    // ------------------------
    // Candle Effect Commands
    // ------------------------

    public static BoltAction playCandleEffect(BoltDevice device, ActionResultListener listener)
    {
        final String actionName = "PlayCandleEffect";
        byte[] params = null;
        // Starting the candle effect uses SET and stopping it uses PAUSE. Both send only the
        // header.
        return sendLightCommand(BoltAnimationMode.CANDLE_EFFECT, BoltCommandType.SET, actionName, params, device, listener);
    }

    public static BoltAction stopCandleEffect(BoltDevice device, ActionResultListener listener)
    {
        final String actionName = "StopCandleEffect";
        byte[] params = null;
        return sendLightCommand(BoltAnimationMode.CANDLE_EFFECT, BoltCommandType.PAUSE, actionName, params, device, listener);
    }

    public static BoltAction getCandleEffect(BoltDevice device, final ActionResultListener listener)
    {
        String actionName = "GetCandleEffectAction";
        byte[] params = null;
        return sendLightCommand(BoltAnimationMode.CANDLE_EFFECT, BoltCommandType.GET, actionName, params, device, new ActionResultListener()
        {
            @Override
            public void onActionResult(BoltAction action, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> outputData)
            {
                parseResponse(action, resultCode, outputData, listener, new ResponseParser()
                {
                    @Override
                    public BoltResultCode parse(byte[] outputData, HashMap<BoltDeviceDataKeys, Object> output)
                    {
                        // Only the playing flag at byte 3 is read; the rest of the reply is
                        // ignored.
                        boolean isPlaying = outputData[3] != 0;
                        output.put(BoltDeviceDataKeys.IS_PLAYING, isPlaying);
                        return BoltResultCode.SUCCESS;
                    }
                });
            }
        });
    }


    // ------------------------
    // Sunrise Commands
    // ------------------------

    public static BoltAction getSunriseStatus(BoltDevice device, final ActionResultListener listener)
    {
        String actionName = "GetSunriseStatusAction";
        byte[] params = null;
        return sendLightCommand(BoltAnimationMode.SUNRISE, BoltCommandType.GET, actionName, params, device, new ActionResultListener()
        {
            @Override
            public void onActionResult(BoltAction action, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> outputData)
            {
                parseResponse(action, resultCode, outputData, listener, new ResponseParser()
                {
                    @Override
                    public BoltResultCode parse(byte[] outputData, HashMap<BoltDeviceDataKeys, Object> output)
                    {
                        // Three unsigned 16-bit fields follow the flag at bytes 4-5, 6-7 and 8-9.
                        // They are stored as Integer under REMAINING_TIME, RUNNING_TIME and
                        // SUNRISE_TIME.
                        boolean isPlaying = outputData[3] != 0;
                        int remainingTime = ByteUtils.safeUnsignedShortFromBytes(Arrays.copyOfRange(outputData, 4, 6));
                        int runningTime = ByteUtils.safeUnsignedShortFromBytes(Arrays.copyOfRange(outputData, 6, 8));
                        int sunriseTime = ByteUtils.safeUnsignedShortFromBytes(Arrays.copyOfRange(outputData, 8, 10));
                        output.put(BoltDeviceDataKeys.IS_PLAYING, isPlaying);
                        output.put(BoltDeviceDataKeys.REMAINING_TIME, remainingTime);
                        output.put(BoltDeviceDataKeys.RUNNING_TIME, runningTime);
                        output.put(BoltDeviceDataKeys.SUNRISE_TIME, sunriseTime);
                        return BoltResultCode.SUCCESS;
                    }
                });
            }
        });
    }

    public static BoltAction stopSunrise(BoltDevice device, ActionResultListener listener)
    {
        final String actionName = "StopSunriseAction";
        byte[] params = null;
        // Stops with PAUSE, like the candle effect. In this class a sunrise is started only
        // through scheduleSunrise.
        return sendLightCommand(BoltAnimationMode.SUNRISE, BoltCommandType.PAUSE, actionName, params, device, listener);
    }

    // ------------------------
    // Scheduler Commands
    // ------------------------

    public static BoltAction scheduleRgb(
        final RGB rgb,
        final byte brightness,
        final int startTime,
        final int endTime,
        BoltDevice device,
        ActionResultListener listener)
    {
        byte[] params;
        byte b = ByteUtils.clampToPercent(brightness);
        // Four bytes: the three RGB bytes, then brightness. getScheduler reads them back as RGB at
        // reply bytes 8-10 and brightness at byte 11.
        ByteBuffer paramBuffer = ByteBuffer.allocate(4);
        paramBuffer.put(rgb.toBytes());
        paramBuffer.put(b);
        params = paramBuffer.array();
        return sendSchedulerCommand(startTime, endTime, BoltScheduleMode.RGB, params, device, listener);
    }

    public static BoltAction scheduleBlink(
        final BLINK blink,
        final int startTime,
        final int endTime,
        BoltDevice device,
        ActionResultListener listener)
    {
        // The BLINK bytes are sent as produced. getScheduler decodes six bytes from reply offset 8
        // back with BLINK.convertFromBytes.
        byte[] params = blink.toBytes();
        return sendSchedulerCommand(startTime, endTime, BoltScheduleMode.BLINK, params, device, listener);
    }

    public static BoltAction scheduleColorTemperature(
        final short colorTemperature,
        final byte brightness,
        final int startTime,
        final int endTime,
        BoltDevice device,
        ActionResultListener listener)
    {
        byte[] params;
        short clampedTemp = ByteUtils.clampToIntervalRange(colorTemperature);
        byte b = ByteUtils.clampToPercent(brightness);
        // Three bytes: the clamped temperature as two bytes, then brightness. This matches
        // getScheduler, which reads the temperature at reply bytes 8-9 and brightness at byte 10.
        ByteBuffer paramBuffer = ByteBuffer.allocate(3);
        paramBuffer.put(ByteUtils.intToBytes(clampedTemp));
        paramBuffer.put(b);
        params = paramBuffer.array();
        return sendSchedulerCommand(startTime, endTime, BoltScheduleMode.COLOR_TEMPERATURE, params, device, listener);
    }

    public static BoltAction scheduleLightShow(
        LIGHTSHOW config,
        int startTime,
        int endTime,
        BoltDevice device,
        ActionResultListener listener)
    {
        byte[] params;
        // Uses the compact encoding, not the form getLightShowConfig reads. getScheduler decodes
        // twelve bytes from offset 8 with the matching convertFromLightShowCompact.
        params = config.convertToLightShowCompact();
        return sendSchedulerCommand(startTime, endTime, BoltScheduleMode.LIGHT_SHOW, params, device, listener);
    }

    public static BoltAction scheduleBrightness(
        final BoltLedMode boltLedMode,
        final byte brightness,
        final int startTime,
        final int endTime,
        BoltDevice device,
        ActionResultListener listener)
    {
        byte[] params;
        byte b = ByteUtils.clampToPercent(brightness);
        // Sends [LED mode, brightness]. In getScheduler the LED mode at reply offset 8 is skipped,
        // and only the brightness at offset 9 is returned, under SCHEDULER_CONFIG.
        ByteBuffer paramBuffer = ByteBuffer.allocate(2);
        paramBuffer.put(boltLedMode.value);
        paramBuffer.put(b);
        params = paramBuffer.array();
        return sendSchedulerCommand(startTime, endTime, BoltScheduleMode.BRIGHTNESS, params, device, listener);
    }

    public static BoltAction scheduleSunrise(
        final int startTime,
        final int endTime,
        BoltDevice device,
        ActionResultListener listener)
    {
        // With null params, sendSchedulerCommand writes only its 7-byte prefix of header, times
        // and mode.
        byte[] params = null;
        return sendSchedulerCommand(startTime, endTime, BoltScheduleMode.SUNRISE, params, device, listener);
    }

    public static BoltAction getScheduler(byte schedulerId, BoltDevice device, final ActionResultListener listener)
    {
        String actionName = "GetSchedulerAction";
        String description = "B3.8.1";

        // The second byte picks the scheduler sub-command as used in this class: 0x01 create
        // (sendSchedulerCommand), 0x02 read, 0x03 update times, 0x04 remove, 0x05 list ids.
        byte[] header = new byte[] {
            0x04,
            0x02
        };
        ByteBuffer paramBuffer = ByteBuffer.allocate(3);
        paramBuffer.put(header);
        paramBuffer.put(schedulerId);
        return createWriteAction(device, actionName, description, paramBuffer.array(), new ActionResultListener()
        {
            @Override
            public void onActionResult(BoltAction action, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> outputData)
            {
                parseResponse(action, resultCode, outputData, listener, new ResponseParser()
                {
                    @Override
                    public BoltResultCode parse(byte[] outputData, HashMap<BoltDeviceDataKeys, Object> output)
                    {
                        BoltResultCode resultCode;
                        // Byte 2 equal to -1, which is 255 unsigned, marks failure.
                        // updateSchedulerTime and removeScheduler make the same test with
                        // toUnsigned == 255.
                        if (outputData[2] == -1)
                        {
                            resultCode = BoltResultCode.FAILED;
                        }
                        else
                        {
                            // Start time at bytes 3-4, end time at bytes 5-6 and mode at byte 7
                            // come in the same order sendSchedulerCommand writes them. The
                            // mode-specific data starts at byte 8.
                            int startTime = ByteUtils.safeUnsignedShortFromBytes(Arrays.copyOfRange(outputData, 3, 5));
                            int endTime = ByteUtils.safeUnsignedShortFromBytes(Arrays.copyOfRange(outputData, 5, 7));
                            BoltScheduleMode mode = BoltScheduleMode.getModeFromByte(outputData[7]);
                            Object schedulerConfig = null;
                            // Brightness stays 0 except for RGB and COLOR_TEMPERATURE. SUNRISE
                            // leaves schedulerConfig null.
                            byte brightness = 0;
                            switch (mode)
                            {
                                case RGB:
                                    schedulerConfig = RGB.convertFromBytes(Arrays.copyOfRange(outputData, 8, 11));
                                    brightness = outputData[11];
                                    break;
                                case BLINK:
                                    schedulerConfig = BLINK.convertFromBytes(Arrays.copyOfRange(outputData, 8, 14));
                                    break;
                                case COLOR_TEMPERATURE:
                                    // The temperature is stored as an Integer here, unlike the
                                    // Short that getDefaultColor returns for the same kind of
                                    // value.
                                    schedulerConfig = ByteUtils.safeUnsignedShortFromBytes(Arrays.copyOfRange(outputData, 8, 10));
                                    brightness = outputData[10];
                                    break;
                                case BRIGHTNESS:
                                    schedulerConfig = outputData[9];
                                    break;
                                case LIGHT_SHOW:
                                    schedulerConfig = LIGHTSHOW.convertFromLightShowCompact(Arrays.copyOfRange(outputData, 8, 20));
                                    break;
                                case SUNRISE:
                                    break;
                            }
                            // The start time is published under REMAINING_TIME and the end time
                            // under REPEAT_TIME, so callers must read those keys.
                            output.put(BoltDeviceDataKeys.BRIGHTNESS, brightness);
                            output.put(BoltDeviceDataKeys.REMAINING_TIME, startTime);
                            output.put(BoltDeviceDataKeys.SCHEDULER_CONFIG, schedulerConfig);
                            output.put(BoltDeviceDataKeys.REPEAT_TIME, endTime);
                            output.put(BoltDeviceDataKeys.MODE, mode);
                            resultCode = BoltResultCode.SUCCESS;
                        }
                        return resultCode;
                    }
                });
            }
        });
    }

    public static BoltAction updateSchedulerTime(
        final int startTime,
        final boolean isStartTimeEnabled,
        final int endTime,
        final boolean isEndTimeEnabled,
        byte schedulerId,
        BoltDevice device,
        final ActionResultListener listener)
    {
        String actionName = "UpdateSchedulerTimeAction";
        String description = "B3.8.1";
        byte[] header = {
            0x04,
            0x03,
            schedulerId
        };
        // Each time is preceded by its own enable flag, 1 or 0. Both times are clamped to the
        // unsigned 16-bit range before encoding.
        byte enableFirstTime = !isStartTimeEnabled ? (byte)0 : (byte) 1;
        int clampedFirstTime = ByteUtils.clampToUnsignedShort(startTime);
        byte enableRepeat = isEndTimeEnabled? (byte)1 : (byte)0;
        int clampedRepeat = ByteUtils.clampToUnsignedShort(endTime);
        // Nine bytes: 3 header bytes, then flag + 2 time bytes, then flag + 2 time bytes.
        ByteBuffer paramBuffer = ByteBuffer.allocate(9);
        paramBuffer.put(header);
        paramBuffer.put(enableFirstTime);
        paramBuffer.put(ByteUtils.intToBytes(clampedFirstTime));
        paramBuffer.put(enableRepeat);
        paramBuffer.put(ByteUtils.intToBytes(clampedRepeat));
        return createWriteAction(device, actionName, description, paramBuffer.array(), new ActionResultListener()
        {
            @Override
            public void onActionResult(BoltAction action, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> outputData)
            {
                parseResponse(action, resultCode, outputData, listener, new ResponseParser()
                {
                    @Override
                    public BoltResultCode parse(byte[] outputData, HashMap<BoltDeviceDataKeys, Object> output)
                    {
                        // Only the status at byte 2 is read. Exactly 255 means FAILED and any
                        // other value means SUCCESS.
                        return ByteUtils.toUnsigned(outputData[2]) == 255? BoltResultCode.FAILED : BoltResultCode.SUCCESS;
                    }
                });
            }
        });
    }

    public static BoltAction removeScheduler(byte schedulerId, BoltDevice device, final ActionResultListener listener)
    {
        String description;
        description = "B3.8.1";
        // Remove sends only the sub-command and id. An id such as the one sendSchedulerCommand
        // returns under SCHEDULER_ID, or one from getSchedulerIdList, selects the entry.
        byte[] params = new byte[] {
            0x04,
            0x04,
            schedulerId
        };

        return createWriteAction(device, "RemoveSchedulerAction", description, params, new ActionResultListener()
        {
            @Override
            public void onActionResult(BoltAction action, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> outputData)
            {
                parseResponse(action, resultCode, outputData, listener, new ResponseParser()
                {
                    @Override
                    public BoltResultCode parse(byte[] outputData, HashMap<BoltDeviceDataKeys, Object> output)
                    {
                        return ByteUtils.toUnsigned(outputData[2]) == 255 ? BoltResultCode.FAILED : BoltResultCode.SUCCESS;
                    }
                });
            }
        });
    }

    public static BoltAction getSchedulerIdList(BoltDevice device, final ActionResultListener listener)
    {
        String actionName = "GetListSchedulerId";
        String description = "B3.8.1";
        return createWriteAction(device, actionName, description, new byte[] {
            0x04,
            0x05
        }, new ActionResultListener()
        {
            @Override
            public void onActionResult(BoltAction action, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> outputData)
            {
                parseResponse(action, resultCode, outputData, listener, new ResponseParser()
                {
                    @Override
                    public BoltResultCode parse(byte[] outputData, HashMap<BoltDeviceDataKeys, Object> output)
                    {
                        // Byte 2 is the id count, and the ids follow from byte 3. For example, a
                        // count of 3 copies bytes 3, 4 and 5. The byte[] is stored under
                        // LIST_SCHEDULER_ID.
                        byte idCount = outputData[2];
                        output.put(BoltDeviceDataKeys.LIST_SCHEDULER_ID, Arrays.copyOfRange(outputData, 3, idCount + 3));
                        return BoltResultCode.SUCCESS;
                    }
                });
            }
        });
    }

    // ------------------------
    // Private Methods
    // ------------------------

    private static BoltAction sendSchedulerCommand(
        int startTime,
        int endTime,
        BoltScheduleMode mode,
        byte[] params,
        BoltDevice device,
        final ActionResultListener listener)
    {
        // Both times are clamped to the unsigned 16-bit range, because each is written as a
        // two-byte field.
        int clampeStartTime = ByteUtils.clampToUnsignedShort(startTime);
        int clampedEndTime = ByteUtils.clampToUnsignedShort(endTime);

        String actionName = "SetSchedulerAction";
        String description = "B3.8.1";
        byte[] sendData = new byte[] {
            0x04,
            0x01
        };
        // A null params array, as scheduleSunrise passes, counts as zero bytes and is not written.
        int paramLength = params != null ? params.length : 0;

        // The 7 is two header bytes, two two-byte times and one mode byte. For example,
        // scheduleRgb's 4 params give an 11-byte payload.
        ByteBuffer buffer = ByteBuffer.allocate(7 + paramLength);
        buffer.put(sendData);
        buffer.put(ByteUtils.intToBytes(clampeStartTime));
        buffer.put(ByteUtils.intToBytes(clampedEndTime));
        buffer.put(mode.getValue());
        if (params != null)
        {
            buffer.put(params);
        }
        // From here on, sendData holds the full payload rather than just the header.
        sendData = buffer.array();

        return createWriteAction(device, actionName, description, sendData, new ActionResultListener()
        {
            @Override
            public void onActionResult(BoltAction action, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> outputData)
            {
                parseResponse(action, resultCode, outputData, listener, new ResponseParser()
                {
                    @Override
                    public BoltResultCode parse(byte[] outputData, HashMap<BoltDeviceDataKeys, Object> output)
                    {
                        // Reply byte 2 is the id assigned to the new scheduler. It is returned as
                        // SCHEDULER_ID for later getScheduler, updateSchedulerTime and
                        // removeScheduler calls.
                        byte schedulerId = outputData[2];
                        output.put(BoltDeviceDataKeys.SCHEDULER_ID, schedulerId);
                        return BoltResultCode.SUCCESS;
                    }
                });
            }
        });
    }

    /**
     * Builds [0x03, animation mode, command type, params...]. With null params, the payload is the
     * three header bytes alone.
     */
    private static BoltAction sendLightCommand(
        BoltAnimationMode animationMode,
        final BoltCommandType commandType,
        String actionName,
        byte[] params,
        BoltDevice device,
        final ActionResultListener listener)
    {

        String description = "B3.8.1";
        int paramLength = params == null ? 0 : params.length;

        ByteBuffer buffer = ByteBuffer.allocate(3 + paramLength);
        buffer.put((byte) 0x03);
        buffer.put(animationMode.value);
        buffer.put(commandType.value);

        if (params != null)
        {
            buffer.put(params);
        }

        return createWriteAction(device, actionName, description, buffer.array(), new ActionResultListener()
        {
            @Override
            public void onActionResult(BoltAction action, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> outputData)
            {
                // extractData yields the reply bytes or null. When it is null, this callback makes
                // no call to listener itself.
                byte[] data = extractData(action, resultCode, outputData, listener);
                if (data != null)
                {
                    // For GET, the listener is the decoding wrapper built by the get* method. The
                    // raw map is passed on with SUCCESS, and decoding happens there.
                    if (commandType == BoltCommandType.GET)
                    {
                        listener.onActionResult(action, BoltResultCode.SUCCESS, outputData);
                    }
                    else
                    {
                        // The listener is notified exactly once, with the original code if an error escapes
                        BoltResultCode resultCode1 = resultCode;
                        try
                        {
                            // Set, pause and resume replies are judged only by the status byte at
                            // index 3. Any value other than BoltStatus2.SUCCESS.code becomes
                            // FAILED.
                            if (data[3] != BoltStatus2.SUCCESS.code)
                            {
                                Log.e(action.actionName, "Do " + action.actionName + " is failed.");
                                resultCode1 = BoltResultCode.FAILED;
                            }
                            else
                            {
                                resultCode1 = BoltResultCode.SUCCESS;
                            }
                        }
                        catch (Exception e)
                        {
                            // A reply shorter than four bytes throws on data[3] and ends up here
                            // as FAILED.
                            Log.e(action.actionName, "Parsing response data is failed.");
                            resultCode1 = BoltResultCode.FAILED;
                        }
                        finally
                        {
                            // Because this runs in finally, the caller is called once per non-null
                            // reply on every path through the try, always with null output, since
                            // these commands return no data.
                            listener.onActionResult(action, resultCode1, null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Passes null to CharacteristicWriteAction. The actions callers receive all come from
     * createWriteAction in the static methods.
     */
    protected BoltActionFactory()
    {
        super(null);
    }
}

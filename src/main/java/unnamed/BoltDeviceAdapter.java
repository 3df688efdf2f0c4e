/*
 * Base class for receiving device events from the Bolt library. Subclasses must implement the core
 * read, write, notify, command-failure, progress, data and unexpected-disconnect callbacks. Every
 * other callback defaults to an empty body, so a subclass overrides only the events it cares
 * about. The should* hooks return false unless overridden, and getDescription returns an empty
 * string.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.enums.external.BoltOADMode;
import com.evlaria.bolt.struct.external.LIGHTSHOW;
import com.evlaria.bolt.struct.external.RGB;

public abstract class BoltDeviceAdapter
{
    public abstract void onReadComplete(BoltDevice device);

    public abstract void onWriteComplete(BoltDevice device);

    public abstract void onNotify(BoltDevice device, Byte data);

    public abstract void onNotifyIndexed(BoltDevice device, Byte data, int index);

    public abstract void onCommandFailed(BoltDevice device);

    public abstract void onProgress(BoltDevice device, int current, int total);

    public abstract void onDataReceived(BoltDevice device);

    public abstract void onDisconnectedUnexpectedly(BoltDevice device);

    public void onRssiUpdated(BoltDevice device) {}

    public void onValueSet(BoltDevice device, int flags) {}

    public void onLightShowSet(BoltDevice device, LIGHTSHOW setting) {}

    public void onAnimationSet(BoltDevice device, short interval, byte flag) {}

    public void onBrightnessSet(BoltDevice device, short currentTime, byte fromSetTime) {}

    public void onColorSet(BoltDevice device, RGB newColor, byte ordinal) {}

    /**
     * Receives the raw image bytes together with the OAD mode and merge flag. The default body
     * ignores all of them.
     */
    public void onOadStarted(BoltDevice device, BoltOADMode oadMode, boolean merge, byte[] image) {}

    public void onOadFinished(BoltDevice device) {}

    public void onEffectModeSet(BoltDevice device) {}

    public void onNameFailed(BoltDevice device) {}

    public void onMessage(BoltDevice device, String message) {}

    public void onTimeout(BoltDevice device) {}

    public void onPrepareFailed(BoltDevice device) {}

    public void onPrepared(BoltDevice device) {}

    public void onDisconnected(BoltDevice device) {}

    public void onConnected(BoltDevice device) {}

    /**
     * Returns false unless a subclass overrides it; shouldAllowConnect and shouldRetry below
     * follow the same default.
     */
    public boolean shouldAllowDisconnect(BoltDevice device)
    {
        return false;
    }

    public boolean shouldAllowConnect(BoltDevice device)
    {
        return false;
    }

    public void onStop() {}

    /**
     * Returns an empty string rather than null when not overridden, so callers can append it
     * without a null check.
     */
    public String getDescription()
    {
        return "";
    }

    public void onStart() {}

    public boolean shouldRetry(BoltDevice device)
    {
        return false;
    }
}

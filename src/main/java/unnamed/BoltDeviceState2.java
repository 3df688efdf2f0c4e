/*
 * Holds one device's snapshot: name, address, serial number, two firmware image versions, color,
 * color mode and brightness. It also carries bookkeeping flags, a pending byte and a sequence
 * number. Values come from a BoltDevice, from a key-to-value map supplied by the device library,
 * or from setters. Every supports* check goes through isFirmwareAtLeast, which reads only the
 * image B version, so a state with no image B version reports each feature as unsupported.
 * BtleSession reads the serial, image B version, name, sequence and address of these objects when
 * it builds reports.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.enums.external.BoltColorMode;
import com.evlaria.bolt.enums.external.BoltDeviceActionKeys;
import com.evlaria.bolt.struct.external.RGB;

import java.util.Map;

public class BoltDeviceState2
{
    protected String name;

    /**
     * The address has no setter; it is only set by the constructors.
     */
    protected String address;

    protected String imageAFirmwareVersion;

    protected String imageBFirmwareVersion;

    /**
     * Holds a Short when colorMode is TEMPERATURE and an RGB when it is RGB. getColorTemperature
     * and getRgbColor cast it according to colorMode.
     */
    protected Object color;

    protected BoltColorMode colorMode;

    protected byte brightness;

    protected String serialNumber;

    protected boolean completed;

    protected boolean flagged;

    /**
     * Initialised from UNSET_VALUE, a static field declared at the bottom of the class. Class
     * initialisation completes before any instance is built, so new objects start at -1 rather
     * than null.
     */
    protected Byte pendingValue = UNSET_VALUE;

    protected BoltDevice device;

    protected int sequence;

    public BoltDeviceState2() { }

    /**
     * Reads the address from the device before storing it, so device must not be null.
     */
    public BoltDeviceState2(BoltDevice device)
    {
        address = device.getAddress();

        this.device = device;
    }

    /**
     * Each key is copied only when present, and absent keys leave the field at its default (null,
     * 0 or false). A present value of the wrong type throws ClassCastException. For example, a
     * brightness stored as an Integer instead of a Byte fails the cast.
     */
    public BoltDeviceState2(BoltDevice device, Map<BoltDeviceActionKeys, Object> data)
    {
        this.device = device;

        final Object serial = data.get(BoltDeviceActionKeys.SERIAL_NUMBER);

        final Object address = data.get(BoltDeviceActionKeys.MAC_ADDRESS);

        final Object fwVersionA = data.get(BoltDeviceActionKeys.IMAGE_A_FIRMWARE_VERSION);

        final Object fwVersionB = data.get(BoltDeviceActionKeys.IMAGE_B_FIRMWARE_VERSION);

        final Object color = data.get(BoltDeviceActionKeys.COLOR);

        final Object mode = data.get(BoltDeviceActionKeys.MODE);

        final Object brightness = data.get(BoltDeviceActionKeys.BRIGHTNESS);

        final Object nick = data.get(BoltDeviceActionKeys.NAME);

        if (serial != null)
        {
            this.serialNumber = (String) serial;
        }

        if (address != null)
        {
            this.address = (String) address;
        }

        if (fwVersionA != null)
        {
            this.imageAFirmwareVersion = (String) fwVersionA;
        }

        if (fwVersionB != null)
        {
            this.imageBFirmwareVersion = (String) fwVersionB;
        }

        if (color != null)
        {
            this.color = color;
        }

        if (mode != null)
        {
            this.colorMode = (BoltColorMode) mode;
        }

        if (brightness != null)
        {
            this.brightness = (Byte) brightness;
        }

        if (nick != null)
        {
            this.name = (String) nick;
        }
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getAddress()
    {
        return address;
    }

    public String getImageAFirmwareVersion()
    {
        return imageAFirmwareVersion;
    }

    public void setImageAFirmwareVersion(String imageAFirmwareVersion)
    {
        this.imageAFirmwareVersion = imageAFirmwareVersion;
    }

    public String getImageBFirmwareVersion()
    {
        return imageBFirmwareVersion;
    }

    public void setImageBFirmwareVersion(String imageBFirmwareVersion)
    {
        this.imageBFirmwareVersion = imageBFirmwareVersion;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public void setColor(Object color)
    {
        this.color = color;
    }

    public BoltColorMode getColorMode()
    {
        return colorMode;
    }

    public void setColorMode(BoltColorMode colorMode)
    {
        this.colorMode = colorMode;
    }

    public byte getBrightness()
    {
        return brightness;
    }

    public void setBrightness(Byte brightness)
    {
        this.brightness = brightness;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public BoltDevice getDevice()
    {
        return device;
    }

    public void setDevice(BoltDevice device)
    {
        this.device = device;
    }

    /**
     * When the mode is TEMPERATURE, color must hold a Short, or the cast throws. Any other mode
     * returns 0 without reading color.
     */
    public short getColorTemperature()
    {
        return (colorMode == BoltColorMode.TEMPERATURE) ? (short) color : (short) 0;
    }

    public RGB getRgbColor()
    {
        // Other modes get a fresh RGB with all three components 0 rather than null, so callers
        // need no null check.
        return (colorMode == BoltColorMode.RGB) ? (RGB) color : new RGB((short) 0, (short) 0, (short) 0);
    }

    public boolean supportsColorTemperature()
    {
        return isFirmwareAtLeast("3.7.8");
    }

    public boolean supportsRgbColor()
    {
        return isFirmwareAtLeast("3.7.8");
    }

    public boolean supportsLightShow()
    {
        return isFirmwareAtLeast("3.8.1");
    }

    public boolean supportsOad()
    {
        return isFirmwareAtLeast("3.8.1");
    }

    /**
     * Compares only the image B version with the given minimum; the image A version is never
     * consulted. A blank image B version returns false without parsing. Any exception from parsing
     * or comparing is printed and also yields false.
     */
    public boolean isFirmwareAtLeast(String version)
    {
        boolean result = false;

        if (!StringUtils.isBlank(imageBFirmwareVersion))
        {
            try
            {
                Version fwVersion = Version.parse(imageBFirmwareVersion);

                result = fwVersion.compareTo(Version.parse(version)) >= 0;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }

    public int getSequence()
    {
        return sequence;
    }

    public void setSequence(int sequence)
    {
        this.sequence = sequence;
    }

    public boolean isCompleted()
    {
        return completed;
    }

    public void setCompleted(boolean completed)
    {
        this.completed = completed;
    }

    public boolean isFlagged()
    {
        return flagged;
    }

    public void setFlagged(boolean flagged)
    {
        this.flagged = flagged;
    }

    public Byte getPendingValue()
    {
        return pendingValue;
    }

    public void setPendingValue(Byte pendingValue)
    {
        this.pendingValue = pendingValue;
    }

    /**
     * This is a boxed Byte, not a compile-time constant. getPendingValue returns this same object
     * until setPendingValue replaces it.
     */
    public static final Byte UNSET_VALUE = -1;
}

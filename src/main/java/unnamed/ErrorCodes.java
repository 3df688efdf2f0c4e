/*
 * Defines int error codes for scanning, connecting and preparing a bulb and maps each one back to
 * its constant's name, which ReportRequest stores as the error message.
 */
package unnamed;

public class ErrorCodes {

    /**
     * Returns the constant's own name for a known code; any other value, such as the 49 sent by
     * TestReport.sendReport, gives UNKNOWN.
     */
    public static String toErrorName(int errorCode) {
        String name = "UNKNOWN";
        switch (errorCode) {
            case NoError:
                name = "NoError";
                break;
            case ScanningNoBulbFoundError:
                name = "ScanningNoBulbFoundError";
                break;
            case ConnectingTimeoutError:
                name = "ConnectingTimeoutError";
                break;
            case GetSerialNumberError:
                name = "GetSerialNumberError";
                break;
            case PrepareTimeoutError:
                name = "PrepareTimeoutError";
                break;
            case GetDeviceNameError:
                name = "GetDeviceNameError";
                break;
            case GetFirmwareVersionError:
                name = "GetFirmwareVersionError";
                break;
            case GetFirmwareAVersionError:
                name = "GetFirmwareAVersionError";
                break;
            case RefreshDeviceStatusError:
                name = "RefreshDeviceStatusError";
                break;
            // Unlisted codes leave name at its UNKNOWN default.
            default:
                break;
        }
        return name;
    }

    /**
     * The values are not contiguous: 33 has no constant, so toErrorName(33) returns UNKNOWN.
     */
    public static final int NoError = 0;
    public static final int ScanningNoBulbFoundError = 10;
    public static final int ConnectingTimeoutError = 20;
    public static final int PrepareTimeoutError = 30;
    public static final int RefreshDeviceStatusError = 31;
    public static final int GetDeviceNameError = 32;
    public static final int GetSerialNumberError = 34;
    public static final int GetFirmwareVersionError = 35;
    public static final int GetFirmwareAVersionError = 36;

}

/*
 * Tracks one Bluetooth scan-and-connect session. It keeps counters for scanned, already-connected
 * and finished devices, per-address status codes and retry counters, a newest-first text log, and
 * per-device reports. Callers record progress through the put, increment and set methods, check
 * limits through the can* methods, and call buildReports to turn device-state maps into
 * DeviceReport entries. uploadSession packs the counters, reports and log into a ScanReport and
 * hands it to ApiRequests. reset returns most of this state to its starting values; apart from the
 * volatile running flag, nothing here is synchronized and every map is a plain HashMap.
 */
package unnamed;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evlaria.bolt.BoltDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BtleSession
{
    private long startTimestamp;

    private long endTimestamp;

    /**
     * Devices already connected before the scan. uploadSession counts the session as successful
     * only when finishedCount covers these plus scannedCount.
     */
    private int connectedCount;

    private int finishedCount;

    private int scannedCount;

    private int retryCount;

    private boolean active = false;

    /**
     * This is the one volatile field, so a write from one thread is visible to readers on another.
     * It is written by incrementBondAttempts2 and read by canReconnect2.
     */
    private volatile boolean running;

    private int reconnectCount;

    private String connectionMode = "Manual";

    /**
     * Created lazily by appendLog, so getLog returns null until the first message is appended.
     */
    private StringBuffer log;

    /**
     * Filled by setDeviceAddresses; filterNewDevices treats any address in this list as not new.
     */
    private List<String> deviceAddresses = new ArrayList<String>();

    private List<DeviceReport> deviceReports = new ArrayList<DeviceReport>();

    private Map<String, Integer> connectFailures = new HashMap<String, Integer>();

    private Map<String, Integer> bondAttempts = new HashMap<String, Integer>();

    private Map<String, Integer> connectAttempts = new HashMap<String, Integer>();

    private Map<String, Integer> prepareAttempts = new HashMap<String, Integer>();

    private Map<String, Integer> pendingAttempts = new HashMap<String, Integer>();

    private Map<String, Integer> prepareFailures = new HashMap<String, Integer>();

    /**
     * Per-address status codes. Codes 66 and 77 count as finished in hasUnfinishedConnections, and
     * only 77 counts in countCompleted.
     */
    private Map<String, Integer> connectionStatuses = new HashMap<String, Integer>();

    private Map<String, Integer> rssiValues = new HashMap<String, Integer>();

    /**
     * Checks each scanned address against deviceAddresses with a linear search. For example,
     * scanned {A, B} with deviceAddresses [B] returns only A, and an empty list lets every entry
     * through.
     */
    public Map<String, BoltDeviceState2> filterNewDevices(Map<String, BoltDeviceState2> newScannedBolts2)
    {
        Map<String, BoltDeviceState2> newDeviceStates = new HashMap<String, BoltDeviceState2>();

        for (String address : newScannedBolts2.keySet())
        {
            Boolean isNew = true;

            if (!deviceAddresses.isEmpty())
            {
                for (String i : deviceAddresses)
                {
                    if (address.equals(i))
                    {
                        isNew = false;
                        break;
                    }
                }
            }

            if (isNew)
            {
                newDeviceStates.put(address, newScannedBolts2.get(address));
            }
        }

        return newDeviceStates;
    }

    public long getStartTimestamp()
    {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp)
    {
        this.startTimestamp = startTimestamp;
    }

    public long getEndTimestamp()
    {
        return endTimestamp;
    }

    public void setEndTimestamp(long endTimestamp)
    {
        this.endTimestamp = endTimestamp;
    }

    public int getConnectionStatus(String address)
    {
        // Addresses with no recorded status read as 0.
        return connectionStatuses.containsKey(address) ? connectionStatuses.get(address) : 0;
    }

    public void putConnectionStatus(String address, int i)
    {
        connectionStatuses.put(address, i);
    }

    /**
     * Pending means a status is recorded and it is neither 66 nor 77, the two codes
     * hasUnfinishedConnections counts. An unknown address is not pending.
     */
    public boolean isPending(String address)
    {
        return (connectionStatuses.get(address) != null) && (connectionStatuses.get(address) != 66) && (connectionStatuses.get(address) != 77);
    }

    public void clearStatuses()
    {
        connectionStatuses.clear();
    }

    public boolean hasUnfinishedConnections()
    {
        // Counts statuses equal to 66 or 77 and compares the count with scannedCount; any
        // difference, above or below, means unfinished. Example: scannedCount 3 with statuses {A:
        // 66, B: 77, C: 5} gives a count of 2, so the method returns true.
        int checker = 0;

        if (connectionStatuses.size() != 0)
        {
            for (String id : connectionStatuses.keySet())
            {
                checker = (connectionStatuses.get(id) == 66 || connectionStatuses.get(id) == 77) ? (checker + 1) : checker;
            }
        }

        if (checker != scannedCount)
        {
            AppLogger.debug("BTLESession", String.format("bolt connection count is %d, scanned bolts count is %d, unfinished", checker, scannedCount));

            return true;
        }

        AppLogger.debug("BTLESession", String.format("bolt connection count is %d, scanned bolts count is %d, finished", checker, scannedCount));

        return false;
    }

    public int countCompleted()
    {
        // Counts only status 77; status 66, which hasUnfinishedConnections also treats as
        // finished, is not included here.
        int completed = 0;

        for (String id : connectionStatuses.keySet())
        {
            completed = (connectionStatuses.get(id) == 77) ? (completed + 1) : completed;
        }

        return completed;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean status)
    {
        this.active = status;
    }

    public String getLog()
    {
        return (log != null) ? log.toString() : null;
    }

    public void appendLog(String msg)
    {
        if (log == null)
        {
            log = new StringBuffer();
        }

        // Inserts at index 0, so getLog lists the newest message first, and every message ends
        // with a newline.
        log.insert(0, String.format("%s\n", msg));
    }

    public void putRssi(String address, int rssi)
    {
        rssiValues.put(address, rssi);
    }

    /**
     * Empties the log buffer but keeps the object, so getLog returns an empty string afterwards
     * rather than null. bondAttempts, pendingAttempts, connectAttempts, prepareAttempts and
     * retryCount are not touched and carry into the next session.
     */
    public void reset()
    {
        active = false;

        startTimestamp = 0;

        endTimestamp = 0;

        running = false;

        connectionMode = "Manual";

        connectedCount = 0;

        deviceAddresses.clear();

        scannedCount = 0;

        finishedCount = 0;

        reconnectCount = 0;

        connectFailures.clear();

        prepareFailures.clear();

        connectionStatuses.clear();

        rssiValues.clear();

        deviceReports.clear();

        if (log != null)
        {
            if (log.length() > 0)
            {
                log.delete(0, log.length());
            }
        }
    }

    /**
     * Clears connectFailures, the counts read by canConnect; the connectAttempts map is left as it
     * is.
     */
    public void clearConnectAttempts()
    {
        this.connectFailures.clear();
    }

    /**
     * Clears prepareFailures, the counts read by canPrepare.
     */
    public void clearPrepareAttempts()
    {
        this.prepareFailures.clear();
    }


    public void uploadSession(Callback<LogInsertRequest> callback)
    {
        // Does nothing when the log is null or empty, since TextUtils.isEmpty covers both cases.
        if (!TextUtils.isEmpty(getLog()))
        {
            ScanReport scanReport = new ScanReport();

            scanReport.setStartTime(getStartTimestamp());

            scanReport.setEndTime(getEndTimestamp());

            // Success needs at least one scanned device and finishedCount equal to scannedCount
            // plus connectedCount. For example, scanned 3 and connected 1 pass with finished 4 and
            // fail with finished 3.
            if (scannedCount > 0 && finishedCount == (scannedCount + connectedCount))
            {
                scanReport.setSuccessful(true);
            }
            else
            {
                scanReport.setSuccessful(false);
            }

            scanReport.putScanningMode(connectionMode);

            scanReport.putScannedBolts(scannedCount);

            scanReport.putAlreadyConnectedBolts(connectedCount);

            scanReport.putConnectedBolts(finishedCount);

            // retryCount is sent as the OAD-mode count.
            scanReport.putOadModeBolts(retryCount);

            scanReport.putBoltsInfo(AndroidUtils.gson.toJson(deviceReports));

            scanReport.setLog(getLog());

            scanReport.putSdkVersion("2.6");

            scanReport.putAppInfo();

            ApiRequests.INSTANCE.pushSyncLog(scanReport, callback);
        }
    }

    public void setConnectionMode(String mode)
    {
        this.connectionMode = mode;
    }

    public String getConnectionMode()
    {
        return connectionMode;
    }

    public void setConnectedCount(int connectedCount)
    {
        this.connectedCount = connectedCount;
    }

    /**
     * Replaces the list with the addresses of the map's device values; the keys themselves are
     * ignored. A ConcurrentHashMap holds no null values, so a null from get means the entry was
     * removed by another thread during the loop.
     */
    public void setDeviceAddresses(ConcurrentHashMap<String, BoltDevice> serials)
    {
        this.deviceAddresses.clear();

        for (String serial : serials.keySet())
        {
            BoltDevice boltDevice = serials.get(serial);

            if (boltDevice != null)
            {
                this.deviceAddresses.add(boltDevice.getAddress());
            }
        }
    }

    public void setScannedCount(int i)
    {
        scannedCount = i;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setFinishedCount(int finishedCount)
    {
        this.finishedCount = finishedCount;
    }

    public int getConnectedCount()
    {
        return connectedCount;
    }

    /**
     * Devices not already in deviceAddresses get a report with error code 0. Entries of failedSeq2
     * whose address is not among those new devices get a report whose code is looked up in
     * rssiValues by address, or 0 when none is recorded. The failed map's values must be non-null,
     * because getAddress is called on them without a check. Reports accumulate across calls until
     * reset.
     */
    public void buildReports(Map<String, BoltDeviceState2> bolts2, Map<String, BoltDeviceState2> failedSeq2)
    {
        Map<String, BoltDeviceState2> newScannedBolts2 = filterNewDevices(bolts2);

        Map<String, BoltDeviceState2> currentFailedSeq2 = filterMissingDevices(newScannedBolts2, failedSeq2);

        for (String address : newScannedBolts2.keySet())
        {
            BoltDeviceState2 bolt2 = newScannedBolts2.get(address);

            if (bolt2 != null)
            {
                DeviceReport report = new DeviceReport(bolt2.getSerialNumber(), bolt2.getImageBFirmwareVersion(), bolt2.getName(), bolt2.getSequence(), ErrorCodes.toErrorName(0), 0);

                deviceReports.add(report);
            }
        }

        for (String address : currentFailedSeq2.keySet())
        {
            BoltDeviceState2 bolt2 = currentFailedSeq2.get(address);

            int errorCode = 0;

            if (rssiValues.get(bolt2.getAddress()) != null)
            {
                errorCode = rssiValues.get(bolt2.getAddress());
            }

            DeviceReport report = new DeviceReport(bolt2.getSerialNumber(), bolt2.getImageBFirmwareVersion(), bolt2.getName(), bolt2.getSequence(), ErrorCodes.toErrorName(errorCode), errorCode);

            deviceReports.add(report);
        }
    }

    public int getFinishedCount()
    {
        return finishedCount;
    }

    public void incrementReconnectCount()
    {
        reconnectCount++;
    }

    public void incrementConnectAttempts(String address)
    {
        // A missing entry starts at 0, so the first call stores 1; the other increment methods
        // follow the same pattern.
        Integer connectFailureCount = connectFailures.get(address) == null ? 0 : connectFailures.get(address);

        connectFailureCount++;

        connectFailures.put(address, connectFailureCount);
    }

    public boolean canConnect(String address)
    {
        Integer connectFailureCount = connectFailures.get(address) == null ? 0 : connectFailures.get(address);

        // Allowed while at most two failures are recorded. After the third
        // incrementConnectAttempts the count is 3, and this returns false.
        return (connectFailureCount <= 2);
    }

    public void incrementPrepareAttempts(String address)
    {
        Integer prepareFailureCount = prepareFailures.get(address) == null ? 0 : prepareFailures.get(address);

        prepareFailureCount++;

        prepareFailures.put(address, prepareFailureCount);
    }

    public boolean canPrepare(String address)
    {
        Integer prepareFailureCount = prepareFailures.get(address) == null ? 0 : prepareFailures.get(address);

        // Stricter than canConnect: allowed at 0 or 1 failures, and refused from the second
        // incrementPrepareAttempts onward.
        return (prepareFailureCount <= 1);
    }

    public void incrementBondAttempts(String address)
    {
        Integer bondCount = bondAttempts.get(address) == null ? 0 : bondAttempts.get(address);

        bondCount++;

        bondAttempts.put(address, bondCount);
    }

    public boolean canBond(String address)
    {
        Integer bondCount = bondAttempts.get(address) == null ? 0 : bondAttempts.get(address);

        // Uses the same limit as canConnect, but counted in bondAttempts, which reset does not
        // clear.
        return (bondCount <= 2);
    }

    public void incrementPendingAttempts(String address)
    {
        Integer count = pendingAttempts.get(address) == null ? 0 : pendingAttempts.get(address);

        count++;

        pendingAttempts.put(address, count);
    }

    public boolean canReconnect(String address)
    {
        // Reads pendingAttempts; refused once incrementPendingAttempts has run three times for
        // that address.
        int count = pendingAttempts.get(address) == null ? 0 : pendingAttempts.get(address);

        return (count <= 2);
    }

    /**
     * True once a failed name read has been retried in this session; reset() clears it.
     */
    public boolean canReconnect2()
    {
        return running;
    }

    /**
     * Stores the value in the volatile running flag that canReconnect2 returns.
     */
    public void incrementBondAttempts2(boolean retried)
    {
        running = retried;
    }

    public boolean canRetrySession()
    {
        // Stays true until incrementReconnectCount has run five times since the last reset.
        return reconnectCount <= 4;
    }

    public Map<String, BoltDeviceState2> filterMissingDevices(Map<String, BoltDeviceState2> newly, Map<String, BoltDeviceState2> previous)
    {
        // Returns the entries of previous whose address is absent from newly; the values in newly
        // are never read.
        Map<String, BoltDeviceState2> currentFailedSeq2 = new HashMap<String, BoltDeviceState2>();

        for (String address : previous.keySet())
        {
            if (!newly.containsKey(address))
            {
                currentFailedSeq2.put(address, previous.get(address));
            }
        }

        return currentFailedSeq2;
    }

    public boolean hasNoDevices()
    {
        return scannedCount == 0;
    }

    public void setRetryCount(int retryCount)
    {
        this.retryCount = retryCount;
    }

    public class DeviceReport
    {
        @SerializedName("SN")
        @Expose
        private String serialNumber;

        @SerializedName("fwVersion")
        @Expose
        private String firmwareVersion;

        @SerializedName("name")
        @Expose
        private String deviceName;

        @SerializedName("errorCode")
        @Expose
        private int errorCode;

        @SerializedName("errorMessage")
        @Expose
        private String errorMessage;

        @SerializedName("RSSI")
        @Expose
        private int rssi;

        /**
         * The argument order differs from the field order: rssi is the fourth parameter and
         * errorMessage the fifth.
         */
        public DeviceReport(String serialNumber, String firmwareVersion, String deviceName, int rssi, String errorMessage, int errorCode)
        {
            this.serialNumber = serialNumber;

            this.firmwareVersion = firmwareVersion;

            this.deviceName = deviceName;

            this.rssi = rssi;

            this.errorMessage = errorMessage;

            this.errorCode = errorCode;
        }
    }
}

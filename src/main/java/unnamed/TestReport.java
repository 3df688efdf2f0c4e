/*
 * Tracks one session over several devices and sends it as a report. reset must come first because
 * it creates the record collections. addRecord makes a DeviceRecord per address, putErrorCode and
 * updateRecord note each device's outcome, and finishRecord moves the record into the finished
 * list and ends the session once all added records are finished. sendReport then builds a
 * ReportRequest from the log, times and finished records and pushes it through ApiRequests.
 */
package unnamed;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestReport {
    /**
     * Per-device entry that Gson serializes inside ota_details; as an inner class each one holds a
     * reference to its TestReport.
     */
    public class DeviceRecord {
        @Expose
        @SerializedName("mac_address")
        private String macAddress;
        @Expose
        @SerializedName("time_spent")
        private int timeSpent;
        @Expose
        @SerializedName("rssi_start")
        private int rssiStart;
        /**
         * Starts false, but addRecord sets it to true, so a record only counts as failed after
         * updateRecord passes false.
         */
        @Expose
        @SerializedName("is_successful")
        private boolean isSuccessful = false;
        @Expose
        @SerializedName("failure_reason")
        private int failureReason;
        @Expose
        @SerializedName("failure_phase")
        private int failurePhase;
        @Expose
        @SerializedName("serial_number")
        private String serialNumber;
        @Expose
        @SerializedName("original_fw")
        private String originalFw;

        public void setMacAddress(String macAddress) {
            this.macAddress = macAddress;
        }

        public void setTimeSpent(int timeSpent) {
            this.timeSpent = timeSpent;
        }

        public void setRssiStart(int rssiStart) {
            this.rssiStart = rssiStart;
        }

        public boolean isSuccessful() {
            return isSuccessful;
        }

        public void setSuccessful(boolean successful) {
            isSuccessful = successful;
        }

        public void setFailureReason(int failureReason) {
            this.failureReason = failureReason;
        }

        public void setFailurePhase(int failurePhase) {
            this.failurePhase = failurePhase;
        }

        public void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        public void setOriginalFw(String originalFw) {
            this.originalFw = originalFw;
        }
    }

    private String sessionName;
    private int index;
    /**
     * Finished records in completion order; this list, not the map, is serialized into the report.
     */
    private List<DeviceRecord> records;
    private boolean isOadMode;
    private boolean active;
    private long startTime;
    private long endTime;
    private int failureCount;
    private int attemptCount;
    private int connectCount;
    private int step;
    private int phase;
    private int errorCode;
    private String label;
    /**
     * Created lazily by prependLog and emptied in place by reset.
     */
    private StringBuffer log;
    /**
     * Every record added this session, keyed by address; allRecordsSuccessful checks these.
     */
    private Map<String, DeviceRecord> recordsByMac;
    /**
     * Error code per address, read as failurePhase by updateRecord and scanned by hasPrepareError.
     */
    private Map<String, Integer> errorCodes = new HashMap<String, Integer>();

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Returns null when nothing has been logged since construction.
     */
    public String getLog() {
        return log != null ? log.toString() : null;
    }

    public void prependLog(String line) {
        if (log == null) {
            log = new StringBuffer();
        }
        // Each line goes to the front, so the log reads newest first; prepending a then b gives b,
        // then a, each followed by a newline.
        log.insert(0, String.format("%s\n", line));
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    /**
     * A MAC with no stored code gives 0, the same value as NoError.
     */
    public int getErrorCode(String mac) {
        if (errorCodes.containsKey(mac)) {
            return errorCodes.get(mac);
        }
        return 0;
    }

    public void putErrorCode(String mac, int code) {
        errorCodes.put(mac, code);
    }

    public void clearErrorCodes() {
        errorCodes.clear();
    }


    /**
     * Must run before addRecord, finishRecord, updateRecord or sendReport, since those use the
     * collections created here.
     */
    public void reset(String sessionName, boolean isOadMode) {
        records = new ArrayList<DeviceRecord>();
        recordsByMac = new HashMap<>();
        startTime = 0;
        endTime = 0;
        errorCode = ErrorCodes.NoError;
        if (log != null && log.length() > 0) {
            log.delete(0, log.length());
        }
        active = true;
        failureCount = 0;
        connectCount = 0;
        label = "";
        this.sessionName = sessionName;
        index = 0;
        step = 0;
        phase = 0;
        this.isOadMode = isOadMode;
        errorCodes.clear();
    }

    /**
     * The record is keyed by address, so adding the same address again replaces it; it joins
     * records only in finishRecord.
     */
    public void addRecord(final BoltDeviceState2 state) {
        DeviceRecord record = new DeviceRecord();
        record.setMacAddress(state.getAddress());
        record.setSuccessful(true);
        // In OAD mode the original firmware is image B's version, otherwise image A's.
        record.setOriginalFw(isOadMode ? state.getImageBFirmwareVersion() : state.getImageAFirmwareVersion());
        recordsByMac.put(state.getAddress(), record);
    }

    public boolean isOadMode() {
        return isOadMode;
    }

    /**
     * Sends nothing while the log is null or empty.
     */
    public void sendReport(Callback<OadLogRequest> callback) {
        if (!TextUtils.isEmpty(getLog())) {
            boolean allSuccessful = allRecordsSuccessful();
            // 49 has no name in ErrorCodes, so a failed session's error message is UNKNOWN.
            ReportRequest request = new ReportRequest(allSuccessful ? ErrorCodes.NoError : 49);
            request.putType(1);
            request.putRetryTimes(errorCode);
            request.setLog(new StringBuffer(getLog()).toString());
            request.setStartTime(getStartTime());
            request.setEndTime(getEndTime());
            request.setSuccessful(allSuccessful);
            // Only finished records are serialized; ones added but never finished are left out.
            request.putOtaDetails(AndroidUtils.gson.toJson(records));
            ApiRequests.syncRequests.pushOadLog(request, callback);
        }
    }

    /**
     * The address must have been passed to addRecord first, or record is null and this throws
     * NullPointerException. Time spent is currentTimeSeconds minus startTime, so startTime must be
     * in seconds: a start of 1000 and a current time of 1045 give 45.
     */
    public void finishRecord(final BoltDeviceState2 state) {
        DeviceRecord record = recordsByMac.get(state.getAddress());
        // A serial that isNotBlank rejects is stored as UNKNOWN.
        if (StringUtils.isNotBlank(state.getSerialNumber())) {
            record.setSerialNumber(state.getSerialNumber());
        } else {
            record.setSerialNumber("UNKNOWN");
        }
        // endTime is set only when the whole session stops, after every record has finished.
        record.setTimeSpent((int) (TimeUtil.currentTimeSeconds() - startTime));
        records.add(record);
        // The session stays active until every device added by addRecord has finished.
        if (records.size() >= recordsByMac.size()) {
            // Repeats count too: with two addresses added, finishing one of them twice makes
            // records reach 2 and ends the session.
            active = false;
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * True if any device has code 30 (PrepareTimeoutError) or 32 (GetDeviceNameError).
     */
    public boolean hasPrepareError() {
        for (Integer code : errorCodes.values()) {
            if (code == ErrorCodes.PrepareTimeoutError || code == ErrorCodes.GetDeviceNameError) {
                return true;
            }
        }
        return false;
    }

    /**
     * Addresses without a record are ignored. The rssi is overwritten on every call, and a success
     * leaves earlier failure fields as they were.
     */
    public void updateRecord(String mac, boolean isSuccessful, int rssi, int failureReason) {
        DeviceRecord record = this.recordsByMac.get(mac);
        if (record != null) {
            record.setSuccessful(isSuccessful);
            record.setRssiStart(rssi);
            if (!isSuccessful) {
                // The per-address code must be put before this call to show up as failurePhase; if
                // none is stored, the phase becomes 0.
                int failurePhase = getErrorCode(mac);
                record.setFailurePhase(failurePhase);
                record.setFailureReason(failureReason);
            }
            this.recordsByMac.put(mac, record);
        }
    }

    /**
     * Covers all added records, finished or not; with none it returns true, so sendReport would
     * report success.
     */
    public boolean allRecordsSuccessful() {
        for (DeviceRecord rec : recordsByMac.values()) {
            if (!rec.isSuccessful()) {
                return false;
            }
        }
        return true;
    }
}

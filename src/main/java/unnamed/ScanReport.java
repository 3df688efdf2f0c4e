/*
 * Collects scan counts and app details for a report that Gson serializes as times, success flag,
 * log and data. Unlike ReportRequest, each instance owns its data map, so values never leak
 * between reports.
 */
package unnamed;

import android.os.Build;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScanReport {
    @Expose
    @SerializedName("start_time")
    private long startTime;
    @Expose
    @SerializedName("end_time")
    private long endTime;
    @Expose
    @SerializedName("is_successful")
    private boolean isSuccessful;
    @Expose
    @SerializedName("log")
    private String log;
    /**
     * A LinkedHashMap, so the keys are serialized in the order they were first put.
     */
    @Expose
    @SerializedName("data")
    private Map<String, Object> data = new LinkedHashMap<String, Object>();

    public void setLog(String log) {
        this.log = log;
    }

    public void setStartTime(long time) {
        this.startTime = time;
    }

    public void setEndTime(long time) {
        this.endTime = time;
    }

    public void setSuccessful(boolean isSuccessful) {
        this.isSuccessful = isSuccessful;
    }

    /**
     * Each put method replaces any earlier value under its key.
     */
    public void putScanningMode(String mode) {
        this.data.put("scanningMode", mode);
    }

    public void putAlreadyConnectedBolts(int count) {
        this.data.put("alreadyConnectedBolts", count);
    }

    public void putScannedBolts(int count) {
        this.data.put("scannedBolts", count);
    }

    public void putConnectedBolts(int count) {
        this.data.put("connectedBolts", count);
    }

    public void putOadModeBolts(int count) {
        this.data.put("OADModeBolts", count);
    }

    public void putBoltsInfo(String bolts) {
        this.data.put("bolts_info", bolts);
    }

    public void putSdkVersion(String version) {
        this.data.put("sdkVersion", version);
    }

    /**
     * Adds app version, Android release and device model under fixed keys.
     */
    public void putAppInfo() {
        this.data.put("appVersion", String.format("%s(%s)_%s", "1.11.3", 33, "release"));
        this.data.put("OSVersion", String.format("Android %s", Build.VERSION.RELEASE));
        // Here manufacturer and model are joined with a space under one key, while ReportRequest
        // stores them separately.
        this.data.put("deviceModel", Build.MANUFACTURER + " " + Build.MODEL);
    }
}

/*
 * Builds a report that Gson serializes as data, log, start_time, end_time and is_successful. Every
 * instance's data field points to the one static deviceInfo map, filled once with app and device
 * details. The put methods write into that shared map, so a value put for one report stays in
 * every later report until it is overwritten.
 */
package unnamed;

import android.os.Build;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class ReportRequest {
    @Expose
    @SerializedName("data")
    private Map<String, Object> data;
    @Expose
    @SerializedName("log")
    private String log;
    @Expose
    @SerializedName("start_time")
    private long startTime;
    @Expose
    @SerializedName("end_time")
    private long endTime;
    @Expose
    @SerializedName("is_successful")
    private boolean isSuccessful;

    /**
     * Static and shared by all instances; the static block fills it once when the class loads.
     */
    public static final HashMap<String, Object> deviceInfo = new HashMap<String, Object>();
    static {
        // The version string is built only from literals, giving 1.11.3(33)_release.
        deviceInfo.put("appVersion", String.format("%s(%s)_%s", "1.11.3", 33, "release"));
        deviceInfo.put("OSVersion", String.format("Android %s", Build.VERSION.RELEASE));
        deviceInfo.put("sdkVersion", String.valueOf(Build.VERSION.SDK_INT));
        deviceInfo.put("androidPhoneManufacturer", Build.MANUFACTURER);
        deviceInfo.put("deviceModel", Build.MODEL);
    }

    /**
     * Uses the shared map as is, with any error, type or retry values left there by earlier
     * reports.
     */
    public ReportRequest() {
        this.data = deviceInfo;
    }

    /**
     * The error code and its name go into the shared map before data is assigned; the order does
     * not matter because data is that same map.
     */
    public ReportRequest(int errorCode) {
        putErrorCode(errorCode);
        putErrorMessage(ErrorCodes.toErrorName(errorCode));
        this.data = deviceInfo;
    }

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
     * Writes to the static map, so the value is seen by every ReportRequest, not only this one.
     */
    public void putErrorCode(int errorCode) {
        deviceInfo.put("errorCode", errorCode);
    }

    public void putErrorMessage(String message) {
        deviceInfo.put("errorMessage", message);
    }

    public void putType(int type) {
        deviceInfo.put("type", type);
    }

    public void putRetryTimes(int times) {
        deviceInfo.put("retry_times", times);
    }

    public void putOtaDetails(String details) {
        deviceInfo.put("ota_details", details);
    }

}

/*
 * One log record, which Logger2 serializes with Gson into a single JSON line, each field under the
 * key named in its annotation.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LogEntry {

    /**
     * Milliseconds since the epoch, set by Logger2 from the same Date as time.
     */
    @Expose
    @SerializedName("timestamp")
    private long timestamp;

    /**
     * Readable form of timestamp, which Logger2 formats as yyyy-MM-dd HH:mm:ss.SSS.
     */
    @Expose
    @SerializedName("time")
    private String time;

    @Expose
    @SerializedName("logLevel")
    private String logLevel;

    @Expose
    @SerializedName("tag")
    private String tag;

    @Expose
    @SerializedName("message")
    private String message;

    /**
     * Any extra object attached to the entry; Gson serializes whatever it holds.
     */
    @Expose
    @SerializedName("logValue")
    private Object logValue;

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setLogValue(Object logValue) {
        this.logValue = logValue;
    }

    public void setTime(String time) {
        this.time = time;
    }
}

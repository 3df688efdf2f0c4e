/*
 * Holds error metadata (code, message, debug text) that Gson fills from a response's "meta"
 * object. The message-only constructor is for locally built errors, where the code stays 0 and the
 * debug text stays null.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ErrorMeta {
    @SerializedName("code") @Expose private int code;
    @SerializedName("msg") @Expose private String msg;
    @SerializedName("debug") @Expose private String debug;

    public ErrorMeta(String msg) {
        this.msg = msg;
    }

    public ErrorMeta(){

    }

    public int getCode() {
        return code;
    }

    public String getDebug() {
        return debug;
    }

    public String getMessage() {
        return msg;
    }
}

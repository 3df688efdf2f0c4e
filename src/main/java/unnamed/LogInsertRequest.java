/*
 * Posts a sync log to home/log/insert with two extra headers; no reply fields are kept, so
 * copyFrom is empty.
 */
package unnamed;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class LogInsertRequest extends BaseRequest<LogInsertRequest> {
    public LogInsertRequest(JSONObject obj, Callback<LogInsertRequest> callback) {
        super(obj, "home/log/insert", null, callback);
    }

    @Override
    protected void copyFrom(Object o) {
    }

    /**
     * Adds TimeUtils.timezoneOffsetHours as a string and the default locale's language code (for
     * example "en") to the headers from BaseRequest.
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = super.getHeaders();
        headers.put("time_zone", String.valueOf(TimeUtils.timezoneOffsetHours()));
        headers.put("locale", Locale.getDefault().getLanguage());
        return headers;
    }
}

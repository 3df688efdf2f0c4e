/*
 * Turns a Volley failure into an error that carries a user-facing ErrorMeta, plus any debug text
 * the server sent. The constructor picks the message from the response. With no response at all it
 * uses the network-required string. A 503 status uses the request-failed string. Any other status
 * has its body decoded with the charset from the response headers, and a JSON object body is
 * parsed with Gson, copying its "meta" and "debug_message" values. Callers can still read the raw
 * response, the extra data and the failed request they passed in.
 */
package unnamed;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evlaria.home.R;
import com.evlaria.home.core.HomeApplication;
import com.evlaria.home.models.FailedPostRequest;

import java.io.UnsupportedEncodingException;

public class ApiError extends VolleyError {

    private static final long serialVersionUID = -8867043889747633005L;
    private static final String TAG = "ShineRequestError";

    public static final String CUSTOM_ERROR = "Duplicate request";

    @SerializedName("meta")
    @Expose
    public ErrorMeta errorMessage;

    @SerializedName("debug_message")
    @Expose
    public String debugMsg;

    public String customData;

    public FailedPostRequest failedPostRequest;

    public NetworkResponse customNetworkResponse;


    public ApiError(VolleyError error, String cData, FailedPostRequest failedPostRequest) {
        super();
        // super() is called without a response, so the response is kept here for callers that need
        // the status code or headers.
        customNetworkResponse = error.networkResponse;
        customData = cData;
        this.failedPostRequest = failedPostRequest;

        if (customNetworkResponse == null) {
            Log.d(TAG, String.format("error is %s,%s", error.getMessage(), error.toString()));
            errorMessage = new ErrorMeta(HomeApplication.getAppContext().getString(R.string.alert_network_required));
        } else if (customNetworkResponse.statusCode == 503) {
            errorMessage = new ErrorMeta(HomeApplication.getAppContext().getString(R.string.error_request_fail));
        } else {

            String jsonString;
            try {
                jsonString = new String(customNetworkResponse.data, HttpHeaderParser.parseCharset(customNetworkResponse.headers));
                Log.d(TAG, "jsonString is " + jsonString);

                // A blank body, or one not starting with "{" such as an HTML error page, gets the
                // generic "internal error!" message instead of being parsed.
                if (!StringUtils.isBlank(jsonString) && jsonString.startsWith("{")) {
                    // The parsed instance only holds the JSON's "meta" and "debug_message" values;
                    // they are copied over and the instance is discarded.
                    ApiError apiError = AndroidUtils.gson.fromJson(jsonString, ApiError.class);
                    this.debugMsg = apiError.debugMsg;
                    this.errorMessage = apiError.errorMessage;
                } else {
                    errorMessage = new ErrorMeta("internal error!");
                }
            } catch (UnsupportedEncodingException e) {
                // On this path errorMessage is left null.
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                Log.d(TAG, "error body is not valid JSON", e);
                errorMessage = new ErrorMeta("internal error!");
            }
        }
    }

}

package unnamed;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evlaria.home.models.FailedPostRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Base of every server call. The url is the configured server plus the fragment and query; the
 * body is the given JSON (setBody replaces it). Without a method of its own a request goes as GET
 * when it has no body and as POST otherwise. The reply is parsed into the subclass with
 * AndroidUtils.gson, copied over by copyFrom, and this request is handed to the callback; every
 * error reaches the callback as an ApiError.
 */
public abstract class BaseRequest<T> extends Request<T> {
    public static final String HEADER_AUTH_TOKEN = "auth_token";
    public static final String HEADER_API_KEY = "api_key";
    public static final String HEADER_LANGUAGE = "language";

    /**
     * The reply's "meta" object: code 1000 is success.
     */
    @SerializedName("meta")
    @Expose
    public ErrorMeta status;

    private final Callback<T> callback;

    private String body;

    private int method = Method.DEPRECATED_GET_OR_POST;

    public BaseRequest(JSONObject obj, String urlFragment, Properties query, Callback<T> callback) {
        super(Method.DEPRECATED_GET_OR_POST, RequestManager.getInstance().buildUrl(urlFragment, query), callback);
        this.callback = callback;
        this.body = obj == null ? null : obj.toString();
        setShouldCache(false);
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    @Override
    public int getMethod() {
        return method;
    }

    public void execute() {
        RequestManager.getInstance().getRequestQueue().add(this);
    }

    /**
     * Copies the reply's fields from o, the reply parsed into this request's own class.
     */
    protected abstract void copyFrom(Object o);

    /**
     * A new, mutable map on every call, so subclasses can add to it.
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        String authToken = RequestManager.getInstance().getAuthToken();
        if (authToken != null) {
            headers.put(HEADER_AUTH_TOKEN, authToken);
        }
        if (AppConfig.apiKey != null) {
            headers.put(HEADER_API_KEY, AppConfig.apiKey);
        }
        headers.put(HEADER_LANGUAGE, AppConfig.language);
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        try {
            return body == null ? null : body.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            BaseRequest<T> reply = AndroidUtils.gson.fromJson(json, getClass());
            copyFrom(reply);
            status = reply.status;
            return Response.success((T) this, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // A body that is no JSON object of this shape; ApiError reads the body again.
            return Response.error(new ParseError(response));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        callback.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        if (!(error instanceof ApiError)) {
            FailedPostRequest failed = body == null ? null : new FailedPostRequest(getUrl(), body, getMethod());
            error = new ApiError(error, body, failed);
        }
        super.deliverError(error);
    }
}

/*
 * Keeps one Volley request queue and the current auth token for the whole process, along with the
 * device id and a user-agent string. init must be called before getInstance, which otherwise
 * returns null. buildUrl prefixes a path with AppConfig.apiServer and appends query parameters.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.evlaria.home.models.User;

import java.util.Map;
import java.util.Properties;

public class RequestManager {
    private static RequestManager instance;

    private RequestQueue requestQueue;

    private String authToken;

    private static String androidId;
    private static String userAgent;

    protected RequestManager(Context context) {
        // Requests go through ApacheHttpStack instead of Volley's default HTTP stack.
        requestQueue = Volley.newRequestQueue(context, new ApacheHttpStack(new HttpClientProvider()));

        // The token is taken from the signed-in user only when the manager is created; later
        // changes must go through setAuthToken.
        if (User.currentUser != null) {
            authToken = User.currentUser.getAuthToken();
        }
    }

    public static RequestManager getInstance() {
        return instance;
    }

    public void setAuthToken(String token) {
        authToken = token;
    }

    public String getAuthToken() {
        return authToken;
    }

    private static int versionCode;

    public static RequestManager init(Context context) {
        if (instance == null) {
            instance = new RequestManager(context.getApplicationContext());
            // The device id is read only on the first init.
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        try {
            // The version code and user agent are refreshed on every init call, not just the
            // first.
            versionCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;

            // Example: version code 42 on Android 9 gives the fixed prefix, then "/42 Android/9".
            userAgent = "Prometheus/" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + " Android/" + Build.VERSION.RELEASE;

        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        return instance;
    }

    public String buildUrl(String path, Properties queryParams) {

        // Parameters are copied so the caller's object is not changed; null means no query string.
        Properties all = new Properties();
        if (queryParams != null) {
            all.putAll(queryParams);
        }

        // The path is joined to the server address by plain concatenation, so its leading slash
        // must match apiServer.
        Uri.Builder uri = Uri.parse(AppConfig.apiServer + path).buildUpon();
        for (Map.Entry<Object, Object> entry : all.entrySet()) {
            // Order follows the Properties hash order, not insertion order. appendQueryParameter
            // encodes each key and value.
            uri.appendQueryParameter(entry.getKey().toString(), entry.getValue().toString());
        }

        return uri.build().toString();
    }


    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}

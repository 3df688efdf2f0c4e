/*
 * Forwards app usage events to FlurryAgent through a single shared instance and echoes each one to
 * the Android log under the UserEventManager tag. startSession first sets the user id from the
 * current user's email, then calls init, which starts the agent with the configured key and
 * records the start-app event once. The convenience methods build a parameter map and go through
 * logEventWithParams. Session pause and resume are not overridden, so the base class no-ops apply.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.evlaria.home.models.User;

import java.util.HashMap;

public class FlurryEventManager extends BaseEventTracker {
    private static FlurryEventManager instance;
    private boolean sessionStarted = false;

    private FlurryEventManager() {
    }

    public static synchronized FlurryEventManager getInstance() {
        if(instance == null) {
            synchronized(FlurryEventManager.class) {
                if(instance == null) {
                    instance = new FlurryEventManager();
                }
            }
        }

        return instance;
    }

    public void init(Context context) {
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(context, AppConfig.flurryKey);
        Log.d("UserEventManager", "Start session");
        // sessionStarted keeps repeated init calls from recording the start-app event again.
        if(!this.sessionStarted) {
            this.logEvent("USER_EVENT_START_APP");
            this.sessionStarted = true;
        }

    }

    public void logEvent(String event) {
        FlurryAgent.logEvent(event);
        Log.d("UserEventManager", event);
    }

    public void logEventWithOriginRoom(String event, String origin, String roomId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("origin", origin);
        params.put("room", roomId);
        this.logEventWithParams(event, params);
    }

    public void logEventWithParams(String event, HashMap<String, String> params) {
        FlurryAgent.logEvent(event, params);
        if(params != null) {
            Log.d("UserEventManager", String.format("%s params: %s", event, params.toString()));
        } else {
            Log.d("UserEventManager", String.format("%s params: null", event));
        }

    }

    /**
     * A blank attrName drops the event entirely.
     */
    public void logEventWithAttribute(String event, String attrName, String attrVal) {
        HashMap<String, String> params = new HashMap<>();
        if(StringUtils.isNotBlank(attrName)) {
            params.put(attrName, attrVal);
            this.logEventWithParams(event, params);
        }

    }

    /**
     * The email is passed through Md5Util.md5Hex, and that result, not the raw email, becomes the
     * Flurry user id.
     */
    public void setUserId(String userEmail) {
        FlurryAgent.setUserId(Md5Util.md5Hex(userEmail));
    }


    public void startSession(Context context) {
        User currentUser = User.currentUser;
        if(currentUser != null && StringUtils.isNotBlank(currentUser.getEmail()) && StringUtils.isNotBlank(currentUser.getEmail())) {
            this.setUserId(currentUser.getEmail());
        }

        this.init(context);
    }
}

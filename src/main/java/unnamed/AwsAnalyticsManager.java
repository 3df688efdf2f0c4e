/*
 * Sends app usage events to Amazon Mobile Analytics through a single shared instance. init must
 * run first: it builds the Cognito credentials provider, then the sync manager that takes it, then
 * the analytics manager, and all three are held in static fields. Every logging helper goes
 * through logEventWithParams, which adds the cached user id as a uid attribute when one is known.
 * That id comes from preferences, or from a user-info request whose callback stores it.
 * Separately, startSession writes the user's email into a Cognito dataset and records the
 * start-app event once.
 */
package unnamed;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.InitializationException;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.DefaultSyncCallback;
import com.amazonaws.regions.Regions;
import com.android.volley.VolleyError;
import com.evlaria.home.models.User;

import java.util.HashMap;
import java.util.List;

public class AwsAnalyticsManager extends BaseEventTracker {
    private static AwsAnalyticsManager instance;
    private static CognitoCachingCredentialsProvider credentialsProvider;
    private static CognitoSyncManager syncManager;
    private static MobileAnalyticsManager analyticsManager;
    /**
     * Guards the start-app event so it is recorded once per instance, however often startSession
     * runs.
     */
    private boolean sessionStarted = false;
    /**
     * Sent as the uid attribute on every event; stays null until loadUserId or the user-info
     * callback fills it.
     */
    private String userId;
    /**
     * Network errors are ignored, which leaves userId null, so a later ensureUserId call can
     * request it again.
     */
    private Callback<UserInfoRequest> userInfoCallback = new Callback() {
        public void onResponse(Object response) {
            this.handleUserInfo((UserInfoRequest)response);
        }

        public void onErrorResponse(VolleyError error) {
        }
        public void handleUserInfo(UserInfoRequest request) {
            // Only a status code of 1000 is accepted; the id is kept both in memory and in
            // preferences, so the next loadUserId finds it without a request.
            if (request.status.getCode() == 1000) {
                AwsAnalyticsManager.this.userId = request.userId;
                PreferencesManager.getInstance().putString("aws_user_event_userid", AwsAnalyticsManager.this.userId);
            }
        }
    };

    private AwsAnalyticsManager() {
    }

    public static synchronized AwsAnalyticsManager getInstance() {
        if(instance == null) {
            synchronized(AwsAnalyticsManager.class) {
                if(instance == null) {
                    instance = new AwsAnalyticsManager();
                }
            }
        }

        return instance;
    }

    /**
     * The order matters: the sync manager is built from the credentials provider, so swapping the
     * first two calls would hand it null. Each call replaces the shared static objects.
     */
    public void init(Context context) {
        this.initCredentials(context);
        this.initSyncManager(context);
        this.initAnalytics(context);
    }

    private void initCredentials(Context context) {
        credentialsProvider = new CognitoCachingCredentialsProvider(context, AppConfig.awsIdentityPoolId, Regions.US_EAST_1);
    }

    private void initSyncManager(Context context) {
        syncManager = new CognitoSyncManager(context, Regions.US_EAST_1, credentialsProvider);
    }

    private void initAnalytics(Context context) {
        try {
            // On InitializationException analyticsManager is not assigned here. pauseSession,
            // resumeSession and the logEvent methods tolerate null; events are dropped until then.
            analyticsManager = MobileAnalyticsManager.getOrCreateInstance(context, AppConfig.awsMaAppId, AppConfig.awsIdentityPoolId);
        } catch (InitializationException e) {
            AppLogger.error("UserEventManager", "Failed to initialize Amazon Mobile Analytics", e);
        }

    }

    public void setUserId(String userId) {
        // Requires init to have run, because syncManager is null before that. The value goes only
        // into the Cognito dataset, which is synchronized with an empty success handler; the
        // userId field used for uid is not changed here.
        Dataset dataSet = syncManager.openOrCreateDataset("EvlariaHomeDataSet");
        dataSet.put("userId", userId);
        dataSet.synchronize(new DefaultSyncCallback() {
            public void onSuccess(Dataset dataset, List updatedRecords) {
            }
        });
    }

    public void startSession(Context context) {
        // init runs on every call and must come before setUserId, which needs the sync manager.
        this.init(context);
        User currentUser = User.currentUser;
        if(currentUser != null && StringUtils.isNotBlank(currentUser.getEmail()) && StringUtils.isNotBlank(currentUser.getEmail())) {
            this.setUserId(currentUser.getEmail());
        }

        AppLogger.debug("UserEventManager", "Start session");
        if(!this.sessionStarted) {
            this.logEvent("USER_EVENT_START_APP");
            this.sessionStarted = true;
        }

    }

    public void logEvent(String event) {
        this.logEventWithParams(event, null);
    }


    /**
     * When attrName is blank, no event is logged at all, not even one without attributes.
     */
    public void logEventWithAttribute(String event, String attrName, String attrVal) {
        HashMap<String, String> params = new HashMap<>();
        if(StringUtils.isNotBlank(attrName)) {
            params.put(attrName, attrVal);
            this.logEventWithParams(event, params);
        }

    }

    public void logEventWithParams(String event, HashMap<String, String> params) {
        if(analyticsManager == null) {
            return;
        }

        // A null map is replaced so the uid can always be added; a map passed in by the caller is
        // changed in place.
        if(params == null) {
            params = new HashMap<>();
        }

        if(this.userId != null) {
            params.put("uid", this.userId);
        }

        AnalyticsEvent evt = analyticsManager.getEventClient().createEvent(event);
        for (String attrName : params.keySet()) {
            evt.addAttribute(attrName, params.get(attrName));
        }

        analyticsManager.getEventClient().recordEvent(evt);
    }

    public void logEventWithOriginRoom(String event, String origin, String roomId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("origin", origin);
        params.put("room", roomId);
        this.logEventWithParams(event, params);
    }

    /**
     * Pausing also pushes the events recorded so far to the service.
     */
    public void pauseSession() {
        if(analyticsManager != null) {
            analyticsManager.getSessionClient().pauseSession();
            analyticsManager.getEventClient().submitEvents();
        }

    }

    public void resumeSession() {
        if(analyticsManager != null) {
            analyticsManager.getSessionClient().resumeSession();
        }

    }

    /**
     * Preferences are checked first; on a miss the id arrives later through userInfoCallback, so
     * events logged in between carry no uid.
     */
    public void loadUserId() {
        this.userId = PreferencesManager.getInstance().getString("aws_user_event_userid", null);
        if(this.userId == null) {
            ApiRequests.AccountRequests.getUserInfo(this.userInfoCallback);
        }

    }

    public void ensureUserId() {
        if(this.userId == null) {
            this.loadUserId();
        }

    }
}

/*
 * Declares five callbacks for log events, status changes, received messages, and reported errors
 * and warnings, each passing its own mix of identifiers, text, counts and times.
 */
package unnamed;

interface HelpshiftEventCallback {
    void onLogEvent(double version, int apikeyHash, String eventName, String params, int time);

    void onStatusChanged(int apikeyHash, String apiKey, String domain, int notificationCount);

    void onMessageReceived(String displayTitle, int apikeyHash, String currentApiKey, String domain, int notificationCount);

    void onErrorReported(int version, String msg, String severityLevel, int time);

    void onWarningReported(int version, String msg, String severityLevel, int time);
}

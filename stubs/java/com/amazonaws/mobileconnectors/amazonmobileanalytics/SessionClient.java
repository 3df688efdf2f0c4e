// Stand-in for AWS Mobile Analytics' SessionClient: only tracks whether the session is paused.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class SessionClient {

    private boolean paused;

    public void pauseSession() {
        paused = true;
    }

    public void resumeSession() {
        paused = false;
    }
}

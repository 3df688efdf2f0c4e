// Stand-in written by the data branch so it builds on its own; the libs branch's version replaces it.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class SessionClient {
    public void pauseSession() {
    }

    public void resumeSession() {
    }
}

// Stand-in written by the data branch so it builds on its own; the libs branch's version replaces it.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.ArrayList;
import java.util.List;

/** Keeps recorded events in memory; submitEvents drops them. */
public class EventClient {
    private final List<AnalyticsEvent> events = new ArrayList<>();

    public AnalyticsEvent createEvent(String type) {
        return new AnalyticsEvent(type);
    }

    public synchronized void recordEvent(AnalyticsEvent event) {
        events.add(event);
    }

    public synchronized void submitEvents() {
        events.clear();
    }
}

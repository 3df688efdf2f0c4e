// Stand-in for AWS Mobile Analytics' EventClient: keeps recorded events until submitEvents drops them.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.ArrayList;
import java.util.List;

public class EventClient {

    private final List<AnalyticsEvent> recorded = new ArrayList<>();

    public AnalyticsEvent createEvent(String eventType) {
        return new AnalyticsEvent(eventType);
    }

    public synchronized void recordEvent(AnalyticsEvent event) {
        recorded.add(event);
    }

    /**
     * There is no analytics server to send to; the queue is emptied.
     */
    public synchronized void submitEvents() {
        recorded.clear();
    }
}

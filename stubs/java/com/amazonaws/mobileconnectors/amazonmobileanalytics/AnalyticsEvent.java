// Stand-in for AWS Mobile Analytics' AnalyticsEvent: an event type with string attributes.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent {

    private final String eventType;
    private final Map<String, String> attributes = new HashMap<>();

    AnalyticsEvent(String eventType) {
        this.eventType = eventType;
    }

    public void addAttribute(String name, String value) {
        attributes.put(name, value);
    }
}

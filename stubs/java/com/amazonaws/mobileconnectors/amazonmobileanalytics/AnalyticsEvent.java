// Stand-in written by the data branch so it builds on its own; the libs branch's version replaces it.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent {
    private final String type;
    private final Map<String, String> attributes = new HashMap<>();

    AnalyticsEvent(String type) {
        this.type = type;
    }

    public String getEventType() {
        return type;
    }

    public void addAttribute(String name, String value) {
        attributes.put(name, value);
    }
}

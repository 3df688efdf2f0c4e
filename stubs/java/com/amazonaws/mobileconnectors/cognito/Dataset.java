// Stand-in written by the data branch so it builds on its own; the libs branch's version replaces it.
package com.amazonaws.mobileconnectors.cognito;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Dataset {
    private final Map<String, String> records = new HashMap<>();

    public void put(String key, String value) {
        records.put(key, value);
    }

    public String get(String key) {
        return records.get(key);
    }

    /** Kept on this machine only: reports success at once. */
    public void synchronize(DefaultSyncCallback callback) {
        callback.onSuccess(this, new ArrayList<Object>());
    }
}

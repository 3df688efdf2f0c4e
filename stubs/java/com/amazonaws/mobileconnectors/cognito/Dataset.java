// Stand-in for an AWS Cognito Sync dataset: local records only; synchronize has no server to reach.
package com.amazonaws.mobileconnectors.cognito;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Dataset {

    private final Map<String, String> records = new HashMap<>();

    public synchronized void put(String key, String value) {
        records.put(key, value);
    }

    /**
     * Nothing is sent; the local records are the synchronized state.
     */
    public void synchronize(DefaultSyncCallback callback) {
        callback.onSuccess(this, new ArrayList<String>());
    }
}

// Stand-in written by the data branch so it builds on its own; the libs branch's version replaces it.
package com.amazonaws.mobileconnectors.cognito;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.util.HashMap;
import java.util.Map;

public class CognitoSyncManager {
    private final Map<String, Dataset> datasets = new HashMap<>();

    public CognitoSyncManager(Context context, Regions region, CognitoCachingCredentialsProvider provider) {
    }

    public synchronized Dataset openOrCreateDataset(String name) {
        if (!datasets.containsKey(name)) {
            datasets.put(name, new Dataset());
        }
        return datasets.get(name);
    }
}

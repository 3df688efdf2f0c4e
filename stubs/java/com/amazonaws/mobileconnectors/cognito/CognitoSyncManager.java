// Stand-in for AWS Cognito Sync: datasets are kept in memory and never sent to a server.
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
        Dataset dataset = datasets.get(name);
        if (dataset == null) {
            dataset = new Dataset();
            datasets.put(name, dataset);
        }
        return dataset;
    }
}

// Stand-in for AWS Cognito Sync's DefaultSyncCallback (the one method AwsAnalyticsManager overrides).
package com.amazonaws.mobileconnectors.cognito;

import java.util.List;

public class DefaultSyncCallback {

    public void onSuccess(Dataset dataset, List updatedRecords) {
    }
}

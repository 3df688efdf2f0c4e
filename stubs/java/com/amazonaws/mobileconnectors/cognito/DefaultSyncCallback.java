// Stand-in written by the data branch so it builds on its own; the libs branch's version replaces it.
package com.amazonaws.mobileconnectors.cognito;

import java.util.List;

public class DefaultSyncCallback {
    public void onSuccess(Dataset dataset, List updatedRecords) {
    }
}

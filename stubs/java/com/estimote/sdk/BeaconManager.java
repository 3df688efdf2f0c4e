// Stand-in written by the data branch so it builds on its own; the libs branch's version replaces it.
package com.estimote.sdk;

import android.content.Context;

public class BeaconManager {
    public BeaconManager(Context context) {
    }
}

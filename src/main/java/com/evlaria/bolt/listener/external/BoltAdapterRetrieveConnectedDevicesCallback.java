package com.evlaria.bolt.listener.external;

import com.evlaria.bolt.BoltDevice;

import java.util.List;

public interface BoltAdapterRetrieveConnectedDevicesCallback {
    /**
     * The list is null when the system returned none.
     */
    public void onCompleted(List<BoltDevice> devices);
}

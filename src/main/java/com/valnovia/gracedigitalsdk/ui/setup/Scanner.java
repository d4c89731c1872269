/*
 * Defines the contract for a setup scanner: scan starts or stops it, isScanning reports its state,
 * and the listener hears each device and the finish.
 */
package com.valnovia.gracedigitalsdk.ui.setup;

import com.valnovia.gracedigitalsdk.ui.setup.device.IDevice;

public interface Scanner {
    boolean isScanning();
    void scan(boolean enable);

    interface DeviceFoundListener {
        void onDeviceFound(IDevice device);
        void onScanFinished();
    }
}

package com.valnovia.gracedigitalsdk.ui.setup.device;

import android.net.wifi.ScanResult;

import com.valnovia.gracedigitalsdk.ui.setup.SetupStatus;

public class IDeviceSoftAp implements IDevice {

    /**
     * Holder for {@link ScanResult} that represents a detected soft ap device
     */
    private final ScanResult ap;

    /**
     * Constructor
     *
     * @param ap scanned soft ap
     */
    public IDeviceSoftAp(ScanResult ap) {
        this.ap = ap;
    }

    @Override
    public String getName() {
        return ap.SSID;
    }

    @Override
    public String getAddress() {
        return ap.BSSID;
    }

    @Override
    public SetupStatus getStatus() {
        return SetupStatus.WIFI_NOT_SETUP;
    }

    /**
     * Getter for the device
     *
     * @return {@link ScanResult} that represents a detected Wifi access point
     */
    public ScanResult getAp() {
        return ap;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (obj == this)
            return true;
        if (!(obj instanceof IDeviceSoftAp))
            return false;

        IDeviceSoftAp rhs = (IDeviceSoftAp) obj;
        return ap.BSSID.equals(rhs.getAddress());
    }
}

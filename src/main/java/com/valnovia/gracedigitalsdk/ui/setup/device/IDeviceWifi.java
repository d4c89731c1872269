package com.valnovia.gracedigitalsdk.ui.setup.device;

import com.valnovia.gracedigitalsdk.ui.setup.SetupStatus;

public class IDeviceWifi implements IDevice {

    /**
     * Identifier of the device
     */
    private final String address;

    /**
     * Name of the device
     */
    private final String name;

    /**
     * Setup status
     */
    private final SetupStatus status;

    /**
     * Constructor
     *
     * @param name           device's name
     * @param address        device's identifier
     * @param isLoggedInWaac true if device is logged in, false otherwise
     */
    public IDeviceWifi(String name, String address, boolean isLoggedInWaac) {
        this.name = name;
        this.address = address;
        this.status = isLoggedInWaac ? SetupStatus.LOGGED_IN_WA : SetupStatus.WIFI_SETUP;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public SetupStatus getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (obj == this)
            return true;
        if (!(obj instanceof IDeviceWifi))
            return false;

        IDeviceWifi rhs = (IDeviceWifi) obj;
        return address.equals(rhs.address);
    }
}

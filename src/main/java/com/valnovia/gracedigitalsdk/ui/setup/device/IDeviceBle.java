/*
 * Holds a device found by a Bluetooth LE scan, by its name and address, for the setup flow. Its
 * status is always WIFI_NOT_SETUP, and two instances are equal when their addresses match.
 */
package com.valnovia.gracedigitalsdk.ui.setup.device;

import com.valnovia.gracedigitalsdk.ui.setup.SetupStatus;

public class IDeviceBle implements IDevice {

    /**
     * Bluetooth address of the device
     */
    private final String address;

    /**
     * Name of the device
     */
    private final String name;

    /**
     * Constructor
     *
     * @param name    device's name
     * @param address device's Bluetooth address
     */
    public IDeviceBle(String name, String address) {
        this.name = name;
        this.address = address;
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
        // Fixed value, not read from the device.
        return SetupStatus.WIFI_NOT_SETUP;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (obj == this)
            return true;
        if (!(obj instanceof IDeviceBle))
            return false;

        IDeviceBle rhs = (IDeviceBle) obj;
        // The name plays no part, so one device seen under two names compares equal; address must
        // not be null.
        return address.equals(rhs.address);
    }
}

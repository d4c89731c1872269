package com.valnovia.gracedigitalsdk.ui.setup.device;

import com.valnovia.gracedigitalsdk.ui.setup.SetupStatus;

public interface IDevice {

    /**
     * Getter for the device's name
     *
     * @return device's name
     */
    String getName();

    /**
     * Getter for the identifier of the device
     *
     * @return address of the device
     */
    String getAddress();

    /**
     * Getter for the device's setup status
     *
     * @return link status enum
     */
    SetupStatus getStatus();
}

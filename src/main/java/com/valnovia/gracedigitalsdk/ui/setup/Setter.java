package com.valnovia.gracedigitalsdk.ui.setup;

import java.util.ArrayList;

/**
 * Sets up a device's network, with results reported through DeviceSetterListener.
 */
public interface Setter {
    /**
     * Values passed to onWifiStatusChanged.
     */
    enum WifiConnectionStatus {
        idle,
        connecting,
        connected,
        disconnected,
        password_not_correct,
        network_not_found,
        json_error
    }

    interface DeviceSetterListener {
        // This will be called once we're ready to talk to the device.
        void onSetterPrepared();

        /**
         * The flag gives the outcome of the connection.
         */
        void onDeviceConnected(boolean status);

        // This will be called once the wifi connection status changes.
        void onWifiStatusChanged(WifiConnectionStatus status);

        // This will be called once we fetched the list of known wifis.
        void onWifiListFetched(boolean status, ArrayList<WifiDetails> wifiList);
    }

    // Prepare BLE for usage, etc.
    boolean connect(Object device);

    // Check if we're prepared to do commands, etc.
    boolean isPrepared();

    // Close/cleanup connections.
    void close(boolean force);

    /**
     * Sends the chosen network and its password; progress arrives through onWifiStatusChanged.
     */
    void setWifi(WifiDetails wifiDetails, String password);

    /**
     * Results arrive through onWifiListFetched.
     */
    void fetchWifiList();

}

package com.valnovia.gracedigitalsdk.ui.setup;

/**
 * SetupStatus: Defines the overall setup phases (WIFI and LWA).
 */
public enum SetupStatus {
    WIFI_NOT_SETUP,
    WIFI_SETUP,
    LOGGED_IN_WA
}

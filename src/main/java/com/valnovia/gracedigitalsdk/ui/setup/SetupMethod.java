/*
 * Picks SetupActivity's route; only BLE differs, others use soft access point.
 */
package com.valnovia.gracedigitalsdk.ui.setup;

public enum SetupMethod {
    NONE,
    WIFI,
    BLE
}

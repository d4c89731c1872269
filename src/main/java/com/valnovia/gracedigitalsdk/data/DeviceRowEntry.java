/*
 * Holds the fixed facts of one discovered speaker. Discovery builds it from a resolved DNS-SD
 * service, and DeviceManager and DeviceContainer read it, with the uuid serving as the key that
 * identifies a device.
 */
package com.valnovia.gracedigitalsdk.data;

/**
 * A speaker found on the network: its name, address, port, uuid and multiroom support.
 */
public class DeviceRowEntry {
    private final String _name;
    private final String _ipAddress;
    private final int _port;
    /**
     * Key for lookups in DeviceContainer and in the stored multiroom groups; Discovery falls back
     * to the service name when the speaker advertises no uuid.
     */
    private final String _uuid;
    private final boolean _multiroomSupported;

    public DeviceRowEntry(String name, String ipAddress, int port, String uuid, boolean multiroomSupported) {
        _name = name;
        _ipAddress = ipAddress;
        _port = port;
        _uuid = uuid;
        _multiroomSupported = multiroomSupported;
    }

    public String getName() {
        return _name;
    }

    public String getIpAddress() {
        return _ipAddress;
    }

    public int getPort() {
        return _port;
    }

    public String getUUID() {
        return _uuid;
    }

    public boolean getMultiroomSupported() {
        return _multiroomSupported;
    }
}

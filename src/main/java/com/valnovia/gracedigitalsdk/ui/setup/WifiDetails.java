/*
 * Holds one Wi-Fi network reported during setup: ssid, bssid, encryption type, rssi and frequency,
 * with plain getters and setters; the fields are package-private, so same-package code can also
 * set them directly.
 */
package com.valnovia.gracedigitalsdk.ui.setup;

import java.util.Objects;

public class WifiDetails {
    String ssid;
    int rssi;
    String bssid;
    wifiEncryption encryption;
    int frequency;

    public enum wifiEncryption{
        none,
        wep,
        wpapsk,
    }

    /**
     * Takes bssid before ssid, unlike the field order. Both are Strings, so swapped arguments
     * still compile.
     */
    public WifiDetails(String bssid, String ssid, wifiEncryption encryption, int rssi, int frequency){
        this.rssi = rssi;
        this.ssid = ssid;
        this.bssid = bssid;
        this.encryption = encryption;
        this.frequency = frequency;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WifiDetails that = (WifiDetails) o;
        return Objects.equals(ssid, that.ssid) &&
                Objects.equals(bssid, that.bssid) &&
                encryption == that.encryption &&
                frequency == that.frequency;
    }

    @Override
    public int hashCode() {
        return Objects.hash(ssid, bssid, encryption);
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public wifiEncryption getEncryption() {
        return encryption;
    }

    public void setEncryption(wifiEncryption encryption) {
        this.encryption = encryption;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }
}

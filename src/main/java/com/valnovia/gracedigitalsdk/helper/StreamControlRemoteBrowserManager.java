/*
 * Passes RemoteBrowserManager's event methods on to a single Observer given at construction, which
 * DeviceManager sets to itself. Each override forwards one event unchanged. Events not overridden
 * here keep the base class's handling. setStandbyChanged works in the other direction, sending a
 * standby state to the speaker through the inherited _browser.
 */
package com.valnovia.gracedigitalsdk.helper;

import com.valnovia.observer.RemoteBrowserManager;
import com.valnovia.remotebrowser.PlayStatus;
import com.valnovia.remotebrowser.StandbyState;
import com.valnovia.remotebrowser.VolumeStatus;

/**
 * Hands the speaker's reports from the RemoteBrowser on to a {@link RemoteBrowserManager.Observer}.
 */
public class StreamControlRemoteBrowserManager extends RemoteBrowserManager {
    /**
     * Set once in the constructor; every forwarded event goes to it.
     */
    private final Observer _observer;

    public StreamControlRemoteBrowserManager(Observer observer) {
        super();
        _observer = observer;
    }

    public void setStandbyChanged(StandbyState state) {
        _browser.setStandbyState(state);
    }

    @Override
    public void onNumItemsChanged(int numItems) {
        _observer.onNumItemsChanged(numItems);
    }

    @Override
    public void onViewChanged() {
        _observer.onViewChanged();
    }

    @Override
    public void onVolumeStatusChanged(VolumeStatus status) {
        _observer.onVolumeStatusChanged(status);
    }

    @Override
    public void onMuteChanged(boolean mute) {
        _observer.onMuteChanged(mute);
    }

    @Override
    public void onPlayStatusChanged(PlayStatus playStatus) {
        _observer.onPlayStatusChanged(playStatus);
    }

    @Override
    public void onStandbyStateChanged(StandbyState state) {
        _observer.onStandbyStateChanged(state);
    }

    @Override
    public void onAmazonLoggedInChanged(boolean isLoggedIn) {
        _observer.onAmazonLoggedInChanged(isLoggedIn);
    }

    @Override
    public void onAlert() {
        _observer.onAlert();
    }

    @Override
    public void onMessage() {
        _observer.onMessage();
    }

    @Override
    public void onClientDisconnected() {
        _observer.onClientDisconnected();
    }

    @Override
    public void onContextMenu() {
        _observer.onContextMenu();
    }
}

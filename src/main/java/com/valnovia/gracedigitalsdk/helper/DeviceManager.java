/*
 * Represents one speaker. It owns a StreamControlRemoteBrowserManager, whose reports come back
 * through the Observer methods here. Those methods either store volume, mute, play, metadata and
 * standby state and announce each change as a local broadcast carrying the device uuid, or hand
 * alerts, messages and context menus to every registered utils callback. Connection results arrive
 * as ConnectionCallback calls, set _connected and are passed to the single connection callback.
 * Reachability is checked separately with plain TCP connects counted in _missedPings, which
 * DeviceContainer reads. setParent keeps _parentUUID, _parent and the leader's _childList in step
 * for Discovery and DeviceContainer.
 */
package com.valnovia.gracedigitalsdk.helper;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valnovia.gracedigitalsdk.data.DeviceRowEntry;
import com.valnovia.observer.RemoteBrowserManager;
import com.valnovia.remotebrowser.Alert;
import com.valnovia.remotebrowser.ContextMenu;
import com.valnovia.remotebrowser.Message;
import com.valnovia.remotebrowser.PlayState;
import com.valnovia.remotebrowser.PlayStatus;
import com.valnovia.remotebrowser.RandomMode;
import com.valnovia.remotebrowser.RemoteBrowser;
import com.valnovia.remotebrowser.RepeatMode;
import com.valnovia.remotebrowser.StandbyState;
import com.valnovia.remotebrowser.ViewType;
import com.valnovia.remotebrowser.VolumeStatus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One speaker: its connection through the RemoteBrowser, the state it reports, and its place in a
 * multiroom group (parent = group leader, children = followers).
 */
public class DeviceManager implements RemoteBrowserManager.Observer, DeviceConnectionAsyncTask.ConnectionCallback {
    private static final String TAG = "DeviceManager";
    /**
     * A ping waits at most this long, so one pingAll over n silent devices can take about n
     * seconds.
     */
    private static final int PING_TIMEOUT_MS = 1000;
    /**
     * This many failed pings in a row mark the device dead; a single answer clears the count.
     */
    private static final int MAX_MISSED_PINGS = 3;

    private final DeviceRowEntry _deviceRowEntry;
    private final StreamControlRemoteBrowserManager _remoteBrowserManager;
    private DeviceManagerConnectionCallback _connectionCallback;
    /**
     * Copy-on-write, so a callback can unregister itself while an event loop runs, and loops need
     * no lock.
     */
    private final List<DeviceManagerUtilsCallback> _utilsCallbacks = new CopyOnWriteArrayList<DeviceManagerUtilsCallback>();
    /**
     * Changed only through setParent called on the followers, never directly.
     */
    private final List<DeviceManager> _childList = new CopyOnWriteArrayList<DeviceManager>();
    /**
     * Null means the device follows no leader; a uuid together with a null _parent means the
     * leader is not currently known.
     */
    private String _parentUUID;
    private DeviceManager _parent;
    private boolean _isSpeakerSystem = false;
    /**
     * volatile, so a write from one thread is seen by isConnected on another.
     */
    private volatile boolean _connected = false;
    /**
     * Package-private so DeviceContainer.pingAll can read the count before a ping; ping writes it
     * under this object's lock.
     */
    int _missedPings = 0;

    /**
     * -1 until the first volume status arrives, so a reader can tell that no volume is known yet.
     */
    private int _volume = -1;
    private int _minVolume = 0;
    private int _maxVolume = 0;
    private int _volumeStep = 1;
    private boolean _mute = false;
    private PlayState _playState = PlayState.ePlayStateUndefined;
    /**
     * Empty until the first play status report.
     */
    private String _metadata = "";
    private StandbyState _standbyState = StandbyState.eStandbyStateUndefined;

    public DeviceManager(DeviceRowEntry deviceRowEntry) {
        _deviceRowEntry = deviceRowEntry;
        _remoteBrowserManager = new StreamControlRemoteBrowserManager(this);
    }

    public RemoteBrowser browser() {
        return _remoteBrowserManager.browser();
    }

    public StreamControlRemoteBrowserManager streamControlRemoteBrowserManager() {
        return _remoteBrowserManager;
    }

    public DeviceRowEntry getDeviceRowEntry() {
        return _deviceRowEntry;
    }

    //
    // connection
    //

    public void connectAsync() {
        // The connection runs in the async task, which gets this object as its ConnectionCallback;
        // the outcome comes back to onConnectSuccess or onConnectFailed.
        new DeviceConnectionAsyncTask(this, browser()).execute(_deviceRowEntry.getIpAddress(),
                Integer.toString(_deviceRowEntry.getPort()), "connect");
    }

    /**
     * Checks off the UI thread whether the device answers; the result reaches the connection
     * callback on the main thread.
     */
    public void isAvailableForConnect() {
        // A new thread for each call, because Android refuses network access on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean available = ping();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The callback is read when the result is delivered, so a screen that
                        // replaced or cleared it in the meantime gets or drops the answer
                        // accordingly.
                        DeviceManagerConnectionCallback callback = _connectionCallback;
                        if (callback == null)
                            return;
                        if (available)
                            callback.onConnectionAvailable();
                        else
                            callback.onConnectionNotAvailable();
                    }
                });
            }
        }).start();
    }

    /**
     * A TCP connect to the device; a failure counts as a missed ping, an answer resets the count.
     */
    boolean ping() {
        boolean answered;
        // Only tests whether the port accepts a TCP connection; nothing is sent, and the socket is
        // closed in every case.
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(_deviceRowEntry.getIpAddress(), _deviceRowEntry.getPort()), PING_TIMEOUT_MS);
            answered = true;
        } catch (IOException e) {
            answered = false;
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        // Example: failures give counts 1, 2 and 3, the third makes isDead true, and any answer
        // brings the count straight back to 0.
        synchronized (this) {
            _missedPings = answered ? 0 : _missedPings + 1;
        }
        return answered;
    }

    public boolean isConnected() {
        return _connected;
    }

    public synchronized boolean isDead() {
        return _missedPings >= MAX_MISSED_PINGS;
    }

    /**
     * Disconnects from the device; reset is handed to RemoteBrowser.disconnect.
     */
    public void reset(boolean reset) {
        // The flag is cleared at once, without waiting for onDisconnectSuccess, so isConnected
        // reports false even if the disconnect later fails.
        browser().disconnect(true, reset);
        _connected = false;
    }

    public void setConnectionCallback(DeviceManagerConnectionCallback callback) {
        _connectionCallback = callback;
    }

    public void addManagerUtilsCallback(DeviceManagerUtilsCallback callback) {
        // Duplicate registrations are ignored, so each callback gets every event once.
        if (!_utilsCallbacks.contains(callback))
            _utilsCallbacks.add(callback);
    }

    public void removeManagerUtilsCallback(DeviceManagerUtilsCallback callback) {
        _utilsCallbacks.remove(callback);
    }

    public void showSubscribers() {
        Log.d(TAG, _deviceRowEntry.getName() + " connection callback: " + _connectionCallback);
        for (DeviceManagerUtilsCallback callback : _utilsCallbacks)
            Log.d(TAG, _deviceRowEntry.getName() + " utils callback: " + callback);
    }

    @Override
    public void onConnectSuccess() {
        // Set before the callback, so a callback that asks isConnected already sees true.
        _connected = true;
        if (_connectionCallback != null)
            _connectionCallback.onConnectSuccess();
    }

    @Override
    public void onConnectFailed() {
        _connected = false;
        if (_connectionCallback != null)
            _connectionCallback.onConnectFailed();
    }

    @Override
    public void onDisconnectSuccess() {
        _connected = false;
        if (_connectionCallback != null)
            _connectionCallback.onDisconnectSuccess();
    }

    @Override
    public void onDisconnectFailed() {
        // The flag stays unchanged on a failed disconnect.
        if (_connectionCallback != null)
            _connectionCallback.onDisconnectFailed();
    }

    //
    // multiroom group
    //

    /**
     * The group leader, this device itself when it follows none, or null when its leader is not
     * present.
     */
    public DeviceManager getParent() {
        return _parentUUID == null ? this : _parent;
    }

    public String getParentUUID() {
        return _parentUUID;
    }

    public boolean hasParent() {
        return _parentUUID != null;
    }

    /**
     * Links this device to its leader (parentUUID null: no leader; parent null: leader not present).
     */
    public void setParent(String parentUUID, DeviceManager parent) {
        // The old leader loses this device first, so moving a follower never leaves it listed
        // under two leaders, and setting the same leader again keeps a single entry.
        if (_parent != null)
            _parent._childList.remove(this);
        _parentUUID = parentUUID;
        _parent = parent;
        if (parent != null)
            parent._childList.add(this);
    }

    public List<DeviceManager> getChildList() {
        // A copy, so callers such as DeviceContainer.remove can call setParent on the children
        // while looping.
        return new ArrayList<DeviceManager>(_childList);
    }

    public boolean hasChild() {
        return !_childList.isEmpty();
    }

    public boolean is_isSpeakerSystem() {
        return _isSpeakerSystem;
    }

    public void set_isSpeakerSystem(boolean isSpeakerSystem) {
        _isSpeakerSystem = isSpeakerSystem;
    }

    //
    // reported state
    //

    public int getCurrentVolume() {
        return _volume;
    }

    public int getMinVolume() {
        return _minVolume;
    }

    public int getMaxVolume() {
        return _maxVolume;
    }

    public int getVolumeStep() {
        return _volumeStep;
    }

    public boolean getMute() {
        return _mute;
    }

    public PlayState getPlayState() {
        return _playState;
    }

    public String getMetadataString() {
        return _metadata;
    }

    public StandbyState getStandbyState() {
        return _standbyState;
    }

    //
    // RemoteBrowserManager.Observer
    //

    @Override
    public void onNumItemsChanged(int numItems) {
        // A change in item count and a change of view send the same broadcast, so receivers reload
        // the view for either.
        StreamControlBroadcaster.broadcast("view_changed", _deviceRowEntry.getUUID());
    }

    @Override
    public void onViewChanged() {
        StreamControlBroadcaster.broadcast("view_changed", _deviceRowEntry.getUUID());
    }

    @Override
    public void onPlayTimeChanged(int newInMs) {
    }

    @Override
    public void onAlert() {
        // The alert is fetched once, and the same object goes to every callback.
        Alert alert = browser().getAlert();
        for (DeviceManagerUtilsCallback callback : _utilsCallbacks)
            callback.onAlert(this, alert);
    }

    @Override
    public void onMessage() {
        Message msg = browser().getMessage();
        for (DeviceManagerUtilsCallback callback : _utilsCallbacks)
            callback.onMessage(this, msg);
    }

    @Override
    public void onContextMenu() {
        ContextMenu contextMenu = browser().getContextMenu();
        for (DeviceManagerUtilsCallback callback : _utilsCallbacks)
            callback.onContextMenu(this, contextMenu);
    }

    @Override
    public void onVolumeStatusChanged(VolumeStatus status) {
        // All four values are stored before the broadcast, so a receiver that reads the getters
        // sees them together.
        _minVolume = status.get_min();
        _maxVolume = status.get_max();
        _volumeStep = status.get_step();
        _volume = status.get_volume();
        StreamControlBroadcaster.broadcast("volumeStatus_changed", _deviceRowEntry.getUUID());
    }

    @Override
    public void onOpenApp(String modeName) {
    }

    @Override
    public void onShutdown() {
        for (DeviceManagerUtilsCallback callback : _utilsCallbacks)
            callback.onShutdown();
    }

    @Override
    public void onClientDisconnected() {
        // Cleared before the callback, as with the other connection events.
        _connected = false;
        if (_connectionCallback != null)
            _connectionCallback.onClientDisconnected();
    }

    @Override
    public void onViewTypeChanged(ViewType viewType) {
    }

    @Override
    public void onStandbyStateChanged(StandbyState state) {
        _standbyState = state;
        StreamControlBroadcaster.broadcast("standbyState_changed", _deviceRowEntry.getUUID());
    }

    @Override
    public void onRepeatChanged(RepeatMode repeatMode) {
    }

    @Override
    public void onShuffleChanged(RandomMode randomMode) {
    }

    @Override
    public void onMuteChanged(boolean mute) {
        _mute = mute;
        StreamControlBroadcaster.broadcast("mute_changed", _deviceRowEntry.getUUID());
    }

    @Override
    public void onPlayStatusChanged(PlayStatus playStatus) {
        String artist = playStatus.get_mediaData().get_artist();
        // Example: artist A and name T give A - T; with no artist or an empty one, only the name
        // is used.
        _metadata = (artist == null || artist.isEmpty()) ? playStatus.get_name() : artist + " - " + playStatus.get_name();
        _playState = playStatus.get_playState();
        StreamControlBroadcaster.broadcast("play_status_changed", _deviceRowEntry.getUUID());
    }

    @Override
    public void onAmazonLoggedInChanged(boolean isLoggedIn) {
        StreamControlBroadcaster.broadcast("amazon_logged_in_changed", _deviceRowEntry.getUUID());
    }

    @Override
    public void openLinkOnController(String linkToOpen) {
    }

    /**
     * Adds the answers of isAvailableForConnect and the browser's client disconnect to the
     * connection events of ConnectionCallback.
     */
    public interface DeviceManagerConnectionCallback extends DeviceConnectionAsyncTask.ConnectionCallback {
        void onConnectionAvailable();
        void onConnectionNotAvailable();
        void onClientDisconnected();
    }

    public interface DeviceManagerUtilsCallback {
        void onMessage(DeviceManager sender, Message msg);
        void onCloseMessage(DeviceManager sender);
        void onAlert(DeviceManager sender, Alert alert);
        void onShutdown();
        void onContextMenu(DeviceManager sender, ContextMenu contextMenu);
        void onContextMenuViewChanged();
    }
}

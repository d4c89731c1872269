/*
 * Tracks whether the active network is Wi-Fi and tells subscribers when that answer changes. The
 * constructor records the current state and registers a receiver for connectivity broadcasts on
 * the application context. Each broadcast recomputes the state and calls subscribers only when it
 * differs from the last one, so repeated broadcasts for the same state are not passed on.
 */
package com.valnovia.gracedigitalsdk.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.valnovia.gracedigitalsdk.StreamControlApp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether Wi-Fi is the active network and notifies subscribers when that changes.
 */
public class StreamControlWifiManager {
    private static StreamControlWifiManager _instance;
    private final Context _context;
    private final List<StreamControlWifiManagerCallback> _callbacks = new CopyOnWriteArrayList<StreamControlWifiManagerCallback>();
    /**
     * Last state told to subscribers; the receiver updates it on the thread it runs on, which by
     * default is the main thread.
     */
    private boolean _connected;

    private StreamControlWifiManager(Context context) {
        _context = context;
        _connected = isConnected();
        _context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean connected = isConnected();
                // Example: switching from Wi-Fi to mobile data gives false and one round of
                // callbacks; a second broadcast while still on mobile data finds no change and
                // calls no one.
                if (connected != _connected) {
                    _connected = connected;
                    for (StreamControlWifiManagerCallback callback : _callbacks)
                        callback.onWifiStateChanged(connected);
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * A new instance is made when the application context changes (a new app start).
     */
    public static synchronized StreamControlWifiManager instance() {
        if (_instance == null || _instance._context != StreamControlApp.getAppContext())
            _instance = new StreamControlWifiManager(StreamControlApp.getAppContext());
        return _instance;
    }

    public void subscribeCallback(StreamControlWifiManagerCallback callback) {
        // A duplicate subscription is ignored, so each callback hears each change once.
        if (!_callbacks.contains(callback))
            _callbacks.add(callback);
    }

    public void unsubscribeCallback(StreamControlWifiManagerCallback callback) {
        _callbacks.remove(callback);
    }

    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, getActiveNetwork gives null and the capabilities come back null,
        // which counts as not connected.
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public interface StreamControlWifiManagerCallback {
        void onWifiStateChanged(boolean connected);
    }
}

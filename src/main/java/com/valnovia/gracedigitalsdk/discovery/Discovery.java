/*
 * Finds speakers by browsing DNS-SD for the remote browser service and resolving each one. On the
 * main thread it adds new ones to DeviceContainer and starts connecting to them. Multiroom groups
 * live in private SharedPreferences, keyed by follower uuid with the leader uuid as value. After
 * every resolve and every group edit, applyGroups relinks all known devices from that store and
 * the container's observer is notified. The _discoveryListener field is both the running flag and
 * the handle needed to stop, so repeated start or stop calls do nothing. Lost services are only
 * logged, so their devices stay in the container.
 */
package com.valnovia.gracedigitalsdk.discovery;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valnovia.gracedigitalsdk.StreamControlApp;
import com.valnovia.gracedigitalsdk.data.DeviceRowEntry;
import com.valnovia.gracedigitalsdk.helper.DeviceContainer;
import com.valnovia.gracedigitalsdk.helper.DeviceManager;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Finds speakers through DNS-SD (NsdManager), puts each resolved one into the DeviceContainer and
 * keeps the persistent multiroom groups (follower uuid -> leader uuid) in SharedPreferences.
 */
public class Discovery {
    private static final String TAG = "Discovery";
    public static final String SERVICE_TYPE = "_remotebrowser._tcp.";
    private static final String PREFS_GROUPS = "persistent_groups";
    private static Discovery _instance;
    private final Context _context;
    private final NsdManager _nsdManager;
    /**
     * Non-null from the moment a discovery is requested until it is stopped or fails to start; it
     * is also the object stopServiceDiscovery needs.
     */
    private NsdManager.DiscoveryListener _discoveryListener;

    private Discovery(Context context) {
        _context = context;
        _nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    /**
     * A new instance is made when the application context changes (a new app start).
     */
    public static synchronized Discovery instance() {
        if (_instance == null || _instance._context != StreamControlApp.getAppContext())
            _instance = new Discovery(StreamControlApp.getAppContext());
        return _instance;
    }

    public synchronized void startDiscovery() {
        // Already running: registering the same listener again would be rejected by NsdManager.
        if (_discoveryListener != null)
            return;
        // a listener can be used for one discovery only, so each start gets a new one
        _discoveryListener = new DiscoveryListener();
        _nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, _discoveryListener);
    }

    public synchronized void stopDiscovery() {
        if (_discoveryListener == null)
            return;
        NsdManager.DiscoveryListener listener = _discoveryListener;
        // Cleared before the stop call, so isRunning turns false at once and a following
        // startDiscovery can begin with a new listener before onDiscoveryStopped arrives.
        _discoveryListener = null;
        _nsdManager.stopServiceDiscovery(listener);
    }

    public synchronized boolean isRunning() {
        return _discoveryListener != null;
    }

    public void refreshDiscovery() {
        restartDiscovery();
    }

    /**
     * Runs after a Wi-Fi change.
     */
    public synchronized void restartDiscovery() {
        // Both calls run under this object's reentrant lock, so no other thread sees the state
        // between the stop and the new start.
        stopDiscovery();
        startDiscovery();
    }

    public void persGroupsAddFollower(DeviceRowEntry follower, DeviceRowEntry leader) {
        // The follower's uuid is the key, so a follower has at most one leader and adding it again
        // replaces the old one. apply writes to disk later but updates the in-memory map at once,
        // so applyGroups below already reads the new value.
        groups().edit().putString(follower.getUUID(), leader.getUUID()).apply();
        applyGroups();
        DeviceContainer.instance().notifyObserver();
    }

    public void persGroupsRemoveFollower(DeviceManager follower) {
        // Without its key, applyGroups sets the follower's parent uuid to null, so it follows no
        // leader again.
        groups().edit().remove(follower.getDeviceRowEntry().getUUID()).apply();
        applyGroups();
        DeviceContainer.instance().notifyObserver();
    }

    private SharedPreferences groups() {
        return _context.getSharedPreferences(PREFS_GROUPS, Context.MODE_PRIVATE);
    }

    /**
     * Links every device to the leader stored for it.
     */
    private synchronized void applyGroups() {
        // Rebuilds every link from the store. A stored leader uuid whose device is not yet in the
        // container still sets the uuid but leaves the parent object null; the link is completed
        // when that leader resolves and this runs again.
        SharedPreferences groups = groups();
        DeviceContainer container = DeviceContainer.instance();
        for (DeviceManager device : container.getAll()) {
            String leaderUUID = groups.getString(device.getDeviceRowEntry().getUUID(), null);
            device.setParent(leaderUUID, leaderUUID == null ? null : container.get(leaderUUID));
        }
    }

    private void onServiceResolved(NsdServiceInfo info) {
        // Runs on the main thread. TXT attributes arrive as bytes and are read as UTF-8; a speaker
        // with a missing or empty uuid attribute is keyed by its service name instead.
        Map<String, byte[]> attributes = info.getAttributes();
        String uuid = attribute(attributes, "uuid");
        if (uuid == null || uuid.isEmpty())
            uuid = info.getServiceName();
        DeviceRowEntry entry = new DeviceRowEntry(info.getServiceName(), info.getHost().getHostAddress(),
                info.getPort(), uuid, "1".equals(attribute(attributes, "multiroom")));
        Log.d(TAG, "resolved " + entry.getName() + " at " + entry.getIpAddress() + ":" + entry.getPort());
        DeviceContainer container = DeviceContainer.instance();
        // A known uuid keeps its existing DeviceManager and connection, and the entry just built
        // is discarded, even if its address changed.
        if (container.get(uuid) == null) {
            DeviceManager device = new DeviceManager(entry);
            container.add(device);
            // a newly found speaker is connected so that it reports its state to the list
            device.connectAsync();
        }
        // Groups are reapplied on every resolve, also for known devices, because a newly added
        // leader can complete the links of followers found earlier.
        applyGroups();
        container.notifyObserver();
    }

    private static String attribute(Map<String, byte[]> attributes, String key) {
        // A missing key and a key stored without a value both give null.
        byte[] value = attributes.get(key);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private class DiscoveryListener implements NsdManager.DiscoveryListener {
        @Override
        public void onDiscoveryStarted(String serviceType) {
            Log.d(TAG, "discovery started");
        }

        @Override
        public void onServiceFound(NsdServiceInfo info) {
            Log.d(TAG, "found " + info.getServiceName());
            // Each found service gets its own ResolveListener, since NsdManager does not accept
            // one listener for two resolves.
            _nsdManager.resolveService(info, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                    Log.e(TAG, "resolve of " + info.getServiceName() + " failed: " + errorCode);
                }

                // NsdManager calls on a thread of its own; the container and its observer live on the main thread
                @Override
                public void onServiceResolved(final NsdServiceInfo info) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Discovery.this.onServiceResolved(info);
                        }
                    });
                }
            });
        }

        @Override
        public void onServiceLost(NsdServiceInfo info) {
            Log.d(TAG, "lost " + info.getServiceName());
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            Log.d(TAG, "discovery stopped");
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.e(TAG, "start discovery failed: " + errorCode);
            // A failed start leaves nothing to stop, so the field is cleared to let the next
            // startDiscovery try again. The identity check keeps a late failure of an older
            // listener from clearing a newer one set by a restart.
            synchronized (Discovery.this) {
                if (_discoveryListener == this)
                    _discoveryListener = null;
            }
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            // Nothing is reset here: stopDiscovery cleared the field before it asked for the stop.
            Log.e(TAG, "stop discovery failed: " + errorCode);
        }
    }
}

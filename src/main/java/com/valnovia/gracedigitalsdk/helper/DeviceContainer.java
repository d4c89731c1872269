/*
 * Holds the process-wide list of DeviceManager objects keyed by uuid, the device the user has
 * opened, and one observer. List changes and reads take the container's lock. Looping methods work
 * on a copy from getAll, and notifyObserver calls the observer outside the lock, so observer code
 * can call back into the container. Discovery fills the list and pingAll refreshes reachability.
 * toSortedGroupedList turns the multiroom links kept by each DeviceManager into display order:
 * each leader followed by its followers.
 */
package com.valnovia.gracedigitalsdk.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * All speakers found on the network, the one currently opened, and the observer told when the
 * list changes.
 */
public class DeviceContainer {
    private static DeviceContainer _instance;
    /**
     * Never holds two devices with the same uuid, because add checks first; the order is insertion
     * order, which toSortedGroupedList does not rely on.
     */
    private final List<DeviceManager> _devices = new ArrayList<DeviceManager>();
    private DeviceManager _currentDevice;
    private DeviceEvents _observer;

    public static synchronized DeviceContainer instance() {
        if (_instance == null)
            _instance = new DeviceContainer();
        return _instance;
    }

    /**
     * Adds the device unless one with its uuid is present.
     */
    public synchronized void add(DeviceManager device) {
        // A duplicate is ignored without notice, so the caller's DeviceManager stays out of the
        // list.
        if (get(device.getDeviceRowEntry().getUUID()) == null)
            _devices.add(device);
    }

    public synchronized DeviceManager get(String uuid) {
        for (DeviceManager device : _devices)
            if (device.getDeviceRowEntry().getUUID().equals(uuid))
                return device;
        return null;
    }

    public synchronized List<DeviceManager> getAll() {
        // A copy, so callers can loop and call blocking or notifying methods without holding the
        // lock or seeing concurrent changes.
        return new ArrayList<DeviceManager>(_devices);
    }

    public synchronized DeviceManager getCurrentDevice() {
        return _currentDevice;
    }

    public synchronized void setCurrentDevice(DeviceManager device) {
        _currentDevice = device;
    }

    public synchronized boolean isCurrentDevice(String uuid) {
        return _currentDevice != null && _currentDevice.getDeviceRowEntry().getUUID().equals(uuid);
    }

    /**
     * Removes the device and its group links; its followers keep their leader's uuid.
     */
    public void remove(DeviceManager device) {
        synchronized (this) {
            _devices.remove(device);
            // Keeps the stored uuid but drops the object link, which also takes the device out of
            // its leader's child list.
            device.setParent(device.getParentUUID(), null);
            // getChildList returns a copy, which is needed because each setParent below removes
            // the child from this device's list.
            for (DeviceManager child : device.getChildList())
                child.setParent(child.getParentUUID(), null);
        }
        // Called after leaving the lock, so observer code runs unlocked.
        notifyObserver();
    }

    public void clearAll() {
        synchronized (this) {
            _devices.clear();
        }
        notifyObserver();
    }

    public void connectAll() {
        for (DeviceManager device : getAll())
            if (!device.isConnected())
                device.connectAsync();
    }

    public void disconnectAll() {
        for (DeviceManager device : getAll())
            if (device.isConnected())
                device.reset(false);
    }

    /**
     * Checks every device in turn (blocking, so not on the UI thread) and notifies the observer
     * when one started or stopped answering or became dead.
     */
    public void pingAll() {
        boolean changed = false;
        for (DeviceManager device : getAll()) {
            // State before the ping. Example: after two misses, one more failed ping makes three,
            // which reaches MAX_MISSED_PINGS. isDead flips to true and the observer is told, even
            // though the answered state stayed false.
            boolean answeredBefore = device._missedPings == 0;
            boolean deadBefore = device.isDead();
            boolean answered = device.ping();
            if (answered != answeredBefore || deadBefore != device.isDead())
                changed = true;
        }
        if (changed)
            notifyObserver();
    }

    public synchronized void setObserver(DeviceEvents observer) {
        _observer = observer;
    }

    public void notifyObserver() {
        DeviceEvents observer;
        // Read under the lock and called outside it.
        synchronized (this) {
            observer = _observer;
        }
        if (observer != null)
            observer.onDeviceListChanged();
    }

    /**
     * Devices without a present leader, sorted by name, each followed by its followers (by name).
     */
    public synchronized List<DeviceManager> toSortedGroupedList() {
        Comparator<DeviceManager> byName = new Comparator<DeviceManager>() {
            @Override
            public int compare(DeviceManager a, DeviceManager b) {
                return a.getDeviceRowEntry().getName().compareToIgnoreCase(b.getDeviceRowEntry().getName());
            }
        };
        List<DeviceManager> leaders = new ArrayList<DeviceManager>();
        // A device counts as a leader when it follows none, or when its leader object is not in
        // the list, which includes a null leader that has not been found yet.
        for (DeviceManager device : _devices)
            if (!device.hasParent() || !_devices.contains(device.getParent()))
                leaders.add(device);
        Collections.sort(leaders, byName);
        List<DeviceManager> result = new ArrayList<DeviceManager>();
        for (DeviceManager leader : leaders) {
            result.add(leader);
            List<DeviceManager> followers = new ArrayList<DeviceManager>();
            // Only direct followers are listed. A follower of a follower has a present leader and
            // is not a leader itself, so it appears nowhere in the result.
            for (DeviceManager device : _devices)
                if (device != leader && device.hasParent() && device.getParent() == leader)
                    followers.add(device);
            Collections.sort(followers, byName);
            result.addAll(followers);
        }
        return result;
    }

    public interface DeviceEvents {
        void onDeviceListChanged();
    }
}

/*
 * Lists devices that can be set up, found by a BLE or soft AP scanner, next to devices already on
 * the network that DeviceContainer reports. A tap on a row opens either the Wi-Fi setup screen or
 * the Amazon login screen. onCreate picks the scan method from what the hardware supports.
 * onResume checks location, permission and the radios before it clears the list, refreshes mDNS
 * discovery and starts a scan, and onPause stops scanning and clears the list again. Scanner and
 * discovery callbacks both feed DeviceListAdapter.addDevice. A failed BLE Wi-Fi setup switches the
 * screen to soft AP scanning.
 */
package com.valnovia.gracedigitalsdk.ui.setup;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnovia.gracedigitalsdk.R;
import com.valnovia.gracedigitalsdk.StreamControlApp;
import com.valnovia.gracedigitalsdk.discovery.Discovery;
import com.valnovia.gracedigitalsdk.helper.DeviceContainer;
import com.valnovia.gracedigitalsdk.helper.DeviceManager;
import com.valnovia.gracedigitalsdk.helper.StreamControlBroadcastReceiver;
import com.valnovia.gracedigitalsdk.ui.setup.ble.ScannerBle;
import com.valnovia.gracedigitalsdk.ui.setup.device.IDevice;
import com.valnovia.gracedigitalsdk.ui.setup.device.IDeviceSoftAp;
import com.valnovia.gracedigitalsdk.ui.setup.device.IDeviceWifi;
import com.valnovia.gracedigitalsdk.ui.setup.softap.ScannerSoftAp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Gets scan results through the Scanner.DeviceFoundListener callbacks, and network devices through
 * the DiscoveryListener that onCreate registers.
 */
public class ScanActivity extends ListActivity
        implements Scanner.DeviceFoundListener {
    private static final String TAG = ScanActivity.class.getName();

    /**
     * Request codes that onActivityResult and onRequestPermissionsResult use to tell which prompt
     * returned.
     */
    private static final int REQUEST_ENABLE_GPS = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_ACCESS_COARSE_LOCATION_PERMISSION = 3;

    private DeviceListAdapter mDeviceListAdapter;
    private LocationManager mLocationManager;
    private BluetoothAdapter mBluetoothAdapter;
    private WifiManager mWifiManager;
    private Scanner mScanner = null;
    /**
     * Starts as BLE. onCreate may change it to WIFI or NONE, and switchToSoftAp changes it to WIFI
     * later. NONE hides the menu and leaves mScanner null.
     */
    private SetupMethod mSetupMethod = SetupMethod.BLE;
    /**
     * A single background thread, so discovery start and refresh calls run one at a time off the
     * UI thread. It is shut down in onDestroy.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    static class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
        TextView deviceStatus;
    }

    /**
     * Holds two lists, mDevices for devices whose status is WIFI_NOT_SETUP and mDnsDevices for
     * every other status. List positions count through mDevices first, then mDnsDevices.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private ArrayList<IDevice> mDevices;
        private ArrayList<IDevice> mDnsDevices;
        private LayoutInflater mInflator;

        public DeviceListAdapter() {
            super();
            mDnsDevices = new ArrayList<IDevice>();
            mDevices = new ArrayList<IDevice>();
            mInflator = ScanActivity.this.getLayoutInflater();
        }

        /**
         * Scanner and discovery callbacks can arrive off the UI thread, so the list is changed and
         * redrawn together on the UI thread, as the list requires. A device already present by
         * equals() is dropped, so repeated reports add one row.
         */
        public void addDevice(final IDevice device) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (DeviceListAdapter.this) {
                        // The device's status decides which list it joins, and each list checks
                        // only itself for duplicates.
                        if (device.getStatus() == SetupStatus.WIFI_NOT_SETUP && !mDevices.contains(device)) {
                            mDevices.add(device);
                            notifyDataSetChanged();
                        } else if (device.getStatus() != SetupStatus.WIFI_NOT_SETUP && !mDnsDevices.contains(device)) {
                            mDnsDevices.add(device);
                            notifyDataSetChanged();
                        }
                    }
                }
            });
        }

        /**
         * Maps a list position onto the two lists. With 2 devices in mDevices and 3 in
         * mDnsDevices, position 1 is mDevices[1] and position 3 is mDnsDevices[3 - 2] =
         * mDnsDevices[1]. A position at or past getCount throws from ArrayList.get.
         */
        public synchronized IDevice getDevice(int position) {
            if (position >= mDevices.size())
                return mDnsDevices.get((position - mDevices.size()));
            else
                return mDevices.get(position);
        }

        /**
         * WIFI_NOT_SETUP empties mDevices, and any other status empties mDnsDevices. It does not
         * redraw the list, so callers follow it with notifyDataSetChanged.
         */
        public synchronized void clear(SetupStatus status) {
            if (status == SetupStatus.WIFI_NOT_SETUP)
                mDevices.clear();
            else
                mDnsDevices.clear();
        }

        @Override
        public synchronized int getCount() {
            return mDevices.size() + mDnsDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return getDevice(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is just the position, so it changes when rows are added ahead of it.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.row_setup_ble_device, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceAddress = view.findViewById(R.id.device_address);
                viewHolder.deviceName = view.findViewById(R.id.device_name);
                viewHolder.deviceStatus = view.findViewById(R.id.device_status);
                // The holder is stored on the row so a recycled row can skip the findViewById
                // lookups.
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            IDevice device = getDevice(i);
            final String deviceName = device.getName();
            // A null or empty name shows the unknown_device string instead.
            if (deviceName != null && deviceName.length() > 0)
                viewHolder.deviceName.setText(deviceName);
            else
                viewHolder.deviceName.setText(R.string.unknown_device);
            viewHolder.deviceAddress.setText(device.getAddress());

            String status = "";
            // A status that no case matches leaves the status text empty.
            switch (device.getStatus()) {
                case WIFI_SETUP:
                    status = getString(R.string.setup_status_lwa_login);
                    break;
                case WIFI_NOT_SETUP:
                    status = getString(R.string.setup_status_nw_config);
                    break;
                case LOGGED_IN_WA:
                    status = getString(R.string.setup_status_lwa_logout);
                    break;
            }

            viewHolder.deviceStatus.setText(status);
            return view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setTitle(R.string.title_setup_scan);
        // Registered before the adapter exists. onDeviceListChanged returns early until onResume
        // creates the adapter and calls it once by hand.
        mDiscoveryListener = new DiscoveryListener();
        DeviceContainer.instance().setObserver(mDiscoveryListener);

        // Setup starts with BLE. Missing BLE support falls back to soft AP, and missing location
        // support on Android M and later disables setup.
        if (mSetupMethod != SetupMethod.NONE) {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, "BLE not supported. Switch to soft ap.", Toast.LENGTH_SHORT).show();
                mSetupMethod = SetupMethod.WIFI;
            } else {
                final BluetoothManager bluetoothManager =
                        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = bluetoothManager.getAdapter();

                if (mBluetoothAdapter == null) {
                    Toast.makeText(this, "Bluetooth not supported. Switch to soft ap.", Toast.LENGTH_SHORT).show();
                    mSetupMethod = SetupMethod.WIFI;
                }
            }

            // On Android M and later a missing LocationManager sets NONE, and this overrides the
            // soft AP fallback chosen above.
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mLocationManager == null) {
                Toast.makeText(this, "Location is not supported.", Toast.LENGTH_SHORT).show();
                mSetupMethod = SetupMethod.NONE;
            }
        }

        // Wi-Fi is switched on whenever it is off, whatever the setup method.
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (mWifiManager != null && !mWifiManager.isWifiEnabled())
            mWifiManager.setWifiEnabled(true);

        // With NONE no scanner is made, so every later scanDevice call does nothing.
        if (mSetupMethod == SetupMethod.BLE) {
            
            mScanner = new ScannerBle(this, mBluetoothAdapter);
        }
        else if (mSetupMethod == SetupMethod.WIFI) {
            mScanner = new ScannerSoftAp(this, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listens for login changes while the screen is in front. onPause unregisters the same
        // receiver.
        LocalBroadcastManager.getInstance(StreamControlApp.getAppContext()).registerReceiver(mReceiveAmazonChanged,
                new IntentFilter("amazon_logged_in_changed"));

        boolean checkPrerequisites = true;
        // The adapter is created only on the first resume and is filled at once from
        // DeviceContainer.
        if (mDeviceListAdapter == null) {
            mDeviceListAdapter = new DeviceListAdapter();
            setListAdapter(mDeviceListAdapter);
            mDiscoveryListener.onDeviceListChanged();
        }

        // Checks run in order: location services, then location permission, then the radio. Each
        // failure defers the scan. The settings prompt ends in onActivityResult, the permission
        // prompt scans from onRequestPermissionsResult, and coming back from the Bluetooth prompt
        // resumes this activity and runs these checks again.
        if (mSetupMethod != SetupMethod.NONE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    !isLocationEnabled()) {
                enableLocation();
                checkPrerequisites = false;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&  !requestLocationPermissions()) {
                checkPrerequisites = false;
            }
            else {
                if (mSetupMethod == SetupMethod.BLE) {
                    // mBluetoothAdapter is non-null here, because onCreate switches to WIFI when
                    // the adapter is missing.
                    if (!mBluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                        checkPrerequisites = false;
                    }
                } else if (mSetupMethod == SetupMethod.WIFI && mWifiManager != null) {
                    if (!mWifiManager.isWifiEnabled())
                        mWifiManager.setWifiEnabled(true);
                } else {
                    checkPrerequisites = false;
                }
            }
        }

        // This also runs under NONE, where only mDNS discovery is refreshed because scanDevice has
        // no scanner.
        if (checkPrerequisites) {
            mDeviceListAdapter.clear(SetupStatus.WIFI_NOT_SETUP);
            mDeviceListAdapter.clear(SetupStatus.WIFI_SETUP);
            mDeviceListAdapter.notifyDataSetChanged();

            // Refresh all already scanned entries.
            refreshMdns();

            // Start scanning for new entries right away.
            scanDevice(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(StreamControlApp.getAppContext())
                .unregisterReceiver(mReceiveAmazonChanged);

        // Stops the scan and empties the list so the next resume starts fresh.
        scanDevice(false);

        if (mDeviceListAdapter != null) {
            mDeviceListAdapter.clear(SetupStatus.WIFI_NOT_SETUP);
            mDeviceListAdapter.clear(SetupStatus.WIFI_SETUP);
            mDeviceListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops new work. Tasks already queued still run after this call.
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final IDevice device = mDeviceListAdapter.getDevice(position);
        if (device == null)
            return;

        // Stop scanning devices before starting another activity.
        scanDevice(false);

        // New devices.
        if (device.getStatus() == SetupStatus.WIFI_NOT_SETUP) {
            final Intent intent = new Intent(this, SetupActivity.class);
            // SetupActivity gets the method, plus either the soft AP scan result or the BLE name
            // and address.
            intent.putExtra("SETUP_METHOD", mSetupMethod);

            if (mSetupMethod == SetupMethod.WIFI) {
                // This cast relies on every WIFI_NOT_SETUP row being a soft AP device while the
                // method is WIFI. switchToSoftAp clears the list so no BLE rows remain.
                intent.putExtra("AP_SCAN_RESULT", ((IDeviceSoftAp)device).getAp());
            } else {
                intent.putExtra("DEVICE_NAME", device.getName());
                intent.putExtra("DEVICE_ADDRESS", device.getAddress());
            }

            // The result comes back in onActivityResult under SetupTask.Wifi.
            startActivityForResult(intent, SetupTask.Wifi.code());
        }
        // Devices with Wifi setup done. (mDnsDevices)
        else {
            // Show a login/logout page.
            final Intent intent = new Intent(this, LoginWithAmazon.class);
            intent.putExtra("DEVICE_NAME", device.getName());
            intent.putExtra("DEVICE_ADDRESS", device.getAddress());
            // True only when the device is logged in, which the login screen reads as its current
            // state.
            intent.putExtra("DEVICE_STATUS",
                    device.getStatus() == SetupStatus.LOGGED_IN_WA);
            startActivityForResult(intent, SetupTask.LWA.code());
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no menu at all when setup is disabled.
        if (mSetupMethod == SetupMethod.NONE) {
            return false;
        }

        getMenuInflater().inflate(R.menu.setup_scan_menu, menu);
        // The Scan button shows only when a scanner exists and is idle. Otherwise Stop shows, with
        // a progress view in the refresh item.
        if (mScanner != null && !mScanner.isScanning()) {
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_scan).setVisible(true);
            menu.findItem(R.id.menu_refresh).setActionView(null);
        } else {
            menu.findItem(R.id.menu_stop).setVisible(true);
            menu.findItem(R.id.menu_scan).setVisible(false);
            menu.findItem(R.id.menu_refresh).setActionView(R.layout.actionbar_indeterminate_progress);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_scan:
                // Empties both lists, then redraws on the UI thread before the new scan and mDNS
                // refresh refill it.
                mDeviceListAdapter.clear(SetupStatus.WIFI_NOT_SETUP);
                mDeviceListAdapter.clear(SetupStatus.WIFI_SETUP);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceListAdapter.notifyDataSetChanged();
                    }
                });
                scanDevice(true);

                // Refresh all already scanned entries.
                refreshMdns();
                break;
            case R.id.menu_stop:
                scanDevice(false);
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, including ids no case handles.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closes the screen if location is still off after the settings page, whatever resultCode
        // is.
        if (requestCode == REQUEST_ENABLE_GPS && !isLocationEnabled()) {
            finish();
            return;
        }

        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            finish();
            return;
        }
        else if (SetupTask.fromCode(requestCode) == SetupTask.Wifi) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "We are connected to the WiFi");

                // Refresh all already scanned entries.
                refreshMdns();
            } else {
                if (mSetupMethod == SetupMethod.BLE) {
                    Log.d(TAG, "There was an error connecting to the WiFi through BLE");
                    switchToSoftAp();
                }
            }

            return;
        } else if (SetupTask.fromCode(requestCode) == SetupTask.LWA) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(TAG, "Something went wrong while logging in to / out of Amazon!");
            } else {
                Log.d(TAG, "We are logged in to / logged out of Amazon");
            }

            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode != REQUEST_ACCESS_COARSE_LOCATION_PERMISSION) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Only one permission is requested, so grantResults[0] is its result. Empty arrays, as
        // when the request is interrupted, take the denial branch.
        if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (mDeviceListAdapter != null) {
                mDeviceListAdapter.clear(SetupStatus.WIFI_NOT_SETUP);
                mDeviceListAdapter.clear(SetupStatus.WIFI_SETUP);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceListAdapter.notifyDataSetChanged();
                    }
                });
            }

            // Refresh all already scanned entries.
            refreshMdns();

            // Start scanning for new entries right away; with Bluetooth still off, onResume asks
            // for it and scans once it is on.
            if (mSetupMethod != SetupMethod.BLE || mBluetoothAdapter.isEnabled())
                scanDevice(true);
        } else {
            // Show user a message about the permissions and close the activity.
            showMessageOK(getString(R.string.setup_permission_denied),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                ScanActivity.this.finish();
                }
            });
        }
    }

    @Override
    public void onDeviceFound(IDevice device) {
        // Scans are started only after onResume has created the adapter, so mDeviceListAdapter is
        // set here.
        mDeviceListAdapter.addDevice(device);
    }

    @Override
    public void onScanFinished() {
        // Redraws the menu so Stop turns back into Scan.
        invalidateOptionsMenu();
    }

    private DiscoveryListener mDiscoveryListener;

    /**
     * Turns each DeviceManager in DeviceContainer into an IDeviceWifi row built from its name, its
     * IP address as the row address, and its browser's Amazon login flag.
     */
    class DiscoveryListener implements DeviceContainer.DeviceEvents {

        @Override
        public void onDeviceListChanged() {
            // Re-adds the whole list on each change. Rows already shown are dropped by addDevice's
            // equals() check. Before onResume makes the adapter, onResume adds them.
            if (mDeviceListAdapter == null)
                return;
            final List<DeviceManager> deviceManagers = DeviceContainer.instance().getAll();
            for (DeviceManager deviceManager : deviceManagers) {
                mDeviceListAdapter.addDevice(new IDeviceWifi(deviceManager.getDeviceRowEntry().getName(),
                        deviceManager.getDeviceRowEntry().getIpAddress(),
                        deviceManager.browser().amazonLoggedIn()));
            }
        }
    }

    /**
     * The BLE scanner was stopped in onListItemClick before setup began, so here it is simply
     * replaced.
     */
    private void switchToSoftAp() {
        mSetupMethod = SetupMethod.WIFI;
        mScanner = new ScannerSoftAp(this, this);

        mDeviceListAdapter.clear(SetupStatus.WIFI_NOT_SETUP);
        mDeviceListAdapter.clear(SetupStatus.WIFI_SETUP);
        mDeviceListAdapter.notifyDataSetChanged();

        // Refresh all already scanned entries.
        refreshMdns();

        // Start scanning for new entries right away.
        scanDevice(true);
    }

    private void scanDevice(boolean scanIfTrue) {
        if (mScanner == null)
            return;

        // Acts only when the current state differs from the request. Scanning with a request of
        // true gives true ^ true = false, so nothing happens. Idle with a request of true gives
        // true, so scan(true) runs and the menu is redrawn.
        if (mScanner.isScanning() ^ scanIfTrue) {
            mScanner.scan(scanIfTrue);
            invalidateOptionsMenu();
        }
    }

    private void refreshMdns() {
        // Runs on the executor. The first call starts discovery, and later calls refresh the
        // running discovery.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (Discovery.instance().isRunning())
                    Discovery.instance().refreshDiscovery();
                else
                    Discovery.instance().startDiscovery();
            }
        });
    }

    private void enableLocation() {
        // The result comes back in onActivityResult as REQUEST_ENABLE_GPS.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, REQUEST_ENABLE_GPS);
    }

    private boolean isLocationEnabled() {
        // Only the GPS provider counts, so network location alone counts as off. It is reached
        // only on M and later, where onCreate has already set NONE if mLocationManager was null.
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Returns true only when coarse location is already granted. If addPermission reports false,
     * an explanation dialog asks before requesting, and Cancel closes the screen. If the rationale
     * flag is set, it asks at once and returns false.
     */
    private boolean requestLocationPermissions() {
        List<String> permissionsList = new ArrayList<String>();
        List<String> permissionsNeeded = new ArrayList<String>();

        if (!addPermission(permissionsList, Manifest.permission.ACCESS_COARSE_LOCATION))
            permissionsNeeded.add("Show COARSE LOCATION");

        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                // Joins the entries with ", ". With only the one possible entry, the text is "App
                // need access to Show COARSE LOCATION".
                String message = "App need access to " + permissionsNeeded.get(0);

                for (int i = 1; i < permissionsNeeded.size(); i++)
                    message = message + ", " + permissionsNeeded.get(i);

                showMessageOKCancel(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The answer arrives in onRequestPermissionsResult, which starts the scan
                        // on a grant.
                        requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_ACCESS_COARSE_LOCATION_PERMISSION);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                return false;
            }

            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_ACCESS_COARSE_LOCATION_PERMISSION);
            return false;
        }

        // An empty permissionsList means the permission is already granted.
        return true;
    }

    /**
     * Adds the permission to the list whenever it is not granted. It returns false only when it is
     * not granted and no rationale is suggested, and true in every other case. It is called only
     * on M and later paths.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!shouldShowRequestPermissionRationale(permission))
                return false;
        }
        return true;
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(ScanActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", cancelListener)
                .create()
                .show();
    }

    private void showMessageOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(ScanActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .create()
                .show();
    }

    // Broadcast receiver to notify when the login status changes.
    private StreamControlBroadcastReceiver mReceiveAmazonChanged = new StreamControlBroadcastReceiver() {

        // Intents without extras are ignored. Any other intent empties only mDnsDevices, since
        // WIFI_SETUP clears that list, and the new-device rows stay.
        @Override
        protected void onReceiveFinished(Intent intent) {
            if (intent.getExtras() != null) {
                mDeviceListAdapter.clear(SetupStatus.WIFI_SETUP);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    };
}

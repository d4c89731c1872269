package com.valnovia.gracedigitalsdk.ui.setup.softap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valnovia.gracedigitalsdk.ui.setup.Setter;
import com.valnovia.gracedigitalsdk.ui.setup.WifiDetails;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetterSoftAp implements Setter {

    /**
     * Tag for logging
     */
    private static final String TAG = "SetterSoftAp";

    /**
     * API for initiating a Wifi scan on the device
     */
    public static final String INITIATE_WIFI_SCAN_PATH = "/api/setData?path=network:scan&role=activate&value={\"type\":\"bool_\",\"bool_\":true}";

    /**
     * API for getting the results of a Wifi scan
     */
    public static final String GET_WIFI_LIST_PATH = "/api/getRows?path=network:scan_results&roles=title,value&from=0&to=99";

    /**
     * API for setting up the selected Wifi network
     */
    public static final String SET_NETWORK_PROFILE_PATH = "/api/setData?path=network:setNetworkProfile&role=activate&value=";

    /**
     * Maximum number of device reconnect attempts allowed
     */
    private static final int NUMBER_OF_RECONNECTS = 3;

    /**
     * Maximum number of invoking or getting the results of a Wifi scan
     */
    public static final int NUMBER_OF_RETRIES = 20;

    /**
     * Gateway address
     */
    private String mGateway;

    /**
     * Wifi adapter
     */
    private WifiManager mWifiManager;

    /**
     * SSID of the network the phone was connected to before the setup
     */
    private String mOriginalWifiSsid;

    /**
     * Device that the setter is bound to
     */
    private ScanResult mSoftAp;

    /**
     * URL for initiating a Wifi scan
     */
    private String mWifiScanUrl;

    /**
     * URL for getting the Wifi list
     */
    private String mWifiListUrl;

    /**
     * Flag for mark the setter as prepared
     */
    private boolean mPrepared = false;

    /**
     * Setter listener
     */
    private DeviceSetterListener mDeviceSetterListener;

    /**
     * Counter of the current number of device reconnect attempts
     */
    private int mReconnectCount = 0;

    /**
     * Counter of the current number invoking or getting the results of a Wifi scan
     */
    private int mRetriesCount = 0;

    /**
     * Context
     */
    private Context mContext;

    /**
     * Timer that is used for reconnecting to the soft ap after the connection to it has been lost
     */
    private Timer mReconnectTimer;

    /**
     * Reports the failed connection from the reconnect timer's thread on the main thread
     */
    private final Runnable mNotConnected = new Runnable() {
        @Override
        public void run() {
            mDeviceSetterListener.onDeviceConnected(false);
        }
    };

    /**
     * Helper flag for registration of the network listener
     */
    private boolean isReceiverRegistered = false;

    /**
     * Network listener
     */
    private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnectedToAp = isConnectedToWifi(context) && mSoftAp.SSID.equals(getCurrentSSID());
            if (isConnectedToAp) {
                mGateway = getGatewayAddress();

                Log.i(TAG, "Connected to " + mSoftAp.SSID + ", gateway " + mGateway);

                if (mGateway != null && !mGateway.isEmpty()) {
                    mWifiScanUrl = "http://" + mGateway + INITIATE_WIFI_SCAN_PATH;
                    mWifiListUrl = "http://" + mGateway + GET_WIFI_LIST_PATH;
                    unregisterNetworkReceiver();
                    mDeviceSetterListener.onDeviceConnected(true);
                } else {
                    mDeviceSetterListener.onDeviceConnected(false);
                }
            }
        }
    };

    /**
     * Constructor
     *
     * @param deviceSetterListener Setter listener
     */
    public SetterSoftAp(DeviceSetterListener deviceSetterListener, Context context) {
        mDeviceSetterListener = deviceSetterListener;
        mContext = context;
        mWifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mPrepared = true;
        mDeviceSetterListener.onSetterPrepared();
        mOriginalWifiSsid = getCurrentSSID();
    }

    @Override
    public boolean connect(Object device) {
        try {
            mSoftAp = (ScanResult) device;
        } catch (ClassCastException e) {
            return false;
        }

        // Make sure that the device is configured to not use any security and add it
        // into the device's known Wifi networks if its missing
        if (getNetworkId(mSoftAp.SSID) == -1) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + mSoftAp.SSID + "\"";
            config.BSSID = mSoftAp.BSSID;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.status = WifiConfiguration.Status.ENABLED;

            mWifiManager.addNetwork(config);
        }

        registerNetworkReceiver();

        // Connect to the selected soft ap
        if (connectNetwork(mSoftAp.SSID)) {
            mReconnectCount = 0;
            mReconnectTimer = new Timer();

            // Reconnect the device once every 5 seconds
            mReconnectTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    boolean isConnectedToAp = isConnectedToWifi(mContext) && mSoftAp.SSID.equals(getCurrentSSID());
                    if (isConnectedToAp) {
                        mReconnectTimer.cancel();
                    } else {
                        if (mReconnectCount >= NUMBER_OF_RECONNECTS) {
                            unregisterNetworkReceiver();
                            mReconnectTimer.cancel();
                            new Handler(Looper.getMainLooper()).post(mNotConnected);
                            Log.e(TAG, "Exceeded max number of reconnects to soft ap " + mSoftAp.SSID);
                        } else {
                            if (!connectNetwork(mSoftAp.SSID)) {
                                unregisterNetworkReceiver();
                                mReconnectTimer.cancel();
                                new Handler(Looper.getMainLooper()).post(mNotConnected);
                            }
                            mReconnectCount += 1;
                        }
                    }
                }
            }, 5000L, 5000L);

            return true;
        }

        unregisterNetworkReceiver();
        return false;
    }

    @Override
    public void fetchWifiList() {
        // Route http traffic through wifi
        if (!routeRequestThroughWifi(true)) {
            forwardWifiList("");
            return;
        }

        // Request a Wifi scan
        invokeWifiScan();
    }

    @Override
    public void setWifi(WifiDetails details, String key) {
        // Route http traffic through wifi
        if (!routeRequestThroughWifi(true)) {
            forwardWifiSetStatus(WifiConnectionStatus.disconnected);
            return;
        }

        try {
            JSONObject jsonValue = networkProfile(details, key);

            if (mGateway != null && !mGateway.isEmpty()) {
                String setNetworkProfileUrl = "http://" + mGateway + SET_NETWORK_PROFILE_PATH + Uri.encode(jsonValue.toString());
                Log.i(TAG, "Sending network profile");
                sendNetworkProfile(setNetworkProfileUrl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Build the networkProfile JSON for the selected Wifi network, shared with the BLE setter
     */
    public static JSONObject networkProfile(WifiDetails details, String key) throws JSONException {
        JSONObject wifiSettings = new JSONObject()
                .put("ssid", details.getSsid())
                .put("key", key)
                .put("connected", "1")
                .put("dhcp", "1")
                .put("manual", "0")
                .put("bssid", details.getBssid());

        switch (details.getEncryption()) {
            case wep:
                wifiSettings.put("encryption", "wep");
                break;
            case wpapsk:
                wifiSettings.put("encryption", "wpa_psk");
                break;
            default:
                wifiSettings.put("encryption", details.getEncryption());
                break;
        }

        JSONObject netProfile = new JSONObject()
                .put("type", "wireless")
                .put("wireless", wifiSettings);

        return new JSONObject()
                .put("networkProfile", netProfile);
    }

    @Override
    public boolean isPrepared() {
        return mPrepared;
    }

    @Override
    public void close(boolean restore) {
        if (restore) {
            if (!mOriginalWifiSsid.isEmpty() && !mOriginalWifiSsid.equals(getCurrentSSID())) {
                connectNetwork(mOriginalWifiSsid);
            }
            routeRequestThroughWifi(false);
        } else {
            unregisterNetworkReceiver();
            if (mReconnectTimer != null) {
                mReconnectTimer.cancel();
            }
        }
    }

    /**
     * Get the network ID of an already configured Wi-Fi network
     *
     * @param ssid network SSID
     * @return network ID
     */
    private int getNetworkId(String ssid) {
        // With Wi-Fi off, there is no list of configured networks.
        List<WifiConfiguration> configs = mWifiManager != null ? mWifiManager.getConfiguredNetworks() : null;
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (config.SSID != null && config.SSID.equals("\"" + ssid + "\"")) {
                    return config.networkId;
                }
            }
        }
        return -1;
    }

    /**
     * Connect to a Wi-Fi network
     *
     * @param ssid network SSID
     * @return true if success, false otherwise
     */
    private boolean connectNetwork(String ssid) {
        if (mWifiManager != null) {
            int networkId = getNetworkId(ssid);
            if (networkId != -1) {
                mWifiManager.disconnect();
                mWifiManager.enableNetwork(networkId, true);
                mWifiManager.reconnect();
                return true;
            }
        }
        return false;
    }

    /**
     * Register the network listener
     */
    private synchronized void registerNetworkReceiver() {
        if (!isReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(mNetworkReceiver, intentFilter);
            isReceiverRegistered = true;
        }
    }

    /**
     * Destroy the network listener
     */
    private synchronized void unregisterNetworkReceiver() {
        if (isReceiverRegistered) {
            mContext.unregisterReceiver(mNetworkReceiver);
            isReceiverRegistered = false;
        }
    }

    /**
     * Route all app http requests through Wi-Fi
     *
     * @param bind flag to bind or unbind the process to a Wi-Fi network
     * @return true if success, false otherwise
     */
    @SuppressWarnings("deprecation")
    private boolean routeRequestThroughWifi(boolean bind) {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            if (!bind) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    return manager.bindProcessToNetwork(null);
                } else {
                    return ConnectivityManager.setProcessDefaultNetwork(null);
                }
            } else {
                Network[] networks = manager.getAllNetworks();
                for (int i = 0; i < networks.length; i++) {
                    final NetworkInfo ni = manager.getNetworkInfo(networks[i]);
                    if (ni.getType() == ConnectivityManager.TYPE_WIFI && ni.getState().equals(NetworkInfo.State.CONNECTED)) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            return manager.bindProcessToNetwork(networks[i]);
                        } else {
                            return ConnectivityManager.setProcessDefaultNetwork(networks[i]);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Check if phone is connected to a Wi-Fi network
     *
     * @param context device context
     * @return true if connected, false otherwise
     */
    @SuppressWarnings("deprecation")
    private boolean isConnectedToWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                NetworkInfo ni = manager.getActiveNetworkInfo();
                return ni != null && ni.isConnected() && (ni.getType() == ConnectivityManager.TYPE_WIFI);
            } else {
                Network n = manager.getActiveNetwork();
                if (n != null) {
                    NetworkCapabilities nc = manager.getNetworkCapabilities(n);
                    if (nc != null) {
                        return nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Get current Wifi SSID
     *
     * @return Current Wi-Fi SSID
     */
    private String getCurrentSSID() {
        String result = "";
        if (mWifiManager != null) {
            WifiInfo wi = mWifiManager.getConnectionInfo();
            if (wi != null) {
                result = wi.getSSID();
                if (result != null && !result.isEmpty()) {
                    result = result.replaceAll("^\"|\"$", "");
                }
            }
        }
        return result;
    }

    /**
     * Get gateway address
     *
     * @return Gateway address
     */
    private String getGatewayAddress() {
        String result = "";
        if (mWifiManager != null) {
            DhcpInfo wi = mWifiManager.getDhcpInfo();
            if (wi != null) {
                result = formatIP(wi.gateway);
            }
        }
        return result;
    }

    /**
     * Parse the integer IP representation to a string representation
     *
     * @param address Integer IP representation
     * @return String IP representation
     */
    private String formatIP(int address) {
        return String.format("%d.%d.%d.%d", (address & 0xff), (address >> 8 & 0xff), (address >> 16 & 0xff), (address >> 24 & 0xff));
    }

    /**
     * Parse JSON reply containing Wifi list and notify the listener about the result
     *
     * @param response Json reply
     */
    private void forwardWifiList(String response) {
        // Route http traffic back to cellular or wifi networks
        routeRequestThroughWifi(false);

        // A reply that does not parse gives no networks, and so no list, as with BLE.
        ArrayList<WifiDetails> wifiList = parseWifiList(response);
        mDeviceSetterListener.onWifiListFetched(!wifiList.isEmpty(), wifiList);
    }

    /**
     * Parse JSON reply containing Wifi list, shared with the BLE setter
     */
    public static ArrayList<WifiDetails> parseWifiList(String response) {
        ArrayList<WifiDetails> wifiDetailsList = new ArrayList<>();

        if (!response.isEmpty()) {
            try {
                JSONObject root = new JSONObject(response);
                JSONArray rows = root.getJSONArray("rows");

                for (int i = 0; i < rows.length(); i++) {
                    JSONArray columns = rows.getJSONArray(i);
                    JSONObject data = columns.getJSONObject(1);
                    JSONObject networkScanResult = data.getJSONObject("networkScanResult");
                    String ssid = "";
                    String bssid = "";
                    WifiDetails.wifiEncryption wifiEncryption = WifiDetails.wifiEncryption.none;
                    int signal = 0;
                    int frequency = 0;

                    if (networkScanResult.has("ssid")) {
                        ssid = networkScanResult.getString("ssid");
                    }

                    if (networkScanResult.has("bssid")) {
                        bssid = networkScanResult.getString("bssid");
                    }

                    if (networkScanResult.has("encryption")) {
                        switch (networkScanResult.getString("encryption")) {
                            case "wep":
                                wifiEncryption = WifiDetails.wifiEncryption.wep;
                                break;
                            case "wpa_psk":
                                wifiEncryption = WifiDetails.wifiEncryption.wpapsk;
                                break;
                            default:
                                wifiEncryption = WifiDetails.wifiEncryption.none;
                                break;
                        }
                    }

                    if (networkScanResult.has("signal")) {
                        signal = networkScanResult.getInt("signal");
                    }

                    if (networkScanResult.has("frequency")) {
                        frequency = networkScanResult.getInt("frequency");
                    }

                    wifiDetailsList.add(new WifiDetails(bssid, ssid, wifiEncryption, signal, frequency));
                }
            } catch (JSONException e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                Log.e(TAG, sw.toString());
            }
        }

        return wifiDetailsList;
    }

    /**
     * Reset http routing back to the default network and notify the listener about the status of connection
     *
     * @param status Wifi connection status
     */
    private void forwardWifiSetStatus(WifiConnectionStatus status) {
        // Route http traffic back to cellular or wifi networks
        routeRequestThroughWifi(false);
        mDeviceSetterListener.onWifiStatusChanged(status);
    }

    /**
     * Whether a reply refuses the request: it reports an error, or is no JSON, as the empty result
     * of a failed request; shared with the BLE setter
     */
    public static boolean isRefused(String reply) {
        try {
            return new JSONObject(reply).has("error");
        } catch (JSONException e) {
            return true;
        }
    }

    /**
     * Send the selected Wifi configuration to the soft ap device
     *
     * @param url Wifi configuration API path
     */
    private void sendNetworkProfile(String url) {
        new HttpRequest(new HttpRequest.Consumer() {
            @Override
            public void accept(String result) {
                forwardWifiSetStatus(isRefused(result) ? WifiConnectionStatus.json_error : WifiConnectionStatus.connected);
            }
        }, url);
    }

    /**
     * Request a Wifi scan
     */
    private void invokeWifiScan() {
        new HttpRequest(new HttpRequest.Consumer() {
            @Override
            public void accept(String result) {
                Log.i(TAG, "Request wifi list from soft ap");
                mRetriesCount = 0;
                requestWifiList();
            }
        }, mWifiScanUrl);
    }

    /**
     * Get a list of scanned Wifi networks
     */
    private void requestWifiList() {
        mRetriesCount++;

        new HttpRequest(new HttpRequest.Consumer() {
            @Override
            public void accept(String result) {
                int rowsCount = 0;
                try {
                    JSONObject root = new JSONObject(result);
                    rowsCount = root.getInt("rowsCount");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (rowsCount > 0) {
                    forwardWifiList(result);
                } else if (mRetriesCount >= NUMBER_OF_RETRIES) {
                    forwardWifiList("");
                } else {
                    requestWifiList();
                }
            }
        }, mWifiListUrl);
    }
}

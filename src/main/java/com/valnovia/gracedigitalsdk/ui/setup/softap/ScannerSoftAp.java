package com.valnovia.gracedigitalsdk.ui.setup.softap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import com.valnovia.gracedigitalsdk.ui.setup.Scanner;
import com.valnovia.gracedigitalsdk.ui.setup.device.IDeviceSoftAp;

import java.util.List;

public class ScannerSoftAp implements Scanner {

    /**
     * Scanner is listening for this time period after which the scan is stopped
     */
    private static final long SCAN_PERIOD = 10000;

    /**
     * Context
     */
    private Context mContext;

    /**
     * Scanning initiated flag
     */
    private boolean mScanning = false;

    /**
     * Wifi network listener
     */
    private BroadcastReceiver mWifiReceiver;

    /**
     * Helper flag for registration of the wifi network listener
     */
    private boolean isWifiReceiverRegistered = false;

    /**
     * Wifi adapter
     */
    private WifiManager mWifiManager;

    /**
     * Handler that tells the thread to run so it can defer scanning
     */
    private Handler mHandler;

    /**
     * Listener for detected soft ap devices
     */
    private DeviceFoundListener mDeviceFoundListener;

    /**
     * Constructor
     *
     * @param listener device found listener
     * @param context  context
     */
    public ScannerSoftAp(final DeviceFoundListener listener, Context context) {
        mWifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getScanResults();
            }
        };

        mDeviceFoundListener = listener;
        mContext = context;
        mHandler = new Handler();
        mWifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void scan(boolean enable) {
        if (mWifiManager == null) return;

        // A stop still pending from an earlier scan must not end this one.
        mHandler.removeCallbacksAndMessages(null);
        if (enable) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // Stop scanning after the defined period
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mScanning = false;
                        unregisterWifiReceiver();
                        mDeviceFoundListener.onScanFinished();
                    }
                }, SCAN_PERIOD);

                mScanning = true;
                registerWifiReceiver();
                mWifiManager.startScan();
            } else {
                // TODO Replace the deprecated Wifi start scan option
                mDeviceFoundListener.onScanFinished();
                getScanResults();
            }
        } else {
            mScanning = false;
            unregisterWifiReceiver();
            mDeviceFoundListener.onScanFinished();
        }
    }

    @Override
    public boolean isScanning() {
        return mScanning;
    }

    /**
     * Register the wifi network listener
     */
    private void registerWifiReceiver() {
        if (!isWifiReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            mContext.registerReceiver(mWifiReceiver, intentFilter);
            isWifiReceiverRegistered = true;
        }
    }

    /**
     * Destroy the wifi network listener
     */
    private void unregisterWifiReceiver() {
        if (isWifiReceiverRegistered) {
            mContext.unregisterReceiver(mWifiReceiver);
            isWifiReceiverRegistered = false;
        }
    }

    private void getScanResults() {
        if (mWifiManager == null) return;

        List<ScanResult> results = mWifiManager.getScanResults();
        for (ScanResult ap : results) {
            if (ap.SSID.contains("softap_")) {
                // Add device into the found list
                mDeviceFoundListener.onDeviceFound(new IDeviceSoftAp(ap));
            }
        }
    }
}

package com.valnovia.gracedigitalsdk.ui.setup.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.ParcelUuid;

import com.valnovia.gracedigitalsdk.ui.setup.Scanner;
import com.valnovia.gracedigitalsdk.ui.setup.device.IDeviceBle;

import java.util.Collections;

public class ScannerBle implements Scanner {

    /**
     * Scanner is listening for this time period after which the scan is stopped
     */
    private static final long SCAN_PERIOD = 10000;

    /**
     * Scanning initiated flag
     */
    private boolean mScanning = false;

    /**
     * Bluetooth adapter
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Handler that tells the thread to run so it can defer scanning
     */
    private Handler mHandler;

    /**
     * Listener for detected BLE devices
     */
    private DeviceFoundListener mDeviceFoundListener;

    /**
     * Reports every speaker that advertises the setup service
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            mDeviceFoundListener.onDeviceFound(new IDeviceBle(result.getDevice().getName(), result.getDevice().getAddress()));
        }
    };

    /**
     * Constructor
     *
     * @param listener device found listener
     * @param adapter  Bluetooth adapter
     */
    public ScannerBle(DeviceFoundListener listener, BluetoothAdapter adapter) {
        mDeviceFoundListener = listener;
        mBluetoothAdapter = adapter;
        mHandler = new Handler();
    }

    @Override
    public void scan(boolean enable) {
        if (enable) {
            // Stop scanning after the defined period
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mScanning) {
                        scan(false);
                    }
                }
            }, SCAN_PERIOD);

            mScanning = true;
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SetterBle.SERVICE_UUID)).build();
            mBluetoothAdapter.getBluetoothLeScanner().startScan(Collections.singletonList(filter),
                    new ScanSettings.Builder().build(), mScanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
            mDeviceFoundListener.onScanFinished();
        }
    }

    @Override
    public boolean isScanning() {
        return mScanning;
    }
}

package com.valnovia.gracedigitalsdk.ui.setup.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valnovia.gracedigitalsdk.ui.setup.Setter;
import com.valnovia.gracedigitalsdk.ui.setup.WifiDetails;
import com.valnovia.gracedigitalsdk.ui.setup.softap.SetterSoftAp;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Sets up a device over GATT. The requests and JSON replies are those of the soft AP web API
 * (see SetterSoftAp): the request path is written to the setup characteristic and the device
 * answers with a notification of the same characteristic holding the JSON reply.
 */
public class SetterBle implements Setter {

    /**
     * Tag for logging
     */
    private static final String TAG = "SetterBle";

    /**
     * GATT service of the device's network setup, also advertised by unconfigured devices
     */
    public static final UUID SERVICE_UUID = UUID.fromString("7f3c0001-5a2e-4b8d-9c61-2d4e8b1a6f30");

    /**
     * Characteristic of the setup service: requests are written to it, replies are notified
     */
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("7f3c0002-5a2e-4b8d-9c61-2d4e8b1a6f30");

    /**
     * Setter listener
     */
    private DeviceSetterListener mDeviceSetterListener;

    /**
     * Context
     */
    private Context mContext;

    /**
     * Connection to the device
     */
    private BluetoothGatt mGatt;

    /**
     * Setup characteristic of the connected device
     */
    private BluetoothGattCharacteristic mCharacteristic;

    /**
     * The request whose reply is awaited
     */
    private String mRequest;

    /**
     * Counter of the requests for the Wifi list since the Wifi scan
     */
    private int mRetriesCount = 0;

    /**
     * GATT callbacks come on a binder thread: their work is handed to the main thread
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        if (!gatt.discoverServices()) {
                            mDeviceSetterListener.onDeviceConnected(false);
                        }
                    } else {
                        Log.i(TAG, "Disconnected, status " + status);
                        mDeviceSetterListener.onDeviceConnected(false);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothGattService service = gatt.getService(SERVICE_UUID);
                    mCharacteristic = service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID);
                    mDeviceSetterListener.onDeviceConnected(status == BluetoothGatt.GATT_SUCCESS && mCharacteristic != null
                            && gatt.setCharacteristicNotification(mCharacteristic, true));
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Called instead of the variant below before Android 13
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            final String reply = new String(value, StandardCharsets.UTF_8);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onReply(reply);
                }
            });
        }
    };

    /**
     * Handle the reply to the awaited request: a Wifi scan is followed by fetching its results,
     * fetched again while empty, as SetterSoftAp does
     *
     * @param reply JSON reply
     */
    private void onReply(String reply) {
        if (SetterSoftAp.INITIATE_WIFI_SCAN_PATH.equals(mRequest)) {
            mRetriesCount = 0;
            send(SetterSoftAp.GET_WIFI_LIST_PATH);
        } else if (SetterSoftAp.GET_WIFI_LIST_PATH.equals(mRequest)) {
            ArrayList<WifiDetails> wifiList = SetterSoftAp.parseWifiList(reply);
            if (wifiList.isEmpty() && ++mRetriesCount < SetterSoftAp.NUMBER_OF_RETRIES) {
                // Ask again after a short delay, as the soft AP requests do
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        send(SetterSoftAp.GET_WIFI_LIST_PATH);
                    }
                }, 500);
            } else {
                mDeviceSetterListener.onWifiListFetched(!wifiList.isEmpty(), wifiList);
            }
        } else {
            mDeviceSetterListener.onWifiStatusChanged(SetterSoftAp.isRefused(reply) ? WifiConnectionStatus.json_error : WifiConnectionStatus.connected);
        }
    }

    /**
     * Constructor
     *
     * @param deviceSetterListener Setter listener
     * @param context              Context
     */
    public SetterBle(DeviceSetterListener deviceSetterListener, Context context) {
        mDeviceSetterListener = deviceSetterListener;
        mContext = context;
        mDeviceSetterListener.onSetterPrepared();
    }

    @Override
    public boolean connect(Object deviceAddress) {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mGatt = manager.getAdapter().getRemoteDevice((String) deviceAddress).connectGatt(mContext, false, mGattCallback);
        return mGatt != null;
    }

    @Override
    public boolean isPrepared() {
        return true;
    }

    @Override
    public void close(boolean force) {
        // Drops callbacks not yet handled and a pending Wifi list request
        mHandler.removeCallbacksAndMessages(null);
        if (mGatt != null) {
            // close() also ends the connection, without reporting it to this closed client
            mGatt.close();
            mGatt = null;
        }
    }

    @Override
    public void setWifi(WifiDetails wifiDetails, String password) {
        try {
            send(SetterSoftAp.SET_NETWORK_PROFILE_PATH + SetterSoftAp.networkProfile(wifiDetails, password));
        } catch (JSONException e) {
            mDeviceSetterListener.onWifiStatusChanged(WifiConnectionStatus.json_error);
        }
    }

    @Override
    public void fetchWifiList() {
        send(SetterSoftAp.INITIATE_WIFI_SCAN_PATH);
    }

    /**
     * Write a request to the setup characteristic
     *
     * @param request API path of the request
     */
    @SuppressWarnings("deprecation")
    private void send(String request) {
        mRequest = request;
        mCharacteristic.setValue(request.getBytes(StandardCharsets.UTF_8));
        mGatt.writeCharacteristic(mCharacteristic);
    }
}

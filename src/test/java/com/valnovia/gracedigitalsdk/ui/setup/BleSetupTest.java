package com.valnovia.gracedigitalsdk.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.valnovia.gracedigitalsdk.Host;
import com.valnovia.gracedigitalsdk.ui.setup.ble.ScannerBle;
import com.valnovia.gracedigitalsdk.ui.setup.ble.SetterBle;
import com.valnovia.gracedigitalsdk.ui.setup.device.IDevice;
import com.valnovia.standin.StandInSetupApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 7, job 3: finding unconfigured speakers over BLE and setting one up over GATT. */
@RunWith(RobolectricTestRunner.class)
public class BleSetupTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final BluetoothAdapter adapter =
            ((BluetoothManager) Host.context().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

    /** An advertisement (flags, complete list of 128-bit service UUIDs) offering the setup service. */
    private static ScanRecord setupAdvertisement() throws Exception {
        ByteBuffer adv = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        adv.put(new byte[] {2, 1, 6, 17, 7}).putLong(SetterBle.SERVICE_UUID.getLeastSignificantBits())
                .putLong(SetterBle.SERVICE_UUID.getMostSignificantBits());
        return (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, adv.array());
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private ActivityController<SetupActivity> startSetup(String address) {
        Intent intent = new Intent(Host.context(), SetupActivity.class)
                .putExtra(SetupActivity.EXTRAS_SETUP_METHOD, SetupMethod.BLE)
                .putExtra(SetupActivity.EXTRAS_DEVICE_NAME, "Kitchen")
                .putExtra(SetupActivity.EXTRAS_DEVICE_ADDRESS, address);
        return Robolectric.buildActivity(SetupActivity.class, intent).setup();
    }

    @Test
    public void scannerReportsSpeakersAdvertisingTheSetupService() throws Exception {
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice speaker = adapter.getRemoteDevice(ADDRESS);
        shadowOf(speaker).setName("Kitchen");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(speaker, setupAdvertisement(), -50, 0));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:66"), null, -60, 0));
        List<String> log = new ArrayList<>();
        ScannerBle scanner = new ScannerBle(new Scanner.DeviceFoundListener() {
            @Override
            public void onDeviceFound(IDevice device) {
                log.add(device.getName() + " " + device.getAddress() + " " + device.getStatus());
            }

            @Override
            public void onScanFinished() {
                log.add("finished");
            }
        }, adapter);
        scanner.scan(true);
        assertTrue(scanner.isScanning());
        // the scan stops by itself after its period
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(scanner.isScanning());
        assertEquals(Arrays.asList("Kitchen " + ADDRESS + " WIFI_NOT_SETUP", "finished"), log);
    }

    @Test
    public void setupOverGattSendsTheChosenNetwork() throws Exception {
        // the speaker's GATT side: the setup service with its characteristic, answered by its web API
        StandInSetupApi api = SoftApSetupTest.api();
        BluetoothGattService service = new BluetoothGattService(SetterBle.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(SetterBle.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(ch);
        BluetoothDevice speaker = adapter.getRemoteDevice(ADDRESS);
        shadowOf(speaker).setGattConnectionInterceptor(g -> {
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(ch);
        });

        ActivityController<SetupActivity> setup = startSetup(ADDRESS);
        BluetoothGatt gatt = shadowOf(speaker).getBluetoothGatts().get(0);
        ShadowBluetoothGatt peer = shadowOf(gatt);
        peer.notifyConnection(ADDRESS);
        // the speaker scans when set up over BLE; the app asks for the list only
        api.handle("/api/setData?path=network:scan&role=activate&value={\"type\":\"bool_\",\"bool_\":true}");
        String request = text(peer.getLatestWrittenBytes());
        assertTrue(request, request.startsWith("/api/getRows?path=network:scan_results&"));
        peer.getGattCallback().onCharacteristicChanged(gatt, ch, api.handle(request).getBytes(StandardCharsets.UTF_8));
        Host.idle();

        List<TextView> rows = SoftApSetupTest.rows(setup.get());
        assertEquals(2, rows.size());
        assertEquals("Guest", rows.get(1).getText().toString());
        SoftApSetupTest.choose(rows.get(1), "guest pass", DialogInterface.BUTTON_POSITIVE);
        request = text(peer.getLatestWrittenBytes());
        assertFalse(setup.get().isFinishing());
        peer.getGattCallback().onCharacteristicChanged(gatt, ch, api.handle(request).getBytes(StandardCharsets.UTF_8));
        Host.idle();

        assertTrue(setup.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup.get()).getResultCode());
        JSONObject wireless = api.getProfile().getJSONObject("networkProfile").getJSONObject("wireless");
        assertEquals("Guest", wireless.getString("ssid"));
        assertEquals("aa:bb:cc:dd:ee:02", wireless.getString("bssid"));
        assertEquals("guest pass", wireless.getString("key"));
        setup.pause();
        assertTrue(peer.isClosed());
    }

    @Test
    public void failedConnectionOrMissingSetupServiceCancels() {
        ActivityController<SetupActivity> setup = startSetup(ADDRESS);
        shadowOf(adapter.getRemoteDevice(ADDRESS)).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        Host.idle();
        assertTrue(setup.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setup.get()).getResultCode());

        // connected, but the device offers no setup service
        String other = "00:11:22:33:44:77";
        setup = startSetup(other);
        shadowOf(shadowOf(adapter.getRemoteDevice(other)).getBluetoothGatts().get(0)).notifyConnection(other);
        Host.idle();
        assertTrue(setup.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setup.get()).getResultCode());
    }
}

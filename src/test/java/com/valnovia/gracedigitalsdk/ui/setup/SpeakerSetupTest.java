/*
 * Tests setting up a new speaker, from the launcher's setup button through ScanActivity to
 * SetupActivity, over Bluetooth LE and over the speaker's own Wi-Fi access point. openSetupList
 * answers the location prompt and, where the phone has BLE, the Bluetooth prompt, then
 * re-announces the known speakers until the new one is listed beside them. tapNewSpeaker opens
 * SetupActivity from the list's intent, choose picks a network and types its password, and
 * backToList hands the result back. In the BLE test, written GATT requests go to the
 * StandInSetupApi and its replies come back on another thread. In the soft-AP test, the phone's
 * Wi-Fi state is faked and the same API is served on the network.
 */
package com.valnovia.gracedigitalsdk.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valnovia.gracedigitalsdk.Host;
import com.valnovia.gracedigitalsdk.MainActivity;
import com.valnovia.gracedigitalsdk.R;
import com.valnovia.gracedigitalsdk.helper.DeviceContainer;
import com.valnovia.gracedigitalsdk.ui.setup.ble.SetterBle;
import com.valnovia.standin.StandInSetupApi;
import com.valnovia.standin.StandInSpeaker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Setting a speaker up over BLE and over soft AP, from the launcher's setup button on. */
@RunWith(RobolectricTestRunner.class)
public class SpeakerSetupTest {
    /**
     * Both system services come from Host's context and are shaped per test through their
     * Robolectric shadows.
     */
    private final WifiManager wifi = (WifiManager) Host.context().getSystemService(Context.WIFI_SERVICE);
    private final BluetoothAdapter adapter =
            ((BluetoothManager) Host.context().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    /** The new speaker's setup web API, listing two networks. */
    private final StandInSetupApi api = new StandInSetupApi(80, new StandInSetupApi.Network("Home", "aa:bb:cc:dd:ee:01", "wpa_psk", -40, 2412),
            new StandInSetupApi.Network("Guest", "aa:bb:cc:dd:ee:02", "none", -70, 5180));
    private ActivityController<ScanActivity> scan;
    /**
     * Reset to null by backToList, so tearDown does not destroy a screen twice.
     */
    private ActivityController<SetupActivity> setup;
    /** What the app threw on the speaker's thread, as on a phone's binder thread. */
    private volatile RuntimeException thrown;

    @After
    public void tearDown() throws Exception {
        // Only a setup screen that backToList did not already close needs destroying.
        if (setup != null)
            setup.pause().stop().destroy();
        StandInSpeaker.stopAll();
        DeviceContainer.instance().clearAll();
    }

    /**
     * Polls seconds × 20 times at 50 ms, so a value of 30 gives 600 polls, about 30 s.
     */
    private static void await(int seconds, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            Host.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Launcher -> setup button -> the setup list; the user allows location (the app explains first,
     * unless the user denied it before)
     * and, with BLE, turns Bluetooth on when asked; the network answers the list's discovery refresh.
     */
    private void openSetupList(StandInSpeaker... speakers) throws InterruptedException {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.wifi(true);
        Host.announce(speakers);
        main.get().findViewById(R.id.setupButton).performClick();
        main.pause();
        scan = Robolectric.buildActivity(ScanActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        // When no rationale is due, the app's own explanation dialog is up and its OK is pressed;
        // the soft-AP test sets the rationale to true, which skips this step.
        if (!scan.get().shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION))
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // the system's permission dialog
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(scan.get()).getNextStartedActivityForResult().intent.getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(scan.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
        // Pause, grant, deliver the result, then resume: the same order as when the system dialog
        // covers and uncovers the list.
        scan.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        scan.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        scan.resume();
        // With BLE, the list next asks for Bluetooth; the test turns the adapter on before
        // answering RESULT_OK.
        if (Host.context().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Intent bluetooth = shadowOf(scan.get()).getNextStartedActivityForResult().intent;
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, bluetooth.getAction());
            scan.pause();
            shadowOf(adapter).setEnabled(true);
            shadowOf(scan.get()).receiveResult(bluetooth, Activity.RESULT_OK, null);
            scan.resume();
        }
        // until the known speakers are listed beside the one new speaker
        for (int i = 0; i < 20 && scan.get().getListAdapter().getCount() < speakers.length + 1; i++) {
            Host.announce(speakers);
            Thread.sleep(50);
            Host.idle();
        }
    }

    /** The setup list's rows, each as "name address". */
    private List<String> listed() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < scan.get().getListAdapter().getCount(); i++) {
            View row = scan.get().getListAdapter().getView(i, null, scan.get().getListView());
            rows.add(((TextView) row.findViewById(R.id.device_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.device_address)).getText());
        }
        return rows;
    }

    /** Taps the first row (a new speaker) and starts the setup screen with the intent the list built. */
    private Intent tapNewSpeaker() {
        // Position 0 is the new speaker, as the rows asserted in both tests show.
        scan.get().getListView().performItemClick(null, 0, 0);
        Intent intent = shadowOf(scan.get()).getNextStartedActivityForResult().intent;
        scan.pause();
        // The list is paused before SetupActivity is built from the intent it started.
        setup = Robolectric.buildActivity(SetupActivity.class, intent).setup();
        return intent;
    }

    /** Back on the list with the setup screen's result. */
    private void backToList(Intent intent) {
        assertTrue(setup.get().isFinishing());
        // The setup screen's result code is handed to the list before that screen is destroyed and
        // the list resumed.
        shadowOf(scan.get()).receiveResult(intent, shadowOf(setup.get()).getResultCode(), null);
        setup.pause().stop().destroy();
        setup = null;
        scan.resume();
    }

    /** Lays out the setup screen's network list and returns its rows. */
    private List<TextView> networks() {
        // A RecyclerView creates no child rows until it is measured and laid out, so a fixed 480 ×
        // 800 pass is forced first.
        RecyclerView list = setup.get().findViewById(R.id.setupRecyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<TextView> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add((TextView) list.getChildAt(i));
        return rows;
    }

    /** Taps the network, types the password into the dialog and presses OK. */
    private void choose(String network, String password) {
        // Every row with matching text is clicked; the password dialog is then taken as the newest
        // dialog.
        for (TextView row : networks())
            if (row.getText().toString().equals(network))
                row.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        // OK submits the password; idling runs the reply handling before the caller waits on the
        // outcome.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void bleSetupListsEverySpeakerAndTakesTheNetworkAfterARefusedPassword() throws Exception {
        // Marks the phone as having BLE, which sends openSetupList down its Bluetooth branch.
        shadowOf(Host.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // the new speaker advertises the setup service; its GATT side answers with its web API
        BluetoothDevice speaker = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(speaker).setName("Patio");
        // 21 bytes: the 5-byte header plus the UUID's two 8-byte halves, written little-endian
        // with the least significant half first.
        ByteBuffer adv = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        adv.put(new byte[] {2, 1, 6, 17, 7}).putLong(SetterBle.SERVICE_UUID.getLeastSignificantBits())
                .putLong(SetterBle.SERVICE_UUID.getMostSignificantBits());
        // parseFromBytes is not public API, so it is reached through reflection.
        ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, adv.array());
        // The found device, its parsed record, a signal of -50 and a timestamp of 0.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new android.bluetooth.le.ScanResult(speaker, record, -50, 0));
        // the phone's Bluetooth is off, and no BLE scanning with it
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        // One primary service with a characteristic that can be written and can notify, the
        // channel the app talks over.
        BluetoothGattService service = new BluetoothGattService(SetterBle.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(SetterBle.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(ch);
        // Each GATT connection to this device is given the service and allowed notifications on
        // the characteristic.
        shadowOf(speaker).setGattConnectionInterceptor(g -> {
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(ch);
        });

        // Bedroom is created with false and Kitchen and Living with true; all three are listed as
        // known speakers.
        StandInSpeaker kitchen = new StandInSpeaker("Kitchen", "uuid-k", true);
        StandInSpeaker living = new StandInSpeaker("Living", "uuid-l", true);
        StandInSpeaker bedroom = new StandInSpeaker("Bedroom", "uuid-b", false);
        openSetupList(kitchen, living, bedroom);
        // the found speaker first, then the known ones, each at its own address
        List<String> rows = listed();
        // The found speaker comes first; the known ones are sorted before comparing, because their
        // order is not asserted.
        assertEquals("Patio 00:11:22:33:44:55", rows.remove(0));
        rows.sort(null);
        assertEquals(Arrays.asList("Bedroom " + bedroom.getAddress(), "Kitchen " + kitchen.getAddress(), "Living " + living.getAddress()), rows);

        Intent intent = tapNewSpeaker();
        // the speaker answers each written request over the air, from a thread of its own
        BluetoothGatt gatt = shadowOf(speaker).getBluetoothGatts().get(0);
        // The app's own callback is kept, so the wrapper can forward to it.
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        // Connection and discovery pass straight through; only writes are intercepted.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // The written request text goes to the API, and its reply is sent back as a
                // characteristic change rather than a write acknowledgement.
                byte[] reply = api.handle(new String(c.getValue(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                // The reply is delivered from a new thread, as a real radio would deliver it off
                // the main thread.
                new Thread(() -> {
                    try {
                        app.onCharacteristicChanged(g, c, reply);
                    } catch (RuntimeException e) {
                        // An exception on that thread would not fail the test by itself, so it is
                        // kept and checked at the end.
                        thrown = e;
                    }
                }).start();
            }
        });
        // Reports the connection, which starts service discovery and the app's first request.
        shadowOf(gatt).notifyConnection(speaker.getAddress());
        // Waits until both networks from the API appear as rows.
        await(5, () -> networks().size() == 2);

        // WPA-PSK takes 8 to 63 characters: the speaker refuses, the list stays for another try
        choose("Home", "short");
        // After the refusal, the dialog closes while the setup screen stays open and nothing is
        // stored.
        await(5, () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(setup.get().isFinishing());
        assertNull(api.getProfile());
        choose("Home", "s3cret-pass");
        // The valid password is accepted, and the screen finishes with RESULT_OK.
        await(5, () -> setup.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup.get()).getResultCode());
        // The stored profile carries the chosen network's BSSID and the exact key that was typed.
        JSONObject wireless = api.getProfile().getJSONObject("networkProfile").getJSONObject("wireless");
        assertEquals("aa:bb:cc:dd:ee:01", wireless.getString("bssid"));
        assertEquals("s3cret-pass", wireless.getString("key"));
        // Nothing may have been thrown on the reply threads.
        assertNull(thrown);
        backToList(intent);
    }

    /** The phone's Wi-Fi is on the network ssid, whose DHCP gateway is 127.0.0.1. */
    private void joined(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps the IPv4 address with its first octet in the lowest byte: 0x0100007f read
        // from low to high is 7f, 00, 00, 01.
        dhcp.gateway = 0x0100007f;
        shadowOf(wifi).setDhcpInfo(dhcp);
        ConnectivityManager cm = (ConnectivityManager) Host.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, set both as the active network and as the Wi-Fi entry.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(connected);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected);
        Host.wifi(true);
    }

    private static ScanResult ap(String ssid, String bssid) {
        ScanResult ap = new ScanResult();
        ap.SSID = ssid;
        ap.BSSID = bssid;
        return ap;
    }

    @Test
    public void softApSetupOnAPhoneWithoutBleCancelsWhenTheApIsNotJoinedAndSendsTheWholePassword() throws Exception {
        // No BLE, so openSetupList skips the Bluetooth prompt.
        shadowOf(Host.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // A due rationale makes openSetupList skip the app's explanation dialog.
        shadowOf(Host.context().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        // One ordinary AP and the speaker's soft AP; only the latter is listed as a new speaker.
        shadowOf(wifi).setScanResults(Arrays.asList(ap("Home", "aa:bb:cc:dd:ee:01"), ap("softap_patio", "02:00:00:00:00:01")));
        StandInSpeaker kitchen = new StandInSpeaker("Kitchen", "uuid-k", true);
        openSetupList(kitchen);
        // The soft AP is listed first with its BSSID, followed by the known speaker.
        assertEquals(Arrays.asList("softap_patio 02:00:00:00:00:01", "Kitchen " + kitchen.getAddress()), listed());

        // the phone leaves the Wi-Fi to join the speaker's AP, but never gets on it: after the reconnect attempts, setup ends
        Intent intent = tapNewSpeaker();
        // The tap adds the speaker's AP as a configured network; Wi-Fi configurations store the
        // SSID in quotes.
        assertEquals("\"softap_patio\"", wifi.getConfiguredNetworks().get(0).SSID);
        // Wi-Fi goes off and is never rejoined, so the setup screen must give up within 30 s and
        // cancel.
        Host.wifi(false);
        await(30, () -> setup.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setup.get()).getResultCode());
        backToList(intent);

        // The API is served only for the second attempt and is stopped in finally, even if an
        // assert fails.
        api.start();
        try {
            intent = tapNewSpeaker();
            // This time the phone reports being on the speaker's AP, which lets the setup screen
            // reach the API and list its networks.
            joined("softap_patio");
            await(5, () -> networks().size() == 2);
            choose("Home", "Birch#2024");
            await(5, () -> setup.get().isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(setup.get()).getResultCode());
            // The key must equal the typed password character for character.
            assertEquals("Birch#2024", api.getProfile().getJSONObject("networkProfile").getJSONObject("wireless").getString("key"));
            backToList(intent);
        } finally {
            api.stop();
        }
    }
}

package com.valnovia.gracedigitalsdk.ui.setup;

import static com.valnovia.gracedigitalsdk.ui.setup.LoginWithAmazonTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.valnovia.gracedigitalsdk.R;
import com.valnovia.gracedigitalsdk.ui.setup.device.IDevice;
import com.valnovia.gracedigitalsdk.ui.setup.softap.ScannerSoftAp;
import com.valnovia.standin.StandInSetupApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 7, jobs 1 and 2: finding speakers' soft APs and setting a speaker up through its AP. */
@RunWith(RobolectricTestRunner.class)
public class SoftApSetupTest {
    private final WifiManager wifi = (WifiManager) Host.context().getSystemService(Context.WIFI_SERVICE);
    private StandInSetupApi api;
    private ActivityController<SetupActivity> setup;

    @After
    public void tearDown() throws Exception {
        if (setup != null)
            setup.pause().stop().destroy();
        if (api != null)
            api.stop();
    }

    /** The speaker's setup web API, listing two networks. */
    static StandInSetupApi api() {
        return new StandInSetupApi(80, new StandInSetupApi.Network("Home", "aa:bb:cc:dd:ee:01", "wpa_psk", -40, 2412),
                new StandInSetupApi.Network("Guest", "aa:bb:cc:dd:ee:02", "none", -70, 5180));
    }

    static ScanResult ap(String ssid, String bssid) {
        ScanResult ap = new ScanResult();
        ap.SSID = ssid;
        ap.BSSID = bssid;
        return ap;
    }

    /** Host's part: the phone's Wi-Fi is on the network ssid, with the given DHCP gateway (0: no DHCP info). */
    private void joined(String ssid, int gateway) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = gateway;
        shadowOf(wifi).setDhcpInfo(gateway == 0 ? null : dhcp);
        ConnectivityManager cm = (ConnectivityManager) Host.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(connected);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected);
        // marks the active network as Wi-Fi and sends CONNECTIVITY_ACTION
        Host.wifi(true);
    }

    private ActivityController<SetupActivity> startSetup(ScanResult ap) {
        Intent intent = new Intent(Host.context(), SetupActivity.class)
                .putExtra(SetupActivity.EXTRAS_SETUP_METHOD, SetupMethod.WIFI)
                .putExtra(SetupActivity.EXTRAS_AP, ap);
        return setup = Robolectric.buildActivity(SetupActivity.class, intent).setup();
    }

    /** Lays out the network list and returns its rows. */
    static List<TextView> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.setupRecyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<TextView> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add((TextView) list.getChildAt(i));
        return rows;
    }

    /** Taps the row, checks the password dialog, types the password and presses the button. */
    static void choose(TextView row, String password, int button) {
        row.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText(password);
        dialog.getButton(button).performClick();
        Host.idle();
    }

    @Test
    public void scannerReportsOnlySoftAps() {
        shadowOf(wifi).setScanResults(Arrays.asList(ap("softap_kitchen", "02:00:00:00:00:01"), ap("Home", "aa:bb:cc:dd:ee:01"),
                ap("Hall softap_2", "02:00:00:00:00:02"), ap("SoftAP_3", "02:00:00:00:00:03"), ap("softap-4", "02:00:00:00:00:04")));
        List<String> found = new ArrayList<>();
        ScannerSoftAp scanner = new ScannerSoftAp(new Scanner.DeviceFoundListener() {
            @Override
            public void onDeviceFound(IDevice device) {
                found.add(device.getName() + " " + device.getAddress() + " " + device.getStatus());
            }

            @Override
            public void onScanFinished() {
            }
        }, Host.context());
        scanner.scan(true);
        Host.idle();
        assertEquals(Arrays.asList("softap_kitchen 02:00:00:00:00:01 WIFI_NOT_SETUP", "Hall softap_2 02:00:00:00:00:02 WIFI_NOT_SETUP"), found);
    }

    @Test
    public void setupThroughTheSoftApSendsTheChosenNetwork() throws Exception {
        api = api();
        api.start();
        startSetup(ap("softap_kitchen", "02:00:00:00:00:01"));
        // the app added the speaker's open AP to the phone's networks and joins it
        assertEquals("\"softap_kitchen\"", wifi.getConfiguredNetworks().get(0).SSID);
        joined("softap_kitchen", 0x0100007f);

        await(() -> rows(setup.get()).size() == 2);
        List<TextView> rows = rows(setup.get());
        assertEquals("Home", rows.get(0).getText().toString());
        assertEquals("Guest", rows.get(1).getText().toString());

        // Cancel sends nothing
        choose(rows.get(0), "wrong", DialogInterface.BUTTON_NEGATIVE);
        Thread.sleep(700);
        Host.idle();
        assertNull(api.getProfile());
        assertFalse(setup.get().isFinishing());

        choose(rows.get(0), "s3cret-pass", DialogInterface.BUTTON_POSITIVE);
        await(() -> setup.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup.get()).getResultCode());
        JSONObject profile = api.getProfile().getJSONObject("networkProfile");
        assertEquals("wireless", profile.getString("type"));
        JSONObject wireless = profile.getJSONObject("wireless");
        assertEquals("Home", wireless.getString("ssid"));
        assertEquals("aa:bb:cc:dd:ee:01", wireless.getString("bssid"));
        assertEquals("s3cret-pass", wireless.getString("key"));
        assertEquals("wpa_psk", wireless.getString("encryption"));
    }

    @Test
    public void otherNetworksAreIgnoredAndNoGatewayCancels() {
        startSetup(ap("softap_kitchen", "02:00:00:00:00:01"));
        joined("Home", 0x0100007f);
        assertFalse(setup.get().isFinishing());

        joined("softap_kitchen", 0);
        assertTrue(setup.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setup.get()).getResultCode());
    }
}

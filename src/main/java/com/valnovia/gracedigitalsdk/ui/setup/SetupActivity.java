/*
 * Drives one device's Wi-Fi setup screen. It connects to the device through a Setter picked from
 * the launching Intent, either BLE or soft access point. It then asks the device for the Wi-Fi
 * networks it sees, lists them, and sends the network the user taps together with a typed
 * password. Setter callbacks move the screen through SetupStates via setSetupState, the one place
 * that redraws the menu, shows or hides the progress dialog, and sets the result and finishes.
 * Connecting starts only once the activity is resumed and the setter reports itself prepared, in
 * whichever order those two happen.
 */
package com.valnovia.gracedigitalsdk.ui.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.valnovia.gracedigitalsdk.R;
import com.valnovia.gracedigitalsdk.ui.StreamAlertDialogBuilder;
import com.valnovia.gracedigitalsdk.ui.setup.ble.SetterBle;
import com.valnovia.gracedigitalsdk.ui.setup.softap.SetterSoftAp;

import java.util.ArrayList;

public class SetupActivity extends Activity implements Setter.DeviceSetterListener {
    private static final String TAG = SetupActivity.class.getName();

    /**
     * Intent extra keys read in onCreate. The caller puts a SetupMethod under EXTRAS_SETUP_METHOD,
     * then either the device name and address for BLE, or a ScanResult under EXTRAS_AP for the
     * soft access point route.
     */
    public static final String EXTRAS_AP =
            "AP_SCAN_RESULT";
    public static final String EXTRAS_SETUP_METHOD =
            "SETUP_METHOD";
    public static final String EXTRAS_DEVICE_NAME =
            "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS =
            "DEVICE_ADDRESS";

    private SetupMethod mSetupMethod;

    private String mDeviceName;
    private String mDeviceAddress;
    private ScanResult mSoftAp;
    /**
     * True between onResume and onPause; together with mSetter.isPrepared() it decides when
     * connect() may run.
     */
    private boolean mResumed = false;
    private AlertDialog mDialog;

    private RecyclerView mWifiListView;
    private RecyclerView.LayoutManager mLayoutManager;
    private SetupWifiListAdapter mAdapter;

    /**
     * Backing list for the adapter. It must stay the same object the adapter holds, because clicks
     * index this list with the adapter's position.
     */
    private ArrayList<WifiDetails> mWifiList = new ArrayList<>();

    /**
     * Current setup step; change it only through setSetupState so the menu, progress dialog and
     * result stay in step with it.
     */
    private SetupStates mSetupState = SetupStates.disconnected;
    private Setter.WifiConnectionStatus mWifiState = Setter.WifiConnectionStatus.idle;

    private Setter mSetter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gatt_services_characteristics);

        final Intent intent = getIntent();

        mSetupMethod = (SetupMethod) intent.getSerializableExtra(SetupActivity.EXTRAS_SETUP_METHOD);

        if (mSetupMethod == SetupMethod.BLE) {
            mDeviceName = intent.getStringExtra(SetupActivity.EXTRAS_DEVICE_NAME);
            mDeviceAddress = intent.getStringExtra(SetupActivity.EXTRAS_DEVICE_ADDRESS);
            ((TextView) findViewById(R.id.device_address)).setText(mDeviceAddress);
            getActionBar().setTitle(mDeviceName);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            mSetter = new SetterBle(this, this);
        }
        else {
            // Any other method, including NONE, WIFI or a missing extra, lands here and needs a
            // ScanResult under EXTRAS_AP; its BSSID labels the screen and its SSID becomes the
            // title.
            mSoftAp = intent.getParcelableExtra(SetupActivity.EXTRAS_AP);
            ((TextView) findViewById(R.id.device_address)).setText(mSoftAp.BSSID);
            getActionBar().setTitle(mSoftAp.SSID);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            mSetter = new SetterSoftAp(this, this);
        }

        // Init RecyclerView
        mWifiListView = findViewById(R.id.setupRecyclerView);
        mWifiListView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mWifiListView.setLayoutManager(mLayoutManager);

        // Init Adapter
        mAdapter = new SetupWifiListAdapter(mWifiListClickListner, mWifiList);
        mWifiListView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mResumed = true;

        // If the setter is not prepared yet, onSetterPrepared calls connect() instead once it is.
        if(mSetter.isPrepared()) {
            connect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The setter is closed with false on every pause and with true on destroy; the next
        // onResume reconnects if the setter is prepared.
        mSetter.close(false);
        mResumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSetter.close(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setup_device_menu, menu);
        // Relies on SetupStates order: connecting, connected and fetchWifiList come before
        // waitingUserInput and show a spinner, while waitingUserInput and every later state show
        // the refresh button.
        if (mSetupState.compareTo(SetupStates.waitingUserInput) < 0) {
            // show progress bar
            menu.findItem(R.id.menu_refresh).setVisible(false);
            menu.findItem(R.id.menu_progress).setActionView(R.layout.actionbar_indeterminate_progress);
        } else {
            // show refresh button
            menu.findItem(R.id.menu_refresh).setVisible(true);
            menu.findItem(R.id.menu_progress).setActionView(null);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.menu_refresh) {
            // Refresh is honoured only while the user is choosing a network; fetchWifiList empties
            // the list before the device is asked again.
            if (mSetupState == SetupStates.waitingUserInput){
                setSetupState(SetupStates.fetchWifiList);
                mSetter.fetchWifiList();
            }
        } else if (itemId == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back and Up both set RESULT_OK before the activity closes.
        finalizeSetup(true);
        super.onBackPressed();
    }

    /**
     * Declaration order matters, because onCreateOptionsMenu compares states with compareTo
     * against waitingUserInput; reordering or inserting constants changes which states show the
     * spinner.
     */
    enum SetupStates {
        connecting,
        connected,
        fetchWifiList,
        waitingUserInput,
        settingWifi,
        disconnected,
        finished,
    }

    private final SetupWifiListAdapter.ListItemClickListener mWifiListClickListner =
            new SetupWifiListAdapter.ListItemClickListener() {
                @Override
                public void clickItem(int clickedItemIndex, int viewId) {
                    // clickedItemIndex is the adapter position, which matches mWifiList only
                    // because both hold the same list.
                    final WifiDetails wifi = mWifiList.get(clickedItemIndex);
                    final StreamAlertDialogBuilder dialogBuilder = new StreamAlertDialogBuilder(SetupActivity.this);
                    dialogBuilder.setTitle(R.string.title_setup);
                    dialogBuilder.setMessage(R.string.enter_wifi_password);
                    dialogBuilder.setEditText("");
                    dialogBuilder.setPasswordMode(true);
                    dialogBuilder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            // Sends the chosen network and typed password, then shows the progress
                            // dialog through settingWifi until onWifiStatusChanged reports back;
                            // Cancel leaves the state at waitingUserInput.
                            mSetter.setWifi(wifi, dialogBuilder.getEditTextValue().toString());
                            dialog.dismiss();
                            setSetupState(SetupStates.settingWifi);
                        }
                    });
                    dialogBuilder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.show();
                }
            };

    @Override
    public void onSetterPrepared() {
        // Counterpart of onResume: whichever of the two events arrives last starts the connection.
        if(mResumed){
            connect();
        }
    }

    @Override
    public void onDeviceConnected(boolean connected) {
        if(connected) {
            // Success goes straight to fetching the list; failure reaches disconnected, which
            // cancels and closes the screen.
            setSetupState(SetupStates.connected);
            // Device connection was successful, go and fetch wifi list
            mSetter.fetchWifiList();
        } else {
            setSetupState(SetupStates.disconnected);
        }
    }

    @Override
    public void onWifiListFetched(boolean fetchSucceeded, ArrayList<WifiDetails> wifiList) {
        if(fetchSucceeded) {
            setSetupState(SetupStates.waitingUserInput);
            // The setter's list replaces the field and is handed to the adapter, so both keep
            // pointing at the same object.
            mWifiList = wifiList;
            mAdapter.setWifiList(mWifiList);
            mAdapter.notifyDataSetChanged();
        }
        else {
            setSetupState(SetupStates.disconnected);
        }
    }

    @Override
    public void onWifiStatusChanged(Setter.WifiConnectionStatus status) {
        switch(status) {
            case connected:
                setSetupState(SetupStates.finished);
                break;

            case connecting:
                setSetupState(SetupStates.settingWifi);
                break;

            // A wrong password, an unknown network or a JSON error returns to waitingUserInput,
            // which dismisses the progress dialog so the user can pick again; any other status,
            // such as idle, is ignored.
            case password_not_correct:
            case network_not_found:
            case json_error:
                Log.e(TAG, "Error occurred while trying to connect to WiFi");
                setSetupState(SetupStates.waitingUserInput);
                break;

            default:
                break;
        }
    }

    private void connect(){
        boolean result;
        if (mSetupMethod == SetupMethod.BLE) {
            // BLE connects by address, the soft AP route by ScanResult. A false return is treated
            // like a lost connection and closes the screen via disconnected.
            result = mSetter.connect(mDeviceAddress);
        } else {
            result = mSetter.connect(mSoftAp);
        }
        if(result) {
            setSetupState(SetupStates.connecting);
        } else {
            setSetupState(SetupStates.disconnected);
        }
    }

    private void setSetupState(SetupStates setupState){
        boolean updateOptionsMenu = false;
        boolean showDialog;
        // Compared before assigning so the menu is redrawn only on a real change; for example,
        // going from fetchWifiList to waitingUserInput swaps the spinner for refresh.
        if(mSetupState != setupState){
            updateOptionsMenu = true;
        }

        mSetupState = setupState;
        switch (mSetupState){
            case connecting:
                showDialog = false;
                break;

            case connected:
                invalidateOptionsMenu();
                showDialog = false;
                break;

            case fetchWifiList:
                mAdapter.clearItems();
                mAdapter.notifyDataSetChanged();
                invalidateOptionsMenu();
                showDialog = false;
                break;

            case waitingUserInput:
                showDialog = false;
                break;

            case settingWifi:
                // Only settingWifi shows the progress dialog; every other state passes false,
                // which dismisses any open one.
                showDialog = true;
                break;

            case finished:
                // finalizeSetup runs before finish so the caller receives RESULT_OK; disconnected
                // below does the same with RESULT_CANCELED after detaching the list's adapter.
                finalizeSetup(true);
                finish();
                showDialog = false;
                break;

            case disconnected:
                invalidateOptionsMenu();
                clearUI();
                finalizeSetup(false);
                finish();
                showDialog = false;
                break;

            default:
                finalizeSetup(false);
                showDialog = false;
                Log.e(TAG, "BUG: Tried to set unkown state! Please implement!");
                break;
        }

        if(updateOptionsMenu){
            invalidateOptionsMenu();
        }

        showProgressDialog(showDialog);
    }

    private void clearUI() {
        mWifiListView.setAdapter(null);
    }

    private void finalizeSetup(boolean success) {
        int result;
        if(success) {
            result = RESULT_OK;
        } else {
            result = RESULT_CANCELED;
        }
        setResult(result);
    }

    private void showProgressDialog(final boolean show){
        // runOnUiThread runs the block at once when already on the UI thread and posts it there
        // otherwise, so dialog changes always happen on that thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(show) {
                    // A new dialog is built only when none is showing, so repeated settingWifi
                    // updates, such as several connecting statuses, don't stack dialogs. Its
                    // Cancel only hides the dialog; setup keeps going.
                    if(mDialog == null || !mDialog.isShowing()) {
                        final StreamAlertDialogBuilder builder = new StreamAlertDialogBuilder(SetupActivity.this);
                        builder.removeTitle();
                        builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mDialog.dismiss();
                            }
                        });
                        builder.setMessage("Loading...");
                        builder.setCancelable(false);
                        mDialog = builder.create();
                        mDialog.show();
                    }
                } else{
                    if(mDialog != null) {
                        mDialog.dismiss();
                    }
                }
            }
        });
    }
}

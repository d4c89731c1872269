/*
 * Shows the streaming devices found on the network as a list and opens a tapped device for content
 * browsing. onCreate builds the adapter over _deviceManagers and starts discovery. onResume
 * connects devices, attaches device callbacks and local broadcast receivers, and schedules a task
 * that refreshes discovery and pings devices. The DeviceContainer observer callback
 * onDeviceListChanged copies the container's sorted, grouped list into _deviceManagers on the UI
 * thread. A tap shows a loading dialog, sets _openDeviceRunning and asks the device whether it can
 * connect; the connection callbacks then connect, start ContentBrowseActivity or report the
 * failure.
 */
package com.valnovia.gracedigitalsdk.ui.devicebrowsing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valnovia.gracedigitalsdk.R;
import com.valnovia.gracedigitalsdk.StreamControlApp;
import com.valnovia.gracedigitalsdk.data.DeviceRowEntry;
import com.valnovia.gracedigitalsdk.discovery.Discovery;
import com.valnovia.gracedigitalsdk.helper.DeviceContainer;
import com.valnovia.gracedigitalsdk.helper.DeviceManager;
import com.valnovia.gracedigitalsdk.helper.StreamControlWifiManager;
import com.valnovia.gracedigitalsdk.ui.StreamAlertDialogBuilder;
import com.valnovia.gracedigitalsdk.ui.contentbrowsing.ContentBrowseActivity;
import com.valnovia.gracedigitalsdk.ui.setup.ScanActivity;
import com.valnovia.remotebrowser.Alert;
import com.valnovia.remotebrowser.ContextMenu;
import com.valnovia.remotebrowser.Message;
import com.valnovia.remotebrowser.StandbyState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Receives events from the device container, from each device manager's connection and utility
 * callbacks, from Wi-Fi state changes and from the adapter's receiver registration hook, and
 * listens for the loading dialog's dismissal.
 */
public class DeviceOverviewFragment extends ListFragment implements
        DeviceContainer.DeviceEvents,
        DeviceManager.DeviceManagerConnectionCallback,
        DeviceManager.DeviceManagerUtilsCallback,
        StreamControlWifiManager.StreamControlWifiManagerCallback,
        DeviceOverviewAdapter.RegisterReceiverCallback,
        DialogInterface.OnDismissListener
{
    private static final String TAG = "DeviceOverviewFragment";
    private TextView _emptyView;
    private DeviceOverviewAdapter _adapterDevices;
    private ProgressDialog progressDialog;
    private Discovery _discovery;
    /**
     * Replaced by a new executor on each startRefreshTask; stopRefreshTask shuts the current one
     * down.
     */
    private ScheduledExecutorService _scheduledRefresh;
    private final boolean activeGrouping = true;
    /**
     * Backing list of the adapter. Its contents are replaced only inside UI-thread runnables, in
     * updateDeviceList and clearDeviceList.
     */
    private List<DeviceManager> _deviceManagers = new ArrayList<DeviceManager>();
    /**
     * True from the moment a list copy is queued for the UI thread until the copy is applied;
     * updateDeviceList drops calls and long clicks are refused while it is set.
     */
    private boolean _mergeDevicesRunning = false;
    /**
     * True from a row tap or Retry until the connection outcome arrives. While set, taps and long
     * clicks are ignored, the refresh task skips its work, and dismissing the loading dialog
     * counts as a cancel.
     */
    private boolean _openDeviceRunning = false;
    /**
     * Set when ContentBrowseActivity or ScanActivity is launched, so onPause keeps the device
     * connections and onResume skips connectAll once before clearing it.
     */
    private boolean _contentBrowseStarted = false;
    /**
     * Set on Wi-Fi reconnect; the next refresh task run restarts discovery instead of refreshing
     * it and clears the flag.
     */
    private boolean _wifichanged = false;
    private AlertDialog.Builder _dialogBuilder;
    /**
     * Set when the user cancels the loading dialog, so onConnectionNotAvailable skips its
     * no-response toast once and clears the flag again.
     */
    private boolean _progressDialogCanceled = false;

    /**
     * Device the user tapped; tryToConnect, connectToDevice and the connection callbacks all work
     * on it.
     */
    private DeviceManager _deviceSelected;

    /**
     * Subscribes to Wi-Fi changes for the fragment's whole life, and onDestroy unsubscribes.
     * Because the instance is retained, the subscription survives activity recreation.
     */
    public DeviceOverviewFragment() {
        StreamControlWifiManager.instance().subscribeCallback(this);
    }

    /**
     * Schedules _refreshTask only while Wi-Fi is connected. The first run comes after the given
     * delay and each later run 30 seconds after the previous one ends; for example,
     * refreshDeviceList(2) runs it at about 2 s, then about 32 s plus the first run's duration.
     */
    public void startRefreshTask(int seconds) {
        if (StreamControlWifiManager.instance().isConnected())
        {
            _scheduledRefresh = Executors.newSingleThreadScheduledExecutor();
            _scheduledRefresh.scheduleWithFixedDelay(_refreshTask, seconds, 30, TimeUnit.SECONDS);
        }
    }

    public void stopRefreshTask() {
        if (_scheduledRefresh != null) {
            // shutdownNow cancels pending runs and interrupts a run in progress.
            _scheduledRefresh.shutdownNow();
        }
        if (_discovery.isRunning())
            _discovery.stopDiscovery();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.d(TAG, "onCreate");

        setHasOptionsMenu(true);

        // Discovery is a shared singleton, so starting or stopping it here affects every user of
        // it.
        _discovery = Discovery.instance();

        // create device adapter
        _adapterDevices = new DeviceOverviewAdapter(getActivity(), R.id.deviceoverview_fragment, _deviceManagers, this);

        // permitAll turns off every StrictMode check for the thread calling onCreate, the main
        // thread, so work done there on the devices is not flagged.
        StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(tp);

        setListAdapter(_adapterDevices);

        _discovery.startDiscovery();
        // A retained instance keeps the adapter, the device list and the flags across activity
        // recreation, so onCreate and its discovery start are not repeated on rotation.
        setRetainInstance(true);
    }

    @Override
    public void onPause()
    {
        // Leaving for content or setup keeps the connections open, so the next screen can use the
        // current device.
        if (!_contentBrowseStarted)
            // only disconnect from devices if the user has not navigated in content
            DeviceContainer.instance().disconnectAll();

        // Everything registered in onResume is released here, so a paused fragment gets no
        // refresh, broadcast or device callbacks.
        stopRefreshTask();
        unregisterReceivers();
        unregisterDeviceEvents();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!_contentBrowseStarted)
            // only connect with devices if the user has not navigated in content
            DeviceContainer.instance().connectAll();

        // Cleared so that the next pause, unless another screen is launched, disconnects normally.
        _contentBrowseStarted = false;
        // The setup button belongs to the activity layout, so it is bound again on each resume,
        // also when a retained fragment is attached to a new activity.
        getActivity().findViewById(R.id.setupButton).setOnClickListener(_setupOnClickListener);

        Log.d(TAG, "onResume");
        registerDeviceEvents();
        registerReceivers();
        // The first refresh comes two seconds after resuming, then every 30 seconds.
        refreshDeviceList(2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        StreamControlWifiManager.instance().unsubscribeCallback(this);
        dismissProgressDialog();
    }

    /**
     * Detaches the receivers and device callbacks before the container is emptied, while getAll
     * still returns the devices. The container and list are cleared on the UI thread, where the
     * adapter reads them; without an attached activity nothing is cleared.
     */
    private void clearDeviceList() {
        unregisterReceivers();
        unregisterDeviceEvents();
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DeviceContainer.instance().clearAll();
                    _deviceManagers.clear();
                    _adapterDevices.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Called on return from ContentBrowseActivity, request code 1. A canceled result leaves the
     * list as it is; any other result rebuilds it from the container.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        dismissProgressDialog();

        if (DeviceContainer.instance().getCurrentDevice() != null)
            DeviceContainer.instance().getCurrentDevice().showSubscribers();

        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        updateDeviceList();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stream_list_view, container, false);
        _emptyView = view.findViewById(R.id.empty);
        // Phones use a smaller text for the empty-list message than tablets.
        if (!StreamControlApp.isTabletMode())
            _emptyView.setTextSize(14.0f);
        _emptyView.setText(R.string.device_scanning);
        // Turns e-mail addresses in the scanning text into tappable links.
        Linkify.addLinks(_emptyView, Linkify.EMAIL_ADDRESSES);
        final RelativeLayout footer = view.findViewById(R.id.footer);
        footer.setVisibility(View.VISIBLE);
        final TextView version = view.findViewById(R.id.version);
        // The label keeps the version name up to the first '-', for example "2.3.1-beta" becomes
        // "V2.3.1". A name that starts with '-' has pos 0 and is shown whole, and a null or empty
        // name leaves the label as the layout defines it.
        try {
            final String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            if (versionName != null && !versionName.isEmpty()) {
                int pos = versionName.indexOf('-');
                if (pos > 0)
                    version.setText("V" + versionName.substring(0, pos));
                else
                    version.setText("V" + versionName);
                version.setVisibility(View.VISIBLE);
            }
        }
        catch (PackageManager.NameNotFoundException error) {
            Log.e(TAG, "App version not found.");
            version.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onViewCreated(final View v, final Bundle savedInstanceState) {
        // While the list is empty, the scanning message is shown instead.
        getListView().setEmptyView(_emptyView);
        getListView().setEnabled(true);
        getListView().setHapticFeedbackEnabled(false);
        getListView().setFastScrollEnabled(false);
        getListView().setOnItemClickListener(_listItemClickListener);
        getListView().setOnItemLongClickListener(_listItemLongClickListener);

        super.onViewCreated(v, savedInstanceState);
    }

    /**
     * Connect with the selected device
     */
    public void tryToConnect() {
        _deviceSelected.setConnectionCallback(this);
        _deviceSelected.isAvailableForConnect();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.device_overview_menu, menu);
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_mute_all) {
            muteAllDevices();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Marks content browsing as started, so the pause caused by ScanActivity keeps the device
     * connections; onResume clears the flag again.
     */
    private View.OnClickListener _setupOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _contentBrowseStarted = true;
            Intent scanIntent = new Intent(getActivity().getApplicationContext(), ScanActivity.class);
            startActivity(scanIntent);
        }
    };

    /**
     * Makes this fragment the container's observer and restarts the schedule with a new first
     * delay; for example, 0 from onConnectionNotAvailable refreshes at once, then every 30
     * seconds.
     */
    public void refreshDeviceList(int seconds) {
        DeviceContainer.instance().setObserver(this);
        stopRefreshTask();
        startRefreshTask(seconds);
    }

    public void muteAllDevices() {
        // setMute runs off the UI thread, on a copy of the list the UI thread may rebuild. The
        // adapter is refreshed on the UI thread after each device.
        final List<DeviceManager> devices = new ArrayList<DeviceManager>(_deviceManagers);
        new Thread(new Runnable() {
            public void run() {
                // Each device is muted on the device, then told locally of the change, and a
                // redraw is posted after each one, so rows update one by one.
                for (int i = 0; i < devices.size(); i++) {
                    devices.get(i).browser().setMute(true);
                    devices.get(i).onMuteChanged(true);
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            _adapterDevices.notifyDataSetChanged();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Builds the Wi-Fi error dialog in _dialogBuilder and shows it; No dismisses it.
     */
    private void showWifiDialog() {
        _dialogBuilder = new StreamAlertDialogBuilder(getActivity());
        _dialogBuilder.setTitle(R.string.title_wifi_error);
        _dialogBuilder.setMessage(getResources().getString(R.string.info_wifi_off) + "\n" + getResources().getString(R.string.info_turn_wifi_on));
        _dialogBuilder.setPositiveButton(getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        _dialogBuilder.setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        _dialogBuilder.show();
    }

    /**
     * Runs on the executor thread. It does nothing while the user drags a row or a device is being
     * opened, so the list doesn't change under those actions. Otherwise it restarts or refreshes
     * discovery and then pings every device in the container.
     */
    private Runnable _refreshTask = new Runnable() {
        @Override
        public void run() {
            if (!DeviceOverviewAdapter.isUserAction() && !_openDeviceRunning) {
                if (_wifichanged) {
                    Log.d(TAG, "wifi state changed, restarting discovery...");
                    _discovery.restartDiscovery();
                    _wifichanged = false;
                }
                else
                    _discovery.refreshDiscovery();
                DeviceContainer.instance().pingAll();
            }
        }
    };

    private AdapterView.OnItemClickListener _listItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // Ignores taps during an open and positions that lie past the end of the list.
            if (_openDeviceRunning || position >= _deviceManagers.size()) {
                Log.d(TAG, "onItemClick openDeviceRunning -> returning");
                return;
            }
            // receiver rows are not opened
            if (_adapterDevices.getItemViewType(position) == DeviceOverviewAdapter.TYPE_RECEIVER)
                return;

            // The loading dialog is shown before the flag is set, and both come before the connect
            // attempt, so a cancel from the dialog finds the open in progress.
            showProgressDialog(getResources().getString(R.string.info_loading));
            _deviceSelected = _deviceManagers.get(position);
            Log.d(TAG, "onItemClick IsConnected: " + _deviceSelected.isConnected());
            _openDeviceRunning = true;

            // A device in network standby is first told to go online, so that it can answer the
            // connect check.
            if (_deviceSelected.getStandbyState() == StandbyState.eStandbyStateNetworkStandby)
                // wake up device
                _deviceSelected.streamControlRemoteBrowserManager().setStandbyChanged(StandbyState.eStandbyStateOnline);

            tryToConnect();
        }
    };

    private AdapterView.OnItemLongClickListener _listItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // Refused while the list is being merged or a device is being opened, and for stale
            // positions.
            if (_mergeDevicesRunning || _openDeviceRunning || position >= _deviceManagers.size())
                return false;

            // Rows without a drag container can't be dragged, and returning false leaves the press
            // unconsumed.
            View dragContainer = view.findViewById(R.id.drag_container);
            if (dragContainer == null)
                return false;

            DeviceManager deviceManager = _deviceManagers.get(position);
            if (deviceManager == null)
                return false;

            for (DeviceManager child : deviceManager.getChildList())
                Log.d(TAG, "onItemLongClick entry child: " + child.getDeviceRowEntry().getName());

            // Only a single, ungrouped device that supports multiroom and is not a speaker system
            // can be dragged onto another. Its row is hidden while the adapter drags it. Otherwise
            // a toast says multiroom is not supported, and the press is still consumed.
            if (!deviceManager.hasChild() && deviceManager.getDeviceRowEntry().getMultiroomSupported() && !deviceManager.is_isSpeakerSystem()) {
                view.setVisibility(View.INVISIBLE);
                ((DeviceOverviewAdapter) getListAdapter()).startDrag(view, dragContainer);
                return true;
            }
            else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.info_nomultiroomsupport), Toast.LENGTH_SHORT).show();
                    }
                });
                return true;
            }
        }
    };

    /**
     * The guard stops a second launch when both connectToDevice and onConnectSuccess reach this.
     * Request code 1 brings the result back to onActivityResult.
     */
    private void startContentBrowseActivity(DeviceRowEntry deviceRowEntry) {
        if (_contentBrowseStarted)
            // already started
            return;

        _contentBrowseStarted = true;
        Intent intent = new Intent(getActivity().getApplicationContext(), ContentBrowseActivity.class);
        intent.putExtra("title", deviceRowEntry.getName());
        startActivityForResult(intent, 1);
    }

    /**
     * An already connected device opens at once. Otherwise connectAsync is started with
     * _openDeviceRunning still true, so that onConnectSuccess later opens the device or
     * onConnectFailed reports the failure.
     */
    private void connectToDevice() {
        Log.d(TAG, "connectToDevice, connected: " + _deviceSelected.isConnected());
        if (_deviceSelected.isConnected()) {
            _openDeviceRunning = false;
            DeviceContainer.instance().setCurrentDevice(_deviceSelected);
            startContentBrowseActivity(_deviceSelected.getDeviceRowEntry());
        } else {
            _deviceSelected.connectAsync();
        }
    }

    /**
     * Any previous dialog is dismissed first. The new one can't be canceled by Back or by a touch
     * outside, so its Cancel button is the only way out, and that dismissal reaches onDismiss.
     */
    private void showProgressDialog(final String text)
    {
        dismissProgressDialog();
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(text);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnDismissListener(DeviceOverviewFragment.this);
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                progressDialog.show();
            }
        });
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        Log.d(TAG, "ON DISMISS");
        if (_openDeviceRunning && _deviceSelected != null) {
            Log.d(TAG, "ON reseting connected device");
            _deviceSelected.reset(true);
            _openDeviceRunning = false;
            _progressDialogCanceled = true;
            onConnectionNotAvailable();
        }
    }

    /**
     * Does nothing when no dialog is showing; otherwise the dismissal is posted to the UI thread.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog.dismiss();
                }
            });
        }
    }

    //
    //
    // device manager connection callback methods
    //
    //

    @Override
    public void onConnectionAvailable() {
        // The device answered the availability check, so the connection can go ahead.
        Log.d(TAG, "device is alive");
        connectToDevice();
    }

    @Override
    public void onConnectionNotAvailable() {
        // Toasts are posted to the main looper because this callback may arrive on another thread.
        dismissProgressDialog();
        Log.d(TAG, "onConnectionNotAvailable: device is not responding " + _deviceSelected.getDeviceRowEntry().getName());
        // A dead device is removed from the container and reported. Any other device gets a
        // no-response toast, unless the user canceled, and an immediate refresh of discovery and
        // pings.
        if (_deviceSelected.isDead())
        {
            Log.d(TAG, "onConnectionNotAvailable: device is dead");
            DeviceContainer.instance().remove(_deviceSelected);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.info_device_dead), Toast.LENGTH_SHORT).show();
                }
            });
        }
        else {
            if (!_progressDialogCanceled)
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.info_device_noresponse), Toast.LENGTH_SHORT).show();
                    }
                });
            else
                _progressDialogCanceled = false;
            refreshDeviceList(0);
        }
        _openDeviceRunning = false;
    }

    /**
     * Only an open in progress leads to ContentBrowseActivity; connections finished for other
     * reasons, such as connectAll, are ignored here.
     */
    @Override
    public void onConnectSuccess() {
        Log.d(TAG, "onConnectSuccess");
        if (_openDeviceRunning) {
            dismissProgressDialog();
            _openDeviceRunning = false;
            DeviceContainer.instance().setCurrentDevice(_deviceSelected);
            startContentBrowseActivity(_deviceSelected.getDeviceRowEntry());
        }
    }

    @Override
    public void onConnectFailed() {
        Log.d(TAG, "onConnectFailed");
        dismissProgressDialog();
        _openDeviceRunning = false;
        // Builds the failure dialog on the UI thread and adds the device name when one is
        // selected.
        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                String deviceName = _deviceSelected != null ? " (" + _deviceSelected.getDeviceRowEntry().getName() + ")" : "";
                _dialogBuilder = new StreamAlertDialogBuilder(getActivity());
                _dialogBuilder.setTitle(R.string.title_connection_failed);
                _dialogBuilder.setMessage(getResources().getString(R.string.info_connection_failed) + deviceName);
                // Retry opens the device as a tap on its row does.
                _dialogBuilder.setPositiveButton(getResources().getString(R.string.action_retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showProgressDialog(getResources().getString(R.string.info_loading));
                        _openDeviceRunning = true;
                        tryToConnect();
                    }
                });
                _dialogBuilder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                _dialogBuilder.show();
            }
        });
        // Discovery is started again after a failed connection.
        _discovery.startDiscovery();
    }

    @Override
    public void onDisconnectSuccess() {

    }

    @Override
    public void onDisconnectFailed() {

    }

    @Override
    public void onClientDisconnected() {

    }

    /**
     * The sorted, grouped copy is built on the calling thread and swapped into the adapter's list
     * on the UI thread. Calls made while a swap is pending, or while the user is dragging, are
     * dropped and not queued.
     */
    private void updateDeviceList() {
        if (!_mergeDevicesRunning && !DeviceOverviewAdapter.isUserAction()) {
            _mergeDevicesRunning = true;
            final List<DeviceManager> sortedDevices = DeviceContainer.instance().toSortedGroupedList();
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    _deviceManagers.clear();
                    _deviceManagers.addAll(sortedDevices);
                    _adapterDevices.notifyDataSetChanged();
                    _mergeDevicesRunning = false;
                }
            });
        } else {
            Log.d(TAG, "mergeDevicesRunning, exiting");
            return;
        }
    }

    // DeviceContainer.DeviceEvents: a device was found, removed or its group changed
    @Override
    public void onDeviceListChanged() {
        // Events that arrive while no activity is attached are ignored.
        if (getActivity() == null)
            return;
        // Device callbacks are attached again so that newly found devices also report to this
        // fragment.
        registerDeviceEvents();
        updateDeviceList();
    }

    /**
     * Adds this fragment as a utility callback on every device now in the container.
     */
    public void registerDeviceEvents() {
        List<DeviceManager> deviceManagers = DeviceContainer.instance().getAll();
        Iterator<DeviceManager> iterator = deviceManagers.iterator();
        while (iterator.hasNext()) {
            final DeviceManager container = iterator.next();
            container.addManagerUtilsCallback(DeviceOverviewFragment.this);
        }
    }

    /**
     * Removes this fragment from every device now in the container; devices already gone from it
     * keep the callback.
     */
    public void unregisterDeviceEvents() {
        List<DeviceManager> deviceManagers = DeviceContainer.instance().getAll();
        Iterator<DeviceManager> iterator = deviceManagers.iterator();
        while (iterator.hasNext()) {
            final DeviceManager container = iterator.next();
            container.removeManagerUtilsCallback(DeviceOverviewFragment.this);
        }
    }

    /**
     * The action names must match the local broadcasts sent for device changes. Mute changes share
     * the volume receiver.
     */
    private final IntentFilter _receiveVolumeStatusChangedFilter = new IntentFilter("volumeStatus_changed");
    private final IntentFilter _receiveMuteChangedFilter = new IntentFilter("mute_changed");
    private final IntentFilter _receiveStandbyStateChangedFilter = new IntentFilter("standbyState_changed");
    private final IntentFilter _receivePlayStateChangedFilter = new IntentFilter("play_status_changed");

    @Override
    public void registerReceivers() {
        // Unregistering first keeps a receiver from being registered twice when this runs again,
        // as on Wi-Fi reconnect while resumed.
        unregisterReceivers();
        LocalBroadcastManager.getInstance(StreamControlApp.getAppContext()).registerReceiver(_receiveVolumeStatusChanged, _receiveVolumeStatusChangedFilter);
        // a mute change redraws the volume bar as a volume change does
        LocalBroadcastManager.getInstance(StreamControlApp.getAppContext()).registerReceiver(_receiveVolumeStatusChanged, _receiveMuteChangedFilter);
        LocalBroadcastManager.getInstance(StreamControlApp.getAppContext()).registerReceiver(_receiveStandbyStateChanged, _receiveStandbyStateChangedFilter);
        LocalBroadcastManager.getInstance(StreamControlApp.getAppContext()).registerReceiver(_receivePlayStateChanged, _receivePlayStateChangedFilter);
    }

    @Override
    public void unregisterReceivers() {
        // Unregistering the volume receiver removes it for both the volume and the mute filter.
        LocalBroadcastManager.getInstance(StreamControlApp.getAppContext()).unregisterReceiver(_receiveVolumeStatusChanged);
        LocalBroadcastManager.getInstance(StreamControlApp.getAppContext()).unregisterReceiver(_receiveStandbyStateChanged);
        LocalBroadcastManager.getInstance(StreamControlApp.getAppContext()).unregisterReceiver(_receivePlayStateChanged);
    }

    /**
     * Each receiver only redraws the rows; the adapter reads the new values from the device
     * managers.
     */
    private final BroadcastReceiver _receiveVolumeStatusChanged = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            _adapterDevices.notifyDataSetChanged();
        }
    };

    private final BroadcastReceiver _receiveStandbyStateChanged = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            _adapterDevices.notifyDataSetChanged();
        }
    };

    private final BroadcastReceiver _receivePlayStateChanged = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            _adapterDevices.notifyDataSetChanged();
        }
    };

    //
    //
    // device manager utils callback methods
    //
    //

    // DeviceManagerUtilsCallback, message received
    @Override
    public void onMessage(DeviceManager sender, Message msg) {
        // Logs the message, and a message with the id "Network Error" resets its sender.
        Log.d(TAG, "onMessage() Sender: " + sender.getDeviceRowEntry().getName());
        Log.d(TAG, "onMessage() Id: " + msg.get_messageId());
        Log.d(TAG, "onMessage() Caption: " + msg.get_captionText());
        Log.d(TAG, "onMessage() Message: " + msg.get_messageText());
        if (msg.get_messageId().equals("Network Error")) {
            sender.reset(true);
        }
    }

    // DeviceManagerUtilsCallback, close message received
    @Override
    public void onCloseMessage(DeviceManager sender) {

    }

    // DeviceManagerUtilsCallback, alert received
    @Override
    public void onAlert(DeviceManager sender, Alert alert) {
        // Alerts are only logged.
        Log.d(TAG, "onAlert() Sender: " + sender.getDeviceRowEntry().getName());
        Log.d(TAG, "onAlert() Id: " + alert.get_alertId());
        Log.d(TAG, "onAlert() Caption: " + alert.get_captionText());
    }

    // DeviceManagerUtilsCallback, shutdown received
    @Override
    public void onShutdown() {

    }

    // DeviceManagerUtilsCallback, ContextMenu received
    @Override
    public void onContextMenu(DeviceManager sender, ContextMenu contextMenu) {
        // Context menus are only logged, under the onAlert tag text.
        Log.d(TAG, "onAlert() Sender: " + sender.getDeviceRowEntry().getName());
        Log.d(TAG, "onAlert() Title: " + contextMenu.get_title());
        Log.d(TAG, "onAlert() Depth: " + contextMenu.get_depth());
        Log.d(TAG, "onAlert() numItems: " + contextMenu.get_numItems());
    }

    // DeviceManagerUtilsCallback, context menu view changed
    @Override
    public void onContextMenuViewChanged() {

    }

    @Override
    public void onWifiStateChanged(boolean connected) {
        // On reconnect, the flag makes the next refresh, one second later, restart discovery, and a
        // shown list takes the devices' reports again. On loss, refreshing stops and the list is
        // emptied.
        if (connected) {
            // A change of network invalidates the previous discovery, hence the restart on the
            // next run.
            _wifichanged = true;
            refreshDeviceList(1);
            // Receivers are attached only while resumed, because onPause detaches them and
            // onResume attaches them again.
            if (isResumed())
                registerReceivers();
        } else {
            stopRefreshTask();
            clearDeviceList();
        }
    }
}

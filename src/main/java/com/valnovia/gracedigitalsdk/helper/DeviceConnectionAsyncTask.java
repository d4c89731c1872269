/*
 * Runs one connect or disconnect call against a RemoteBrowser off the UI thread and reports the
 * outcome to a ConnectionCallback on the UI thread. doInBackground reads the address, port and
 * action strings, stores the action and the boolean result in fields, and onPostExecute reads
 * those fields to pick one of four callback methods. A null callback is tolerated by catching
 * NullPointerException around each call.
 */
package com.valnovia.gracedigitalsdk.helper;

import android.os.AsyncTask;
import android.util.Log;

import com.valnovia.remotebrowser.RemoteBrowser;

/**
 * An AsyncTask class which connects or disconnects the device from the RemoteBrowser in the background.
 * The parameters are the ip address, the port and the task ("connect", "disconnect" or "disconnectNoReset").
 * A callback reports whether the connection/disconnection was successful.
 */

public class DeviceConnectionAsyncTask extends AsyncTask<String, Void, Void> {
    private final String TAG = "DeviceConnectionAsyncTask";

    private RemoteBrowser _browser;
    private String _ipAddress;
    /**
     * Reset to false at the start of each doInBackground so a skipped or unrecognised action
     * reports failure.
     */
    private boolean _success = false;
    private String _connect;
    private ConnectionCallback _callback;

    /**
     * Default of 80, replaced by the parsed second argument before any connect call.
     */
    private int _port = 80;

    public DeviceConnectionAsyncTask(ConnectionCallback callback, RemoteBrowser browser){
        _callback = callback;
        _browser = browser;
    }

    @Override
    protected void onPreExecute(){
        Log.d(TAG, "onPreExecute()");
    }

    @Override
    protected Void doInBackground(String... strings) {
        boolean result = false;

        _success = false;
        _ipAddress = strings[0];

        try {
            _port = Integer.parseInt(strings[1]);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Cannot convert port number to integer: '" + strings[1] + "'");
            // Returning here leaves _connect null, so onPostExecute returns without invoking any
            // callback.
            return null;
        }


        // An action matching none of the three branches calls no browser method and leaves
        // _success false; for example "reconnect" still contains "connect", so onPostExecute
        // reports onConnectFailed.
        _connect = strings[2];
        if ("connect".equals(_connect)){
            result = _browser.connect(_ipAddress, _port);
            _success = result;
        } else if ("disconnect".equals(_connect)){
            result = _browser.disconnect(true, true);
            _success = result;
        } else if ("disconnectNoReset".equals(_connect)){
            result = _browser.disconnect(true, false);
            _success = result;
        }

        Log.d(TAG, "doInBackground: " + _connect + " result: " + result);

        return null;
    }

    /**
     * Lets callers report a connect failure directly through the same callback without running the
     * task.
     */
    public void callConnectFailed(){
        try{
            _callback.onConnectFailed();
        } catch (NullPointerException e){
            Log.d(TAG, "NullPointerException: Observer might be null");
        }
    }

    public void callDisconnectFailed(){
        try {
            _callback.onDisconnectFailed();
        } catch (NullPointerException e){
            Log.d(TAG, "NullPointerException: Observer might be null");
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        Log.d(TAG, "onPostExecute Task: " + _connect);
        Log.d(TAG, "onPostExecute Success: " + _success);

        // No task was read if the port could not be parsed
        if (_connect == null) {
            return;
        }

        // The "disconnect" check must come first because "disconnect" and "disconnectNoReset" also
        // contain "connect"; reversing the order would route disconnect results to the connect
        // callbacks.
        if (_connect.contains("disconnect")){
            if (_success){
                try {
                    _callback.onDisconnectSuccess();
                } catch (NullPointerException e){
                    Log.d(TAG, "NullPointerException: Observer might be null");
                }
            } else {
                try {
                    _callback.onDisconnectFailed();
                } catch (NullPointerException e){
                    Log.d(TAG, "NullPointerException: Observer might be null");
                }
            }
        } else if (_connect.contains("connect")){
            if (_success){
                try {
                    _callback.onConnectSuccess();
                } catch (NullPointerException e){
                    Log.d(TAG, "NullPointerException: Observer might be null");
                }
            } else {
                try {
                    _callback.onConnectFailed();
                } catch (NullPointerException e){
                    Log.d(TAG, "NullPointerException: Observer might be null");
                }
            }
        }
    }

    /**
     * Implemented by the caller; exactly one method is invoked per task run that reaches the
     * action checks.
     */
    public interface ConnectionCallback {
        void onConnectSuccess ();
        void onConnectFailed ();

        void onDisconnectSuccess ();
        void onDisconnectFailed ();
    }

}

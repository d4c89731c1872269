package com.valnovia.gracedigitalsdk.helper;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valnovia.gracedigitalsdk.StreamControlApp;

/**
 * Sends the local broadcasts that tell a {@link StreamControlBroadcastReceiver} which device changed.
 */
public class StreamControlBroadcaster {

    public static void broadcast(String action, String deviceUuid) {
        LocalBroadcastManager.getInstance(StreamControlApp.getAppContext())
                .sendBroadcast(new Intent(action).putExtra("deviceUuid", deviceUuid));
    }
}

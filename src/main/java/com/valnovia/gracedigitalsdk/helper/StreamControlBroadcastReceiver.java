package com.valnovia.gracedigitalsdk.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The StreamControlBroadcastReceiver is a {@link BroadcastReceiver} that ensures that only responses
 * received for the current device are processed further. See {@link StreamControlBroadcaster}
 */
public abstract class StreamControlBroadcastReceiver extends BroadcastReceiver {

    /**
     * Implemented method from {@link BroadcastReceiver}.
     * Checks if the device requested is the current one, then invokes {@link #onReceiveFinished(Intent)}
     * @param context the context in which the receiver is running
     * @param intent the received intent, carrying the device uuid
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // getExtras() returns null for an intent without extras, so every broadcast must carry
        // them.
        String deviceUuid = intent.getExtras().getString("deviceUuid");
        // Only react if the device uuid is the current device
        if (DeviceContainer.instance().isCurrentDevice(deviceUuid)){
            // Subclasses never see intents for any device but the current one; those are dropped
            // without notice.
            onReceiveFinished(intent);
        }
    }

    /**
     * A response was received from a broadcaster for the current device.
     * @param intent the received intent
     * @see BroadcastReceiver
     */
    protected abstract void onReceiveFinished(Intent intent);
}

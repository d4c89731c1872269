package com.valnovia.gracedigitalsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import com.valnovia.gracedigitalsdk.discovery.Discovery;
import com.valnovia.standin.StandInSpeaker;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * The host's part under Robolectric: the phone's Wi-Fi and the network's DNS-SD answers for the stand-in speakers.
 */
public final class Host {
    private Host() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts the phone on (or off) Wi-Fi and tells the app, as the system does. */
    public static void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (connected)
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Answers the app's DNS-SD discovery with the speakers from a thread of its own, as the system does, and resolves each; waits up to 5 s for a discovery to run. */
    public static void announce(StandInSpeaker... speakers) throws InterruptedException {
        for (int i = 0; i < 100 && !Discovery.instance().isRunning(); i++)
            Thread.sleep(50);
        Thread system = new Thread(() -> answer(speakers));
        system.start();
        system.join();
        idle();
    }

    private static void answer(StandInSpeaker... speakers) {
        NsdManager nsd = (NsdManager) context().getSystemService(Context.NSD_SERVICE);
        List<NsdManager.DiscoveryListener> listeners = shadowOf(nsd).getDiscoveryListeners(Discovery.SERVICE_TYPE);
        // null: the discovery was stopped in between (the overview's refresh restarts it)
        for (NsdManager.DiscoveryListener listener : listeners == null ? List.<NsdManager.DiscoveryListener>of() : listeners) {
            for (StandInSpeaker speaker : speakers) {
                NsdServiceInfo found = new NsdServiceInfo();
                found.setServiceName(speaker.getName());
                found.setServiceType(Discovery.SERVICE_TYPE);
                listener.onServiceFound(found);
                NsdServiceInfo resolved = new NsdServiceInfo();
                resolved.setServiceName(speaker.getName());
                resolved.setServiceType(Discovery.SERVICE_TYPE);
                try {
                    resolved.setHost(InetAddress.getByName(speaker.getAddress()));
                } catch (UnknownHostException e) {
                    throw new IllegalStateException(e);
                }
                resolved.setPort(speaker.getPort());
                resolved.setAttribute("uuid", speaker.getUuid());
                resolved.setAttribute("multiroom", speaker.isMultiroom() ? "1" : "0");
                for (NsdManager.ResolveListener resolver : shadowOf(nsd).getResolveListeners(found))
                    resolver.onServiceResolved(resolved);
            }
        }
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Creates a RemoteBrowser that reports back to this object, because the manager itself is the
 * RemoteBrowserObserver handed to the factory, and exposes that browser through browser(). Native
 * libraries are loaded when the class is initialized, before any constructor runs. The nested
 * Observer interface describes the playback, view, volume and connection events that a listener
 * handles.
 */
package com.valnovia.observer;

import com.valnovia.remotebrowser.PlayStatus;
import com.valnovia.remotebrowser.RandomMode;
import com.valnovia.remotebrowser.RemoteBrowser;
import com.valnovia.remotebrowser.RemoteBrowserObserver;
import com.valnovia.remotebrowser.RepeatMode;
import com.valnovia.remotebrowser.StandbyState;
import com.valnovia.remotebrowser.ViewType;
import com.valnovia.remotebrowser.VolumeStatus;

public class RemoteBrowserManager extends RemoteBrowserObserver
{
	static {
		// Because these loads run during static initialization, both finish before any instance
		// reaches createRemoteBrowser.
		System.loadLibrary("c++_shared");
        System.loadLibrary("StreamSDKConLib");
    }

    protected RemoteBrowser _browser;

    private static final String TAG = "RemoteBrowserManager";

    protected RemoteBrowserManager()
    {
        _browser = RemoteBrowser.createRemoteBrowser(this);
    }

    /**
     * onPlayTimeChanged receives a time in milliseconds, while onNumItemsChanged receives a count.
     */
    public interface Observer
    {
        void onNumItemsChanged(int numPlayers);
        void onViewChanged();
        void onPlayTimeChanged(int newInMs);

        void onAlert();
        void onMessage();
        void onContextMenu();

        void onVolumeStatusChanged(VolumeStatus status);

        void onOpenApp(String modeName);

        void onShutdown();

        void onClientDisconnected();

        void onViewTypeChanged(ViewType alertType);

        void onStandbyStateChanged(StandbyState state);

        void onRepeatChanged(RepeatMode repeatMode);

        void onShuffleChanged(RandomMode randomMode);

        void onMuteChanged(boolean mute);

        void onPlayStatusChanged(PlayStatus playStatus);

        void onAmazonLoggedInChanged(boolean isLoggedIn);

		void openLinkOnController(String linkToOpen);
    }

    public RemoteBrowser browser() {
        return _browser;
    }

}

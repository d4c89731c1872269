// Stands in for the observer class of the native library StreamSDKConLib: the speaker's reports, overridden by the app.
package com.valnovia.remotebrowser;

public class RemoteBrowserObserver {
  public void onNumItemsChanged(int numItems) {}
  public void onViewChanged() {}
  public void onVolumeStatusChanged(VolumeStatus status) {}
  public void onMuteChanged(boolean mute) {}
  public void onPlayStatusChanged(PlayStatus status) {}
  public void onStandbyStateChanged(StandbyState state) {}
  public void onAmazonLoggedInChanged(boolean loggedIn) {}
  public void onAlert() {}
  public void onMessage() {}
  public void onClientDisconnected() {}
  public void onContextMenu() {}
}

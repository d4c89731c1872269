// Stands in for the browser class of the native library StreamSDKConLib: talks to an in-process StandInSpeaker.
package com.valnovia.remotebrowser;

import com.valnovia.standin.StandInSpeaker;

public class RemoteBrowser {
  private final RemoteBrowserObserver _observer;
  private volatile StandInSpeaker _speaker;

  private RemoteBrowser(RemoteBrowserObserver observer) {
    _observer = observer;
  }

  public static RemoteBrowser createRemoteBrowser(RemoteBrowserObserver observer) {
    return new RemoteBrowser(observer);
  }

  /** The speaker this browser is connected to, or null when there is none or it stopped answering. */
  private StandInSpeaker speaker() {
    StandInSpeaker s = _speaker;
    return s != null && s.isConnected(_observer) ? s : null;
  }

  public boolean connect(String ipAddress, int port) {
    StandInSpeaker s = StandInSpeaker.find(ipAddress, port);
    if (s == null) return false;
    if (_speaker != null) _speaker.detach(_observer);
    _speaker = s;
    return s.attach(_observer);
  }

  public boolean disconnect(boolean notifyDevice, boolean reset) {
    StandInSpeaker s = _speaker;
    _speaker = null;
    return s != null && s.detach(_observer);
  }

  public boolean setVolume(int volume) {
    StandInSpeaker s = speaker();
    if (s != null) s.setVolume(volume);
    return s != null;
  }

  public boolean setMute(boolean mute) {
    StandInSpeaker s = speaker();
    if (s != null) s.setMute(mute);
    return s != null;
  }

  public boolean setStandbyState(StandbyState state) {
    StandInSpeaker s = speaker();
    if (s != null) s.setStandbyState(state);
    return s != null;
  }

  public int getNumItems() {
    StandInSpeaker s = speaker();
    return s != null ? s.getNumItems(_observer) : 0;
  }

  public boolean getRowEntry(int index, RowEntry out) {
    StandInSpeaker s = speaker();
    return copy(s != null ? s.getRow(_observer, index) : null, out);
  }

  private static boolean copy(RowEntry row, RowEntry out) {
    if (row == null) return false;
    out.set_name(row.get_name());
    out.set_mediaData(row.get_mediaData());
    out.set_dirty(row.get_dirty());
    out.set_editType(row.get_editType());
    out.set_editData(row.get_editData());
    out.set_editEnum(row.get_editEnum());
    out.set_itemIcon(row.get_itemIcon());
    out.set_header(row.get_header());
    out.set_browsable(row.get_browsable());
    out.set_playable(row.get_playable());
    out.set_contextMenu(row.get_contextMenu());
    out.set_disabled(row.get_disabled());
    return true;
  }

  public boolean selectItem(int index) {
    StandInSpeaker s = speaker();
    return s != null && s.selectItem(_observer, index);
  }

  public boolean back() {
    StandInSpeaker s = speaker();
    return s != null && s.back(_observer);
  }

  public boolean openContextMenu(int index) {
    StandInSpeaker s = speaker();
    return s != null && s.openContextMenu(_observer, index);
  }

  public ContextMenu getContextMenu() {
    StandInSpeaker s = speaker();
    return s != null ? s.getContextMenu(_observer) : null;
  }

  public boolean getContextMenuRowEntry(int index, RowEntry out) {
    StandInSpeaker s = speaker();
    return copy(s != null ? s.getContextMenuRow(_observer, index) : null, out);
  }

  public boolean selectContextMenuItem(int index) {
    StandInSpeaker s = speaker();
    return s != null && s.selectContextMenuItem(_observer, index);
  }

  public boolean movePlaylistItems(int[] entryIds, int toPosition) {
    StandInSpeaker s = speaker();
    return s != null && s.movePlaylistItems(_observer, entryIds, toPosition);
  }

  public Message getMessage() {
    StandInSpeaker s = speaker();
    return s != null ? s.getMessage() : null;
  }

  public Alert getAlert() {
    StandInSpeaker s = speaker();
    return s != null ? s.getAlert() : null;
  }

  public boolean amazonLoginDeviceInfo(AmazonLoginDeviceInfo out) {
    StandInSpeaker s = speaker();
    if (s != null) s.amazonLoginDeviceInfo(out);
    return s != null;
  }

  public boolean amazonLoginAppCode(AmazonLoginAppCode code) {
    StandInSpeaker s = speaker();
    return s != null && s.amazonLoginAppCode(code);
  }

  public boolean amazonLogout() {
    StandInSpeaker s = speaker();
    return s != null && s.amazonLogout();
  }

  public boolean amazonLoggedIn() {
    StandInSpeaker s = speaker();
    return s != null && s.isLoggedIn();
  }
}

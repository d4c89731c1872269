// Stands in for a type of the native library StreamSDKConLib (its Java side).
package com.valnovia.remotebrowser;

public class PlayStatus {
  private PlayState _playState = PlayState.ePlayStateUndefined;
  private String _name = "";
  private MediaData _mediaData = new MediaData();

  public PlayState get_playState() { return _playState; }
  public void set_playState(PlayState playState) { _playState = playState; }
  public String get_name() { return _name; }
  public void set_name(String name) { _name = name; }
  public MediaData get_mediaData() { return _mediaData; }
  public void set_mediaData(MediaData mediaData) { _mediaData = mediaData; }
}

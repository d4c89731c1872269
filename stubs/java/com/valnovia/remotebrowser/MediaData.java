// Stands in for a type of the native library StreamSDKConLib (its Java side).
package com.valnovia.remotebrowser;

public class MediaData {
  private String _artist = "";
  private String _album = "";
  private String _albumArtUri = "";

  public String get_artist() { return _artist; }
  public void set_artist(String artist) { _artist = artist; }
  public String get_album() { return _album; }
  public void set_album(String album) { _album = album; }
  public String get_albumArtUri() { return _albumArtUri; }
  public void set_albumArtUri(String albumArtUri) { _albumArtUri = albumArtUri; }
}

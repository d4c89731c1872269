// Stands in for a type of the native library StreamSDKConLib (its Java side).
package com.valnovia.remotebrowser;

public class Alert {
  private final String _alertId = "";
  private final String _captionText = "";

  public String get_alertId() { return _alertId; }
  public String get_captionText() { return _captionText; }
}

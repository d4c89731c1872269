// Stands in for a type of the native library StreamSDKConLib (its Java side).
package com.valnovia.remotebrowser;

public class Alert {
  private String _alertId = "";
  private String _captionText = "";

  public String get_alertId() { return _alertId; }
  public void set_alertId(String alertId) { _alertId = alertId; }
  public String get_captionText() { return _captionText; }
  public void set_captionText(String captionText) { _captionText = captionText; }
}

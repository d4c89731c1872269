// Stands in for a type of the native library StreamSDKConLib (its Java side).
package com.valnovia.remotebrowser;

public class AmazonLoginAppCode {
  private String _clientId = "";
  private String _redirectUri = "";
  private String _code = "";

  public String get_clientId() { return _clientId; }
  public void set_clientId(String clientId) { _clientId = clientId; }
  public String get_redirectUri() { return _redirectUri; }
  public void set_redirectUri(String redirectUri) { _redirectUri = redirectUri; }
  public String get_code() { return _code; }
  public void set_code(String code) { _code = code; }
}

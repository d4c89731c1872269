// Stands in for a type of the native library StreamSDKConLib (its Java side).
package com.valnovia.remotebrowser;

public class AmazonLoginDeviceInfo {
  private String _scope = "";
  private String _scopeData = "";
  private String _codeVerifierHash = "";

  public String get_scope() { return _scope; }
  public void set_scope(String scope) { _scope = scope; }
  public String get_scopeData() { return _scopeData; }
  public void set_scopeData(String scopeData) { _scopeData = scopeData; }
  public String get_codeVerifierHash() { return _codeVerifierHash; }
  public void set_codeVerifierHash(String codeVerifierHash) { _codeVerifierHash = codeVerifierHash; }
}

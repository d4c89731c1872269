// Stands in for a type of the native library StreamSDKConLib (its Java side).
package com.valnovia.remotebrowser;

public class EnumValue {
  private String _value = "";
  private String _title = "";

  public String get_value() { return _value; }
  public void set_value(String value) { _value = value; }
  public String get_title() { return _title; }
  public void set_title(String title) { _title = title; }
}

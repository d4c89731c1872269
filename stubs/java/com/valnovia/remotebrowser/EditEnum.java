// Stands in for a type of the native library StreamSDKConLib (its Java side).
package com.valnovia.remotebrowser;

public class EditEnum {
  private EnumValueVector _values = new EnumValueVector();
  private String _selected = "";

  public EnumValueVector get_values() { return _values; }
  public void set_values(EnumValueVector values) { _values = values; }
  public String get_selected() { return _selected; }
  public void set_selected(String selected) { _selected = selected; }
}

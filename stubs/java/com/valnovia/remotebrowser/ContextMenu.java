// Stands in for a type of the native library StreamSDKConLib (its Java side).
package com.valnovia.remotebrowser;

public class ContextMenu {
  private final String _title = "";
  private final int _depth = 0;
  private final int _numItems = 0;

  public String get_title() { return _title; }
  public int get_depth() { return _depth; }
  public int get_numItems() { return _numItems; }
}

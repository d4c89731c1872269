// Stands in for a type of the native library StreamSDKConLib (its Java side).
package com.valnovia.remotebrowser;

public class ContextMenu {
  private String _title = "";
  private int _depth;
  private int _numItems;

  public String get_title() { return _title; }
  public void set_title(String title) { _title = title; }
  public int get_depth() { return _depth; }
  public void set_depth(int depth) { _depth = depth; }
  public int get_numItems() { return _numItems; }
  public void set_numItems(int numItems) { _numItems = numItems; }
}

// Stands in for a type of the native library StreamSDKConLib (its Java side).
package com.valnovia.remotebrowser;

import java.util.ArrayList;
import java.util.List;

public class EnumValueVector {
  private final List<EnumValue> _values = new ArrayList<>();

  public long size() { return _values.size(); }
  public EnumValue get(int i) { return _values.get(i); }
  public void add(EnumValue value) { _values.add(value); }
}

// Stands in for a type of the native library StreamSDKConLib (its Java side).
package com.valnovia.remotebrowser;

public enum RepeatMode {
  eRepeatModeOff, eRepeatModeAll
}

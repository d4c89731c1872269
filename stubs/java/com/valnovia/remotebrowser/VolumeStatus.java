// Stands in for a type of the native library StreamSDKConLib (its Java side).
package com.valnovia.remotebrowser;

public class VolumeStatus {
  private int _volume;
  private int _min;
  private int _max;
  private int _step;

  public int get_volume() { return _volume; }
  public void set_volume(int volume) { _volume = volume; }
  public int get_min() { return _min; }
  public void set_min(int min) { _min = min; }
  public int get_max() { return _max; }
  public void set_max(int max) { _max = max; }
  public int get_step() { return _step; }
  public void set_step(int step) { _step = step; }
}

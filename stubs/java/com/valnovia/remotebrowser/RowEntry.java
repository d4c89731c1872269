// Stands in for a type of the native library StreamSDKConLib (its Java side).
package com.valnovia.remotebrowser;

public class RowEntry {
  private String _name = "";
  private MediaData _mediaData = new MediaData();
  private boolean _dirty;
  private EditType _editType = EditType.eEditTypeNone;
  private String _editData = "";
  private EditEnum _editEnum = new EditEnum();
  private ItemIcon _itemIcon = ItemIcon.eItemIconNone;
  private boolean _header;
  private boolean _browsable;
  private boolean _playable;
  private boolean _contextMenu;
  private boolean _disabled;

  public String get_name() { return _name; }
  public void set_name(String name) { _name = name; }
  public MediaData get_mediaData() { return _mediaData; }
  public void set_mediaData(MediaData mediaData) { _mediaData = mediaData; }
  public boolean get_dirty() { return _dirty; }
  public void set_dirty(boolean dirty) { _dirty = dirty; }
  public EditType get_editType() { return _editType; }
  public void set_editType(EditType editType) { _editType = editType; }
  public String get_editData() { return _editData; }
  public void set_editData(String editData) { _editData = editData; }
  public EditEnum get_editEnum() { return _editEnum; }
  public void set_editEnum(EditEnum editEnum) { _editEnum = editEnum; }
  public ItemIcon get_itemIcon() { return _itemIcon; }
  public void set_itemIcon(ItemIcon itemIcon) { _itemIcon = itemIcon; }
  public boolean get_header() { return _header; }
  public void set_header(boolean header) { _header = header; }
  public boolean get_browsable() { return _browsable; }
  public void set_browsable(boolean browsable) { _browsable = browsable; }
  public boolean get_playable() { return _playable; }
  public void set_playable(boolean playable) { _playable = playable; }
  public boolean get_contextMenu() { return _contextMenu; }
  public void set_contextMenu(boolean contextMenu) { _contextMenu = contextMenu; }
  public boolean get_disabled() { return _disabled; }
  public void set_disabled(boolean disabled) { _disabled = disabled; }
}

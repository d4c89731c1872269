// Stands in for a type of the native library StreamSDKConLib (its Java side).
package com.valnovia.remotebrowser;

public class Message {
  private String _messageId = "";
  private String _captionText = "";
  private String _messageText = "";

  public String get_messageId() { return _messageId; }
  public void set_messageId(String messageId) { _messageId = messageId; }
  public String get_captionText() { return _captionText; }
  public void set_captionText(String captionText) { _captionText = captionText; }
  public String get_messageText() { return _messageText; }
  public void set_messageText(String messageText) { _messageText = messageText; }
}

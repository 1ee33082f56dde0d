// Stand-in for Google's Firebase RemoteMessage (not served): a recipient, an id and a data map.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only a recipient, an id and data; build copies the map, so later addData calls don't
 * change built messages.
 */
public final class RemoteMessage {
  private final String to;
  private final String messageId;
  private final Map<String, String> data;

  private RemoteMessage(String to, String messageId, Map<String, String> data) {
    this.to = to;
    this.messageId = messageId;
    this.data = data;
  }

  public String getTo() {
    return to;
  }

  public String getMessageId() {
    return messageId;
  }

  public Map<String, String> getData() {
    return data;
  }

  public static class Builder {
    private final String to;
    private String messageId;
    private final Map<String, String> data = new HashMap<>();

    public Builder(String to) {
      this.to = to;
    }

    public Builder addData(String key, String value) {
      data.put(key, value);
      return this;
    }

    public Builder setMessageId(String messageId) {
      this.messageId = messageId;
      return this;
    }

    public RemoteMessage build() {
      return new RemoteMessage(to, messageId, new HashMap<>(data));
    }
  }
}

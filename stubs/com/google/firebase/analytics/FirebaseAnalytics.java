// Stand-in for Google's Firebase Analytics, a cloud service that is not served at this API: it
// keeps what it is given (events with their params, the user id and properties) for a run to read.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
  private static FirebaseAnalytics instance;

  public final List<String> events = new ArrayList<>();
  public final List<Bundle> params = new ArrayList<>();
  public final Map<String, String> userProperties = new HashMap<>();
  public String userId;

  public static synchronized FirebaseAnalytics getInstance(Context context) {
    if (instance == null) {
      instance = new FirebaseAnalytics();
    }
    return instance;
  }

  public synchronized void logEvent(String name, Bundle params) {
    events.add(name);
    this.params.add(params);
  }

  public void setUserId(String id) {
    userId = id;
  }

  public void setUserProperty(String name, String value) {
    userProperties.put(name, value);
  }

  public static class Param {
    public static final String ITEM_ID = "item_id";
  }
}

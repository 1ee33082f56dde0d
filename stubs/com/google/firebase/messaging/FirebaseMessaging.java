// Stand-in for Google's Firebase Cloud Messaging client, a cloud service that is not served: it
// keeps the subscribed topics and the sent messages for a run to read.
package com.google.firebase.messaging;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseMessaging {
  private static final FirebaseMessaging instance = new FirebaseMessaging();

  public final Set<String> topics = ConcurrentHashMap.newKeySet();
  public final List<RemoteMessage> sent = new CopyOnWriteArrayList<>();

  public static FirebaseMessaging getInstance() {
    return instance;
  }

  public void subscribeToTopic(String topic) {
    topics.add(topic);
  }

  public void unsubscribeFromTopic(String topic) {
    topics.remove(topic);
  }

  public void send(RemoteMessage message) {
    sent.add(message);
  }
}

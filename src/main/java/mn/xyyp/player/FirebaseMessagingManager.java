/*
 * React Native module giving JavaScript the Firebase Cloud Messaging registration token, upstream
 * messages and topic subscriptions. It fetches the instance-id and messaging singletons once in
 * the constructor, and each method delegates to one of them. The lifecycle hooks do nothing.
 */
package mn.xyyp.player;

import android.util.Log;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.UUID;

public class FirebaseMessagingManager extends ReactContextBaseJavaModule implements LifecycleEventListener {
  private static final String TAG = "FirebaseMessagingManagr";
  private FirebaseInstanceId instanceId;
  private FirebaseMessaging messaging;

  public FirebaseMessagingManager(ReactApplicationContext reactContext) {
    super(reactContext);
    instanceId = FirebaseInstanceId.getInstance();
    messaging = FirebaseMessaging.getInstance();

    // The token is requested here only to log whether one exists yet. The value itself is never
    // logged.
    String token = instanceId.getToken();
    Log.d(TAG, "FirebaseMessagingManager: " + (token != null ? "token available" : "no token"));
  }

  @ReactMethod
  public void getToken(Promise promise) {
    // Resolves with null while Firebase has not yet issued a token.
    promise.resolve(instanceId.getToken());
  }

  @ReactMethod
  public void sendMessage(String key, ReadableMap data) {
    // key is the destination address that RemoteMessage.Builder takes.
    RemoteMessage.Builder builder = new RemoteMessage.Builder(key);
    ReadableMapKeySetIterator iterator = data.keySetIterator();
    while (iterator.hasNextKey()) {
      String name = iterator.nextKey();
      // Each value is read with getString, because RemoteMessage data holds only string pairs.
      builder.addData(name, data.getString(name));
    }
    // A random UUID gives each upstream message its own id.
    messaging.send(builder.setMessageId(UUID.randomUUID().toString()).build());
  }

  @ReactMethod
  public void subscribeToTopic(String topic) {
    messaging.subscribeToTopic(topic);
  }

  @ReactMethod
  public void unsubscribeFromTopic(String topic) {
    messaging.unsubscribeFromTopic(topic);
  }

  @Override
  public String getName() {
    return TAG;
  }

  @Override
  public void onHostResume() {
    // do nothing
  }

  @Override
  public void onHostPause() {
    // do nothing
  }

  @Override
  public void onHostDestroy() {
    // do nothing
  }
}

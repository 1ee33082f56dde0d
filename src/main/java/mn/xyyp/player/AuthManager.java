/*
 * React Native module that exposes AuthClient to JavaScript. Each token method resolves its
 * promise with a map of access_token, expires_at and uid, or null. On IOException it reports to
 * Firebase Crash, then rejects. Token changes are pushed as AUTH_TOKEN_CHANGE device events only
 * while the host is resumed, because the listener is added on resume and removed on pause.
 */
package mn.xyyp.player;

import android.support.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AuthManager extends ReactContextBaseJavaModule implements LifecycleEventListener {
  public static final String TAG = "AuthManager";

  private AuthClient client;
  private AccessTokenListener listener;

  public AuthManager(final ReactApplicationContext reactContext) {
    super(reactContext);
    client = AuthClient.getInstance();
    listener = new AccessTokenListener() {
      @Override
      public void onTokenChanged(@Nullable AccessToken token) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("AUTH_TOKEN_CHANGE", convertToMap(token));
      }
    };
    // Without this registration the resume and pause hooks would never run, and no events would be
    // sent.
    reactContext.addLifecycleEventListener(this);
  }

  @Override
  public void onHostResume() {
    client.addListener(listener);
  }

  @Override
  public void onHostPause() {
    client.removeListener(listener);
  }

  @Override
  public void onHostDestroy() {
    // do nothing
  }

  @Override
  public String getName() {
    return TAG;
  }

  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();
    constants.put("AUTH_TOKEN_CHANGE", "AUTH_TOKEN_CHANGE");
    return constants;
  }

  @ReactMethod
  public void getToken(Promise promise) {
    // Reads the in-memory token without a network call, so the result may already be expired.
    promise.resolve(convertToMap(client.getToken()));
  }

  @ReactMethod
  public void refreshToken(Promise promise) {
    try {
      promise.resolve(convertToMap(client.refreshToken()));
    } catch (IOException e) {
      FirebaseCrash.log("refreshToken");
      FirebaseCrash.report(e);
      promise.reject(e);
    }
  }

  @ReactMethod
  public void signInWithEmail(String email, String password, Promise promise) {
    try {
      promise.resolve(convertToMap(client.requestToken(email, password)));
    } catch (IOException e) {
      FirebaseCrash.log("signInWithEmail");
      FirebaseCrash.report(e);
      promise.reject(e);
    }
  }

  @ReactMethod
  public void signInWithFacebook(String token, Promise promise) {
    try {
      promise.resolve(convertToMap(client.requestToken(token)));
    } catch (IOException e) {
      FirebaseCrash.log("signInWithFacebook");
      FirebaseCrash.report(e);
      promise.reject(e);
    }
  }

  @ReactMethod
  public void signOut(Promise promise) {
    try {
      // Resolves with the boolean from revokeTokens rather than a token map.
      promise.resolve(client.revokeTokens());
    } catch (IOException e) {
      FirebaseCrash.log("signOut");
      FirebaseCrash.report(e);
      promise.reject(e);
    }
  }

  /**
   * The refresh token is not put in the map, so it does not reach JavaScript. expires_at goes as a
   * double because bridge maps take no long; Unix seconds fit exactly.
   */
  private WritableMap convertToMap(AccessToken token) {
    WritableMap map = null;
    if (token != null) {
      map = Arguments.createMap();
      map.putString(AuthClient.ACCESS_TOKEN_KEY, token.access_token);
      map.putDouble(AuthClient.EXPIRES_AT_KEY, token.expires_at);
      map.putString(AuthClient.UID_KEY, token.uid);
    }
    return map;
  }
}

package mn.xyyp.player;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

/**
 * Bridge module through which JS drives offline track downloads and removals.
 */
public class OfflineManager extends ReactContextBaseJavaModule
    implements LifecycleEventListener {
  static final String TAG = "OfflineManager";

  public OfflineManager(ReactApplicationContext reactContext) {
    super(reactContext);
    reactContext.addLifecycleEventListener(this);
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

  @Override
  public String getName() {
    return TAG;
  }

  @ReactMethod
  public void getState(Promise promise) {
    WritableMap data = Arguments.createMap();
    promise.resolve(data);
  }

  @ReactMethod
  public void download(ReadableMap track) {

  }

  /**
   * Handles entries one at a time in array order by calling download; an empty array does nothing.
   */
  @ReactMethod
  public void downloadTracks(ReadableArray tracks) {
    for (int i = 0; i < tracks.size(); i++) {
      download(tracks.getMap(i));
    }
  }

  @ReactMethod
  public void remove(ReadableMap track) {

  }

  /**
   * Handles entries one at a time in array order by calling remove; an empty array does nothing.
   */
  @ReactMethod
  public void removeTracks(ReadableArray tracks) {
    for (int i = 0; i < tracks.size(); i++) {
      remove(tracks.getMap(i));
    }
  }

  @ReactMethod
  public void reset() {

  }
}

/*
 * Connects a React Native JavaScript side to a bound PlayerService. JavaScript calls are forwarded
 * to the service while it is connected, and the service's local broadcasts are passed back to
 * JavaScript as device events. The constructor starts the service, and binding then follows the
 * host lifecycle: it binds on resume and unbinds on pause. On connect, the current track is pushed
 * to JavaScript, then the state if a track exists, and then three receivers are registered;
 * unbindService clears the service reference and unregisters them. The player field is the shared
 * gate: every bridge method checks it, and while it is null commands do nothing and getters
 * resolve an empty map.
 */
package mn.xyyp.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

class PlayerManager
extends ReactContextBaseJavaModule
implements LifecycleEventListener {

  /**
   * Also the module name returned by getName, so JavaScript looks this module up by this exact
   * string.
   */
  private static final String TAG = "PlayerManager";

  // Events
  private static final String PLAYER_EVENT_PROGRESS = "PLAYER_EVENT_PROGRESS";
  /**
   * Each event name is used three ways: as a local broadcast action filtered on connect, as the
   * name of the event emitted to JavaScript, and as a constant exported unchanged by getConstants.
   */
  private static final String PLAYER_EVENT_STATE = "PLAYER_EVENT_STATE";
  private static final String PLAYER_EVENT_TRACK = "PLAYER_EVENT_TRACK";

  // States
  private static final int PLAYER_STATE_NONE = 0;
  /**
   * Ints are passed through from the service as they are; NONE (0) is the fallback when a state
   * broadcast has no "state" extra.
   */
  private static final int PLAYER_STATE_PAUSED = 2;
  private static final int PLAYER_STATE_PLAYING = 3;
  private static final int PLAYER_STATE_BUFFERING = 6;
  private static final int PLAYER_STATE_ERROR = 7;

  private LocalBroadcastManager broadcaster;
  private ServiceConnection connection;
  private Intent intent;
  /**
   * Non-null only between onServiceConnected and the next unbindService, which is exactly the span
   * when the three receivers are registered.
   */
  private PlayerService player;
  /**
   * Holds the result of the last bindService call; unbindService only releases the binding while
   * this is true.
   */
  private boolean bound;
  private BroadcastReceiver receiverProgress;
  private BroadcastReceiver receiverState;
  private BroadcastReceiver receiverTrack;

  PlayerManager(ReactApplicationContext reactContext) {
    super(reactContext);

    broadcaster = LocalBroadcastManager.getInstance(reactContext);
    connection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The binder must be a PlayerService.PlayerBinder; any other binder makes this cast throw
        // ClassCastException.
        PlayerService.PlayerBinder binder = (PlayerService.PlayerBinder) iBinder;
        player = binder.getService();

        // The track is emitted even when it is null, so JavaScript learns that nothing is loaded;
        // state is only emitted when a track exists.
        String track = player.getTrack();
        WritableMap paramsTrack = Arguments.createMap();
        paramsTrack.putString("track", track);
        sendEvent(PLAYER_EVENT_TRACK, paramsTrack);

        if (track != null) {
          WritableMap paramsState = Arguments.createMap();
          paramsState.putInt("state", player.getState());
          sendEvent(PLAYER_EVENT_STATE, paramsState);
        }

        // Registration happens only after player is set, and unbindService unregisters only while
        // player is non-null, so each register is paired with exactly one unregister.
        broadcaster.registerReceiver(receiverProgress, new IntentFilter(PLAYER_EVENT_PROGRESS));
        broadcaster.registerReceiver(receiverState, new IntentFilter(PLAYER_EVENT_STATE));
        broadcaster.registerReceiver(receiverTrack, new IntentFilter(PLAYER_EVENT_TRACK));
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
        // Passing true clears player and the receivers but keeps the binding and leaves bound
        // true, so the next pause still releases it.
        unbindService(true);
      }
    };
    // The same intent, built on the application context, is used both to start the service and to
    // bind to it.
    intent = new Intent(reactContext.getApplicationContext(), PlayerService.class);
    receiverProgress = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        WritableMap params = Arguments.createMap();
        // The division is on longs, so it truncates before widening to double: 2500 becomes 2.0,
        // not 2.5. A missing extra gives 0.
        params.putDouble("duration", intent.getLongExtra("duration", 0) / 1000);
        params.putDouble("position", intent.getLongExtra("position", 0) / 1000);
        params.putDouble("progress", intent.getDoubleExtra("progress", 0));
        sendEvent(PLAYER_EVENT_PROGRESS, params);
      }
    };
    receiverState = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        WritableMap params = Arguments.createMap();
        // A missing extra yields PLAYER_STATE_NONE.
        params.putInt("state", intent.getIntExtra("state", PLAYER_STATE_NONE));
        sendEvent(PLAYER_EVENT_STATE, params);
      }
    };
    receiverTrack = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        WritableMap params = Arguments.createMap();
        // getStringExtra returns null when the extra is absent, so JavaScript then receives a null
        // track.
        params.putString("track", intent.getStringExtra("track"));
        sendEvent(PLAYER_EVENT_TRACK, params);
      }
    };

    reactContext.addLifecycleEventListener(this);
    // A started service keeps running after its bindings are released, so unbinding on pause does
    // not by itself stop playback.
    reactContext.getApplicationContext().startService(intent);
  }

  /* Lifecycle */

  @Override
  public void onHostResume() {
    // Every resume binds again and overwrites bound with the new result.
    bindService();
  }

  @Override
  public void onHostPause() {
    unbindService(false);
  }

  @Override
  public void onHostDestroy() {
  }

  /* Bridge */

  @Override
  public String getName() {
    return TAG;
  }

  @ReactMethod
  public void getState(Promise promise) {
    WritableMap params = Arguments.createMap();
    // Before connect this resolves an empty map rather than rejecting, so JavaScript sees no
    // "state" key.
    if (player != null) {
      params.putInt("state", player.getState());
    }
    promise.resolve(params);
  }

  @ReactMethod
  public void getTrack(Promise promise) {
    WritableMap params = Arguments.createMap();
    if (player != null) {
      params.putString("track", player.getTrack());
    }
    promise.resolve(params);
  }

  @ReactMethod
  public void getUuid(Promise promise) {
    WritableMap params = Arguments.createMap();
    if (player != null) {
      params.putString("uuid", player.getUuid());
    }
    promise.resolve(params);
  }

  @ReactMethod
  public void pause() {
    if (player != null) {
      player.pause();
    }
  }

  @ReactMethod
  public void play() {
    if (player != null) {
      player.play();
    }
  }

  @ReactMethod
  public void playNext() {
    if (player != null) {
      player.playNext();
    }
  }

  @ReactMethod
  public void playPrevious() {
    if (player != null) {
      player.playPrevious();
    }
  }

  @ReactMethod
  public void playTrack(String id) {
    // Like the other commands, this is silently dropped while no service is connected.
    if (player != null) {
      player.playTrack(id);
    }
  }

  @ReactMethod
  public void reset() {
    if (player != null) {
      player.reset();
    }
  }

  @ReactMethod
  public void seekTo(double seconds) {
    if (player != null) {
      player.seekTo(seconds);
    }
  }

  @ReactMethod
  public void setOffline(boolean offline) {
    if (player != null) {
      player.setOffline(offline);
    }
  }

  @ReactMethod
  public void setQueue(ReadableArray tracklist, ReadableMap options, Promise promise) {
    if (player != null) {
      player.setQueue(tracklist, options);
    }
    // Resolves true even when player is null and the queue was never handed to the service.
    promise.resolve(true);
  }

  @ReactMethod
  public void setRepeat(boolean repeat) {
    if (player != null) {
      player.setRepeat(repeat);
    }
  }

  @Override
  public Map<String, Object> getConstants() {
    // Exposes the event names and state ints so JavaScript can subscribe by the same names and
    // compare states numerically.
    final Map<String, Object> constants = new HashMap<>();
    constants.put(PLAYER_EVENT_PROGRESS, PLAYER_EVENT_PROGRESS);
    constants.put(PLAYER_EVENT_STATE, PLAYER_EVENT_STATE);
    constants.put(PLAYER_EVENT_TRACK, PLAYER_EVENT_TRACK);
    constants.put("PLAYER_STATE_BUFFERING", PLAYER_STATE_BUFFERING);
    constants.put("PLAYER_STATE_ERROR", PLAYER_STATE_ERROR);
    constants.put("PLAYER_STATE_NONE", PLAYER_STATE_NONE);
    constants.put("PLAYER_STATE_PAUSED", PLAYER_STATE_PAUSED);
    constants.put("PLAYER_STATE_PLAYING", PLAYER_STATE_PLAYING);
    return constants;
  }

  /* Utils */

  private void bindService() {
    // BIND_AUTO_CREATE creates the service if it is not running; bindService returns false if
    // binding fails, and bound then stays false.
    bound = getReactApplicationContext().getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
  }

  /**
   * Emits to the JavaScript device event emitter; params may be null.
   */
  private void sendEvent(String eventName, @Nullable WritableMap params) {
    getReactApplicationContext()
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, params);
  }

  /**
   * bound marks a held binding, released even before the service has connected. player being
   * non-null marks a live connection with registered receivers. Clearing it makes the bridge calls
   * no-ops until the next connect.
   */
  private void unbindService(boolean disconnected) {
    if (bound && !disconnected) {
      getReactApplicationContext().getApplicationContext().unbindService(connection);
      bound = false;
    }
    if (player != null) {
      player = null;
      broadcaster.unregisterReceiver(receiverProgress);
      broadcaster.unregisterReceiver(receiverState);
      broadcaster.unregisterReceiver(receiverTrack);
    }
  }

}

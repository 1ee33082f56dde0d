/*
 * Sets up the app's runtime for examples and tests under Robolectric. The constructor resets the
 * app's singletons, starts a new ApiServer, routes OkHttp requests for .example hosts to it,
 * starts Fresco with heap buffers, attaches a proxy CatalystInstance to a ReactApplicationContext,
 * and creates the modules of XyypPackage and FirebasePackage. Whatever the modules emit through
 * that context lands in the static events list, which last and waitFor read. PlayerService exists
 * only after the first resume, and idle drives the main looper in 20 ms steps so that posted work
 * runs. The shadow classes at the end let framework and React Native classes run without their
 * native libraries.
 */
package mn.xyyp.player;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.memory.PoolConfig;
import com.facebook.imagepipeline.memory.PoolFactory;
import com.facebook.imagepipeline.memory.PooledByteBuffer;
import com.facebook.imagepipeline.memory.PooledByteBufferFactory;
import com.facebook.imagepipeline.memory.PooledByteBufferOutputStream;
import com.facebook.react.LazyReactPackage;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.soloader.SoLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.AbstractMap.SimpleEntry;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import api.ApiServer;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.android.controller.ServiceController;

/**
 * The part that React Native's runtime and Android play for the app, for the example and the
 * tests: React Native's Java classes without their native library, the project packages' modules
 * created and resumed as React Native does, PlayerService bound as Android would, and the app's
 * HTTP client setting pointed at the API server stand-in on this machine.
 */
public final class Host {
  /** Every event the modules emit to JS, in order. */
  public static final List<Map.Entry<String, Object>> events = new CopyOnWriteArrayList<>();
  /**
   * Static so that a new Host can stop the one before it and tests can reach it as Host.server;
   * the interceptor reads it at request time, so it targets the most recently assigned server.
   */
  static ApiServer server;

  final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
  final ReactApplicationContext context = new ReactApplicationContext(app);
  /**
   * Keyed by each module's getName, in creation order; a second module with a name already present
   * replaces the value but keeps the first slot.
   */
  final Map<String, BaseJavaModule> modules = new LinkedHashMap<>();
  /**
   * Null until the first resume, and null again after close.
   */
  ServiceController<PlayerService> player;

  @SuppressWarnings("unchecked")
  Host() throws Exception {
    // The list is static and shared by every Host, so clearing it here leaves a test with only
    // this host's events.
    events.clear();
    // Each Host is a new process: the app's singletons start over.
    Field authClient = AuthClient.class.getDeclaredField("instance");
    authClient.setAccessible(true);
    authClient.set(null, null);
    // LocalBroadcastManager caches its instance in this field; dropping it means the next
    // getInstance builds a new one without the receivers a previous host registered.
    Field broadcaster = LocalBroadcastManager.class.getDeclaredField("mInstance");
    broadcaster.setAccessible(true);
    broadcaster.set(null, null);
    // Only one server is referenced at a time, so the previous one is stopped before it is
    // replaced.
    if (server != null) {
      server.stop();
    }
    server = new ApiServer();
    Interceptor toServer = new Interceptor() {
      @Override
      public okhttp3.Response intercept(Chain chain) throws java.io.IOException {
        Request request = chain.request();
        if (request.url().host().endsWith(".example")) {
          HttpUrl url = request.url().newBuilder().scheme("http").host("127.0.0.1").port(server.getPort()).build();
          request = request.newBuilder().url(url).build();
        }
        return chain.proceed(request);
      }
    };
    // Clients taken from OkHttpClientProvider after this call carry the interceptor.
    OkHttpClientProvider.replaceOkHttpClient(new OkHttpClient.Builder().addInterceptor(toServer).build());

    startFresco(app);
    // Attaches the proxy instance built below before any module exists, so a module's getJSModule
    // or queue lookup through this context reaches those proxies.
    context.initializeWithInstance(catalystInstance());
    // getPackages is protected, so it is called reflectively on the app's own host to get the same
    // list that MainApplication declares.
    Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
    getPackages.setAccessible(true);
    for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(app.getReactNativeHost())) {
      // Only these two packages are instantiated and MainReactPackage's modules are left out; the
      // cast below assumes both packages are LazyReactPackages.
      if (reactPackage instanceof XyypPackage || reactPackage instanceof FirebasePackage) {
        for (ModuleSpec spec : ((LazyReactPackage) reactPackage).getNativeModules(context)) {
          BaseJavaModule module = (BaseJavaModule) spec.getProvider().get();
          // Called once per module right after creation, when the context already has its catalyst
          // instance.
          module.initialize();
          modules.put(module.getName(), module);
        }
      }
    }
  }

  /** Resumes the host; the first time, Android creates PlayerService and hands its binder on. */
  void resume() {
    if (player == null) {
      // Builds and creates the service once and binds it by calling onBind directly. It then
      // registers that binder with the shadow application, so a later bindService to this
      // component gets it. Later resumes reuse the same service.
      player = Robolectric.buildService(PlayerService.class).create();
      IBinder binder = player.get().onBind(new Intent(app, PlayerService.class));
      shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), binder);
    }
    // Resumed with no activity; the 50 ms idle lets work posted on the main looper during the
    // resume run before the caller goes on.
    context.onHostResume(null);
    idle(50);
  }

  void pause() {
    // Pauses the context and runs the looper for the same 50 ms as resume.
    context.onHostPause();
    idle(50);
  }

  void close() {
    if (player != null) {
      // Runs the service's destroy lifecycle; clearing the field lets the next resume build a
      // fresh service.
      player.destroy();
      player = null;
    }
  }

  /**
   * Android's media session service: hands a controller's command (a dispatch method of the
   * framework session, such as dispatchPause or dispatchMediaButton) to the session's callback.
   */
  static void command(MediaSessionCompat session, String dispatch, Object... args) throws Exception {
    // Builds the argument list with a RemoteUserInfo first, followed by the given args. A method
    // matches by name and by a parameter count one above args.length, and the first match found is
    // invoked. So command(session, "dispatchPause") calls dispatchPause with only the
    // RemoteUserInfo. No match throws NoSuchMethodException.
    Object[] all = new Object[args.length + 1];
    all[0] = new MediaSessionManager.RemoteUserInfo("host", 0, 0);
    System.arraycopy(args, 0, all, 1, args.length);
    for (Method method : MediaSession.class.getDeclaredMethods()) {
      if (method.getName().equals(dispatch) && method.getParameterCount() == all.length) {
        method.setAccessible(true);
        // Invoked on the framework MediaSession that the compat session wraps.
        method.invoke(session.getMediaSession(), all);
        return;
      }
    }
    throw new NoSuchMethodException(dispatch);
  }

  /**
   * Fresco as React Native's FrescoModule starts it, with image bytes on the Java heap, since
   * Fresco's native memory library is not there.
   */
  private static void startFresco(Context context) {
    // Only the byte buffer factory is replaced; every other pool comes from the default
    // PoolConfig.
    PoolFactory pools = new PoolFactory(PoolConfig.newBuilder().build()) {
      @Override
      public PooledByteBufferFactory getPooledByteBufferFactory() {
        return new HeapBuffers();
      }
    };
    Fresco.initialize(context, ImagePipelineConfig.newBuilder(context).setPoolFactory(pools).build());
  }

  /**
   * Buffers backed by plain byte arrays; the size hints passed to the capacity overloads are
   * ignored.
   */
  private static final class HeapBuffers implements PooledByteBufferFactory {
    @Override
    public PooledByteBuffer newByteBuffer(int size) {
      return new HeapBuffer(new byte[size], size);
    }

    @Override
    public PooledByteBuffer newByteBuffer(InputStream in) throws IOException {
      PooledByteBufferOutputStream out = newOutputStream();
      // Copies the stream in 8 KiB chunks until read returns -1; an empty stream yields a buffer
      // of size 0.
      byte[] chunk = new byte[8192];
      for (int n; (n = in.read(chunk)) != -1; ) {
        out.write(chunk, 0, n);
      }
      return out.toByteBuffer();
    }

    @Override
    public PooledByteBuffer newByteBuffer(byte[] bytes) {
      // Cloned so that later writes to the caller's array do not change the buffer.
      return new HeapBuffer(bytes.clone(), bytes.length);
    }

    @Override
    public PooledByteBuffer newByteBuffer(InputStream in, int initialCapacity) throws IOException {
      return newByteBuffer(in);
    }

    @Override
    public PooledByteBufferOutputStream newOutputStream() {
      return new PooledByteBufferOutputStream() {
        // Bytes accumulate here; toByteBuffer copies them, so it can be called more than once and
        // each buffer holds what was written up to that point.
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        @Override
        public void write(int b) {
          bytes.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
          bytes.write(b, off, len);
        }

        @Override
        public PooledByteBuffer toByteBuffer() {
          return new HeapBuffer(bytes.toByteArray(), bytes.size());
        }

        @Override
        public int size() {
          return bytes.size();
        }
      };
    }

    @Override
    public PooledByteBufferOutputStream newOutputStream(int initialCapacity) {
      return newOutputStream();
    }
  }

  /**
   * A read-only view of an array whose size equals its length in every construction here. Reads
   * are bounded only by the array, and close just sets the flag.
   */
  private static final class HeapBuffer implements PooledByteBuffer {
    private final byte[] bytes;
    private final int size;
    private boolean closed;

    HeapBuffer(byte[] bytes, int size) {
      this.bytes = bytes;
      this.size = size;
    }

    @Override
    public int size() {
      return size;
    }

    @Override
    public byte read(int offset) {
      return bytes[offset];
    }

    @Override
    public void read(int offset, byte[] buffer, int bufferOffset, int length) {
      System.arraycopy(bytes, offset, buffer, bufferOffset, length);
    }

    @Override
    public long getNativePtr() {
      // There is no native memory behind a heap buffer to point at.
      throw new UnsupportedOperationException("heap buffer");
    }

    @Override
    public void close() {
      closed = true;
    }

    @Override
    public boolean isClosed() {
      return closed;
    }
  }

  /** The payload of the last event of that name, or null if there is none. */
  static Object last(String name) {
    // Scans the whole list and keeps the latest match, so null means either there was no such
    // event or the last one had a null payload.
    Object payload = null;
    for (Map.Entry<String, Object> event : events) {
      if (event.getKey().equals(name)) {
        payload = event.getValue();
      }
    }
    return payload;
  }

  /** Runs the main looper, and the clock, for that long. */
  static void idle(long millis) {
    // Advances the looper in 20 ms steps, one for each started 20 ms of millis. idle(50) runs t =
    // 0, 20 and 40, which is three steps and 60 ms of looper time, while idle(0) does nothing. The
    // 2 ms real sleep per step gives background threads time to post their results.
    for (long t = 0; t < millis; t += 20) {
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
      sleep(2);
    }
  }

  static void waitFor(BooleanSupplier condition, long millis) {
    // The deadline is wall-clock time while the looper advances in idle steps. The condition is
    // checked before each step, so one that is already true returns at once.
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out; events: " + events);
      }
      idle(20);
    }
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // Restores the interrupt flag that catching the exception cleared.
      Thread.currentThread().interrupt();
    }
  }

  private static CatalystInstance catalystInstance() {
    // Runs each runOnQueue task at once on the calling thread. Methods returning boolean answer
    // true, and all others return null.
    final MessageQueueThread queue = proxy(MessageQueueThread.class, new InvocationHandler() {
      @Override
      public Object invoke(Object self, Method method, Object[] args) {
        if (method.getName().equals("runOnQueue")) {
          ((Runnable) args[0]).run();
        }
        return method.getReturnType() == boolean.class ? true : null;
      }
    });
    final ReactQueueConfiguration queues = proxy(ReactQueueConfiguration.class, new InvocationHandler() {
      @Override
      public Object invoke(Object self, Method method, Object[] args) {
        // Hands out the same inline queue for every getter that returns a MessageQueueThread, so
        // UI, module and JS work all run on the caller's thread.
        return method.getReturnType() == MessageQueueThread.class ? queue : null;
      }
    });
    final RCTDeviceEventEmitter emitter = proxy(RCTDeviceEventEmitter.class, new InvocationHandler() {
      @Override
      public Object invoke(Object self, Method method, Object[] args) {
        // Every call is taken as emit(name, data) and appended in order.
        events.add(new SimpleEntry<>((String) args[0], args[1]));
        return null;
      }
    });
    return proxy(CatalystInstance.class, new InvocationHandler() {
      @Override
      public Object invoke(Object self, Method method, Object[] args) {
        // getJSModule returns the emitter whatever interface is asked for; any other boolean
        // method answers false and the rest return null.
        switch (method.getName()) {
          case "getJSModule":
            return emitter;
          case "getReactQueueConfiguration":
            return queues;
          default:
            return method.getReturnType() == boolean.class ? false : null;
        }
      }
    });
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, InvocationHandler handler) {
    // The proxy is defined in Host's class loader and implements only the given interface.
    return (T) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] {type}, handler);
  }

  /** A promise as the bridge hands it to a module, keeping how it was settled. */
  static final class Result implements Promise {
    /**
     * Set by every resolve and reject, so a resolve with null still counts as settled.
     */
    boolean settled;
    Object value;
    Throwable error;

    @Override
    public void resolve(Object value) {
      settled = true;
      this.value = value;
    }

    @Override
    public void reject(String code, String message) {
      reject(code, message, null);
    }

    @Override
    public void reject(String code, Throwable error) {
      reject(code, null, error);
    }

    @Override
    public void reject(String code, String message, Throwable error) {
      settled = true;
      // Without a Throwable, the error is an Exception built from the code and message:
      // reject("E_AUTH", "denied") gives "E_AUTH: denied" and reject("denied") gives "null:
      // denied". The value keeps whatever it held before.
      this.error = error != null ? error : new Exception(code + ": " + message);
    }

    @Override
    public void reject(String message) {
      reject(null, message, null);
    }

    @Override
    public void reject(Throwable error) {
      reject(null, null, error);
    }
  }

  /** Writable maps and arrays in plain Java, as React Native's native library is not loaded. */
  @Implements(Arguments.class)
  public static class ShadowArguments {
    @Implementation
    public static WritableMap createMap() {
      // JavaOnlyMap and JavaOnlyArray keep their entries in Java collections.
      return new JavaOnlyMap();
    }

    @Implementation
    public static WritableArray createArray() {
      return new JavaOnlyArray();
    }
  }

  @Implements(NativeMap.class)
  public static class ShadowNativeMap {
    /**
     * Robolectric runs this in place of NativeMap's static initializer.
     */
    @Implementation
    protected static void __staticInitializer__() {
      // the native library is not loaded
    }
  }

  /** An audio output that plays at the clock's pace rather than taking all it is given at once. */
  @Implements(AudioTrack.class)
  public static class ShadowRealtimeAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    /**
     * Milliseconds played before the current run.
     */
    private long playedMillis;
    /**
     * Uptime at which the current run started, or -1 while not playing.
     */
    private long startedAt = -1;

    private long played() {
      // Played time is the stored total plus the running interval: 300 ms stored and a run started
      // at uptime 1000 give 550 at uptime 1250.
      return playedMillis + (startedAt >= 0 ? SystemClock.uptimeMillis() - startedAt : 0);
    }

    @Override
    @Implementation
    protected void play() {
      super.play();
      // Starts a new run from now without resetting the stored total.
      startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void native_pause() {
      // Folds the running interval into the total and stops the clock.
      playedMillis = played();
      startedAt = -1;
    }

    @Override
    @Implementation
    protected void flush() {
      super.flush();
      playedMillis = 0;
      // Flushing starts the count over; a playing track restarts its run from now, and a paused
      // one stays stopped.
      startedAt = startedAt >= 0 ? SystemClock.uptimeMillis() : -1;
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
      // Caps the head at the frames the elapsed time allows: at 44100 Hz with 500 ms played, that
      // is 22050 frames, however many were written.
      return (int) Math.min(super.getPlaybackHeadPosition(), played() * track.getSampleRate() / 1000);
    }
  }

  /** React Native's native libraries are not there to load. */
  @Implements(SoLoader.class)
  public static class ShadowSoLoader {
    /**
     * Robolectric calls this instead of SoLoader.init, so MainApplication.onCreate can run.
     */
    @Implementation
    public static void init(Context context, boolean nativeExopackage) {
      // nothing to unpack
    }
  }

  @Implements(NativeArray.class)
  public static class ShadowNativeArray {
    /**
     * Robolectric runs this in place of NativeArray's static initializer.
     */
    @Implementation
    protected static void __staticInitializer__() {
      // the native library is not loaded
    }
  }
}

/*
 * Robolectric tests of PlayerManager and the PlayerService it drives, observed through emitted
 * events, private service fields read by reflection, posted notifications and Robolectric shadows.
 * setUp serves three WAV tracks, takes the PlayerManager module, resumes the host and keeps its
 * service. queue() loads a, b and c in that order, so they are queue items 0, 1 and 2. last()
 * reads the latest payload of an event, and waitFor polls until a key holds a value, which is how
 * each test waits on asynchronous playback. The state numbers the tests wait on equal
 * PlaybackStateCompat's constants: 0 none, 2 paused, 3 playing, 6 buffering and 7 error.
 */
package mn.xyyp.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import api.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
  private Host host;
  private PlayerManager manager;
  private PlayerService service;

  /** A WAV file of that many seconds of 8 kHz mono 16-bit silence. */
  static byte[] wav(int seconds) {
    // 8000 samples per second × 2 bytes per sample gives 16000 bytes per second, so 60 s makes
    // 960000 data bytes.
    int size = seconds * 16000;
    ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    // This is the 44-byte little-endian header. The RIFF size is the file length minus 8 (36 +
    // data). It is followed by a 16-byte fmt chunk with format 1 (PCM), 1 channel, 8000 Hz, 16000
    // bytes per second, 2-byte blocks and 16 bits, and then the data chunk length.
    header.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
        .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
        .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(size);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(header.array(), 0, 44);
    // The zero-filled samples are the silence.
    out.write(new byte[size], 0, size);
    return out.toByteArray();
  }

  static JavaOnlyMap track(String id, String url) {
    // _id is the id that playTrack takes and that the track events report.
    return JavaOnlyMap.of("_id", id, "title", "Title " + id, "artist", "Artist " + id, "url", url);
  }

  @After
  public void tearDown() {
    host.close();
  }

  @Before
  public void setUp() throws Exception {
    host = new Host();
    for (String id : new String[] {"a", "b", "c"}) {
      // c lasts 2 seconds, so it ends quickly, which the next/previous test relies on. a and b
      // last 60 seconds, so they keep playing for the length of a test.
      Host.server.putFile("/files/" + id + ".wav", wav(id.equals("c") ? 2 : 60));
    }
    manager = (PlayerManager) host.modules.get("PlayerManager");
    host.resume();
    service = host.player.get();
  }

  private void queue() {
    JavaOnlyArray tracks = new JavaOnlyArray();
    for (String id : new String[] {"a", "b", "c"}) {
      tracks.pushMap(track(id, Host.server.url("/files/" + id + ".wav")));
    }
    // The options are empty and the resolved result is not checked.
    manager.setQueue(tracks, new JavaOnlyMap(), new Host.Result());
  }

  private static Object last(String event, String key) {
    JavaOnlyMap payload = (JavaOnlyMap) Host.last(event);
    // This returns null when the event was never emitted, so waiting keeps polling instead of
    // throwing.
    return payload == null ? null : payload.toHashMap().get(key);
  }

  private static void waitFor(String event, String key, Object value) {
    // The values are compared with equals, so the value must have the payload's boxed type.
    // waitState passes an Integer, which a Long or Double in the payload would never equal.
    Host.waitFor(() -> value.equals(last(event, key)), 10000);
  }

  private static void waitState(int state) {
    waitFor("PLAYER_EVENT_STATE", "state", state);
  }

  /**
   * The cast is unchecked: T comes from the assignment target, so a wrong type fails with
   * ClassCastException at the caller.
   */
  private <T> T field(String name) throws Exception {
    Field field = PlayerService.class.getDeclaredField(name);
    field.setAccessible(true);
    return (T) field.get(service);
  }

  private Notification notification() {
    NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    List<Notification> all = shadowOf(manager).getAllNotifications();
    // This returns the most recently posted notification, or null when none is posted, as after
    // reset.
    return all.isEmpty() ? null : all.get(all.size() - 1);
  }

  private void play(String id) {
    manager.playTrack(id);
    waitFor("PLAYER_EVENT_TRACK", "track", id);
    waitState(3);
  }

  private static Object resolved(java.util.function.Consumer<Promise> call, String key) {
    Host.Result result = new Host.Result();
    call.accept(result);
    // The promise must have resolved with a JavaOnlyMap.
    return ((JavaOnlyMap) result.value).toHashMap().get(key);
  }

  @Test
  public void connectSendsTrackThenStateAndGettersReadTheService() {
    queue();
    play("a");
    assertEquals("a", resolved(manager::getUuid, "uuid"));
    assertEquals("a", resolved(manager::getTrack, "track"));
    assertEquals(3, resolved(manager::getState, "state"));
    host.pause();
    // While the host is paused, the getters are expected to resolve null.
    assertNull(resolved(manager::getState, "state"));
    assertNull(resolved(manager::getUuid, "uuid"));
    Host.events.clear();
    host.resume();
    // On resume, the first events replay the current track and then its state, in that order.
    assertEquals("PLAYER_EVENT_TRACK={track=a}", Host.events.get(0).toString());
    assertEquals("PLAYER_EVENT_STATE={state=3}", Host.events.get(1).toString());
  }

  @Test
  public void playTrackLoadsPlaysAndReportsProgress() throws Exception {
    queue();
    manager.playTrack("b");
    waitFor("PLAYER_EVENT_TRACK", "track", "b");
    waitState(3);
    // Buffering (6) is expected on the way to playing.
    assertTrue(Host.events.toString().contains("PLAYER_EVENT_STATE={state=6}"));
    MediaMetadataCompat metadata = field("metadata");
    assertEquals("Title b", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    assertEquals("Artist b", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
    // b is at index 1 of the queue, so that is its active queue item id.
    assertEquals(1, ((PlaybackStateCompat) field("state")).getActiveQueueItemId());
    Notification notification = notification();
    assertEquals("Title b", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Artist b", notification.extras.getString(Notification.EXTRA_TEXT));
    // These are the three actions shown while playing, in order; the middle one is Pause.
    assertEquals("Previous Pause Next", notification.actions[0].title + " " + notification.actions[1].title + " " + notification.actions[2].title);
    Host.waitFor(() -> (Double) last("PLAYER_EVENT_PROGRESS", "progress") > 0, 5000);
    JavaOnlyMap progress = (JavaOnlyMap) Host.last("PLAYER_EVENT_PROGRESS");
    assertEquals(60.0, progress.getDouble("duration"), 0);
    // progress is expected to equal position / 60 s, to within one second's share.
    assertEquals(progress.getDouble("position") / 60, progress.getDouble("progress"), 1.0 / 60);
  }

  @Test
  public void pausePlayAndPlayTrackOfTheCurrentTrackToggle() {
    queue();
    play("a");
    manager.pause();
    waitState(2);
    manager.play();
    waitState(3);
    // playTrack of the track already playing pauses it, and a second call plays it again.
    manager.playTrack("a");
    waitState(2);
    manager.playTrack("a");
    waitState(3);
  }

  @Test
  public void nextAndPreviousStopAtTheEndsUnlessRepeatAndEndedTracksMoveOn() {
    queue();
    play("a");
    // At the first track, previous does nothing; idle gives any queued change time to show.
    manager.playPrevious();
    Host.idle(100);
    assertEquals("a", service.getTrack());
    manager.playNext();
    waitFor("PLAYER_EVENT_TRACK", "track", "b");
    manager.playNext();
    waitFor("PLAYER_EVENT_TRACK", "track", "c");
    // c lasts 2 s, and without repeat the end of the queue leaves the state at none.
    Host.waitFor(() -> service.getState() == PlaybackStateCompat.STATE_NONE, 10000);
    manager.playNext();
    Host.idle(100);
    assertEquals("c", service.getTrack());
    // With repeat on, next wraps from c to a and previous wraps from a to c.
    manager.setRepeat(true);
    manager.playNext();
    waitFor("PLAYER_EVENT_TRACK", "track", "a");
    manager.playPrevious();
    waitFor("PLAYER_EVENT_TRACK", "track", "c");
    // c ends after 2 s and, with repeat on, playback moves on to a.
    waitFor("PLAYER_EVENT_TRACK", "track", "a");
  }

  @Test
  public void seekToSeeksToTheShareOfTheDuration() throws Exception {
    queue();
    play("a");
    // The player is paused so the position does not move after the seek.
    manager.pause();
    waitState(2);
    manager.seekTo(0.25);
    // 0.25 × 60 s = 15 s, which reads as 15000 ms.
    assertEquals(15000, ((AudioPlayer) field("player")).getCurrentPosition());
  }

  @Test
  public void resetStopsAndClearsEverything() throws Exception {
    queue();
    play("a");
    Host.events.clear();
    manager.reset();
    Host.idle(100);
    // reset must emit state 0 and then a null track before anything else.
    assertTrue(Host.events.toString(), Host.events.toString().startsWith(
        "[PLAYER_EVENT_STATE={state=0}, PLAYER_EVENT_TRACK={track=null}"));
    assertEquals(0, last("PLAYER_EVENT_STATE", "state"));
    assertNull(notification());
    assertEquals(Player.STATE_IDLE, ((AudioPlayer) field("player")).getPlaybackState());
    // Skipping to item 1 after reset must leave no track playing.
    Host.command(field("session"), "dispatchSkipToItem", 1L);
    Host.idle(50);
    assertNull(service.getTrack());
  }

  @Test
  public void destroyReleasesThePlayer() {
    host.close();
    for (ShadowApplication.Wrapper receiver : shadowOf(host.app).getRegisteredReceivers()) {
      // After close, no receiver for volume changes may remain registered.
      assertFalse(receiver.getIntentFilter().hasAction("android.media.VOLUME_CHANGED_ACTION"));
    }
  }

  @Test
  public void mediaButtonsAndTransportControlsReachTheSession() throws Exception {
    queue();
    play("a");
    MediaSessionCompat session = field("session");
    shadowOf(host.app).clearStartedServices();
    // Sending the Pause action's intent starts a service. That intent is handed to onStartCommand
    // and then dispatched to the session as a media button, which should pause.
    notification().actions[1].actionIntent.send();
    Host.idle(50);
    Intent button = shadowOf(host.app).getNextStartedService();
    service.onStartCommand(button, 0, 1);
    Host.command(session, "dispatchMediaButton", button);
    waitState(2);
    Host.command(session, "dispatchPlay");
    waitState(3);
    Host.command(session, "dispatchPause");
    waitState(2);
    Host.command(session, "dispatchNext");
    waitFor("PLAYER_EVENT_TRACK", "track", "b");
    // Item 2 is c.
    Host.command(session, "dispatchSkipToItem", 2L);
    waitFor("PLAYER_EVENT_TRACK", "track", "c");
    Host.command(session, "dispatchPrevious");
    waitFor("PLAYER_EVENT_TRACK", "track", "b");
    Host.command(session, "dispatchStop");
    Host.waitFor(() -> service.getTrack() == null, 5000);
  }

  @Test
  public void audioFocusLossPausesAndOnlyATransientOneResumes() {
    queue();
    play("a");
    // This is the listener of the last audio focus request the service made.
    AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE))
        .getLastAudioFocusRequest().listener;
    // A transient loss pauses, and the following gain resumes.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    waitState(2);
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    waitState(3);
    // A permanent loss pauses, and a later gain must leave playback paused.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    waitState(2);
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    Host.idle(200);
    assertEquals(2, last("PLAYER_EVENT_STATE", "state"));
  }

  @Test
  public void unpluggingTheHeadsetPauses() {
    queue();
    play("a");
    // state 1 means plugged in and must not pause; state 0 means unplugged and must pause.
    host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
    Host.idle(50);
    assertEquals(3, last("PLAYER_EVENT_STATE", "state"));
    host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
    waitState(2);
  }

  @Test
  public void httpAndConnectionErrorsToastAndEmitTheErrorState() throws Exception {
    // A server stopped right after starting gives a URL that nothing answers, for the
    // connection-error case.
    ApiServer gone = new ApiServer();
    gone.stop();
    JavaOnlyArray tracks = new JavaOnlyArray();
    for (int code : new int[] {403, 404, 500}) {
      Host.server.fail("/files/" + code, code);
      tracks.pushMap(track(String.valueOf(code), Host.server.url("/files/" + code)));
    }
    tracks.pushMap(track("gone", gone.url("/files/a.wav")));
    manager.setQueue(tracks, new JavaOnlyMap(), new Host.Result());
    // There is one expected toast per track, in queue order: 403, 404, 500, then the unreachable
    // server.
    String[] toasts = {"Уучлаарай, та үйлчилгээний эрхээ сунгана уу", "Уучлаарай, энэ дууг тоглуулах боломжгүй",
        "Уучлаарай, сервертэй холбогдоход алдаа гарлаа", "Уучлаарай, интернэт холболтоо шалгана уу"};
    for (int i = 0; i < 4; i++) {
      Host.events.clear();
      manager.playTrack(tracks.getMap(i).getString("_id"));
      Host.waitFor(() -> Host.events.toString().contains("PLAYER_EVENT_STATE={state=7}"), 10000);
      assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
    }
  }

  @Test
  public void changingOrResettingATrackLogsTheSecondsListened() throws Exception {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(host.app);
    analytics.events.clear();
    analytics.params.clear();
    queue();
    play("a");
    AudioPlayer player = field("player");
    // At least 2000 ms must have played, so the logged duration is at least 2 seconds.
    Host.waitFor(() -> player.getCurrentPosition() >= 2000, 10000);
    manager.playNext();
    // Changing tracks logs one play_track event for the track that was left; reset then logs b.
    assertEquals("[play_track]", analytics.events.toString());
    assertEquals("a", analytics.params.get(0).getString("item_id"));
    assertTrue(analytics.params.get(0).getLong("duration") >= 2);
    manager.reset();
    assertEquals("b", analytics.params.get(1).getString("item_id"));
  }

  @Test
  public void lastUnbindWhilePlayingGoesToTheForegroundAndABindComesBack() {
    queue();
    play("a");
    // Unbinding while playing puts the service in the foreground with the current notification;
    // rebinding stops the foreground.
    host.player.unbind();
    assertSame(notification(), shadowOf(service).getLastForegroundNotification());
    assertNotEquals(0, shadowOf(service).getLastForegroundNotificationId());
    assertFalse(shadowOf(service).isForegroundStopped());
    host.player.rebind();
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void thumbnailBecomesSessionArtAndLargeIcon() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A 64×64 red PNG is served as a's thumbnail.
    Bitmap thumb = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
    thumb.eraseColor(Color.RED);
    thumb.compress(Bitmap.CompressFormat.PNG, 100, png);
    Host.server.putFile("/files/thumb.png", png.toByteArray());
    JavaOnlyMap track = track("a", Host.server.url("/files/a.wav"));
    track.putString("thumb", Host.server.url("/files/thumb.png"));
    manager.setQueue(JavaOnlyArray.of(track, track("b", Host.server.url("/files/b.wav"))), new JavaOnlyMap(), new Host.Result());
    manager.playTrack("a");
    // a's thumbnail loads while b is current. b's art must stay null, so a late image for a is not
    // shown for b.
    play("b");
    Host.waitFor(() -> Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(track.getString("thumb"))), 10000);
    // This gives any pending art update time to run before the check.
    Host.sleep(100);
    Host.idle(50);
    assertNull(((MediaMetadataCompat) field("metadata")).getBitmap(MediaMetadataCompat.METADATA_KEY_ART));
    play("a");
    // Back on a, the red thumbnail becomes the notification's large icon and the session art.
    Host.waitFor(() -> notification().getLargeIcon().getBitmap().getPixel(10, 10) == Color.RED, 10000);
    MediaMetadataCompat metadata = field("metadata");
    assertEquals(64, metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ART).getWidth());
  }

  @Test
  public void drmLicenceRequestsGoThroughTheAppClientWithTheBearerToken() throws Exception {
    // Signing in yields the access token that the /tracks/ licence path is expected to require.
    Host.server.addAccount("bold", "secret");
    ((AuthManager) host.modules.get("AuthManager")).signInWithEmail("bold", "secret", new Host.Result());
    Host.server.putFile("/tracks/license", new byte[] {7});
    HttpMediaDrmCallback callback = field("drmCallback");
    // This property is sent as a header with the licence request.
    callback.setKeyRequestProperty("track", "a");
    // An empty licence URL in the key request makes the callback use its default licence URL.
    byte[] licence = callback.executeKeyRequest(C.WIDEVINE_UUID, new ExoMediaDrm.KeyRequest(new byte[] {1}, ""));
    assertEquals(7, licence[0]);
    String request = Host.server.requests.get(Host.server.requests.size() - 1);
    // The last logged request must be a POST to the licence path that carries a bearer token.
    assertTrue(request, request.startsWith("POST /tracks/license Bearer "));
  }
}

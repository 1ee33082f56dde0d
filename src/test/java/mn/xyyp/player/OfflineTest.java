/*
 * Robolectric tests of offline downloads made through the OfflineManager module and of playing
 * them back through PlayerManager. setUp empties the default Realm, serves two 2-second WAV files
 * and two small images, and builds track a with a cover and a thumb, and track b with the same
 * cover only. download() calls the manager, then builds the OfflineService from the intent the
 * manager started and waits until the service stops itself. state() turns the value that getState
 * resolves into a string, and the assertions read OfflineTrack and OfflineImage rows and the files
 * they point to.
 */
package mn.xyyp.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import java.io.File;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
  private Host host;
  private OfflineManager offline;
  private JavaOnlyMap a;
  private JavaOnlyMap b;

  @Before
  public void setUp() throws Exception {
    host = new Host();
    Realm.getDefaultInstance().deleteAll();
    offline = (OfflineManager) host.modules.get("OfflineManager");
    for (String name : new String[] {"a.wav", "b.wav", "cover.png", "thumb.png"}) {
      // Each image's bytes are its own file name, so the stored cover can be checked by reading
      // back "cover.png".
      Host.server.putFile("/files/" + name, name.endsWith(".wav") ? PlayerTest.wav(2) : name.getBytes());
    }
    a = PlayerTest.track("a", Host.server.url("/files/a.wav"));
    a.putString("cover", Host.server.url("/files/cover.png"));
    a.putString("thumb", Host.server.url("/files/thumb.png"));
    b = PlayerTest.track("b", Host.server.url("/files/b.wav"));
    // b shares a's cover URL but has no thumb, so removing a can delete the thumb while the cover
    // must stay.
    b.putString("cover", Host.server.url("/files/cover.png"));
    host.resume();
  }

  @After
  public void tearDown() {
    host.close();
  }

  /** OfflineManager starts the service; Android creates it and hands it the intent. */
  private void download(JavaOnlyMap track) {
    // Clearing earlier starts makes getNextStartedService return the intent started by this call.
    shadowOf(host.app).clearStartedServices();
    offline.download(track);
    ServiceController<OfflineService> service = Robolectric
        .buildService(OfflineService.class, shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);
    // The service stopping itself is taken as the end of the download, whether it succeeded or
    // failed.
    Host.waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 10000);
  }

  private String state() {
    Host.Result result = new Host.Result();
    offline.getState(result);
    return result.value.toString();
  }

  private static String path(Class<? extends io.realm.RealmObject> model, String key, String value, boolean media) {
    Object row = Realm.getDefaultInstance().where(model).equalTo(key, value).findFirst();
    // media picks the column: the media path of an OfflineTrack row or the path of an OfflineImage
    // row. The result is null when no row matches.
    return row == null ? null : media ? ((OfflineTrack) row).realmGet$media() : ((OfflineImage) row).realmGet$path();
  }

  @Test
  public void downloadsAreListedRemovedAndReset() throws Exception {
    download(a);
    download(b);
    // A second download of b must not add a second entry for it.
    download(b);
    assertEquals("{a=true, b=true}", state());
    File media = new File(path(OfflineTrack.class, "id", "a", true));
    // 32044 bytes is the 44-byte header plus 2 s × 16000 bytes of samples.
    assertEquals(32044, media.length());
    File cover = new File(path(OfflineImage.class, "url", a.getString("cover"), false));
    File thumb = new File(path(OfflineImage.class, "url", a.getString("thumb"), false));
    assertEquals("cover.png", new String(java.nio.file.Files.readAllBytes(cover.toPath()), java.nio.charset.StandardCharsets.UTF_8));
    // There are two image rows: the shared cover is stored once, plus a's thumb.
    assertEquals(2, Realm.getDefaultInstance().where(OfflineImage.class).findAll().size());

    offline.removeTracks(JavaOnlyArray.of(a));
    assertEquals("{b=true}", state());
    assertFalse(media.exists());
    assertFalse(thumb.exists());
    // The cover is kept because b still refers to it.
    assertTrue(cover.exists());
    assertEquals(1, Realm.getDefaultInstance().where(OfflineImage.class).findAll().size());

    offline.reset();
    assertEquals("{}", state());
    assertFalse(cover.exists());
    assertFalse(OfflineService.directory(host.app).exists());
    assertTrue(Realm.getDefaultInstance().where(OfflineImage.class).findAll().isEmpty());
  }

  @Test
  public void aFailedDownloadStoresNoRow() {
    // a's media answers 404, so its download fails and nothing should be listed.
    Host.server.fail("/files/a.wav", 404);
    download(a);
    assertEquals("{}", state());
  }

  @Test
  public void offlineModePlaysADownloadedTrackFromItsFile() {
    download(a);
    // With the server stopped, only a downloaded file can play.
    Host.server.stop();
    PlayerManager player = (PlayerManager) host.modules.get("PlayerManager");
    player.setQueue(JavaOnlyArray.of(a, b), new JavaOnlyMap(), new Host.Result());
    player.setOffline(true);
    player.playTrack("a");
    Host.waitFor(() -> "{state=3}".equals(String.valueOf(Host.last("PLAYER_EVENT_STATE"))), 10000);
    player.playTrack("b");
    // b was never downloaded, so in offline mode it has no file and ends in state 7.
    streamFails();
    player.setOffline(false);
    player.playTrack("a");
    // Back online, a is streamed from the stopped server and fails, which shows the file is used
    // only in offline mode.
    streamFails();
  }

  private static void streamFails() {
    // Events are cleared first so that an earlier state 7 cannot end the wait.
    Host.events.clear();
    Host.waitFor(() -> Host.events.toString().contains("PLAYER_EVENT_STATE={state=7}"), 10000);
  }
}

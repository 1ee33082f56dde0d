/*
 * Runs Start.run with its output captured in a buffer. It checks that the printed text names each
 * of five modules, shows the playing state constant as 3, and includes a first track event whose
 * track is null.
 */
package mn.xyyp.player;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void startPrintsModulesAndFirstTrackEvent() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Start.run(new PrintStream(out, true));
    String printed = out.toString();
    for (String module : new String[] {"AuthManager", "OfflineManager", "PlayerManager",
        "FirebaseAnalyticsManager", "FirebaseMessagingManagr"}) {
      assertTrue(printed, printed.contains("module " + module + " "));
    }
    assertTrue(printed, printed.contains("PLAYER_STATE_PLAYING=3"));
    assertTrue(printed, printed.contains("event PLAYER_EVENT_TRACK {track=null}"));
  }
}

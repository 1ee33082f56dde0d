package mn.xyyp.player;

import com.facebook.react.bridge.BaseJavaModule;

import java.io.PrintStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the app under Robolectric as its Android host, with React Native's part
 * played by Host. Prints each module with its constants, then the events the modules emit once the
 * host resumes and PlayerService is bound.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() throws Exception {
    run(System.out);
  }

  static void run(PrintStream out) throws Exception {
    Host host = new Host();
    for (BaseJavaModule module : host.modules.values()) {
      out.println("module " + module.getName() + " " + module.getConstants());
    }
    host.resume();
    Host.waitFor(() -> Host.last("PLAYER_EVENT_TRACK") != null, 5000);
    for (Map.Entry<String, Object> event : Host.events) {
      out.println("event " + event.getKey() + " " + event.getValue());
    }
  }
}

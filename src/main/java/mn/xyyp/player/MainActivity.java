package mn.xyyp.player;

import com.facebook.react.ReactActivity;

/**
 * The React Native screen; PlayerService's notification opens it.
 */
public class MainActivity extends ReactActivity {

  @Override
  protected String getMainComponentName() {
    return "Xyyp";
  }
}

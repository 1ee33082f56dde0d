/*
 * Provides the ReactNativeHost, with developer support off and three packages, and in onCreate
 * initialises SoLoader, AuthClient and Realm before any module runs.
 */
package mn.xyyp.player;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;

import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

/**
 * The app's start: registers the bridge packages and prepares what the modules need before any of
 * them runs.
 */
public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // Modules register in this order; Host calls this method reflectively and keeps only the
      // XyypPackage and FirebasePackage modules.
      return Arrays.<ReactPackage>asList(
          new MainReactPackage(),
          new XyypPackage(),
          new FirebasePackage()
      );
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    SoLoader.init(this, false);
    AuthClient.init(this);
    Realm.init(this);
  }
}

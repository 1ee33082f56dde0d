/*
 * Registers three native modules lazily. Each ModuleSpec holds a Provider that builds its module
 * only when get is called, and all three share the application context passed in. Module info is
 * gathered by reflection, and no JavaScript modules are declared.
 */
package mn.xyyp.player;

import com.facebook.react.LazyReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Provider;

public class XyypPackage extends LazyReactPackage {

  @Override
  public List<ModuleSpec> getNativeModules(final ReactApplicationContext context) {
    return Arrays.asList(
      new ModuleSpec(
        AuthManager.class,
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            // Each get call builds a new instance around the captured context.
            return new AuthManager(context);
          }
        }
      ),

      new ModuleSpec(
        OfflineManager.class,
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new OfflineManager(context);
          }
        }
      ),

      new ModuleSpec(
        PlayerManager.class,
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            // Constructing PlayerManager starts the player service, so that happens only when this
            // provider is invoked.
            return new PlayerManager(context);
          }
        }
      )
    );
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    // Module metadata is derived by reflection over this package rather than declared by hand.
    return LazyReactPackage.getReactModuleInfoProviderViaReflection(this);
  }

  @Override
  public List<Class<? extends JavaScriptModule>> createJSModules() {
    return Collections.emptyList();
  }

}

/*
 * Registers the analytics and messaging modules with React Native as lazily created modules. Each
 * ModuleSpec pairs a class with a Provider, so a module is constructed only when first requested,
 * with the package's application context. The package declares no JavaScript modules. Module info
 * is found by reflection over this package.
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

public class FirebasePackage extends LazyReactPackage {

  @Override
  public List<ModuleSpec> getNativeModules(final ReactApplicationContext context) {
    return Arrays.asList(
        new ModuleSpec(FirebaseAnalyticsManager.class, new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new FirebaseAnalyticsManager(context);
          }
        }),
        new ModuleSpec(FirebaseMessagingManager.class, new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new FirebaseMessagingManager(context);
          }
        }));
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    return LazyReactPackage.getReactModuleInfoProviderViaReflection(this);
  }

  @Override
  public List<Class<? extends JavaScriptModule>> createJSModules() {
    return Collections.emptyList();
  }

}

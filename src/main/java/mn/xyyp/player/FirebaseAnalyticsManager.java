/*
 * React Native module that forwards analytics calls from JavaScript to Firebase Analytics. It also
 * publishes a fixed set of event and parameter names as constants. Each constant maps an
 * upper-case key to the lower-case name passed to logEvent, so JavaScript can write LOGIN instead
 * of the literal string. Each method only delegates to the FirebaseAnalytics instance taken in the
 * constructor.
 */
package mn.xyyp.player;

import android.support.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAnalyticsManager extends ReactContextBaseJavaModule {
  private static final String TAG = "FirebaseAnalyticsManager";
  FirebaseAnalytics analytics;

  public FirebaseAnalyticsManager(ReactApplicationContext reactContext) {
    super(reactContext);
    analytics = FirebaseAnalytics.getInstance(reactContext);
  }

  @ReactMethod
  public void logEvent(String event, @Nullable ReadableMap params) {
    // params is converted to a Bundle, the form in which Firebase takes event parameters.
    analytics.logEvent(event, Arguments.toBundle(params));
  }

  @ReactMethod
  public void setUserId(@Nullable String uid) {
    analytics.setUserId(uid);
  }

  @ReactMethod
  public void setUserProperty(String property, String value) {
    analytics.setUserProperty(property, value);
  }

  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();
    // Event names: login, search, select_content, share, sign_up, view_item, view_item_list and
    // view_search_results match Firebase's predefined events. show_options and toggle_offline are
    // the app's own.
    constants.put("LOGIN", "login");
    constants.put("SEARCH", "search");
    constants.put("SELECT_CONTENT", "select_content");
    constants.put("SHARE", "share");
    constants.put("SHOW_OPTIONS", "show_options");
    constants.put("SIGN_UP", "sign_up");
    constants.put("TOGGLE_OFFLINE", "toggle_offline");
    constants.put("VIEW_ITEM", "view_item");
    constants.put("VIEW_ITEM_LIST", "view_item_list");
    constants.put("VIEW_SEARCH_RESULTS", "view_search_results");

    // Parameter keys meant for the params map of logEvent.
    constants.put("CONTENT_TYPE", "content_type");
    constants.put("ITEM_CATEGORY", "item_category");
    constants.put("ITEM_ID", "item_id");
    constants.put("ITEM_NAME", "item_name");
    constants.put("PRICE", "price");
    constants.put("QUANTITY", "quantity");
    constants.put("SEARCH_TERM", "search_term");
    constants.put("SIGN_UP_METHOD", "sign_up_method");
    constants.put("VALUE", "value");
    return constants;
  }

  @Override
  public String getName() {
    return TAG;
  }
}

/*
 * Process-wide singleton that obtains, refreshes, revokes and persists the user's tokens. Sign-in
 * and refresh each post a form to the token endpoint through the private requestToken. That method
 * parses the JSON reply, replaces the current token, notifies listeners and writes the token to
 * SharedPreferences. revokeTokens posts each token to the revoke endpoint, then clears memory,
 * listeners and storage the same way. The saved token is read back once, when the instance is
 * built, so init must run with a Context before the first getInstance.
 */
package mn.xyyp.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.facebook.react.modules.network.OkHttpClientProvider;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class AuthClient {
  private static final String TAG = "AuthClient";
  private static final String TOKEN_URL = "https://api.player.example/auth/token";
  private static final String REVOKE_URL = "https://api.player.example/auth/revoke";

  static final String ACCESS_TOKEN_KEY = "access_token";
  private static final String REFRESH_TOKEN_KEY = "refresh_token";
  private static final String EXPIRES_IN_KEY = "expires_in";
  static final String EXPIRES_AT_KEY = "expires_at";
  static final String UID_KEY = "uid";
  /**
   * The order matters for revokeTokens: the access token is revoked first, then the refresh token.
   */
  private final String[] TOKEN_TYPES = {ACCESS_TOKEN_KEY, REFRESH_TOKEN_KEY};
  private static AuthClient instance;
  /**
   * Static and set only by init. Both restoreToken and saveToken read it, so it must be set before
   * any instance exists.
   */
  private static SharedPreferences store;
  private OkHttpClient client;
  private AccessToken token;
  private List<AccessTokenListener> listeners = new CopyOnWriteArrayList<>();

  private AuthClient() {
    // Derived from the shared React Native OkHttp client, so it keeps that client's settings, with
    // 10 second connect, read and write timeouts.
    client = OkHttpClientProvider.getOkHttpClient().newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build();
    restoreToken();
  }

  static synchronized AuthClient getInstance() {
    if (instance == null) {
      instance = new AuthClient();
    }
    return instance;
  }

  static void init(Context context) {
    store = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
  }

  /**
   * listeners is a copy-on-write list, so it may change from any thread, even inside
   * onTokenChanged, while notifyListeners iterates over a snapshot.
   */
  void addListener(AccessTokenListener listener) {
    listeners.add(listener);
  }

  void removeListener(AccessTokenListener listener) {
    listeners.remove(listener);
  }

  AccessToken getToken() {
    return token;
  }

  /**
   * synchronized so a caller that waits behind a refresh sees the token the first caller stored,
   * and returns it without a request if it is valid. Returns null when signed out, and the
   * unchanged token while it has not expired.
   */
  synchronized AccessToken refreshToken() throws IOException {
    AccessToken refreshed;
    if (token == null) {
      refreshed = null;
    } else if (token.isValid()) {
      refreshed = token;
    } else {
      RequestBody body = new FormBody.Builder()
          .add("grant_type", "refresh_token")
          .add(REFRESH_TOKEN_KEY, token.refresh_token)
          .build();
      refreshed = requestToken(body);
    }
    return refreshed;
  }

  AccessToken requestToken(String token) throws IOException {
    RequestBody body = new FormBody.Builder()
        .add(ACCESS_TOKEN_KEY, token)
        .build();
    return requestToken(body);
  }

  AccessToken requestToken(String username, String password) throws IOException {
    RequestBody body = new FormBody.Builder()
        .add("username", username)
        .add("password", password)
        .build();
    return requestToken(body);
  }

  /**
   * Each revoke response is closed unread, and a non-2xx status does not stop the loop. An
   * IOException propagates before the token is cleared, so it stays in place. The method returns
   * true even when no one was signed in.
   */
  boolean revokeTokens() throws IOException {
    if (token != null) {
      for (String type : TOKEN_TYPES) {
        String value = type.equals(ACCESS_TOKEN_KEY) ? token.access_token : token.refresh_token;
        RequestBody body = new FormBody.Builder()
            .add("token", value)
            .add("token_type_hint", type)
            .build();
        Request request = new Request.Builder()
            .url(REVOKE_URL)
            .post(body)
            .build();
        client.newCall(request).execute().close();
      }
      this.token = null;
      notifyListeners(null);
      saveToken(null);
    }
    return true;
  }

  private void notifyListeners(AccessToken token) {
    for (AccessTokenListener listener : listeners) {
      listener.onTokenChanged(token);
    }
  }

  /**
   * On a non-2xx reply or malformed JSON, the current token is kept and returned unchanged. For
   * example, a 400 during refresh gives back the expired token.
   */
  private AccessToken requestToken(RequestBody body) throws IOException {
    Request request = new Request.Builder()
        .url(TOKEN_URL)
        .post(body)
        .build();
    Response response = client.newCall(request).execute();
    if (response.isSuccessful()) {
      try {
        JSONObject json = new JSONObject(response.body().string());
        // The int expires_in selects the constructor that turns it into an absolute time.
        token = new AccessToken(
            json.getString(ACCESS_TOKEN_KEY),
            json.getString(REFRESH_TOKEN_KEY),
            json.getString(UID_KEY),
            json.getInt(EXPIRES_IN_KEY));
        notifyListeners(token);
        saveToken(token);
      } catch (JSONException e) {
        FirebaseCrash.log("requestToken");
        FirebaseCrash.report(e);
      }
    }
    response.close();
    return token;
  }

  private void restoreToken() {
    String access_token = store.getString(ACCESS_TOKEN_KEY, null);
    String refresh_token = store.getString(REFRESH_TOKEN_KEY, null);
    String uid = store.getString(UID_KEY, null);
    long expires_at = store.getLong(EXPIRES_AT_KEY, 0);
    // Only the access token decides whether a saved token exists. A missing expires_at reads as 0,
    // so that token counts as expired and the first refreshToken requests a new one.
    if (access_token != null) {
      token = new AccessToken(access_token, refresh_token, uid, expires_at);
    }
  }

  private void saveToken(@Nullable AccessToken token) {
    if (token != null) {
      SharedPreferences.Editor editor = store.edit();
      editor.putString(ACCESS_TOKEN_KEY, token.access_token);
      editor.putString(REFRESH_TOKEN_KEY, token.refresh_token);
      editor.putString(UID_KEY, token.uid);
      editor.putLong(EXPIRES_AT_KEY, token.expires_at);
      editor.apply();
    } else if (store.contains(ACCESS_TOKEN_KEY)) {
      SharedPreferences.Editor editor = store.edit();
      editor.remove(ACCESS_TOKEN_KEY);
      editor.remove(REFRESH_TOKEN_KEY);
      editor.remove(EXPIRES_AT_KEY);
      editor.remove(UID_KEY);
      editor.apply();
    }

  }
}

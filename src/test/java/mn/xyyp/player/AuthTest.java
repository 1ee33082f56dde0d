/*
 * Tests AuthManager end to end against a local ApiServer, through a fresh Host per test. Each test
 * signs in through the module with a Host.Result as the promise. It then checks the resolved token
 * map, the AUTH_TOKEN_CHANGE events, the "auth" SharedPreferences and the server's request log.
 * Results are read right after each call, so the tests rely on the module settling its promise
 * before it returns. Setting the server's expiresIn to 0 yields an already expired token.
 */
package mn.xyyp.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.JavaOnlyMap;

import java.lang.reflect.Field;
import java.net.ConnectException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
  private Host host;
  private AuthManager auth;

  @Before
  public void setUp() throws Exception {
    host = new Host();
    // Seeds the server with one email account and with one Facebook token that maps to the uid
    // fb-uid.
    Host.server.addAccount("bold@example.mn", "secret");
    Host.server.addFacebookToken("fb-token", "fb-uid");
    auth = (AuthManager) host.modules.get("AuthManager");
    // Resumed so that the module can emit and PlayerService exists for the request test.
    host.resume();
  }

  private JavaOnlyMap signIn(String password) {
    Host.Result result = new Host.Result();
    auth.signInWithEmail("bold@example.mn", password, result);
    // Null when the sign-in settled without a token.
    return (JavaOnlyMap) result.value;
  }

  private SharedPreferences store() {
    return host.app.getSharedPreferences("auth", Context.MODE_PRIVATE);
  }

  @Test
  public void signInWithEmailResolvesEmitsAndStoresTheToken() {
    JavaOnlyMap token = signIn("secret");
    assertEquals("bold@example.mn", token.getString("uid"));
    assertTrue(Host.server.isLive(token.getString("access_token")));
    // expires_at is in epoch seconds, and more than 3500 s must be left.
    assertTrue(token.getDouble("expires_at") > System.currentTimeMillis() / 1000 + 3500);
    // The refresh token stays out of the map handed to JS.
    assertFalse(token.hasKey("refresh_token"));
    assertEquals(token, Host.last("AUTH_TOKEN_CHANGE"));
    assertEquals(token.getString("access_token"), store().getString("access_token", null));
  }

  @Test
  public void wrongPasswordResolvesThePreviousTokenAndStoresNothing() {
    Host.Result result = new Host.Result();
    auth.signInWithEmail("bold@example.mn", "wrong", result);
    // A wrong password settles with a null value rather than a rejection.
    assertTrue(result.settled);
    assertNull(result.value);
    assertFalse(store().contains("access_token"));

    JavaOnlyMap token = signIn("secret");
    // Cleared so the check below sees only what the failed sign-in emits.
    Host.events.clear();
    // With a token held, a failed sign-in resolves that same token and emits nothing.
    assertEquals(token, signIn("wrong"));
    assertTrue(Host.events.isEmpty());
  }

  @Test
  public void signInWithFacebookExchangesTheExternalToken() {
    Host.Result result = new Host.Result();
    auth.signInWithFacebook("fb-token", result);
    JavaOnlyMap token = (JavaOnlyMap) result.value;
    assertEquals("fb-uid", token.getString("uid"));
    assertEquals(token, Host.last("AUTH_TOKEN_CHANGE"));
    assertEquals(token.getString("access_token"), store().getString("access_token", null));

    Host.Result unknown = new Host.Result();
    auth.signInWithFacebook("forged", unknown);
    // An unknown Facebook token resolves the token already held.
    assertEquals(token, unknown.value);
  }

  @Test
  public void getTokenReadsTheHeldTokenAndSurvivesARestart() throws Exception {
    JavaOnlyMap token = signIn("secret");
    // The request count shows that getToken answers without calling the server.
    int requests = Host.server.requests.size();
    Host.Result held = new Host.Result();
    auth.getToken(held);
    assertEquals(token, held.value);
    assertEquals(requests, Host.server.requests.size());

    Field instance = AuthClient.class.getDeclaredField("instance");
    instance.setAccessible(true);
    // Dropping the singleton acts as a restart; the new module has to restore the token from
    // storage.
    instance.set(null, null);
    Host.Result restored = new Host.Result();
    new AuthManager(host.context).getToken(restored);
    assertEquals(token, restored.value);
  }

  @Test
  public void refreshTokenExchangesOnlyAnExpiredToken() {
    JavaOnlyMap token = signIn("secret");
    int requests = Host.server.requests.size();
    Host.Result fresh = new Host.Result();
    auth.refreshToken(fresh);
    assertEquals(token, fresh.value);
    assertEquals(requests, Host.server.requests.size());

    // A lifetime of 0 makes this sign-in's token expire at once; 3600 is put back so that the
    // renewed token is live.
    Host.server.expiresIn = 0;
    JavaOnlyMap expired = signIn("secret");
    Host.server.expiresIn = 3600;
    Host.Result refreshed = new Host.Result();
    auth.refreshToken(refreshed);
    JavaOnlyMap renewed = (JavaOnlyMap) refreshed.value;
    assertNotEquals(expired.getString("access_token"), renewed.getString("access_token"));
    assertTrue(Host.server.isLive(renewed.getString("access_token")));
    assertEquals(renewed, Host.last("AUTH_TOKEN_CHANGE"));
    assertEquals(renewed.getString("access_token"), store().getString("access_token", null));
  }

  @Test
  public void signOutRevokesBothTokensClearsAndEmitsNull() throws Exception {
    JavaOnlyMap token = signIn("secret");
    // Read from AuthClient, as the JS map has no refresh token.
    String refresh = AuthClient.getInstance().getToken().refresh_token;
    Host.Result result = new Host.Result();
    auth.signOut(result);
    assertEquals(true, result.value);
    assertFalse(Host.server.isLive(token.getString("access_token")));
    int size = Host.server.requests.size();
    // The last two requests are both revocations, one for each token.
    assertTrue(Host.server.requests.get(size - 2).startsWith("POST /auth/revoke"));
    assertTrue(Host.server.requests.get(size - 1).startsWith("POST /auth/revoke"));
    // Sent with a plain client straight to the server's url; a 400 shows the refresh token no
    // longer works.
    Request exchange = new Request.Builder().url(Host.server.url("/auth/token")).post(new FormBody.Builder()
        .add("grant_type", "refresh_token").add("refresh_token", refresh).build()).build();
    try (Response response = new OkHttpClient().newCall(exchange).execute()) {
      assertEquals(400, response.code());
    }
    // Both checks are needed, as last also returns null when no such event exists.
    assertEquals("AUTH_TOKEN_CHANGE", Host.events.get(Host.events.size() - 1).getKey());
    assertNull(Host.last("AUTH_TOKEN_CHANGE"));
    assertFalse(store().contains("access_token"));

    Host.Result refreshed = new Host.Result();
    auth.refreshToken(refreshed);
    // With nothing held, refreshToken resolves null.
    assertNull(refreshed.value);
  }

  @Test
  public void signOutWithoutNetworkRejectsAndKeepsTheToken() {
    JavaOnlyMap token = signIn("secret");
    // With the server stopped, the revoke call cannot connect, and the token must stay both held
    // and stored.
    Host.server.stop();
    Host.Result result = new Host.Result();
    auth.signOut(result);
    assertTrue(result.error instanceof ConnectException);
    Host.Result held = new Host.Result();
    auth.getToken(held);
    assertEquals(token, held.value);
    assertTrue(store().contains("access_token"));
  }

  @Test
  public void pausedHostEmitsNoTokenChange() {
    host.pause();
    // Cleared after pausing, so only the sign-in could add events.
    Host.events.clear();
    signIn("secret");
    assertTrue(Host.events.isEmpty());
  }

  @Test
  public void playerRequestsCarryTheTokenAndRetryOnceAfter401() throws Exception {
    Host.server.putFile("/tracks/1", new byte[] {1});
    // PlayerService's private client, taken from the service that resume created in setUp.
    Field field = PlayerService.class.getDeclaredField("httpClient");
    field.setAccessible(true);
    OkHttpClient client = (OkHttpClient) field.get(host.player.get());
    Request request = new Request.Builder().url("https://api.tunebox.example/tracks/1").build();

    JavaOnlyMap token = signIn("secret");
    try (Response response = client.newCall(request).execute()) {
      assertEquals(200, response.code());
    }
    assertTrue(Host.server.requests.get(Host.server.requests.size() - 1)
        .endsWith("Bearer " + token.getString("access_token")));

    Host.server.expiresIn = 0;
    JavaOnlyMap expired = signIn("secret");
    Host.server.expiresIn = 3600;
    // Three requests are expected: the expired bearer is refused, the client posts to /auth/token,
    // and then it retries with the renewed bearer.
    int before = Host.server.requests.size();
    try (Response response = client.newCall(request).execute()) {
      assertEquals(200, response.code());
    }
    // The renewed token is the one the refresh emitted.
    JavaOnlyMap renewed = (JavaOnlyMap) Host.last("AUTH_TOKEN_CHANGE");
    assertEquals(3, Host.server.requests.size() - before);
    assertTrue(Host.server.requests.get(before).endsWith("Bearer " + expired.getString("access_token")));
    assertTrue(Host.server.requests.get(before + 1).startsWith("POST /auth/token"));
    assertTrue(Host.server.requests.get(before + 2).endsWith("Bearer " + renewed.getString("access_token")));
  }
}

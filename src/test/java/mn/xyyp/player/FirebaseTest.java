/*
 * Tests the Firebase analytics and messaging modules, and MessagingService, with a fresh Host per
 * test. The analytics instance records events, params, the user id and user properties in fields
 * the tests read. setUp clears the events and params so each test sees only its own. The messaging
 * instance exposes its topics and sent messages. MessagingService is built on its own to check the
 * notifications a push posts.
 */
package mn.xyyp.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.JavaOnlyMap;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {
  private Host host;
  private FirebaseAnalyticsManager analyticsManager;
  private FirebaseMessagingManager messagingManager;
  private FirebaseAnalytics analytics;

  @Before
  public void setUp() throws Exception {
    host = new Host();
    analyticsManager = (FirebaseAnalyticsManager) host.modules.get("FirebaseAnalyticsManager");
    // Modules are found by the names they registered under in Host.
    messagingManager = (FirebaseMessagingManager) host.modules.get("FirebaseMessagingManagr");
    analytics = FirebaseAnalytics.getInstance(host.app);
    analytics.events.clear();
    analytics.params.clear();
  }

  @Test
  public void logEventHandsTheParamsOnAsABundle() {
    assertEquals("select_content", analyticsManager.getConstants().get("SELECT_CONTENT"));
    assertEquals("item_id", analyticsManager.getConstants().get("ITEM_ID"));
    analyticsManager.logEvent("select_content", JavaOnlyMap.of("item_id", "a", "price", 2.5));
    // A null params map is recorded as a null bundle.
    analyticsManager.logEvent("search", null);
    assertEquals("[select_content, search]", analytics.events.toString());
    assertEquals("a", analytics.params.get(0).getString("item_id"));
    // A number keeps its double value in the bundle.
    assertEquals(2.5, analytics.params.get(0).getDouble("price"), 0);
    assertNull(analytics.params.get(1));
  }

  @Test
  public void userIdAndPropertiesReachAnalytics() {
    analyticsManager.setUserId("uid-1");
    analyticsManager.setUserProperty("plan", "premium");
    assertEquals("uid-1", analytics.userId);
    assertEquals("premium", analytics.userProperties.get("plan"));
  }

  @Test
  public void getTokenResolvesTheRegistrationToken() {
    Host.Result result = new Host.Result();
    messagingManager.getToken(result);
    assertNotNull(result.value);
    // The resolved value is the instance ID's current token.
    assertEquals(FirebaseInstanceId.getInstance().getToken(), result.value);
  }

  @Test
  public void topicsAreSubscribedAndUnsubscribed() {
    messagingManager.subscribeToTopic("news");
    assertTrue(FirebaseMessaging.getInstance().topics.contains("news"));
    messagingManager.unsubscribeFromTopic("news");
    assertFalse(FirebaseMessaging.getInstance().topics.contains("news"));
  }

  @Test
  public void sendMessageSendsOneMessageCarryingTheData() {
    // Counted first, since the sent list is not cleared between tests.
    int sent = FirebaseMessaging.getInstance().sent.size();
    messagingManager.sendMessage("sender@gcm.googleapis.com", JavaOnlyMap.of("action", "play", "track", "a"));
    assertEquals(sent + 1, FirebaseMessaging.getInstance().sent.size());
    RemoteMessage message = FirebaseMessaging.getInstance().sent.get(sent);
    assertEquals("sender@gcm.googleapis.com", message.getTo());
    assertNotNull(message.getMessageId());
    // Sorted through a TreeMap so the expected text does not depend on map order.
    assertEquals("{action=play, track=a}", new java.util.TreeMap<>(message.getData()).toString());
  }

  @Test
  public void pushWithALinkPostsANotificationThatOpensIt() {
    // Built directly through Robolectric rather than through Host.
    MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
    NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    service.onMessageReceived(new RemoteMessage.Builder("app").addData("title", "Шинэ дуу").build());
    // A push without a link posts no notification.
    assertEquals(0, shadowOf(notifications).size());

    service.onMessageReceived(new RemoteMessage.Builder("app")
        .addData("link", "xyyp://player/track/a").addData("title", "Шинэ дуу").addData("text", "Сонсоорой").build());
    // The only notification comes from the linked push, since the first push posted none.
    Notification notification = shadowOf(notifications).getAllNotifications().get(0);
    assertEquals("Шинэ дуу", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Сонсоорой", notification.extras.getString(Notification.EXTRA_TEXT));
    // The tap intent is a VIEW of the pushed link.
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals("xyyp://player/track/a", open.getDataString());
  }
}

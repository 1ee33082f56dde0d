/*
 * Receives Firebase push messages. A data payload with a link becomes a system notification that
 * opens that link when tapped; every other message goes to the base service.
 */
package mn.xyyp.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;

public class MessagingService extends FirebaseMessagingService {
  private NotificationManager notificationManager;

  @Override
  public void onCreate() {
    super.onCreate();
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Map <String, String> data = remoteMessage.getData();
    if (data.containsKey("link")) {
      String link = data.get("link");
      // title and text are optional keys, read as null when absent.
      String text = data.get("text");
      String title = data.get("title");
      sendNotification(title, text, link);
    } else {
      super.onMessageReceived(remoteMessage);
    }
  }

  private void sendNotification(String title, String text, String link) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    // FLAG_ONE_SHOT makes the pending intent usable once, so a tap opens the link a single time.
    PendingIntent pendingIntent = PendingIntent.getActivity(
        getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
    Notification notification = new NotificationCompat.Builder(this)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)
        .setContentText(text)
        .setContentTitle(title)
        .setSmallIcon(R.drawable.logo)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .build();
    // The id is the current time in milliseconds cast to an int, under the tag push. This makes
    // each new notification a separate entry rather than replacing the last.
    notificationManager.notify("push", (int) new Date().getTime(), notification);
  }
}

// Stand-in for Google's Firebase messaging service base class (not served): a plain Service whose
// default message handling does nothing.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

  public void onMessageReceived(RemoteMessage message) {
    // the default handling does nothing here
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}

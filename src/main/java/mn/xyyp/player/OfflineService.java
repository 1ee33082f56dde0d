package mn.xyyp.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OfflineService extends Service {
  public OfflineService() {

  }

  /**
   * onBind always throws, so this service cannot be bound; only starting it is possible.
   */
  @Override
  public IBinder onBind(Intent intent) {
    throw new UnsupportedOperationException("Not yet implemented");
  }
}

/*
 * Realm record mapping a downloaded image's remote url, its primary key, to the local file path
 * where it was saved. The realmGet$ and realmSet$ accessors are what Realm's proxy subclass
 * overrides to reach the stored columns.
 */
package mn.xyyp.player;

import io.realm.OfflineImageRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class OfflineImage extends RealmObject implements OfflineImageRealmProxyInterface {
  @PrimaryKey
  private String url;
  private String path;

  public OfflineImage() {
    // Only a Realm proxy subclass passes this test and gets its object context injected. A plain
    // new OfflineImage skips it.
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  @Override
  public String realmGet$path() {
    return path;
  }

  @Override
  public String realmGet$url() {
    return url;
  }

  @Override
  public void realmSet$path(String path) {
    this.path = path;
  }

  @Override
  public void realmSet$url(String url) {
    this.url = url;
  }
}

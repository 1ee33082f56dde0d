// Stand-in for Realm's results (Realm's engine cannot load here): a list of stored objects.
package io.realm;

import java.util.ArrayList;
import java.util.Map;

public final class RealmResults<E extends RealmObject> extends ArrayList<E> {
  private final Realm realm;
  private final Class<E> clazz;

  RealmResults(Realm realm, Class<E> clazz) {
    this.realm = realm;
    this.clazz = clazz;
  }

  public boolean deleteAllFromRealm() {
    Map<Object, RealmObject> table = realm.table(clazz);
    synchronized (Realm.class) {
      table.values().removeAll(this);
    }
    clear();
    return true;
  }
}

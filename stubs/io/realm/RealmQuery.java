// Stand-in for Realm's query (Realm's engine cannot load here): filters one table of the store.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Supports only String equalTo; a non-String field never matches, and findAll returns a fixed
 * snapshot, unlike Realm's live results.
 */
public final class RealmQuery<E extends RealmObject> {
  private final Realm realm;
  private final Class<E> clazz;
  private final List<String[]> conditions = new ArrayList<>();

  RealmQuery(Realm realm, Class<E> clazz) {
    this.realm = realm;
    this.clazz = clazz;
  }

  public RealmQuery<E> equalTo(String field, String value) {
    conditions.add(new String[] {field, value});
    return this;
  }

  @SuppressWarnings("unchecked")
  public RealmResults<E> findAll() {
    RealmResults<E> results = new RealmResults<>(realm, clazz);
    synchronized (Realm.class) {
      for (RealmObject object : new ArrayList<>(realm.table(clazz).values())) {
        boolean matches = true;
        for (String[] condition : conditions) {
          matches &= Objects.equals(Realm.field(object, condition[0]), condition[1]);
        }
        if (matches) {
          results.add((E) object);
        }
      }
    }
    return results;
  }

  public E findFirst() {
    RealmResults<E> results = findAll();
    return results.isEmpty() ? null : results.get(0);
  }
}

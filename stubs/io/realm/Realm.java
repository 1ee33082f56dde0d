// Stand-in for Realm, whose engine is native Android code that cannot load here: a small working
// store of model objects, one table per model class, keyed by the model's @PrimaryKey field.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public final class Realm {
  private static final Map<Class<?>, Map<Object, RealmObject>> tables = new HashMap<>();
  private static final ReentrantLock writeLock = new ReentrantLock();
  private static Realm instance;

  public static synchronized void init(Context context) {
    instance = new Realm();
  }

  public static synchronized Realm getDefaultInstance() {
    if (instance == null) {
      throw new IllegalStateException("Call Realm.init(Context) first");
    }
    return instance;
  }

  public void beginTransaction() {
    writeLock.lock();
  }

  public void commitTransaction() {
    writeLock.unlock();
  }

  public void close() {
    // the store stays open for the process
  }

  public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
    synchronized (Realm.class) {
      table(object.getClass()).put(primaryKey(object), object);
    }
    // Returns the given object itself, unlike Realm, which returns a managed copy.
    return object;
  }

  public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
    return new RealmQuery<>(this, clazz);
  }

  public void deleteAll() {
    synchronized (Realm.class) {
      tables.clear();
    }
  }

  Map<Object, RealmObject> table(Class<?> clazz) {
    synchronized (Realm.class) {
      Map<Object, RealmObject> table = tables.get(clazz);
      if (table == null) {
        table = new LinkedHashMap<>();
        tables.put(clazz, table);
      }
      return table;
    }
  }

  static Object field(RealmObject object, String name) {
    try {
      Field field = object.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(object);
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException(name, e);
    }
  }

  private static Object primaryKey(RealmObject object) {
    for (Field field : object.getClass().getDeclaredFields()) {
      if (field.isAnnotationPresent(PrimaryKey.class)) {
        return field(object, field.getName());
      }
    }
    throw new IllegalArgumentException(object.getClass() + " has no @PrimaryKey");
  }
}

// Stand-in for Realm's proxy contract; the Realm stand-in stores plain objects and makes no proxies.
package io.realm.internal;

public interface RealmObjectProxy {
  void realm$injectObjectContext();
}

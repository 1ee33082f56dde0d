// Stand-in for Realm's model base class; Realm's engine is native code that cannot load here.
package io.realm;

public abstract class RealmObject {
}

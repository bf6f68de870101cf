// Stand-in for Realm's model base class: models are plain Java objects held in the in-memory store.
package io.realm;

/**
 * No isValid, deleteFromRealm or listeners, unlike Realm's class.
 */
public abstract class RealmObject {
}

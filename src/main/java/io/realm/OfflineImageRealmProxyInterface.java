/*
 * Realm accessors for the url and path fields of OfflineImage.
 */
package io.realm;

public interface OfflineImageRealmProxyInterface {
    public String realmGet$path();
    public String realmGet$url();
    public void realmSet$path(String value);
    public void realmSet$url(String value);
}

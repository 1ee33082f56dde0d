/*
 * Realm accessors for each stored field of OfflineTrack, with one getter and one setter per field.
 * expires_at is a long and kid is raw bytes, the offline licence key set id that OfflineService
 * stores. The rest are strings.
 */
package io.realm;

public interface OfflineTrackRealmProxyInterface {
    public String realmGet$content_id();
    public String realmGet$cover();
    public long realmGet$expires_at();
    public String realmGet$icon();
    public String realmGet$id();
    public byte[] realmGet$kid();
    public String realmGet$manifest();
    public String realmGet$media();
    public String realmGet$thumb();
    public void realmSet$content_id(String value);
    public void realmSet$cover(String value);
    public void realmSet$expires_at(long value);
    public void realmSet$icon(String value);
    public void realmSet$id(String value);
    public void realmSet$kid(byte[] value);
    public void realmSet$manifest(String value);
    public void realmSet$media(String value);
    public void realmSet$thumb(String value);
}

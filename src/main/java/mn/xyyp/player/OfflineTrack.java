/*
 * Realm record for one downloaded track, keyed by track id. media is the local path of the audio
 * file. manifest is set for tracks fetched as a DASH stream. kid and expires_at are set only when
 * that stream carries DRM data: the offline licence key set id and its expiry in Unix seconds.
 * cover, icon and thumb hold image urls that key OfflineImage rows, not file paths.
 */
package mn.xyyp.player;

import io.realm.OfflineTrackRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class OfflineTrack extends RealmObject implements OfflineTrackRealmProxyInterface {
  @PrimaryKey
  private String id;
  private byte[] kid;
  private long expires_at;
  private String content_id;
  private String cover;
  private String icon;
  private String manifest;
  private String media;
  private String thumb;

  public OfflineTrack() {
    // Only a Realm proxy subclass passes this test and gets its object context injected; a plain
    // new OfflineTrack skips it.
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  @Override
  public String realmGet$content_id() {
    return content_id;
  }

  @Override
  public String realmGet$cover() {
    return cover;
  }

  @Override
  public long realmGet$expires_at() {
    return expires_at;
  }

  @Override
  public String realmGet$icon() {
    return icon;
  }

  @Override
  public String realmGet$id() {
    return id;
  }

  @Override
  public byte[] realmGet$kid() {
    return kid;
  }

  @Override
  public String realmGet$manifest() {
    return manifest;
  }

  @Override
  public String realmGet$media() {
    return media;
  }

  @Override
  public String realmGet$thumb() {
    return thumb;
  }

  @Override
  public void realmSet$content_id(String content_id) {
    this.content_id = content_id;
  }

  @Override
  public void realmSet$cover(String cover) {
    this.cover = cover;
  }

  @Override
  public void realmSet$expires_at(long expires_at) {
    this.expires_at = expires_at;
  }

  @Override
  public void realmSet$icon(String icon) {
    this.icon = icon;
  }

  @Override
  public void realmSet$id(String id) {
    this.id = id;
  }

  @Override
  public void realmSet$kid(byte[] kid) {
    this.kid = kid;
  }

  @Override
  public void realmSet$manifest(String manifest) {
    this.manifest = manifest;
  }

  @Override
  public void realmSet$media(String media) {
    this.media = media;
  }

  @Override
  public void realmSet$thumb(String thumb) {
    this.thumb = thumb;
  }
}

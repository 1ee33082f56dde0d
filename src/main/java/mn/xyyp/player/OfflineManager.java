/*
 * React Native module for the offline library. Downloads are handed to OfflineService, one Intent
 * per track. getState lists stored track ids. remove and reset work directly on the default Realm
 * and the offline folder.
 */
package mn.xyyp.player;

import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmResults;

public class OfflineManager extends ReactContextBaseJavaModule
    implements LifecycleEventListener {
  static final String TAG = "OfflineManager";

  public OfflineManager(ReactApplicationContext reactContext) {
    super(reactContext);
    reactContext.addLifecycleEventListener(this);
  }

  @Override
  public void onHostResume() {
    // do nothing
  }

  @Override
  public void onHostPause() {
    // do nothing
  }

  @Override
  public void onHostDestroy() {
    // do nothing
  }

  @Override
  public String getName() {
    return TAG;
  }

  @ReactMethod
  public void getState(Promise promise) {
    WritableMap data = Arguments.createMap();
    // Each key is a track id with the value true, so JavaScript can test membership. A track still
    // downloading is absent until its row is committed.
    for (OfflineTrack track : Realm.getDefaultInstance().where(OfflineTrack.class).findAll()) {
      data.putBoolean(track.realmGet$id(), true);
    }
    promise.resolve(data);
  }

  @ReactMethod
  public void download(ReadableMap track) {
    Intent intent = new Intent(getReactApplicationContext(), OfflineService.class);
    // The ReadableMap travels as a Bundle extra named track, which OfflineService converts back.
    intent.putExtra("track", Arguments.toBundle(track));
    getReactApplicationContext().startService(intent);
  }

  @ReactMethod
  public void downloadTracks(ReadableArray tracks) {
    for (int i = 0; i < tracks.size(); i++) {
      download(tracks.getMap(i));
    }
  }

  /**
   * Deletes the track's files and row, and the images that no other stored track uses.
   */
  @ReactMethod
  public void remove(ReadableMap track) {
    // JavaScript keys the track by _id; Realm stores it as id.
    String id = track.getString("_id");
    Realm realm = Realm.getDefaultInstance();
    realm.beginTransaction();
    RealmResults<OfflineTrack> rows = realm.where(OfflineTrack.class).equalTo("id", id).findAll();
    List<String> urls = new ArrayList<>();
    for (OfflineTrack row : rows) {
      urls.addAll(Arrays.asList(row.realmGet$cover(), row.realmGet$icon(), row.realmGet$thumb()));
    }
    // Rows are deleted before the usage check, in the same transaction, so isUsed no longer counts
    // the track being removed. An image shared with another stored track is kept.
    rows.deleteAllFromRealm();
    for (String url : urls) {
      // A null url means the track had no such image. If cover and thumb are the same url, the
      // second pass finds no row and deletes nothing.
      if (url != null && !isUsed(realm, url)) {
        RealmResults<OfflineImage> images = realm.where(OfflineImage.class).equalTo("url", url).findAll();
        for (OfflineImage image : images) {
          // The file goes first, while the managed row still supplies its path.
          new File(image.realmGet$path()).delete();
        }
        images.deleteAllFromRealm();
      }
    }
    realm.commitTransaction();
    // After commit, the track's own folder of media and manifest is removed. It is named by id, as
    // OfflineService creates it.
    OfflineService.delete(new File(OfflineService.directory(getReactApplicationContext()), id));
  }

  @ReactMethod
  public void removeTracks(ReadableArray tracks) {
    for (int i = 0; i < tracks.size(); i++) {
      remove(tracks.getMap(i));
    }
  }

  @ReactMethod
  public void reset() {
    Realm realm = Realm.getDefaultInstance();
    realm.beginTransaction();
    // deleteAll clears every Realm class, tracks and images alike. The whole offline folder then
    // goes too, images included.
    realm.deleteAll();
    realm.commitTransaction();
    OfflineService.delete(OfflineService.directory(getReactApplicationContext()));
  }

  private static boolean isUsed(Realm realm, String url) {
    // One query per image column, since one url may be the cover of one track and the thumb of
    // another.
    for (String field : new String[] {"cover", "icon", "thumb"}) {
      if (realm.where(OfflineTrack.class).equalTo(field, url).findFirst() != null) {
        return true;
      }
    }
    return false;
  }
}

/*
 * onStartCommand parses each start's extra and queues download on one background thread. download
 * writes every file with fetch. For a stream it parses the DASH manifest for the audio
 * representation and fetches its Widevine licence, then saves image and track rows in one Realm
 * transaction. All requests use a client with AuthInterceptor, so they carry the user's token.
 * Each start stops itself by its own startId, so the service ends only after the latest queued
 * track.
 */
package mn.xyyp.player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Downloads the track it is started with (the map that Track reads, as a Bundle extra "track"):
 * its audio, the DRM stream's manifest and offline licence for a track without url, and its
 * images; then stores an OfflineTrack and an OfflineImage for each new image. One track at a time,
 * off the main thread.
 */
public class OfflineService extends Service {
  private static final String STREAM_URL = "https://api.tunebox.example/tracks/%s/stream.mpd";
  private static final String LICENSE_URL = "https://api.tunebox.example/tracks/license";

  /**
   * One thread runs downloads in start order and never two at once, so image checks and Realm
   * writes of different tracks do not overlap.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private OkHttpClient client;

  public OfflineService() {

  }

  /** Where the offline files are kept: a folder per track, and one for images. */
  static File directory(Context context) {
    return new File(context.getFilesDir(), "offline");
  }

  /**
   * Children are deleted first, because File.delete fails on a non-empty folder. listFiles returns
   * null for a plain file or a missing path, which ends the recursion.
   */
  static void delete(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    file.delete();
  }

  @Override
  public void onCreate() {
    client = OkHttpClientProvider.getOkHttpClient().newBuilder()
        .addInterceptor(new AuthInterceptor())
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, final int startId) {
    final Track track = new Track(Arguments.fromBundle(intent.getBundleExtra("track")));
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          download(track);
        } catch (IOException e) {
          FirebaseCrash.log("download");
          FirebaseCrash.report(e);
        }
        stopSelf(startId);
      }
    });
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    throw new UnsupportedOperationException("Not yet implemented");
  }

  private void download(Track track) throws IOException {
    File folder = new File(directory(this), track.id);
    OfflineTrack offline = new OfflineTrack();
    offline.realmSet$id(track.id);
    // A track with a url is saved as one file under its last path segment. Otherwise the DASH
    // stream for its id is fetched.
    if (track.url != null) {
      offline.realmSet$media(fetch(track.url, new File(folder, Uri.parse(track.url).getLastPathSegment())));
    } else {
      // The manifest is kept beside the media that it names, so it plays from the folder.
      String streamUrl = String.format(STREAM_URL, track.id);
      File manifest = new File(fetch(streamUrl, new File(folder, "stream.mpd")));
      Representation audio;
      try (InputStream in = new FileInputStream(manifest)) {
        // Only the first representation of the first adaptation set in the first period is used.
        // The manifest's Uri is passed so a relative base URL resolves against it.
        audio = new DashManifestParser().parse(Uri.parse(streamUrl), in)
            .getPeriod(0).adaptationSets.get(0).representations.get(0);
      }
      offline.realmSet$manifest(manifest.getPath());
      offline.realmSet$media(fetch(audio.baseUrl, new File(folder, Uri.parse(audio.baseUrl).getLastPathSegment())));
      if (audio.format.drmInitData != null) {
        // Licence requests use the same authenticated client, and the track header names which
        // track's key to issue.
        HttpMediaDrmCallback callback = new HttpMediaDrmCallback(LICENSE_URL, new OkHttpDataSourceFactory(client, "exoplayer", null));
        callback.setKeyRequestProperty("track", track.id);
        OfflineLicenseHelper licenses = new OfflineLicenseHelper(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER,
            callback, null, new DrmSessionEventListener.EventDispatcher());
        try {
          offline.realmSet$kid(licenses.downloadLicense(audio.format));
          // The remaining licence time becomes an absolute expiry. For example, at 1000 seconds
          // with 86400 remaining, expires_at is 87400.
          long remaining = licenses.getLicenseDurationRemainingSec(offline.realmGet$kid()).first;
          offline.realmSet$expires_at(System.currentTimeMillis() / 1000 + remaining);
        } finally {
          licenses.release();
        }
      }
    }

    // Images are fetched before the transaction opens, so no network wait happens inside the
    // write.
    Realm realm = Realm.getDefaultInstance();
    List<OfflineImage> images = new ArrayList<>();
    // Each column keeps the image's url, not its path; the path is found in OfflineImage by that
    // url.
    offline.realmSet$cover(image(realm, track.cover, images));
    offline.realmSet$icon(image(realm, track.icon, images));
    offline.realmSet$thumb(image(realm, track.thumb, images));
    realm.beginTransaction();
    for (OfflineImage image : images) {
      realm.copyToRealmOrUpdate(image);
    }
    // copyToRealmOrUpdate replaces any earlier row with the same id, so downloading a track again
    // overwrites it.
    realm.copyToRealmOrUpdate(offline);
    realm.commitTransaction();
    realm.close();
  }

  /** Fetches an image that is not stored yet; returns its url, the key of its OfflineImage. */
  private String image(Realm realm, @Nullable String url, List<OfflineImage> images) throws IOException {
    // An image already stored is not fetched again, but its url is still returned so the track
    // points at the shared row. A null url returns null.
    if (url != null && realm.where(OfflineImage.class).equalTo("url", url).findFirst() == null) {
      OfflineImage image = new OfflineImage();
      image.realmSet$url(url);
      // A random file name keeps images from different urls from clashing in the images folder.
      image.realmSet$path(fetch(url, new File(directory(this), "images/" + UUID.randomUUID().toString())));
      images.add(image);
    }
    return url;
  }

  /**
   * Any non-2xx status becomes an IOException naming the url and code, which aborts the whole
   * download. Parent folders are created only once the response succeeds, and the body is streamed
   * straight to the file.
   */
  private String fetch(String url, File file) throws IOException {
    try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
      if (!response.isSuccessful()) {
        throw new IOException(url + ": " + response.code());
      }
      file.getParentFile().mkdirs();
      try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
        sink.writeAll(response.body().source());
      }
    }
    return file.getPath();
  }
}

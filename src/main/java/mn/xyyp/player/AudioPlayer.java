/*
 * Wraps a single ExoPlayer. When the url ends in .mpd, play builds a DASH source with a DRM
 * session manager; otherwise it builds a progressive source. It then prepares and starts that
 * source, replacing whatever was playing. The other methods forward to the player, so
 * PlayerService controls playback and reads state and position through one object.
 */
package mn.xyyp.player;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

/**
 * ExoPlayer wrapper used by PlayerService: DASH (.mpd) urls play through the DRM session manager,
 * anything else as a progressive stream, from http(s) or a local file.
 */
class AudioPlayer {
  private final SimpleExoPlayer player;
  private final DataSource.Factory dataSourceFactory;
  /**
   * The manager that play(url) passes on; it may be null, in which case DASH sources get null too.
   */
  private final DefaultDrmSessionManager drmSessionManager;

  AudioPlayer(Context context, @Nullable DefaultDrmSessionManager drmSessionManager) {
    this.drmSessionManager = drmSessionManager;
    player = new SimpleExoPlayer.Builder(context).build();
    // PlayerService's progress timer reads the position from its own thread, as older ExoPlayers
    // allowed.
    player.setThrowsWhenUsingWrongThread(false);
    dataSourceFactory = new DefaultDataSourceFactory(context, "exoplayer");
  }

  void play(String url) {
    play(url, drmSessionManager);
  }

  void play(String url, @Nullable DefaultDrmSessionManager drm) {
    // The suffix test covers the whole url and is case-sensitive, so "a.mpd?x=1" plays as a
    // progressive stream.
    MediaItem item = MediaItem.fromUri(url);
    MediaSource source = url.endsWith(".mpd")
        ? new DashMediaSource.Factory(dataSourceFactory).setDrmSessionManager(drm).createMediaSource(item)
        : new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(item);
    player.setMediaSource(source);
    player.prepare();
    // Prepared before playWhenReady is set, so playback begins as soon as the source is ready.
    player.setPlayWhenReady(true);
  }

  void stop() {
    player.stop();
  }

  void release() {
    player.release();
  }

  void addListener(Player.EventListener listener) {
    player.addListener(listener);
  }

  boolean getPlayWhenReady() {
    return player.getPlayWhenReady();
  }

  void setPlayWhenReady(boolean playWhenReady) {
    player.setPlayWhenReady(playWhenReady);
  }

  int getPlaybackState() {
    return player.getPlaybackState();
  }

  long getCurrentPosition() {
    return player.getCurrentPosition();
  }

  long getDuration() {
    return player.getDuration();
  }

  void seekTo(long position) {
    player.seekTo(position);
  }
}

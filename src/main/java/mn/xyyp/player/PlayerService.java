/*
 * Runs audio playback as an Android service. A bound client reaches it through PlayerBinder, sets
 * a queue built from React Native arrays and asks it to play, pause, seek or skip. The service
 * drives an AudioPlayer and mirrors its state into a MediaSessionCompat, a media-style
 * notification and local broadcasts. onPlayerStateChanged is the hub: it toggles the wake and wifi
 * locks and the foreground state, requests audio focus on READY, starts or stops a one-second
 * progress timer, updates the session and notification, and moves to the next track when one ends.
 * Media buttons and notification actions reach the same play, pause and skip methods through the
 * session callback. The state, metadata and track fields are shared between these paths and the
 * timer thread, which synchronizes on the service.
 */
package mn.xyyp.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;
import android.widget.Toast;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;

import okhttp3.OkHttpClient;

public class PlayerService extends Service
        implements ExoPlayer.EventListener, MediaSessionCompat.OnActiveChangeListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Actions of the local broadcasts sent through broadcaster. Progress intents carry duration
     * and position in milliseconds, and state intents carry a PlaybackStateCompat state constant.
     */
    static final String PLAYER_EVENT_PROGRESS = "PLAYER_EVENT_PROGRESS";
    static final String PLAYER_EVENT_STATE = "PLAYER_EVENT_STATE";
    static final String PLAYER_EVENT_TRACK = "PLAYER_EVENT_TRACK";
    static final String TAG = "PlayerService";

    /**
     * The single id used by notify, cancel and startForeground, so the playback notification and
     * the foreground notification are one and the same.
     */
    private final int notificationId = 1;

    /**
     * Set only when a transient focus loss paused a player that wanted to play, so that the next
     * AUDIOFOCUS_GAIN resumes it. A permanent loss pauses without setting it.
     */
    private boolean resumePlay = false;

    // Binder
    private IBinder binder = new PlayerBinder();

    // Services
    private FirebaseAnalytics analytics;
    private AudioManager audioManager;
    private LocalBroadcastManager broadcaster;

    private PendingIntent contentIntent;

    private NotificationManager notificationManager;

    // Offline playback mode
    private boolean offlineMode;

    // Player
    private AudioPlayer player;

    // Player notification
    private NotificationCompat.MediaStyle notificationStyle;

    // Locks
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    // Audio focus
    private int audioFocus;

    // Track
    private Track track;

    // HTTP client
    private OkHttpClient httpClient = OkHttpClientProvider.getOkHttpClient().newBuilder()
            .addInterceptor(new AuthInterceptor())
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();

    // DRM
    private HttpMediaDrmCallback drmCallback;
    /**
     * Null together with drmCallback when creating the Widevine MediaDrm fails in onCreate.
     * play(Track) then skips tracks that would have to be streamed with DRM.
     */
    private DefaultDrmSessionManager drmSessionManager;

    // Playback queue
    private Queue queue;

    // Playback timer
    private Timer timer;

    // Private data
    private boolean isBound;
    /**
     * The service is made foreground only while no client is bound. isForeground is set even when
     * no notification exists yet, so a later updateNotification call promotes the service as soon
     * as it has built one.
     */
    private boolean isForeground;
    private Notification notification;
    /**
     * Rebuilt from scratch for each new track in play(Track), then extended with the duration by
     * onTimelineChanged and with the artwork by setThumb. updateNotification reads the art bitmap
     * from here.
     */
    private MediaMetadataCompat metadata = new MediaMetadataCompat.Builder().build();
    private MediaSessionCompat session;
    /**
     * Starts as STATE_NONE. Most updates copy the previous state through a Builder, so the actions
     * and the active queue item carry over, and then push the result to the session.
     */
    private PlaybackStateCompat state = new PlaybackStateCompat.Builder()
            .setState(PlaybackStateCompat.STATE_NONE, 0L, 0.0f)
            .build();

    // Image pipeline
    private ImagePipeline imagePipeline;
    /**
     * Cache of the last loaded artwork and its url. play(Track) reuses the bitmap only for a track
     * whose thumb equals thumbUrl, and reset clears both when a notification existed.
     */
    private Bitmap thumbBitmap;
    /**
     * Fallback large icon for the notification while a track has no artwork yet.
     */
    private Bitmap thumbDefault;
    private String thumbUrl;

    // Headphones handler
    private BroadcastReceiver headsetHandler;
    /**
     * Last plug state seen, starting at 0. An unplugged state arriving first equals it and does
     * not pause; only a change to 0 pauses.
     */
    private int headsetState;


    /**
     * Handle MediaSession state event.
     */
    @Override
    public void onActiveChanged() {
        // The receiver is registered only while the session is active. ACTION_HEADSET_PLUG is a
        // sticky broadcast, so registering delivers the current plug state right away and seeds
        // headsetState.
        if (session.isActive()) {
            registerReceiver(headsetHandler, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        } else {
            unregisterReceiver(headsetHandler);
        }
    }

    /**
     * Handle audio focus event.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Stored before the switch, so onPlayerStateChanged knows whether focus must be requested
        // again on the next READY.
        audioFocus = focusChange;

        switch (audioFocus) {
            // Gained focus
            case AudioManager.AUDIOFOCUS_GAIN:
                // For example, a phone call causes LOSS_TRANSIENT while the player is playing;
                // resumePlay becomes true, and the GAIN after the call clears it and resumes
                // playback.
                if (resumePlay) {
                    resumePlay = false;
                    play();
                }
                break;

            // Lost transient focus
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (player.getPlayWhenReady()) {
                    resumePlay = true;
                    pause();
                }
                break;

            // Lost focus
            case AudioManager.AUDIOFOCUS_LOSS:
                pause();
                break;

            // Duck
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking is not handled; playback continues at unchanged volume.
                break;
        }
    }

    /**
     * Service lifecycle
     */

    @Override
    public IBinder onBind(Intent intent) {
        // onUnbind returns true, so a later bind goes through onRebind instead of this method.
        isBound = true;
        return binder;
    }

    @Override
    public void onCreate() {
        // Builds every collaborator before a client can call in. The order matters: the DRM
        // manager is passed into AudioPlayer, and the session must exist before its token is given
        // to notificationStyle.
        analytics = FirebaseAnalytics.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        broadcaster = LocalBroadcastManager.getInstance(this);

        try {
            // The license callback fetches keys through httpClient, so license requests get the
            // AuthInterceptor and the 10-second timeouts.
            drmCallback = new HttpMediaDrmCallback("https://api.tunebox.example/tracks/license", new OkHttpDataSourceFactory(httpClient, "exoplayer", null));
            drmSessionManager = new DefaultDrmSessionManager(C.WIDEVINE_UUID, FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID), drmCallback, null);
        } catch (UnsupportedDrmException e) {
            drmCallback = null;
            drmSessionManager = null;
        }

        headsetHandler = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent without the extra defaults to the current state and therefore changes
                // nothing.
                int state = intent.getIntExtra("state", headsetState);

                // Pause when the headphones get unplugged
                if (state != headsetState) {
                    if (state == 0) {
                        pause();
                    }

                    headsetState = state;
                }
            }
        };
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Player init
        player = new AudioPlayer(this, drmSessionManager);

        // MediaSessionCompat init
        session = new MediaSessionCompat(this, TAG);

        // Default thumbnail
        thumbDefault = BitmapFactory.decodeResource(this.getResources(), R.drawable.track);

        // Power and Wifi locks
        wakeLock = ((PowerManager) getApplicationContext()
                .getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // WIFI_MODE_FULL keeps the wifi radio active while streaming with the screen off; it is
        // acquired and released together with the wake lock.
        wifiLock = ((WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);

        // Player listener
        player.addListener(this);

        // MediaSession listener
        session.addOnActiveChangeListener(this);

        // MediaSession flags
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // MediaSession callback (media buttons and transport controls)
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPause() {
                pause();
            }

            @Override
            public void onPlay() {
                play();
            }

            @Override
            public void onSeekTo(long pos) {
                // The session passes an absolute position in milliseconds
                player.seekTo(pos);
            }

            @Override
            public void onSkipToNext() {
                playNext();
            }

            @Override
            public void onSkipToPrevious() {
                playPrevious();
            }

            @Override
            public void onSkipToQueueItem(long id) {
                // The id is the QueueItem id given in setQueue, which is the track's index in the
                // array passed there.
                if (queue != null) {
                    play(queue.getTrack(id));
                }
            }

            @Override
            public void onStop() {
                // Reached by the notification's cancel button and its delete intent, both of which
                // send ACTION_STOP through MediaButtonReceiver and onStartCommand.
                reset();
            }
        });

        // Notification style
        notificationStyle = new NotificationCompat.MediaStyle()
                .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP))
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2)
                .setShowCancelButton(true);

        // Tapping the notification opens MainActivity with a view intent for the player screen.
        // FLAG_UPDATE_CURRENT updates an existing PendingIntent of the same request code instead
        // of creating a new one.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("xyyp://player"));
        contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onDestroy() {
        // reset runs first so that the analytics report, session deactivation and focus release
        // happen while the player still exists; the player and session are released only after
        // that.
        reset();
        timerStop();
        player.release();
        session.release();
    }

    /**
     * ExoPlayer event handlers
     */

    @Override
    public void onLoadingChanged(boolean isLoading) {
        return;
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        return;
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Unwraps HTTP failures and rethrows them into the catch block: for renderer errors only
        // those from a DRM session, which come from the license request, and for source errors any
        // HTTP source exception. Other errors go to crash reporting. The finally block moves the
        // session to STATE_ERROR in every case.
        error.printStackTrace();

        try {
            if (error.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = error.getRendererException();

                if (cause instanceof DrmSession.DrmSessionException && cause.getCause() instanceof HttpDataSource.HttpDataSourceException) {
                    throw (HttpDataSource.HttpDataSourceException) cause.getCause();
                }

            } else if (error.type == ExoPlaybackException.TYPE_SOURCE) {
                IOException cause = error.getSourceException();

                if (cause instanceof HttpDataSource.HttpDataSourceException) {
                    throw (HttpDataSource.HttpDataSourceException) cause;
                }
            }

            FirebaseCrash.report(error);
        } catch (HttpDataSource.HttpDataSourceException e) {
            if (e instanceof HttpDataSource.InvalidResponseCodeException) {
                final HttpDataSource.InvalidResponseCodeException responseException = (HttpDataSource.InvalidResponseCodeException) e;

                // 403 and 404 only show a long toast. 500 shows a toast and is also reported, and
                // any other code is reported without a toast.
                switch (responseException.responseCode) {
                    case 403:
                        toast("Уучлаарай, та үйлчилгээний эрхээ сунгана уу");
                        break;

                    case 404:
                        toast("Уучлаарай, энэ дууг тоглуулах боломжгүй");
                        break;

                    case 500:
                        // Server error
                        toast("Уучлаарай, сервертэй холбогдоход алдаа гарлаа");
                        FirebaseCrash.report(e);
                        break;

                    default:
                        FirebaseCrash.report(e);
                }

            } else {
                Throwable cause = e.getCause();

                // These causes mean the device could not reach the server, so the user gets a
                // short toast and nothing is reported.
                if (cause instanceof ConnectException
                        || cause instanceof NoRouteToHostException
                        || cause instanceof SocketTimeoutException
                        || cause instanceof UnknownHostException) {
                    // Connection error
                    Toast.makeText(this, "Уучлаарай, интернэт холболтоо шалгана уу", Toast.LENGTH_SHORT).show();
                } else {
                    FirebaseCrash.report(e);
                }
            }
        } finally {
            // The error state keeps the previous actions and queue item, records the position
            // where playback failed and sets speed to 0.
            state = new PlaybackStateCompat.Builder(state)
                    .setState(PlaybackStateCompat.STATE_ERROR, player.getCurrentPosition(), 0.0f)
                    .build();
            session.setPlaybackState(state);

            broadcastState(state.getState());
        }
    }

    @Override
    public synchronized void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Timer
        if (!playWhenReady || playbackState != ExoPlayer.STATE_READY) {
            timerStop();
        }

        // Foreground service state
        if (!playWhenReady || playbackState == ExoPlayer.STATE_IDLE) {
            releaseLocks();
            stopForeground();
        } else {
            acquireLocks();
            startForeground();

            if (playbackState == ExoPlayer.STATE_READY) {
                // timerStart replaces any existing timer, so repeated READY events leave exactly
                // one running.
                timerStart();
            }
        }

        // Session state
        switch (playbackState) {
            case ExoPlayer.STATE_IDLE:
                state = new PlaybackStateCompat.Builder(state)
                        .setState(PlaybackStateCompat.STATE_NONE, 0L, 0.0f)
                        .build();
                session.setPlaybackState(state);
                break;

            // After the state is reset to NONE, playNext does nothing at the end of a queue
            // without a next track, so the session stays in NONE.
            case ExoPlayer.STATE_ENDED:
                state = new PlaybackStateCompat.Builder(state)
                        .setState(PlaybackStateCompat.STATE_NONE, 0L, 0.0f)
                        .build();
                session.setPlaybackState(state);

                playNext();
                break;

            case ExoPlayer.STATE_BUFFERING:
                state = new PlaybackStateCompat.Builder(state)
                        .setState(PlaybackStateCompat.STATE_BUFFERING, player.getCurrentPosition(), 0.0f)
                        .build();
                session.setPlaybackState(state);
                break;

            case ExoPlayer.STATE_READY:
                // Audio focus
                if (audioFocus != AudioManager.AUDIOFOCUS_GAIN) {
                    audioFocus = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                    // When focus is denied, playback is switched off and the method returns before
                    // broadcasting or updating the notification; the player's resulting state
                    // change runs this method again and does that work.
                    if (audioFocus != AudioManager.AUDIOFOCUS_GAIN) {
                        player.setPlayWhenReady(false);
                        return;
                    }

                    // Activating the session here also registers the headset receiver through
                    // onActiveChanged.
                    if (!session.isActive()) {
                        session.setActive(true);
                    }
                }

                // Play/Pause
                int status = playWhenReady ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                // Speed 1 while playing and 0 while paused lets session controllers extrapolate
                // the position between timer updates.
                float speed = playWhenReady ? 1.0f : 0.0f;

                state = new PlaybackStateCompat.Builder(state)
                        .setState(status, player.getCurrentPosition(), speed)
                        .build();
                session.setPlaybackState(state);
                break;

            default:
                break;
        }

        // Sent for every player state change, including the cases that leave the session state
        // unchanged.
        broadcastState(state.getState());
        updateNotification();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        return;
    }

    @Override
    public void onRebind(Intent intent) {
        isBound = true;
        // A client is back, so the service leaves the foreground; stopForeground(false) keeps the
        // notification on screen.
        stopForeground();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Delivers the media button intents from the notification actions to the session callback.
        MediaButtonReceiver.handleIntent(session, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task stops the service, which leads to onDestroy and reset.
        stopSelf();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        // Only the duration is merged into the existing metadata; the title, artist and art set by
        // play(Track) and setThumb are kept.
        metadata = new MediaMetadataCompat.Builder(metadata)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.getDuration())
                .build();
        session.setMetadata(metadata);
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        return;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        isBound = false;
        // With no client bound, the service becomes foreground so playback continues. Returning
        // true requests onRebind for the next bind.
        startForeground();
        return true;
    }

    /**
     * Public methods
     */

    public int getState() {
        return state.getState();
    }

    public String getTrack() {
        return track != null ? track.id : null;
    }

    public String getUuid() {
        return getTrack();
    }

    public boolean isPlaying() {
        // Buffering counts as not playing even when playback is wanted.
        return player != null && player.getPlayWhenReady() && player.getPlaybackState() == ExoPlayer.STATE_READY;
    }

    public void pause() {
        player.setPlayWhenReady(false);
    }

    /**
     * If paused, resumes. If playback is already wanted but the player has ended or is idle,
     * restarts the current track. If playback is wanted and buffering or ready, does nothing.
     */
    public void play() {
        if (!player.getPlayWhenReady()) {
            player.setPlayWhenReady(true);
        } else if (player.getPlaybackState() == ExoPlayer.STATE_ENDED || player.getPlaybackState() == ExoPlayer.STATE_IDLE) {
            if (track != null) {
                play(track);
            }
        }
    }

    public void playNext() {
        // The skipping state is published first; play(Track) then replaces it with a fresh NONE
        // state for the new track.
        if (queue != null && queue.hasNext()) {
            state = new PlaybackStateCompat.Builder(state)
                    .setState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT, 0, 0.0f)
                    .build();
            session.setPlaybackState(state);

            play(queue.getNext());
        }
    }

    public void playPrevious() {
        if (queue != null && queue.hasPrevious()) {
            state = new PlaybackStateCompat.Builder(state)
                    .setState(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS, 0, 0.0f)
                    .build();
            session.setPlaybackState(state);

            play(queue.getPrevious());
        }
    }

    public void playTrack(String id) {
        if (queue != null) {
            state = new PlaybackStateCompat.Builder(state)
                    .setState(PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM, 0, 0.0f)
                    .build();
            session.setPlaybackState(state);

            play(queue.getTrack(id));
        }
    }

    /**
     * Reports the listening time before the track is cleared. Listeners then get STATE_NONE, a
     * null track and zero progress, and the session gets empty metadata.
     */
    public void reset() {
        if (session.isActive()) {
            session.setActive(false);
        }

        if (track != null) {
            reportPlay();

            queue = null;
            track = null;

            broadcastState(PlaybackStateCompat.STATE_NONE);
            broadcastTrack(null);

            metadata = new MediaMetadataCompat.Builder().build();
            state = new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_NONE, 0L, 0.0f)
                    .build();

            session.setMetadata(metadata);
            session.setPlaybackState(state);
        }

        // The thumbnail cache is cleared only when a notification existed.
        if (notification != null) {
            stopForeground();
            notification = null;
            notificationManager.cancel(notificationId);
            thumbBitmap = null;
            thumbUrl = null;
        }

        player.stop();
        releaseLocks();
        audioManager.abandonAudioFocus(this);
        // Marked as lost so that the next READY requests focus again.
        audioFocus = AudioManager.AUDIOFOCUS_LOSS;
    }

    /**
     * The position is a fraction of the duration; for example, 0.25 of a 200000 ms track seeks to
     * 50000 ms. A duration that is zero or unknown (negative) ignores the seek.
     */
    public void seekTo(double position) {
        long duration = player.getDuration();

        if (duration > 0) {
            player.seekTo((long) (duration * position));
        }
    }

    public void setOffline(boolean offline) {
        this.offlineMode = offline;
    }

    /**
     * An empty array is ignored and the previous queue stays. Each session QueueItem id is the
     * track's index, and the current track is passed to the new Queue. Skip actions are recomputed
     * only when a track is loaded.
     */
    public void setQueue(ReadableArray tracks, ReadableMap source) {
        if (tracks.size() > 0) {
            Track[] queue = new Track[tracks.size()];
            ArrayList<MediaSessionCompat.QueueItem> sessionQueue = new ArrayList<>(queue.length);

            for (int i = 0; i < queue.length; i++) {
                Track track = new Track(tracks.getMap(i));
                queue[i] = track;

                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                        .setMediaId(track.id)
                        .setSubtitle(track.artist)
                        .setTitle(track.title)
                        .build();
                MediaSessionCompat.QueueItem item = new MediaSessionCompat.QueueItem(description, i);
                sessionQueue.add(item);
            }

            this.queue = new Queue(queue, this.track);

            session.setQueue(sessionQueue);

            if (this.track != null) {
                long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP;

                if (this.queue.hasNext()) {
                    actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
                }

                if (this.queue.hasPrevious()) {
                    actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
                }

                state = new PlaybackStateCompat.Builder(state)
                        .setActions(actions)
                        .build();
                session.setPlaybackState(state);
            }
        }
    }

    public void setRepeat(boolean repeat) {
        if (queue != null) {
            queue.setRepeat(repeat);
        }
    }

    /**
     * Private methods
     */

    private void acquireLocks() {
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    /**
     * progress is the position divided by the duration, for example 30000 / 120000 = 0.25, and is
     * omitted when either value is 0.
     */
    private void broadcastProgress(long duration, long position) {
        Intent intent = new Intent(PlayerService.PLAYER_EVENT_PROGRESS);
        intent.putExtra("duration", duration);
        intent.putExtra("position", position);

        if (duration > 0 && position > 0) {
            intent.putExtra("progress", (double) position / duration);
        }

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastState(int state) {
        Intent intent = new Intent(PlayerService.PLAYER_EVENT_STATE);
        intent.putExtra("state", state);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Also sends zero progress so listeners clear their progress display when the track changes.
     */
    private void broadcastTrack(String uuid) {
        Intent intent = new Intent(PlayerService.PLAYER_EVENT_TRACK);
        intent.putExtra("track", uuid);
        broadcaster.sendBroadcast(intent);

        broadcastProgress(0, 0);
    }

    /**
     * Reports the listening time of the previous track, then either toggles the current track or
     * loads a new one.
     */
    private void play(@NonNull Track track) {
        // Report play
        if (this.track != null) {
            reportPlay();
        }

        // Replay or play/pause a track
        if (this.track != null
                && this.track.id.equals(track.id)
                && this.player.getPlaybackState() != ExoPlayer.STATE_ENDED
                && this.player.getPlaybackState() != ExoPlayer.STATE_IDLE) {
            if (isPlaying()) {
                pause();
            } else {
                play();
            }

        // Play a new track
        } else {
            this.track = track;

            broadcastTrack(track.id);

            long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP;

            if (this.queue.hasNext()) {
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
            }

            if (this.queue.hasPrevious()) {
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
            }

            // The artwork is taken from the cache only when this track's thumb url matches the one
            // cached; otherwise it stays empty until setThumb delivers it.
            metadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.title)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.artist)
                    .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, track.thumb)
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, track.thumb != null && track.thumb.equals(thumbUrl) ? thumbBitmap : null)
                    .build();

            // Built from scratch rather than copied, so the old position and state are dropped;
            // the active queue item is the queue's current index.
            state = new PlaybackStateCompat.Builder()
                    .setActions(actions)
                    .setActiveQueueItemId(this.queue.getIndex())
                    .setState(PlaybackStateCompat.STATE_NONE, 0L, 0.0f)
                    .build();

            session.setMetadata(metadata);
            session.setPlaybackState(state);

            if (!session.isActive()) {
                session.setActive(true);
            }

            // The notification shows the title and artist right away, with the default icon until
            // artwork arrives.
            updateNotification();

            // Thumbnail
            if (track.thumb != null && !track.thumb.equals(this.thumbUrl)) {
                setThumb(track.thumb);
            }

            // In offline mode a stored track plays from its files, with a DRM session manager of
            // its own for its offline licence. A direct url is played as given. Otherwise the
            // track is streamed with DRM, and the track id is set on the license request before
            // playback starts. Without DRM support such a track does not play.
            OfflineTrack offline = offlineMode
                    ? Realm.getDefaultInstance().where(OfflineTrack.class).equalTo("id", track.id).findFirst()
                    : null;
            if (offline != null) {
                DefaultDrmSessionManager offlineDrm = drmSessionManager;
                // Only a record with a key id gets its own manager in MODE_PLAYBACK; other offline
                // records use the shared streaming manager.
                if (offline.realmGet$kid() != null) {
                    offlineDrm = new DefaultDrmSessionManager.Builder().build(drmCallback);
                    offlineDrm.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, offline.realmGet$kid());
                }
                // The manifest is preferred; the media path is used when the record has no
                // manifest.
                player.play(offline.realmGet$manifest() != null ? offline.realmGet$manifest() : offline.realmGet$media(), offlineDrm);
            } else if (track.url != null) {
                player.play(track.url);
            } else if (drmCallback != null && drmSessionManager != null) {
                // The DASH manifest url is built from the track id.
                String streamUrl = "https://api.tunebox.example/tracks/" + track.id + "/stream.mpd";

                drmCallback.setKeyRequestProperty("track", track.id);
                player.play(streamUrl);
            }
        }
    }

    private void releaseLocks() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * The listening time is sent in whole seconds; for example, 95400 ms becomes 95. Callers check
     * that track is not null first.
     */
    private void reportPlay() {
        Bundle payload = new Bundle();
        payload.putString(FirebaseAnalytics.Param.ITEM_ID, this.track.id);
        payload.putLong("duration", this.player.getCurrentPosition() / 1000L);

        this.analytics.logEvent("play_track", payload);
    }

    /**
     * The image pipeline is looked up on first use. The decoded image is delivered to the
     * subscriber on the main thread by UiThreadImmediateExecutorService.
     */
    private void setThumb(@NonNull String url) {
        if (imagePipeline == null) {
            imagePipeline = Fresco.getImagePipeline();
        }

        ImageRequest request = ImageRequest.fromUri(url);
        DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(request, this);

        dataSource.subscribe(
                new BaseBitmapDataSubscriber() {
                    @Override
                    public void onNewResultImpl(@Nullable Bitmap bitmap) {
                        if (bitmap != null && track != null && url.equals(track.thumb)) {
                            // thumbUrl is updated together with the bitmap so play(Track) can
                            // reuse it only for the matching url. The callback runs on the main
                            // thread, and a result for a track no longer current is dropped.
                            thumbBitmap = Bitmap.createBitmap(bitmap);
                            thumbUrl = url;

                            metadata = new MediaMetadataCompat.Builder(metadata)
                                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, thumbBitmap)
                                    .build();

                            session.setMetadata(metadata);
                            updateNotification();
                        }
                    }

                    @Override
                    protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                        // Failures are ignored, so the notification keeps the default or previous
                        // artwork.
                        return;
                    }
                },
                UiThreadImmediateExecutorService.getInstance()
        );
    }

    /**
     * Does nothing while a client is bound or while already foreground.
     */
    private void startForeground() {
        if (!isBound && !isForeground) {
            if (notification != null) {
                startForeground(notificationId, notification);
            }

            isForeground = true;
        }
    }

    private void stopForeground() {
        if (isForeground) {
            if (notification != null) {
                // false keeps the notification visible after leaving the foreground.
                stopForeground(false);
            }

            isForeground = false;
        }
    }

    /**
     * The timer runs as a daemon thread. An existing timer is cancelled and replaced, because a
     * cancelled Timer cannot schedule new tasks.
     */
    private void timerStart() {
        if (timer == null) {
            timer = new Timer(true);
        } else {
            timer.cancel();
            timer = new Timer(true);
        }

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Each tick (1 s delay, 1 s period) refreshes the session position and broadcasts
                // progress, but only while PLAYING. It holds the lock of onPlayerStateChanged, so
                // a pause is never overwritten by a stale PLAYING.
                synchronized (PlayerService.this) {
                    if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                        long duration = player.getDuration();
                        long position = player.getCurrentPosition();

                        state = new PlaybackStateCompat.Builder(state)
                                .setState(PlaybackStateCompat.STATE_PLAYING, position, 1.0f)
                                .build();
                        session.setPlaybackState(state);

                        broadcastProgress(duration, position);
                    }
                }
            }
        }, 1000, 1000);
    }

    private void timerStop() {
        if (timer != null) {
            // Set to null so that timerStart creates a new timer next time.
            timer.cancel();
            timer = null;
        }
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Rebuilt on every call. The three actions sit at indices 0, 1 and 2, which
     * setShowActionsInCompactView shows in the compact view. The notification is ongoing only
     * while playing; swiping it away when paused sends ACTION_STOP, which resets the service.
     */
    private void updateNotification() {
        if (track != null) {
            Bitmap thumb = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ART);

            notification = new NotificationCompat.Builder(this)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setContentIntent(contentIntent)
                    .setContentTitle(track.title)
                    .setContentText(track.artist)
                    .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP))
                    .setLargeIcon(thumb != null ? thumb : thumbDefault)
                    .setOngoing(isPlaying())
                    .setShowWhen(false)
                    .setSmallIcon(R.drawable.logo)
                    .setStyle(notificationStyle)
                    .setTicker("Tunebox")
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .addAction(R.drawable.previous, "Previous", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS))
                    .addAction(isPlaying() ? R.drawable.pause : R.drawable.play, isPlaying() ? "Pause" : "Play", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE))
                    .addAction(R.drawable.next, "Next", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT))
                    .build();

            notificationManager.notify(notificationId, notification);

            if (isForeground) {
                startForeground(notificationId, notification);
            }
        } else if (notification != null) {
            notification = null;
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * Gives bound clients the service instance itself, so they call its public methods directly
     * within the same process.
     */
    class PlayerBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }
}

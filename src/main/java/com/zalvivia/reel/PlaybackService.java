/*
 * Plays a queue of Core.Item entries through LibVLC inside a started, never-bound Service and
 * mirrors its state to a MediaSession and a media notification. Activities reach it through the
 * static instance and register Runnables with watch, which run whenever playback state changes.
 * play either hands the queue to the live service or parks it in the pending fields, which
 * onCreate consumes once setup is done. open loads the current item, resuming at the fraction
 * stored in Reel's state, and LibVLC events then drive progress saving, advancing to the next item
 * and skipping failures. Audio focus, headset unplugging, lock-screen buttons and notification
 * actions all route into the same pause, resume, next and previous methods.
 */
package com.zalvivia.reel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Sound keeps playing with the screen off, answers lock-screen buttons,
 * obeys other apps that take the sound, and pauses when a headset comes
 * unplugged. Activities find it here when alive, without binding.
 */
public class PlaybackService extends Service implements MediaPlayer.EventListener {

  // --- the seam activities use -------------------------------------------

  static PlaybackService instance;

  /**
   * A copy-on-write list lets a watcher unwatch itself while notifyAllWatchers is iterating.
   */
  private static final List<Runnable> watchers = new CopyOnWriteArrayList<>();

  static void watch(Runnable r) {
    watchers.add(r);
  }

  static void unwatch(Runnable r) {
    watchers.remove(r);
  }

  /** Hand over a queue; works whether or not the service lives already. */
  static void play(Context c, List<Core.Item> queue, int at, boolean shuffle) {
    play(c, queue, at, shuffle, false);
  }

  /** Music forces audio-only playback. */
  static void play(
      Context c, List<Core.Item> queue, int at, boolean shuffle, boolean music) {
    // Works on a copy so the caller's list is never reordered by the shuffle.
    List<Core.Item> q = new ArrayList<>(queue);
    if (shuffle) {
      // The chosen item goes first and the rest are shuffled: A,B,C,D with at 2 becomes C followed
      // by A,B,D in random order, and at becomes 0.
      Core.Item keep = q.remove(at);
      Collections.shuffle(q);
      at = 0;
      q.add(0, keep);
    }
    // instance is read once so the null check and the call use the same service.
    PlaybackService live = instance;
    if (live != null) {
      live.start(q, at, music);
    } else {
      // Parked until onCreate, which starts this queue and then clears pendingQueue.
      pendingQueue = q;
      pendingIndex = at;
      pendingMusic = music;
      c.startService(new Intent(c, PlaybackService.class));
    }
  }

  private static List<Core.Item> pendingQueue;
  private static int pendingIndex;
  private static boolean pendingMusic;

  // --- state --------------------------------------------------------------

  MediaPlayer mp;
  LibVLC vlc;
  private Reel reel;
  private AudioManager am;
  private AudioFocusRequest focus;
  private MediaSession session;
  private final Handler main = new Handler(Looper.getMainLooper());

  final List<Core.Item> queue = new ArrayList<>();
  /**
   * -1 means nothing loaded; current() returns null for any index outside the queue.
   */
  int index = -1;
  /**
   * When true, every item of the queue plays as sound only, whatever its kind.
   */
  private boolean music;
  /**
   * Set by the first Playing event after open and cleared by open and EndReached; saveProgress and
   * the periodic saves do nothing until it is set.
   */
  private boolean ready;
  /**
   * Set when the last item finishes or the last item fails; resume then restarts the current item
   * from zero.
   */
  private boolean ended;
  private boolean resumeOnGain;
  private long lastSave;
  /**
   * Stays open while the player reads from it; closed by the next open and by onDestroy.
   */
  private ParcelFileDescriptor pfd;

  Core.Item current() {
    return index >= 0 && index < queue.size() ? queue.get(index) : null;
  }

  /** Whether the current item plays as sound only. */
  boolean soundOnly() {
    Core.Item c = current();
    return c != null && (music || c.kind == Core.Kind.AUDIO);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    reel = Reel.get(this);
    ArrayList<String> args = new ArrayList<>();
    args.add("--no-drop-late-frames");
    args.add("--no-skip-frames");
    vlc = new LibVLC(this, args);
    mp = new MediaPlayer(vlc);
    mp.setEventListener(this);

    am = (AudioManager) getSystemService(AUDIO_SERVICE);
    // Focus changes are delivered to onFocus on the main-thread handler.
    focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
        .setOnAudioFocusChangeListener(this::onFocus, main)
        .build();

    session = new MediaSession(this, "Reel");
    session.setCallback(new MediaSession.Callback() {
      @Override public void onPlay() { resume(); }
      @Override public void onPause() { pause(); }
      @Override public void onSkipToNext() { next(); }
      @Override public void onSkipToPrevious() { previous(); }
      // Seeks take milliseconds from the session and are pushed back out to the session and
      // watchers at once.
      @Override public void onSeekTo(long pos) { mp.setTime(pos); updateSession(); notifyAllWatchers(); }
      @Override public void onStop() { pause(); }
    });
    session.setActive(true);

    getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel("playback", "Playback", NotificationManager.IMPORTANCE_LOW));

    // Unplugging a headset broadcasts ACTION_AUDIO_BECOMING_NOISY, which pauses playback.
    registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
        Context.RECEIVER_NOT_EXPORTED);
    // instance is published only after the player, session and receiver exist, and the parked
    // queue is started after that.
    instance = this;
    if (pendingQueue != null) {
      start(pendingQueue, pendingIndex, pendingMusic);
      pendingQueue = null;
    }
  }

  private final BroadcastReceiver noisy = new BroadcastReceiver() {
    @Override public void onReceive(Context c, Intent i) { pause(); }
  };

  @Override
  public int onStartCommand(Intent i, int flags, int id) {
    // Actions come from the notification buttons built by action(); the plain start sent by play
    // carries no action and does nothing here.
    String a = i == null ? null : i.getAction();
    if ("toggle".equals(a)) {
      toggle();
    } else if ("next".equals(a)) {
      next();
    } else if ("prev".equals(a)) {
      previous();
    }
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent i) {
    return null;
  }

  // --- transport -----------------------------------------------------------

  void start(List<Core.Item> q, int at, boolean audioOnly) {
    // Must run before the queue is replaced, because saveProgress reads the outgoing item through
    // current().
    saveProgress();
    music = audioOnly;
    queue.clear();
    queue.addAll(q);
    // Clamps into range: at 7 with 3 items gives 2, a negative at gives 0; an empty queue gives 0,
    // which current() rejects, so open does nothing.
    index = Math.max(0, Math.min(at, q.size() - 1));
    open();
  }

  private void open() {
    Core.Item item = current();
    if (item == null) {
      return;
    }
    // The old media stops and its descriptor closes before anything new is opened.
    mp.stop();
    closeFd();
    ready = false;
    ended = false;
    Media m = null;
    try {
      // A readable file path is preferred; otherwise the content URI is opened, and any exception
      // from either path leaves m null and goes to failed.
      if (item.path != null && new File(item.path).canRead()) {
        m = new Media(vlc, item.path);
      } else {
        // No readable path: open the content URI as a file descriptor.
        pfd = getContentResolver().openFileDescriptor(Uri.parse(item.uri), "r");
        if (pfd != null) {
          m = new Media(vlc, pfd.getFileDescriptor());
        }
      }
    } catch (Exception ignored) { }
    if (m == null) {
      failed(item);
      return;
    }
    double resume = reel.state.resumeAt(item.id);
    if (resume > 0 && item.durationMs > 0) {
      // The stored fraction is turned into seconds, e.g. 0.25 of 200000 ms gives
      // ":start-time=50.00"; Locale.ROOT keeps the decimal point a dot.
      m.addOption(String.format(Locale.ROOT, ":start-time=%.2f", resume * item.durationMs / 1000.0));
    }
    if (soundOnly()) {
      m.addOption(":no-video");
    }
    mp.setMedia(m);
    // The player holds its own reference to the media, so this handle is released straight away.
    m.release();
    // Without audio focus the media stays loaded but does not start.
    if (requestFocus()) {
      mp.play();
    }
    updateSession();
    notifyAllWatchers();
  }

  private void failed(final Core.Item item) {
    Toast.makeText(this, "Can't play “" + item.title + "”", Toast.LENGTH_SHORT).show();
    // Skips forward and opens the next item, so a run of unplayable items is stepped through one
    // after another until one opens or the queue ends.
    if (index + 1 < queue.size()) {
      index++;
      open();
    } else {
      ended = true;
      updateSession();
      notifyAllWatchers();
    }
  }

  void toggle() {
    if (mp.isPlaying()) {
      pause();
    } else {
      resume();
    }
  }

  void pause() {
    // Does nothing when already paused, so no progress save or session update happens.
    if (!mp.isPlaying()) {
      return;
    }
    mp.pause();
    saveProgress();
    updateSession();
    notifyAllWatchers();
  }

  void resume() {
    if (current() == null) {
      return;
    }
    if (ended) {
      // Position is reset to zero and the item reopened, since a finished player cannot simply
      // play again.
      reel.state.setPosition(current().id, 0, System.currentTimeMillis());
      open();
      return;
    }
    if (requestFocus()) {
      mp.play();
    }
    updateSession();
    notifyAllWatchers();
  }

  void next() {
    // At the last item next does nothing.
    if (index + 1 < queue.size()) {
      saveProgress();
      index++;
      open();
    }
  }

  void previous() {
    // More than 3 s in, or on the first item, rewinds the current item instead of stepping back.
    if (mp.getTime() > 3000 || index == 0) {
      mp.setTime(0);
      updateSession();
      notifyAllWatchers();
      return;
    }
    saveProgress();
    index--;
    open();
  }

  void seekBy(long ms) {
    long len = mp.getLength();
    long t = Math.max(0, mp.getTime() + ms);
    // Seeks stop 500 ms short of the end and at zero from below: length 60000, time 59000, +10000
    // lands at 59500.
    mp.setTime(len > 0 ? Math.min(t, len - 500) : t);
    updateSession();
    notifyAllWatchers();
  }

  boolean isPlaying() {
    return mp.isPlaying();
  }

  boolean isEnded() {
    return ended;
  }

  private void saveProgress() {
    Core.Item item = current();
    // Only items already tracked in the progress map are saved, and only once playback has really
    // started.
    if (item == null || !ready || !reel.state.progress.containsKey(item.id)) {
      return;
    }
    float p = mp.getPosition();
    // A position of 0 or less is not saved, so a freshly opened item cannot overwrite a stored
    // resume point.
    if (p <= 0) {
      return;
    }
    reel.state.setPosition(item.id, p, System.currentTimeMillis());
    reel.changed();
    lastSave = System.currentTimeMillis();
  }

  // --- engine events ---------------------------------------------------------

  @Override
  public void onEvent(MediaPlayer.Event e) {
    switch (e.type) {
      case MediaPlayer.Event.Playing:
        // Only the first Playing event after open marks the item as started; later ones after
        // pauses do not.
        if (!ready && current() != null) {
          reel.state.markStarted(current().id, System.currentTimeMillis());
          reel.changed();
        }
        ready = true;
        updateSession();
        notifyAllWatchers();
        break;
      case MediaPlayer.Event.Paused:
        updateSession();
        notifyAllWatchers();
        break;
      case MediaPlayer.Event.TimeChanged:
        // save progress at most every five seconds
        if (ready && System.currentTimeMillis() - lastSave > 5000) {
          saveProgress();
        }
        break;
      case MediaPlayer.Event.EndReached:
        Core.Item item = current();
        if (item != null && reel.state.progress.containsKey(item.id)) {
          // A finished item is stored as fully watched at 1.0.
          reel.state.setPosition(item.id, 1.0, System.currentTimeMillis());
          reel.changed();
        }
        ready = false;
        if (index + 1 < queue.size()) {
          // The next item is opened on the main handler after this event callback returns rather
          // than inside it.
          main.post(this::next);
        } else {
          ended = true;
          updateSession();
          notifyAllWatchers();
        }
        break;
      case MediaPlayer.Event.EncounteredError:
        Core.Item c = current();
        if (c != null) {
          // The failing item is captured now, so the skip acts on the item that failed.
          main.post(() -> failed(c));
        }
        break;
      case MediaPlayer.Event.LengthChanged:
      case MediaPlayer.Event.Vout:
        // Length or video output changed; let screens update.
        notifyAllWatchers();
        break;
      default:
        break;
    }
  }

  private void notifyAllWatchers() {
    for (Runnable r : watchers) {
      r.run();
    }
  }

  // --- focus ----------------------------------------------------------------

  private boolean requestFocus() {
    // Any answer other than failed, including a delayed grant, counts as having focus.
    return am.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_FAILED;
  }

  private void onFocus(int change) {
    switch (change) {
      case AudioManager.AUDIOFOCUS_LOSS:
        // A permanent loss never resumes by itself.
        resumeOnGain = false;
        pause();
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        // A short loss resumes on regain only if something was playing when it hit.
        resumeOnGain = mp.isPlaying();
        pause();
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        // Ducking lowers the volume to 30 instead of pausing; regaining focus restores 100.
        mp.setVolume(30);
        break;
      case AudioManager.AUDIOFOCUS_GAIN:
        mp.setVolume(100);
        if (resumeOnGain) {
          resumeOnGain = false;
          resume();
        }
        break;
      default:
        break;
    }
  }

  // --- lock screen & notification -------------------------------------------

  private void updateSession() {
    Core.Item item = current();
    if (item == null) {
      return;
    }
    boolean playing = mp.isPlaying();
    session.setPlaybackState(new PlaybackState.Builder()
        .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
            | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
            | PlaybackState.ACTION_SKIP_TO_PREVIOUS
            | PlaybackState.ACTION_SEEK_TO)
        .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
            Math.max(0, mp.getTime()), playing ? 1f : 0f)
        .build());
    MediaMetadata.Builder md = new MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, item.title)
        .putString(MediaMetadata.METADATA_KEY_ARTIST, item.subtitle())
        .putLong(MediaMetadata.METADATA_KEY_DURATION,
            mp.getLength() > 0 ? mp.getLength() : item.durationMs);
    Bitmap art = reel.cachedThumb(item.id);
    if (art != null) {
      md.putBitmap(MediaMetadata.METADATA_KEY_ART, art);
    }
    session.setMetadata(md.build());

    Intent open = new Intent(this, PlayerActivity.class);
    PendingIntent tap = PendingIntent.getActivity(this, 0, open,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // The notification is ongoing only while playing, so it can be swiped away when paused.
    Notification n = new Notification.Builder(this, "playback")
        .setSmallIcon(R.drawable.ic_stat)
        .setContentTitle(item.title)
        .setContentText(item.subtitle())
        .setLargeIcon(art)
        .setContentIntent(tap)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setOngoing(playing)
        .addAction(new Notification.Action.Builder(null, "Previous", action("prev")).build())
        .addAction(new Notification.Action.Builder(null, playing ? "Pause" : "Play",
            action("toggle")).build())
        .addAction(new Notification.Action.Builder(null, "Next", action("next")).build())
        .setStyle(new Notification.MediaStyle()
            .setMediaSession(session.getSessionToken())
            .setShowActionsInCompactView(0, 1, 2))
        .build();

    if (playing) {
      try {
        // Notification id 1 is shared by startForeground, notify and the cancel in onDestroy, so
        // each update replaces the same notification.
        startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
      } catch (RuntimeException ex) {
        // foreground start refused: post the notification instead
        getSystemService(NotificationManager.class).notify(1, n);
      }
    } else {
      // leave the foreground on pause but keep the notification
      stopForeground(STOP_FOREGROUND_DETACH);
      getSystemService(NotificationManager.class).notify(1, n);
    }
  }

  private PendingIntent action(String name) {
    // The action name's hash is the request code, giving each button its own PendingIntent.
    return PendingIntent.getService(this, name.hashCode(),
        new Intent(this, PlaybackService.class).setAction(name),
        PendingIntent.FLAG_IMMUTABLE);
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // stop when the task goes away while nothing plays
    if (!mp.isPlaying()) {
      stopSelf();
    }
  }

  @Override
  public void onDestroy() {
    // Progress is saved and state written before the player is torn down, since saveProgress still
    // reads the player position.
    saveProgress();
    reel.save();
    instance = null;
    try {
      unregisterReceiver(noisy);
    } catch (Exception ignored) { }
    am.abandonAudioFocusRequest(focus);
    session.release();
    // The listener is removed before stop so no event reaches this service while it is being
    // released.
    mp.setEventListener(null);
    mp.stop();
    mp.release();
    vlc.release();
    closeFd();
    getSystemService(NotificationManager.class).cancel(1);
    super.onDestroy();
  }

  private void closeFd() {
    if (pfd != null) {
      try {
        pfd.close();
      } catch (Exception ignored) { }
      pfd = null;
    }
  }
}

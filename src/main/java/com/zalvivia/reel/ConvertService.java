package com.zalvivia.reel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

/**
 * Converts a download ON the device, through libVLC's stream output.
 *
 * Finished files go to the public <b>Movies/Reel</b> and <b>Music/Reel</b> folders.
 */
public class ConvertService extends Service implements MediaPlayer.EventListener {

    /** Jobs waiting their turn — works are processed strictly one at a time. */
    private static final List<Job> queue = new ArrayList<>();

    private static final class Job {
        final Core.Item item;
        final Core.Convert to;
        Job(Core.Item item, Core.Convert to) { this.item = item; this.to = to; }
    }

    private final Handler h = new Handler(Looper.getMainLooper());
    private Job job;
    private LibVLC vlc;
    private MediaPlayer mp;
    private PowerManager.WakeLock wake;

    private File out;            // output file of the current job
    private long srcSize, read;  // bytes of the source consumed so far, for the progress bar
    private long lastRaw;        // last seen RAW read counter — libVLC's stat is 32-bit wrapping
    private boolean started;     // set once a title has actually started playing

    /** Enqueue a conversion and kick the worker — the UI calls this and moves straight on. */
    static void add(Context c, Core.Item item, Core.Convert to) {
        queue.add(new Job(item, to));
        // A service is the only thing that can keep working with no UI on screen.
        c.startForegroundService(new Intent(c, ConvertService.class));
        Toast.makeText(c, "Converting \u201c" + item.title + "\u201d — progress is in the notification",
                Toast.LENGTH_SHORT).show();
    }

    @Override public void onCreate() {
        super.onCreate();
        // Headless use: conversion needs the decode/encode pipeline, no video output attached.
        vlc = new LibVLC(this, new ArrayList<>());
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("convert", "Converting", NotificationManager.IMPORTANCE_LOW));
        wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "Reel:convert");
        // Not reference counted, so one release drops the lock however many jobs acquired it.
        wake.setReferenceCounted(false);
    }

    @Override public int onStartCommand(Intent i, int flags, int startId) {
        // Called on every start, cancel included, because startForegroundService requires the
        // service to go foreground promptly.
        startForeground(2, note("Getting ready\u2026", -1), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        if ("cancel".equals(i == null ? null : i.getAction())) {
            // Waiting jobs leave too, and a cached source goes with each.
            for (Job w : queue) dropSource(w);
            queue.clear();
            // Quiet, so a cancel shows no failure toast. finish() deletes the partial output, and
            // next() then finds the queue empty and stops the service. With no job running, the
            // cancel calls next() itself.
            if (job != null) finish(false, true);
            else next();
        } else if (job == null) {
            next();
        }
        return START_NOT_STICKY;
    }

    /** Pull the next job, or shut the service down if the queue is empty. */
    private void next() {
        if (queue.isEmpty()) {
            wake.release();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return;
        }
        job = queue.remove(0);
        // The timeout lets the lock lapse on its own if a job never ends.
        wake.acquire(6 * 60 * 60 * 1000L); // six-hour ceiling

        // Read the geometry before transcoding — the output is sized from it. Audio needs none.
        int width = 0, height = 0;
        double fps = 0;
        if (job.to.video) {
            try {
                MediaMetadataRetriever r = new MediaMetadataRetriever();
                try {
                    r.setDataSource(this, Uri.parse(job.item.uri));
                    width = num(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    height = num(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    String fr = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
                    long d = job.item.durationMs;
                    // frame count over duration gives the frame rate
                    if (fr != null && d > 0) fps = num(fr) * 1000.0 / d;
                } finally {
                    r.close();
                }
            } catch (Exception ignored) { }
            // If the geometry can't be read, the job fails here, before any output file is named.
            if (width <= 0 || height <= 0) { failed("it has no picture Reel can read"); return; }
        }

        // Name and place the output. Video goes under Movies, audio under Music.
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                job.to.video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_MUSIC), "Reel");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        String base = Core.fileName(job.item.title) + job.to.suffix();
        // Example: with "Clip.mp4" already present, this gives "Clip 2.mp4".
        out = free(dir, base, job.to.ext);

        // The local file when it is readable; otherwise the item's URI.
        Media m;
        if (job.item.path != null && new File(job.item.path).canRead()) {
            m = new Media(vlc, job.item.path);
        } else {
            m = new Media(vlc, Uri.parse(job.item.uri));
        }
        m.addOption(":sout=" + job.to.chain(width, height, fps, out.getPath()));
        m.addOption(":no-sout-spu"); // a converted file shouldn't carry the source's subtitles
        if (!job.to.video) m.addOption(":no-sout-video");
        // At least 1, so poll() never divides by zero when the size is 0.
        srcSize = Math.max(1, job.item.size);
        read = 0;
        lastRaw = 0;
        started = false;

        mp = new MediaPlayer(vlc);
        mp.setEventListener(this);
        mp.setMedia(m);
        // The player holds its own reference to the media, so this one can go.
        m.release();
        mp.play();

        // Removing first keeps a single tick loop running across jobs.
        h.removeCallbacks(tick);
        h.post(tick);
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            poll();
            h.postDelayed(this, 1000);
        }
    };

    /** Detach, stop and release the player, if there is one. */
    private void closePlayer() {
        if (mp == null) return;
        // Detaching first keeps stop() from sending events into onEvent for a job that has already
        // ended.
        mp.setEventListener(null);
        mp.stop();
        mp.release();
        mp = null;
    }

    /**
     * Returns 0 for null or non-numeric text. Example: "29.97" rounds to 30.
     */
    private static int num(String s) {
        try { return (int) Math.round(Double.parseDouble(s)); } catch (Exception e) { return 0; }
    }

    /** Avoid clobbering an existing file — " 2", " 3", … */
    static File free(File dir, String base, String ext) {
        File f = new File(dir, base + "." + ext);
        for (int i = 2; f.exists(); i++) f = new File(dir, base + " " + i + "." + ext);
        return f;
    }

    /** Drive the progress read-out; runs every second while a conversion is in flight. */
    private void poll() {
        if (job == null || mp == null) return;
        IMedia im = mp.getMedia();
        if (im != null) {
            IMedia.Stats st = im.getStats();
            // The media returned by getMedia() is released once its stats are read.
            im.release();
            // Progress is the source bytes consumed. readBytes is a 32-bit counter that WRAPS,
            // so it is unwrapped here.
            if (st != null) {
                // Masking reads the signed int as unsigned, so a counter past 2^31 is not taken as
                // negative.
                long raw32 = st.readBytes & 0xFFFFFFFFL;
                // Example: lastRaw 4,294,967,000 and raw32 500 means the counter wrapped, so read
                // grows by 500 + 4,294,967,296 − 4,294,967,000 = 796.
                read += (raw32 >= lastRaw) ? raw32 - lastRaw
                        : raw32 + (1L << 32) - lastRaw;
                lastRaw = raw32;
            }
        }
        // Capped at 99 so the bar never reads done before the output is kept. Example: 750 MB read
        // of 1000 MB gives 75.
        int p = (int) Math.min(99, read * 100 / srcSize);
        getSystemService(NotificationManager.class).notify(2, note(job.item.title, p));
        // Finish once playback has actually stopped.
        int s = mp.getPlayerState();
        // Without started, the first tick would see a player that is not yet playing and end the
        // job before it began. Only states from Paused onward count, and Error counts as failure.
        if (started && !mp.isPlaying() && s >= MediaPlayer.State.Paused)
            finish(s != MediaPlayer.State.Error, false);
    }

    @Override public void onEvent(MediaPlayer.Event e) {
        if (job == null) return;
        switch (e.type) {
            case MediaPlayer.Event.Playing: started = true; break;
            case MediaPlayer.Event.EncounteredError:
                // h.post: the release must land AFTER this callback returns
                h.post(() -> finish(false, false));
                break;
            case MediaPlayer.Event.EndReached:
                h.post(() -> finish(true, false));
                break;
        }
    }

    private void finish(boolean ok, boolean quiet) {
        if (job == null) return;
        // poll() and a posted player event can both try to finish the same job; the first one
        // takes the job and the rest no-op.
        Job j = job;
        job = null;
        h.removeCallbacks(tick);
        closePlayer();
        dropSource(j);
        // An empty output counts as a failure and is deleted.
        if (ok && out.length() > 0) {
            MediaScannerConnection.scanFile(this, new String[]{ out.getPath() }, null,
                    // Once the file is indexed, rescan the library so it shows up.
                    (p, u) -> h.post(() -> Reel.get(this).scan()));
            Toast.makeText(this, "Saved \u201c" + out.getName() + "\u201d in "
                            + (j.to.video ? "Movies" : "Music") + "/Reel", Toast.LENGTH_LONG).show();
        } else {
            out.delete();
            if (!quiet) Toast.makeText(this, "Couldn't convert \u201c" + j.item.title + "\u201d",
                    Toast.LENGTH_LONG).show();
        }
        next();
    }

    /** An input that could not even start fails immediately, before any output file is chosen,
     *  and the queue moves on to the next job. */
    private void failed(String why) {
        Toast.makeText(this, "Couldn't convert \u201c" + job.item.title + "\u201d: " + why,
                Toast.LENGTH_LONG).show();
        dropSource(job);
        job = null;
        next();
    }

    /** A source that lives in the app's no-backup cache folder is deleted once its job ends. */
    private void dropSource(Job j) {
        // The trailing "/" keeps a sibling folder whose name merely begins the same from matching.
        if (j.item.path != null
                && j.item.path.startsWith(getNoBackupFilesDir().getPath() + "/"))
            new File(j.item.path).delete();
    }

    private Notification note(String status, int pct) {
        PendingIntent stop = PendingIntent.getService(this, 9,
                new Intent(this, ConvertService.class).setAction("cancel"),
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, "convert")
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(queue.isEmpty() ? "Converting"
                        : "Converting (" + queue.size() + " more waiting)")
                .setContentText(status)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(null, "Cancel", stop).build());
        // A negative pct shows an indeterminate bar, as before the first poll.
        if (pct >= 0) b.setProgress(100, pct, false).setSubText(pct + "%");
        else b.setProgress(0, 0, true);
        return b.build();
    }

    @Override public void onDestroy() {
        // A job still running here leaves a half-written output, which is deleted.
        h.removeCallbacks(tick);
        closePlayer();
        // A job still set here never reached finish(), so its output is incomplete.
        if (job != null && out != null) out.delete();
        vlc.release();
        if (wake.isHeld()) wake.release();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }
}

package com.zalvivia.reel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * Downloads the streams into the app's scratch space, joins them into one file,
 * and puts it in the phone's Music/ or Movies/Reel album.
 */
public class DownloadService extends Service {

    /** A download: the running one, a waiting one, or a failed one kept for retry. */
    static final class Job {
        final String url, title, uploader;
        final long durSec;
        volatile Core.Choice choice;
        boolean retry;
        final List<File> parts = new CopyOnWriteArrayList<>();
        /** The server's byte size of each part, in the order of the parts. What
         *  decides whether a part file already on the phone may be kept. The position matters:
         *  the sizes cannot be sorted, the parts have to line up with the streams they came from. */
        final List<Long> sizes = new CopyOnWriteArrayList<>();

        Job(String url, String title, String uploader, long durSec, Core.Choice choice) {
            this.url = url;
            this.title = title;
            this.uploader = uploader;
            this.durSec = durSec;
            this.choice = choice;
        }

        Job(Fetch.Info info, Core.Choice choice) {
            this(info.url, info.title, info.uploader, info.durSec, choice);
        }
    }

    /** One row in the list the screen shows. A failure keeps its job so that it can be
     *  tried again with the parts it already finished. */
    static final class Done {
        final String title;
        final String detail;
        final File file;
        final boolean audio;
        final Job failed;

        Done(String title, String detail, File file, boolean audio, Job failed) {
            this.title = title;
            this.detail = detail;
            this.file = file;
            this.audio = audio;
            this.failed = failed;
        }
    }

    static Job now;
    static final List<Job> queue = new ArrayList<>();
    /** -1 when the total is not known yet. */
    static int pct = -1;
    private static final List<Done> finished = new ArrayList<>();
    static final List<Runnable> watchers = new CopyOnWriteArrayList<>();

    static List<Done> done() {
        return finished;
    }

    private static void changed() {
        for (Runnable w : watchers) w.run();
    }

    /** The reason recorded for jobs that were saved unfinished. */
    private static final String INTERRUPTED = "Stopped when Reel was closed";

    /** The file the unfinished and failed jobs are kept in. */
    private static AtomicFile store(Context c) {
        return new AtomicFile(new File(c.getNoBackupFilesDir(), "downloads.json"));
    }

    /** Writes the jobs the app still owes the user. The one downloading and the ones
     *  queued behind it, with the parts finished so far in it. A download that fell over
     *  is written too, so that it is there again after the app is reopened. */
    private static void save(Context c) {
        JSONArray arr = new JSONArray();
        try {
            Job j = now;
            // The running job is stored with the "interrupted" reason, so if the process dies it
            // comes back as a stopped job.
            if (j != null) arr.put(json(j, INTERRUPTED));
            for (Job q : queue) arr.put(json(q, INTERRUPTED));
            for (Done d : finished) {
                if (d.failed != null) arr.put(json(d.failed, d.detail));
            }
        } catch (org.json.JSONException e) {
            // On a JSON error nothing is written, and the previous file stays as it was.
            return;
        }
        AtomicFile f = store(c);
        FileOutputStream out = null;
        try {
            out = f.startWrite();
            out.write(arr.toString().getBytes(StandardCharsets.UTF_8));
            f.finishWrite(out);
        } catch (IOException e) {
            // failWrite leaves the previous contents of the store in place.
            if (out != null) f.failWrite(out);
        }
    }

    /** The record of a job. The parts are stored by name only and found again in {@link #dir}. */
    private static org.json.JSONObject json(Job j, String why) throws org.json.JSONException {
        JSONArray names = new JSONArray();
        JSONArray sizes = new JSONArray();
        for (File f : j.parts) names.put(f.getName());
        for (Long s : j.sizes) sizes.put(s);
        return new org.json.JSONObject()
                .put("url", j.url).put("title", j.title).put("uploader", j.uploader)
                .put("sec", j.durSec).put("why", why)
                .put("label", j.choice.label).put("kind", j.choice.detail)
                .put("bytes", j.choice.bytes).put("mp3", j.choice.mp3Kbps)
                .put("parts", names).put("sizes", sizes);
    }

    private static boolean loaded;

    /** The jobs that survived a close of the app, back in the list as failed ones with what
     *  they finished. Loaded once. */
    static void load(Context context) {
        // Each call would add the stored jobs to the list again, so the work is done only on the
        // first call.
        if (loaded) return;
        loaded = true;
        String raw;
        try {
            raw = new String(store(context).readFully(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return;
        }
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.getJSONObject(i);
                Job j = new Job(o.getString("url"), o.getString("title"), o.optString("uploader", null),
                        o.getLong("sec"), new Core.Choice(o.getString("label"), o.getString("kind"),
                                o.getLong("bytes"), null, null, o.getInt("mp3")));
                JSONArray names = o.getJSONArray("parts");
                JSONArray sizes = o.getJSONArray("sizes");
                // Stops at the shorter of the two arrays, so every part stays paired with its
                // size.
                for (int n = 0; n < Math.min(names.length(), sizes.length()); n++) {
                    // Only the last name segment is kept, so each part always resolves inside dir.
                    j.parts.add(new File(dir(context), new File(names.getString(n)).getName()));
                    j.sizes.add(sizes.getLong(n));
                }
                finished.add(new Done(j.title, o.getString("why"), null, false, j));
            }
        } catch (org.json.JSONException e) {
            return;
        }
    }

    /** Where the parts are written, in the app's no-backup storage. */
    private static File dir(Context c) {
        File d = new File(c.getNoBackupFilesDir(), "dl");
        d.mkdirs();
        return d;
    }

    /** Tidies the download folder: part files that belong to no job in the list are deleted,
     *  and any other file older than a day. Only done while nothing is downloading, so no
     *  running job loses a file it is writing. */
    static void sweep(Context c) {
        load(c);
        if (now != null) return;
        List<File> own = new ArrayList<>();
        for (Job j : queue) own.addAll(j.parts);
        for (Done d : finished) if (d.failed != null) own.addAll(d.failed.parts);
        File[] files = dir(c).listFiles();
        if (files == null) return;
        for (File f : files) {
            // A .part file is kept only while a listed job owns it. Any other file is deleted once
            // it is older than 86,400,000 ms, which is 24 hours.
            if (f.getName().endsWith(".part") ? !own.contains(f)
                    : System.currentTimeMillis() - f.lastModified() > 86_400_000L) {
                f.delete();
            }
        }
    }

    /** Adds a download to the queue and starts the service that runs it. */
    static void add(Context context, Fetch.Info info, Core.Choice choice) {
        load(context);
        queue.add(new Job(info, choice));
        save(context);
        // Remembers the quality key of the last download.
        context.getSharedPreferences("reel", MODE_PRIVATE)
                .edit().putString("downloadChoice", choice.key()).apply();
        context.startForegroundService(new Intent(context, DownloadService.class));
        changed();
        android.widget.Toast.makeText(context,
                "Downloading \u201c" + info.title + "\u201d \u2014 progress is in the notification",
                android.widget.Toast.LENGTH_SHORT).show();
    }

    /** Puts a download that fell over back in the queue, with the parts it
     *  finished still on the phone. */
    static void retry(Context context, Done done) {
        // If the row is already gone, for example after a second tap, nothing happens.
        if (!finished.remove(done)) return;
        done.failed.retry = true;   // Look the streams up again before resuming.
        queue.add(done.failed);
        save(context);
        context.startForegroundService(new Intent(context, DownloadService.class));
        changed();
    }

    /** Takes the download that fell over off the list, along with the files it
     *  had already pulled in. */
    static void remove(Context context, Done done) {
        if (!finished.remove(done)) return;
        drop(done.failed);
        save(context);
        changed();
    }

    /**
     * Each request asks for at most 10 MiB, which is 10,485,760 bytes.
     */
    private static final long PIECE = 10 * 1024 * 1024;

    private final Handler h = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private PowerManager.WakeLock wake;
    private volatile boolean cancelled;
    private Job job;
    private long lastNote, done, total;

    @Override
    public void onCreate() {
        super.onCreate();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel("download", "Downloading", NotificationManager.IMPORTANCE_LOW));
        wake = getSystemService(PowerManager.class).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "Reel:download");
        // Not reference-counted, so a single release frees the lock however many jobs acquired it.
        wake.setReferenceCounted(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, because a service started with startForegroundService has to go
        // to the foreground soon after.
        startForeground(3, note("Getting ready…", -1),
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        if ("cancel".equals(intent == null ? null : intent.getAction())) {
            queue.clear();            // Drop everything still waiting.
            cancelled = true;         // Stops the running job.
            save(this);
            changed();
            if (job == null) next();  // Nothing is running, so next() stops the service.
        } else if (job == null) next();
        // The system doesn't restart the service after killing it. The saved store brings the jobs
        // back as failed rows on the next load.
        return START_NOT_STICKY;
    }

    /** Takes the next job off the queue. */
    private void next() {
        sweep(this);
        if (queue.isEmpty()) {
            if (wake.isHeld()) wake.release();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return;
        }
        Job j = queue.remove(0);
        now = job = j;
        save(this);   // Record it as the running job.
        pct = -1;
        changed();
        // Cleared before the new job starts, so an earlier cancel can't stop it.
        cancelled = false;
        done = total = 0;
        // The lock expires by itself after six hours, even if it is never released.
        wake.acquire(6 * 60 * 60 * 1000L);
        worker.execute(() -> {
            // The default message stays only when the host can't be resolved. Success clears it
            // and any other error replaces it.
            String why = "no internet connection";
            File out = null;
            try {
                out = run(j, dir(this));
                why = null;
            } catch (UnknownHostException e) {
                // The host couldn't be resolved: keep the message above.
            } catch (Exception e) {
                // Some exceptions have no message, so the exception's own text is used instead.
                why = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            File file = out;
            String reason = why;
            // The result is handed to the main thread, where the job lists are changed.
            h.post(() -> finished(j, file, reason));
        });
    }

    private File run(Job j, File dir) throws Exception {
        if (j.retry) {
            // Stream links expire, so they are asked for again; the parts already
            // on the phone are reused.
            Fetch.Info info = Fetch.lookUp(j.url);
            Core.Choice same = null;
            for (Core.Choice ch : Core.choices(info.streams, info.durSec))
                if (ch.key().equals(j.choice.key())) { same = ch; break; }
            if (same == null) throw new IOException("that quality is no longer offered");
            j.choice = same;
            // A cancel can arrive during the lookup. The parts are dropped and null is returned;
            // finished adds no row for a cancelled job.
            if (cancelled) { drop(j); return null; }
        }
        Core.Choice choice = j.choice;
        List<Core.Stream> streams = new ArrayList<>();
        if (choice.video != null) streams.add(choice.video);
        if (choice.audio != null) streams.add(choice.audio);
        // A new part file for each stream not started yet. A part already on the phone
        // is deleted when Core.resumeAt says it can't be continued at today's size.
        for (int n = 0; n < streams.size(); n++) {
            long size = streams.get(n).bytes;
            // Parts are created in stream order, one per pass, so an index equal to the list size
            // is a stream with no file yet.
            if (n == j.parts.size()) {
                j.parts.add(new File(dir, System.nanoTime() + "-" + n + ".part"));
                j.sizes.add(size);
            } else {
                // When Core.resumeAt gives 0 the old file is deleted, and fetch starts that part
                // from zero. The new size is recorded either way.
                if (Core.resumeAt(j.parts.get(n).length(), j.sizes.get(n), size) == 0)
                    j.parts.get(n).delete();
                j.sizes.set(n, size);
            }
        }
        // Record the parts, on the main thread.
        h.post(() -> { if (now == j) save(this); });
        for (Core.Stream s : streams) total += s.size(j.durSec);
        // Bytes already on disk count as done, so a resumed download's percentage starts where it
        // stopped.
        for (File p : j.parts) done += p.length();

        // The parts and the joined file are on the disk at the same time, with 20 MB to spare.
        long needed = total + Math.max(0, total - done);
        long free = dir.getUsableSpace();
        if (free < needed + 20 * 1024 * 1024) throw new IOException(
                "the phone is too full: this needs " + Core.bytes(needed)
                        + " free while it downloads, and there is " + Core.bytes(free));

        for (int n = 0; n < streams.size(); n++) {
            fetch(streams.get(n).url, j.parts.get(n), j.sizes.get(n));
            if (cancelled) { drop(j); return null; }
        }

        // The finished file is named after the title.
        String base = Core.fileName(j.title);
        File out;
        if (choice.mp3Kbps > 0) {   // A throwaway stop on the way to the real file.
            // The nanoTime prefix keeps two downloads of the same title apart. The name doesn't
            // end in .part, so a leftover file is removed by sweep after a day.
            out = new File(dir, System.nanoTime() + " " + base + ".m4a");
        } else {
            File album = new File(Environment.getExternalStoragePublicDirectory(
                    choice.isAudio() ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_MOVIES), "Reel");
            album.mkdirs();
            out = ConvertService.free(album, base,
                    choice.isAudio() ? "m4a" : choice.video.ext.equals("webm") ? "webm" : "mp4");
        }
        h.post(() -> {
            pct = -1;
            changed();
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(3, note("Finishing \u201c" + j.title + "\u201d", -1));
        });
        try {
            mux(j.parts, out);
        } catch (IOException | RuntimeException e) {
            // Don't leave a half-written file behind.
            out.delete();
            throw e;
        } finally {
            // This runs on failure too, so a failed join also discards the downloaded parts.
            drop(j);   // The parts are no longer needed.
        }
        return out;
    }

    /** Deletes a job's part files and forgets them. */
    private static void drop(Job j) {
        for (File p : j.parts) p.delete();
        j.parts.clear();
        j.sizes.clear();
    }

    /** Pulls a URL to a file, one piece at a time, picking up where the last
     *  attempt left off. */
    private void fetch(String url, File out, long expect) throws IOException {
        try (FileOutputStream sink = new FileOutputStream(out, true)) {
            byte[] buf = new byte[64 * 1024];
            // The file is opened for appending, and the starting point is its length, so a part
            // kept from an earlier attempt continues where it stopped. A negative value means the
            // size isn't known yet.
            long have = out.length(), size = expect > 0 ? expect : -1;
            while (!cancelled && (size < 0 || have < size)) {
                HttpURLConnection c = null;
                // A piece that fails before any bytes arrive is tried again, up to ten
                // times, waiting a little longer each time.
                for (int attempt = 1; ; attempt++) {
                    // The byte count before this attempt. The catch below compares against it to
                    // tell an attempt that delivered nothing from one that broke midway.
                    long safe = have;
                    try {
                        c = (HttpURLConnection) new URL(url).openConnection();
                        c.setConnectTimeout(20_000);
                        c.setReadTimeout(30_000);
                        c.setRequestProperty("User-Agent",
                                "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0");
                        // The range is inclusive. With nothing on disk and PIECE at 10 MiB this
                        // asks for "bytes=0-10485759", and the next piece starts at 10485760.
                        c.setRequestProperty("Range", "bytes=" + have + "-" + (have + PIECE - 1));
                        int code = c.getResponseCode();
                        if (code != 206 && code != 200) throw new IOException(
                                "the server answered " + code);
                        // A 200 while part of the file is already on disk means the server ignored
                        // the Range header and is sending the whole file from the start. Appending
                        // that would corrupt the part, so it fails instead.
                        if (code == 200 && have > 0) throw new IOException(
                                "the server won't continue a part-done file");
                        // The total size comes from Content-Range, or from the length of a full answer.
                        String range = c.getHeaderField("Content-Range");
                        if (range != null && range.contains("/"))
                            size = Long.parseLong(range.substring(range.indexOf('/') + 1).trim());
                        else if (code == 200) size = c.getContentLengthLong();
                        try (InputStream in = c.getInputStream()) {
                            int n;
                            while (!cancelled && (n = in.read(buf)) > 0) {
                                sink.write(buf, 0, n);
                                have += n;
                                progress(n);
                            }
                        }
                    }
                    catch (IOException e) {
                        // Without a known size a break can't be told from the end, so it fails.
                        if (size < 0 && have > safe) throw e;
                        // Bytes came in before the error: carry on from there with the next piece.
                        if (have == safe) {
                            // The wait grows by two seconds per attempt up to fifteen: 2 s, 4 s, …
                            // 14 s, then 15 s from the eighth on. It sleeps in 300 ms steps so a
                            // cancel is noticed quickly.
                            long deadline = System.currentTimeMillis() + Math.min(15, attempt * 2) * 1000L;
                            while (!cancelled && System.currentTimeMillis() < deadline) {
                                try { Thread.sleep(300); }
                                catch (InterruptedException x) { throw e; }
                            }
                            if (attempt >= 10 || cancelled) throw e;
                            continue;
                        }
                    }
                    finally {
                        if (c != null) c.disconnect();
                    }
                    // Leaves the attempt loop once a piece delivered any bytes, whether it
                    // finished or broke off. The outer loop then asks for the next range from the
                    // new length.
                    break;
                }
                // Without a known size there is no telling what is still missing.
                if (size < 0) return;
            }
        }
    }

    /** Counts downloaded bytes, and updates the screen and the notification at most
     *  every 700 ms. */
    private void progress(int n) {
        done += n;
        long now = System.currentTimeMillis();
        if (now - lastNote < 700) return;
        lastNote = now;
        Job j = job;
        // Capped at 99 so the bar never shows 100 before the join is done. Example: 150 MB of 300
        // MB gives 50.
        int pct = total <= 0 ? -1 : (int) Math.min(99, done * 100 / total);
        h.post(() -> {
            // Ignores an update that arrives after its job has already ended.
            if (j != job) return;
            DownloadService.pct = pct;
            changed();
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(3, note(j.title, pct));
        });
    }

    /** Writes the chosen pieces into one file, without touching the codecs. */
    static void mux(List<File> in, File out) throws IOException {
        MediaMuxer mux = new MediaMuxer(out.getPath(), out.getName().endsWith(".webm")
                ? MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM : MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        List<MediaExtractor> exs = new ArrayList<>();
        List<Integer> tracks = new ArrayList<>();
        int buf = 1 << 20;   // Grown to the largest sample size the tracks announce.
        try {
            for (File part : in) {
                MediaExtractor ex = new MediaExtractor();
                try { ex.setDataSource(part.getPath()); }
                catch (IOException | RuntimeException e) { ex.release(); throw e; }
                for (int i = 0; i < ex.getTrackCount(); i++) {
                    MediaFormat f = ex.getTrackFormat(i);
                    String mime = f.getString(MediaFormat.KEY_MIME);
                    if (mime == null || !(mime.startsWith("video/") || mime.startsWith("audio/"))) continue;
                    // The loop below reads each extractor as one track, so every further track of
                    // a part gets an extractor of its own.
                    if (exs.contains(ex)) {
                        ex = new MediaExtractor();
                        ex.setDataSource(part.getPath());
                    }
                    ex.selectTrack(i);
                    if (f.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                        buf = Math.max(buf, f.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    tracks.add(mux.addTrack(f));
                    exs.add(ex);
                }
                // A part with no sound or picture track still frees its extractor.
                if (!exs.contains(ex)) ex.release();
            }
            if (exs.isEmpty()) throw new IOException("the download has no sound or picture Reel can read");
            mux.start();
            // The buffer is at least 4 MiB, even if no track announces a size.
            ByteBuffer sample = ByteBuffer.allocate(Math.max(buf, 4 << 20));
            MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
            while (true) {
                // The track with the earliest next sample goes next,
                // so the parts keep step.
                int next = -1;
                for (int i = 0; i < exs.size(); i++) {
                    long t = exs.get(i).getSampleTime();
                    // A negative sample time means that extractor has run out. Picking the
                    // smallest time interleaves the tracks in time order.
                    if (t >= 0 && (next < 0 || t < exs.get(next).getSampleTime())) next = i;
                }
                if (next < 0) break;
                MediaExtractor ex = exs.get(next);
                int n = ex.readSampleData(sample, 0);
                if (n < 0) { ex.advance(); continue; }
                bi.set(0, n, ex.getSampleTime(), (ex.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                mux.writeSampleData(tracks.get(next), sample, bi);
                ex.advance();
            }
            mux.stop();
        } finally {
            mux.release();
            for (MediaExtractor ex : exs) ex.release();
        }
    }

    /** Records how a job ended, on the main thread, and starts the next one. */
    private void finished(Job j, File out, String why) {
        job = null;
        // now is cleared only if it still points at this job.
        if (now == j) now = null;
        if (out != null && j.choice.mp3Kbps > 0) {
            // MP3 was asked for, so the downloaded file goes on to the converter.
            Core.Convert target = null;
            for (Core.Convert c : Core.Convert.ALL)
                if (c.ext.equals("mp3") && c.audioKbps == j.choice.mp3Kbps) target = c;
            Core.Item source = new Core.Item(android.net.Uri.fromFile(out).toString(),
                    out.getPath(), Core.Kind.AUDIO, out.getName(), j.durSec * 1000L,
                    System.currentTimeMillis() / 1000, out.length(), j.title, j.uploader, null, "Reel");
            finished.add(0, new Done(j.title, "Downloaded, then sent to the MP3 converter · "
                    + "lands in Music/Reel", null, true, null));
            if (target != null) ConvertService.add(this, source, target);
        } else if (out != null) {
            finished.add(0, new Done(j.title, j.choice.label + " · saved in "
                    + (j.choice.isAudio() ? "Music" : "Movies") + "/Reel", out, j.choice.isAudio(), null));
            // The library updates itself once the new file has been scanned.
            android.media.MediaScannerConnection.scanFile(this, new String[]{ out.getPath() }, null,
                    (p, uri) -> h.post(() -> Reel.get(this).scan()));
            android.widget.Toast.makeText(this,
                    "Saved \u201c" + j.title + "\u201d in " + (j.choice.isAudio() ? "Music" : "Movies") + "/Reel",
                    android.widget.Toast.LENGTH_LONG).show();
        } else if (!cancelled) {
            finished.add(0, new Done(j.title, "Failed" + (why == null ? "" : ": " + why), null, false, j));
            android.widget.Toast.makeText(this,
                    "Couldn't download \u201c" + j.title + "\u201d" + (why != null ? ": " + why : ""),
                    android.widget.Toast.LENGTH_LONG).show();
        }
        save(this);
        changed();
        next();
    }

    private Notification note(String text, int progress) {
        // The Cancel button stops the running download and clears the queue.
        PendingIntent stop = PendingIntent.getService(this, 10,
                new Intent(this, DownloadService.class).setAction("cancel"),
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, "download")
                .setSmallIcon(R.drawable.ic_download)
                .setContentTitle(queue.isEmpty() ? "Downloading"
                        : "Downloading (" + queue.size() + " more waiting)")
                .setContentText(text).setOngoing(true).setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(null, "Cancel", stop).build());
        if (progress >= 0)
            b.setProgress(100, progress, false).setSubText(progress + "% · " + Core.bytes(total));
        else b.setProgress(0, 0, true);
        return b.build();
    }

    @Override
    public void onDestroy() {
        // Makes the worker's fetch and join loops stop at their next check.
        cancelled = true;
        worker.shutdown();
        if (wake.isHeld()) wake.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

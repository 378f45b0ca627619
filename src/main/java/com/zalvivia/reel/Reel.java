package com.zalvivia.reel;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.AtomicFile;
import android.util.LruCache;
import android.util.Size;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The app's one library per process: the phone's media, the user's state, and thumbnails. */
final class Reel {

    private static Reel one;

    /** Replaced whole by each scan; read on the main thread. */
    List<Core.Item> items = new ArrayList<>();
    final Core.State state = new Core.State();
    boolean scannedOnce;
    boolean scanning;

    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final ExecutorService thumbs = Executors.newSingleThreadExecutor();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final LruCache<String, Bitmap> cache = new LruCache<>(300);
    /** Scans started and not yet ended. */
    private int pending;

    private Reel(Context app) {
        this.app = app;
        load();
    }

    static synchronized Reel get(Context c) {
        if (one == null) one = new Reel(c.getApplicationContext());
        return one;
    }

    // ---- listeners ----

    void listen(Runnable r) {
        listeners.add(r);
    }

    void unlisten(Runnable r) {
        listeners.remove(r);
    }

    /** Tells every listener, on the main thread, that items or state changed. */
    void changed() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::changed);
            return;
        }
        for (Runnable r : listeners) r.run();
    }

    // ---- scanning ----

    /** Reads the phone's videos and music off the main thread, then replaces items. */
    void scan() {
        pending++;
        scanning = true;
        io.execute(() -> {
            List<Core.Item> found = new ArrayList<>();
            try {
                read(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Core.Kind.VIDEO, found);
                read(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Core.Kind.AUDIO, found);
            } catch (SecurityException e) {
                // Without permission the library is empty.
                found.clear();
            }
            main.post(() -> {
                items = found;
                scannedOnce = true;
                scanning = --pending > 0;
                changed();
            });
        });
    }

    private static final String[] COLUMNS = {
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DURATION,
            MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.ARTIST,
            MediaStore.MediaColumns.ALBUM, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME};

    private void read(Uri base, Core.Kind kind, List<Core.Item> out) {
        ContentResolver cr = app.getContentResolver();
        try (Cursor c = cr.query(base, COLUMNS, null, null, null)) {
            if (c == null) return;
            while (c.moveToNext()) {
                String path = c.getString(1);
                if (Core.Naming.isJunk(path)) continue;
                String name = c.getString(2);
                if (name == null) name = path != null ? new File(path).getName() : "";
                out.add(new Core.Item(ContentUris.withAppendedId(base, c.getLong(0)).toString(),
                        path, kind, name, c.getLong(3), c.getLong(4), c.getLong(5),
                        c.getString(6), c.getString(7), c.getString(8), c.getString(9)));
            }
        }
    }

    /** The library item with this path, or null. */
    Core.Item find(String path) {
        for (Core.Item it : items) if (path.equals(it.path)) return it;
        return null;
    }

    // ---- thumbnails ----

    /** Loads the item's picture into v off the main thread, unless v has moved on by then. */
    void thumb(Core.Item it, ImageView v, int w, int h) {
        v.setTag(it.id);
        Bitmap b = cache.get(it.id);
        v.setImageBitmap(b);
        if (b != null) return;
        thumbs.execute(() -> {
            Bitmap got;
            try {
                got = app.getContentResolver().loadThumbnail(Uri.parse(it.uri), new Size(w, h), null);
            } catch (Exception e) {
                return;
            }
            if (got == null) return;
            cache.put(it.id, got);
            main.post(() -> {
                if (it.id.equals(v.getTag())) v.setImageBitmap(got);
            });
        });
    }

    Bitmap cachedThumb(String id) {
        return cache.get(id);
    }

    // ---- saved state ----

    private AtomicFile store() {
        return new AtomicFile(new File(app.getNoBackupFilesDir(), "state.json"));
    }

    /** Writes progress, favourites and the resume setting. */
    void save() {
        JSONObject o = new JSONObject();
        try {
            JSONObject progress = new JSONObject();
            for (java.util.Map.Entry<String, Core.Progress> e : state.progress.entrySet()) {
                Core.Progress p = e.getValue();
                progress.put(e.getKey(), new JSONObject().put("position", p.position)
                        .put("plays", p.plays).put("lastPlayed", p.lastPlayed).put("finished", p.finished));
            }
            o.put("progress", progress).put("favourites", new JSONArray(state.favourites))
                    .put("resume", state.resume);
        } catch (JSONException e) {
            return;
        }
        AtomicFile f = store();
        FileOutputStream out = null;
        try {
            out = f.startWrite();
            out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            f.finishWrite(out);
        } catch (IOException e) {
            if (out != null) f.failWrite(out);
        }
    }

    private void load() {
        try {
            JSONObject o = new JSONObject(new String(store().readFully(), StandardCharsets.UTF_8));
            JSONObject progress = o.getJSONObject("progress");
            for (Iterator<String> k = progress.keys(); k.hasNext(); ) {
                String id = k.next();
                JSONObject p = progress.getJSONObject(id);
                state.progress.put(id, new Core.Progress(p.getDouble("position"), p.getInt("plays"),
                        p.getLong("lastPlayed"), p.getBoolean("finished")));
            }
            JSONArray fav = o.getJSONArray("favourites");
            for (int i = 0; i < fav.length(); i++) state.favourites.add(fav.getString(i));
            state.resume = o.getBoolean("resume");
        } catch (IOException | JSONException e) {
            // Nothing saved yet: a fresh state.
        }
    }
}

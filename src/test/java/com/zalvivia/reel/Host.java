package com.zalvivia.reel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.MediaStoreProvider;

/** What the tests share: a fresh process, a phone's media folder, and waiting on the app. */
final class Host {

    private Host() {
    }

    static final String[] MEDIA = {Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO};

    /** Statics outlive a test in Robolectric's sandbox: forget them, as a new process would. */
    static void newProcess() throws Exception {
        set(Reel.class, "one", null);
        set(PlaybackService.class, "pendingQueue", null);
        PlaybackService.instance = null;
        ((List<?>) get(PlaybackService.class, "watchers")).clear();
        DownloadService.now = null;
        DownloadService.queue.clear();
        DownloadService.done().clear();
        DownloadService.watchers.clear();
        DownloadService.pct = -1;
        set(DownloadService.class, "loaded", false);
        ((List<?>) get(ConvertService.class, "queue")).clear();
    }

    /** A phone with these files (path under the folder, then size) and media access granted. */
    static File phone(File root, Object... files) throws IOException {
        for (int i = 0; i < files.length; i += 2) {
            File f = new File(root, (String) files[i]);
            f.getParentFile().mkdirs();
            try (java.io.RandomAccessFile w = new java.io.RandomAccessFile(f, "rw")) {
                w.setLength(((Number) files[i + 1]).longValue());
            }
        }
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider(root));
        shadowOf(app()).grantPermissions(MEDIA);
        return root;
    }

    /** The library screen, once its first scan has ended. */
    static ActivityController<MainActivity> library() throws InterruptedException {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Reel reel = Reel.get(c.get());
        until(() -> reel.scannedOnce && !reel.scanning);
        return c;
    }

    /** A long press on the i-th item of the library's grid, which opens its menu. */
    static void longPress(MainActivity a, int i) throws Exception {
        GridView g = get(a, "grid");
        g.getOnItemLongClickListener().onItemLongClick(g, g, i, i);
    }

    /** Picks the item with this id from the popup menu shown last. */
    static void pick(int id) {
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(id));
        run(0);
    }

    /** Where Reel keeps what it saves in a public folder. */
    static File saved(String folder, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(folder), "Reel/" + name);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and its clock until the condition holds, letting worker threads finish too. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            run(10);
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Lets the clock run, as the phone's would. */
    static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Every shown text under v, a line each. */
    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** The shown view under v whose text or description is s. */
    static View find(View v, String s) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if ((v instanceof TextView && s.contentEquals(((TextView) v).getText()))
                || s.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), s);
                if (f != null) return f;
            }
        return null;
    }

    static void tap(View root, String s) {
        View v = find(root, s);
        if (v == null) fail("no \"" + s + "\" in\n" + texts(root));
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner instanceof Class ? null : owner);
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}

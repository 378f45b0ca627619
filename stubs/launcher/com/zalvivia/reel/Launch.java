/*
 * The host's launcher: starts Reel under Robolectric, as a phone would, and shows what it shows.
 * With MediaStore's stand-in over a folder (-Dfolder, default stubs/media) it grants the media
 * permissions as a tap on Allow would, starts MainActivity, runs the main looper until the scan
 * has ended, prints the library screen and draws it to target/reel.png. With -Dshare="TEXT" it
 * starts DownloadActivity from a SEND intent carrying that text instead, waits for the lookup
 * against the YouTube stand-in (REEL_YOUTUBE or -Dreel.youtube), and prints and draws that page.
 * Run: mvn test -Dtest=Launch [-Dfolder=DIR] [-Dshare="look https://www.youtube.com/watch?v=ID"]
 * It is no test: the normal test run leaves it out.
 */
package com.zalvivia.reel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import standin.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void run() throws Exception {
        String share = System.getProperty("share");
        Activity shown = share != null ? share(share) : library(System.getProperty("folder", "stubs/media"));
        print(shown.getWindow().getDecorView(), "");
        draw(shown.getWindow().getDecorView(), new File("target/reel.png"));
    }

    private static Activity library(String folder) throws Exception {
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider(new File(folder)));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] perms = {Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        a.onRequestPermissionsResult(1, perms, new int[] {0, 0, 0});
        Reel reel = Reel.get(a);
        for (int i = 0; i < 500 && (reel.scanning || !reel.scannedOnce); i++) idle(20);
        System.out.println("Library of " + new File(folder).getAbsolutePath());
        return a;
    }

    private static Activity share(String text) throws Exception {
        DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))
                .setup().get();
        // The page's status line says when the lookup has ended.
        for (int i = 0; i < 750; i++) {
            idle(20);
            if (i > 30 && !text(a.getWindow().getDecorView()).contains("Looking up")) break;
        }
        idle(200);
        System.out.println("Shared: " + text);
        return a;
    }

    private static void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Prints every shown text, a line each, and each cell of a list or grid. */
    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(indent + ((TextView) v).getText());
        else if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println(indent + "cell " + (i + 1) + ":");
                print(list.getAdapter().getView(i, null, list), indent + "  ");
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + (v.getContentDescription() != null ? "  " : ""));
        } else if (v.getContentDescription() != null) {
            System.out.println(indent + "[" + v.getContentDescription() + "]");
        }
    }

    private static void draw(View root, File out) throws Exception {
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        out.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(out)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("Drawn to " + out.getAbsolutePath());
    }
}

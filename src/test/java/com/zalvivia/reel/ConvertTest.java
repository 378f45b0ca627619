package com.zalvivia.reel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;
import android.widget.PopupMenu;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ConvertTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private MainActivity a;

    @Before public void phone() throws Exception {
        Host.newProcess();
        root = Host.phone(tmp.getRoot(), "Movies/clip_one.mp4", 64_000, "Music/Sea Shanty.mp3", 32_000);
        Files.write(new File(root, "Music/Sea Shanty.mp3").toPath(), "a song".getBytes());
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Reel reel = Reel.get(a);
        Host.until(() -> reel.scannedOnce && !reel.scanning);
    }

    /** Convert… on the i-th item, to the target with this label, run to its end. */
    private void convert(int i, String target) throws Exception {
        GridView g = Host.get(a, "grid");
        g.getOnItemLongClickListener().onItemLongClick(g, g, i, i);
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(8));
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        d.clickOnItem(java.util.Arrays.asList(d.getItems()).indexOf(target));
        ShadowToast.reset();
        Robolectric.buildService(ConvertService.class).create().startCommand(0, 1);
        Host.until(() -> ShadowToast.getLatestToast() != null && !ShadowToast.getTextOfLatestToast().startsWith("Converting"));
    }

    private static File out(String folder, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(folder), "Reel/" + name);
    }

    @Test public void convertsMusicBesideAnyEarlierOne() throws Exception {
        convert(1, "MP3 · 192 kbps");
        assertEquals("Saved \u201cSea Shanty.mp3\u201d in Music/Reel", ShadowToast.getTextOfLatestToast());
        convert(1, "MP3 · 192 kbps");
        assertArrayEquals("a song".getBytes(), Files.readAllBytes(out(Environment.DIRECTORY_MUSIC, "Sea Shanty 2.mp3").toPath()));
    }

    @Test public void videoNeedsAPictureItCanRead() throws Exception {
        GridView g = Host.get(a, "grid");
        g.getOnItemLongClickListener().onItemLongClick(g, g, 1, 1);
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(8));
        // Music is offered no video targets.
        assertEquals("MP3 · 320 kbps", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
        convert(0, "Video · 720p (MP4)");
        assertEquals("Couldn't convert \u201cClip One\u201d: it has no picture Reel can read", ShadowToast.getTextOfLatestToast());
        DataSource src = DataSource.toDataSource(a, Uri.parse("content://media/external/video/media/1"));
        ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        convert(0, "Video · 720p (MP4)");
        assertEquals("Saved \u201cClip One (720p).mp4\u201d in Movies/Reel", ShadowToast.getTextOfLatestToast());
        assertEquals(64_000, out(Environment.DIRECTORY_MOVIES, "Clip One (720p).mp4").length());
        assertFalse(out(Environment.DIRECTORY_MOVIES, "Clip One (720p) 2.mp4").exists());
        assertTrue(new File(root, "Movies/clip_one.mp4").exists());
    }
}

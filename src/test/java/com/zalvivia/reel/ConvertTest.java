package com.zalvivia.reel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;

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
        a = Host.library().get();
    }

    /** Convert… on the i-th item: the dialog of targets. */
    private ShadowAlertDialog convertMenu(int i) throws Exception {
        Host.longPress(a, i);
        Host.pick(8);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Convert… on the i-th item, to the target with this label, run to its end. */
    private void convert(int i, String target) throws Exception {
        ShadowAlertDialog d = convertMenu(i);
        d.clickOnItem(java.util.Arrays.asList(d.getItems()).indexOf(target));
        ShadowToast.reset();
        Robolectric.buildService(ConvertService.class).create().startCommand(0, 1);
        Host.until(() -> ShadowToast.getLatestToast() != null && !ShadowToast.getTextOfLatestToast().startsWith("Converting"));
    }

    @Test public void convertsMusicBesideAnyEarlierOne() throws Exception {
        convert(1, "MP3 · 192 kbps");
        assertEquals("Saved \u201cSea Shanty.mp3\u201d in Music/Reel", ShadowToast.getTextOfLatestToast());
        convert(1, "MP3 · 192 kbps");
        assertArrayEquals("a song".getBytes(), Files.readAllBytes(Host.saved(Environment.DIRECTORY_MUSIC, "Sea Shanty 2.mp3").toPath()));
    }

    @Test public void aCancelToAnIdleConverterStopsIt() throws Exception {
        // A waiting job's source in the no-backup cache goes with the cancel.
        File cached = new File(a.getNoBackupFilesDir(), "Tide.m4a");
        Files.write(cached.toPath(), "a tune".getBytes());
        ConvertService.add(a, new Core.Item(Uri.fromFile(cached).toString(), cached.getPath(), Core.Kind.AUDIO,
                "Tide.m4a", 10_000, 0, 6, "Tide", null, null, "Reel"), Core.Convert.ALL.get(0));
        ConvertService s = Robolectric.buildService(ConvertService.class, new Intent("cancel")).create().startCommand(0, 1).get();
        assertTrue(shadowOf(s).isForegroundStopped());
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertFalse(cached.exists());
    }

    @Test public void videoNeedsAPictureItCanRead() throws Exception {
        // Music is offered no video targets.
        assertEquals("MP3 · 320 kbps", convertMenu(1).getItems()[0]);
        convert(0, "Video · 720p (MP4)");
        assertEquals("Couldn't convert \u201cClip One\u201d: it has no picture Reel can read", ShadowToast.getTextOfLatestToast());
        DataSource src = DataSource.toDataSource(a, Uri.parse("content://media/external/video/media/1"));
        ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        convert(0, "Video · 720p (MP4)");
        assertEquals("Saved \u201cClip One (720p).mp4\u201d in Movies/Reel", ShadowToast.getTextOfLatestToast());
        assertEquals(64_000, Host.saved(Environment.DIRECTORY_MOVIES, "Clip One (720p).mp4").length());
        assertFalse(Host.saved(Environment.DIRECTORY_MOVIES, "Clip One (720p) 2.mp4").exists());
        assertTrue(new File(root, "Movies/clip_one.mp4").exists());
    }
}

/*
 * Drives the app's download flow under Robolectric against a local HTTP server that
 * YouTubeServer.start runs over the stubs/youtube folder. Before each test, up() points the
 * reel.youtube property at that server's port. Most tests open the download page from
 * MainActivity, look a link up, tap a quality, then run DownloadService by hand, because
 * Robolectric records service starts without running them. Saved files are compared byte for byte
 * with the sample parts joined in order. Host.newProcess clears the statics the services keep, so
 * no test sees the queue or jobs of another.
 */
package com.zalvivia.reel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.YouTubeServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnyTrack.class)
public class DownloadTest {

    /**
     * Also used by FetchTest; the id in it is the name of the folder under stubs/youtube that
     * SAMPLE points at.
     */
    static final String LINK = "https://www.youtube.com/watch?v=rEelSampl01";
    /**
     * Holds the part files, such as v720p60.mp4 and a128.m4a, whose bytes the saved files must
     * equal.
     */
    static final File SAMPLE = new File("stubs/youtube/rEelSampl01");

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * aRunningDownloadIsKeptAndCanBeCancelled swaps this for a second server, so down() stops
     * whichever one is current.
     */
    private HttpServer yt;
    private View page;
    private DownloadPage dp;

    /**
     * newProcess runs first so no static left by an earlier test is seen; phone() then registers
     * the media provider and grants media access before any activity is built.
     */
    @Before public void up() throws Exception {
        Host.newProcess();
        Host.phone(tmp.newFolder("phone"));
        yt = YouTubeServer.start(0, new File("stubs/youtube"));
        // Lookups go to this address, so it has to be set before any lookUp; the port is read back
        // from the running server.
        System.setProperty("reel.youtube", "http://127.0.0.1:" + yt.getAddress().getPort());
    }

    @After public void down() {
        yt.stop(0);
    }

    /** The library screen on its download page. */
    private MainActivity downloadPage() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the tap.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.tap(a.getWindow().getDecorView(), "Download Video");
        page = a.getWindow().getDecorView();
        // The page's own view is read by reflection from MainActivity's download field, so lookUp
        // can reach its text field.
        dp = Host.get(a, "download");
        return a;
    }

    /**
     * Types the link, lets 400 ms of the main looper's clock pass, then waits until no text says
     * Looking up. The result or the error is on screen when this returns.
     */
    private void lookUp(String link) throws Exception {
        Host.<EditText>get(dp, "field").setText(link);
        Host.run(400);
        Host.until(() -> !Host.texts(page).contains("Looking up"));
    }

    /** Runs what the app asked of DownloadService until its queue is done. */
    private void runDownloads() throws Exception {
        // Creates the service and hands it start id 1 itself. It then waits until no job is
        // running (now is null) and none are queued, so the saved file is complete when this
        // returns.
        Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
        Host.until(() -> DownloadService.now == null && DownloadService.queue.isEmpty());
    }

    @Test public void looksUpPicksDownloadsAndPlays() throws Exception {
        MainActivity a = downloadPage();
        lookUp(LINK);
        String text = Host.texts(page);
        assertTrue(text, text.contains("Tide Pools at Dawn\nReel Sample Channel · 0:10"));
        assertTrue(text.contains("1080p\nFull HD · MP4 · H.264\n47 KB\n720p60\nHD · MP4 · H.264\n39 KB"));
        assertTrue(text.contains("Download 1080p · 47 KB"));
        // find matches content descriptions as well as texts, so this taps the 720p60 row by its
        // description.
        Host.tap(page, "720p60, HD · MP4 · H.264, 39 KB");
        Host.tap(page, "Download 720p60 · 39 KB");
        // Download must only ask for DownloadService; the service does not run until runDownloads.
        assertEquals(DownloadService.class.getName(),
                shadowOf(a).getNextStartedService().getComponent().getClassName());
        runDownloads();
        File out = Host.saved(Environment.DIRECTORY_MOVIES, "Tide Pools at Dawn.mp4");
        // Expected is the video part's bytes followed by the audio part's, which is how the mux
        // joins tracks under the test shadows, as muxKeepsEveryTrackOfAPart also shows.
        byte[] both = concat(SAMPLE, "v720p60.mp4", "a128.m4a");
        assertArrayEquals(both, Files.readAllBytes(out.toPath()));
        assertTrue(Host.texts(page).contains("Tide Pools at Dawn\n720p60 · saved in Movies/Reel"));
        Host.tap(page, "Play");
        assertEquals(PlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // This service is created only after Play was tapped, yet it reports the saved file as
        // current, so Play's request must still reach a service that starts later.
        PlaybackService svc = Robolectric.buildService(PlaybackService.class).create().get();
        assertEquals(out.getPath(), svc.current().path);
        // The next lookup offers the quality picked last.
        lookUp("");
        lookUp(LINK);
        assertTrue(Host.texts(page).contains("Download 720p60 · 39 KB"));
    }

    /**
     * Joins the named files under dir in the order given; concat(SAMPLE, "v720p60.mp4",
     * "a128.m4a") is the whole video part, then the whole audio part.
     */
    static byte[] concat(File dir, String... names) throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        for (String n : names) b.write(Files.readAllBytes(new File(dir, n).toPath()));
        return b.toByteArray();
    }

    /**
     * The part file is empty on disk. Its tracks come from ShadowMediaExtractor, keyed by the
     * file's path, with the samples "picture" and "sound". Muxing one part must therefore write
     * both tracks in order.
     */
    @Test public void muxKeepsEveryTrackOfAPart() throws Exception {
        File part = tmp.newFile("1-0.part");
        File out = new File(tmp.getRoot(), "joined.mp4");
        DataSource src = DataSource.toDataSource(part.getPath());
        ShadowMediaExtractor.addTrack(src, MediaFormat.createVideoFormat("video/avc", 640, 360), "picture".getBytes());
        ShadowMediaExtractor.addTrack(src, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), "sound".getBytes());
        DownloadService.mux(List.of(part), out);
        assertEquals("picturesound", new String(Files.readAllBytes(out.toPath())));
    }

    @Test public void anMp3DownloadGoesToTheConverter() throws Exception {
        MainActivity a = downloadPage();
        lookUp(LINK);
        Host.tap(page, "MP3, 320 kbps, 400 KB");
        Host.tap(page, "Download MP3 · 400 KB");
        runDownloads();
        assertTrue(Host.texts(page).contains("Downloaded, then sent to the MP3 converter · lands in Music/Reel"));
        // The first service start recorded is DownloadService's and is skipped; the next must be
        // the converter.
        shadowOf(a).getNextStartedService();
        Intent convert = shadowOf(a).getNextStartedService();
        assertEquals(ConvertService.class.getName(), convert.getComponent().getClassName());
        Robolectric.buildService(ConvertService.class).create().startCommand(0, 1);
        File mp3 = Host.saved(Environment.DIRECTORY_MUSIC, "Tide Pools at Dawn.mp3");
        Host.until(() -> ShadowToast.showedToast("Saved \u201cTide Pools at Dawn.mp3\u201d in Music/Reel"));
        // The MP3 must hold exactly the a128.m4a part's bytes, since that part is what the
        // download fetched for it.
        assertArrayEquals(Files.readAllBytes(new File(SAMPLE, "a128.m4a").toPath()), Files.readAllBytes(mp3.toPath()));
        // The in-between file in the app's storage is gone.
        assertEquals(0, new File(a.getNoBackupFilesDir(), "dl").listFiles().length);
    }

    @Test public void aRunningDownloadIsKeptAndCanBeCancelled() throws Exception {
        // Holds the /gate handler until the test counts down, so the download stays running while
        // the test looks at it.
        CountDownLatch gate = new CountDownLatch(1);
        // Restarted over an empty temporary folder, so the only video it knows is the one written
        // below.
        yt.stop(0);
        File videos = tmp.newFolder("yt");
        yt = YouTubeServer.start(0, videos);
        String base = "http://127.0.0.1:" + yt.getAddress().getPort();
        System.setProperty("reel.youtube", base);
        // The stream's server answers only once the test lets it.
        yt.createContext("/gate", ex -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
                // Answer at once.
            }
            // Once released, the request ends with 503 and no body, so the worker thread gets an
            // answer and can end.
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        File video = new File(videos, "gAtedVideo1");
        video.mkdirs();
        // One 360p MP4 video stream whose URL is under /gate, so fetching it blocks until the
        // latch opens.
        Files.write(new File(video, "info.json").toPath(), ("{\"title\":\"Gated\",\"duration\":1,\"streams\":["
                + "{\"kind\":\"video\",\"format\":\"mp4\",\"codec\":\"avc1\",\"height\":360,\"length\":100,"
                + "\"url\":\"" + base + "/gate/v.mp4\"}]}").getBytes(StandardCharsets.UTF_8));
        downloadPage();
        lookUp("https://youtu.be/gAtedVideo1");
        Host.tap(page, "Download 360p · 1 KB");
        org.robolectric.android.controller.ServiceController<DownloadService> s = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
        // While the job is still blocked, downloads.json already holds it with the reason "Stopped
        // when Reel was closed", which a restart would show.
        String store = new String(Files.readAllBytes(new File(Host.app().getNoBackupFilesDir(), "downloads.json").toPath()));
        assertTrue(store, store.contains("\"title\":\"Gated\"") && store.contains("Stopped when Reel was closed"));
        Host.tap(page, "Cancel");
        Intent cancel;
        // Start requests were recorded first, so this skips services until it reaches the one
        // whose action is cancel.
        do cancel = shadowOf(Host.app()).getNextStartedService(); while (!"cancel".equals(cancel.getAction()));
        // The cancel is delivered to the same running service, with start id 2, as a second start
        // would be.
        s.withIntent(cancel).startCommand(0, 2);
        // Only after the cancel is the gate opened; the blocked fetch then returns, and the worker
        // can see that its job was cancelled.
        gate.countDown();
        Host.until(() -> DownloadService.now == null);
        assertFalse(Host.texts(page).contains("DOWNLOADS"));
        assertEquals("[]", new String(Files.readAllBytes(new File(Host.app().getNoBackupFilesDir(), "downloads.json").toPath())));
    }

    /** What a closed app left: two jobs, the first with half of its video part on the phone. */
    private File leftBehind() throws Exception {
        File dl = new File(Host.app().getNoBackupFilesDir(), "dl");
        dl.mkdirs();
        byte[] video = Files.readAllBytes(new File(SAMPLE, "v720p60.mp4").toPath());
        File part = new File(dl, "1-0.part");
        Files.write(part.toPath(), Arrays.copyOf(video, 10_000));
        // Each %s is filled in order with the title, the part names and the part sizes. "First"
        // gets ["1-0.part"] and [23000], while "Second" gets [] and [].
        String job = "{\"url\":\"" + LINK + "\",\"title\":\"%s\",\"uploader\":\"u\",\"sec\":10,"
                + "\"why\":\"Stopped when Reel was closed\",\"label\":\"720p60\",\"kind\":\"HD · MP4 · H.264\","
                + "\"bytes\":39000,\"mp3\":0,\"parts\":[%s],\"sizes\":[%s]}";
        Files.write(new File(Host.app().getNoBackupFilesDir(), "downloads.json").toPath(),
                ("[" + String.format(job, "First", "\"1-0.part\"", "23000") + ","
                        + String.format(job, "Second", "", "") + "]").getBytes(StandardCharsets.UTF_8));
        return part;
    }

    @Test public void afterARestartAStoppedDownloadResumesOrGoes() throws Exception {
        File part = leftBehind();
        downloadPage();
        String text = Host.texts(page);
        assertTrue(text, text.contains("First\nStopped when Reel was closed\nRetry\nSecond\nStopped when Reel was closed\nRetry"));
        // Remove the second; Retry the first, which asks only for what its part lacks.
        View second = Host.find(page, "Second");
        // The row is the title view's grandparent; tapping inside it keeps the tap off the first
        // job's Remove button.
        LinearLayout row = (LinearLayout) second.getParent().getParent();
        Host.tap(row, "Remove this failed download");
        assertFalse(Host.texts(page).contains("Second"));
        Host.tap(page, "Retry");
        runDownloads();
        // The resumed file equals the full sample, so the 10,000 bytes kept on the phone must be
        // joined with only the rest fetched.
        assertArrayEquals(concat(SAMPLE, "v720p60.mp4", "a128.m4a"),
                Files.readAllBytes(Host.saved(Environment.DIRECTORY_MOVIES, "First.mp4").toPath()));
        // A finished job deletes its part file from the app's storage.
        assertFalse(part.exists());
        assertTrue(Host.texts(page).contains("First\n720p60 · saved in Movies/Reel"));
    }

    @Test public void aFailedLookupCanBeTriedAgain() throws Exception {
        downloadPage();
        lookUp("https://www.youtube.com/watch?v=nOSuchVideo");
        assertTrue(Host.texts(page).contains("That link didn't work: This video is unavailable"));
        // Clicked without running the main looper, so the lookup's answer can't land before the check.
        Host.find(page, "Try again").performClick();
        assertTrue(Host.texts(page).contains("Looking up the video…"));
        // Waits until the retried lookup has failed again and offers Try again once more.
        Host.until(() -> Host.texts(page).contains("Try again"));
        lookUp("https://vimeo.com/1");
        assertTrue(Host.texts(page).contains("That link didn't work: Reel downloads from YouTube links only"));
        // A page taken off the screen and put back still looks links up.
        android.view.ViewGroup parent = (android.view.ViewGroup) dp.getParent();
        parent.removeView(dp);
        parent.addView(dp);
        lookUp(LINK);
        assertTrue(Host.texts(page).contains("Download 1080p · 47 KB"));
    }

    @Test public void aSharedLinkOpensTheDownloadPage() throws Exception {
        // The shared text has words around the link; Fetch.link picks the link out, as FetchTest
        // also checks.
        DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "watch this " + LINK))
                .setup().get();
        page = a.getWindow().getDecorView();
        // The page starts looking up by itself from the shared text, so the test only lets the
        // clock run and waits.
        Host.run(400);
        Host.until(() -> !Host.texts(page).contains("Looking up"));
        assertTrue(Host.texts(page).contains(LINK + "\nPick a quality"));
        Host.tap(page, "Download 1080p · 47 KB");
        // Picking a quality closes the share screen at once; the job is only queued, as no service
        // was run, so the queue holds exactly one.
        assertTrue(a.isFinishing());
        assertEquals(1, DownloadService.queue.size());
    }
}

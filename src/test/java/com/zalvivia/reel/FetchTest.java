/*
 * Tests Fetch, the lookup behind the download page, in plain JUnit with no Robolectric, against
 * the same local server over stubs/youtube. The tests cover the command-line probe's output, which
 * streams a lookup keeps, the link forms it accepts, and the messages it fails with. They also
 * cover how Fetch.Http, the downloader given to the NewPipe extractor, handles a 429 and error
 * bodies.
 */
package com.zalvivia.reel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

import standin.YouTubeServer;

public class FetchTest {

    private HttpServer yt;
    private String base;

    @Before public void up() throws IOException {
        yt = YouTubeServer.start(0, new File("stubs/youtube"));
        base = "http://127.0.0.1:" + yt.getAddress().getPort();
        System.setProperty("reel.youtube", base);
    }

    @After public void down() {
        yt.stop(0);
    }

    /**
     * System.out is swapped for a UTF-8 buffer and restored in finally, even if main throws, so
     * other tests print as usual.
     */
    @Test public void probePrintsStreamsChoicesAndARange() throws Exception {
        PrintStream was = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            // With "range", main also asks the first stream for a byte range and prints how the
            // server answered.
            Fetch.main(new String[] {DownloadTest.LINK, "range"});
        } finally {
            System.setOut(was);
        }
        String text = out.toString("UTF-8");
        assertTrue(text, text.startsWith("Tide Pools at Dawn · Reel Sample Channel · 10 s · picture true\n"
                + "  stream mp4 avc1.640028 1080p30 2500k 31000\n"));
        assertTrue(text.contains("  720p60 · HD · MP4 · H.264 · 39 KB\n  720p · HD · WebM · VP9 · 39 KB\n"));
        // The last line shows a 206 Partial Content answer covering bytes 0 to 30999 of 31000, the
        // whole of the 1080p stream listed first.
        assertTrue(text.endsWith("  MP3 · 128 kbps · 160 KB\n  stream answers 206 bytes 0-30999/31000\n"));
    }

    @Test public void keepsOnlyDirectStreamsOfTheOriginalSound() throws Exception {
        Fetch.Info info = Fetch.lookUp("https://youtu.be/rEelSampl01");
        List<String> got = new ArrayList<>();
        // Each stream is written as extension, height, "a" when it carries sound, then kbps.
        // Audio-only streams have height 0.
        for (Core.Stream s : info.streams) got.add(s.ext + " " + s.height + (s.audio ? " a" : "") + " " + s.kbps);
        // No DASH 1440p, no dubbed and no DRC track; muxed 360p carries sound.
        assertEquals(List.of("mp4 1080 2500", "mp4 720 1800", "webm 720 1500", "mp4 360 a 500",
                "m4a 0 a 128", "webm 0 a 160"), got);
        // The thumbnail and stream URLs keep the server's base, so later requests go to the same
        // server.
        assertEquals(base + "/v/rEelSampl01/thumb.png", info.thumbnail);
        assertEquals(base + "/v/rEelSampl01/v1080.mp4", info.streams.get(0).url);
    }

    @Test public void embedAndLiveLinksAreLookedUp() throws Exception {
        // The embed and live paths carry the same video id as the watch link, so both give the
        // same title.
        assertEquals("Tide Pools at Dawn", Fetch.lookUp("https://www.youtube-nocookie.com/embed/rEelSampl01").title);
        assertEquals("Tide Pools at Dawn", Fetch.lookUp("https://www.youtube.com/live/rEelSampl01?si=x").title);
    }

    /**
     * Both refusals arrive as IOException; only the message differs, and it is the text the
     * download page shows after "That link didn't work".
     */
    @Test public void refusalsCarryTheirReason() throws Exception {
        for (String[] c : new String[][] {
                {"https://vimeo.com/123", "Reel downloads from YouTube links only"},
                {"https://www.youtube.com/shorts/nOSuchVideo", "This video is unavailable"}}) {
            try {
                Fetch.lookUp(c[0]);
                fail(c[0]);
            } catch (IOException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
        // link() returns the link found inside surrounding words, and null when given null.
        assertEquals("https://youtu.be/x", Fetch.link("look https://youtu.be/x now"));
        assertNull(Fetch.link(null));
    }

    @Test public void httpTurns429IntoACaptchaAndKeepsErrorBodies() throws Exception {
        // Answers every request under /busy with 429 and no body.
        yt.createContext("/busy", ex -> {
            ex.sendResponseHeaders(429, -1);
            ex.close();
        });
        Fetch.Http http = new Fetch.Http();
        try {
            // A 429 is thrown as ReCaptchaException carrying the requested URL, not returned as a
            // response.
            http.execute(new Request("GET", base + "/busy", Collections.emptyMap(), null));
            fail();
        } catch (ReCaptchaException e) {
            assertEquals(base + "/busy", e.getUrl());
        }
        // A 404 is returned, not thrown, and its body is kept; that body is the message
        // refusalsCarryTheirReason expects.
        Response r = http.execute(new Request("GET", base + "/v/gone/info.json",
                Collections.singletonMap("Accept", List.of("application/json")), null));
        assertEquals(404, r.responseCode());
        assertEquals("This video is unavailable", r.responseBody());
    }
}

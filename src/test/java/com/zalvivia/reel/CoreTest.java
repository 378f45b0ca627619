package com.zalvivia.reel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CoreTest {

    private static Core.Item video(String name, long ms, long added, long size) {
        return new Core.Item("u:" + name, "/p/" + name, Core.Kind.VIDEO, name, ms, added, size, null, null, null, "p");
    }

    private static List<String> titles(List<Core.Item> items) {
        List<String> t = new ArrayList<>();
        for (Core.Item i : items) t.add(i.title);
        return t;
    }

    @Test public void namesAreCleanedUp() {
        assertEquals("The Matrix (1999)", Core.Naming.cleanTitle("the.matrix.1999.1080p.bluray.x264.mkv"));
        assertEquals("Some Film", Core.Naming.cleanTitle("Some_Film [720p].mp4"));
        assertEquals("2012", Core.Naming.cleanTitle("2012.mkv"));
        assertEquals("McQueen Tapes", Core.Naming.cleanTitle("McQueen Tapes.avi"));
        assertEquals("Hidden", Core.Naming.cleanTitle(".hidden"));
        Core.Item hash = new Core.Item("u", null, Core.Kind.VIDEO, "0123456789abcdef0123.mp4", 0,
                86_400 * 400, 0, null, null, null, "Camera");
        assertTrue(hash.title, hash.title.startsWith("Camera · ") && hash.title.endsWith(" Feb 1971"));
        Core.Item song = new Core.Item("u", null, Core.Kind.AUDIO, "track01.mp3", 0, 0, 0, "Real Title", "<unknown>", "LP", "");
        assertEquals("Real Title", song.title);
        assertEquals("LP", song.subtitle());
        assertEquals("u", song.id);
        assertTrue(Core.Naming.isJunk("/storage/emulated/0/Android/data/x/a.mp4"));
        assertTrue(Core.Naming.isJunk("/sdcard/Ringtones/a.mp3"));
        assertTrue(Core.Naming.isJunk("/sdcard/.thumbs/a.mp4"));
        assertFalse(Core.Naming.isJunk("/sdcard/Movies/a.mp4"));
    }

    @Test public void episodesAreParsedFromNames() {
        Core.Naming.Ep e = Core.Naming.episode("show.name.S01E02.mkv");
        assertEquals("Show Name", e.show);
        assertEquals(1, e.season);
        assertEquals(2, e.episode);
        e = Core.Naming.episode("Other Show - 3x12 - Title.avi");
        assertEquals("Other Show", e.show);
        assertEquals(3, e.season);
        assertEquals(12, e.episode);
        assertNull(Core.Naming.episode("S01E02.mkv"));
        assertNull(Core.Naming.episode("Film 1080p.mkv"));
        Core.Item it = video("show.name.S01E02.mkv", 60_000_000, 0, 0);
        assertEquals("Episode 2", it.title);
        assertEquals("Show Name · S1E2", it.subtitle());
        assertFalse(it.isMovie());
        assertFalse(it.isClip());
    }

    @Test public void moviesAndClipsByLengthOrSize() {
        assertTrue(video("a.mp4", 2_400_000, 0, 0).isMovie());
        assertTrue(video("a.mp4", 2_399_999, 0, 0).isClip());
        assertTrue(video("a.mp4", 0, 0, 700_000_001).isMovie());
        assertTrue(video("a.mp4", 1000, 0, 900_000_000).isClip());
    }

    @Test public void listsFilterOrderAndCap() {
        long now = 100L * 24 * 3600 * 1000;
        List<Core.Item> all = new ArrayList<>();
        Core.State s = new Core.State();
        for (int i = 0; i < 250; i++) {
            Core.Item it = video("v" + i + ".mp4", 1000, now / 1000 - i * 86_400L, i);
            all.add(it);
            s.markStarted(it.id, 1 + i);
        }
        assertEquals(200, Core.Lists.RECENTLY_WATCHED.items(all, s, now).size());
        assertEquals("V249", Core.Lists.RECENTLY_WATCHED.items(all, s, now).get(0).title);
        assertEquals(100, Core.Lists.MOST_PLAYED.items(all, s, now).size());
        // Thirty days back, counted in milliseconds.
        assertEquals(30, Core.Lists.RECENT.items(all, s, now).size());
        assertEquals("V0", Core.Lists.RECENT.items(all, s, now).get(0).title);
        s.setPosition(all.get(0).id, 0.02, 1);
        s.setPosition(all.get(1).id, 0.03, 2);
        s.setPosition(all.get(2).id, 0.95, 3);
        s.setPosition(all.get(3).id, 0.96, 4);
        assertEquals(List.of("V1"), titles(Core.Lists.CONTINUE.items(all, s, now)));
        assertEquals(0, Core.Lists.DOWNLOAD.items(all, s, now).size());
        assertEquals(0.03, s.resumeAt(all.get(1).id), 0);
        assertEquals(0, s.resumeAt(all.get(0).id), 0);
        assertTrue(s.progress.get(all.get(3).id).finished);
        s.resume = false;
        assertEquals(0, s.resumeAt(all.get(1).id), 0);

        List<Core.Item> shows = List.of(video("b.S02E01.mkv", 1, 0, 0), video("A.S01E10.mkv", 1, 0, 0),
                video("b.S01E03.mkv", 1, 0, 0), video("A.S01E02.mkv", 1, 0, 0));
        assertEquals(List.of("A S1E2", "A S1E10", "B S1E3", "B S2E1"),
                subtitles(Core.Lists.SHOWS.items(shows, new Core.State(), now)));
        assertFalse(Core.Lists.SHOWS.isHistory());
        assertTrue(Core.Lists.SHOWS.naturalOrder());
    }

    private static List<String> subtitles(List<Core.Item> items) {
        List<String> t = new ArrayList<>();
        for (Core.Item i : items) t.add(i.subtitle().replace(" · ", " "));
        return t;
    }

    @Test public void stateMarksPlaysAndWatching() {
        Core.State s = new Core.State();
        s.setWatched("a", true);
        assertEquals(1, s.get("a").plays);
        s.markStarted("a", 5);
        Core.Progress p = s.get("a");
        assertEquals(2, p.plays);
        assertFalse(p.finished);
        assertEquals(0, p.position, 0);
        s.setWatched("a", false);
        assertEquals(0, s.get("a").plays);
        s.get("b").plays = 9;
        assertFalse(s.progress.containsKey("b"));
        s.toggleFavourite("a");
        s.toggleFavourite("a");
        assertTrue(s.favourites.isEmpty());
    }

    @Test public void sortsAndSearch() {
        List<Core.Item> l = new ArrayList<>(List.of(video("b.mp4", 3, 1, 20), video("C.mp4", 1, 3, 30), video("a.mp4", 2, 2, 10)));
        Core.Sort.TITLE.apply(l, null);
        assertEquals(List.of("A", "B", "C"), titles(l));
        Core.Sort.LENGTH.apply(l, null);
        assertEquals(List.of("B", "A", "C"), titles(l));
        Core.Sort.ADDED.apply(l, null);
        assertEquals(List.of("C", "A", "B"), titles(l));
        Core.State s = new Core.State();
        s.markStarted(l.get(2).id, 1);
        Core.Sort.PLAYS.apply(l, s);
        assertEquals("B", l.get(0).title);
        assertTrue(Core.matches(l.get(0), "/P/B"));
        assertFalse(Core.matches(l.get(0), "zz"));
        assertTrue(Core.matches(l.get(0), null));
    }

    private static Core.Stream s(String ext, String codec, boolean video, boolean audio, int h, int fps, int kbps, long bytes) {
        return new Core.Stream("x", ext, codec, video, audio, h, fps, kbps, bytes);
    }

    @Test public void choicesPairAndRankStreams() {
        List<Core.Stream> streams = List.of(
                s("mp4", "avc1", true, false, 1080, 30, 8000, 0),
                s("mp4", "avc1", true, false, 1080, 30, 2000, 0),
                s("mp4", "avc1", true, false, 1080, 60, 3000, 0),
                s("webm", "vp9", true, false, 480, 30, 900, 0),
                s("webm", "vp9", true, false, 720, 30, 900, 1000),
                s("mp4", "avc1", true, true, 360, 30, 500, 0),
                s("m4a", "mp4a", false, true, 0, 0, 128, 0),
                s("m4a", "mp4a", false, true, 0, 0, 48, 0),
                s("webm", "opus", false, true, 0, 0, 160, 0));
        List<Core.Choice> c = Core.choices(streams, 10);
        List<String> keys = new ArrayList<>();
        for (Core.Choice x : c) keys.add(x.key() + " " + x.bytes);
        assertEquals(List.of("1080p60 Full HD · MP4 · H.264 3910000", "1080p Full HD · MP4 · H.264 10160000",
                "720p HD · WebM · VP9 201000", "360p MP4 · H.264 625000",
                "Audio M4A · AAC · original quality 160000", "MP3 320 kbps 400000", "MP3 192 kbps 240000",
                "MP3 128 kbps 160000"), keys);
        assertEquals(128, c.get(0).audio.kbps);
        assertEquals(192, c.get(6).mp3Kbps);
        assertEquals("1080p60 Full HD · MP4 · H.264", Core.preferred(c, "").key());
        assertEquals("360p MP4 · H.264", Core.preferred(c, "360p MP4 · H.264").key());
        assertNull(Core.preferred(List.of(), ""));
        // Without M4A sound, video-only H.264 is not offered; the muxed stream still is.
        assertEquals(1, Core.choices(streams.subList(0, 6), 10).size());
    }

    @Test public void youTubeLinksOnly() {
        for (String ok : new String[] {"https://www.youtube.com/watch?v=x", "http://youtu.be/x",
                " https://m.youtube.com/shorts/x ", "https://www.youtube-nocookie.com/embed/x"})
            assertTrue(ok, Core.isYouTube(ok));
        for (String no : new String[] {"https://youtube.com.evil.net/x", "https://youtube.com:8080/x",
                "https://me@youtube.com/x", "ftp://youtube.com/x", "youtube.com/watch", null, "http://a b"})
            assertFalse(no, Core.isYouTube(no));
    }

    private static Core.Convert target(String label) {
        for (Core.Convert c : Core.Convert.ALL) if (c.label.equals(label)) return c;
        throw new AssertionError(label);
    }

    @Test public void conversionsScaleAndChain() {
        Core.Convert p720 = target("Video · 720p (MP4)");
        assertArrayEquals(new int[] {1280, 720}, p720.size(1920, 1080));
        assertArrayEquals(new int[] {720, 1280}, p720.size(1080, 1920));
        assertArrayEquals(new int[] {640, 360}, p720.size(640, 360));
        assertArrayEquals(new int[] {426, 240}, target("Video · 240p (MP4)").size(853, 480));
        assertArrayEquals(new int[] {0, 0}, p720.size(0, 0));
        assertEquals(1935, Core.Convert.autoKbps(1280, 720, 0));
        assertEquals("#transcode{vcodec=h264,venc=x264{preset=veryfast},vb=1935,width=1280,height=720,"
                + "acodec=mp4a,ab=160,channels=2,samplerate=48000}:std{access=file,mux=mp4,dst=\"/o/a.mp4\"}",
                p720.chain(1920, 1080, 30, "/o/\"a.mp4"));
        assertEquals("#transcode{acodec=mp3,ab=128,channels=2,samplerate=44100}:std{access=file,mux=raw,dst=\"x\"}",
                target("MP3 · 128 kbps").chain(0, 0, 0, "x"));
        assertEquals("#transcode{acodec=s16l,channels=2,samplerate=48000}:std{access=file,mux=wav,dst=\"x\"}",
                target("WAV · lossless").chain(0, 0, 0, "x"));
        assertTrue(target("M4A · AAC 192 kbps").chain(0, 0, 0, "x").contains("mux=mp4"));
        assertEquals(" (converted)", target("Video · same size (MP4)").suffix());
        assertEquals("", target("WAV · lossless").suffix());
    }

    @Test public void fileNamesClocksAndSizes() {
        assertEquals("a_b_c_ d", Core.fileName(" a/b:c? d "));
        assertEquals("Video.mp4", Core.fileName(".mp4"));
        assertEquals("Video", Core.fileName(null));
        assertEquals(120, Core.fileName("x".repeat(300)).length());
        String emoji = Core.fileName("\uD83C\uDFAC".repeat(60));
        assertEquals(200, emoji.getBytes(java.nio.charset.StandardCharsets.UTF_8).length);
        assertEquals("1:05", Core.clock(65_000));
        assertEquals("1:05:05", Core.clock(3_905_000));
        assertEquals("0:00", Core.clock(-5));
        assertEquals("1 KB", Core.bytes(10));
        assertEquals("1.40 GB", Core.bytes(1_400_000_000));
        assertEquals("size unknown", Core.bytes(0));
        assertEquals(30_000, Core.resumeAt(30_000, 120_000, 120_000));
        assertEquals(0, Core.resumeAt(30_000, 120_000, 121_000));
        assertEquals(0, Core.resumeAt(130_000, 120_000, 120_000));
        assertEquals(0, Core.resumeAt(0, 0, 0));
    }
}

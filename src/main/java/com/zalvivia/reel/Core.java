package com.zalvivia.reel;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Domain logic: media models, naming, download choices, conversions,
 * sorting and library lists.
 */
public final class Core {

    private Core() {
    }

    /** A kind of media Reel can present. */
    public enum Kind {
        VIDEO,
        AUDIO;
    }

    /** A single media file. */
    public static final class Item {

        public final String uri;
        public final String path;
        public final String id;
        public final Kind kind;
        public String title;
        public final long durationMs;
        /** Seconds since the epoch. */
        public final long added;
        public final long size;
        public final String artist;
        public final String album;
        /** Parent folder name, or "" when none is given. */
        public final String folder;

        // Derived from the file name.
        /** Series name, present only when the file is named as an episode. */
        public String show;
        public int season;
        public int episode;

        public Item(String uri, String path, Kind kind, String name, long durationMs,
                    long added, long size, String title, String artist, String album, String folder) {
            this.uri = uri;
            this.path = path;
            // The path is the key for state when there is one; otherwise the URI is. Progress and
            // favourites are lost if this changes.
            this.id = path != null ? path : uri;
            this.kind = kind;
            this.durationMs = durationMs;
            this.added = added;
            this.size = size;
            this.artist = blank(artist) ? null : artist;
            this.album = blank(album) ? null : album;
            this.folder = folder != null ? folder : "";
            this.title = Naming.cleanTitle(name);
            // A name that is only a hex hash reads as folder and date instead.
            if (this.title.replace(" ", "").matches("(?i)[0-9a-f]{16,}")) {
                String o = this.folder.isEmpty() ? "Video" : this.folder;
                String d = DateTimeFormatter
                        .ofPattern("d MMM yyyy", Locale.ENGLISH)
                        .format(Instant.ofEpochSecond(added)
                                .atZone(ZoneId.systemDefault()));
                this.title = o + " · " + d;
            }

            // Music prefers its tag title when it has one.
            if (kind == Kind.AUDIO && !blank(title)) this.title = title;

            // Episode numbering comes from the file name.
            if (kind == Kind.VIDEO) {
                Naming.Ep parsed = Naming.episode(name);
                if (parsed != null) {
                    this.show = parsed.show;
                    this.season = parsed.season;
                    this.episode = parsed.episode;
                    // The episode title replaces any title worked out above.
                    this.title = "Episode " + parsed.episode;
                }
            }
        }

        public boolean isEpisode() {
            return show != null;
        }

        /** A video long enough to be plausibly a film rather than a clip. */
        public boolean isMovie() {
            if (kind != Kind.VIDEO || isEpisode()) return false;
            // 40 minutes is 2,400,000 ms. When the duration is unknown (0 or less), a file over
            // 700 MB counts instead.
            return durationMs >= 40 * 60 * 1000L || (durationMs <= 0 && size > 700_000_000);
        }

        /** A video that is neither a film nor an episode. */
        public boolean isClip() {
            return kind == Kind.VIDEO && !isEpisode() && !isMovie();
        }

        /** Human subtitle: series for episodes, folder otherwise, artist or album for audio. */
        public String subtitle() {
            if (show != null) return show + " · S" + season + "E" + episode;
            if (kind == Kind.AUDIO) {
                if (artist != null && album != null) return artist + " · " + album;
                if (artist != null) return artist;
                if (album != null) return album;
                return "";
            }
            return folder;
        }
    }

    /** True when q is found in the item's title, subtitle or path, case-insensitively. A null or empty q matches everything. */
    public static boolean matches(Item item, String q) {
        if (q == null || q.isEmpty()) return true;
        String n = q.toLowerCase(Locale.ROOT);
        return item.title.toLowerCase(Locale.ROOT).contains(n)
                || item.subtitle().toLowerCase(Locale.ROOT).contains(n)
                || (item.path != null && item.path.toLowerCase(Locale.ROOT).contains(n));
    }

    /** Mutable per-item playback record. */
    public static final class Progress {
        public double position;
        public int plays;
        public long lastPlayed;
        public boolean finished;

        public Progress() {
        }

        public Progress(double position, int plays, long lastPlayed, boolean finished) {
            this.position = position;
            this.plays = plays;
            this.lastPlayed = lastPlayed;
            this.finished = finished;
        }
    }

    /** User's state: progress, favourites, and the resume preference. */
    public static final class State {
        public final Map<String, Progress> progress = new HashMap<>();
        public final Set<String> favourites = new HashSet<>();
        public boolean resume = true;

        public Progress get(String id) {
            Progress p = progress.get(id);
            // A missing record comes back as a fresh object that is not stored. Mutators must put
            // it back, and readers add nothing.
            return p != null ? p : new Progress();
        }

        /** Counts a play and restarts a finished item from the beginning. */
        public void markStarted(String id, long now) {
            Progress p = get(id);
            p.plays++;
            p.lastPlayed = now;
            if (p.finished) {
                p.finished = false;
                p.position = 0;
            }
            progress.put(id, p);
        }

        /** Records track progress without counting a play. */
        public void setPosition(String id, double position, long now) {
            Progress p = get(id);
            p.position = position;
            p.lastPlayed = now;
            // The position is a fraction of the length; anything past 95% counts as finished.
            p.finished = position > 0.95;
            progress.put(id, p);
        }

        /** Marks an id watched or unwatched, setting position and play count to match. */
        public void setWatched(String id, boolean watched) {
            Progress p = get(id);
            p.finished = watched;
            p.position = watched ? 1 : 0;
            // Marking unwatched clears the play count, and marking watched counts at least one
            // play.
            p.plays = watched ? Math.max(p.plays, 1) : 0;
            progress.put(id, p);
        }

        public void forget(Collection<String> ids) {
            for (String id : ids) progress.remove(id);
        }

        /** Toggles {@code id}'s favourite status. */
        public void toggleFavourite(String id) {
            // remove returns false when the id is absent, so the id is added then.
            if (!favourites.remove(id)) favourites.add(id);
        }

        /** Returns the position to resume at, or 0 if resume is disabled or unwarranted. */
        public double resumeAt(String id) {
            Progress p = progress.get(id);
            // These bounds match the CONTINUE filter, so an item resumes exactly when it appears
            // there.
            if (resume && p != null && !p.finished && p.position > 0.02 && p.position < 0.95) {
                return p.position;
            }
            return 0;
        }
    }

    /** Library views; those with {@link #naturalOrder()} are not sorted by {@link Sort}. */
    public enum Lists {
        ALL("Everything"),
        DOWNLOAD("Download Video"),
        VIDEOS("Videos"),
        MUSIC("Music"),
        CONTINUE("Continue"),
        RECENTLY_WATCHED("Recently Watched"),
        RECENT("Recently Added"),
        FAVOURITES("Favourites"),
        MOST_PLAYED("Most Played"),
        UNWATCHED("Unwatched"),
        MOVIES("Movies"),
        SHOWS("TV Shows"),
        CLIPS("Clips");

        public final String title;

        Lists(String title) {
            this.title = title;
        }

        /** True if this list shows playback history rather than a sortable set. */
        public boolean isHistory() {
            return this == CONTINUE || this == RECENTLY_WATCHED || this == MOST_PLAYED;
        }

        /** True if the order {@link #items} returns should be kept rather than re-sorted. */
        public boolean naturalOrder() {
            return this == CONTINUE || this == RECENTLY_WATCHED
                    || this == RECENT || this == MOST_PLAYED || this == SHOWS;
        }

        /**
         * Filters {@code all} to this list's view, then orders it; recently
         * watched is capped at 200 items and most played at 100.
         */
        public List<Item> items(List<Item> all, State state, long now) {
            List<Item> out = new ArrayList<>();
            for (Item m : all) {
                Progress p = state.get(m.id);
                boolean keep;
                switch (this) {
                    case DOWNLOAD -> keep = false;
                    case VIDEOS -> keep = m.kind == Kind.VIDEO;
                    case MUSIC -> keep = m.kind == Kind.AUDIO;
                    case CONTINUE -> keep = !p.finished && p.position > 0.02 && p.position < 0.95;
                    // added is in seconds and now is in milliseconds. 30 days is 2,592,000,000 ms,
                    // computed in long because RECENT_DAYS is long.
                    case RECENT -> keep = m.added * 1000L > now - RECENT_DAYS * 24 * 60 * 60_000L;
                    case FAVOURITES -> keep = state.favourites.contains(m.id);
                    case MOST_PLAYED -> keep = p.plays > 0;
                    case RECENTLY_WATCHED -> keep = p.lastPlayed > 0;
                    case UNWATCHED -> keep = m.kind == Kind.VIDEO && p.plays == 0 && !p.finished;
                    case MOVIES -> keep = m.isMovie();
                    case SHOWS -> keep = m.isEpisode();
                    case CLIPS -> keep = m.isClip();
                    // ALL keeps every item, and DOWNLOAD (above) keeps none.
                    default -> keep = true;
                }
                if (keep) out.add(m);
            }
            switch (this) {
                // List.sort is stable, so ties keep the library's incoming order.
                case CONTINUE, RECENTLY_WATCHED ->
                        out.sort((a, b) -> Long.compare(state.get(b.id).lastPlayed, state.get(a.id).lastPlayed));
                case RECENT -> out.sort((a, b) -> Long.compare(b.added, a.added));
                case MOST_PLAYED -> out.sort((a, b) -> Integer.compare(state.get(b.id).plays, state.get(a.id).plays));
                // show is never null here, because the filter kept only episodes.
                case SHOWS -> out.sort(Comparator
                        .comparing((Item m) -> m.show.toLowerCase(Locale.ROOT))
                        .thenComparingInt(m -> m.season)
                        .thenComparingInt(m -> m.episode));
                default -> { }
            }
            // The caps apply after sorting, so the most recent or most played items survive. The
            // copy does not share the larger list.
            if (this == RECENTLY_WATCHED && out.size() > 200) return new ArrayList<>(out.subList(0, 200));
            if (this == MOST_PLAYED && out.size() > 100) return new ArrayList<>(out.subList(0, 100));
            return out;
        }

        public static final long RECENT_DAYS = 30;
    }

    /** Library sort orders. Each enum constant's {@code apply} sorts in place. */
    public enum Sort {
        TITLE("Title") {
            @Override
            public void apply(List<Item> items, State state) {
                // The sort is stable, so equal keys keep the list's order. All orders except TITLE
                // put the largest or newest first.
                items.sort((a, b) -> a.title.compareToIgnoreCase(b.title));
            }
        },
        ADDED("Date added") {
            @Override
            public void apply(List<Item> items, State state) {
                items.sort((a, b) -> Long.compare(b.added, a.added));
            }
        },
        LENGTH("Length") {
            @Override
            public void apply(List<Item> items, State state) {
                items.sort((a, b) -> Long.compare(b.durationMs, a.durationMs));
            }
        },
        SIZE("Size") {
            @Override
            public void apply(List<Item> items, State state) {
                items.sort((a, b) -> Long.compare(b.size, a.size));
            }
        },
        PLAYS("Most played") {
            @Override
            public void apply(List<Item> items, State state) {
                items.sort((a, b) -> Integer.compare(state.get(b.id).plays, state.get(a.id).plays));
            }
        };

        public final String title;

        Sort(String title) {
            this.title = title;
        }

        /** Sorts {@code items} in place for this order; only {@link #PLAYS} reads the state. */
        public abstract void apply(List<Item> items, State state);
    }

    /** One downloadable stream. */
    public static final class Stream {

        public final String url;
        public final String ext;
        public final String codec;
        public final boolean video;
        public final boolean audio;
        public final int height;
        public final int fps;
        /** Total bitrate in kbps. */
        public final int kbps;
        public final long bytes;

        public Stream(String url, String ext, String codec, boolean video, boolean audio,
                      int height, int fps, int kbps, long bytes) {
            this.url = url;
            this.ext = ext != null ? ext : "";
            this.codec = codec != null ? codec : "";
            this.video = video;
            this.audio = audio;
            this.height = height;
            this.fps = fps;
            this.kbps = kbps;
            this.bytes = Math.max(0, bytes);
        }

        /** Exact bytes when known, otherwise bitrate times run length, or 0. */
        public long size(long durationSec) {
            if (bytes > 0) return bytes;
            // kbps times 125 gives bytes per second (1000 / 8). For example, 128 kbps for 60 s is
            // 960,000 bytes.
            return kbps > 0 && durationSec > 0 ? kbps * 125L * durationSec : 0;
        }
    }

    /** One picker row: a size, what you get, and the streams that produce it. A null stream means none is needed. */
    public static final class Choice {

        public final String label;
        public final String detail;
        /** Estimated file size in bytes, or 0 when it cannot be worked out. */
        public final long bytes;
        public final Stream video;
        public final Stream audio;
        /** Target MP3 bitrate, or 0 when audio is kept as recorded. */
        public final int mp3Kbps;

        Choice(String label, String detail, long bytes, Stream video, Stream audio, int mp3Kbps) {
            this.label = label;
            this.detail = detail;
            this.bytes = bytes;
            this.video = video;
            this.audio = audio;
            this.mp3Kbps = mp3Kbps;
        }

        public boolean isAudio() {
            return video == null;
        }

        /** Key from label and detail, independent of the size estimate. */
        public String key() {
            return label + " " + detail;
        }
    }

    /** Resolution label for a frame height, or null below 720. */
    static String hdName(int h) {
        if (h >= 4320) return "8K";
        if (h >= 2160) return "4K";
        if (h >= 1440) return "2K";
        if (h >= 1080) return "Full HD";
        if (h >= 720) return "HD";
        return null;
    }

    /**
     * Builds the download rows: MP4/H.264 rungs paired with the best M4A,
     * WebM/VP9 rungs from 720p paired with the best Opus, then audio-only rows.
     */
    public static List<Choice> choices(List<Stream> streams, long durationSec) {
        Stream m4a = null;
        for (Stream s : streams) {
            if (s.audio && !s.video && s.ext.equals("m4a") && (m4a == null || s.kbps > m4a.kbps)) m4a = s;
        }
        Stream opus = null;
        for (Stream s : streams) {
            if (s.audio && !s.video && s.ext.equals("webm") && s.codec.startsWith("opus")
                    && (opus == null || s.kbps > opus.kbps)) opus = s;
        }

        Map<Integer, Stream> avc = new HashMap<>();
        Map<Integer, Stream> vp9 = new HashMap<>();
        for (Stream v : streams) {
            if (!v.video || v.height < 144) continue;
            // Odd rungs mark 50 fps and above.
            int rung = v.height * 2 + (v.fps >= 50 ? 1 : 0);
            // An H.264 stream without audio is offered only when an M4A exists to pair with it.
            // Muxed MP4 streams stand alone.
            if (v.ext.equals("mp4") && v.codec.startsWith("avc") && (v.audio || m4a != null)) {
                Stream held = avc.get(rung);
                if (held == null || rank(v) > rank(held)) avc.put(rung, v);
            } else if (v.ext.equals("webm") && v.codec.startsWith("vp9") && !v.audio
                    && opus != null && v.height >= 720) {
                Stream held = vp9.get(rung);
                if (held == null || rank(v) > rank(held)) vp9.put(rung, v);
            }
        }

        TreeSet<Integer> rungs = new TreeSet<>(Comparator.reverseOrder());
        rungs.addAll(avc.keySet());
        rungs.addAll(vp9.keySet());

        List<Choice> out = new ArrayList<>();
        for (int rung : rungs) {
            // Within one height and rate, the MP4 row comes before the WebM row.
            for (Stream v : new Stream[] {avc.get(rung), vp9.get(rung)}) {
                if (v == null) continue;
                boolean vp9Row = v.ext.equals("webm");
                Stream audio = v.audio ? null : (vp9Row ? opus : m4a);
                long videoSize = v.size(durationSec);
                long audioSize = audio == null ? 0 : audio.size(durationSec);
                String hd = hdName(v.height);
                String detail = (hd != null ? hd + " · " : "")
                        + (vp9Row ? "WebM · VP9" : "MP4 · H.264");
                out.add(new Choice(v.height + "p" + (rung % 2 == 1 ? "60" : ""), detail,
                        videoSize > 0 && (audio == null || audioSize > 0) ? videoSize + audioSize : 0,
                        v, audio, 0));
            }
        }

        if (m4a != null) {
            // The M4A track also feeds the MP3 rows below; mp3Kbps tells them apart, and 0 here
            // keeps the audio as recorded.
            out.add(new Choice("Audio", "M4A · AAC · original quality", m4a.size(durationSec),
                    null, m4a, 0));
            for (int kbps : new int[] {320, 192, 128}) {
                out.add(new Choice("MP3", kbps + " kbps", durationSec > 0 ? kbps * 125L * durationSec : 0,
                        null, m4a, kbps));
            }
        }
        return out;
    }

    /** Ordering key: streams without audio outrank muxed ones, then frame rate, then bitrate. */
    private static long rank(Stream v) {
        // Streams without audio get 2^40, so they always outrank muxed ones. The frame rate is
        // shifted 24 bits, so it decides next while the bitrate stays below 2^24. For example, 60
        // fps at 2000 kbps outranks 30 fps at 8000 kbps.
        return (v.audio ? 0 : 1L << 40) + ((long) v.fps << 24) + v.kbps;
    }

    /** The row whose key matches, else the first MP4 video row at 1080p or lower, else the first row. */
    public static Choice preferred(List<Choice> choices, String key) {
        for (Choice c : choices) if (c.key().equals(key)) return c;
        for (Choice c : choices) {
            // Rows are ordered from the highest height down, so this picks the tallest MP4 at or
            // below 1080p. At equal height the 50+ fps row wins.
            if (!c.isAudio() && c.video.height <= 1080 && c.video.ext.equals("mp4")) return c;
        }
        // An empty list gives null.
        return choices.isEmpty() ? null : choices.get(0);
    }

    /** True for an http(s) URL on a YouTube host, with no user info and no explicit port. */
    public static boolean isYouTube(String raw) {
        try {
            URI uri = new URI(raw == null ? "" : raw.trim());
            String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.ROOT) : "";
            // Both a missing scheme and an unparsable input give false; null is parsed as an empty
            // URI.
            if (!("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))
                    || uri.getUserInfo() != null || uri.getPort() != -1) return false;
            return host.equals("youtu.be") || host.equals("youtube.com")
                    || host.endsWith(".youtube.com") || host.equals("youtube-nocookie.com")
                    || host.endsWith(".youtube-nocookie.com");
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /** A conversion target and the transcode chain that produces it. */
    public static final class Convert {

        public static final List<Convert> ALL = new ArrayList<>();

        static {
            // video: MP4 at each target height, 0 keeps the source size
            for (int h : new int[] {0, 1080, 720, 480, 360, 240, 144}) {
                // Height 0 comes first and keeps the source size; the remaining heights run from
                // largest down.
                ALL.add(new Convert("Video · " + (h == 0 ? "same size" : h + "p") + " (MP4)",
                        "mp4", true, h, 160, "mp4a"));
            }
            // audio: MP3 ladder, then AAC and lossless WAV
            for (int k : new int[] {320, 192, 128, 64}) {
                ALL.add(new Convert("MP3 · " + k + " kbps", "mp3", false, 0, k, "mp3"));
            }
            ALL.add(new Convert("M4A · AAC 192 kbps", "m4a", false, 0, 192, "mp4a"));
            ALL.add(new Convert("WAV · lossless", "wav", false, 0, 0, "s16l"));
        }

        public final String label;
        public final String ext;
        public final boolean video;
        /** Target length of the shorter edge; 0 keeps the source size. */
        public final int height;
        public final int audioKbps;
        private final String acodec;

        Convert(String label, String ext, boolean video, int height, int audioKbps, String acodec) {
            this.label = label;
            this.ext = ext;
            this.video = video;
            this.height = height;
            this.audioKbps = audioKbps;
            this.acodec = acodec;
        }

        /**
         * Scales (w,h) so the shorter edge becomes {@code height}, keeping the
         * aspect, never upscaling, and clearing the low bit of both dimensions
         * so they are even.
         */
        public int[] size(int w, int h) {
            // Clamped to 1 so that a zero-sized source cannot divide by zero.
            int edge = Math.max(1, Math.min(w, h));
            // A target at or above the shorter edge keeps the source size, so video is never
            // upscaled.
            int rung = height <= 0 || height >= edge ? edge : height;
            // 1920x1080 at 720 gives 1280x720. A portrait 1080x1920 gives 720x1280. 853x480 at 240
            // rounds to 427x240, which becomes 426x240.
            int outW = (int) Math.round(w * (double) rung / edge);
            int outH = (int) Math.round(h * (double) rung / edge);
            return new int[] {outW & ~1, outH & ~1};
        }

        /** H.264 bitrate in kbps for the frame size and rate, assuming 30 fps when the rate is unknown. */
        public static int autoKbps(int w, int h, double fps) {
            // 1280x720 at 30 fps gives 921,600 × 30 × 0.07 / 1000 = 1935 kbps.
            return (int) Math.round(w * h * (fps > 0 ? fps : 30) * 0.07 / 1000);
        }

        /** The transcode chain for a source of the given dimensions, writing to {@code dst}. */
        public String chain(int w, int h, double fps, String dst) {
            String ac;
            // Only WAV has audioKbps 0; it gets 16-bit PCM with no bitrate.
            if (audioKbps == 0) {
                ac = "acodec=s16l,channels=2,samplerate=48000";
            } else {
                ac = "acodec=" + acodec + ",ab=" + audioKbps + ",channels=2,samplerate="
                        + (acodec.equals("mp3") ? 44100 : 48000);
            }
            // MP4 video and M4A both use the MP4 muxer, and MP3 is written raw.
            String mux = video || ext.equals("m4a") ? "mp4"
                    : ext.equals("wav") ? "wav" : "raw";
            // Quotes are removed so that a quote in the path cannot close the dst value.
            String tail = ":std{access=file,mux=" + mux + ",dst=\"" + dst.replace("\"", "") + "\"}";
            if (!video) return "#transcode{" + ac + "}" + tail;
            // The frame size is worked out first because the bitrate is based on the scaled size,
            // not the source size.
            int[] s = size(w, h);
            String v = "vcodec=h264,venc=x264{preset=veryfast},vb=" + autoKbps(s[0], s[1], fps)
                    + ",width=" + s[0] + ",height=" + s[1];
            return "#transcode{" + v + "," + ac + "}" + tail;
        }

        public String suffix() {
            // A conversion at the source size gets the suffix "(converted)", and audio targets get
            // none.
            return video ? " (" + (height == 0 ? "converted" : height + "p") + ")" : "";
        }
    }

    /** Clock string for a position, e.g. {@code 1:05} or {@code 2:07:33}. */
    public static String clock(long ms) {
        // Negative positions clamp to 0 and partial seconds are dropped. 65,000 ms gives 1:05 and
        // 3,905,000 ms gives 1:05:05.
        long sec = Math.max(0, ms / 1000);
        long h = sec / 3600;
        long m = sec % 3600 / 60;
        long s = sec % 60;
        return h > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.ROOT, "%d:%02d", m, s);
    }

    /** Human file size, e.g. {@code 1.4 GB}. */
    public static String bytes(long size) {
        if (size <= 0) return "size unknown";
        // The units are decimal. Anything under 1000 bytes still shows as 1 KB.
        if (size < 1_000_000) return Math.max(1, size / 1_000) + " KB";
        if (size < 1_000_000_000) return String.format(Locale.ROOT, "%.1f MB", size / 1_000_000.0);
        return String.format(Locale.ROOT, "%.2f GB", size / 1_000_000_000.0);
    }

    static boolean blank(String s) {
        // The media store's "<unknown>" placeholder counts as absent.
        return s == null || s.trim().isEmpty() || "<unknown>".equals(s);
    }

    /** Title and episode parsing for release-style file names. */
    public static final class Naming {

        /**
         * Group 1 lazily takes the show. Groups 2 and 3 match the S01E02 form, and groups 4 and 5
         * match the 1x02 form. "show.name.S01E02.mkv" gives "Show Name", season 1, episode 2.
         */
        private static final Pattern EP = Pattern.compile(
                "^(.*?)[\\s._\\-\\[(]*(?:\\bs(\\d{1,2})[\\s._\\-]*e(\\d{1,3})"
                        + "|\\b(\\d{1,2})x(\\d{2,3})\\b)", Pattern.CASE_INSENSITIVE);

        /**
         * The first match cuts the title, including the spaces or brackets before it.
         */
        private static final Pattern CUT = Pattern.compile(
                "[\\s\\[(]*\\b((?:19|20)\\d{2}|2160p|1080p|720p|480p|4k|x264|x265|h\\.?264"
                        + "|h\\.?265|hevc|bluray|brrip|bdrip|webrip|web-?dl|hdtv|dvdrip|yify"
                        + "|proper|remux)\\b", Pattern.CASE_INSENSITIVE);

        /** Strips the extension from a display name. */
        static String base(String name) {
            int dot = name.lastIndexOf('.');
            // dot > 0 keeps a leading-dot name such as ".hidden" whole.
            return dot > 0 ? name.substring(0, dot) : name;
        }

        /** Collapses separators and whitespace, and capitalises all-lowercase titles. */
        static String tidy(String s) {
            s = s.replaceAll("[._]+", " ").replaceAll("\\s+", " ");
            s = strip(s, " -[](){}");
            // Mixed case is left alone, so only all-lowercase names are title-cased.
            return s.equals(s.toLowerCase(Locale.ROOT)) ? capitalise(s) : s;
        }

        /** Trims any of {@code chars} from both ends of {@code s}. */
        private static String strip(String s, String chars) {
            int a = 0;
            int b = s.length();
            while (a < b && chars.indexOf(s.charAt(a)) >= 0) a++;
            while (b > a && chars.indexOf(s.charAt(b - 1)) >= 0) b--;
            return s.substring(a, b);
        }

        /** Title-cases every word, used when a name arrives entirely in lowercase. */
        private static String capitalise(String s) {
            StringBuilder out = new StringBuilder(s.length());
            boolean newWord = true;
            for (char c : s.toCharArray()) {
                out.append(newWord ? Character.toUpperCase(c) : c);
                // A word starts only after whitespace; tidy has already turned dots and
                // underscores into spaces.
                newWord = Character.isWhitespace(c);
            }
            return out.toString();
        }

        /** The show, season and episode the name itself gives, or null. */
        static Ep episode(String name) {
            Matcher m = EP.matcher(base(name));
            if (!m.find()) return null;
            String show = tidy(m.group(1) == null ? "" : m.group(1));
            String season = m.group(m.group(2) == null ? 4 : 2);
            String episode = m.group(m.group(3) == null ? 5 : 3);
            // A name that starts with the episode marker has no show, so it is not treated as an
            // episode.
            if (show.isEmpty() || season == null || episode == null) return null;
            return new Ep(show, Integer.parseInt(season), Integer.parseInt(episode));
        }

        /** A tidied title with release tags cut off, keeping a release year in brackets. */
        public static String cleanTitle(String name) {
            String s = base(name);
            String spaced = s.replaceAll("[._]+", " ");
            Matcher cut = CUT.matcher(spaced);
            // The search runs on the spaced form, so "name.2019.1080p" cuts at " 2019" and gives
            // "Name (2019)".
            if (!cut.find()) return tidy(s);
            String head = tidy(spaced.substring(0, cut.start()));
            // A name that begins with a tag, such as "2012.mkv", falls back to the whole tidied
            // name.
            if (head.isEmpty()) return tidy(s);
            String year = cut.group(1);
            // Keep a release year only when there is a title before it.
            return year.matches("(19|20)\\d{2}") ? head + " (" + year + ")" : head;
        }

        /** Extracted episode structure. */
        static final class Ep {
            final String show;
            final int season;
            final int episode;

            Ep(String show, int season, int episode) {
                this.show = show;
                this.season = season;
                this.episode = episode;
            }
        }

        /** True for paths in app-private, hidden, cache or system sound folders. */
        public static boolean isJunk(String path) {
            if (path == null) return false;
            String p = path.toLowerCase(Locale.ROOT);
            return p.contains("/android/data/") || p.contains("/android/obb/")
                    || p.contains("/.") || p.contains("/cache/")
                    || p.contains("/notifications/") || p.contains("/ringtones/")
                    || p.contains("/alarms/");
        }
    }

    /**
     * Makes a string safe as a filename: replaces path and control characters,
     * and keeps it within 120 characters and 200 UTF-8 bytes.
     */
    public static String fileName(String s) {
        String out = s == null ? "" : s.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        // Byte limits are UTF-8 byte limits; drop whole code points until both fit.
        while (out.length() > 120 || out.getBytes(StandardCharsets.UTF_8).length > 200) {
            // Dropping a whole code point keeps surrogate pairs together. The trim may shorten the
            // name further.
            out = out.substring(0, out.offsetByCodePoints(out.length(), -1)).trim();
        }
        // Empty or leading-dot names get "Video" in front, so ".mp4" becomes "Video.mp4".
        return out.isEmpty() || out.startsWith(".") ? "Video" + out : out;
    }

    /**
     * Where to resume a captured position: {@code current} when the duration
     * it was recorded against matches the live, positive duration and the
     * position lies within it, otherwise 0.
     */
    public static long resumeAt(long current, long dur, long liveDur) {
        // A capture made against a different length, for example after the file changed, restarts
        // at 0. For example, 30,000 of 120,000 ms resumes only when the live length is also
        // 120,000.
        return dur > 0 && liveDur == dur && current <= dur ? current : 0;
    }
}

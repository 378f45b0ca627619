/*
 * Replacement for NewPipe Extractor's StreamInfo. getInfo takes the video id from a YouTube link,
 * asks the YouTube stand-in (stubs/java/standin/YouTubeServer) for that video's description
 * through the Downloader given to NewPipe.init, and builds the info from the answer. The stand-in's
 * address comes from the system property reel.youtube or the environment variable REEL_YOUTUBE,
 * for example http://127.0.0.1:8765.
 */
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.services.youtube.ItagItem;

/**
 * Holds only the name, uploader, duration, thumbnails and three stream lists. NewPipe Extractor's
 * StreamInfo also carries the id, url, description, related items and more, none of which this one
 * offers.
 */
public final class StreamInfo {

    private static final Pattern ID = Pattern.compile(
            "(?:[?&]v=|youtu\\.be/|/shorts/|/embed/|/live/)([A-Za-z0-9_-]{6,})");

    private String name;
    private String uploaderName;
    private long duration;
    private final List<Image> thumbnails = new ArrayList<>();
    private final List<VideoStream> videoOnlyStreams = new ArrayList<>();
    private final List<VideoStream> videoStreams = new ArrayList<>();
    private final List<AudioStream> audioStreams = new ArrayList<>();

    private StreamInfo() {
    }

    public static StreamInfo getInfo(String url) throws Exception {
        Matcher m = ID.matcher(url);
        if (!m.find()) throw new IOException("no video id in " + url);
        String base = System.getProperty("reel.youtube", System.getenv("REEL_YOUTUBE"));
        if (base == null) throw new IOException("REEL_YOUTUBE does not say where YouTube is");
        String id = URLEncoder.encode(m.group(1), StandardCharsets.UTF_8.name());
        Response r = NewPipe.getDownloader().execute(new Request("GET",
                base.replaceAll("/+$", "") + "/v/" + id + "/info.json",
                Collections.emptyMap(), null));
        if (r.responseCode() != 200) {
            String why = r.responseBody() == null ? "" : r.responseBody().trim();
            throw new IOException(why.isEmpty() ? "YouTube answered " + r.responseCode() : why);
        }
        return parse(new JSONObject(r.responseBody()));
    }

    private static StreamInfo parse(JSONObject o) throws org.json.JSONException {
        StreamInfo si = new StreamInfo();
        si.name = o.optString("title");
        si.uploaderName = o.optString("uploader", null);
        si.duration = o.optLong("duration");
        JSONArray thumbs = o.optJSONArray("thumbnails");
        for (int i = 0; thumbs != null && i < thumbs.length(); i++) {
            JSONObject t = thumbs.getJSONObject(i);
            si.thumbnails.add(new Image(t.getString("url"), t.optInt("width")));
        }
        JSONArray streams = o.getJSONArray("streams");
        for (int i = 0; i < streams.length(); i++) {
            JSONObject s = streams.getJSONObject(i);
            String url = s.getString("url");
            DeliveryMethod delivery = DeliveryMethod.valueOf(
                    s.optString("delivery", "progressive_http").toUpperCase(Locale.ROOT));
            MediaFormat format = new MediaFormat(s.getString("format"));
            String codec = s.optString("codec", null);
            ItagItem itag = new ItagItem(codec, s.optLong("length"), s.optBoolean("drc"));
            String kind = s.getString("kind");
            if (kind.equals("audio")) {
                String track = s.optString("track", null);
                si.audioStreams.add(new AudioStream(url, delivery, format, codec, s.optInt("bitrate"),
                        itag, s.optInt("averageKbps"),
                        track == null ? null : AudioTrackType.valueOf(track.toUpperCase(Locale.ROOT))));
            } else {
                VideoStream v = new VideoStream(url, delivery, format, codec, s.optInt("bitrate"), itag,
                        s.getInt("height"), s.optInt("fps", 30));
                (kind.equals("video-only") ? si.videoOnlyStreams : si.videoStreams).add(v);
            }
        }
        return si;
    }

    public String getName() {
        return name;
    }

    public String getUploaderName() {
        return uploaderName;
    }

    /** Seconds. */
    public long getDuration() {
        return duration;
    }

    public List<Image> getThumbnails() {
        return thumbnails;
    }

    public List<VideoStream> getVideoOnlyStreams() {
        return videoOnlyStreams;
    }

    public List<VideoStream> getVideoStreams() {
        return videoStreams;
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }
}

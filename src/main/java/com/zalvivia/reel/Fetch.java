/*
 * Turns a pasted YouTube link into an Info record holding title, uploader, duration, a thumbnail
 * URL and the streams that can be fetched as plain progressive HTTP files, using the NewPipe
 * extractor. The first lookUp call initialises NewPipe with the Http downloader, and every request
 * the extractor then makes goes through HttpURLConnection with the fixed browser user agent and a
 * 32 MiB body cap enforced by readAll. The video-only, muxed and audio lists all pass through add,
 * which filters them and normalises bitrates. main is a command-line probe that prints the lookup
 * and Core's choices, and with a second argument asks the first choice's URL for its opening
 * bytes.
 */
package com.zalvivia.reel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;
import org.schabi.newpipe.extractor.services.youtube.ItagItem;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.AudioTrackType;
import org.schabi.newpipe.extractor.stream.DeliveryMethod;
import org.schabi.newpipe.extractor.stream.Stream;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.VideoStream;

public final class Fetch {

  static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0";

  private Fetch() { }

  /**
   * Plain HttpURLConnection downloader handed to NewPipe.
   */
  static final class Http extends Downloader {
    /**
     * The fixed User-Agent is set first and the request's own headers are then appended with
     * addRequestProperty, so a key with several values sends all of them.
     */
    @Override public Response execute(Request req) throws IOException, ReCaptchaException {
      HttpURLConnection c = (HttpURLConnection) new URL(req.url()).openConnection();
      c.setRequestMethod(req.httpMethod());
      c.setConnectTimeout(20000);
      c.setReadTimeout(30000);
      c.setRequestProperty("User-Agent", UA);
      for (Map.Entry<String, List<String>> h : req.headers().entrySet()) {
        for (String v : h.getValue()) {
          c.addRequestProperty(h.getKey(), v);
        }
      }
      byte[] body = req.dataToSend();
      if (body != null) {
        // Output must be enabled before getOutputStream; requests without a body are sent with no
        // output stream at all.
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
          os.write(body);
        }
      }
      int code = c.getResponseCode();
      // A 429 answer is raised as ReCaptchaException, so NewPipe treats it as rate limiting and
      // not as an ordinary response body.
      if (code == 429) {
        throw new ReCaptchaException("YouTube wants a captcha: try again later", req.url());
      }
      // For status 400 and up the body sits in the error stream, which can be null; a null stream
      // yields an empty text.
      InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
      if (in != null && "gzip".equalsIgnoreCase(c.getContentEncoding())) {
        in = new GZIPInputStream(in);
      }
      String text;
      try {
        text = in == null
            ? ""
            : new String(readAll(in, 32 * 1024 * 1024), StandardCharsets.UTF_8);
      } finally {
        if (in != null) {
          in.close();
        }
      }
      // getHeaderFields lists the status line under a null key, which is left out of the copied
      // map.
      Map<String, List<String>> headers = new HashMap<>();
      for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
        if (h.getKey() != null) {
          headers.put(h.getKey(), h.getValue());
        }
      }
      // c.getURL() reports the address reached after any redirects, not necessarily req.url().
      return new Response(code, c.getResponseMessage(), headers, text, c.getURL().toString());
    }
  }

  /** What one lookup found: meta plus every stream. */
  static final class Info {
    String url;
    String title;
    String uploader;
    String thumbnail;
    long durSec;
    /**
     * Filled by add in this order: video-only streams, then muxed streams, then audio streams.
     */
    final List<Core.Stream> streams = new ArrayList<>();
  }

  /**
   * Read and written only inside the synchronized block on Fetch.class, so NewPipe.init runs once
   * per process.
   */
  private static boolean ready;
  private static final Pattern LINK = Pattern.compile("https?://\\S+");

  /** Fish the link out of a pasted share line. */
  static String link(String text) {
    Matcher m = LINK.matcher(text == null ? "" : text);
    return m.find() ? m.group() : null;
  }

  /** Look up a YouTube link: its meta and every direct stream. */
  static Info lookUp(String url) throws Exception {
    if (!Core.isYouTube(url)) {
      throw new IOException("Reel downloads from YouTube links only");
    }
    synchronized (Fetch.class) {
      if (!ready) {
        NewPipe.init(new Http());
        ready = true;
      }
    }
    StreamInfo si = StreamInfo.getInfo(url);
    Info out = new Info();
    out.url = url;
    out.title = si.getName();
    out.uploader = si.getUploaderName();
    out.durSec = si.getDuration();
    // The first image is taken, then replaced by any image at most 720 px wide that is wider than
    // the current pick; widths 120, 1280, 480, 640 end on 640, but a first image of 1280 would
    // stay because nothing narrower beats it.
    Image best = null;
    for (Image img : si.getThumbnails()) {
      if (best == null
          || (img.getWidth() <= 720 && img.getWidth() > best.getWidth())) {
        best = img;
      }
    }
    out.thumbnail = best == null ? null : best.getUrl();
    // Video-only streams are marked not progressive (no sound); muxed streams below are marked
    // progressive.
    for (VideoStream v : si.getVideoOnlyStreams()) {
      add(out, v, v.getFormat() == null ? null : v.getFormat().getSuffix(),
          true, false, v.getHeight(), v.getFps(), v.getBitrate(), v.getItagItem());
    }
    for (VideoStream v : si.getVideoStreams()) {
      add(out, v, v.getFormat() == null ? null : v.getFormat().getSuffix(),
          true, true, v.getHeight(), v.getFps(), v.getBitrate(), v.getItagItem());
    }
    for (AudioStream a : si.getAudioStreams()) {
      AudioTrackType t = a.getAudioTrackType();
      // Only original or untyped audio tracks are kept, and dynamic-range-compressed variants are
      // skipped.
      if (t != null && t != AudioTrackType.ORIGINAL) {
        continue;
      }
      if (a.getItagItem() != null && Boolean.TRUE.equals(a.getItagItem().isDrc())) {
        continue;
      }
      // The average bitrate is in kbps, so it is scaled to bps to match getBitrate; add divides by
      // 1000 for both, e.g. 128 becomes 128000 and back to 128.
      int kbps = a.getAverageBitrate() > 0 ? a.getAverageBitrate() * 1000 : a.getBitrate();
      add(out, a, a.getFormat() == null ? null : a.getFormat().getSuffix(),
          false, true, 0, 0, kbps, a.getItagItem());
    }
    return out;
  }

  private static void add(Info out, Stream s, String ext,
      boolean video, boolean progressive, int h, int fps, int kbps, ItagItem item) {
    // Only direct progressive files are kept.
    if (!s.isUrl()) {
      return;
    }
    if (s.getDeliveryMethod() != DeliveryMethod.PROGRESSIVE_HTTP) {
      return;
    }
    // The codec comes from the itag item when it names one, otherwise from the stream itself.
    String codec = item == null || item.getCodec() == null
        ? (s instanceof VideoStream
            ? ((VideoStream) s).getCodec()
            : ((AudioStream) s).getCodec())
        : item.getCodec();
    // Unknown or non-positive content lengths are stored as 0.
    long bytes = item == null || item.getContentLength() <= 0 ? 0 : item.getContentLength();
    out.streams.add(new Core.Stream(
        s.getContent(), ext, codec, video, progressive, h, fps, Math.max(0, kbps / 1000), bytes));
  }

  /** Read a whole stream, refusing more than max bytes. */
  static byte[] readAll(InputStream in, int max) throws IOException {
    // Reading stops when read returns 0 or -1; a chunk that would push the total past max throws
    // before it is written, so exactly max bytes is still accepted.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[16384];
    int n;
    while ((n = in.read(buf)) > 0) {
      if (out.size() + n > max) {
        throw new IOException("the answer is too big");
      }
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  /** Command-line probe: looks up a link and lists its streams and choices. */
  public static void main(String[] args) throws Exception {
    Info info = lookUp(args[0]);
    System.out.println(info.title + " · " + info.uploader
        + " · " + info.durSec + " s · picture " + (info.thumbnail != null));
    for (Core.Stream s : info.streams) {
      System.out.println("  stream " + s.ext + " " + s.codec
          + " " + s.height + "p" + s.fps + " " + s.kbps + "k " + s.bytes);
    }
    for (Core.Choice c : Core.choices(info.streams, info.durSec)) {
      System.out.println("  " + c.label + " · " + c.detail + " · " + Core.bytes(c.bytes));
    }
    if (args.length > 1) {
      // Takes the first choice, so at least one choice must exist; its video stream is preferred
      // over its audio stream.
      Core.Choice first = Core.choices(info.streams, info.durSec).get(0);
      Core.Stream stream = first.video != null ? first.video : first.audio;
      HttpURLConnection c = (HttpURLConnection) new URL(stream.url).openConnection();
      c.setRequestProperty("User-Agent", UA);
      // Asks only for the first 262144 bytes (256 KiB); the printed status and Content-Range show
      // whether the URL honours range requests.
      c.setRequestProperty("Range", "bytes=0-262143");
      System.out.println("  stream answers " + c.getResponseCode()
          + " " + c.getHeaderField("Content-Range"));
    }
  }
}

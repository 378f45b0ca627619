/*
 * YouTube's plain stand-in: a small HTTP server on 127.0.0.1 that serves a folder with one
 * subfolder per video id, holding info.json (the video's description) and its stream files.
 *   GET /v/ID/info.json  the description, with "{base}" in it replaced by this server's /v/ID
 *   GET /v/ID/FILE       a stream file, with Range: 206 and Content-Range, 200 without Range,
 *                        416 past the end
 * An unknown id answers 404 "This video is unavailable".
 * Run: mvn compile exec:java -Dexec.mainClass=standin.YouTubeServer -Dexec.args="PORT [FOLDER]"
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One handler, registered by start, passes each request to serve and closes the exchange even when
 * serve throws. Serve accepts an id only if its folder holds info.json, and builds the {base} link
 * from the request's Host header. It streams any other file from the first requested byte in 64
 * KiB reads, so a Range of bytes=10-19 on a 100-byte file sends 10 bytes headed bytes 10-19/100.
 */
public final class YouTubeServer {

    private static final Pattern PATH = Pattern.compile("/v/([A-Za-z0-9_-]+)/([A-Za-z0-9_-][A-Za-z0-9_.-]*)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private YouTubeServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dir = new File(args.length > 1 ? args[1] : "stubs/youtube");
        HttpServer s = start(port, dir);
        System.out.println("YouTube stand-in on http://127.0.0.1:" + s.getAddress().getPort()
                + " serving " + dir + "; set REEL_YOUTUBE to that address");
    }

    /** Starts serving dir on 127.0.0.1 at port (0 picks a free one). */
    public static HttpServer start(int port, File dir) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", ex -> {
            try {
                serve(ex, dir);
            } finally {
                ex.close();
            }
        });
        s.start();
        return s;
    }

    private static void serve(HttpExchange ex, File dir) throws IOException {
        Matcher m = PATH.matcher(ex.getRequestURI().getPath());
        File video = m.matches() ? new File(dir, m.group(1)) : null;
        if (video == null || !new File(video, "info.json").isFile()) {
            answer(ex, 404, "This video is unavailable");
            return;
        }
        File f = new File(video, m.group(2));
        if (!f.isFile()) {
            answer(ex, 404, "No such file");
            return;
        }
        if (f.getName().equals("info.json")) {
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/v/" + m.group(1);
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            answer(ex, 200, text.replace("{base}", base));
            return;
        }
        long total = f.length();
        long from = 0;
        long to = total - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher r = range == null ? null : RANGE.matcher(range.trim());
        if (r != null && r.matches()) {
            from = Long.parseLong(r.group(1));
            if (!r.group(2).isEmpty()) to = Math.min(to, Long.parseLong(r.group(2)));
            if (from >= total || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                answer(ex, 416, "Range not satisfiable");
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        long n = to - from + 1;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(code, n);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[64 * 1024];
            while (n > 0) {
                int got = in.read(buf, 0, (int) Math.min(buf.length, n));
                if (got < 0) break;
                out.write(buf, 0, got);
                n -= got;
            }
        }
    }

    private static void answer(HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}

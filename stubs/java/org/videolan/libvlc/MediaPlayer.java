/*
 * Stand-in for libVLC's MediaPlayer, for running Reel on a JVM. It decodes and shows nothing:
 * play() posts Playing and LengthChanged to the main looper, the time then runs with the
 * Android clock (SystemClock.uptimeMillis) with TimeChanged events, and EndReached comes when it
 * reaches the nominal length (see Media). A source that can't be opened posts EncounteredError.
 * With a ":sout=" option whose std{...dst="..."} names a file it stands in for stream output:
 * it copies the source's bytes into that file as it goes (no transcoding), counts them in the
 * media's readBytes, and ends with EndReached.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {

    /** Player states, in the order a play runs through them; Paused and after mean stopped. */
    public static final class State {
        public static final int Idle = 0;
        public static final int Opening = 1;
        public static final int Buffering = 2;
        public static final int Playing = 3;
        public static final int Paused = 4;
        public static final int Stopped = 5;
        public static final int Ended = 6;
        public static final int Error = 7;

        private State() {
        }
    }

    public static class Event {
        public static final int Playing = 1;
        public static final int Paused = 2;
        public static final int TimeChanged = 3;
        public static final int EndReached = 4;
        public static final int EncounteredError = 5;
        public static final int LengthChanged = 6;
        public static final int Vout = 7;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    /** How often the clock ticks while playing, and how much stream output copies per tick. */
    private static final long TICK_MS = 250;
    private static final int CHUNK = 256 * 1024;
    private static final Pattern DST = Pattern.compile("std\\{[^}]*dst=\"([^\"]*)\"");

    private final Handler main = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private Media media;
    private int state = State.Idle;
    private long length;
    /** The time at the last start, seek or pause, and the clock reading then. */
    private long base, since;
    /** Bumped whenever the media or its run changes, so that older posted events are dropped. */
    private int run;
    /** Bumped whenever the clock starts or stops, so that only one tick runs at a time. */
    private int ticks;
    private InputStream source;
    private OutputStream sink;

    public MediaPlayer(LibVLC vlc) {
    }

    public void setEventListener(EventListener l) {
        listener = l;
    }

    public void setMedia(Media m) {
        stop();
        media = m;
        length = 0;
        base = 0;
    }

    public IMedia getMedia() {
        return media;
    }

    public void play() {
        if (media == null || state == State.Playing) return;
        if (state == State.Paused) {
            since = SystemClock.uptimeMillis();
            state = State.Playing;
            post(Event.Playing);
            tick();
            return;
        }
        run++;
        try {
            length = media.size() * 1000 / Media.NOMINAL_BYTES_PER_SECOND;
            String sout = media.option(":sout=");
            if (sout != null) {
                Matcher m = DST.matcher(sout);
                if (!m.find()) throw new IOException("no file to write to");
                source = media.open();
                sink = new FileOutputStream(m.group(1));
            }
        } catch (IOException | RuntimeException e) {
            closeStreams();
            state = State.Error;
            post(Event.EncounteredError);
            return;
        }
        String start = media.option(":start-time=");
        base = start == null ? 0 : Math.min(length, (long) (Double.parseDouble(start) * 1000));
        since = SystemClock.uptimeMillis();
        state = State.Playing;
        post(Event.Playing);
        post(Event.LengthChanged);
        tick();
    }

    private void tick() {
        int mine = ++ticks;
        main.postDelayed(() -> {
            if (mine != ticks || state != State.Playing) return;
            if (sink != null) {
                copy();
            } else if (getTime() >= length) {
                end();
            } else {
                post(Event.TimeChanged);
                tick();
            }
        }, TICK_MS);
    }

    /** Stream output: one chunk of the source into the file, then the end once it is all there. */
    private void copy() {
        try {
            byte[] buf = new byte[CHUNK];
            int n = source.read(buf);
            if (n > 0) {
                sink.write(buf, 0, n);
                media.stats.readBytes += n;
                post(Event.TimeChanged);
                tick();
                return;
            }
            closeStreams();
            end();
        } catch (IOException e) {
            closeStreams();
            state = State.Error;
            post(Event.EncounteredError);
        }
    }

    private void end() {
        base = length;
        state = State.Ended;
        post(Event.EndReached);
    }

    public void pause() {
        if (state != State.Playing) return;
        base = getTime();
        ticks++;
        state = State.Paused;
        post(Event.Paused);
    }

    public void stop() {
        run++;
        ticks++;
        closeStreams();
        if (media != null && state != State.Idle) state = State.Stopped;
        base = 0;
    }

    public void release() {
        stop();
        listener = null;
        media = null;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public int getPlayerState() {
        return state;
    }

    public long getTime() {
        if (state != State.Playing || sink != null) return base;
        return Math.min(length, base + SystemClock.uptimeMillis() - since);
    }

    public void setTime(long time) {
        base = Math.max(0, Math.min(time, length));
        since = SystemClock.uptimeMillis();
        post(Event.TimeChanged);
    }

    public long getLength() {
        return length;
    }

    public float getPosition() {
        return length > 0 ? (float) getTime() / length : 0;
    }

    public int setVolume(int volume) {
        return 0;
    }

    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {
        post(Event.Vout);
    }

    public void detachViews() {
    }

    private void post(int type) {
        int mine = run;
        main.post(() -> {
            EventListener l = listener;
            if (mine == run && l != null) l.onEvent(new Event(type));
        });
    }

    private void closeStreams() {
        try {
            if (source != null) source.close();
            if (sink != null) sink.close();
        } catch (IOException ignored) {
            // Nothing more to write.
        }
        source = null;
        sink = null;
    }
}

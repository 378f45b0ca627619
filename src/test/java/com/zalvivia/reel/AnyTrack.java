package com.zalvivia.reel;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** A MediaExtractor that finds one track in any file a test gave no tracks, holding the file's
 *  bytes as one sample. */
@Implements(MediaExtractor.class)
public class AnyTrack extends ShadowMediaExtractor {

    private boolean end;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        if (getTrackCount() > 0) return;
        MediaFormat f = path.contains("-0.") || path.endsWith(".mp4")
                ? MediaFormat.createVideoFormat("video/avc", 640, 360)
                : MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        try {
            addTrack(DataSource.toDataSource(path), f, Files.readAllBytes(Paths.get(path)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected int readSampleData(ByteBuffer buf, int offset) {
        // As on a phone, the sample lands at the offset, whatever the buffer's position was.
        buf.clear().position(offset);
        int n = super.readSampleData(buf, offset);
        end |= n < 0;
        buf.position(offset);
        return n;
    }

    @Implementation
    protected long getSampleTime() {
        return end ? -1 : 0;
    }

    @Implementation
    protected int getSampleFlags() {
        return 0;
    }
}

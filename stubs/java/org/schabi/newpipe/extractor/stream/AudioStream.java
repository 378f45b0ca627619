/* Replacement for NewPipe Extractor's AudioStream: a sound-only stream. */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.services.youtube.ItagItem;

public final class AudioStream extends Stream {

    private final int averageBitrate;
    private final AudioTrackType trackType;

    AudioStream(String content, DeliveryMethod delivery, MediaFormat format, String codec,
                int bitrate, ItagItem itag, int averageBitrate, AudioTrackType trackType) {
        super(content, delivery, format, codec, bitrate, itag);
        this.averageBitrate = averageBitrate;
        this.trackType = trackType;
    }

    /** Kilobits per second, or 0 when not given. */
    public int getAverageBitrate() {
        return averageBitrate;
    }

    /** The track's kind, or null when not given. */
    public AudioTrackType getAudioTrackType() {
        return trackType;
    }
}

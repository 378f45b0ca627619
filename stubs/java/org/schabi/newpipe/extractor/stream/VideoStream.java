/* Replacement for NewPipe Extractor's VideoStream: a picture stream, with or without sound. */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.services.youtube.ItagItem;

/**
 * Lacks NewPipe Extractor's isVideoOnly and getResolution; only the StreamInfo list holding it
 * marks it video-only.
 */
public final class VideoStream extends Stream {

    private final int height;
    private final int fps;

    VideoStream(String content, DeliveryMethod delivery, MediaFormat format, String codec,
                int bitrate, ItagItem itag, int height, int fps) {
        super(content, delivery, format, codec, bitrate, itag);
        this.height = height;
        this.fps = fps;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }
}

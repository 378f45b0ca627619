/* Replacement for NewPipe Extractor's Stream: one file a video is offered as. */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.services.youtube.ItagItem;

public abstract class Stream {

    private final String content;
    private final DeliveryMethod delivery;
    private final MediaFormat format;
    private final String codec;
    private final int bitrate;
    private final ItagItem itag;

    Stream(String content, DeliveryMethod delivery, MediaFormat format, String codec, int bitrate,
           ItagItem itag) {
        this.content = content;
        this.delivery = delivery;
        this.format = format;
        this.codec = codec;
        this.bitrate = bitrate;
        this.itag = itag;
    }

    /** True when the content is an address rather than a manifest. */
    public boolean isUrl() {
        return delivery != DeliveryMethod.DASH && delivery != DeliveryMethod.HLS;
    }

    public DeliveryMethod getDeliveryMethod() {
        return delivery;
    }

    public String getContent() {
        return content;
    }

    public MediaFormat getFormat() {
        return format;
    }

    public String getCodec() {
        return codec;
    }

    /** Bits per second. */
    public int getBitrate() {
        return bitrate;
    }

    public ItagItem getItagItem() {
        return itag;
    }
}

/* Replacement for NewPipe Extractor's ItagItem: what YouTube says of one stream. */
package org.schabi.newpipe.extractor.services.youtube;

public final class ItagItem {

    private final String codec;
    private final long contentLength;
    private final Boolean drc;

    /**
     * Unlike NewPipe Extractor's ItagItem, this stub takes no itag id, only the values its getters
     * return.
     */
    public ItagItem(String codec, long contentLength, Boolean drc) {
        this.codec = codec;
        this.contentLength = contentLength;
        this.drc = drc;
    }

    public String getCodec() {
        return codec;
    }

    public long getContentLength() {
        return contentLength;
    }

    public Boolean isDrc() {
        return drc;
    }
}

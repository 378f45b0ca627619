/* Replacement for NewPipe Extractor's DeliveryMethod: how a stream is served. */
package org.schabi.newpipe.extractor.stream;

public enum DeliveryMethod {
    PROGRESSIVE_HTTP,
    DASH,
    HLS
}

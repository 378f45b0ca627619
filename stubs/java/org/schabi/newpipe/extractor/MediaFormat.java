/* Replacement for NewPipe Extractor's MediaFormat: a container and its file suffix. */
package org.schabi.newpipe.extractor;

public final class MediaFormat {

    private final String suffix;

    public MediaFormat(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() {
        return suffix;
    }
}

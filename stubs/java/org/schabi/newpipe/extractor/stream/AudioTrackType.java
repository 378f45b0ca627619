/* Replacement for NewPipe Extractor's AudioTrackType: which sound track of a video this is. */
package org.schabi.newpipe.extractor.stream;

public enum AudioTrackType {
    ORIGINAL,
    DUBBED,
    DESCRIPTIVE
}

/*
 * Replacement for NewPipe Extractor (org.schabi.newpipe.extractor), which no registry here
 * serves: holds the Downloader that every lookup goes through.
 */
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;

public final class NewPipe {

    private static Downloader downloader;

    private NewPipe() {
    }

    public static void init(Downloader d) {
        downloader = d;
    }

    public static Downloader getDownloader() {
        return downloader;
    }
}

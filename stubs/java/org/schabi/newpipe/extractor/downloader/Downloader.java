/* Replacement for NewPipe Extractor's Downloader: the HTTP client that the app hands in. */
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

public abstract class Downloader {

    public abstract Response execute(Request request) throws IOException, ReCaptchaException;
}

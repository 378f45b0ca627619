/* Replacement for NewPipe Extractor's ReCaptchaException: the site wants a captcha solved. */
package org.schabi.newpipe.extractor.exceptions;

public class ReCaptchaException extends Exception {

    private final String url;

    public ReCaptchaException(String message, String url) {
        super(message);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}

/* Replacement for NewPipe Extractor's Response: what a Downloader got back. */
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

public final class Response {

    private final int code;
    private final String body;

    /**
     * Drops message, headers and latestUrl, which NewPipe Extractor's Response keeps and returns.
     */
    public Response(int code, String message, Map<String, List<String>> headers, String body,
                    String latestUrl) {
        this.code = code;
        this.body = body;
    }

    public int responseCode() {
        return code;
    }

    public String responseBody() {
        return body;
    }
}

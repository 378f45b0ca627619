/* Replacement for NewPipe Extractor's Image: a picture's address and width. */
package org.schabi.newpipe.extractor;

public final class Image {

    private final String url;
    private final int width;

    public Image(String url, int width) {
        this.url = url;
        this.width = width;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }
}

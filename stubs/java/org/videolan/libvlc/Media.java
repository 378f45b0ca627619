/*
 * Stand-in for libVLC's Media, for running Reel on a JVM: a source (a path, a content or file
 * Uri, or an open file descriptor) and its options. It decodes nothing; its length is a nominal
 * figure from the source's byte size at NOMINAL_BYTES_PER_SECOND.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {

    /** The stated bitrate every source is taken to play at: 128 kbit/s. */
    public static final long NOMINAL_BYTES_PER_SECOND = 16_000;

    private final LibVLC vlc;
    private final String path;
    private final Uri uri;
    private final FileDescriptor fd;
    final List<String> options = new ArrayList<>();
    final Stats stats = new Stats();

    public Media(LibVLC vlc, String path) {
        this(vlc, path, null, null);
    }

    public Media(LibVLC vlc, Uri uri) {
        this(vlc, null, uri, null);
    }

    public Media(LibVLC vlc, FileDescriptor fd) {
        this(vlc, null, null, fd);
    }

    private Media(LibVLC vlc, String path, Uri uri, FileDescriptor fd) {
        this.vlc = vlc;
        this.path = path;
        this.uri = uri;
        this.fd = fd;
    }

    public void addOption(String option) {
        options.add(option);
    }

    /** The value of the last option that starts with prefix, or null. */
    String option(String prefix) {
        String found = null;
        for (String o : options) if (o.startsWith(prefix)) found = o.substring(prefix.length());
        return found;
    }

    /** Opens the source for reading; an open descriptor is shared, not owned. */
    InputStream open() throws IOException {
        if (fd != null) return new FileInputStream(fd);
        if (path != null) return new FileInputStream(path);
        if ("file".equals(uri.getScheme())) return new FileInputStream(uri.getPath());
        InputStream in = vlc.context.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("no such source: " + uri);
        return in;
    }

    /** The source's byte size, or 0 when it can't be had; throws when it can't be opened. */
    long size() throws IOException {
        if (fd != null) return new FileInputStream(fd).getChannel().size();
        if (path != null || "file".equals(uri.getScheme())) {
            File f = new File(path != null ? path : uri.getPath());
            if (!f.canRead()) throw new IOException("can't read " + f);
            return f.length();
        }
        try (android.os.ParcelFileDescriptor p = vlc.context.getContentResolver().openFileDescriptor(uri, "r")) {
            if (p == null) throw new IOException("no such source: " + uri);
            return Math.max(0, p.getStatSize());
        }
    }

    @Override
    public Stats getStats() {
        return stats;
    }

    @Override
    public void release() {
    }
}

/*
 * MediaStore's stand-in for running Reel under Robolectric, which has no media provider: a
 * ContentProvider, registered by the host under the "media" authority, that answers
 * content://media/external/video/media and .../audio/media with a row per video or audio file of
 * one folder (by extension), and opens .../media/ID as that file. Files carry no tags; the
 * duration is the libVLC stand-in's nominal one (org.videolan.libvlc.Media).
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.videolan.libvlc.Media;

/**
 * Lists each file under root whose extension names video or audio, sorted by path, and gives it an
 * id equal to its place in that list plus one; every query and open rebuilds the list, so adding
 * or removing a file can shift every later id.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final List<String> VIDEO = List.of("mp4", "mkv", "webm", "avi", "mov", "m4v", "3gp", "ts");
    private static final List<String> AUDIO = List.of("mp3", "m4a", "aac", "ogg", "opus", "flac", "wav");

    private final File root;

    public MediaStoreProvider(File root) {
        this.root = root;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Every media file under the root, in a fixed order; a file's id is its place plus one. */
    private List<File> files() {
        List<File> out = new ArrayList<>();
        walk(root, out);
        Collections.sort(out);
        return out;
    }

    private static void walk(File dir, List<File> out) {
        File[] in = dir.listFiles();
        if (in == null) return;
        for (File f : in) {
            if (f.isDirectory()) walk(f, out);
            else if (kind(f) != null) out.add(f);
        }
    }

    private static String kind(File f) {
        String n = f.getName();
        String ext = n.substring(n.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return VIDEO.contains(ext) ? "video" : AUDIO.contains(ext) ? "audio" : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // MediaStore filters and orders rows by selection, its arguments and sort order, but this
        // stub ignores all three.
        String kind = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "";
        if (projection == null) projection = new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
        MatrixCursor c = new MatrixCursor(projection);
        List<File> all = files();
        for (int i = 0; i < all.size(); i++) {
            File f = all.get(i);
            if (!kind.equals(kind(f))) continue;
            Object[] row = new Object[projection.length];
            for (int k = 0; k < projection.length; k++) row[k] = column(projection[k], i + 1, f);
            c.addRow(row);
        }
        return c;
    }

    private static Object column(String name, long id, File f) {
        switch (name) {
            case MediaStore.MediaColumns._ID: return id;
            case MediaStore.MediaColumns.DATA: return f.getAbsolutePath();
            case MediaStore.MediaColumns.DISPLAY_NAME: return f.getName();
            case MediaStore.MediaColumns.SIZE: return f.length();
            case MediaStore.MediaColumns.DATE_ADDED: return f.lastModified() / 1000;
            case MediaStore.MediaColumns.DURATION: return f.length() * 1000 / Media.NOMINAL_BYTES_PER_SECOND;
            case MediaStore.MediaColumns.BUCKET_DISPLAY_NAME: return f.getParentFile().getName();
            default: return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<File> all = files();
        int i;
        try {
            i = Integer.parseInt(uri.getLastPathSegment()) - 1;
        } catch (NumberFormatException e) {
            throw new FileNotFoundException(uri.toString());
        }
        if (i < 0 || i >= all.size()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(all.get(i), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}

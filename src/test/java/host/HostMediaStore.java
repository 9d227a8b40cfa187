package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;

import org.robolectric.Robolectric;

/**
 * Test host: the device's MediaStore, which the test host lacks. A "path like dir%" query lists the
 * .png images (or .mp4 videos, duration 0) in that folder, as the media scanner would have indexed them.
 */
public class HostMediaStore extends ContentProvider {
    public static void install() {
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor c = new MatrixCursor(projection);
        File[] files = new File(args[0].substring(0, args[0].length() - 1)).listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().endsWith(uri.toString().contains("video") ? ".mp4" : ".png")) {
                c.addRow(Arrays.copyOf(new Object[]{f.getPath(), 0L}, projection.length));
            }
        }
        return c;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}

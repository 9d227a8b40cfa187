package app.slide2;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.melrizo.player.view.slide.data.BlankSlideData;
import com.melrizo.player.view.slide.data.SlideData;
import com.melrizo.player.vo.DisplayData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocalMediaScannerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** MediaStore stand-in: answers every query with the given paths. */
    public static class FakeMediaStore extends ContentProvider {
        static final List<String> paths = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            for (String p : paths) {
                Object[] row = new Object[projection.length];
                row[0] = p;
                if (projection.length > 1) row[1] = 12_000L;
                c.addRow(row);
            }
            return c;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void onlyExistingFilesDirectlyInTheFolderBecomeSlides() throws Exception {
        File dir = tmp.newFolder("media");
        File inside = new File(dir, "a.jpg");
        inside.createNewFile();
        File sub = new File(dir, "sub");
        sub.mkdirs();
        File nested = new File(sub, "b.jpg");
        nested.createNewFile();
        File sibling = tmp.newFolder("media2");
        File other = new File(sibling, "c.jpg");
        other.createNewFile();
        FakeMediaStore.paths.clear();
        FakeMediaStore.paths.add(inside.getPath());
        FakeMediaStore.paths.add(nested.getPath());
        FakeMediaStore.paths.add(other.getPath());
        FakeMediaStore.paths.add(new File(dir, "gone.jpg").getPath());
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);

        final List<File> found = new ArrayList<>();
        final List<Long> durations = new ArrayList<>();
        ArrayList<SlideData> images = new LocalMediaScanner.ImageFileScanner(dir.getPath()) {
            @Override protected SlideData createSlide(File file) {
                found.add(file);
                return new BlankSlideData(new DisplayData());
            }
        }.scan(RuntimeEnvironment.getApplication());
        assertEquals(1, images.size());
        assertEquals(inside, found.get(0));

        ArrayList<SlideData> videos = new LocalMediaScanner.VideoFileScanner(dir.getPath()) {
            @Override protected SlideData createSlide(File file, long duration) {
                durations.add(duration);
                return new BlankSlideData(new DisplayData());
            }
        }.scan(RuntimeEnvironment.getApplication());
        assertEquals(1, videos.size());
        assertEquals(Long.valueOf(12_000L), durations.get(0));
    }
}

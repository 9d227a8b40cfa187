/*
 * Queries Android's MediaStore for image or video files under one folder and turns each matching
 * row into slide data. Each scanner runs a LIKE prefix query on the data path and keeps rows whose
 * file exists and sits directly in the folder. Slide creation is left to a subclass hook, and the
 * video scanner also reads each row's duration.
 */
package app.slide2;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.melrizo.player.view.slide.data.SlideData;

import java.io.File;
import java.util.ArrayList;

public abstract class LocalMediaScanner {

    /**
     * Folder path, compared as a plain string against each file's parent, so it only matches when
     * written exactly as the parent path string.
     */
    public final String directory;

    public LocalMediaScanner(String directory) {
        this.directory = directory;
    }

    /**
     * Needed because the prefix query also matches subfolders and sibling names. For folder
     * /m/show, the file /m/show/a.jpg passes, while /m/show/sub/b.jpg and /m/shows/c.jpg come back
     * from the query but are rejected here.
     */
    protected boolean isInDirectory(File file) {
        String parent = file.getParent();
        return parent != null && parent.equals(directory);
    }

    public abstract static class ImageFileScanner extends LocalMediaScanner {

        public ImageFileScanner(String directory) {
            super(directory);
        }

        public ArrayList<SlideData> scan(Context context) {
            ArrayList<SlideData> dataList = new ArrayList<>();
            final String[] projection = new String[]{MediaStore.Images.Media.DATA};
            final String selection = MediaStore.Images.Media.DATA + " like ?";
            final String[] selectionArgs =
                    new String[]{this.directory + "%"};
            try {
                Cursor cursor = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection, // Which columns to return
                        selection, // Paths under the directory
                        selectionArgs,
                        null// Ordering
                );

                if (cursor != null) {
                    try {
                        final int dataColumn =
                                cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        while (cursor.moveToNext()) {
                            String path = cursor.getString(dataColumn);
                            File file = new File(path);
                            // Rows whose file no longer exists on disk are skipped.
                            if (file.exists() && isInDirectory(file)) {
                                SlideData slideData = createSlide(file);
                                dataList.add(slideData);
                            }
                        }
                    } finally {
                        // Closing in finally releases the cursor even when a row or the subclass
                        // hook throws.
                        cursor.close();
                    }
                }
            } catch (Exception e) {
            }
            // Any exception during the query or the loop is swallowed, so the caller gets the
            // slides collected up to that point, possibly none.
            return dataList;
        }

        protected abstract SlideData createSlide(File file);
    }

    public abstract static class VideoFileScanner extends LocalMediaScanner {

        public VideoFileScanner(String directory) {
            super(directory);
        }

        public ArrayList<SlideData> scan(Context context) {
            ArrayList<SlideData> dataList = new ArrayList<>();
            final String[] projection = new String[]{
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DURATION};
            final String selection = MediaStore.Video.Media.DATA + " like ?";
            final String[] selectionArgs =
                    new String[]{this.directory + "%"};
            try {
                Cursor cursor = context.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        projection, // Which columns to return
                        selection, // Paths under the directory
                        selectionArgs,
                        null// Ordering
                );
                if (cursor != null) {
                    try {
                        final int dataColumn =
                                cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                        final int durationColumn =
                                cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
                        while (cursor.moveToNext()) {
                            String path = cursor.getString(dataColumn);
                            // Duration is read as a long from MediaStore's duration column, in
                            // milliseconds, and passed unchanged to the subclass.
                            long duration = cursor.getLong(durationColumn);
                            File file = new File(path);
                            if (file.exists() && isInDirectory(file)) {
                                SlideData slideData = createSlide(file, duration);
                                dataList.add(slideData);
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
            }
            // As with images, a failure returns the partial list rather than throwing.
            return dataList;
        }

        protected abstract SlideData createSlide(File file, long duration);
    }
}

package app.mdm;

import java.io.File;

public class Screenshot {

    /** Captured image file; deleted by the caller when done. */
    public final File file;
    /** Capture size in pixels. */
    public final int widthPx;
    public final int heightPx;

    /**
     * MdmCommandHandler checks that the file exists before upload and deletes it after the upload
     * attempt.
     */
    public Screenshot(File file, int widthPx, int heightPx) {
        this.file = file;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
    }
}

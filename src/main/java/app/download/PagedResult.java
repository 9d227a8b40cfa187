/*
 * Download result that also carries the page list, stored as given, beside the code and main file.
 */
package app.download;

import java.io.File;
import java.util.List;

public class PagedResult extends DownloadResult {
    public final List pages;

    public PagedResult(int code, List pages, File mainFile) {
        super(code, mainFile);
        this.pages = pages;
    }
}

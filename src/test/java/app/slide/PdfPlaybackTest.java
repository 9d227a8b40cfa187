package app.slide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melrizo.player.view.slide.data.PdfSlideData;

import host.StartedApp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** A document asset assigned by the server plays from the app's start as its pages, one after another. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land", shadows = {PdfPlaybackTest.HostPdfEngine.class, PdfPlaybackTest.HostPdfPage.class})
public class PdfPlaybackTest {
    /** The host's PDF engine (the device's pdfium is not on the test host): counts the pages, draws each as blank paper. */
    @Implements(PdfRenderer.class)
    public static class HostPdfEngine {
        private int pages;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            byte[] pdf = new ParcelFileDescriptor.AutoCloseInputStream(input).readAllBytes();
            Matcher page = Pattern.compile("/Type\\s*/Page\\b").matcher(new String(pdf, StandardCharsets.ISO_8859_1));
            while (page.find()) pages++;
        }

        @Implementation
        protected int getPageCount() {
            return pages;
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            return Shadow.newInstanceOf(PdfRenderer.Page.class);
        }

        @Implementation
        protected void close() {
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class HostPdfPage {
        @Implementation protected int getWidth() { return 200; }
        @Implementation protected int getHeight() { return 100; }
        @Implementation protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) { }
        @Implementation protected void close() { }
    }

    /** The smallest valid PDF with this many blank pages. */
    static byte[] pdf(int pages) {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        List<String> objects = new ArrayList<>(Arrays.asList("<< /Type /Catalog /Pages 2 0 R >>", ""));
        for (int i = 0; i < pages; i++) {
            kids.append(3 + i).append(" 0 R ");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] >>");
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    @BeforeClass
    public static void keys() {
        StartedApp.keys();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StartedApp device;

    @Before
    public void setUp() throws Exception {
        Path data = tmp.newFolder("data").toPath();
        Files.createDirectories(data.resolve("files/media"));
        Files.write(data.resolve("files/media/doc.pdf"), pdf(3));
        device = new StartedApp(data);
    }

    @After
    public void tearDown() throws Exception {
        device.stop();
    }

    @Test
    public void documentShowsItsPagesInTurn() throws Exception {
        device.pairAndAssign("{\"_id\":\"doc-1\",\"type\":\"file\",\"fileType\":\"document\",\"appType\":\"document\",\"duration\":2,"
                + "\"bucket\":\"media\",\"AWSS3ID\":\"doc.pdf\"}");

        List<Integer> pages = new ArrayList<>();
        device.run(60, () -> {
            PdfSlideFragment shown = shownDocument();
            if (shown != null) {
                int page = ReflectionHelpers.getField(shown, "pageIndex");
                PdfSlideData doc = ReflectionHelpers.getField(shown, "slideData");
                assertTrue(doc.pages.toString(), page < 0 || doc.pageFile(page).exists());
                if (page >= 0 && (pages.isEmpty() || page != pages.get(pages.size() - 1))) pages.add(page);
            }
            return pages.size() >= 3;
        });
        assertEquals(Arrays.asList(0, 1, 2), pages);
    }

    private PdfSlideFragment shownDocument() {
        return resumedDocument(((FragmentActivity) device.activity).getSupportFragmentManager().getFragments());
    }

    private static PdfSlideFragment resumedDocument(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            PdfSlideFragment found = f instanceof PdfSlideFragment && f.isResumed() ? (PdfSlideFragment) f
                    : f.isAdded() ? resumedDocument(f.getChildFragmentManager().getFragments()) : null;
            if (found != null) return found;
        }
        return null;
    }
}

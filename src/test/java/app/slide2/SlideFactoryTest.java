package app.slide2;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melrizo.player.vo.AppType;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SlideFactoryTest {
    private final SlideFactory factory = new SlideFactory(new DisplayData());

    private static Assets asset(String type, String fileType, String webType, String appType, String link) {
        Assets a = new Assets();
        a._id = "id";
        a.type = type;
        a.fileType = fileType;
        a.webType = webType;
        a.mAppType = appType;
        a.webLink = link;
        return a;
    }

    @Test
    public void eachAssetKindGetsItsBuilder() {
        assertTrue(factory.createBuilder(asset("file", "image", null, null, null), null, null) instanceof ImageSlideBuilder);
        assertTrue(factory.createBuilder(asset("file", "video", null, null, null), null, null) instanceof VideoSlideBuilder);
        assertTrue(factory.createBuilder(asset("file", "document", null, null, null), null, null) instanceof DocumentSlideBuilder);
        assertTrue(factory.createBuilder(asset("web", null, "vimeo", null, "https://vimeo.com/1"), null, null) instanceof VimeoSlideBuilder);
        assertTrue(factory.createBuilder(asset("web", null, null, AppType.VIDEO_STREAMING.getName(), "http://h/live.m3u8"), null, null) instanceof VideoStreamSlideBuilder);
        assertTrue(factory.createBuilder(asset("web", null, null, AppType.RTSP_STREAM.getName(), "rtsp://cam"), null, null) instanceof RtspStreamSlideBuilder);
        assertTrue(factory.createBuilder(asset("web", null, null, null, "https://example.org"), null, null) instanceof WebPageSlideBuilder);
    }

    @Test
    public void youtubeWithoutTheNativePlayerFallsBackToTheWebView() {
        assertTrue(factory.createBuilder(asset("web", null, "youtube", null, "https://www.youtube.com/watch?v=abcdefghijk"), null, null)
                instanceof WebSlideBuilder);
    }

    @Test
    public void aFileOfUnknownKindPlaysItsLinkAndWithoutALinkNothing() {
        assertTrue(factory.createBuilder(asset("file", "zip", null, null, "https://example.org/f"), null, null) instanceof WebPageSlideBuilder);
        assertNull(factory.createBuilder(asset("file", "zip", null, null, null), null, null));
    }
}

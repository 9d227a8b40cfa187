/*
 * Lets Glide load http and https Uri models by turning each one into a GlideUrl and passing it to
 * whatever loader is registered for GlideUrl to InputStream. The nested factory builds that inner
 * loader from the multi-factory. The loader itself only checks the scheme and converts the model.
 */
package app.net.loader;

import android.net.Uri;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class HttpUriLoader implements ModelLoader {
    /**
     * The scheme match is exact and case-sensitive. A Uri without a scheme returns null from
     * getScheme, and a HashSet reports null as absent, so relative Uris are not handled.
     */
    private static final Set<String> SCHEMES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("http", "https")));

    private final ModelLoader urlLoader;

    public HttpUriLoader(ModelLoader urlLoader) {
        this.urlLoader = urlLoader;
    }

    @Override
    public boolean handles(Object o) {
        // Expects only Uri models; any other type fails this cast.
        return isSupportedUri((Uri) o);
    }

    @Override
    public LoadData buildLoadData(Object o, int width, int height, Options options) {
        return buildUriLoadData((Uri) o, width, height, options);
    }

    public LoadData buildUriLoadData(Uri uri, int width, int height, Options options) {
        // Hands the URI as a string to the GlideUrl-to-InputStream loader, which does the real
        // work.
        GlideUrl urlModel = new GlideUrl(uri.toString());
        return urlLoader.buildLoadData(urlModel, width, height, options);
    }

    public boolean isSupportedUri(Uri uri) {
        return SCHEMES.contains(uri.getScheme());
    }

    public static class HttpUriLoaderFactory implements ModelLoaderFactory {
        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            // The inner loader comes from whatever GlideUrl/InputStream factories are registered
            // at the time this builds.
            return new HttpUriLoader(multiFactory.build(GlideUrl.class, InputStream.class));
        }

        @Override
        public void teardown() {
        }
    }
}

/*
 * Loads Uri models with the file, android.resource or content scheme through a ContentResolver,
 * with no network step. The loader checks the scheme and pairs the Uri, used as its own cache key,
 * with a fetcher. The provider the loader was built with decides which fetcher that is. Each of
 * the three nested factories acts as its own provider and hands out a different fetcher: an asset
 * file descriptor, a plain file descriptor, or an input stream.
 */
package app.net.loader;

import android.content.ContentResolver;
import android.net.Uri;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.AssetFileDescriptorLocalUriFetcher;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.FileDescriptorLocalUriFetcher;
import com.bumptech.glide.load.data.StreamLocalUriFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LocalUriLoader implements ModelLoader {
    /**
     * Scheme test is exact; a Uri with no scheme gives null and is not handled.
     */
    private static final Set SCHEMES;

    static {
        SCHEMES = Collections.unmodifiableSet(
                new HashSet<>(Arrays.asList(ContentResolver.SCHEME_FILE, ContentResolver.SCHEME_ANDROID_RESOURCE,
                        ContentResolver.SCHEME_CONTENT)));
    }

    private final UriFetcherProvider fetcherProvider;

    public LocalUriLoader(UriFetcherProvider fetcherProvider) {
        this.fetcherProvider = fetcherProvider;
    }

    @Override
    public boolean handles(Object o) {
        // Expects only Uri models; other types fail the cast.
        return isSupportedUri((Uri) o);
    }

    @Override
    public LoadData buildLoadData(Object o, int width, int height, Options options) {
        return buildUriLoadData((Uri) o, width, height, options);
    }

    public LoadData buildUriLoadData(Uri uri, int width, int height, Options options) {
        // An ObjectKey wrapping the Uri serves as the cache key. The provider is asked for a new
        // fetcher on every call.
        return new LoadData(new ObjectKey(uri), fetcherProvider.getFetcher(uri));
    }

    public boolean isSupportedUri(Uri uri) {
        return SCHEMES.contains(uri.getScheme());
    }

    /**
     * Chooses the DataFetcher for a Uri. Each factory below implements this, so one object both
     * builds the loader and supplies its fetchers.
     */
    public interface UriFetcherProvider {
        DataFetcher getFetcher(Uri uri);
    }

    public static final class ContentUriLoaderFactory implements ModelLoaderFactory, UriFetcherProvider {
        private final ContentResolver contentResolver;

        public ContentUriLoaderFactory(ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            // Passes itself as the provider. The multi-factory goes unused because this loader
            // delegates to no other loader.
            return new LocalUriLoader(this);
        }

        @Override
        public void teardown() {
        }

        @Override
        public DataFetcher getFetcher(Uri uri) {
            // Reads the Uri as an AssetFileDescriptor opened through the resolver.
            return new AssetFileDescriptorLocalUriFetcher(contentResolver, uri);
        }
    }

    public static class FileUriLoaderFactory implements ModelLoaderFactory, UriFetcherProvider {
        private final ContentResolver contentResolver;

        public FileUriLoaderFactory(ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            return new LocalUriLoader(this);
        }

        @Override
        public void teardown() {
        }

        @Override
        public DataFetcher getFetcher(Uri uri) {
            // Reads the Uri as a ParcelFileDescriptor opened through the resolver.
            return new FileDescriptorLocalUriFetcher(contentResolver, uri);
        }
    }

    public static class ThumbnailUriLoaderFactory implements ModelLoaderFactory, UriFetcherProvider {
        private final ContentResolver contentResolver;

        public ThumbnailUriLoaderFactory(ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            return new LocalUriLoader(this);
        }

        @Override
        public void teardown() {
        }

        @Override
        public DataFetcher getFetcher(Uri uri) {
            // Reads the Uri as an InputStream opened through the resolver.
            return new StreamLocalUriFetcher(contentResolver, uri);
        }
    }
}

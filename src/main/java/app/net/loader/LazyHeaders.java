/*
 * Holds HTTP headers as lists of lazily built values for each header name, and turns them into a
 * plain name-to-string map only when first asked. getHeaders builds that map once under
 * double-checked locking. It calls each value factory, joins the non-empty results with commas,
 * and drops names whose joined value is empty. Equality and hashing use the unbuilt factory lists,
 * not the built strings. The builder starts from a default map that holds only a User-Agent, taken
 * from the http.agent system property with non-printable characters replaced.
 */
package app.net.loader;

import android.text.TextUtils;

import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaderFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LazyHeaders implements Headers {
    private final Map headers;
    /**
     * Declared volatile so the unlocked first check in getHeaders sees a fully built map published
     * by another thread. It stays null until the first call.
     */
    private volatile Map cachedHeaders;

    LazyHeaders(Map headers) {
        // The wrapper is a read-only view of the given map, not a copy.
        this.headers = Collections.unmodifiableMap(headers);
    }

    @Override
    public Map getHeaders() {
        if (cachedHeaders == null) {
            synchronized (this) {
                if (cachedHeaders == null) {
                    cachedHeaders = Collections.unmodifiableMap(buildHeaders());
                }
            }
        }
        return cachedHeaders;
    }

    private String joinValues(List list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, size = list.size(); i < size; i++) {
            final LazyHeaderFactory headerValue = (LazyHeaderFactory) list.get(i);
            String value = headerValue.buildHeader();
            // A comma follows each non-empty value except the list's last item. For example,
            // factories returning "gzip" and "br" produce "gzip,br".
            if (!TextUtils.isEmpty(value)) {
                sb.append(value);
                if (i != (list.size() - 1)) {
                    sb.append(',');
                }
            }
        }
        return sb.toString();
    }

    private Map buildHeaders() {
        Map result = new HashMap<>();
        for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
            String value = joinValues((List) entry.getValue());
            // A header whose values are all empty is left out of the built map entirely.
            if (!TextUtils.isEmpty(value)) result.put(entry.getKey(), value);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof LazyHeaders) {
            final LazyHeaders other = (LazyHeaders) o;
            // Compares the unbuilt factory lists, so two instances are equal when their value
            // factories are equal, without building any header strings.
            return headers.equals(other.headers);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return headers.hashCode();
    }

    @Override
    public String toString() {
        return "LazyHeaders{" + "headers=" + headers + '}';
    }

    /**
     * A value factory that returns a fixed string. Equality and hash follow the wrapped string, so
     * two entries made from the same string compare equal.
     */
    static final class StringHeaderValue implements LazyHeaderFactory {

        private final String value;

        StringHeaderValue(String value) {
            this.value = value;
        }

        @Override
        public String buildHeader() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof StringHeaderValue) {
                final StringHeaderValue other = (StringHeaderValue) o;
                return value.equals(other.value);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @Override
        public String toString() {
            return "StringHeaderFactory{" + "value='" + value + '\'' + '}';
        }
    }

    public static final class LazyHeadersBuilder {
        /**
         * Computed once, when the builder class is first loaded. The static block below reads it,
         * and static initializers run in textual order, so this declaration must stay above that
         * block.
         */
        private static final String DEFAULT_USER_AGENT = getDefaultUserAgent();
        private static final Map DEFAULT_HEADERS;

        static {
            Map result = new HashMap<>(2);
            if (!TextUtils.isEmpty(DEFAULT_USER_AGENT)) {
                // User-Agent is stored as a one-item list so it has the same shape as every other
                // header entry.
                result.put("User-Agent", Collections.singletonList(new StringHeaderValue(DEFAULT_USER_AGENT)));
            }
            DEFAULT_HEADERS = Collections.unmodifiableMap(result);
        }

        private boolean copyOnBuild = true;

        /**
         * Each builder starts on the shared, unmodifiable default map.
         */
        private Map headers = DEFAULT_HEADERS;
        private boolean defaultsEnabled = true;

        static String getDefaultUserAgent() {
            String defaultUserAgent = System.getProperty("http.agent");
            // A missing or empty property is returned unchanged, as null or empty, and the static
            // block then adds no default User-Agent.
            if (!TextUtils.isEmpty(defaultUserAgent)) {
                int length = defaultUserAgent.length();
                StringBuilder sb = new StringBuilder(defaultUserAgent.length());

                for (int i = 0; i < length; ++i) {
                    char c = defaultUserAgent.charAt(i);
                    // Keeps tab and printable ASCII from 32 to 126; every other character becomes
                    // '?'. For example, a newline inside the property value is replaced by '?'.
                    if ((c > 31 || c == 9) && c < 127) {
                        sb.append(c);
                    } else {
                        sb.append('?');
                    }
                }
                defaultUserAgent = sb.toString();
            }
            return defaultUserAgent;
        }

        /**
         * Each call wraps the builder's current map in a new LazyHeaders.
         */
        public LazyHeaders build() {
            copyOnBuild = true;
            return new LazyHeaders(headers);
        }
    }
}

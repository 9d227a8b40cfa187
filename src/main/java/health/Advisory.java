package health;

import java.util.Collections;
import java.util.Map;

/**
 * A card to show: translation keys of its headline and remedy, its code, an optional detail key,
 * and the values filled into the translated strings' elements.
 */
public final class Advisory {
    public final String headlineKey;
    public final String remedyKey;
    public final String code;
    public final String detailKey;
    public final Map<String, String> elementValues;

    public Advisory(String headlineKey, String remedyKey, String code) {
        this(headlineKey, remedyKey, code, null, Collections.emptyMap());
    }

    public Advisory(String headlineKey, String remedyKey, String code, String detailKey, Map<String, String> elementValues) {
        this.headlineKey = headlineKey;
        this.remedyKey = remedyKey;
        this.code = code;
        this.detailKey = detailKey;
        this.elementValues = elementValues;
    }
}

/*
 * Finds the model loaders that can handle a given model object, caching by model class the loaders
 * the multi-factory builds. getModelLoaders looks up or builds the loaders for the model's class,
 * then keeps only those whose handles check accepts this particular model. It throws when the
 * class has no loaders or when none of them accept the model. Appending a factory clears the whole
 * cache, so the next lookup rebuilds lists that include it. Every method that touches the factory
 * or the cache is synchronized on the registry.
 */
package app.net.loader;

import com.bumptech.glide.Registry;

import j$.util.DesugarCollections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pools.InstancePool;

public class ModelLoaderRegistry {
    private final MultiModelLoaderFactory loaderFactory;
    private final ModelLoaderCache cache = new ModelLoaderCache();

    public ModelLoaderRegistry(InstancePool config) {
        this(new MultiModelLoaderFactory(config));
    }

    private static Class getModelClass(Object model) {
        return model.getClass();
    }

    private synchronized List getLoadersForClass(Class modelClass) {
        List loaders = cache.get(modelClass);
        if (loaders == null) {
            // Wrapped read-only because the same list is handed to every later caller for this
            // class.
            loaders = DesugarCollections.unmodifiableList(loaderFactory.buildLoaders(modelClass));
            cache.put(modelClass, loaders);
        }
        return loaders;
    }

    public synchronized void append(Class modelClass, Class dataClass, ModelLoaderFactory factory) {
        loaderFactory.append(modelClass, dataClass, factory);
        // Cached lists for every class are dropped, since a newly appended factory may serve any
        // class that was already cached.
        cache.clear();
    }

    public synchronized List getModelLoaderFactories(Class modelClass) {
        return loaderFactory.getModelLoaderFactories(modelClass);
    }

    public List getModelLoaders(Object model) {
        // Lookup is by exact runtime class, so a subclass gets its own cache entry and its own
        // built list.
        List modelLoaders = getLoadersForClass(getModelClass(model));
        // There are two failure cases. If the class has no loaders at all, this throws here; if
        // loaders exist but none accept the model, the throw below also carries the candidate
        // list.
        if (modelLoaders.isEmpty()) {
            throw new Registry.NoModelLoaderAvailableException(model);
        }

        final int size = modelLoaders.size();
        // Stays the shared empty list until some loader matches, so nothing is allocated when none
        // do.
        List filteredLoaders = Collections.emptyList();
        boolean isEmpty = true;
        for (int i = 0; i < size; i++) {
            ModelLoader loader = (ModelLoader) modelLoaders.get(i);
            if (loader.handles(model)) {
                if (isEmpty) {
                    // Created on the first match, sized to the remaining loaders.
                    filteredLoaders = new ArrayList<>(size - i);
                    isEmpty = false;
                }
                filteredLoaders.add(loader);
            }
        }
        if (filteredLoaders.isEmpty()) {
            throw new Registry.NoModelLoaderAvailableException(model, modelLoaders);
        }
        return filteredLoaders;
    }

    private ModelLoaderRegistry(MultiModelLoaderFactory loaderFactory) {
        this.loaderFactory = loaderFactory;
    }

    private static class ModelLoaderCache {
        private final Map entries = new HashMap<>();

        public void clear() {
            entries.clear();
        }

        public List get(Class modelClass) {
            CachedLoaders cached = (CachedLoaders) entries.get(modelClass);
            return cached == null ? null : cached.loaders;
        }

        public void put(Class modelClass, List loaders) {
            CachedLoaders previous = (CachedLoaders) entries.put(modelClass, new CachedLoaders(loaders));
            if (previous != null) {
                // A second put for the same class counts as an error. getLoadersForClass puts only
                // after a miss, while holding the registry lock.
                throw new IllegalStateException("Already cached loaders for model: " + modelClass);
            }
        }

        private static class CachedLoaders {
            final List loaders;

            public CachedLoaders(List loaders) {
                this.loaders = loaders;
            }
        }
    }
}

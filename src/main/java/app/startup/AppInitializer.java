package app.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Builds Initializer components in dependency order and caches each result by class, so every
 * component is created at most once per initializer.
 */
public final class AppInitializer {

    public static final Object lock = new Object();
    public static volatile AppInitializer instance;
    public final HashSet classes;
    public final Context context;
    public final HashMap components;

    public AppInitializer(Context context) {
        // Only the application context is kept, so the Context passed to the long-lived singleton
        // is not held.
        this.context = context.getApplicationContext();
        this.classes = new HashSet<>();
        this.components = new HashMap<>();
    }

    public static AppInitializer getInstance(Context context) {
        // Double-checked locking: volatile makes the unlocked read safe. The first caller's
        // context wins, and later contexts are ignored.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    // Components are the metadata keys whose value equals the startup marker string.
    public final void discoverComponents(Bundle bundle) {
        String marker = this.context.getString(2131558427);
        // Without metadata, nothing is discovered or initialized.
        if (bundle == null) {
            return;
        }
        try {
            HashSet initializing = new HashSet();
            Iterator keys = bundle.keySet().iterator();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                if (marker.equals(bundle.getString(key, null))) {
                    // A matching key must be a loadable class name. An unknown one aborts
                    // discovery with the exception wrapped in StartupException. Classes that are not Initializers
                    // are skipped silently.
                    Class cls = Class.forName(key);
                    if (Initializer.class.isAssignableFrom(cls)) {
                        this.classes.add(cls);
                    }
                }
            }
            // Covers every class collected so far, including those from earlier calls. Already
            // built ones come straight from the cache.
            Iterator found = this.classes.iterator();
            while (found.hasNext()) {
                initializeComponent((Class) found.next(), initializing);
            }
        } catch (ClassNotFoundException e) {
            throw new StartupException(e);
        }
    }

    /**
     * initializing holds the classes currently being built. Meeting one of them again means a
     * dependency cycle. Any failure is rethrown wrapped in StartupException.
     */
    public final Object initializeComponent(Class cls, HashSet initializing) {
        boolean tracing = androidx.tracing.Trace.isEnabled();
        Object result;
        try {
            if (tracing) {
                androidx.tracing.Trace.beginSection(cls.getSimpleName());
            }
            if (initializing.contains(cls)) {
                throw new IllegalStateException("Cannot initialize " + cls.getName() + ". Cycle detected.");
            }
            if (!components.containsKey(cls)) {
                initializing.add(cls);
                try {
                    // Requires an accessible no-argument constructor. Dependencies are built
                    // before this component's create runs.
                    Initializer component = (Initializer) cls.getDeclaredConstructor().newInstance();
                    List dependencies = component.dependencies();
                    if (!dependencies.isEmpty()) {
                        Iterator dependencyIterator = dependencies.iterator();
                        while (dependencyIterator.hasNext()) {
                            Class dependency = (Class) dependencyIterator.next();
                            if (!components.containsKey(dependency)) {
                                initializeComponent(dependency, initializing);
                            }
                        }
                    }
                    result = component.create(this.context);
                    // Leaves the in-progress set only after create succeeds, then is cached for
                    // later lookups.
                    initializing.remove(cls);
                    components.put(cls, result);
                } catch (Throwable failure) {
                    throw new StartupException(failure);
                }
            } else {
                result = components.get(cls);
            }
        } catch (Throwable e) {
            // The trace section is ended on both the failing and the normal path.
            Trace.endSection();
            throw e;
        }
        Trace.endSection();
        return result;
    }
}

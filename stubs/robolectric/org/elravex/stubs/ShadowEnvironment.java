/*
 * Stand-in for the process environment: Robolectric's Os.setenv keeps nothing, so setenv, getenv
 * and unsetenv are kept in a map here, cleared for every test as a new process would be.
 */
package org.elravex.stubs;

import android.system.Os;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Os.class)
public class ShadowEnvironment {
    private static final Map<String, String> values = new HashMap<>();

    @Implementation
    protected static synchronized void setenv(String name, String value, boolean overwrite) {
        if (overwrite || !values.containsKey(name)) {
            values.put(name, value);
        }
    }

    @Implementation
    protected static synchronized String getenv(String name) {
        return values.get(name);
    }

    @Implementation
    protected static synchronized void unsetenv(String name) {
        values.remove(name);
    }

    @Resetter
    public static synchronized void reset() {
        values.clear();
    }
}

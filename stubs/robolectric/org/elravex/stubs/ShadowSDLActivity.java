/* Engine stand-in: SDL's library loading and entry point, which runs the game's main with the command line. */
package org.elravex.stubs;

import org.libsdl.app.SDLActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(SDLActivity.class)
public class ShadowSDLActivity extends ShadowActivity {
    /** Only the engine's own libraries load; any other fails as a missing .so does on Android. */
    @Implementation
    protected static void loadLibrary(String library) {
        if (!library.equals("SDL3") && !library.equals("elravex")) {
            throw new UnsatisfiedLinkError("dlopen failed: library \"lib" + library + ".so\" not found");
        }
    }

    @Implementation
    protected static int nativeRunMain(String library, String function, Object arguments) {
        Engine.runMain(library, function, arguments);
        return 0;
    }
}

/* Engine stand-in: SDL's entry point, which runs the game's main with the command line. */
package org.elravex.stubs;

import org.libsdl.app.SDLActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(SDLActivity.class)
public class ShadowSDLActivity extends ShadowActivity {
    @Implementation
    protected static int nativeRunMain(String library, String function, Object arguments) {
        Engine.runMain(library, function, arguments);
        return 0;
    }
}

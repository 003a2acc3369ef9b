/*
 * Stand-in for the GPU: GL_RENDERER and GL_VERSION come from the system properties
 * elravex.gpu.renderer and elravex.gpu.version; unset means no GPU is known.
 */
package org.elravex.stubs;

import android.opengl.GLES20;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class ShadowGpu extends ShadowGLES20 {
    @Implementation
    protected static String glGetString(int name) {
        if (name == GLES20.GL_RENDERER) {
            return System.getProperty("elravex.gpu.renderer");
        }
        return name == GLES20.GL_VERSION ? System.getProperty("elravex.gpu.version") : null;
    }
}

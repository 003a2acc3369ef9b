/*
 * Describes the device GPU from the strings OpenGL ES reports. detect opens a temporary EGL
 * context on a 1x1 pbuffer and reads the renderer and version strings. It then tears the context
 * down in nested finally blocks. The renderer name drives driverKind, adrenoFamily and maliModel.
 * summary joins the name, the driver version and the stock status into newline-separated text,
 * adding a line chosen by driverKind when the stock driver is not ready.
 */
package org.elravex.nativeandroid

import android.content.Context
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20

/** The GPU's renderer name, its driver version and whether the stock driver can run the game. */
internal class GpuInfo(val name: String, val driver: String, val stockReady: Boolean) {
    /**
     * Adreno is tested before Mali, both ignoring case. A name with neither gives null, and
     * summary then falls back to compatibility_review.
     */
    val driverKind: DriverKind?
        get() = when {
            name.contains("Adreno", true) -> DriverKind.TURNIP
            name.contains("Mali", true) -> DriverKind.PANVK
            else -> null
        }

    /** The hundreds digit of the Adreno model: Adreno 730 gives 7. */
    val adrenoFamily: Int?
        get() = Regex("Adreno\\D*(\\d)\\d\\d", RegexOption.IGNORE_CASE).find(name)
            ?.groupValues?.get(1)?.toInt()

    /** The number after "Mali-G": G57 gives 57 and G710 gives 710. */
    val maliModel: Int?
        get() = Regex("Mali-G(\\d+)", RegexOption.IGNORE_CASE).find(name)?.groupValues?.get(1)?.toIntOrNull()

    fun displayName(context: Context): String = name.ifBlank { context.getString(R.string.gpu_unknown) }

    /**
     * Builds three or four lines: the name, the driver version or a placeholder, the stock status
     * and, only when stockReady is false, a hint picked by driverKind. For an unready Adreno 730
     * with an empty driver, the last three lines are version_unknown, stock_unsupported and
     * stock_turnip.
     */
    fun summary(context: Context): String = listOfNotNull(
        displayName(context),
        driver.ifBlank { context.getString(R.string.version_unknown) },
        context.getString(if (stockReady) R.string.stock_supported else R.string.stock_unsupported),
        if (stockReady) null else context.getString(
            when (driverKind) {
                DriverKind.TURNIP -> R.string.stock_turnip
                DriverKind.PANVK -> R.string.stock_panvk
                null -> R.string.compatibility_review
            },
        ),
    ).joinToString("\n")

    companion object {
        /**
         * Reads GL_RENDERER and GL_VERSION from a throwaway pbuffer context, which is released
         * afterwards. The stock driver counts as ready when it reports OpenGL ES 3.2.
         */
        fun detect(): GpuInfo {
            val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            // The && short-circuits, so eglInitialize is skipped when there is no display. Either
            // failure throws IllegalStateException before the try begins, so eglTerminate is not
            // reached on this path.
            check(display != EGL14.EGL_NO_DISPLAY && EGL14.eglInitialize(display, null, 0, null, 0)) { "EGL indisponível." }
            try {
                val configs = arrayOfNulls<EGLConfig>(1)
                val count = IntArray(1)
                val attributes = intArrayOf(
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE,
                )
                check(EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) && count[0] > 0) { "Nenhuma configuração EGL." }
                val config = configs[0]
                val context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                    intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
                val surface = EGL14.eglCreatePbufferSurface(display, config,
                    intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
                try {
                    // A context must be current before glGetString returns anything. If creating
                    // the context or the surface failed, this check throws and the finally below
                    // still releases both.
                    check(EGL14.eglMakeCurrent(display, surface, surface, context)) { "Contexto EGL indisponível." }
                    val name = GLES20.glGetString(GLES20.GL_RENDERER).orEmpty().trim()
                    val version = GLES20.glGetString(GLES20.GL_VERSION).orEmpty().trim()
                    val driver = Regex("OpenGL ES \\d+\\.\\d+\\s*(.*)").find(version)?.groupValues?.get(1)?.trim().orEmpty()
                    // Only an exact 3.2 prefix counts as stock-ready, so a string starting "OpenGL
                    // ES 3.1" gives false.
                    return GpuInfo(name, driver, version.startsWith("OpenGL ES 3.2"))
                } finally {
                    EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                    EGL14.eglDestroySurface(display, surface)
                    EGL14.eglDestroyContext(display, context)
                }
            } finally {
                EGL14.eglTerminate(display)
            }
        }
    }
}

package org.elravex.nativeandroid

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.IOException

/** Gets the game ready for a launch and hands the chosen internal resolution to the engine. */
internal object NativeBoot {
    /**
     * Writes the internal resolution into the engine's elravex.ini, whose path GameActivity
     * exports as SPARTAN_CONFIG, and returns the eboot.bin path that starts the command line.
     */
    fun prepare(context: Context, folder: File, resolution: Int): String {
        val eboot = File(folder, "eboot.bin")
        check(eboot.isFile && eboot.canRead()) { "O eboot.bin não está mais disponível na pasta do jogo." }
        val profile = File(context.filesDir, "elravex").apply { mkdirs() }
        // The width is 16:9 of the height, rounded down to even, as configureGraphics does.
        val width = (resolution * 16 / 9) and 1.inv()
        val config = AtomicFile(File(profile, "elravex.ini"))
        val output = config.startWrite()
        try {
            output.write("internal_width=$width\ninternal_height=$resolution\n".toByteArray(Charsets.UTF_8))
            config.finishWrite(output)
        } catch (error: IOException) { config.failWrite(output); throw error }
        return eboot.path
    }
}

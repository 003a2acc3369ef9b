/*
 * Samples Adreno GPU load as a 0–100 percentage from kgsl sysfs nodes. sample first reuses the
 * cached node that last gave a value. Otherwise it probes the candidates in order and caches the
 * first one that reads. After five full probes fail, it stops searching and returns null.
 */
package org.elravex.nativeandroid

import java.io.File
import kotlin.math.roundToInt

internal class AdrenoLoad {
    private var path: File? = null
    private var attempts = 0
    private val candidates = listOf("gpu_busy_percentage", "devfreq/gpu_load", "gpubusy")
        .map { File("/sys/class/kgsl/kgsl-3d0", it) }

    fun sample(): Int? {
        path?.let { read(it)?.let { value -> return value } }
        if (attempts >= 5) return null
        for (candidate in candidates) {
            read(candidate)?.let { path = candidate; return it }
        }
        attempts++
        return null
    }

    private fun read(file: File): Int? = runCatching {
        file.useLines { lines ->
            val line = lines.firstOrNull()?.trim() ?: return null
            if (file.name == "gpubusy") {
                // gpubusy holds the busy and total counters separated by whitespace.
                val fields = line.split(Regex("\\s+"))
                val busy = fields.getOrNull(0)?.toLongOrNull()
                val total = fields.getOrNull(1)?.toLongOrNull()
                // A gpubusy line of "30 120" gives 30 * 100 / 120 = 25, and a zero total reports 0
                // instead of dividing.
                if (busy == null || total == null || busy < 0 || busy > total) null
                else if (total == 0L) 0 else (busy * 100.0 / total).roundToInt()
            } else line.removeSuffix("%").trim().toIntOrNull()?.takeIf { it in 0..100 }
        }
    }.getOrNull()
}

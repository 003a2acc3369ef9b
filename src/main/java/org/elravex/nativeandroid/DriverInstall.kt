/*
 * Runs one driver install at a time on a background thread and exposes its progress as a Status.
 * The work's progress messages and its final success or failure are posted to the main looper.
 * There, status is replaced and onChange is called, so listeners always observe updates on the
 * main thread.
 */
package org.elravex.nativeandroid

import android.os.Handler
import android.os.Looper
import android.util.Log

object DriverInstall {
    data class Status(val running: Boolean, val message: String, val failed: Boolean = false)

    private val main = Handler(Looper.getMainLooper())
    var status: Status? = null
        private set
    var onChange: (() -> Unit)? = null

    fun start(name: String, initial: String, work: ((String) -> Unit) -> Unit) {
        if (status?.running == true) return
        update(Status(true, initial))
        Thread({
            runCatching { work { message -> main.post { update(Status(true, message)) } } }
                .onSuccess { main.post { update(Status(false, "$name instalado e selecionado.")) } }
                .onFailure {
                    main.post {
                        Log.w("ElraVex", "Falha ao instalar $name", it)
                        val reason = it.localizedMessage?.takeIf(String::isNotBlank) ?: "arquivo ou conexão inválida"
                        update(Status(false, "Falha ao instalar $name. $reason", true))
                    }
                }
        }, "driver-install").start()
    }

    fun clearResult() {
        // A running install keeps its status, so only a finished result is cleared.
        if (status?.running != true) status = null
    }

    private fun update(current: Status) {
        status = current
        onChange?.invoke()
    }
}

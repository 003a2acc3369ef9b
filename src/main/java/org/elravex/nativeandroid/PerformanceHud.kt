package org.elravex.nativeandroid

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.widget.TextView

/** The labels of the upscaler lists; 0 and unknown values give "". */
internal fun upscalerName(value: Int): String = when (value) {
    1 -> "FSR 3.1"
    2 -> "TAA"
    3 -> "GSR 2"
    4 -> "FSR 1"
    else -> ""
}

/** The race's small top-right overlay: GPU load and the upscaler that is running, once a second. */
internal class PerformanceHud(context: Context, private val upscalerStatus: () -> Int) : TextView(context) {
    private val main = Handler(Looper.getMainLooper())
    private val load = AdrenoLoad()
    private var running = false
    private var closed = false

    private val sample = object : Runnable {
        override fun run() {
            val upscaler = upscalerName(upscalerStatus())
            text = "GPU ${load.sample()?.let { "$it%" } ?: "—"}" + if (upscaler.isEmpty()) "" else "\n$upscaler"
            main.postDelayed(this, 1000)
        }
    }

    init {
        textSize = 12f
        typeface = Typeface.MONOSPACE
        setTextColor(PortStyle.text)
        background = PortStyle.panel(context, 0xB0100E11.toInt(), 10, PortStyle.border)
        setPadding(context.dp(8), context.dp(4), context.dp(8), context.dp(4))
    }

    /** Starts sampling; a second start() while running starts no second loop. */
    fun start() {
        if (running || closed) return
        running = true
        main.post(sample)
    }

    fun stop() {
        running = false
        main.removeCallbacks(sample)
    }

    fun close() {
        stop()
        closed = true
    }
}

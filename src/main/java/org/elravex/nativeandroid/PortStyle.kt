/*
 * Holds the shared color palette and small factories for styled views. panel builds a filled
 * rounded rectangle with a 1dp border, and action wraps that same panel in a ripple for touch
 * feedback. text makes a TextView that uses the palette's text color by default.
 */
package org.elravex.nativeandroid

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.widget.TextView
import kotlin.math.roundToInt

/** Density-independent pixels to pixels. */
internal fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

internal object PortStyle {
    val background = Color.rgb(16, 14, 17)
    val surface = Color.rgb(28, 24, 30)
    val raised = Color.rgb(42, 32, 42)
    val border = Color.rgb(65, 51, 63)
    val text = Color.rgb(251, 244, 247)
    val muted = Color.rgb(197, 178, 190)

    val accent = Color.rgb(255, 81, 100)
    val red = Color.rgb(194, 31, 55)

    fun panel(
        context: Context,
        color: Int,
        radiusDp: Int,
        strokeColor: Int = 0,
    ): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = context.dp(radiusDp).toFloat()
            // With the default stroke color 0, which is fully transparent, the 1dp border is still
            // set but does not show.
            setStroke(context.dp(1), strokeColor)
        }
    }

    fun action(
        context: Context,
        color: Int,
        radiusDp: Int,
        strokeColor: Int = 0,
    ): RippleDrawable {
        val ripple = ColorStateList.valueOf(0x33FFFFFF)
        return RippleDrawable(ripple, panel(context, color, radiusDp, strokeColor), null)
    }

    fun text(
        context: Context,
        value: String,
        sizeSp: Float,
        color: Int = text,
        bold: Boolean = false,
    ): TextView {
        return TextView(context).apply {
            setText(value)
            // This setter takes scaled pixels, so sizeSp follows the user's font scale.
            textSize = sizeSp
            setTextColor(color)
            // Bold picks the medium-weight family rather than a bold style; otherwise the default
            // typeface stays.
            if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
    }
}

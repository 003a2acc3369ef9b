/*
 * Draws a diagonal gradient fill, five slanted translucent strips toward the right, and a
 * staggered checker pattern in the lower right. The gradient shader is built on resize and kept on
 * the shared paint. onDraw removes it for the flat-colored shapes and puts it back at the end, so
 * the next frame starts with the gradient again.
 */
package org.elravex.nativeandroid

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.view.View

class RaceBanner(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strip = Path()

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        // The gradient runs from the bottom-left corner to the top-right, with its three colors
        // evenly spaced; a zero-size view gets no shader.
        paint.shader = if (width > 0 && height > 0) {
            LinearGradient(
                0f,
                height.toFloat(),
                width.toFloat(),
                0f,
                intArrayOf(
                    0xFF35151F.toInt(),
                    0xFF781D32.toInt(),
                    0xFFB62843.toInt(),
                ),
                null,
                Shader.TileMode.CLAMP,
            )
        } else {
            null
        }
    }

    override fun onDraw(canvas: Canvas) {
        val width = width.toFloat()
        val height = height.toFloat()
        val gradient = paint.shader
        // The colors set below leave a low alpha on the paint, which would fade the next frame's
        // gradient fill without this reset.
        paint.alpha = 255
        canvas.drawRect(0f, 0f, width, height, paint)
        paint.shader = null

        // Slanted translucent strips across the right part of the banner.
        paint.color = 0x24FFB0BD
        repeat(5) { index ->
            val left = width * (0.57f + index * 0.09f)
            strip.reset()
            strip.moveTo(left + height * 0.60f, 0f)
            strip.lineTo(left + height * 0.60f + width * 0.045f, 0f)
            strip.lineTo(left + width * 0.045f, height)
            strip.lineTo(left, height)
            strip.close()
            canvas.drawPath(strip, paint)
        }

        // Checkered pattern in the lower right corner.
        paint.color = 0x28FFFFFF
        val checker = height * 0.15f
        repeat(3) { row ->
            repeat(4) { column ->
                if ((row + column) % 2 != 0) return@repeat
                // Each row shifts left by 0.45 of a cell. For a 1000x200 view the cell is 30, so
                // row 0 column 0 starts at 871 with top 110.
                val checkerLeft = width -
                    (4.3f - column) * checker -
                    row * checker * 0.45f
                val top = height - (3 - row) * checker
                canvas.drawRect(
                    checkerLeft,
                    top,
                    checkerLeft + checker,
                    top + checker,
                    paint,
                )
            }
        }
        paint.shader = gradient
    }
}

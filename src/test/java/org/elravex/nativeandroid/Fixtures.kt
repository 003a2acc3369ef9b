package org.elravex.nativeandroid

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

internal val app: Context get() = RuntimeEnvironment.getApplication()

/** Presents a GPU to GpuInfo.detect through the GPU stand-in; null renderer means none is known. */
internal fun gpu(renderer: String?, version: String = "OpenGL ES 3.2 V@0615.65") {
    if (renderer == null) System.clearProperty("elravex.gpu.renderer") else System.setProperty("elravex.gpu.renderer", renderer)
    System.setProperty("elravex.gpu.version", version)
}

/** Lets the app's worker threads finish and runs what they posted to the main thread. */
internal fun settle() {
    repeat(3) {
        Thread.getAllStackTraces().keys
            .filter { it.name.startsWith("Thread-") || it.name == "driver-install" }
            .forEach { it.join(30_000) }
        shadowOf(Looper.getMainLooper()).idle()
    }
}

internal fun launchHome(): ActivityController<HomeActivity> =
    Robolectric.buildActivity(HomeActivity::class.java).setup().also { settle() }

/** A game folder saved as the current selection, as PistonSource.selectFolder leaves it. */
internal fun savedGame(): File {
    val folder = File(app.filesDir.parentFile, "game").apply { mkdirs() }
    File(folder, "eboot.bin").writeText("eboot")
    File(app.filesDir, "piston-source.txt").writeText(folder.path)
    return folder
}

/** Taps Play, lets the launch preparation finish and returns the activity it started, if any. */
internal fun HomeActivity.play(): Intent? {
    root.button(getString(R.string.play)).performClick()
    settle()
    return shadowOf(this).nextStartedActivity
}

/** A touch event on a touch-controls overlay, with points given in its 1280x720 layout units. */
internal fun View.touch(action: Int, vararg points: Pair<Float, Float>) {
    val scale = minOf(width / 1280f, height / 720f)
    val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
    val coords = Array(points.size) {
        MotionEvent.PointerCoords().apply {
            x = (width - 1280 * scale) / 2 + points[it].first * scale
            y = (height - 720 * scale) / 2 + points[it].second * scale
        }
    }
    dispatchTouchEvent(MotionEvent.obtain(0, 0, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
}

internal fun View.views(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).views() } else emptyList()

internal fun View.text(label: String): TextView = views().filterIsInstance<TextView>().first { it.text.toString() == label }
internal fun View.button(label: String): Button = views().filterIsInstance<Button>().first { it.text.toString() == label }
internal fun View.has(label: String) = views().any { it is TextView && it.text.toString() == label && it.isShown }
internal val Activity.root: View get() = window.decorView
internal val latestDialog: Dialog get() = ShadowDialog.getLatestDialog()
internal val Dialog.root: View get() = window!!.decorView

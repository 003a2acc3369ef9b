/*
 * Shows the controller overlay in edit mode above a faded race preview, full screen with system
 * bars hidden until swiped. The activity ends when the overlay invokes its edit callback.
 */
package org.elravex.nativeandroid

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.FrameLayout

/**
 * Lets the player edit the touch control layout over a dimmed race preview.
 */
class TouchLayoutActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)

        // Dimmed race preview behind the editor
        val preview = RaceBanner(this).apply { alpha = 0.35f }
        root.addView(preview, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // The nine-argument input callback does nothing, so touches while editing drive no
        // controls.
        val overlay = TouchControllerOverlay(this) { _, _, _, _, _, _, _, _, _ -> }
        root.addView(overlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(root)
        // The safe call skips bar hiding when there is no insets controller.
        window.insetsController?.apply {
            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsets.Type.systemBars())
        }

        // Editing starts only after the content view is set. The activity finishes whenever the
        // overlay calls this callback.
        overlay.edit { finish() }
    }
}

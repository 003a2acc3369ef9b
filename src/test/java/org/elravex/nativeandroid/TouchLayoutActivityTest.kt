package org.elravex.nativeandroid

import android.app.AlertDialog
import android.content.Context
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class TouchLayoutActivityTest {
    @Test
    fun editorDragsResizesResetsAndSavesPerScreenShape() {
        val editor = Robolectric.buildActivity(TouchLayoutActivity::class.java).setup().get()
        val overlay = editor.root.views().filterIsInstance<TouchControllerOverlay>().single()
        assertTrue(overlay.isEditing)
        fun touch(action: Int, x: Float, y: Float) = overlay.touch(action, x to y)
        val shape = "a" + Math.round(20f * overlay.width / overlay.height)
        val saved = app.getSharedPreferences("piston-race-controls", Context.MODE_PRIVATE)
        touch(MotionEvent.ACTION_DOWN, 1023f, 510f)
        touch(MotionEvent.ACTION_MOVE, 900f, 400f)
        touch(MotionEvent.ACTION_UP, 900f, 400f)
        assertTrue(saved.getBoolean("overlay_profile_$shape", false))
        assertEquals(900f, saved.getFloat("overlay_x_cross@$shape", 0f), 0.5f)
        assertFalse(saved.contains("overlay_x_cross"))
        touch(MotionEvent.ACTION_DOWN, 777f, 30f)
        touch(MotionEvent.ACTION_DOWN, 777f, 30f)
        assertEquals(1.21f, saved.getFloat("overlay_s_cross@$shape", 0f), 0.01f)
        touch(MotionEvent.ACTION_DOWN, 400f, 30f)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(1023f, saved.getFloat("overlay_x_cross@$shape", 0f), 0.5f)
        assertEquals(1f, saved.getFloat("overlay_s_cross@$shape", 0f), 0.01f)
        assertFalse(editor.isFinishing)
        touch(MotionEvent.ACTION_DOWN, 640f, 30f)
        assertTrue(editor.isFinishing)
    }
}

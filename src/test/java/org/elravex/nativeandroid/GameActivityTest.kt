/*
 * Runs GameActivity under Robolectric on a 1280x720 landscape mdpi screen with an Adreno GPU
 * reported. Each race starts from the intent that HomeActivity's Play builds from the saved
 * settings. The stub Engine records what the activity passes on: the command line, the button
 * mask, the stick axes and the live graphics choices. Each test drives touches, panel buttons or
 * lifecycle steps, then compares Engine fields or environment variables read through Os.getenv;
 * tick advances the looper clock so that once-a-second refreshes run.
 */
package org.elravex.nativeandroid

import android.content.Intent
import android.content.pm.ActivityInfo
import android.system.Os
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Switch
import java.io.File
import java.time.Duration
import org.elravex.stubs.Engine
import org.elravex.stubs.ShadowGameActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper

/** A build whose engine library is missing from the device. */
@Implements(GameActivity::class)
class MissingEngineLibrary : ShadowGameActivity() {
    /**
     * Under this shadow the library list holds a name that has no library behind it, so the
     * activity's loading fails in the test that installs the shadow.
     */
    @Implementation
    protected fun getLibraries(): Array<String> = arrayOf("SDL3", "missing")
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class GameActivityTest {
    private val profile get() = File(app.filesDir, "elravex")

    @Before
    fun knownGpu() = gpu("Adreno (TM) 730")

    /** The intent that Play builds from the saved settings. */
    private fun raceIntent(): Intent {
        // A saved game folder lets Play pass its checks. play() returns null when no activity was
        // started, and the !! turns that into a test failure.
        savedGame()
        return launchHome().get().play()!!
    }

    private fun race(intent: Intent = raceIntent()): ActivityController<GameActivity> =
        Robolectric.buildActivity(GameActivity::class.java, intent).setup()

    private val GameActivity.overlay get() = root.views().filterIsInstance<TouchControllerOverlay>().single()
    private val GameActivity.panel get() = root.views().filterIsInstance<RaceSettingsPanel>().single()
    private val GameActivity.hud get() = root.views().filterIsInstance<PerformanceHud>().single()

    /**
     * Sends a three-event gesture from fromX: a move a quarter of the way, then a move to the end
     * point. No ACTION_UP is sent, so the caller either finishes the touch or leaves it open.
     */
    private fun GameActivity.swipe(fromX: Float, toX: Float, toY: Float = 300f) {
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 300f, 0))
        dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) / 4, 300f, 0))
        dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, toX, toY, 0))
    }

    /**
     * Advances the main looper clock and runs everything that falls due, which is what lets the
     * one-second HUD and status refreshes happen.
     */
    private fun tick(seconds: Long = 1) = ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS)

    @Test
    fun launchExportsTheSettingsAndRunsTheCommandLine() {
        // Output choice 720 is expected as SPARTAN_OUTPUT_RES 1280x720, aspect choice 3 as 16/9,
        // upscaler 2 as taa and shadows off as 0. The Lossless.dll written below must appear as
        // PISTON_LOSSLESS_DLL.
        PortSettings(app).apply { fps = 60; filtering = 8; setChoice("output", 720); setChoice("aspect", 3); setChoice("upscaler", 2); setToggle("shadows", false) }
        profile.mkdirs()
        File(profile, "Lossless.dll").writeText("MZ")
        val intent = raceIntent()
        val game = race(intent).get()
        val expected = mapOf(
            "SPARTAN_FPS_LIMIT" to "60", "SPARTAN_ANISOTROPY" to "8", "SPARTAN_OUTPUT_RES" to "1280x720",
            "PISTON_ASPECT" to (16 / 9.0).toString(), "SPARTAN_UPSCALER" to "taa", "PISTON_SHADOWS" to "0",
            "SPARTAN_CONFIG" to File(profile, "elravex.ini").path, "PISTON_LOSSLESS_DLL" to File(profile, "Lossless.dll").path,
            "PISTON_LOG_FILE" to GameActivity.logFile(app).path, "PISTON_MAKO_MODEL" to null, "PISTON_PRESENT_HEIGHT" to null,
            "PISTON_TURNIP_DIR" to null,
        )
        expected.forEach { (name, value) -> assertEquals(name, value, Os.getenv(name)) }
        // The command line is the eboot path, then --app0 with the game folder, --user with the
        // profile directory and --timeout 0.
        assertEquals(listOf(intent.getStringExtra("image"), "--app0", intent.getStringExtra("folder"), "--user", profile.path, "--timeout", "0"), Engine.arguments)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.requestedOrientation)
        assertTrue(GameActivity.logFile(app).readText().contains("libelravex.so SDL_main " + intent.getStringExtra("image")))
        // Lite mode overrides the saved choices at the next launch: present height 360, two frames
        // ahead, upscaler off and shadows off.
        PortSettings(app).setLiteMode(true)
        race()
        assertEquals(listOf("360", "2", "off", "0"), listOf("PISTON_PRESENT_HEIGHT", "SPARTAN_FRAMES_AHEAD", "SPARTAN_UPSCALER", "PISTON_SHADOWS").map { Os.getenv(it) })
    }

    @Test
    fun touchesBecomeTheButtonMaskAndAxes() {
        val overlay = race().get().overlay
        // Points use the overlay's 1280x720 layout. One finger at (224,104) sets 0x010, and a
        // second at (1023,510) adds 0x4000. Sliding the first finger to (190,150) turns 0x010 into
        // 0x080 while 0x4000 stays.
        overlay.touch(MotionEvent.ACTION_DOWN, 224f to 104f)
        assertEquals(0x010, Engine.buttons)
        overlay.touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 224f to 104f, 1023f to 510f)
        assertEquals(0x4010, Engine.buttons)
        overlay.touch(MotionEvent.ACTION_MOVE, 190f to 150f, 1023f to 510f)
        assertEquals(0x4080, Engine.buttons)
        overlay.touch(MotionEvent.ACTION_CANCEL, 190f to 150f)
        // These three fingers drive axes rather than buttons. The mask stays 0, the six axes read
        // 255,128,128,128,255,255 and only the left stick flag is set.
        overlay.touch(MotionEvent.ACTION_DOWN, 230f to 535f)
        overlay.touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 230f to 535f, 1023f to 598f)
        overlay.touch(MotionEvent.ACTION_POINTER_DOWN or (2 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 230f to 535f, 1023f to 598f, 1170f to 598f)
        assertArrayEquals(intArrayOf(255, 128, 128, 128, 255, 255), Engine.axes)
        assertTrue(Engine.leftStick && !Engine.rightStick)
        assertEquals(0, Engine.buttons)
        overlay.touch(MotionEvent.ACTION_CANCEL, 230f to 535f)
        overlay.touch(MotionEvent.ACTION_DOWN, 640f to 400f)
        // A drag of 32 units left and 64 down from the first touch moves the third and fourth axes
        // to 64 and 255. The first returns to 128 and the last two read 0 once their fingers are
        // gone.
        overlay.touch(MotionEvent.ACTION_MOVE, 608f to 464f)
        assertArrayEquals(intArrayOf(128, 128, 64, 255, 0, 0), Engine.axes)
        assertTrue(Engine.rightStick && !Engine.leftStick)
        overlay.touch(MotionEvent.ACTION_UP, 608f to 464f)
        assertFalse(Engine.rightStick)
    }

    @Test
    fun edgeSwipeOpensThePanelFromThatSide() {
        val game = race().get()
        val width = game.window.decorView.width.toFloat()
        // A start at the right edge that moves 50 left but 200 down leaves the panel closed, so a
        // mostly vertical drag is not taken as an edge swipe.
        game.swipe(width - 10, width - 10 - 50, toY = 300f + 200)
        assertEquals(View.GONE, game.panel.visibility)
        // A 20-pixel move from the left edge stays a game touch and sets the right stick flag. A
        // 42-pixel move opens the panel docked left and cancels that touch.
        game.swipe(10f, 30f)
        assertTrue(Engine.rightStick)
        assertEquals(View.GONE, game.panel.visibility)
        game.swipe(10f, 52f)
        assertEquals(View.VISIBLE, game.panel.visibility)
        assertEquals(Gravity.LEFT, (game.panel.getChildAt(0).layoutParams as FrameLayout.LayoutParams).gravity)
        assertFalse("the game touch is cancelled", Engine.rightStick)
        game.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 52f, 300f, 0))
        game.panel.visibility = View.GONE
        // The panel was hidden directly before this, so a 60-pixel drag from the right edge opens
        // it docked right.
        game.swipe(width - 5, width - 65)
        assertEquals(Gravity.RIGHT, (game.panel.getChildAt(0).layoutParams as FrameLayout.LayoutParams).gravity)
    }

    @Test
    fun panelOptionsReachLiveGraphicsWithModelGating() {
        profile.mkdirs()
        File(profile, "Lossless.dll").writeText("MZ")
        val game = race().get()
        val panel = game.panel.apply { open(false) }
        fun pick(label: String) = panel.views().filterIsInstance<Button>().first { it.text == label }.performClick()
        fun status() = panel.views().filterIsInstance<android.widget.TextView>().filter { it !is Button && it !is Switch }.map { it.text.toString() }
        pick("TAA")
        // Piston Frame 2× together with TAA sets framegen 2, upscaler 2 and model 0, and after a
        // tick the status lines name both.
        pick("Piston Frame 2\u00D7")
        assertEquals(listOf(2, 2, 0), listOf(Engine.framegen, Engine.upscaler, Engine.model))
        tick()
        assertTrue(status().contains(app.getString(R.string.framegen_active, 2)))
        assertTrue(status().contains(app.getString(R.string.upscaler_active, "TAA")))
        // MAKO-FG sets model 1 but leaves framegen at 0, and the status reports that the model is
        // required.
        pick("MAKO-FG")
        assertEquals(listOf(0, 1), listOf(Engine.framegen, Engine.model))
        tick()
        assertTrue(status().contains(app.getString(R.string.model_required)))
        // With Lossless Scaling chosen, FSR 2× leaves framegen at 0 and shows the hint. Picking
        // FSR 3.1 then brings framegen and upscaler to 1.
        pick("Lossless Scaling")
        pick("FSR 2\u00D7")
        assertEquals(0, Engine.framegen)
        tick()
        assertTrue(status().contains(app.getString(R.string.fg_fsr_hint)))
        pick("FSR 3.1")
        assertEquals(listOf(1, 1), listOf(Engine.framegen, Engine.upscaler))
    }

    @Test
    fun hudSamplesOnlyWhileShownAndResumed() {
        // Upscaler choice 4 shows as FSR 1 on the HUD's second line. The first line reads GPU —
        // because no load sample is available here.
        PortSettings(app).setChoice("upscaler", 4)
        val controller = race()
        val hud = controller.get().hud
        tick()
        assertEquals(View.VISIBLE, hud.visibility)
        assertEquals("GPU —\nFSR 1", hud.text.toString())
        controller.pause()
        // Clearing the text and then advancing three seconds proves that no sample ran while
        // paused. After resume a new sample appears within a second.
        hud.text = ""
        tick(3)
        assertEquals("", hud.text.toString())
        controller.resume()
        tick()
        assertEquals("GPU —\nFSR 1", hud.text.toString())
        controller.get().panel.views().filterIsInstance<Switch>().first { it.text == app.getString(R.string.show_fps) }.performClick()
        hud.text = ""
        tick(3)
        assertEquals(View.GONE, hud.visibility)
        assertEquals("", hud.text.toString())
    }

    @Test
    fun panelChoicesSurviveRecreation() {
        val controller = race()
        val panel = controller.get().panel
        panel.views().filterIsInstance<Button>().first { it.text == "GSR 2" }.performClick()
        panel.views().filterIsInstance<Switch>().first { it.text == app.getString(R.string.touch) }.performClick()
        assertEquals(View.GONE, controller.get().overlay.visibility)
        // Resetting the stub before recreate proves that the new activity sends the saved upscaler
        // again, 3 for GSR 2. It must also keep the overlay hidden and the GSR 2 button selected.
        Engine.upscaler = 0
        controller.recreate()
        assertEquals(3, Engine.upscaler)
        assertEquals(View.GONE, controller.get().overlay.visibility)
        assertTrue(controller.get().panel.views().filterIsInstance<Button>().first { it.text == "GSR 2" }.isSelected)
    }

    @Test
    @Suppress("DEPRECATION")
    fun backEndsEditingThenClosesThePanelAndNeverLeaves() {
        val game = race().get()
        game.panel.open(true)
        game.panel.views().filterIsInstance<Button>().first { it.text == app.getString(R.string.edit_controls) }.performClick()
        assertTrue(game.overlay.isEditing)
        assertEquals(View.GONE, game.panel.visibility)
        // Back first leaves control editing, then closes an open panel. With nothing open it still
        // does not finish the race.
        game.onBackPressed()
        assertFalse(game.overlay.isEditing)
        game.panel.open(true)
        game.onBackPressed()
        assertEquals(View.GONE, game.panel.visibility)
        game.onBackPressed()
        assertFalse(game.isFinishing)
    }

    @Test
    @Config(shadows = [MissingEngineLibrary::class])
    @Suppress("DEPRECATION")
    fun withoutItsLibrariesTheRaceShowsNoOverlaysAndBackFinishes() {
        val game = race().get()
        // When its libraries fail to load, the race attaches none of the three overlays, and Back
        // finishes the activity.
        assertTrue(game.root.views().none { it is TouchControllerOverlay || it is RaceSettingsPanel || it is PerformanceHud })
        game.onBackPressed()
        assertTrue(game.isFinishing)
    }
}

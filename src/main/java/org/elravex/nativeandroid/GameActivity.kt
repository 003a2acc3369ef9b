/*
 * Runs a native game through SDLActivity in landscape, turning launch intent extras into process
 * environment variables and then layering touch controls, a performance HUD and a race settings
 * panel over the SDL surface. onCreate sets every variable before calling super.onCreate, where
 * SDLActivity loads the libraries and sets mBrokenLibraries. Touch input flows from
 * TouchControllerOverlay through the touchButtons bitmask into updateTouch. Panel changes flow
 * through applyRaceGraphics into setLiveGraphics. dispatchTouchEvent shares edgeDirection,
 * edgeStart, edgeY and openingPanel to decide when to take a touch away from the game and open the
 * panel.
 */
package org.elravex.nativeandroid

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.os.Bundle
import android.os.Process
import android.system.Os
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import java.io.File
import kotlin.math.abs
import org.libsdl.app.SDLActivity
import org.elravex.nativeandroid.RaceSettingsPanel.State

class GameActivity : SDLActivity() {
    /**
     * SDLActivity loads these in array order, so SDL3 is loaded before elravex.
     */
    override fun getLibraries() = arrayOf("SDL3", "elravex")

    /**
     * Builds the native command line: the image path first, then the game folder, the profile
     * directory and a timeout of 0. requireNotNull throws if the launch intent lacks the folder or
     * image extra.
     */
    override fun getArguments(): Array<String> {
        val game = requireNotNull(intent.getStringExtra("folder"))
        val eboot = requireNotNull(intent.getStringExtra("image"))
        val profile = profile(this).path

        return arrayOf(
            eboot,
            "--app0",
            game,
            "--user",
            profile,
            "--timeout",
            "0"
        )
    }

    /**
     * Ignores the size and resizable hint that SDL passes, so the screen stays locked to sensor
     * landscape.
     */
    override fun setOrientationBis(w: Int, h: Int, resizable: Boolean, hint: String?) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    override fun onCreate(state: Bundle?) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        val profile = profile(this)
        profile.mkdirs()
        val driverId = intent.getStringExtra("driver_id")
        // driver_kind must match an enum name exactly. An absent or unknown value gives null, and
        // then no driver directory is exported.
        val driverKind = DriverKind.entries.firstOrNull { it.name == intent.getStringExtra("driver_kind") }
        Os.setenv("PISTON_LOG_FILE", logFile(this).path, true)
        Os.setenv("SPARTAN_CONFIG", File(profile, "elravex.ini").path, true)
        Os.setenv("SPARTAN_GPU_USER_DIR", profile.path, true)
        Os.setenv("SPARTAN_FPS_LIMIT", intent.getIntExtra("fps", 30).toString(), true)
        Os.setenv("SPARTAN_FULLSCREEN", "1", true)
        // These are cleared first because setenv values persist in the process. Only the driver
        // chosen by this launch is then exported.
        Os.unsetenv("PISTON_TURNIP_DIR")
        Os.unsetenv("PISTON_PANVK_DIR")
        Os.unsetenv("PISTON_DRIVER_HOOKS")
        if (driverId != null && driverKind != null) {
            val directory = VulkanDriver.directory(this, driverKind, driverId)
            val variable = if (driverKind == DriverKind.PANVK) {
                "PISTON_PANVK_DIR"
            } else {
                "PISTON_TURNIP_DIR"
            }
            Os.setenv(variable, directory.path + "/", true)
            Os.setenv("PISTON_DRIVER_HOOKS", applicationInfo.nativeLibraryDir + "/", true)
        }
        Os.setenv("SPARTAN_ANISOTROPY", intent.getIntExtra("filtering", 0).toString(), true)
        configureGraphics(profile)
        super.onCreate(state)
        // When the libraries failed to load, no overlays are created. touchControls, racePanel and
        // performance stay null and raceSettings stays uninitialized, which the null and
        // isInitialized checks elsewhere allow for.
        if (mBrokenLibraries) return
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        enterImmersiveMode()
        // Saved values take precedence over launch extras, so panel choices survive recreation.
        // Bundle.getInt returns 0 rather than null for a missing key, so the extra is used only
        // when state itself is null.
        raceSettings = State(
            framegen = state?.getInt("race_framegen") ?: intent.getIntExtra("framegen", 0),
            upscaler = state?.getInt("race_upscaler") ?: intent.getIntExtra("upscaler", 0),
            model = state?.getInt("race_model") ?: intent.getIntExtra("fg_model", 0),
            fps = state?.getBoolean("race_fps") ?: intent.getBooleanExtra("performance_hud", true),
            touch = state?.getBoolean("race_touch") ?: intent.getBooleanExtra("touch", true)
        )
        // Pressed button names are ORed into one mask, and unknown names add 0. For example, cross
        // plus up gives 0x4000 or 0x010 = 0x4010.
        touchControls = TouchControllerOverlay(this) { buttons, lx, ly, rx, ry, left, right, l2, r2 ->
            updateTouch(buttons.fold(0) { acc, b -> acc or (touchButtons[b] ?: 0) }, lx, ly, rx, ry, left, right, l2, r2)
        }.also {
            // Opacity is a percentage clamped to 55..100. A value of 40 becomes alpha 0.55f.
            it.alpha = intent.getIntExtra("control_opacity", 85).coerceIn(55, 100) / 100f
            addContentView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        performance = PerformanceHud(this, ::upscalerStatus).also {
            addContentView(
                it,
                FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.RIGHT).apply {
                    topMargin = dp(12)
                    marginEnd = dp(12)
                }
            )
        }
        racePanel = RaceSettingsPanel(
            context = this,
            state = raceSettings,
            hasMako = FrameGenAssets.makoInstalled(profile),
            hasLossless = FrameGenAssets.lossless(profile).isFile,
            onGraphics = ::applyRaceGraphics,
            onOverlay = { updateRaceOverlays() },
            onEditControls = ::editRaceControls,
            nativeStatus = { pitframeStatus() },
            upscalerStatus = { upscalerStatus() }
        ).also { addContentView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
        // Excludes a band up to 24dp wide at each side edge, centred vertically and up to dp(90)
        // above and below the middle, from system gestures. Swipes that start there therefore
        // reach dispatchTouchEvent.
        window.decorView.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            val vertical = view.height / 2
            val height = minOf(vertical, dp(90))
            view.systemGestureExclusionRects = listOf(
                Rect(0, vertical - height, minOf(view.width, dp(24)), vertical + height),
                Rect(
                    (view.width - dp(24)).coerceAtLeast(0),
                    vertical - height,
                    view.width,
                    vertical + height
                )
            )
        }
        // Brings overlay visibility and the native live graphics in line with the restored or
        // launch settings.
        updateRaceOverlays()
        applyRaceGraphics(raceSettings)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (touchControls?.isEditing == true) return super.dispatchTouchEvent(event)
        val panel = racePanel ?: return super.dispatchTouchEvent(event)

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only an explicit edge swipe may open the panel.
                edgeDirection = when {
                    event.x <= dp(24) -> 1
                    event.x >= window.decorView.width - dp(24) -> -1
                    else -> 0
                }
                // NaN means no swipe is being tracked. Tracking only starts inside an edge band
                // while the panel is hidden.
                edgeStart = if (edgeDirection != 0 && panel.visibility != View.VISIBLE) {
                    event.x
                } else Float.NaN
                edgeY = event.y
                openingPanel = false
            }
        }
        // After the panel opens, the rest of that gesture is consumed until it ends, so the game
        // never sees its later events.
        if (openingPanel) {
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                openingPanel = false
            }
            return true
        }
        when (event.actionMasked) {
            // Lifting the finger, cancelling, or adding a second finger abandons edge tracking.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> edgeStart = Float.NaN
        }

        if (event.actionMasked == MotionEvent.ACTION_MOVE && !edgeStart.isNaN()) {
            // Movement is measured toward the screen interior. From the right edge (direction -1),
            // going from x=2300 to x=2240 gives 60.
            val movement = (event.x - edgeStart) * edgeDirection
            val verticalMovement = abs(edgeY - event.y)
            // A drag that is mainly vertical and longer than 32dp stops being a candidate.
            if (verticalMovement > dp(32) && verticalMovement > movement) edgeStart = Float.NaN
            // Needs at least 42dp of inward travel and at least 1.5 times the vertical travel. 60
            // across with 30 down passes, while 60 across with 45 down fails because 45 × 1.5 =
            // 67.5.
            if (movement >= dp(42) && movement >= verticalMovement * 1.5f) {
                // Cancel the game touch only after a real horizontal swipe.
                val cancel = MotionEvent.obtain(event)
                cancel.action = MotionEvent.ACTION_CANCEL
                super.dispatchTouchEvent(cancel)
                cancel.recycle()
                // Releasing the touch controls keeps no stick or button held while the panel covers it.
                touchControls?.release()
                // true opens the panel from the left edge.
                panel.open(edgeDirection == 1)
                openingPanel = true
                edgeStart = Float.NaN
                return true
            }
        }
        return super.dispatchTouchEvent(event)
    }
    /**
     * Framegen 1 is kept only with upscaler 1, and 0 or 5 are always kept. Other modes need
     * racePanel.modelReady for the chosen model. For example, framegen 2 with an unready model
     * sends 0.
     */
    fun applyRaceGraphics(state: State) {
        // Unavailable frame generators are passed to native code as off.
        val hasModel = when (state.framegen) {
            1 -> state.upscaler == 1
            0, 5 -> true
            else -> racePanel?.modelReady(state.model) == true
        }
        setLiveGraphics(if (hasModel) state.framegen else 0, state.upscaler, state.model)
    }

    /**
     * Touch controls stay visible while editing even when the touch setting is off. Hiding them
     * releases held input. The performance HUD samples only when it is shown and the activity is
     * resumed.
     */
    private fun updateRaceOverlays() {
        touchControls?.let { controls ->
            val visible = raceSettings.touch || controls.isEditing
            controls.visibility = if (visible) View.VISIBLE else View.GONE
            if (!visible) controls.release()
        }
        performance?.visibility = if (raceSettings.fps) View.VISIBLE else View.GONE
        if (raceSettings.fps && resumed) performance?.start() else performance?.stop()
    }

    /**
     * Hides the panel and resets swipe tracking so an in-progress gesture cannot reopen it. When
     * editing ends, updateRaceOverlays runs again and hides the controls if touch is off.
     */
    fun editRaceControls() {
        val controls = touchControls ?: return
        racePanel?.visibility = View.GONE
        edgeStart = Float.NaN
        openingPanel = false
        controls.visibility = View.VISIBLE
        controls.edit { updateRaceOverlays() }
    }

    /**
     * Uses the same keys that onCreate reads back. This is skipped when the libraries failed and
     * raceSettings was never set.
     */
    override fun onSaveInstanceState(output: Bundle) {
        if (::raceSettings.isInitialized) {
            output.putInt("race_framegen", raceSettings.framegen)
            output.putInt("race_upscaler", raceSettings.upscaler)
            output.putInt("race_model", raceSettings.model)
            output.putBoolean("race_fps", raceSettings.fps)
            output.putBoolean("race_touch", raceSettings.touch)
        }
        super.onSaveInstanceState(output)
    }

    /**
     * Back first ends control editing, otherwise closes the panel, and never leaves the game. It
     * finishes only when the libraries failed to load.
     */
    @Deprecated("The game uses legacy Back dispatch to close its overlays.")
    override fun onBackPressed() {
        if (mBrokenLibraries) return finish()
        val controls = touchControls
        if (controls?.isEditing == true) {
            controls.finishEdit()
        } else if (racePanel?.visibility == View.VISIBLE) {
            racePanel?.visibility = View.GONE
        }
        enterImmersiveMode()
    }

    /**
     * Hides the system bars, and a swipe reveals them only transiently.
     */
    private fun enterImmersiveMode() {
        window.insetsController?.apply {
            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsets.Type.systemBars())
        }
    }

    /**
     * Re-hides the bars whenever focus returns, for example after a dialog or an app switch.
     */
    override fun onWindowFocusChanged(focus: Boolean) {
        super.onWindowFocusChanged(focus)
        if (focus && !mBrokenLibraries) enterImmersiveMode()
    }

    private fun configureGraphics(profile: File) {
        // The output height is clamped to 540..1440. The width is always 16:9, rounded down to
        // even: 1080 gives 1920 and 1000 gives 1777 & ~1 = 1776.
        val output = intent.getIntExtra("output", 1080).coerceIn(540, 1440)
        val aspectIndex = intent.getIntExtra("aspect", 0)
        val aspectLabel = aspectRatios.getOrNull(aspectIndex) ?: "auto"
        // A label not shaped X:Y falls back to 16:9 numbers. "auto" still exports 0 below.
        val (aspectX, aspectY) = aspectLabel.split(':').takeIf { it.size == 2 }
            ?: listOf("16", "9")
        val aspectRatio = aspectX.toDouble() / aspectY.toDouble()
        val renderWidth = (output * 16 / 9) and 1.inv()
        // Maps the upscaler index to a name, and any other index gives "off".
        val upscaler = when (intent.getIntExtra("upscaler", 0)) {
            1 -> "fsr3"
            2 -> "taa"
            3 -> "gsr2"
            else -> "off"
        }
        val framegen = intent.getIntExtra("framegen", 0).coerceIn(0, 5)
        // Sharpness is a percentage turned into a fraction (20 becomes 0.2). Sharpening is flagged
        // on only above 0.
        mapOf(
            "SPARTAN_UPSCALER" to upscaler,
            "SPARTAN_UPSCALE_PRESET" to intent.getIntExtra("preset", 3).toString(),
            "SPARTAN_OUTPUT_RES" to "${renderWidth}x$output",
            "PISTON_ASPECT" to if (aspectLabel == "auto") "0" else aspectRatio.toString(),
            "SPARTAN_FSR_SHARPNESS" to (intent.getIntExtra("sharpness", 20) / 100f).toString(),
            "PISTON_SHARPEN" to if (intent.getIntExtra("sharpness", 20) > 0) "1" else "0",
            "PISTON_VSYNC" to flagExtra("vsync", true),
            "PISTON_TEXTURE_QUALITY" to intent.getIntExtra("texture", 0).toString(),
            "SPARTAN_ASYNC_SHADERS" to flagExtra("async", true),
            "PISTON_BLOOM" to flagExtra("bloom", true),
            "SPARTAN_MOTION_BLUR" to flagExtra("motion_blur", true),
            "PISTON_SHADOWS" to flagExtra("shadows", true),
            "SPARTAN_DEPTH_OF_FIELD" to flagExtra("dof", true),
            "PISTON_FSR_FRAMEGEN" to if (framegen == 1) "fsr" else "off",
            "PISTON_FRAMEGEN" to framegen.toString(),
            "PISTON_FRAMEGEN_MODEL" to
                if (intent.getIntExtra("fg_model", 0) == 1) "mako" else "lsfg",
            "PISTON_FRAMEGEN_FLOW" to intent.getIntExtra("fg_flow", 75).toString(),
            "PISTON_FRAMEGEN_PERFORMANCE" to flagExtra("fg_fast", true),
            "PISTON_FRAMEGEN_FP16" to flagExtra("fg_fp16", true)
        ).forEach { (name, value) -> Os.setenv(name, value, true) }
        // Lite mode is applied after the map, so these values add to the settings above.
        if (intent.getBooleanExtra("lite_mode", false)) {
            Os.setenv("PISTON_PRESENT_HEIGHT", "360", true)
            Os.setenv("SPARTAN_FRAMES_AHEAD", "2", true)
            Os.setenv("SPARTAN_RCAS", "0", true)
        }
        val lossless = FrameGenAssets.lossless(profile)
        val mako = FrameGenAssets.mako(profile)
        // Asset paths are exported only when the files exist, so otherwise these variables stay
        // unset.
        if (lossless.isFile) Os.setenv("PISTON_LOSSLESS_DLL", lossless.path, true)
        if (FrameGenAssets.makoInstalled(profile)) Os.setenv("PISTON_MAKO_MODEL", mako.path, true)
    }

    private fun flagExtra(name: String, default: Boolean): String =
        if (intent.getBooleanExtra(name, default)) "1" else "0"

    /**
     * These are bound through JNI to the loaded native libraries and must not be called before
     * loading succeeds.
     */
    private external fun updateTouch(buttons: Int, lx: Int, ly: Int, rx: Int, ry: Int, left: Boolean, right: Boolean, l2: Int, r2: Int)
    private external fun setLiveGraphics(framegen: Int, upscaler: Int, model: Int)
    external fun upscalerStatus(): Int
    external fun pitframeStatus(): Int

    override fun onResume() {
        super.onResume()
        resumed = true
        if (::raceSettings.isInitialized) updateRaceOverlays()
    }

    /**
     * Stops HUD sampling and releases held touch input so nothing stays pressed while paused.
     */
    override fun onPause() { resumed = false; performance?.stop(); touchControls?.release(); super.onPause() }
    /**
     * Kills the process once finishing, so the next launch starts with a fresh native runtime and
     * environment.
     */
    override fun onDestroy() { performance?.close(); super.onDestroy(); if (isFinishing) Process.killProcess(Process.myPid()) }

    /**
     * Stays null when the libraries failed to load.
     */
    private var touchControls: TouchControllerOverlay? = null
    private var racePanel: RaceSettingsPanel? = null
    private var performance: PerformanceHud? = null
    private lateinit var raceSettings: State
    private var resumed = false
    private var edgeDirection = 0
    /**
     * NaN means no edge swipe is being tracked. Otherwise it holds the x position where the swipe
     * started.
     */
    private var edgeStart = Float.NaN
    private var edgeY = 0f
    /**
     * True from the moment the panel opens until that gesture's UP or CANCEL.
     */
    private var openingPanel = false

    companion object {
        /**
         * Holds the config, GPU user data, frame generation assets and log.
         */
        private fun profile(context: Context): File = File(context.filesDir, "elravex")
        fun logFile(context: Context): File = File(profile(context), "native-last.log")

        /**
         * Each value is a single bit that the touch controls callback ORs together. touchpad takes the
         * top bit through Int.MIN_VALUE.
         */
        private val touchButtons = mapOf("l3" to 0x002, "r3" to 0x004, "options" to 0x008, "up" to 0x010, "right" to 0x020, "down" to 0x040, "left" to 0x080, "l1" to 0x400, "r1" to 0x800, "triangle" to 0x1000, "circle" to 0x2000, "cross" to 0x4000, "square" to 0x8000, "touchpad" to Int.MIN_VALUE)
    }
}

/*
 * Keeps the launcher's options in a private preferences file and turns them into launch intent
 * extras. Each typed property reads its own key with a fixed default and writes with apply(),
 * which saves in the background. choice and toggle reach any key by name, so they share storage
 * with the typed properties. The lite flag is read once in applyTo and then forces lighter values
 * for several options.
 */
package org.elravex.nativeandroid

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build

/**
 * Six labels in a fixed order; position 0 is "auto".
 */
internal val aspectRatios = listOf("auto", "4:3", "16:10", "16:9", "21:9", "32:9")

internal class PortSettings(context: Context) {
    private val values = context.getSharedPreferences("port-ui", Context.MODE_PRIVATE)

    var hardwareNoticeAcknowledged: Boolean
        get() = values.getBoolean("driver_compatibility_acknowledged_v2", false)
        set(value) {
            values.edit().putBoolean("driver_compatibility_acknowledged_v2", value).apply()
        }

    // A stored value wins once setLiteMode has run; before that the chip check decides, ignoring
    // case in both matches.
    val liteMode: Boolean
        // Defaults to lite mode on SM6225 / Snapdragon 685 devices.
        get() = values.getBoolean(
            "lite_mode",
            Build.SOC_MODEL.contains("SM6225", true) ||
                Build.SOC_MODEL.contains("Snapdragon 685", true),
        )

    fun setLiteMode(value: Boolean) {
        values.edit().putBoolean("lite_mode", value).apply()
    }

    // Example: with lite on this gives 360 whatever is stored; with lite off and nothing stored it
    // gives the 540 default.
    val launchResolution: Int
        get() = if (liteMode) 360 else resolution

    val launchFrameGeneration: Int
        get() = if (liteMode) 0 else choice("framegen", 0)

    var resolution: Int
        get() = values.getInt("resolution", 540)
        set(value) {
            values.edit().putInt("resolution", value).apply()
        }

    var fps: Int
        get() = values.getInt("fps", 30)
        set(value) {
            values.edit().putInt("fps", value).apply()
        }

    var filtering: Int
        get() = values.getInt("filtering", 0)
        set(value) {
            values.edit().putInt("filtering", value).apply()
        }

    var performanceHud: Boolean
        get() = values.getBoolean("performance_hud", true)
        set(value) {
            values.edit().putBoolean("performance_hud", value).apply()
        }

    var touch: Boolean
        get() = values.getBoolean("touch", true)
        set(value) {
            values.edit().putBoolean("touch", value).apply()
        }

    var opacity: Int
        get() = values.getInt("opacity", 85)
        set(value) {
            values.edit().putInt("opacity", value).apply()
        }

    // A key must keep one type, since SharedPreferences throws ClassCastException when an int is
    // read from a key stored as a boolean. choice("fps", 30) reads the same value as fps.
    fun choice(key: String, default: Int): Int = values.getInt(key, default)

    fun setChoice(key: String, value: Int) {
        values.edit().putInt(key, value).apply()
    }

    fun toggle(key: String, default: Boolean): Boolean = values.getBoolean(key, default)

    fun setToggle(key: String, value: Boolean) {
        values.edit().putBoolean(key, value).apply()
    }

    fun applyTo(intent: Intent): Intent {
        // Read once so every extra below sees the same lite value. Example: with lite on, fps is
        // sent as 30; filtering, upscaler and sharpness as 0; texture as 3; and bloom,
        // motion_blur, shadows and dof as false. The stored values stay untouched. Opacity is sent
        // under the name control_opacity.
        val lite = liteMode
        // Lite mode overrides the heavier options at launch.
        return intent
            .putExtra("lite_mode", lite)
            .putExtra("fps", if (lite) 30 else fps)
            .putExtra("filtering", if (lite) 0 else filtering)
            .putExtra("performance_hud", performanceHud)
            .putExtra("touch", touch)
            .putExtra("control_opacity", opacity)
            .putExtra("upscaler", if (lite) 0 else choice("upscaler", 0))
            .putExtra("preset", choice("preset", 3))
            .putExtra("output", choice("output", 1080))
            .putExtra("aspect", choice("aspect", 0))
            .putExtra("sharpness", if (lite) 0 else choice("sharpness", 20))
            .putExtra("texture", if (lite) 3 else choice("texture", 0))
            .putExtra("vsync", toggle("vsync", true))
            .putExtra("bloom", !lite && toggle("bloom", true))
            .putExtra("motion_blur", !lite && toggle("motion_blur", true))
            .putExtra("shadows", !lite && toggle("shadows", true))
            .putExtra("dof", !lite && toggle("dof", true))
            .putExtra("async", toggle("async", true))
            .putExtra("framegen", launchFrameGeneration)
            .putExtra("fg_model", choice("fg_model", 0))
            .putExtra("fg_flow", choice("fg_flow", 75))
            .putExtra("fg_fast", toggle("fg_fast", true))
            .putExtra("fg_fp16", toggle("fg_fp16", true))
    }
}

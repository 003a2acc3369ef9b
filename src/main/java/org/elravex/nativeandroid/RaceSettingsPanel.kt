/*
 * Builds an overlay settings panel: a translucent full-screen backdrop with a side pane of
 * switches and grids of option buttons, all of which edit one shared mutable State. Each edit
 * writes into that State and then passes the same object to onGraphics or onOverlay. While the
 * panel is visible, a self-reposting runnable polls nativeStatus and upscalerStatus and rewrites
 * two status lines. onVisibilityChanged starts and stops that polling, and onDetachedFromWindow
 * removes it. open picks which side the pane docks to, and tapping the backdrop or Close hides the
 * panel.
 */
package org.elravex.nativeandroid

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch

class RaceSettingsPanel(
    context: Context,
    state: State,
    private val hasMako: Boolean,
    private val hasLossless: Boolean,
    private val onGraphics: (State) -> Unit,
    private val onOverlay: (State) -> Unit,
    onEditControls: () -> Unit,
    private val nativeStatus: () -> Int,
    private val upscalerStatus: () -> Int,
) : FrameLayout(context) {
    /**
     * The caller's instance is mutated in place and read again on every tick. Each field holds an
     * index into its option list: upscaler 0..4, framegen 0..5 and model 0..1.
     */
    data class State(
        var framegen: Int,
        var upscaler: Int,
        var model: Int,
        var fps: Boolean,
        var touch: Boolean,
    )

    private val status = PortStyle.text(context, "", 13f, PortStyle.muted)
    private val upscaleReadout = PortStyle.text(context, "", 13f, PortStyle.muted)
    /**
     * This is assigned in init; open later casts its layoutParams back to the FrameLayout params
     * given there.
     */
    private lateinit var pane: LinearLayout

    // Refreshes the upscaler and frame generation status lines every 500 ms while the panel is shown.
    private val tick = object : Runnable {
        override fun run() {
            val active = upscalerStatus()
            // Order matters here. For example, upscaler 2 with active 4 shows the fallback text,
            // upscaler 4 with active 4 shows the active text, and upscaler 2 with active 0 shows
            // the TAA waiting text.
            upscaleReadout.text = when {
                state.upscaler == 0 -> ""
                active == 4 && state.upscaler != 4 -> context.getString(R.string.upscale_fallback)
                active != 0 -> context.getString(R.string.upscaler_active, upscalerName(active))
                state.upscaler == 2 -> context.getString(R.string.upscale_waiting_taa)
                else -> context.getString(R.string.upscale_waiting)
            }
            upscaleReadout.visibility = if (state.upscaler == 0) View.GONE else View.VISIBLE
            // Only framegen 2 to 4 reach the model check and nativeStatus. Framegen 1 shows a hint
            // unless upscaler is 1, the FSR 3.1 entry.
            status.text = when {
                state.framegen == 0 -> context.getString(R.string.framegen_off)
                state.framegen == 5 -> context.getString(R.string.blend_detail)
                state.framegen == 1 && state.upscaler != 1 -> context.getString(R.string.fg_fsr_hint)
                state.framegen == 1 -> context.getString(R.string.fg_fsr_active)
                !modelReady(state.model) -> context.getString(R.string.model_required)
                else -> when (nativeStatus()) {
                    // The framegen index is passed as the format argument, and for indices 2, 3
                    // and 4 it matches the multiplier on the button, so 3 gives 3×.
                    2 -> context.getString(R.string.framegen_active, state.framegen)
                    -1 -> context.getString(R.string.framegen_failed)
                    -2 -> context.getString(R.string.framegen_unsupported)
                    else -> context.getString(R.string.framegen_loading)
                }
            }
            // The runnable reposts itself indefinitely, so removeCallbacks is the only thing that
            // ends the loop.
            postDelayed(this, 500)
        }
    }

    init {
        // The backdrop is translucent black, and tapping it hides the whole panel.
        setBackgroundColor(0x52000000)
        setOnClickListener { visibility = View.GONE }
        pane = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Being clickable makes the pane consume taps inside it, so those taps do not reach
            // the backdrop's hide listener.
            isClickable = true
            background = PortStyle.panel(context, PortStyle.surface, 18, PortStyle.border)
            setPadding(context.dp(16), context.dp(12), context.dp(16), context.dp(12))
        }
        // The pane is 326dp wide at full height and docks right by default; open may move it left.
        addView(pane, LayoutParams(context.dp(326), LayoutParams.MATCH_PARENT, Gravity.RIGHT).apply {
            setMargins(context.dp(8), context.dp(8), context.dp(8), context.dp(8))
        })
        pane.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(PortStyle.text(context, context.getString(R.string.race_settings), 19f, bold = true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(button(context.getString(R.string.close)) { this@RaceSettingsPanel.visibility = View.GONE })
        })
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // A zero height with weight 1 lets the scroll area fill whatever space the header leaves.
        pane.addView(ScrollView(context).apply { addView(content) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        toggle(content, context.getString(R.string.show_fps), state.fps) { state.fps = it; onOverlay(state) }
        section(content, context.getString(R.string.controls))
        toggle(content, context.getString(R.string.touch), state.touch) { state.touch = it; onOverlay(state) }
        content.addView(
            button(context.getString(R.string.edit_controls)) { onEditControls() },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dp(44)),
        )
        section(content, "Upscaler")
        // With two columns, the five labels form rows of 2, 2 and 1.
        options(content, listOf(context.getString(R.string.off), "FSR 3.1", "TAA", "GSR 2", "FSR 1"), 2, { state.upscaler }) { state.upscaler = it; onGraphics(state) }
        content.addView(upscaleReadout)
        section(content, context.getString(R.string.frame_generation))
        options(content, listOf(context.getString(R.string.off), "FSR 2\u00D7", "Piston Frame 2\u00D7", "3\u00D7", "4\u00D7", context.getString(R.string.blend_short)), 3, { state.framegen }) { state.framegen = it; onGraphics(state) }
        section(content, context.getString(R.string.frame_model))
        options(content, listOf("Lossless Scaling", "MAKO-FG"), 2, { state.model }) { state.model = it; onGraphics(state) }
        status.setPadding(0, context.dp(10), 0, context.dp(8))
        content.addView(status)
        // The panel starts hidden, so no tick runs until it is shown.
        visibility = View.GONE
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Visibility changes of ancestors are ignored. Removing the callbacks before posting keeps
        // showing the panel twice from starting two polling chains.
        if (changedView !== this) return
        removeCallbacks(tick)
        if (visibility == View.VISIBLE) post(tick)
    }

    fun open(fromLeft: Boolean) {
        // This cast holds because init added the pane with FrameLayout params. Reassigning
        // layoutParams requests a new layout with the new gravity.
        val layout = pane.layoutParams as LayoutParams
        layout.gravity = if (fromLeft) Gravity.LEFT else Gravity.RIGHT
        pane.layoutParams = layout
        visibility = View.VISIBLE
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    /**
     * Model 1 (MAKO-FG) needs hasMako, and every other value, including 0, checks hasLossless.
     */
    fun modelReady(model: Int) = if (model == 1) hasMako else hasLossless

    private fun toggle(parent: LinearLayout, label: String, checked: Boolean, change: (Boolean) -> Unit) {
        val value = Switch(context).apply {
            text = label
            setTextColor(PortStyle.text)
            minHeight = context.dp(42)
            // The initial state is set before the listener is attached, so building the switch
            // fires no callback.
            isChecked = checked
            setOnCheckedChangeListener { _, enabled -> change(enabled) }
        }
        parent.addView(value)
    }

    private fun section(parent: LinearLayout, title: String) {
        parent.addView(PortStyle.text(context, title, 15f, bold = true).apply { setPadding(0, context.dp(12), 0, context.dp(4)) })
    }

    /**
     * Each button's value is its position in labels. After a click, every button is repainted from
     * selected(), so the highlight follows the State rather than the clicked button.
     */
    private fun options(parent: LinearLayout, labels: List<String>, columns: Int, selected: () -> Int, change: (Int) -> Unit) {
        val buttons = mutableListOf<Button>()
        labels.withIndex().chunked(columns).forEach { chunk ->
            val row = LinearLayout(context)
            chunk.forEach { (value, label) ->
                val button = button(label) { change(value); buttons.updateOptions(selected) }
                buttons += button
                row.addView(button, LinearLayout.LayoutParams(0, context.dp(44), 1f).apply { setMargins(context.dp(2), context.dp(2), context.dp(2), context.dp(2)) })
            }
            parent.addView(row)
        }
        buttons.updateOptions(selected)
    }

    private fun List<Button>.updateOptions(selected: () -> Int) = forEachIndexed { index, button ->
        button.isSelected = selected() == index
        button.background = PortStyle.action(context, if (button.isSelected) PortStyle.red else PortStyle.raised, 10, PortStyle.border)
    }

    private fun button(label: String, action: () -> Unit) = Button(context).apply {
        text = label; textSize = 12f; isAllCaps = false; setTextColor(Color.WHITE)
        // Clearing stateListAnimator drops the default press elevation animation of Button.
        minimumWidth = 0; minWidth = 0; setPadding(context.dp(6), 0, context.dp(6), 0); stateListAnimator = null
        background = PortStyle.action(context, PortStyle.raised, 10, PortStyle.border)
        setOnClickListener { action() }
    }
}

/*
 * Builds the launcher screen in code as three scrolling pages (home, settings, credits) switched
 * by a bottom tab bar, and starts the game activity once a game folder, GPU detection and any
 * needed frame-generation asset are ready. Long work runs on plain threads and posts back with
 * runOnUiThread: GPU detection, the update check, folder import, asset install, boot preparation
 * and catalog fetches. Each result is dropped if the activity is finishing or destroyed. The flags
 * selecting, preparing and frameAssetBusy, plus the shared driver install status, feed refresh(),
 * which recomputes every enabled state and status text from scratch, so each job sets its flag,
 * calls refresh, and calls it again when done. Settings widgets read and write PortSettings
 * directly, while the driver hub dialog keeps its tab state in closures and is redrawn through
 * hubUpdate as an install progresses.
 */
package org.elravex.nativeandroid

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.RandomAccessFile
import org.lorvolin.elravex.Entry
import ro.cymerel.fexdroid.PistonSource

/**
 * Covers the deprecated platform calls used below, such as startActivityForResult and
 * onActivityResult.
 */
@Suppress("DEPRECATION")
class HomeActivity : Activity() {
    private lateinit var status: TextView
    private lateinit var select: Button
    private lateinit var play: Button
    private lateinit var releaseButton: Button
    private lateinit var diagnostics: TextView
    private lateinit var graphics: LinearLayout
    private lateinit var controls: LinearLayout
    private lateinit var graphicsTab: Button
    private lateinit var controlsTab: Button
    private lateinit var settingsGpu: TextView
    private lateinit var driverStatus: TextView
    private lateinit var importDriver: Button
    private lateinit var openHub: Button
    private lateinit var frameAssets: TextView
    private lateinit var importLossless: Button
    private lateinit var downloadMako: Button
    private lateinit var homePage: ScrollView
    private lateinit var settingsPage: ScrollView
    private lateinit var creditsPage: ScrollView
    private lateinit var homeTab: Button
    private lateinit var settingsTab: Button
    private lateinit var creditsTab: Button
    /**
     * True while a picked folder is imported; together with preparing, frameAssetBusy and a
     * running driver install it makes refresh disable actions that would start overlapping work.
     */
    private var selecting = false
    private var preparing = false
    private var frameAssetBusy = false
    /**
     * Non-null while the hardware notice is on screen, so another call to showHardwareNotice does
     * not stack a second dialog; the dialog's dismiss listener clears it.
     */
    private var hardwareNotice: AlertDialog? = null
    /**
     * Set by the background update check; its download link replaces the default releases page
     * behind the release button.
     */
    private var availableUpdate: ReleaseUpdates.Update? = null
    /**
     * Follows onResume and onPause so the hardware notice is shown only to a resumed activity.
     */
    private var resumed = false
    /**
     * Null until the background detection in onCreate finishes; Play, the driver hub and the
     * hardware notice all wait for it. A failed detection still yields a non-null blank value.
     */
    private var gpuInfo: GpuInfo? = null
    /**
     * Catalog tab last shown in the driver hub, where null is the installed-drivers tab; saved
     * across recreation and reopened by the hub button.
     */
    private var lastHubSource: DriverCatalog.Source? = null
    /**
     * Set only while the hub dialog is open; refreshDriverInstall invokes it so install progress
     * redraws the dialog.
     */
    private var hubUpdate: (() -> Unit)? = null
    /**
     * Fetched catalogs per source, kept for the activity's life so reopening the hub or switching
     * tabs reuses them until Refresh forces a new fetch.
     */
    private val catalogs = mutableMapOf<DriverCatalog.Source, List<DriverCatalog.Entry>>()
    /**
     * Read from the shared install status on each access, so it still reflects an install started
     * from the hub after the dialog has closed.
     */
    private val installingDriver: Boolean
        get() = DriverInstall.status?.running == true

    private lateinit var settings: PortSettings

    // Request codes for the permission prompt and the document pickers.
    private companion object {
        const val STORAGE = 1
        const val PICK_FOLDER = 2
        const val PICK_DRIVER = 3
        const val PICK_LOSSLESS = 4
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        settings = PortSettings(this)
        // Maps the saved enum name back to a source; an absent or unknown name gives null, which
        // means the installed tab.
        lastHubSource = state?.getString("hub_source")?.let { saved ->
            DriverCatalog.Source.entries.firstOrNull { it.name == saved }
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(PortStyle.background)
        }
        val pages = FrameLayout(this)
        // Zero height with weight 1 gives the pages all the space left above the tab bar.
        root.addView(pages, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        homePage = scrollPage(pages, buildHome())
        settingsPage = scrollPage(pages, buildSettings())
        creditsPage = scrollPage(pages, page().apply {
            addView(PortStyle.text(this@HomeActivity, getString(R.string.credits_tab), 31f, bold = true))
            card("port-author").apply {
                addView(PortStyle.text(this@HomeActivity, "GitHub · @port-author", 15f, PortStyle.muted))
                addView(PortStyle.text(this@HomeActivity, getString(R.string.project_about), 15f, PortStyle.muted))
                append(button(getString(R.string.project_github)) {
                    openLink("https://github.com/port-author/ElraVex-Android")
                })
            }.also { append(it) }
            card("Open source · Third-party credits").apply {
                // A missing or unreadable credits asset becomes an empty string, which skips the
                // link text and leaves only the button.
                val text = runCatching {
                    assets.open("licenses/CREDITS.md").bufferedReader().use { it.readText() }
                }.getOrDefault("")
                if (text.isNotBlank()) {
                    val links = SpannableStringBuilder()
                    // Matches markdown links whose target starts with https; group 1 is the
                    // visible label and group 2 the target.
                    val url = Regex("""\[([^\]]+)\]\((https://[^)]+)\)""")
                    text.lineSequence().forEach { raw ->
                        val line = raw.removePrefix("## ").removePrefix("# ")
                        var cursor = 0
                        url.findAll(line).forEach { match ->
                            links.append(line.substring(cursor, match.range.first))
                            val start = links.length
                            links.append(match.groupValues[1])
                            links.setSpan(URLSpan(match.groupValues[2]), start, links.length,
                                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            // range.last is inclusive, so the next plain text starts one character
                            // past it.
                            cursor = match.range.last + 1
                        }
                        links.append(line.substring(cursor)).append("\n")
                    }
                    addView(PortStyle.text(this@HomeActivity, "", 14f, PortStyle.muted).apply {
                        this.text = links
                        // LinkMovementMethod is what makes the URL spans react to taps.
                        movementMethod = LinkMovementMethod.getInstance()
                        setLinkTextColor(PortStyle.accent)
                    })
                }
                append(button("GitHub · CREDITS.md") {
                    openLink("https://github.com/port-author/ElraVex-Android/blob/main/" +
                            "elravex/native-android/CREDITS.md")
                })
            }.also { append(it) }
        })
        root.addView(LinearLayout(this).apply {
            setBackgroundColor(PortStyle.surface)
            setPadding(dp(12), dp(8), dp(12), dp(8))
            homeTab = button(getString(R.string.home_tab)) { showPage(homePage) }
            settingsTab = button(getString(R.string.settings_tab)) { showPage(settingsPage) }
            creditsTab = button(getString(R.string.credits_tab)) { showPage(creditsPage) }
            listOf(homeTab, settingsTab, creditsTab).forEach {
                // Zero width with equal weights splits the bar into three equal tabs.
                addView(it, LinearLayout.LayoutParams(0, dp(48), 1f).apply {
                    marginStart = dp(3)
                    marginEnd = dp(3)
                })
            }
        })
        setContentView(root)
        // Credits is checked before settings; with no saved state both are false and the home page
        // is shown.
        showPage(
            when {
                state?.getBoolean("credits_page") == true -> creditsPage
                state?.getBoolean("settings_page") == true -> settingsPage
                else -> homePage
            },
        )
        showControls(state?.getBoolean("controls_page") == true)
        checkForUpdates()
        // GPU detection runs off the UI thread; a thrown failure becomes a blank GpuInfo so the
        // screen still leaves the detecting state.
        Thread {
            val info = runCatching { GpuInfo.detect() }.getOrDefault(GpuInfo("", "", false))
            runOnUiThread {
                if (isDestroyed || isFinishing) return@runOnUiThread
                gpuInfo = info
                // refresh runs before the notice so Play and the hub buttons pick up the detected
                // GPU.
                refresh()
                showHardwareNotice()
            }
        }.start()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the visible page and sub-tab as visibility flags, which onCreate reads back to
        // restore them.
        outState.putString("hub_source", lastHubSource?.name)
        outState.putBoolean("settings_page", settingsPage.visibility == View.VISIBLE)
        outState.putBoolean("credits_page", creditsPage.visibility == View.VISIBLE)
        outState.putBoolean("controls_page", controls.visibility == View.VISIBLE)
        super.onSaveInstanceState(outState)
    }

    /**
     * All three pages are stacked in the same FrameLayout at full size; showPage keeps only one of
     * them visible.
     */
    private fun scrollPage(parent: FrameLayout, content: View): ScrollView =
        ScrollView(this).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            addView(content)
        }.also { parent.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }

    /**
     * Home page: a 190 dp banner card with the title drawn over RaceBanner, the Play button, the
     * game folder card and a release button hidden until an update is found.
     */
    private fun buildHome(): LinearLayout = page().also { home ->
        home.addView(FrameLayout(this).apply {
            background = PortStyle.panel(this@HomeActivity, PortStyle.raised, 25)
            // Clips the banner to the rounded outline of the panel background.
            clipToOutline = true
            addView(RaceBanner(this@HomeActivity), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(LinearLayout(this@HomeActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(22), dp(22), dp(22), dp(22))
                addView(PortStyle.text(this@HomeActivity, "ELRAVEX", 13f, bold = true).apply {
                    letterSpacing = 0.18f
                })
                addView(PortStyle.text(this@HomeActivity, "Carros 3", 40f, bold = true).apply {
                    typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC)
                })
            }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(190)).apply { bottomMargin = dp(18) })

        // The enabled state is decided by refresh, which requires a chosen folder and finished GPU
        // detection.
        play = button(getString(R.string.play), primary = true) { playGame() }
        home.addView(play, LinearLayout.LayoutParams(MATCH_PARENT, dp(58)).apply { bottomMargin = dp(18) })

        card(getString(R.string.game_folder)).also { folder ->
            status = PortStyle.text(this, "", 14f, PortStyle.muted)
            folder.addView(status)
            select = button(getString(R.string.pick_folder)) {
                // From Android 13 the folder picker needs no storage permission and opens at once.
                // Before that it opens only after read access is granted; otherwise the answer
                // arrives in onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED
                ) openPicker() else requestPermissions(
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    STORAGE,
                )
            }
            folder.append(select)
            home.addView(folder)
        }
        releaseButton = button(getString(R.string.releases)) {
            // Uses the update's download link once checkForUpdates has found one; before that the
            // button stays hidden.
            openLink(availableUpdate?.download ?: "https://github.com/port-author/ElraVex-Android/releases")
        }.apply { visibility = View.GONE }
        home.append(releaseButton)
    }

    private fun checkForUpdates() {
        // Without an installed version name there is nothing to compare, so the check is skipped.
        val installedVersion = packageManager.getPackageInfo(
            packageName,
            PackageManager.PackageInfoFlags.of(0),
        ).versionName ?: return
        Thread {
            // A thrown failure or a null result leaves the release button hidden.
            val update = runCatching { ReleaseUpdates.check(installedVersion) }.getOrNull()
                ?: return@Thread
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                availableUpdate = update
                releaseButton.text = getString(R.string.download_update, update.version)
                releaseButton.visibility = View.VISIBLE
            }
        }.start()
    }

    private fun openLink(url: String) {
        // When no app can open the link, startActivity throws and the failure becomes a short
        // toast.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { Toast.makeText(this, getString(R.string.no_browser), Toast.LENGTH_SHORT).show() }
    }

    /**
     * Settings page: a heading, the graphics/controls switcher, then both columns, of which
     * showControls keeps one visible.
     */
    private fun buildSettings(): LinearLayout = page().also { page ->
        page.addView(PortStyle.text(this, getString(R.string.settings_tab), 31f, bold = true))
        page.append(LinearLayout(this).apply {
            background = PortStyle.panel(this@HomeActivity, PortStyle.surface, 16)
            setPadding(dp(4), dp(4), dp(4), dp(4))
            graphicsTab = button(getString(R.string.graphics)) { showControls(false) }
            controlsTab = button(getString(R.string.controls)) { showControls(true) }
            addView(graphicsTab, LinearLayout.LayoutParams(0, dp(46), 1f).apply { marginEnd = dp(3) })
            addView(controlsTab, LinearLayout.LayoutParams(0, dp(46), 1f).apply { marginStart = dp(3) })
        })

        // Both columns are built once and stay in the layout; only their visibility changes.
        graphics = buildGraphics()
        controls = buildControls()
        page.append(graphics)
        page.append(controls)
    }

    /**
     * Graphics column with the performance, effects, frame generation and driver cards, followed
     * by the log panel.
     */
    private fun buildGraphics(): LinearLayout = column().also { page ->
        page.addView(PortStyle.text(this, getString(R.string.in_game_hint), 13f, PortStyle.muted))
        card(getString(R.string.graphics_performance)).also { graphics ->
            graphics.append(Switch(this).apply {
                text = getString(R.string.potato)
                setTextColor(PortStyle.text)
                minHeight = dp(48)
                isChecked = settings.liteMode
                setOnCheckedChangeListener { _, enabled -> settings.setLiteMode(enabled) }
            })
            graphics.append(PortStyle.text(this, getString(R.string.potato_detail), 13f, PortStyle.muted))
            // Internal resolution and the FPS limit use their own settings properties; the other
            // menus go through graphicsChoice with a string key and a default.
            menuChoice(
                graphics,
                getString(R.string.internal_resolution),
                listOf(
                    360 to "360p",
                    480 to "480p",
                    540 to "540p",
                    720 to "720p",
                    900 to "900p",
                    1080 to "1080p",
                    1440 to "1440p",
                ),
                { settings.resolution },
                { settings.resolution = it },
            )
            graphicsChoice(
                graphics,
                getString(R.string.output_resolution),
                "output",
                1080,
                listOf(
                    540 to "540p",
                    720 to "720p",
                    900 to "900p",
                    1080 to "1080p",
                    1440 to "1440p",
                ),
            )
            // The stored value is the list position, and position 0 shows the automatic label
            // instead of its ratio text.
            graphicsChoice(
                graphics,
                getString(R.string.aspect),
                "aspect",
                0,
                aspectRatios.mapIndexed { index, ratio ->
                    index to if (index == 0) getString(R.string.automatic) else ratio
                },
            )
            graphicsChoice(
                graphics,
                "Upscaler",
                "upscaler",
                0,
                listOf(
                    0 to getString(R.string.off),
                    1 to "FSR 3.1",
                    2 to "TAA",
                    3 to "GSR 2",
                    4 to "FSR 1",
                ),
            )
            // Menu order differs from numeric order, with value 5 listed second; saving uses each
            // pair's value rather than its menu position.
            graphicsChoice(
                graphics,
                getString(R.string.upscaler_quality),
                "preset",
                3,
                listOf(
                    0 to getString(R.string.native_resolution),
                    5 to getString(R.string.ultra_quality),
                    1 to getString(R.string.quality),
                    2 to getString(R.string.balanced),
                    3 to getString(R.string.performance),
                    4 to getString(R.string.ultra_performance),
                ),
            )
            // Stored as a whole percentage from 0 to 100, default 20.
            graphicsSlider(graphics, getString(R.string.sharpness), "sharpness", 0, 100, 20)
            menuChoice(
                graphics,
                getString(R.string.fps_limit),
                listOf(
                    30 to "30 FPS",
                    40 to "40 FPS",
                    45 to "45 FPS",
                    60 to "60 FPS",
                    0 to getString(R.string.fps_unlimited),
                ),
                { settings.fps },
                { settings.fps = it },
            )
            graphicsToggle(graphics, "VSync", "vsync", true)
            graphics.append(Switch(this).apply {
                text = getString(R.string.performance_hud)
                setTextColor(PortStyle.text)
                minHeight = dp(48)
                isChecked = settings.performanceHud
                setOnCheckedChangeListener { _, enabled -> settings.performanceHud = enabled }
            })
        }.also { page.append(it) }

        card(getString(R.string.effects)).also { effects ->
            graphicsToggle(effects, "Bloom", "bloom", true)
            graphicsToggle(effects, getString(R.string.dof), "dof", true)
            graphicsToggle(effects, getString(R.string.motion_blur), "motion_blur", true)
            graphicsToggle(effects, getString(R.string.shadows), "shadows", true)
            graphicsToggle(effects, getString(R.string.async_shaders), "async", true)
            graphicsChoice(
                effects,
                getString(R.string.texture_quality),
                "texture",
                0,
                listOf(
                    0 to getString(R.string.quality_high),
                    1 to getString(R.string.quality_medium),
                    2 to getString(R.string.quality_low),
                    3 to getString(R.string.quality_very_low),
                ),
            )
            // Texture filtering uses a row of buttons instead of a menu; value 0 is labelled as
            // the game's own default.
            choices(
                effects,
                getString(R.string.texture_filter),
                listOf(
                    0 to getString(R.string.game_default),
                    2 to "2×",
                    4 to "4×",
                    8 to "8×",
                    16 to "16×",
                ),
                { settings.filtering },
                { settings.filtering = it },
            )
        }.also { page.append(it) }

        card(getString(R.string.frame_generation)).also { frameGeneration ->
            graphicsChoice(
                frameGeneration,
                getString(R.string.method),
                "framegen",
                0,
                listOf(
                    0 to getString(R.string.off),
                    1 to "FSR 3.1 · 2×",
                    2 to "Piston Frame · 2×",
                    3 to "Piston Frame · 3×",
                    4 to "Piston Frame · 4×",
                    5 to getString(R.string.blend),
                ),
            )
            graphicsChoice(
                frameGeneration,
                getString(R.string.frame_model),
                "fg_model",
                0,
                listOf(0 to "Lossless Scaling", 1 to "MAKO-FG experimental"),
            )
            // Range 25 to 100 with default 75; the bar itself runs 0 to 75 and graphicsSlider adds
            // the offset back.
            graphicsSlider(frameGeneration, getString(R.string.frame_motion), "fg_flow", 25, 100, 75)
            graphicsToggle(frameGeneration, getString(R.string.performance_mode), "fg_fast", true)
            graphicsToggle(frameGeneration, getString(R.string.half_precision), "fg_fp16", true)
            // Status line for the two frame-generation assets; refresh rewrites it and
            // frameAssetTask may replace it with an error.
            frameAssets = PortStyle.text(this, "", 13f, PortStyle.muted)
                .also { frameGeneration.append(it) }
            // The picked file returns in onActivityResult under PICK_LOSSLESS.
            importLossless = button(getString(R.string.import_lossless)) {
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }, PICK_LOSSLESS)
            }.also { frameGeneration.append(it) }
            // Shows the licence text first; the install starts only from the positive button,
            // through frameAssetTask.
            downloadMako = button(getString(R.string.download_mako)) {
                AlertDialog.Builder(this)
                    .setTitle("MAKO-FG de Alex Martin")
                    .setMessage(getString(R.string.mako_license))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.download)) { _, _ ->
                        frameAssetTask { FrameGenAssets.installMako(graphicsProfile()) }
                    }
                    .show()
            }.also { frameGeneration.append(it) }
        }.also { page.append(it) }

        card(getString(R.string.driver_hub)).also { driver ->
            settingsGpu = PortStyle.text(this, "", 14f, PortStyle.muted).also(driver::addView)
            driverStatus = PortStyle.text(this, "", 14f, PortStyle.muted).also(driver::addView)
            // Hidden until a driver kind is detected; the picked file is installed from
            // onActivityResult under PICK_DRIVER.
            importDriver = button(getString(R.string.import_driver)) {
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }, PICK_DRIVER)
            }.also { driver.append(it) }
            // Opens the hub on the tab used last, or on the installed tab when none is remembered.
            openHub = button(getString(R.string.open_hub), primary = true) {
                showDriverHub(lastHubSource)
            }.also { driver.append(it) }
        }.also { page.append(it) }
        // Shows the tail of the game log; refresh hides it while the log is empty.
        diagnostics = PortStyle.text(this, "", 12f, PortStyle.muted).apply {
            typeface = Typeface.MONOSPACE
            setTextIsSelectable(true)
            setPadding(dp(14), dp(14), dp(14), dp(14))
            background = PortStyle.panel(this@HomeActivity, PortStyle.surface, 18, PortStyle.border)
        }.also { page.append(it) }
    }

    /**
     * Controls column: the touch toggle, the opacity row and a button opening the fullscreen
     * layout editor.
     */
    private fun buildControls(): LinearLayout = column().also { page ->
        card(getString(R.string.race_controls)).also { card ->
            card.addView(Switch(this).apply {
                text = getString(R.string.touch_controls)
                setTextColor(PortStyle.text)
                isChecked = settings.touch
                minHeight = dp(48)
                setOnCheckedChangeListener { _, enabled -> settings.touch = enabled }
            })
            choices(
                card,
                getString(R.string.opacity),
                listOf(55 to "55%", 70 to "70%", 85 to "85%", 100 to "100%"),
                { settings.opacity },
                { settings.opacity = it },
            )
            card.append(button(getString(R.string.edit_fullscreen)) {
                startActivity(Intent(this, TouchLayoutActivity::class.java))
            })
        }.also(page::addView)
    }

    /**
     * Pairs each page with its tab by list position and compares pages by identity, so only the
     * page passed in stays visible and its tab alone is marked.
     */
    private fun showPage(active: ScrollView) {
        listOf(homePage, settingsPage, creditsPage).zip(listOf(homeTab, settingsTab, creditsTab))
            .forEach { (page, tab) ->
                val selected = page === active
                page.visibility = if (selected) View.VISIBLE else View.GONE
                tab.mark(selected)
            }
    }

    /**
     * true shows the controls column and hides graphics, and false does the reverse; both sub-tab
     * buttons are marked to match.
     */
    private fun showControls(visible: Boolean) {
        graphics.visibility = if (visible) View.GONE else View.VISIBLE
        controls.visibility = if (visible) View.VISIBLE else View.GONE
        graphicsTab.mark(!visible)
        controlsTab.mark(visible)
    }

    private fun page() = column().apply {
        setPadding(dp(20), dp(18), dp(20), dp(24))
    }

    private fun column() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
    }

    /**
     * Padded rounded panel with a bold title; used for settings cards, hub entries and dialog
     * bodies alike.
     */
    private fun card(title: String) = column().apply {
        setPadding(dp(16), dp(16), dp(16), dp(16))
        background = PortStyle.panel(this@HomeActivity, PortStyle.surface, 19, PortStyle.border)
        addView(
            PortStyle.text(this@HomeActivity, title, 19f, bold = true),
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) },
        )
    }

    /**
     * Adds a full-width child with a 10 dp gap above it, the spacing used between most settings
     * rows.
     */
    private fun LinearLayout.append(child: View) {
        addView(child, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
    }

    private fun button(
        label: String,
        primary: Boolean = false,
        click: () -> Unit,
    ) = Button(this).apply {
        text = label
        textSize = if (primary) 18f else 14f
        isAllCaps = false
        setTextColor(PortStyle.text)
        minHeight = dp(48)
        // Sets both the TextView and the View minimum sizes, since the view honours the larger of
        // each pair.
        minimumHeight = dp(48)
        minWidth = 0
        minimumWidth = 0
        setPadding(dp(5), 0, dp(5), 0)
        // Removing the state list animator drops the default pressed elevation animation of
        // platform buttons.
        stateListAnimator = null
        // Primary buttons get the red fill and no border; the others get the raised fill with a
        // border.
        background = PortStyle.action(
            this@HomeActivity,
            if (primary) PortStyle.red else PortStyle.raised,
            13,
            if (primary) 0 else PortStyle.border,
        )
        setOnClickListener { click() }
    }

    /**
     * Styles a button as selected or not; page tabs, sub-tabs, option rows, hub tabs and selected
     * driver buttons all use it.
     */
    private fun Button.mark(selected: Boolean) {
        isSelected = selected
        setTextColor(if (selected) PortStyle.text else PortStyle.muted)
        background = PortStyle.action(
            this@HomeActivity,
            if (selected) 0xFF79283A.toInt() else PortStyle.surface,
            12,
            if (selected) PortStyle.accent else 0,
        )
    }

    /**
     * Row of equal-width buttons for a small integer setting, read through selected() and written
     * through onSelect.
     */
    private fun choices(
        parent: LinearLayout,
        title: String,
        options: List<Pair<Int, String>>,
        selected: () -> Int,
        onSelect: (Int) -> Unit,
    ) {
        parent.append(PortStyle.text(this, title, 13f, PortStyle.muted, true))
        val row = LinearLayout(this)
        // Buttons are added to the row in option order, so in the click handler each child
        // position equals its option index.
        val buttons = options.mapIndexed { index, (value, label) ->
            button(label) {
                // After saving, every button is re-marked from selected() read back, so the
                // highlight shows what the setting holds rather than only what was tapped.
                onSelect(value)
                options.indices.forEach { position ->
                    val option = row.getChildAt(position) as Button
                    option.mark(options[position].first == selected())
                }
            }.also { option ->
                row.addView(option, LinearLayout.LayoutParams(0, dp(48), 1f).apply {
                    if (index > 0) marginStart = dp(4)
                })
            }
        }
        // If the stored value matches no option, no button starts marked.
        buttons.forEachIndexed { index, option ->
            option.mark(options[index].first == selected())
        }
        parent.append(row)
    }

    /**
     * A single button whose label shows the current choice; tapping it opens a single-choice
     * dialog.
     */
    private fun menuChoice(
        parent: LinearLayout,
        title: String,
        options: List<Pair<Int, String>>,
        selected: () -> Int,
        save: (Int) -> Unit,
    ) {
        // Falls back to the first option's label when the stored value is not listed; a stored
        // resolution of 600 would read as 360p.
        fun label() = "$title · ${options.firstOrNull { it.first == selected() }?.second ?: options.first().second}"
        // lateinit because the click lambda rewrites the button's own text after a choice.
        lateinit var control: Button
        control = button(label()) {
            val labels = options.map { it.second }.toTypedArray()
            // indexOfFirst gives -1 for an unlisted value, which leaves no item checked in the
            // dialog.
            val current = options.indexOfFirst { it.first == selected() }
            AlertDialog.Builder(this)
                .setTitle(title)
                .setSingleChoiceItems(labels, current) { dialog, position ->
                    save(options[position].first)
                    control.text = label()
                    dialog.dismiss()
                }
                .setNegativeButton(getString(R.string.close), null)
                .show()
        }
        parent.append(control)
    }

    /**
     * Binds a menu to an integer setting stored under key, read with the given default.
     */
    private fun graphicsChoice(
        parent: LinearLayout,
        title: String,
        key: String,
        default: Int,
        options: List<Pair<Int, String>>,
    ) = menuChoice(
        parent,
        title,
        options,
        { settings.choice(key, default) },
        { settings.setChoice(key, it) },
    )

    /**
     * Switch bound to a boolean setting under key, saved on every change.
     */
    private fun graphicsToggle(
        parent: LinearLayout,
        title: String,
        key: String,
        default: Boolean,
    ) = parent.append(Switch(this).apply {
        text = title
        setTextColor(PortStyle.text)
        minHeight = dp(42)
        isChecked = settings.toggle(key, default)
        setOnCheckedChangeListener { _, enabled -> settings.setToggle(key, enabled) }
    })

    /**
     * Percentage slider for an integer setting between min and max.
     */
    private fun graphicsSlider(
        parent: LinearLayout,
        title: String,
        key: String,
        min: Int,
        max: Int,
        default: Int,
    ) {
        val current = settings.choice(key, default)
        val label = PortStyle.text(
            this,
            "$title · $current%",
            14f,
            PortStyle.muted,
        ).also { parent.append(it) }
        // The bar works in offsets from min: for fg_flow, 25 to 100 with 75 stored, max is 75 and
        // progress 50.
        parent.append(SeekBar(this).apply {
            this.max = max - min
            progress = current - min
            contentDescription = title
            // The listener is attached after the initial progress, so building the slider writes
            // nothing back; every later change, each drag step included, saves at once.
            setOnSeekBarChangeListener(
                object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar?,
                        value: Int,
                        fromUser: Boolean,
                    ) {
                        // Adds min back; dragging fg_flow to the far left shows and saves 25%.
                        label.text = "$title · ${value + min}%"
                        settings.setChoice(key, value + min)
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
                    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
                },
            )
        })
    }

    /**
     * Directory under the app's files passed to the frame-generation asset checks and installers.
     */
    private fun graphicsProfile(): File = File(filesDir, "elravex")

    /**
     * Runs an asset import or install off the UI thread with frameAssetBusy set, which makes
     * refresh disable the other actions meanwhile.
     */
    private fun frameAssetTask(work: () -> Unit) {
        frameAssetBusy = true
        refresh()
        Thread {
            val result = runCatching(work)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                frameAssetBusy = false
                refresh()
                // The error is written after refresh, since refresh rewrites frameAssets and would
                // otherwise replace the message.
                result.exceptionOrNull()?.let {
                    frameAssets.text = it.message ?: "Falha ao instalar o modelo."
                }
            }
        }.start()
    }

    private fun playGame() {
        // Does nothing when no folder is chosen; refresh keeps Play disabled in that case.
        val folder = PistonSource.current(filesDir) ?: return
        val launch = gameIntent().putExtra("folder", folder.path)
        // Read now on the UI thread, before the background preparation starts.
        val resolution = settings.launchResolution
        val generation = settings.launchFrameGeneration
        // Methods 2 to 4 of the frame generation menu need a model: fg_model 1 checks the
        // downloaded model, any other value the imported library file; if it is missing, a dialog
        // explains and the launch stops.
        if (generation in 2..4) {
            val mako = settings.choice("fg_model", 0) == 1
            val missing = if (mako) !FrameGenAssets.makoInstalled(graphicsProfile())
            else !FrameGenAssets.lossless(graphicsProfile()).isFile
            if (missing) {
                card("Piston Frame").also { dialog ->
                    dialog.addView(PortStyle.text(
                        this,
                        getString(if (mako) R.string.missing_model_mako else R.string.missing_model_dll),
                        15f,
                        PortStyle.muted,
                    ))
                }.also { panelDialog(it).show() }
                return
            }
        }
        // Disables actions and switches the status line to the starting text until preparation
        // ends.
        preparing = true
        refresh()
        Thread {
            val image = runCatching {
                NativeBoot.prepare(applicationContext, folder, resolution)
            }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                preparing = false
                refresh()
                // On success the prepared value goes to the game activity as the image extra; on
                // failure the message goes to the status line, after refresh so it is not
                // overwritten.
                image.getOrNull()?.let { startActivity(launch.putExtra("image", it)) }
                image.exceptionOrNull()?.let {
                    status.text = it.message ?: "Falha ao preparar a imagem do jogo."
                }
            }
        }.start()
    }

    override fun onStart() {
        super.onStart()
        // Listens for install status changes only while started; onStop removes the callback so a
        // stopped activity is not updated.
        DriverInstall.onChange = ::refreshDriverInstall
        // Catches up with any change that happened while the activity was stopped.
        refreshDriverInstall()
    }

    override fun onStop() {
        DriverInstall.onChange = null
        super.onStop()
    }

    /**
     * Updates the main screen and, if the hub dialog is open, the dialog too.
     */
    private fun refreshDriverInstall() {
        refresh()
        hubUpdate?.invoke()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        refresh()
        showHardwareNotice()
        Entry.onHomeResumed(this)
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    /**
     * Regaining focus gives the notice another chance to appear, for instance after another window
     * closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) showHardwareNotice()
    }

    /**
     * Non-manual calls need finished detection, no earlier acknowledgement, a resumed activity and
     * no notice already open; onCreate, onResume and focus changes all call it, and the first call
     * that passes shows the dialog.
     */
    private fun showHardwareNotice(manual: Boolean = false) {
        val detected = gpuInfo ?: return
        if (!manual && settings.hardwareNoticeAcknowledged) return
        if (!resumed || isFinishing || isDestroyed || hardwareNotice != null) return
        val kinds = DriverCatalog.sourcesFor(detected)
        val panel = card(
            getString(
                if (detected.stockReady) R.string.vulkan_available
                else R.string.vulkan_compatibility,
            ),
        ).apply {
            val kind = detected.driverKind
            // PanVK counts as optional when that kind has no custom driver selected; the extra
            // hint is added only if the stock driver works and a catalog source exists.
            val panvkOptional = kind == DriverKind.PANVK &&
                VulkanDriver.selected(this@HomeActivity, kind) == null
            addView(PortStyle.text(
                this@HomeActivity,
                detected.summary(this@HomeActivity) +
                    if (panvkOptional && detected.stockReady && kinds.isNotEmpty())
                        "\n${getString(R.string.panvk_optional)}" else "",
                15f,
                PortStyle.muted,
            ))
        }
        val dialog = panelDialog(panel)
        hardwareNotice = dialog
        // Clearing the field on dismiss lets a later notice be shown.
        dialog.setOnDismissListener { hardwareNotice = null }
        dialog.setOnCancelListener { if (!manual) settings.hardwareNoticeAcknowledged = true }
        val kind = detected.driverKind
        val panvkOptional = kind == DriverKind.PANVK &&
            VulkanDriver.selected(this, kind) == null
        // The hub shortcut appears for a known kind with catalog sources when the stock driver is
        // not ready or PanVK is optional, and it opens the first source.
        if (kind != null && kinds.isNotEmpty() && (panvkOptional || !detected.stockReady)) {
            panel.append(button(getString(R.string.open_kind_hub, kind.label), primary = true) {
                settings.hardwareNoticeAcknowledged = true
                dialog.dismiss()
                showDriverHub(kinds.first())
            })
        }
        // Drawn as primary when there are no sources, or when the stock driver is ready and PanVK
        // is not optional.
        panel.append(button(
            getString(R.string.understood),
            primary = kinds.isEmpty() || detected.stockReady && !panvkOptional,
        ) {
            settings.hardwareNoticeAcknowledged = true
            dialog.dismiss()
        })
        dialog.show()
        // Marked acknowledged as soon as it is shown, so later non-manual calls return early
        // however the dialog is closed.
        if (!manual) settings.hardwareNoticeAcknowledged = true
    }

    /**
     * A transparent window background leaves the card's own rounded panel as the dialog's visible
     * frame.
     */
    private fun panelDialog(content: View) = AlertDialog.Builder(this)
        .setView(content)
        .create()
        .apply { window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) }

    private fun refresh() {
        val folder = PistonSource.current(filesDir)
        // Interactive only when no folder import, boot preparation, driver install or asset job is
        // running.
        val interactive = !selecting && !preparing && !installingDriver && !frameAssetBusy
        val detectedKind = gpuInfo?.driverKind
        val driver = VulkanDriver.selected(this, detectedKind)
        val installed = VulkanDriver.list(this, detectedKind)
        settingsGpu.text = gpuInfo?.summary(this) ?: getString(R.string.gpu_detecting)
        select.isEnabled = interactive
        // Play also needs a chosen folder and finished GPU detection; a disabled Play is dimmed to
        // 60% opacity.
        play.isEnabled = interactive && folder != null && gpuInfo != null
        play.alpha = if (play.isEnabled) 1f else 0.6f
        importDriver.visibility = if (detectedKind == null) View.GONE else View.VISIBLE
        importDriver.text = getString(R.string.import_kind, detectedKind?.label.orEmpty())
        importDriver.isEnabled = interactive && detectedKind != null
        openHub.text = detectedKind?.let { getString(R.string.open_kind_hub, it.label) }
            ?: getString(R.string.open_hub)
        // Unlike the other actions, the hub stays enabled during a driver install so its progress
        // can be watched.
        openHub.isEnabled = gpuInfo != null && (interactive || installingDriver)
        importLossless.isEnabled = interactive
        // Offered only until the model is installed.
        downloadMako.isEnabled = interactive && !FrameGenAssets.makoInstalled(graphicsProfile())
        frameAssets.text = if (frameAssetBusy) getString(R.string.installing_framegen)
        else buildString {
            append("Lossless.dll · ").append(getString(
                if (FrameGenAssets.lossless(graphicsProfile()).isFile) R.string.imported
                else R.string.pending,
            ))
            append("\nMAKO-FG · ").append(getString(
                if (FrameGenAssets.makoInstalled(graphicsProfile())) R.string.installed
                else R.string.pending,
            ))
        }
        // With no selection, or a selected id not among the installed drivers, the stock driver
        // name is shown.
        val selectedName = installed.firstOrNull { it.id == driver }?.name
            ?: getString(R.string.stock_driver)
        // The install status message, when there is one, becomes a second line.
        driverStatus.text = listOfNotNull(
            getString(R.string.driver_selected, selectedName),
            DriverInstall.status?.message,
        ).joinToString("\n")
        // Busy states win over folder state: preparing first, then selecting, then the folder
        // hint, otherwise the fixed label followed by the folder name.
        status.text = when {
            preparing -> getString(R.string.starting_game)
            selecting -> getString(R.string.checking_folder)
            folder == null -> getString(R.string.folder_help)
            else -> "CUSA07027 v01.00 · ${folder.name}"
        }
        val log = readLog(GameActivity.logFile(this))
        diagnostics.text = log
        diagnostics.visibility = if (log.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Returns up to the last 8 KiB of the log, trimmed: a 20,000-byte file seeks to 11,808 and
     * reads 8,192 bytes, a 3,000-byte file is read from 0, and a missing or unreadable file gives
     * an empty string.
     */
    private fun readLog(file: File): String = runCatching {
        RandomAccessFile(file, "r").use { log ->
            val bytes = minOf(log.length(), 8 * 1024L).toInt()
            log.seek(log.length() - bytes)
            ByteArray(bytes).also(log::readFully).decodeToString().trim()
        }
    }.getOrDefault("")

    private fun showDriverHub(
        preferredSource: DriverCatalog.Source?,
    ) {
        // Needs detected GPU info; before detection finishes the call does nothing.
        val detected = gpuInfo ?: return
        val kind = detected.driverKind
        val panel = card(
            kind?.let { getString(R.string.kind_hub, it.label) } ?: getString(R.string.driver_hub),
        ).apply { addView(PortStyle.text(this@HomeActivity, detected.displayName(this@HomeActivity), 14f, PortStyle.muted)) }
        val tabs = column().also { panel.append(it) }
        val buttons = mutableListOf<Button>()
        // Local state shared by the nested show function, the tab buttons and hubUpdate for as
        // long as this dialog lives.
        var activeSource: DriverCatalog.Source? = null
        var lastStatus: DriverInstall.Status? = DriverInstall.status
        // Sources with a fetch in flight, so repeated clicks start no second thread for the same
        // source.
        val loading = mutableSetOf<DriverCatalog.Source>()
        val installState = PortStyle.text(this, "", 14f, PortStyle.muted).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            maxLines = 4
            ellipsize = TextUtils.TruncateAt.END
        }.also { panel.append(it) }
        val results = column()
        val resultsScroll = ScrollView(this@HomeActivity).apply {
            addView(results)
            isFillViewport = true
        }
        // Results height in dp is the screen height minus 365, clamped to 125–420: 800 dp gives
        // 420, 640 gives 275 and 400 gives 125.
        val resultsHeight = resources.configuration.screenHeightDp
            .minus(365)
            .coerceIn(125, 420)
        panel.addView(resultsScroll, LinearLayout.LayoutParams(MATCH_PARENT, dp(resultsHeight)).apply {
            topMargin = dp(12)
        })
        val dialog = panelDialog(panel)
        // The leading null is the installed tab and catalog sources follow in order, so each tab
        // button's index equals its source index.
        val sources = listOf<DriverCatalog.Source?>(null) + DriverCatalog.sourcesFor(detected)
        // Its real click handler is set once show is defined.
        val refresh = button(getString(R.string.refresh)) { }

        fun show(source: DriverCatalog.Source?, force: Boolean, keepScroll: Boolean = false) {
            activeSource = source
            lastHubSource = source
            // The scroll position is taken before the results are cleared; it is restored only on
            // the cached path.
            val scrollY = if (keepScroll) resultsScroll.scrollY else 0
            buttons.forEachIndexed { index, button -> button.mark(sources[index] == source) }
            results.removeAllViews()
            resultsScroll.scrollTo(0, 0)
            // Refresh applies only to catalog tabs, never to the installed tab, and not during an
            // install.
            refresh.isEnabled = source != null && !installingDriver
            if (source == null) {
                // The stock driver entry uses the empty id, which selectDriver turns into null.
                addDriver(kind, results, "", getString(R.string.stock_driver),
                    getString(R.string.android_driver), getString(R.string.activate)) {
                    selectDriver(kind, dialog, "")
                }
                VulkanDriver.list(this@HomeActivity, kind).forEach { entry ->
                    addDriver(kind, results, entry.id, entry.name,
                        getString(R.string.driver_installed, kind?.label.orEmpty()),
                        getString(R.string.activate)) { selectDriver(kind, dialog, entry.id) }
                }
                // Only the installed tab exists when the GPU has no catalog sources.
                if (sources.size == 1) {
                    showMessage(results, getString(R.string.no_catalog))
                }
                return
            }
            // force skips the cache, as the Refresh button does.
            val cached = if (force) null else catalogs[source]
            if (cached != null) {
                displayEntries(results, kind, dialog, cached)
                // Restored after layout through post, and only if the user has not switched tabs
                // in the meantime.
                if (scrollY > 0) resultsScroll.post {
                    if (activeSource == source) resultsScroll.scrollTo(0, scrollY)
                }
                return
            }
            refresh.isEnabled = false
            showMessage(results, getString(R.string.loading_catalog, source.label))
            // The loading message is shown on every request, but only the first starts a fetch; a
            // repeat click waits for that one.
            if (!loading.add(source)) return
            Thread {
                val result = runCatching { DriverCatalog.fetch(source, detected) }
                runOnUiThread {
                    loading.remove(source)
                    // A successful result is cached even when it can no longer be shown, so a
                    // later visit uses it.
                    result.onSuccess { catalogs[source] = it }
                    // Draws nothing if the activity or dialog closed, or another tab became
                    // active, while the fetch ran.
                    if (isDestroyed || isFinishing || !dialog.isShowing || activeSource != source) {
                        return@runOnUiThread
                    }
                    refresh.isEnabled = !installingDriver
                    result.onSuccess { displayEntries(results, kind, dialog, it) }
                    result.exceptionOrNull()?.let {
                        results.removeAllViews()
                        showMessage(
                            results,
                            getString(R.string.catalog_failed, source.label, it.message ?: ""),
                        )
                    }
                }
            }.start()
        }

        // Tabs are laid out two per row; an odd last tab takes the whole row because of its
        // weight.
        sources.chunked(2).forEach { pair ->
            tabs.append(LinearLayout(this@HomeActivity).apply {
                pair.forEachIndexed { index, source ->
                    val label = source?.label ?: getString(R.string.installed_title)
                    // Tab switches are ignored while an install runs.
                    button(label) { if (!installingDriver) show(source, force = false) }.also {
                        buttons += it
                        addView(it, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                            if (index == 1) marginStart = dp(6)
                        })
                    }
                }
            })
        }
        refresh.setOnClickListener {
            if (!installingDriver) show(activeSource, force = true)
        }
        panel.append(LinearLayout(this@HomeActivity).apply {
            addView(refresh, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dp(6) })
            addView(button(getString(R.string.close)) { dialog.dismiss() },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        })
        // Shows the install status, red when failed, and disables the tabs during an install; it
        // redraws the active tab, keeping scroll, when the running state differs from the last one
        // seen or the status was cleared, so download and installed marks update.
        hubUpdate = {
            val current = DriverInstall.status
            installState.text = current?.message.orEmpty()
            installState.visibility = if (current == null) View.GONE else View.VISIBLE
            installState.setTextColor(if (current?.failed == true) PortStyle.accent else PortStyle.muted)
            val redraw = lastStatus?.running == true != installingDriver ||
                (lastStatus != null && current == null)
            lastStatus = current
            buttons.forEach { it.isEnabled = !installingDriver }
            if (redraw) show(activeSource, force = false, keepScroll = true)
        }
        // After dismissal refreshDriverInstall no longer touches this dialog.
        dialog.setOnDismissListener { hubUpdate = null }
        dialog.show()
        // A remembered source not offered for this GPU falls back to the installed tab.
        show(preferredSource?.takeIf { it in sources }, force = false)
        // The first call fills installState from the current status.
        hubUpdate?.invoke()
    }

    private fun showMessage(results: LinearLayout, message: String) {
        results.append(PortStyle.text(this, message, 14f, PortStyle.muted))
    }

    /**
     * A blank id selects the stock driver by storing null; with no detected kind nothing is
     * selected, but the install result is still cleared, the screen refreshed and the dialog
     * closed.
     */
    private fun selectDriver(
        kind: DriverKind?,
        dialog: AlertDialog,
        id: String,
    ) {
        kind?.let {
            VulkanDriver.select(this, it, id.ifBlank { null })
        }
        DriverInstall.clearResult()
        refreshDriverInstall()
        dialog.dismiss()
    }

    private fun addDriver(
        kind: DriverKind?,
        results: LinearLayout,
        id: String,
        name: String,
        detail: String,
        buttonText: String,
        action: () -> Unit,
    ) {
        // The entry matching the selected id, or the stock entry with the empty id when none is
        // selected, shows the selected label and is disabled.
        results.append(card(name).apply {
            addView(PortStyle.text(this@HomeActivity, detail, 13f, PortStyle.muted))
            val selectedId = VulkanDriver.selected(this@HomeActivity, kind).orEmpty()
            val selected = id == selectedId
            // Download actions use the primary style; activation does not.
            append(button(
                if (selected) getString(R.string.selected) else buttonText,
                primary = !selected && buttonText == getString(R.string.download),
            ) { if (!installingDriver) action() }.apply {
                // Every button is disabled during an install, and the click handler checks again
                // before acting.
                isEnabled = !selected && !installingDriver
                if (selected) mark(true)
            })
        })
    }

    private fun displayEntries(
        results: LinearLayout,
        kind: DriverKind?,
        dialog: AlertDialog,
        entries: List<DriverCatalog.Entry>,
    ) {
        // Replaces whatever the tab showed before, including the loading message.
        results.removeAllViews()
        if (entries.isEmpty()) showMessage(results, getString(R.string.no_drivers))
        val installed = VulkanDriver.list(this, kind).map { it.id }.toSet()
        entries.forEach { entry ->
            val size = String.format("%.1f MiB", entry.size / 1_048_576.0)
            val present = entry.id in installed
            addDriver(
                kind,
                results,
                entry.id,
                entry.name,
                "${entry.source} · $size${if (present) " · Instalado" else ""}",
                getString(if (present) R.string.activate else R.string.download),
            ) {
                // Installed entries are only activated; the others start a shared install job with
                // the application context, and its progress reaches the screen through
                // DriverInstall.onChange.
                if (present) selectDriver(kind, dialog, entry.id)
                else {
                    val appContext = applicationContext
                    DriverInstall.start(
                        entry.name,
                        getString(R.string.download_driver, entry.name),
                    ) { DriverCatalog.install(appContext, entry, it) }
                }
            }
        }
    }

    /**
     * Game options come from PortSettings; the driver kind name and selected driver id are added
     * and can be null when detection failed or no custom driver is selected.
     */
    private fun gameIntent(): Intent =
        settings.applyTo(Intent(this, GameActivity::class.java)).run {
            val detectedKind = gpuInfo?.driverKind
            putExtra("driver_kind", detectedKind?.name)
            putExtra("driver_id", VulkanDriver.selected(this@HomeActivity, detectedKind))
        }

    private fun openPicker() {
        // Tree picker; the chosen folder returns in onActivityResult under PICK_FOLDER.
        startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != STORAGE) return
        // An empty grant array, as when the prompt is interrupted, counts as denied.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) openPicker()
        else status.text = "Permita a leitura do armazenamento para abrir a pasta original."
    }

    @Deprecated("The app uses the platform folder picker.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A missing uri returns first; after that, results are dropped unless the result is OK and
        // no folder, boot or driver job is running.
        val uri = data?.data ?: return
        if (resultCode != RESULT_OK || selecting || preparing || installingDriver) return
        when (requestCode) {
            PICK_LOSSLESS -> frameAssetTask {
                FrameGenAssets.importDll(applicationContext, graphicsProfile(), uri)
            }
            PICK_DRIVER -> {
                val appContext = applicationContext
                // Without a detected kind the picked driver file is ignored.
                val kind = gpuInfo?.driverKind ?: return
                DriverInstall.start("${kind.label} importado", "Importando driver…") {
                    VulkanDriver.install(appContext, kind, uri)
                }
            }
            PICK_FOLDER -> {
                // selecting disables actions until the folder import finishes; an error reaches
                // the status line after refresh so it is not overwritten.
                selecting = true
                refresh()
                Thread {
                    val selected = runCatching {
                        PistonSource.selectFolder(applicationContext, uri)
                    }
                    runOnUiThread {
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        selecting = false
                        refresh()
                        selected.exceptionOrNull()?.let {
                            status.text = it.message ?: "Falha ao abrir a pasta."
                        }
                    }
                }.start()
            }
        }
    }
}

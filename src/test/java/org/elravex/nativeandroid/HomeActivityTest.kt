/*
 * Checks HomeActivity under Robolectric: tab and page switching, credits links and state kept
 * across recreation. It also covers the Play path from the saved settings to the GameActivity
 * intent and the written elravex.ini, and file and folder pickers answered with synthetic results.
 * The rest cover the diagnostics log tail, the GPU notice with GpuInfo name parsing, and the
 * once-per-process toast. Each test starts with no GPU reported and sets one where the path
 * depends on it, and settle() runs background work before results are read.
 */
package org.elravex.nativeandroid

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.text.Spanned
import android.text.style.URLSpan
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.lorvolin.elravex.Entry
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    /**
     * Clearing the renderer before every test keeps a GPU set by an earlier test from leaking in
     * through the system property.
     */
    @Before
    fun noGpu() = gpu(null)

    @Test
    fun startsOnHomeAndTabsSwitchPages() {
        val home = launchHome().get()
        assertTrue(home.root.views().any { it is RaceBanner } && home.root.has("Carros 3"))
        // With no saved game folder, Play is disabled and the folder help text is shown.
        assertFalse(home.root.button(home.getString(R.string.play)).isEnabled)
        assertTrue(home.root.has(home.getString(R.string.folder_help)))
        home.root.button(home.getString(R.string.settings_tab)).performClick()
        assertTrue(home.root.has(home.getString(R.string.graphics_performance)))
        assertFalse(home.root.has("Carros 3"))
        home.root.button(home.getString(R.string.credits_tab)).performClick()
        // Each tab replaces the page: the settings page hides the home text, and the credits page
        // hides the settings section.
        assertTrue(home.root.has("port-author") && !home.root.has(home.getString(R.string.graphics_performance)))
        home.root.button(home.getString(R.string.home_tab)).performClick()
        assertTrue(home.root.has("Carros 3"))
    }

    @Test
    fun creditsShowLinksAndOpenTheProjectPage() {
        val home = launchHome().get()
        val credits = home.root.views().filterIsInstance<TextView>().first { it.text.contains("Mesa Turnip") }
        val links = (credits.text as Spanned).getSpans(0, credits.text.length, URLSpan::class.java)
        // The credits text carries five URLSpans, the first pointing at the SDL site. No Markdown
        // link or heading syntax may remain visible.
        assertEquals(5, links.size)
        assertEquals("https://www.libsdl.org/", links[0].url)
        assertFalse(credits.text.contains("](") || credits.text.contains("# "))
        home.root.button(home.getString(R.string.project_github)).performClick()
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://github.com/port-author/ElraVex-Android", opened.dataString)
        // With checkActivities on, Robolectric makes startActivity fail when no registered
        // activity handles the intent. The second tap therefore takes the no-browser path and
        // shows the toast.
        shadowOf(home.application).checkActivities(true)
        home.root.button(home.getString(R.string.project_github)).performClick()
        assertEquals(home.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun recreationKeepsPageSettingsTabAndHubSource() {
        gpu("Adreno (TM) 730")
        val controller = launchHome()
        var home = controller.get()
        home.root.button(home.getString(R.string.settings_tab)).performClick()
        // Opens the controls sub-page of settings and picks a source in the Turnip hub; recreation
        // must restore all of this.
        home.root.button(home.getString(R.string.controls)).performClick()
        home.root.button(home.getString(R.string.open_kind_hub, "Turnip")).performClick()
        latestDialog.root.button("MapleRidge Turnip").performClick()
        latestDialog.dismiss()
        controller.recreate()
        settle()
        home = controller.get()
        assertTrue(home.root.has(home.getString(R.string.race_controls)))
        assertFalse(home.root.has(home.getString(R.string.graphics_performance)) || home.root.has("Carros 3"))
        home.root.button(home.getString(R.string.open_kind_hub, "Turnip")).performClick()
        assertTrue(latestDialog.root.button("MapleRidge Turnip").isSelected)
        // After recreation the chosen source button is selected and the installed-drivers button
        // is not.
        assertFalse(latestDialog.root.button(home.getString(R.string.installed_title)).isSelected)
    }

    @Test
    fun playPreparesTheGameAndStartsTheRace() {
        gpu("Adreno (TM) 730")
        val folder = savedGame()
        // Resolution 720 must reach elravex.ini as height 720 and width 1280, since 720*16/9 is
        // 1280 and already even.
        PortSettings(app).resolution = 720
        val home = launchHome().get()
        val launch = home.play()!!
        assertEquals(GameActivity::class.java.name, launch.component!!.className)
        assertEquals(File(folder, "eboot.bin").path, launch.getStringExtra("image"))
        assertEquals(folder.path, launch.getStringExtra("folder"))
        assertEquals("TURNIP", launch.getStringExtra("driver_kind"))
        assertTrue(launch.hasExtra("driver_id") && launch.hasExtra("sharpness") && launch.hasExtra("fg_fp16"))
        val ini = File(app.filesDir, "elravex/elravex.ini").readText()
        assertTrue(ini, ini.contains("internal_width=1280") && ini.contains("internal_height=720"))
    }

    @Test
    fun playWithoutTheFrameModelShowsTheMissingModelDialog() {
        gpu("Adreno (TM) 730")
        savedGame()
        // Frame generation choice 3 needs a model file. With none present, Play starts nothing and
        // opens a dialog whose text changes once fg_model is set to 1.
        PortSettings(app).setChoice("framegen", 3)
        val home = launchHome().get()
        assertNull(home.play())
        assertTrue(latestDialog.root.has(home.getString(R.string.missing_model_dll)))
        PortSettings(app).setChoice("fg_model", 1)
        assertNull(home.play())
        assertTrue(latestDialog.root.has(home.getString(R.string.missing_model_mako)))
        // No elravex.ini means the model check runs before the launch preparation that writes it.
        assertFalse(File(app.filesDir, "elravex/elravex.ini").exists())
    }

    @Test
    fun settingsControlsPersistAndReachTheLaunchLiteOverriding() {
        gpu("Adreno (TM) 730")
        savedGame()
        val home = launchHome().get()
        val root = home.root
        root.button(home.getString(R.string.settings_tab)).performClick()
        (root.text("Bloom") as Switch).performClick()
        root.button(home.getString(R.string.internal_resolution) + " · 540p").performClick()
        // Item 3 of the resolution dialog is 720p, as the relabelled button and the stored 720
        // confirm.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3)
        root.button("4×").performClick()
        root.views().filterIsInstance<SeekBar>().first { it.contentDescription == home.getString(R.string.sharpness) }.progress = 50
        val settings = PortSettings(app)
        assertEquals(720, settings.resolution)
        assertTrue(root.has(home.getString(R.string.internal_resolution) + " · 720p"))
        assertTrue(root.button("4×").isSelected)
        assertEquals(4, settings.filtering)
        assertEquals(50, settings.choice("sharpness", 20))
        var launch = home.play()!!
        // Each getBooleanExtra default is the opposite of the expected value, so a missing bloom
        // or lite_mode extra fails the check.
        assertEquals(listOf(false, 4, 50, false), listOf(launch.getBooleanExtra("bloom", true), launch.getIntExtra("filtering", 0), launch.getIntExtra("sharpness", 0), launch.getBooleanExtra("lite_mode", true)))
        settings.setChoice("upscaler", 1)
        (root.text(home.getString(R.string.potato)) as Switch).performClick()
        assertTrue(settings.liteMode)
        launch = home.play()!!
        assertEquals(listOf(true, 30, 0, 0, 0, 3), listOf(launch.getBooleanExtra("lite_mode", false), launch.getIntExtra("fps", 0), launch.getIntExtra("filtering", 9), launch.getIntExtra("sharpness", 9), launch.getIntExtra("upscaler", 9), launch.getIntExtra("texture", 0)))
        assertTrue(File(app.filesDir, "elravex/elravex.ini").readText().contains("internal_height=360"))
        assertEquals(720, settings.resolution)
    }

    @Test
    fun controlsSettingsPersistReachTheLaunchAndOpenTheEditor() {
        gpu("Adreno (TM) 730")
        savedGame()
        val home = launchHome().get()
        home.root.button(home.getString(R.string.settings_tab)).performClick()
        home.root.button(home.getString(R.string.controls)).performClick()
        (home.root.text(home.getString(R.string.touch_controls)) as Switch).performClick()
        home.root.button("70%").performClick()
        // The opacity buttons act as a single choice: selecting 70% deselects 85%.
        assertTrue(home.root.button("70%").isSelected && !home.root.button("85%").isSelected)
        home.root.button(home.getString(R.string.edit_fullscreen)).performClick()
        assertEquals(TouchLayoutActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        val launch = home.play()!!
        assertEquals(listOf(false, 70), listOf(launch.getBooleanExtra("touch", true), launch.getIntExtra("control_opacity", 0)))
    }

    @Test
    fun losslessImportKeepsOnlyAWindowsDll() {
        val home = launchHome().get()
        fun import(bytes: ByteArray): String {
            val file = File.createTempFile("pick", ".dll", home.cacheDir).apply { writeBytes(bytes) }
            home.root.button(home.getString(R.string.import_lossless)).performClick()
            shadowOf(home).receiveResult(shadowOf(home).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            settle()
            return home.root.views().filterIsInstance<TextView>().first { it.text.startsWith("Lossless.dll") || it.text.startsWith("Selecione") }.text.toString()
        }
        // Content that does not start with the MZ executable header is refused and nothing is
        // stored. An MZ file is copied to the profile's Lossless.dll.
        assertEquals("Selecione o arquivo Lossless.dll.", import("PK not a dll".toByteArray()))
        assertFalse(FrameGenAssets.lossless(File(app.filesDir, "elravex")).exists())
        assertTrue(import("MZ dll".toByteArray()).startsWith("Lossless.dll · " + home.getString(R.string.imported)))
        assertEquals("MZ dll", FrameGenAssets.lossless(File(app.filesDir, "elravex")).readText())
    }

    @Test
    fun folderPickerErrorsReachTheStatusLine() {
        val home = launchHome().get()
        val game = File(Environment.getExternalStorageDirectory(), "Games/Cars3").apply { mkdirs() }
        fun pick(uri: String): String {
            home.root.button(home.getString(R.string.pick_folder)).performClick()
            val picker = shadowOf(home).nextStartedActivity
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
            shadowOf(home).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse(uri)))
            settle()
            // The status line is taken as the fifth TextView in the tree, so a change in view
            // order above it breaks this helper.
            return home.root.views().filterIsInstance<TextView>()[4].text.toString()
        }
        val tree = "content://com.android.externalstorage.documents/tree/primary%3AGames%2FCars3"
        // Checks run in order: the tree must come from the external storage provider, then contain
        // eboot.bin, then give access to sce_sys, then hold the expected eboot version. Each pick
        // below fails at the next step.
        assertEquals("Escolha a pasta no armazenamento interno ou no cartão SD.", pick("content://com.example.files/tree/primary%3AGames%2FCars3"))
        assertEquals("Selecione a pasta que contém o eboot.bin.", pick(tree))
        File(game, "eboot.bin").writeText("other version")
        listOf("assets", "bundles", "sce_module").forEach { File(game, it).mkdir() }
        assertEquals("Falta acesso à pasta sce_sys do jogo.", pick(tree))
        File(game, "sce_sys").mkdir()
        assertEquals("O eboot.bin precisa ser da versão CUSA07027 v01.00.", pick(tree))
        // No pick succeeded, so the selection file was never written.
        assertFalse(File(app.filesDir, "piston-source.txt").exists())
    }

    @Test
    fun diagnosticsShowTheNativeLogTail() {
        var home = launchHome().get()
        val diagnostics = home.root.views().filterIsInstance<TextView>().first { it.isTextSelectable }
        home.root.button(home.getString(R.string.settings_tab)).performClick()
        // The diagnostics view is captured before the tab switch; without a log file it stays
        // hidden on the settings page.
        assertFalse(diagnostics.isShown)
        File(app.filesDir, "elravex").mkdirs()
        GameActivity.logFile(app).writeText("x".repeat(9000) + "\nsetLiveGraphics 2 1 0\n")
        home = launchHome().get()
        home.root.button(home.getString(R.string.settings_tab)).performClick()
        val shown = home.root.views().filterIsInstance<TextView>().first { it.isTextSelectable }
        // A 9000-character log is cut to its tail: the shown text ends with the last line and
        // stays under 8192 characters.
        assertTrue(shown.isShown && shown.text.endsWith("setLiveGraphics 2 1 0") && shown.text.length < 8192)
    }

    @Test
    fun gpuNoticeOffersTheHubAndGpuNamesAreParsed() {
        // The driver part after the OpenGL ES version prefix, v1.r38p1, follows the renderer name
        // in the notice. The notice text ends with the optional PanVK note.
        gpu("Mali-G57 MC2", "OpenGL ES 3.2 v1.r38p1")
        val home = launchHome().get()
        val notice = latestDialog
        assertTrue(notice.root.has(home.getString(R.string.vulkan_available)))
        assertTrue(notice.root.views().any { it is TextView && it.text.contains("Mali-G57 MC2\nv1.r38p1") && it.text.endsWith(home.getString(R.string.panvk_optional)) })
        // Opening the hub from the notice closes the notice, records the acknowledgement and opens
        // the PanVK hub with a source already selected.
        notice.root.button(home.getString(R.string.open_kind_hub, "PanVK")).performClick()
        assertFalse(notice.isShowing)
        assertTrue(PortSettings(app).hardwareNoticeAcknowledged)
        assertTrue(latestDialog.root.has(home.getString(R.string.kind_hub, "PanVK")) && latestDialog.root.button("Northwind").isSelected)
        val adreno = GpuInfo("Adreno (TM) 730", "", false)
        // An Adreno 730 parses to TURNIP and family 7, with no Mali model. With an empty driver
        // and stockReady false, summary ends with the unknown-version, unsupported and Turnip
        // lines.
        assertEquals(listOf(DriverKind.TURNIP, 7, null), listOf(adreno.driverKind, adreno.adrenoFamily, adreno.maliModel))
        assertTrue(adreno.summary(app).endsWith(app.getString(R.string.version_unknown) + "\n" + app.getString(R.string.stock_unsupported) + "\n" + app.getString(R.string.stock_turnip)))
        // The Mali model takes every digit after Mali-G, so G710 gives 710 and G1-Ultra gives 1.
        assertEquals(listOf(DriverKind.PANVK, 710, 1), listOf(GpuInfo("Mali-G710 MC10", "", true).driverKind, GpuInfo("Mali-G710 MC10", "", true).maliModel, GpuInfo("Mali-G1-Ultra", "", true).maliModel))
        // An empty name matches neither vendor, so the last summary line is the compatibility
        // note.
        assertEquals(app.getString(R.string.compatibility_review), GpuInfo("", "", false).summary(app).substringAfterLast("\n"))
    }

    @Test
    fun entryShowsItsToastOncePerProcess() {
        // The static toastShown flag is reset by reflection, so the count starts as if the process
        // had not yet shown the toast.
        ReflectionHelpers.setStaticField(Entry::class.java, "toastShown", false)
        val controller = launchHome()
        controller.pause().resume()
        // A pause and resume must not show the toast again.
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("SAMPLEHUB.EXAMPLE", ShadowToast.getTextOfLatestToast())
    }
}

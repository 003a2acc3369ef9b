package org.elravex.nativeandroid

import android.content.Intent
import android.view.View
import android.widget.Button
import java.io.File
import java.net.Socket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The release server stand-in, started once as its own process on a folder these tests fill. */
internal object ReleaseServer {
    val root: File by lazy {
        File("target/release-root").absoluteFile.apply {
            deleteRecursively()
            mkdirs()
            val java = File(System.getProperty("java.home"), "bin/java").path
            val process = ProcessBuilder(java, "stubs/server/ReleaseServer.java", path, "443", "target/stub-server.p12", "changeit")
                .inheritIO().start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            repeat(300) { if (runCatching { Socket("127.0.0.1", 443).close() }.isSuccess) return@apply; Thread.sleep(100) }
            error("The release server stand-in did not start")
        }
    }

    /** Publishes one release; files are name to bytes, written oldest first. */
    fun release(repo: String, tag: String, vararg files: Pair<String, ByteArray>, notes: String? = null, time: Long = 1_700_000_000_000) {
        val folder = File(root, "$repo/$tag").apply { deleteRecursively(); mkdirs() }
        notes?.let { File(folder, "notes").writeText(it) }
        files.forEachIndexed { index, (name, bytes) -> File(folder, name).apply { writeBytes(bytes); setLastModified(time + index * 60_000L) } }
        folder.setLastModified(time)
    }
}

@RunWith(RobolectricTestRunner::class)
class ReleaseServerJobsTest {
    private val apkRepo = "example-owner/ElraVex-Android"

    private fun HomeActivity.hubTab(label: String): List<String> {
        latestDialog.root.button(label).performClick()
        settle()
        return latestDialog.root.views().filterIsInstance<android.widget.LinearLayout>()
            .mapNotNull { card -> (card.getChildAt(0) as? android.widget.TextView)?.takeIf { card.childCount == 3 && card.getChildAt(2) is Button }?.text?.toString() }
    }

    @Test
    fun updateCheckOffersOnlyANewerRelease() {
        File(ReleaseServer.root, apkRepo).deleteRecursively()
        ReleaseServer.release(apkRepo, "v1.0.0", "ElraVex-Android-1.0.0-arm64.apk" to "apk".toByteArray())
        var home = launchHome().get()
        assertEquals(View.GONE, home.root.button(home.getString(R.string.releases)).visibility)
        ReleaseServer.release(apkRepo, "v1.2.0", "ElraVex-Android-1.2.0-arm64.apk" to "apk".toByteArray(), time = 1_800_000_000_000)
        home = launchHome().get()
        val update = home.root.button(home.getString(R.string.download_update, "1.2.0"))
        assertEquals(View.VISIBLE, update.visibility)
        update.performClick()
        assertEquals("https://github.com/$apkRepo/releases/download/v1.2.0/ElraVex-Android-1.2.0-arm64.apk", shadowOf(home).nextStartedActivity.dataString)
        val release = JSONObject("""{"tag_name":"v2.0.0","assets":[{"name":"ElraVex-Android-2.0.0-arm64.apk","state":"uploaded","size":3,
            "browser_download_url":"https://github.com/$apkRepo/releases/download/v2.0.0/ElraVex-Android-2.0.0-arm64.apk"}]}""")
        assertEquals("2.0.0", ReleaseUpdates.findUpdate(release, "1.9.9")?.version)
        assertNull(ReleaseUpdates.findUpdate(release, "2.0.1"))
        assertNull(ReleaseUpdates.findUpdate(JSONObject(release.toString()).put("draft", true), "1.0.0"))
        release.getJSONArray("assets").getJSONObject(0).put("browser_download_url", "https://example.com/ElraVex-Android-2.0.0-arm64.apk")
        assertNull(ReleaseUpdates.findUpdate(release, "1.0.0"))
    }

    @Test
    fun hubTabsListWhatEachSourceOffersForTheGpu() {
        ReleaseServer.release("AlderStone/Adreno-Tools-Drivers", "r1", "turnip-gen7-old.zip" to byteArrayOf(1), "turnip-a6xx.zip" to byteArrayOf(1),
            "turnip-generic.zip" to byteArrayOf(1), "turnip-gen8.zip" to byteArrayOf(1), "readme.txt" to byteArrayOf(1))
        ReleaseServer.release("AlderStone/Adreno-Tools-Drivers", "r2", "turnip-gen7-new.zip" to byteArrayOf(1), time = 1_800_000_000_000)
        ReleaseServer.release("CobaltFern/cobalt-turnip", "c1", "turnip-unified.adpkg" to byteArrayOf(1), notes = "Build notes\nUnified: a7xx a8xx")
        ReleaseServer.release("CobaltFern/cobalt-turnip", "c2", "turnip-a6xx.adpkg" to byteArrayOf(1), notes = "Build notes\nunified: a6xx")
        ReleaseServer.release("MapleRidge/MapleRidge-Turnip", "m1", "Turnip-v25.1.0-20250101-r2.zip" to byteArrayOf(1), "Turnip-latest.zip" to byteArrayOf(1))
        gpu("Adreno (TM) 730")
        val home = launchHome().get()
        home.root.button(home.getString(R.string.open_kind_hub, "Turnip")).performClick()
        assertEquals(listOf("turnip-gen7-new", "turnip-generic", "turnip-gen7-old"), home.hubTab("AlderStone"))
        assertEquals(listOf("turnip-unified"), home.hubTab("Mesa Cobalt"))
        assertEquals(listOf("Turnip-v25.1.0-20250101-r2"), home.hubTab("MapleRidge Turnip"))
        ReleaseServer.release("MapleRidge/MapleRidge-Turnip", "m2", "Turnip-v25.2.0-20250201-r1.zip" to byteArrayOf(1), time = 1_800_000_000_000)
        assertEquals(listOf("Turnip-v25.1.0-20250101-r2"), home.hubTab("MapleRidge Turnip"))
        assertEquals(listOf("Turnip-v25.2.0-20250201-r1", "Turnip-v25.1.0-20250101-r2"), home.hubTab(home.getString(R.string.refresh)))

        ReleaseServer.release("OrchardGfx/mali-panvk", "o1", "mali-panvk-g57-r9.zip" to byteArrayOf(1), "mali-panvk-g57-r2.zip" to byteArrayOf(1))
        ReleaseServer.release("BrightCove/BrightCove-Panvk-Driver", "b1", "panvk-brightcove-v.4.1.zip" to byteArrayOf(1), "panvk-mali-g57-a.zip" to byteArrayOf(1), "panvk-brightcove-v.2.0.zip" to byteArrayOf(1))
        gpu("Mali-G57 MC2")
        val mali = launchHome().get()
        latestDialog.dismiss()
        mali.root.button(mali.getString(R.string.open_kind_hub, "PanVK")).performClick()
        val tabs = latestDialog.root.views().filterIsInstance<Button>().map { it.text.toString() }
        assertTrue(tabs.containsAll(listOf("Northwind", "OrchardGfx", "BrightCove")) && "TidalForge" !in tabs && "emberlane" !in tabs)
        assertEquals(listOf("mali-panvk-g57-r9"), mali.hubTab("OrchardGfx"))
        assertEquals(listOf("panvk-mali-g57-a", "panvk-brightcove-v.4.1"), mali.hubTab("BrightCove"))
    }

    @Test
    fun downloadChecksSizeAndDigestThenInstallsAndSelects() {
        val repo = File(ReleaseServer.root, "QuillHarbor/AdrenoToolsDrivers")
        repo.deleteRecursively()
        val good = zip("libvulkan_freedreno.so" to elf())
        ReleaseServer.release("QuillHarbor/AdrenoToolsDrivers", "q1", "turnip-gen7-good.zip" to good, "turnip-gen7-digest.zip" to good, "turnip-gen7-size.zip" to good)
        gpu("Adreno (TM) 730")
        val home = launchHome().get()
        home.root.button(home.getString(R.string.open_kind_hub, "Turnip")).performClick()
        home.hubTab("AdrenoTools")
        File(repo, "q1/turnip-gen7-digest.zip").writeBytes(good.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() })
        File(repo, "q1/turnip-gen7-size.zip").writeBytes(good + byteArrayOf(0))
        fun download(name: String): DriverInstall.Status {
            (latestDialog.root.text(name).parent as View).views().filterIsInstance<Button>().first().performClick()
            settle()
            return DriverInstall.status!!
        }
        assertEquals("Falha ao instalar turnip-gen7-digest. O SHA-256 do driver não confere.", download("turnip-gen7-digest").message)
        assertEquals("Falha ao instalar turnip-gen7-size. O download tem tamanho inesperado.", download("turnip-gen7-size").message)
        assertNull(VulkanDriver.selected(app, DriverKind.TURNIP))
        assertEquals("turnip-gen7-good instalado e selecionado.", download("turnip-gen7-good").message)
        val id = VulkanDriver.selected(app, DriverKind.TURNIP)!!
        assertTrue(id.startsWith("github-"))
        assertEquals(listOf(VulkanDriver.Installed(id, "turnip-gen7-good")), VulkanDriver.list(app, DriverKind.TURNIP))
        assertEquals(home.getString(R.string.selected), (latestDialog.root.text("turnip-gen7-good").parent as View).views().filterIsInstance<Button>().first().text)
    }

    @Test
    fun makoDownloadKeepsNothingWhenTheHashesDoNotMatch() {
        val revision = "18d7d690515a658c993f84029b245cb710cb83f2"
        listOf("LICENSE", "model/weights.bin", "model/transport.spv", "model/ops.spv", "model/mixture.spv").forEach {
            File(ReleaseServer.root, "example-user/MAKO-FG/$revision/$it").apply { parentFile.mkdirs(); writeText("made up $it") }
        }
        val home = launchHome().get()
        home.root.button(home.getString(R.string.download_mako)).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        home.root.text("A integridade do modelo MAKO-FG não confere.")
        val profile = File(app.filesDir, "elravex")
        assertFalse(FrameGenAssets.makoInstalled(profile))
        assertTrue(profile.listFiles().orEmpty().none { it.name.startsWith("mako-") })
    }
}
